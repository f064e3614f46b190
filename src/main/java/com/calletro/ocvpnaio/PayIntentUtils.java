/*
 * Gives typed get/set pairs over Intent extras for a payment hand-off: the sender fills an Intent
 * with setters and the receiver reads the same Intent with getters. String getters return null
 * when their key is absent, while getPayType falls back to a default. The pay item can travel in
 * two encodings, a serialized extra and a Gson JSON string. getPayItemAdaptive reads the JSON form
 * first and uses the serialized one only as a fallback.
 */
package com.calletro.ocvpnaio;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

/**
 * Reads and writes payment parameters as Intent extras under fixed keys. The sender and receiver
 * must use the same key strings, so changing a key string breaks intents already in flight between
 * them.
 */
public class PayIntentUtils {
	private static final String PACKAGE_NAME = "packageName";
	private static final String ROOT_URL = "rootUrl";
	private static final String BONUS_CODE = "bonusCode";
	private static final String USER_NAME = "userName";
	private static final String PAY_ITEM = "payItem";
	private static final String PAY_TYPE = "payType";
	private static final String CALLBACK_URL = "callbackUrl";
	private static final String GOOGLE_WALLET_KEY = "googleWalletKey";
	private static final String PAYPAL_URL = "paypalUrl";
	private static final String PINGPP_CHARGE_URL = "pingppChargeUrl";
	private static final String CONSUME_PAY_URL = "consumePayUrl";
	private static final String CONSUME_PAY_MULTI_URL = "consumePayMultiUrl";
	private static final String PAYLOAD_URL = "payloadUrl";
	private static final String PAYLOAD = "payload";
	private static final String FORTUMO_SERVICE_ID = "fortumoServiceId";
	private static final String FORTUMO_APP_SECRET = "fortumoAppSecret";

	/**
	 * Payment-type codes carried through setPayType and getPayType; both sides must agree on these
	 * numbers, and any other int is passed through without a check.
	 */
	static final int PAY_GOOGLE = 0;
	static final int PAY_PAYPAL = 1;
	static final int PAY_ALIPAY = 2;
	static final int PAY_TENPAY = 3;
	static final int PAY_BANK = 4;
    static final int PAY_CARD = 5;
    static final int PAY_FORTUMO = 6;
    static final int PAY_WAPS_WALLET = 7;
    static final int PAY_WECHAT = 8;

	/**
	 * putExtra replaces any earlier value under the same key, so calling a setter twice keeps only
	 * the last value.
	 */
	public static void setPackageName(Intent intent, String packageName) {
		intent.putExtra(PACKAGE_NAME, packageName);
	}

	public static String getPackageName(Intent intent) {
		return intent.getStringExtra(PACKAGE_NAME);
	}

	public static void setRootUrl(Intent intent, String rootUrl) {
		intent.putExtra(ROOT_URL, rootUrl);
	}

	public static String getRootUrl(Intent intent) {
		return intent.getStringExtra(ROOT_URL);
	}

	public static void setBonusCode(Intent intent, String bonusCode) {
		intent.putExtra(BONUS_CODE, bonusCode);
	}

	public static String getBonusCode(Intent intent) {
		return intent.getStringExtra(BONUS_CODE);
	}

	public static void setUserName(Intent intent, String userName) {
		intent.putExtra(USER_NAME, userName);
	}

	public static String getUserName(Intent intent) {
		return intent.getStringExtra(USER_NAME);
	}

	@Deprecated
	public static void setPaymentItem(Intent intent, AioPayItem item) {
		// Stored under PAY_ITEM; getPayItem reads it back with getSerializableExtra and casts it.
		intent.putExtra(PAY_ITEM, item);
	}

