/*
 * Sends the app's account, payment, configuration and logging requests as asynchronous HTTP GETs,
 * mostly to AioData.ROOT_SERVER and sometimes to a seed server host. Most methods take a fresh
 * AioHttpGet from AioHttp.getPrepare(), fill a string map of query parameters, set retry and
 * timeout values and hand the reply to an AioJsonResponseHandler. Many parameters come from static
 * AioApplication state (userName, userPwd, login), and some success listeners write results back
 * into shared statics such as AioApplication.coupon or PayActivity.payItems. Listeners that touch
 * an Activity post that work to the main looper. speak sends a Base64 JSON message through
 * SpeakClient instead of HTTP.
 */
package com.calletro.ocvpnaio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.calletro.ocvpnaio.AioHttp.AioHttpGet;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AioAuthService {

	/**
	 * Endpoint paths. Where this class uses them, they are joined to AioData.ROOT_SERVER, except
	 * API_ALIVE and DISCONNECT, which buildSsServerUrl joins to a seed host, and API_CONNCFG,
	 * which getConnConfig joins to one.
	 */
	static final String API_ALIVE = "/alive";
	public static final String API_PAYPAL = "/paypal";
	static final String API_USER_REGISTER = "/user/register";
	static final String API_USER_EXPIRE = "/user/expire";
	public static final String API_FORTUMO_CLIENT = "/fortumoclient";
	public static final String API_LOG_CONN = "/connlog";
	public static final String API_LOG_ALIVE = "/alivelog";
	public static final String API_CONNCFG_ROOT = "/connroot";
	public static final String API_EXCHANGE = "/exchange";
	static final String API_CONSUME_PAY = "/consume";
	static final String API_CONSUME_PAY_MULTI = "/consumemulti";
	static final String API_PAY_ITEMS = "/payitems";
	static final String API_CONNCFG = "/conn";
	static final String API_GET_PAYLOAD = "/payload";
	static final String API_LOG_SHARE = "/logshare";
	static final String API_LOG_APK_UPDATE = "/logapkupdate";

	public static final String DISCONNECT_ROOT = "/disconnectroot";

	public static final String USE_BONUS = "/bonususe";

	public static final String GET_USER_BONUS = "/userbonus";

	public static final String GETJAR = "/getjar";
	public static final String ANNOUNCEMENT = "/announcement";
	public static final String COUPON = "/coupon";

	public static final String LOG_CLIENT = "/logcli";

	public static final String SEND_PWD_RESET_MAIL = "/sendpwdreset";
	
	public static final String USER_CHANGE_PWD = "/user/changepwd";

	public static final String DISCONNECT = "/disconnect";

	public static final String API_POINTS = "/points";

	/**
	 * Records a connection to inServerIP for the current user. The bare AioJsonResponseHandler has
	 * no listener, so nothing here acts on the reply.
	 */
	public static void logConnect(final String inServerIP) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("serverIp", inServerIP);
		payload.put("user", AioApplication.userName);
		prepare.setMaxRetriesAndTimeout(2, 1500);
		prepare.setTimeout(30000);
		prepare.getAsync(AioData.ROOT_SERVER + API_LOG_CONN, payload,
				new AioJsonResponseHandler());
	}

	/**
	 * Asks the root server for a connection config for inServer. Credentials are added only while
	 * AioApplication.login is true, so a request that is not logged in carries just the seed, root
	 * and package fields.
	 */
	public static void getConnConfigRoot(final ShadowSocksServer inServer,
			final AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		if (AioApplication.login) {
			payload.put("userName", AioApplication.userName);
			payload.put("password", AioApplication.userPwd);
		}
		payload.put("seedServer", inServer.hostName);
		payload.put("rootServer", AioData.ROOT_SERVER);
		payload.put("packageName", AioApplication.getPackageName());
		prepare.setMaxRetriesAndTimeout(0, 0);
		prepare.setTimeout(30000);
		prepare.getAsync(AioData.ROOT_SERVER + API_CONNCFG_ROOT, payload,
				jsonHandler);
	}

	/**
	 * Fetches the current coupon and stores it in AioApplication.coupon before any check, so the
	 * pay screen's checkItems sees it even when no prompt is shown.
	 */
	public static void checkCoupon(final AioActivity aioActivity) {
		AioHttpGet prepare = AioHttp.getPrepare();
		prepare.setMaxRetriesAndTimeout(3, 3000);
		prepare.setTimeout(120000);
		Map<String, String> payload = new HashMap<String, String>();
		prepare.getAsync(AioData.ROOT_SERVER + COUPON, payload,
				new AioJsonResponseHandler(
						new AioJsonResponseHandler.OnSuccessListener() {

							@Override
							public void onSuccess(JSONObject jObj) {
								final SingleCoupon coupon = new Gson().fromJson(
										jObj.toString(), SingleCoupon.class);
								AioApplication.coupon = coupon;
								if (AioApplication.payActivity != null) {
									AioApplication.payActivity.checkItems();
								}
								// Stop here when no expiry is known, or when expireMs is greater
								// than the current time plus the constant offset. Only an expiry
								// at or below that threshold goes on to the prompts.
								if (AioApplication.expireMs == null
										|| AioApplication.expireMs > System
												.currentTimeMillis()
												+ -1702967296L) {
									return;
								}
								// A true result from checkLastCouponShow for this coupon also
								// suppresses both prompts.
								if (AioApplication.i.checkLastCouponShow(coupon)) {
									return;
								}
								// The dialog is posted at once. The notification is delayed by
								// delayShowSeconds times 1000 ms, so a value of 5 gives 5000 ms.
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {
											@Override
											public void run() {
												CouponUtils
														.showDialog(aioActivity);
											}
										});

								new Handler(Looper.getMainLooper())
										.postDelayed(new Runnable() {
											@Override
											public void run() {
												aioActivity
														.showCouponNotification();
											}
										}, coupon.delayShowSeconds * 1000);
							}
						}));
	}

	/**
	 * Returns before any request when announcements are turned off. Otherwise the parsed
	 * Announcement goes to AnnouncementUtils.checkAndShow on the main looper.
	 */
	public static void checkAnnouncement(final AioActivity aioActivity) {
		if (AioApplication.i.isNoAnnouncement())
			return;
		AioHttpGet prepare = AioHttp.getPrepare();
		prepare.setMaxRetriesAndTimeout(3, 3000);
		prepare.setTimeout(120000);
		Map<String, String> payload = new HashMap<String, String>();
		prepare.getAsync(AioData.ROOT_SERVER + ANNOUNCEMENT, payload,
				new AioJsonResponseHandler(
						new AioJsonResponseHandler.OnSuccessListener() {
							@Override
							public void onSuccess(JSONObject jObj) {
								final Announcement anmt = new Gson().fromJson(
										jObj.toString(), Announcement.class);
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {
											@Override
											public void run() {
												AnnouncementUtils.checkAndShow(
														anmt, aioActivity);
											}
										});
							}
						}));
	}

	public static void getPayItems(AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		prepare.setMaxRetriesAndTimeout(3, 1000);
		prepare.setTimeout(120000);
		prepare.getAsync(AioData.ROOT_SERVER + API_PAY_ITEMS, jsonHandler);
	}

	/**
	 * The "payItems" field is read as a string that holds a JSON array and is parsed into
	 * List<AioPayItem>. If the field is missing, the JSONException is printed and
	 * PayActivity.payItems is overwritten with null.
	 */
	public static void getPayItems() {
		AioHttpGet prepare = AioHttp.getPrepare();
		prepare.setMaxRetriesAndTimeout(3, 1000);
		prepare.setTimeout(120000);
		prepare.getAsync(AioData.ROOT_SERVER + API_PAY_ITEMS,
				new AioJsonResponseHandler(
						new AioJsonResponseHandler.OnSuccessListener() {
							@Override
							public void onSuccess(JSONObject jObj) {
								Type type = new TypeToken<List<AioPayItem>>() {
								}.getType();
								List<AioPayItem> items = null;
								try {
									items = new Gson().fromJson(
											jObj.getString("payItems"), type);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								PayActivity.payItems = items;

							}
						}));
	}

	/**
	 * Sends the current and new password as given. changeUserPwd, by contrast, Base64-encodes the
	 * new one.
	 */
	public static void editAccount(String newPwd, AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("userName", AioApplication.userName);
		payload.put("password", AioApplication.userPwd);
		payload.put("newPassword", newPwd);
		prepare.setMaxRetriesAndTimeout(3, 20);
		prepare.getAsync(AioData.ROOT_SERVER + AioAuthService.USER_CHANGE_PWD,
				payload, jsonHandler);
	}

	/**
	 * Checks a payment with the root server. Only a "res" of "success" (any case) removes
	 * pp.paymentId through PaypalSupport.removeSuccess. Any other result keeps it, and a reply
	 * without "res" is printed as a JSONException.
	 */
	public static void checkPaypalPurchase(
			final PaypalSupport.PaypalPayment pp) {
		AioHttpGet prepare = AioHttp.getPrepare();
		prepare.setMaxRetriesAndTimeout(10, 2000);
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("paymentId", pp.paymentId);
		payload.put("currency", pp.currency);
		payload.put("payload", pp.payload);
		payload.put("userName", pp.userName);
		prepare.setTimeout(500000);
		prepare.getAsync(AioData.ROOT_SERVER + API_PAYPAL, payload,
				new AioJsonResponseHandler(
						new AioJsonResponseHandler.OnSuccessListener() {
							@Override
							public void onSuccess(JSONObject response) {
								try {
									if (response != null
											&& response.getString("res")
													.equalsIgnoreCase("success")) {
										PaypalSupport.removeSuccess(pp.paymentId);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}));
	}

	/**
	 * Default listener for the expiry request: passes the long "userExpire" to
	 * AioApplication.updateExpire.
	 */
	public static void getUserExpire() {
		getUserExpire(new AioJsonResponseHandler(
				new AioJsonResponseHandler.OnSuccessListener() {
					@Override
					public void onSuccess(final JSONObject res) {
						try {
							AioApplication.updateExpire(res
									.getLong("userExpire"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}));
	}

	/**
	 * Default listener for the points request: passes the int "points" to
	 * AioApplication.updatePts.
	 */
	public static void getPts(String androidId) {
		getPts(
				androidId,
				new AioJsonResponseHandler(
						new AioJsonResponseHandler.OnSuccessListener() {
							@Override
							public void onSuccess(final JSONObject res) {
								try {
									AioApplication.updatePts(res
											.getInt("points"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}));
	}

	/**
	 * Sends only the user name and sets no retry or timeout values, so AioHttpGet's own settings
	 * apply.
	 */
	public static void useBonus(AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("userName", AioApplication.userName);
		prepare.getAsync(AioData.ROOT_SERVER + USE_BONUS, payload, jsonHandler);
	}

	/**
	 * Performs the expiry request with the stored user name and password. No retry or timeout
	 * values are set here.
	 */
	public static void getUserExpire(AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("userName", AioApplication.userName);
		payload.put("password", AioApplication.userPwd);
		prepare.getAsync(AioData.ROOT_SERVER + API_USER_EXPIRE, payload,
				jsonHandler);
	}

	/**
	 * Points are looked up by androidId, not by user name.
	 */
	public static void getPts(String androidId, AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		prepare.setMaxRetriesAndTimeout(3, 1000);
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("androidId", androidId);
		prepare.getAsync(AioData.ROOT_SERVER + API_POINTS, payload, jsonHandler);
	}

	/**
	 * Locale.toString() gives a form such as "en_US", sent with the share type.
	 */
	public static void logShare(String shareType) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("userName", AioApplication.userName);
		payload.put("packageName", AioApplication.getPackageName());
		payload.put("shareType", shareType);
		payload.put("locale", Locale.getDefault().toString());
		prepare.setMaxRetriesAndTimeout(1, 1500);
		prepare.getAsync(AioData.ROOT_SERVER + API_LOG_SHARE, payload,
				new AioJsonResponseHandler());
	}

	/**
	 * The vocher argument is sent under the key "voucher", the device's androidId under "payload",
	 * and a fixed version string under "version". The reply is not acted on.
	 */
	public static void getjarRedeem(String vocher, String getjarPayload) {
		AioHttpGet prepare = AioHttp.getPrepare();
		prepare.setMaxRetriesAndTimeout(3, 3000);
		prepare.setTimeout(120000);
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("voucher", vocher);
		payload.put("version", "20140318");
		payload.put("payload", AioApplication.i.getAndroidId());
		payload.put("getjar_payload", getjarPayload);
		prepare.getAsync(AioData.ROOT_SERVER + GETJAR, payload,
				new AioJsonResponseHandler());
		Log.d("AioAuth", "getjarRedeem " + vocher + ", " + getjarPayload);
	}

	public static void getUserBonus(AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("userName", AioApplication.userName);
		prepare.getAsync(AioData.ROOT_SERVER + GET_USER_BONUS, payload,
				jsonHandler);
	}

	/**
	 * The package names both come from fromInfo, and only the target versionCode comes from
	 * toinfo. Version codes become strings by concatenation with "".
	 */
	public static void logUpdate(final ApkUpdateInfo toinfo,
			ApkUpdateInfo fromInfo) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("userName", AioApplication.userName);
		payload.put("packageName", fromInfo.packageName);
		payload.put("fromVersionCode", "" + fromInfo.versionCode);
		payload.put("toVersionCode", "" + toinfo.versionCode);
		payload.put("fromPackageName", fromInfo.fromPackageName);
		
		prepare.setMaxRetriesAndTimeout(1, 1500);
		prepare.setTimeout(30000);
		prepare.getAsync(AioData.ROOT_SERVER + API_LOG_APK_UPDATE, payload,
				new AioJsonResponseHandler());
	}

	/**
	 * Builds the base parameters, and logAliveToRoot then adds the server fields. The request
	 * carries userName set to the argument and user set to AioApplication.userName, and these can
	 * differ.
	 */
	public static void sendAliveSignalRoot(final String inServer,
			final String username, final String pwd) {
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("userName", username);
		payload.put("password", pwd);
		payload.put("rootServer", AioData.ROOT_SERVER);
		payload.put("packageName", AioApplication.getPackageName());
		logAliveToRoot(inServer, username, pwd, payload);
	}

	/**
	 * Adds serverIp and seedServer (both inServer), user and password to the caller's map in
	 * place. password replaces any earlier value.
	 */
	public static void logAliveToRoot(final String inServer,
			final String username, final String pwd,
			Map<String, String> payload) {
		AioHttpGet prepare = AioHttp.getPrepare();
		payload.put("serverIp", inServer);
		payload.put("seedServer", inServer);
		payload.put("user", AioApplication.userName);
		payload.put("password", pwd);
		prepare.setMaxRetriesAndTimeout(6, 1500);
		prepare.setTimeout(30000);
		prepare.getAsync(AioData.ROOT_SERVER + API_LOG_ALIVE, payload,
				new AioJsonResponseHandler());
	}

	/**
	 * Uses the builder form of AioHttpGet, adding one parameter at a time. The password is sent
	 * only while logged in, and userName is the argument, not the stored name.
	 */
	public static void disconnectRoot(String serverIP, String userName) {
		AioHttpGet prepare = AioHttp.getPrepare(AioData.ROOT_SERVER
				+ DISCONNECT_ROOT).custom().timeout(30000).maxRetry(0, 0);
		if (AioApplication.login) {
			prepare.addParam("password", AioApplication.userPwd);
		}
		prepare.addParam("userName", userName);
		prepare.addParam("seedServer", serverIP);
		prepare.addParam("rootServer", AioData.ROOT_SERVER);
		prepare.addParam("packageName", AioApplication.getPackageName());
		prepare.getAsync(new AioJsonResponseHandler());
	}

	/**
	 * The listeners post a toast to the main looper: pwd_reset_sent on success, try_pwd_reset on
	 * failure. appName is read from the activity's resources.
	 */
	public static void sendPwdReset(final String mailAddr,
			final AccountActivity accountActivity) {
		AioHttpGet prepare = AioHttp.getPrepare();
		prepare.setMaxRetriesAndTimeout(3, 3000);
		prepare.setTimeout(120000);
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("mailAddr", mailAddr);
		payload.put("locale", Locale.getDefault().toString());
		payload.put("packageName", AioApplication.getPackageName());
		payload.put("appName",
				accountActivity.getResources().getString(R.string.app_name));
		prepare.getAsync(
				AioData.ROOT_SERVER + SEND_PWD_RESET_MAIL,
				payload,
				new AioJsonResponseHandler(
						new AioJsonResponseHandler.OnSuccessListener() {
							@Override
							public void onSuccess(JSONObject jObj) {
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {
											@Override
											public void run() {
												accountActivity
														.toast(R.string.pwd_reset_sent);
											}
										});
							}
						},
						new AioJsonResponseHandler.OnFailtureListener() {
							@Override
							public void onFailure() {
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {
											@Override
											public void run() {
												accountActivity
														.toast(R.string.try_pwd_reset);
											}
										});
							}
						}));
	}

	/**
	 * The parameters are renamed on the wire: vcurrencyId goes as "androidId", eArrowId as the
	 * string "exchangeType", and credittoken as "bonusCode".
	 */
	public static void exchangeTapjoy(final String vcurrencyId,
			final int eArrowId, String credittoken,
			AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("userName", AioApplication.userName);
		payload.put("exchangeType", eArrowId + "");
		payload.put("androidId", vcurrencyId);
		payload.put("bonusCode", credittoken);
		prepare.setMaxRetriesAndTimeout(5, 2000);
		prepare.getAsync(AioData.ROOT_SERVER + API_EXCHANGE, payload,
				jsonHandler);
	}

	/**
	 * Goes straight to the seed host rather than the root server. The port suffix comes from
	 * getCnSeedSvcPort, not from the per-host lookup that buildSsServerUrl uses.
	 */
	public static void getConnConfig(ShadowSocksServer inServer,
			final AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		if (AioApplication.login) {
			payload.put("userName", AioApplication.userName);
			payload.put("password", AioApplication.userPwd);
		}
		payload.put("rootServer", AioData.ROOT_SERVER);
		payload.put("packageName", AioApplication.getPackageName());
		prepare.setMaxRetriesAndTimeout(0, 0);
		prepare.setTimeout(30000);
		String seedSvcPort = AioData.getCnSeedSvcPort();
		prepare.getAsync("http://" + inServer.hostName + seedSvcPort
				+ "/ocvpnaio" + API_CONNCFG, payload, jsonHandler);
	}

	/**
	 * Looks up the device's public IP from a JSON lookup service. The log lines around getAsync
	 * mark only the dispatch, because the reply arrives later in the listener.
	 */
	public static void prepareIp() {
		Log.d("AioAuth", "prepareIp start ");
		AioHttpGet prepare = AioHttp.getPrepare();
		prepare.setMaxRetriesAndTimeout(3, 3000);
		prepare.setTimeout(120000);
		prepare.getAsync("http://ip-api.com/json", new HashMap<String, String>(),
				new AioJsonResponseHandler(
						new AioJsonResponseHandler.OnSuccessListener() {
							@Override
							public void onSuccess(JSONObject jObj) {
								try {
									Log.d("AioAuth", "prepareIpget start ");
									String ip = jObj.getString("query");
									// The IP from "query" is persisted only while the service is
									// not running.
									if (!AioApplication.aioActivity
											.isAioServiceRunning()) {
										AioApplication.i.persistIp(ip);
									}
									Log.d("AioAuth", "prepareIpget finish ");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}));
		Log.d("AioAuth", "prepareIp finish ");
	}

	/**
	 * Uses the register endpoint. Only newPassword is Base64-encoded, and pwd is sent as given.
	 */
	public static void changeUserPwd(String userName, String pwd,
			String newPwd, AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("newPassword", encode(newPwd));
		payload.put("userName", userName);
		payload.put("password", pwd);
		prepare.setTimeout(120000);
		prepare.setMaxRetriesAndTimeout(3, 2000);
		prepare.getAsync(AioData.ROOT_SERVER + API_USER_REGISTER, payload,
				jsonHandler);
	}

	/**
	 * Registration and login share one endpoint and differ by the "register" flag ("true" or
	 * "false"). Registration adds the locale, plus androidId when registerValidCheck passes. Login
	 * adds the stored ip instead.
	 */
	public static void registerOrLoginUser(boolean encoded, String userName,
			String pwd, boolean isRegister, AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		if (isRegister && AioApplication.i.registerValidCheck()) {
			payload.put("androidId", AioApplication.i.getAndroidId());
		}
		if (isRegister) {
			payload.put("locale", Locale.getDefault().toString());
		} else {
			payload.put("ip", AioApplication.i.getIp());
		}
		payload.put("register", isRegister + "");
		payload.put("userName", userName);
		// Set encoded to true when pwd is already Base64. Otherwise encode is applied, so "abc"
		// becomes "YWJj".
		if (encoded) {
			payload.put("password", pwd);
		} else {
			payload.put("password", encode(pwd));
		}
		payload.put("packageName", AioApplication.getPackageName());
		payload.put("uid", AioApplication.i.getUid());
		payload.put("sessionId", AioApplication.i.getSessionId());
		prepare.setTimeout(120000);
		prepare.setMaxRetriesAndTimeout(3, 2000);
		prepare.getAsync(AioData.ROOT_SERVER + API_USER_REGISTER, payload,
				jsonHandler);
	}

	public static void requestPayload(String sku, String reffer,
			String couponCode, AioJsonResponseHandler jsonHandler) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("sku", sku);
		// bonusCode is sent only for a non-empty reffer. couponCode is sent whenever it is
		// non-null, an empty string included.
		if (reffer != null && !reffer.equals(""))
			payload.put("bonusCode", reffer);
		payload.put("userName", AioApplication.userName);
		if (couponCode != null)
			payload.put("couponCode", couponCode);
		payload.put("packageName", AioApplication.getPackageName());
		prepare.getAsync(AioData.ROOT_SERVER + API_GET_PAYLOAD, payload,
				jsonHandler);
	}

	static String buildSsServerUrl(String ssServerHostName, String api) {
		return "http://" + ssServerHostName
				+ AioData.getSeedSvcPort(ssServerHostName) + "/ocvpnaio"
				+ api;
	}

	/**
	 * Same as disconnectRoot but sent to the seed host, with no seedServer parameter.
	 */
	public static void disconnect(String ssServerHostName, String user) {
		AioHttpGet prepare = AioHttp.getPrepare(buildSsServerUrl(
				ssServerHostName, DISCONNECT)).custom().timeout(30000).maxRetry(0, 0);
		if (AioApplication.login) {
			prepare.addParam("password", AioApplication.userPwd);
		}
		prepare.addParam("userName", user);
		prepare.addParam("rootServer", AioData.ROOT_SERVER);
		prepare.addParam("packageName", AioApplication.getPackageName());
		prepare.getAsync(new AioJsonResponseHandler());
	}

	/**
	 * Sends the heartbeat to the seed host with the longest retry and timeout values here. It then
	 * reuses the same map for the root log, which adds its server keys to that map after this
	 * getAsync call.
	 */
	public static void sendAliveSignal(String inServer, String username,
			String pwd) {
		AioHttpGet prepare = AioHttp.getPrepare();
		Map<String, String> payload = new HashMap<String, String>();
		payload.put("userName", username);
		payload.put("password", pwd);
		payload.put("rootServer", AioData.ROOT_SERVER);
		payload.put("packageName", AioApplication.getPackageName());
		prepare.setMaxRetriesAndTimeout(10, 1500);
		prepare.setTimeout(300000);
		prepare.getAsync(buildSsServerUrl(inServer, API_ALIVE), payload,
				new AioJsonResponseHandler());
		logAliveToRoot(inServer, username, pwd, payload);
	}

	/**
	 * The credentials and root URL are serialized to a JSON string first, so they travel as a
	 * string nested inside speak's JSON envelope.
	 */
	public static void regSpeak() {
		JsonObject rs = new JsonObject();
		rs.addProperty("userName", AioApplication.userName);
		rs.addProperty("password", AioApplication.userPwd);
		rs.addProperty("rootUrl", AioData.ROOT_SERVER);
		AioAuthService.speak("regSpeak", new Gson().toJson(rs));
	}

	/**
	 * Wraps cmd and content with uid, sessionId and a client timestamp.
	 */
	public static void speak(String cmd, String content) {
		JsonObject speak = new JsonObject();
		speak.addProperty("uid", AioApplication.i.getUid());
		speak.addProperty("sessionId", AioApplication.i.getSessionId());
		speak.addProperty("cmd", cmd);
		speak.addProperty("clientTs", System.currentTimeMillis());
		speak.addProperty("content", content);
		String h = AioApplication.i.getStatPreference("speakH");
		String p = AioApplication.i.getStatPreference("speakP");
		// Sends only when both the speakH and speakP preferences exist. A non-numeric port throws
		// NumberFormatException, which the broad catch logs along with the host and port.
		if (h != null && p != null) {
			try {
				String enc = TalkEncoder.encodeBase64(new Gson().toJson(speak));
				TalkDecoder.decodeBase64(enc);
				SpeakClient.speak(h.trim(), Integer.parseInt(p.trim()), enc);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("AioAuth", "speak err" + h + p);
			}
		}
	}

	/**
	 * Base64 of the string's bytes in the platform default charset, read back as UTF-8. For
	 * example, "abc" gives "YWJj", and a null input throws.
	 */
	public static String encode(String inString) {
		return new String(org.apache.commons.net.util.Base64.encodeBase64(inString.getBytes()), org.apache.commons.net.util.Charsets.toCharset("UTF-8"));
	}
}
