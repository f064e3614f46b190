/*
 * Keeps pending payment records as separate JSON files, each named by its payment id, under a
 * fixed subfolder of the app's file directory. savePayment writes or overwrites a record and
 * removeSuccess deletes one. getPayments scans the folder and deletes records whose last retry
 * came more than seven days after they were created. It returns the records not retried in the
 * last ten minutes and stamps each of them with a new retry time.
 */
package com.calletro.ocvpnaio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaypalSupport {
	static final String EXTERNAL_PATH = "/ocvpnaio/paypal/";

	// each file is separated
	public static void savePayment(String paymentId, String userName, String payload,
			String currency) {
		PaypalPayment payment = new PaypalPayment();
		payment.paymentId = paymentId;
		payment.userName = userName;
		payment.payload = payload;
		payment.currency = currency;
		// Only initDate is set here; lastDate keeps its default of 0, so a new record is due on
		// the very next getPayments call (0 + 600000 is at most the current time).
		payment.initDate = System.currentTimeMillis();
		savePayment(payment);
	}

	public static void savePayment(PaypalPayment payment) {
		try {
			JSONObject json = new JSONObject();
			json.put("paymentId", payment.paymentId);
			json.put("userName", payment.userName);
			json.put("payload", payment.payload);
			json.put("currency", payment.currency);
			json.put("initDate", payment.initDate);
			json.put("lastDate", payment.lastDate);
			// The payment id is the file name, so saving the same id again replaces the earlier
			// file.
			FileUtils.writeFile(getFile(payment.paymentId),
					json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static File getFile(String paymentId) {
		return new File(SharedUtils.getFileDir(MyApplication.application) + EXTERNAL_PATH
				+ paymentId);
	}

	public static class PaypalPayment {
		String paymentId;
		String userName;
		String payload;
		long initDate;
		long lastDate;
		String currency;
	}

	public static void removeSuccess(String paymentId) {
		File file = getFile(paymentId);
		FileUtils.deleteFile(file);
	}

	public static List<PaypalPayment> getPayments() {
		List<PaypalPayment> list = new ArrayList<PaypalPayment>();
		try {
			File dir = new File(SharedUtils.getFileDir(MyApplication.application) + EXTERNAL_PATH);
			if (!dir.exists() || !dir.isDirectory()) {
				return list;
			}
			File[] files = dir.listFiles();
			if (files == null || files.length == 0) {
				return list;
			}
			List<File> deleteFiles = new ArrayList<File>();
			for (File file : files) {
				// A file that cannot be read or lacks any of the six keys throws, and the throw is
				// caught below. That ends the whole scan: later files are skipped and the
				// deletions collected so far are not carried out.
				JSONObject json = new JSONObject(FileUtils.readFile(file));
				PaypalPayment payment = new PaypalPayment();
				payment.currency = json.getString("currency");
				payment.paymentId = json.getString("paymentId");
				payment.userName = json.getString("userName");
				payment.payload = json.getString("payload");
				payment.initDate = json.getLong("initDate");
				payment.lastDate = json.getLong("lastDate");
				// 1000L*60*60*24*7 = 604,800,000 ms, which is seven days; the long literal keeps
				// the product from overflowing int. Files are only collected here and are deleted
				// after the loop.
				if (payment.lastDate - payment.initDate > 1000L * 60 * 60 * 24 * 7) {
					deleteFiles.add(file);
				} else if (payment.lastDate + 1000 * 60 * 10 <= System.currentTimeMillis()) {
					list.add(payment);
					payment.lastDate = System.currentTimeMillis();
					savePayment(payment);
				}
			}

			for (File file : deleteFiles) {
				FileUtils.deleteFile(file);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