	@Deprecated
	public static AioPayItem getPayItem(Intent intent) {
		// Any failure while reading or casting the extra, such as a ClassCastException when the
		// stored object is not an AioPayItem, is logged and turned into null, so callers must
		// handle a null result.
		try {
			return (AioPayItem) intent.getSerializableExtra(PAY_ITEM);
		} catch (Exception e) {
			Log.e("PayIntentUtils", "getPayItem error", e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A separate key from PAY_ITEM, so both encodings of the item can sit on the same Intent.
	 */
	private static final String PAY_ITEM_GSON = "payItemGson";

	public static void setPaymentItemGson(Intent intent, AioPayItem item) {
		// Gson writes the item's fields as a JSON string; a null item becomes the text null, which
		// getPayItemGson turns back into null.
		intent.putExtra(PAY_ITEM_GSON, new Gson().toJson(item));
	}

	/**
	 * Falls back to the serialized extra only when the JSON extra is absent or parses to null. A
	 * malformed JSON string throws from Gson here and does not reach the fallback.
	 */
	public static AioPayItem getPayItemAdaptive(Intent intent) {
		AioPayItem item = getPayItemGson(intent);
		if (item != null) {
			return item;
		}
		return getPayItem(intent);
	}

	private static AioPayItem getPayItemGson(Intent intent) {
		String json = intent.getStringExtra(PAY_ITEM_GSON);
		if (json == null) {
			return null;
		}
		return new Gson().fromJson(json, AioPayItem.class);
	}

	public static void setPayType(Intent intent, int payType) {
		intent.putExtra(PAY_TYPE, payType);
	}

	public static int getPayType(Intent intent) {
		// An Intent with no pay type is read as PAY_ALIPAY (2), not PAY_GOOGLE (0), so the sender
		// must set the type explicitly to get any other code.
		return intent.getIntExtra(PAY_TYPE, PAY_ALIPAY);
	}

	public static void setCallbackUrl(Intent intent, String callbackUrl) {
		intent.putExtra(CALLBACK_URL, callbackUrl);
	}

	public static String getCallbackUrl(Intent intent) {
		return intent.getStringExtra(CALLBACK_URL);
	}

	public static void setGoogleWalletKey(Intent intent, String key) {
		intent.putExtra(GOOGLE_WALLET_KEY, key);
	}

	public static String getGoogleWalletKey(Intent intent) {
		return intent.getStringExtra(GOOGLE_WALLET_KEY);
	}

	public static void setPaypalUrl(Intent intent, String paypalUrl) {
		intent.putExtra(PAYPAL_URL, paypalUrl);
	}

	public static String getPaypalUrl(Intent intent) {
		return intent.getStringExtra(PAYPAL_URL);
	}

	public static void setPingppChargeUrl(Intent intent, String pingppChargeUrl) {
		intent.putExtra(PINGPP_CHARGE_URL, pingppChargeUrl);
	}

	public static String getPingppChargeUrl(Intent intent) {
		return intent.getStringExtra(PINGPP_CHARGE_URL);
	}

	public static void setConsumePayUrl(Intent intent, String consumePayUrl) {
		intent.putExtra(CONSUME_PAY_URL, consumePayUrl);
	}

	public static String getConsumePayUrl(Intent intent) {
		return intent.getStringExtra(CONSUME_PAY_URL);
	}

	public static void setConsumePayMultiUrl(Intent intent, String consumePayMultiUrl) {
		intent.putExtra(CONSUME_PAY_MULTI_URL, consumePayMultiUrl);
	}

	public static String getConsumePayMultiUrl(Intent intent) {
		return intent.getStringExtra(CONSUME_PAY_MULTI_URL);
	}

	public static void setPayloadUrl(Intent intent, String payloadUrl) {
		intent.putExtra(PAYLOAD_URL, payloadUrl);
	}

	public static String getPayloadUrl(Intent intent) {
		return intent.getStringExtra(PAYLOAD_URL);
	}

	public static void setPayload(Intent intent, String payload) {
		intent.putExtra(PAYLOAD, payload);
	}

	public static String getPayload(Intent intent) {
		return intent.getStringExtra(PAYLOAD);
	}

	public static void setFortumoServiceId(Intent intent, String fortumoServiceId) {
		intent.putExtra(FORTUMO_SERVICE_ID, fortumoServiceId);
	}

	public static String getFortumoServiceId(Intent intent) {
		return intent.getStringExtra(FORTUMO_SERVICE_ID);
	}

	public static void setFortumoAppSecret(Intent intent, String fortumoAppSecret) {
		intent.putExtra(FORTUMO_APP_SECRET, fortumoAppSecret);
	}

	public static String getFortumoAppSecret(Intent intent) {
		return intent.getStringExtra(FORTUMO_APP_SECRET);
	}
	private static final String APP_VCODE = "appVCode";
	/**
	 * Works the same way as the other string extras: getAppVCode returns null when nothing was
	 * set.
	 */
	public static void setAppVCode(Intent intent, String appVCode) {
		intent.putExtra(APP_VCODE, appVCode);
	}
	public static String getAppVCode(Intent intent) {
		return intent.getStringExtra(APP_VCODE);
	}
}
