/*
 * Keeps the app-wide session state in static fields, including the login flag, expiry time,
 * derived user tier, points and bonus code. Settings, caches and timestamps go in the private
 * "app" SharedPreferences file. The server cache goes in a Room database, and two flags are marker
 * files on disk. init must run first, because every preference call reads through the Application
 * that initMe stores. initUserStatus loads stored credentials and either expires the user locally
 * or logs in remotely; both paths reach updateExpire, which posts recheckTypeActual to derive
 * userType. readRemoteConfig applies server flags that take precedence over manifest metadata in
 * the isNo* and isOnlyShowCn getters.
 */
package com.calletro.ocvpnaio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AioApplication {

    public static final boolean china = true;

    /**
     * Preference keys of the "app" file; the string values are what existing installs have on
     * disk, so changing one makes stored data unreadable under the new key.
     */
    private static final String PRE_KEY_UID = "uid";
    private static final String PRE_KEY_MY_IP = "my_ip";
    private static final String PRE_KEY_PB = "ipb";
    private static final String PRE_KEY_SERVERS_CACHE = "servers_cache";
    private static final String PRE_KEY_LAST_USER_TYPE = "last_user_type";
    private static final String PRE_KEY_LAST_CONN_USER = "last_conn_user";
    private static final String PRE_KEY_LAST_CONN_HOST = "last_conn_host";
    private static final String PRE_KEY_LAST_ANNOUNCE_ID = "last_announce_id";
    private static final String PRE_KEY_LAST_ANNOUNCE_TIME = "last_announce_time";
    private static final String PRE_KEY_RATE_TO_PROMO_APP = "rate_to_promo";
    private static final String PRE_KEY_LATEST_SERVER_DISPLAY = "server_display";
    private static final String PRE_KEY_LAST_COUPON_SHOW = "last_coupon_show";
    private static final String PRE_KEY_LAST_SORT_TYPE = "last_sort_type";
    private static final String PRE_KEY_CN_SERVERS = "cn_servers";
    private static final String PRE_KEY_REGISTERRED = "registerred";
    private static final String PRE_KEY_DEVID = "did";
    private static final String PRE_KEY_ACCOUNT_LOGIN = "account_login";
    private static final String PRE_KEY_ACCOUNT = "account";
    private static final String PRE_KEY_ACCOUNT_PWD = "account_pwd";
    private static final String PRE_KEY_STOP_SERVICE_NEXT_TIME = "stop_service_next_time";
    private static final String PRE_KEY_NON_CN_VIP_CONNECTED = "non_cn_vip_conned";
    private static final String PRE_KEY_SPEED_TEST_THREADS_NUM = "speed_test_threads_num";
    private static final String PRE_KEY_SPEED_TEST_ANTI_OBSTRUCTION = "speed_test_anti_obstruction";
    private static final String PRE_KEY_SPEED_TEST_BYPASS_ISP = "speed_test_bypass_isp";
    private static final String PRE_KEY_SPEED_TEST_ACCU = "speed_test_accu";
    private static final String PRE_KEY_PORTAL_CACHE = "portal_cache_ie";
    /**
     * Holds the first-run timestamp; its mere presence ends isFirstRun, and its value is the
     * install time used by shouldShowAnnouncement and isPaymentCfgValid.
     */
    private static final String PRE_KEY_FIRST = "first_1";
    private static final String PRE_KEY_RES_FLAG = "res_flag";
    private static final String PRE_KEY_RES_VALUE = "res_value";
    private static final String PRE_KEY_PWD_RESET = "pwd_reset";

    /**
     * 86400 s × 150 days × 1000 = 12,960,000,000 ms; the long literal makes the whole product
     * long, since the final ×1000 would overflow int.
     */
    public static final long FIVE_MONTHS = (86400l * 5 * 30) * 1000;

    /**
     * Single instance created only by init; static helpers such as getPackageName and disconnect
     * read it through this field.
     */
    static AioApplication i = null;

    public static String userName;
    public static String userPwd;
    public static PayActivity payActivity;
    static AioActivity aioActivity;
    static AccountActivity accountActivity;
    public static boolean login = false;
    /**
     * Null means the expiry is not yet known, and recheckTypeActual leaves userType untouched
     * while it stays null; 1 is used as an always-past expiry.
     */
    public static Long expireMs = null;
    public static int points = 0;

    public static SingleCoupon coupon = null;
    public static String bonusCode = null;

    /**
     * Derived tier: 0 when logged out or expired, 1 when expiry is within five months, 2 when it
     * is further out.
     */
    public static int userType = 0;
    /**
     * Static and lazily filled by getSessionId, so one value is shared by every caller for the
     * life of the process.
     */
    private static String sessionId = null;

    /**
     * Returns true only on the first call; later calls keep the existing instance and return
     * false, so the first Application passed is the one used.
     */
    public static boolean init(Application application) {
        Log.d("AioApplication", "init");
        if (i != null) {
            Log.d("AioApplication", "skip init");
            return false;
        }
        Log.d("AioApplication", "start init");
        i = new AioApplication();
        i.initMe(application);
        return true;
    }

    /**
     * Serializes with Gson and writes with commit, which blocks until the value is on disk.
     */
    public void persistJsonPref(Object obj, String name) {
        SharedPreferences shared = getSharedPreferences();
        String str = new Gson().toJson(obj);
        shared.edit().putString(name, str).commit();
    }

    /**
     * The key is the simple class name, so classes with the same simple name in different packages
     * share one entry.
     */
    public void persistJsonPref(Object obj) {
        persistJsonPref(obj, obj.getClass().getSimpleName());
    }

    /**
     * A missing key yields a fresh object from the no-arg constructor, so callers get defaults
     * instead of null on first use.
     */
    public <T> T readJsonPref(String name, Class<T> cls) {
        SharedPreferences shared = getSharedPreferences();
        String rt = shared.getString(name, null);
        if (rt == null) {
            try {
                return cls.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        return new Gson().fromJson(rt, cls);
    }

    public <T> T readJsonPref(Class<T> cls) {
        return readJsonPref(cls.getSimpleName(), cls);
    }

    /**
     * Posts to the main looper so the account screen update in recheckTypeActual runs on the UI
     * thread even when updateExpire is called from a network callback.
     */
    public static void recheckType() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                recheckTypeActual();
            }
        });
    }

    /**
     * Example with now = T: an expiry of T+200 days exceeds T+150 days and gives 2, T+10 days
     * gives 1, and T−1 ms gives 0. The login check comes first, so a logged-out user is 0 whatever
     * the expiry.
     */
    public static void recheckTypeActual() {
        long current = System.currentTimeMillis();

        if (expireMs == null)
            return;
        if (!login) {
            userType = 0;
        } else if (expireMs > current + FIVE_MONTHS) {
            userType = 2;
        } else if (expireMs > current) {
            userType = 1;
        } else {
            userType = 0;
        }
        if (accountActivity != null) {
            accountActivity.setExpireState();
        }
    }

    public static void readRemoteUserExpire() {
        // Logged-out users get expiry 1 ms past the epoch, which is always in the past; this
        // branch does not call recheckType itself.
        if (!login) {
            expireMs = 1l;
            return;
        }
        AioAuthService.getUserExpire();
    }

    /**
     * userType changes only once the posted check runs, not when this call returns.
     */
    public static void updateExpire(long exp) {
        expireMs = exp;
        AioApplication.recheckType();
    }

    public static void updatePts(int pts) {
        points = pts;
        if (accountActivity != null) {
            accountActivity.updatePtsDisplay(pts);
        }
    }

    /**
     * Posting to the main looper lets background threads show a toast.
     */
    public static void toast(final Context ctx, final int id) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, id, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * All keys of this class live in one private file named "app"; getStatPreference reads a
     * separate "stat" file.
     */
    private SharedPreferences getSharedPreferences() {
        return application.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /**
     * Null until initMe runs; every preference, file and database helper dereferences it.
     */
    Application application;

    /**
     * Stores the credentials and the login flag in one commit and removes the stop-service time,
     * so getStopServiceNextTime reads 0 afterwards. The in-memory statics are set too, but
     * userType is not recomputed here.
     */
    public void successLogin(String un, String pwd) {
        SharedPreferences shared = getSharedPreferences();
        shared
                .edit()
                .putString(PRE_KEY_ACCOUNT, un)
                .putString(PRE_KEY_ACCOUNT_PWD, pwd)
                .putBoolean(PRE_KEY_ACCOUNT_LOGIN, true)
                .remove(PRE_KEY_STOP_SERVICE_NEXT_TIME)
                .commit();
        login = true;
        userName = un;
        userPwd = pwd;
    }

    /**
     * Keeps the stored name and password but clears the login flag, so getStoredUserName returns
     * null and initUserStatus takes the logged-out path. recheckType then moves userType to 0 if
     * an expiry is known.
     */
    public void logout() {
        SharedPreferences shared = getSharedPreferences();
        shared
                .edit()
                .putBoolean(PRE_KEY_ACCOUNT_LOGIN, false)
                .putLong(PRE_KEY_STOP_SERVICE_NEXT_TIME, 0)
                .commit();
        login = false;
        recheckType();
    }

    public void updatePwd(String pwd) {
        SharedPreferences shared = getSharedPreferences();
        shared.edit().putString(PRE_KEY_ACCOUNT_PWD, pwd).commit();
        userPwd = pwd;
    }

    /**
     * The start log is sent only when this is the first code to create the session id; if
     * getSessionId has already run, the log is skipped.
     */
    public void initSessionId() {
        if (sessionId == null) {
            getSessionId();
            SpeakLogCenter.addAndSendStartLog();
        }
    }

    public void initMe(Application ctx) {
        application = ctx;
        AmyHelper.read(ctx);
        Log.d("AioApplication", "init");
    }

    /**
     * Null means the server has not sent that setting yet; the getters then fall back to manifest
     * metadata or fixed defaults.
     */
    private String testFilePath = null;
    private Boolean noPayment = null;
    private Boolean noFreePoints = null;
    private String ratePackageName = null;
    private Boolean noCouponDialog = null;
    private Boolean noAnnoucementDialog = null;
    private Boolean onlyShowCn = null;
    private String tosUrl = null;
    private String aopUrl = null;
    /**
     * This default holds until readRemoteConfig receives an aiongUrl value.
     */
    private String aiongUrl = "https://www.portal.example";



    /**
     * Parses the JSON stored by persistResServer, or returns a default object when nothing was
     * stored.
     */
    public AioResServer getResServer() {
        String s = getResValue();
        if (s != null) {
            return new Gson().fromJson(s, AioResServer.class);
        } else {
            return new AioResServer();
        }
    }

    /**
     * Uses paymentCfgCn when the country is cn, hk or tw, otherwise paymentCfg. Required keys are
     * read with get*, so a missing one throws JSONException and every later setting in this method
     * is skipped.
     */
    public void readRemoteConfig(JSONObject jo) throws JSONException {
        JSONObject paymentCfg = null;
        if (checkLocaleCn()) {
            paymentCfg = jo.getJSONObject("paymentCfgCn");
        } else {
            paymentCfg = jo.getJSONObject("paymentCfg");
        }
        // Valid only after validSecondsSinceInstall seconds since first run. Example: a value of
        // 3600 with install 2 h ago passes, so noPayment then depends on noPaymentPortal alone.
        boolean isValid = i.isPaymentCfgValid(paymentCfg.getInt("validSecondsSinceInstall"));
        this.noPayment = jo.getBoolean("noPaymentPortal") || (isValid == false);
        this.noFreePoints = jo.getBoolean("noFreePoints");

        // updateMenu touches views, so it is posted to the main thread; aioActivity must be set by
        // the time the runnable runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                aioActivity.updateMenu();
            }
        });
        // Errors here are caught so the remaining settings still apply. A missing noCouponDialog
        // key, however, jumps past the announcement check as well.
        try {
            this.noCouponDialog = jo.getBoolean("noCouponDialog");
            if (this.noCouponDialog == false) {
                AioAuthService.checkCoupon(aioActivity);
            }
            this.noAnnoucementDialog = jo.getBoolean("noAnnoucementDialog");
            if (this.noAnnoucementDialog == false) {
                AioAuthService.checkAnnouncement(aioActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ratePkgNameRemote is required: if it is absent, getBoolean throws and ends the method.
        if (jo.getBoolean("ratePkgNameRemote")) {
            this.ratePackageName = jo.getString("ratePkgName");
        }
        // isNull is true for absent keys as well as JSON null, so these optional settings keep
        // their current values when not sent.
        if (!jo.isNull("testFilePath")) {
            testFilePath = jo.getString("testFilePath");
        }
        // Unlike the in-memory flags, the res flag is persisted and becomes the first source that
        // getResFlag checks after a restart.
        if (!jo.isNull("resFlag")) {
            this.persistResFlag(jo.getString("resFlag"));
        }
        if (!jo.isNull("onlyShowCn")) {
            this.onlyShowCn = jo.getBoolean("onlyShowCn");
            // When the list is restricted, the activity reloads the server list from cache so the
            // new filter is shown.
            if (this.onlyShowCn) {
                aioActivity.reloadFromCache();
            }
        }
        if (!jo.isNull("tosUrl")) {
            tosUrl = jo.getString("tosUrl");
        }
        if (!jo.isNull("aopUrl")) {
            aopUrl = jo.getString("aopUrl");
        }
        if (!jo.isNull("aiongUrl")) {
            aiongUrl = jo.getString("aiongUrl");
        }
        // Stored as i18n_shareText_cn, _tw or _en, the keys getI18nFromPreferences builds from the
        // device locale.
        if (!jo.isNull("shareTextCn")) {
            persistI18nToPreferences("shareText", "cn", jo.getString("shareTextCn"));
        }
        if (!jo.isNull("shareTextTw")) {
            persistI18nToPreferences("shareText", "tw", jo.getString("shareTextTw"));
        }
        if (!jo.isNull("shareTextEn")) {
            persistI18nToPreferences("shareText", "en", jo.getString("shareTextEn"));
        }

        // Both payment blocks are stored raw, whatever the current locale, under keys equal to
        // their JSON names.
        if (jo.has("paymentCfgCn")) {
            JSONObject paymentCfgN = jo.getJSONObject("paymentCfgCn");
            persistString("paymentCfgCn", paymentCfgN.toString());
        }
        if (jo.has("paymentCfg")) {
            JSONObject paymentCfgN = jo.getJSONObject("paymentCfg");
            persistString("paymentCfg", paymentCfgN.toString());
        }
    }

    /**
     * Stored credentials are read first, because the branch below depends on the login and
     * userName statics.
     */
    public void initUserStatus() {
        readLocalUserState();
        // Without a stored login, expiry is forced into the past so the tier becomes 0 without a
        // network call.
        if (!login || userName == null) {
            expireMs = 1l;
            updateExpire(expireMs);
        } else {
            // Re-authenticates with the stored credentials. On success the expiry comes from
            // userExpire. On failure, codes 213 and 214 show a toast before logout; other codes
            // log out silently. Parse errors are printed and leave state unchanged.
            AioAuthService.registerOrLoginUser(true, userName, userPwd, false,
                    new AioJsonResponseHandler(new AioJsonResponseHandler.OnSuccessListener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (response != null) {
                                try {
                                    AioResult aioResult = new Gson().fromJson(response
                                            .toString(), AioResult.class);
                                    if (aioResult.isSuccess()) {
                                        updateExpire(response.getLong("userExpire"));
                                    } else {
                                        switch (aioResult.errCode) {
                                            case 213:
                                                Toast.makeText(application, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                                                break;
                                            case 214:
                                                Toast.makeText(application, R.string.wrong_password_provide, Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                        logout();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }));
        }
        // These run right after the asynchronous login request is sent, before its result arrives,
        // and in both branches.
        readPts();
        readBonus();
    }

    private void readBonus() {
        bonusCode = PersistUtils.readBonusCode();
    }

    private void readPts() {
        // Points are looked up by the device id from getAndroidId, not by account name.
        String uid = getAndroidId();
        AioAuthService.getPts(uid);
    }

    private void readLocalUserState() {
        SharedPreferences shared = getSharedPreferences();
        login = shared.getBoolean(PRE_KEY_ACCOUNT_LOGIN, false);
        userName = shared.getString(PRE_KEY_ACCOUNT, null);
        userPwd = shared.getString(PRE_KEY_ACCOUNT_PWD, null);
    }

    /**
     * Returns the addresses saved by persistCnServer, or an empty list if none were saved. The
     * TypeToken supplies the List<String> element type that erasure would otherwise lose.
     */
    public List<String> getCnServers() {
        List<String> servers = new ArrayList<>();
        SharedPreferences shared = getSharedPreferences();
        String str = shared.getString(PRE_KEY_CN_SERVERS, null);
        if (str == null) {
            return servers;
        }
        Type t = new TypeToken<List<String>>() {
        }.getType();
        servers = new Gson().fromJson(str, t);
        return servers;
    }

    public void checkBonusCodeResponse(String bc, Context ctx, boolean show) {
        // Null or empty codes are ignored. Otherwise the code is persisted, mirrored into
        // bonusCode, shown on the account screen, and optionally announced in a dialog.
        if (bc == null || bc.equals("")) {
            return;
        }
        PersistUtils.persistBonusCode(bc);
        bonusCode = bc;
        if (accountActivity != null) {
            accountActivity.updateBonusDisplay(bc);
        }
        if (show) {
            showNewBonusCodeDialog(ctx, bc);
        }
    }

    /**
     * A response without bonusCode throws inside the call; the exception is printed and nothing
     * changes.
     */
    public void checkBonusCodeResponse(JSONObject responseBody, Context ctx, boolean show) {
        try {
            checkBonusCodeResponse(responseBody.getString("bonusCode"), ctx, show);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void checkBonusCodeResponse(JSONObject responseBody, Context ctx) {
        checkBonusCodeResponse(responseBody, ctx, true);
    }

    private void showNewBonusCodeDialog(Context ctx, String bc) {
        // ctx must be an Activity because of the cast; a finishing activity gets no dialog, since
        // it can no longer show one.
        if (!((Activity) ctx).isFinishing()) {
            BonusCodeUtils.buildReceiveDialog(ctx, bc).show();
        }
    }

    /**
     * Does nothing when no main activity is registered. A last host found in the cn server list
     * gets AioAuthService.disconnect; any other host gets disconnectRoot. Host and user come from
     * the pair written by persistLastConn.
     */
    public void disconnect() {
        if (aioActivity != null) {
            aioActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AioApplication.i.isServerCn(AioApplication.this.getLastConnHost())) {
                        AioAuthService.disconnect(AioApplication.this.getLastConnHost(), AioApplication.this.getLastConnUser());
                    } else {
                        AioAuthService.disconnectRoot(AioApplication.this.getLastConnHost(), AioApplication.this.getLastConnUser());
                    }
                }
            });
        }
    }

    @SuppressLint("NewApi")
    public void startAliveAlarm(String host) {
        // Only logged-in users with tier 1 or 2 get the keep-alive alarm.
        if (!login) {
            return;
        }
        if (userType < 1) {
            return;
        }
        Context ctx = application;

        // The broadcast carries the stored credentials, the host and the alive rate; the action
        // string must match the one cancelAliveAlarm uses.
        Intent intent = new Intent(ctx, SendAliveSignalReceiver.class);
        intent.putExtra("password", userPwd);
        intent.putExtra("userName", userName);
        intent.putExtra("address", host);
        intent.putExtra("ALIVE_RATE_MS", AioData.ALIVE_RATE_MS);
        intent.setAction("alive.signal.action");

        PendingIntent sender = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code and
            // intent, so the new extras are used and only one alarm is pending.
            sender = PendingIntent.getBroadcast(ctx, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            sender = PendingIntent.getBroadcast(ctx, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The 0 * 1000 term adds nothing, so the alarm fires 30,000 ms after now on the
        // elapsed-realtime clock.
        long triggerAtTime = SystemClock.elapsedRealtime() + 0 * 1000 + 30000;

        // A one-shot exact alarm; ELAPSED_REALTIME does not wake a sleeping device, so delivery
        // waits until it is awake.
        am.setExact(AlarmManager.ELAPSED_REALTIME, triggerAtTime, sender);

    }

    /**
     * Intent matching ignores extras, so an intent with the same component and action finds the
     * pending intent that startAliveAlarm registered and cancels its alarm.
     */
    public void cancelAliveAlarm() {
        Context ctx = application;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, SendAliveSignalReceiver.class);
        intent.setAction("alive.signal.action");
        PendingIntent sender = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sender = PendingIntent.getBroadcast(ctx, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            sender = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        am.cancel(sender);
    }

    /**
     * Returning true also records the announcement id and time, so each call for the same
     * announcement changes what the next call returns.
     */
    public boolean shouldShowAnnouncement(Announcement anno) {
        if (isFirstRun() && !anno.firstRunShow) {
            Log.d("showAnno", "1");
            return false;
        }
        long current = System.currentTimeMillis();
        // If no first-run time is stored, the default is now, which gives 0 install days.
        long diff = current - getSharedPreferences().getLong(PRE_KEY_FIRST, current);
        // Dividing by 24 and then by 3,600,000 truncates to whole days. Example: an install 50 h
        // ago gives 180,000,000 / 24 / 3,600,000 = 2.
        diff /= 24;
        diff /= 3600 * 1000;
        if (diff > anno.maxInstallDays || diff < anno.minInstallDays) {
            Log.d("showAnno", "2");
            return false;
        }
        // With no known expiry the day count starts from the current epoch time, which gives days
        // since 1970; a past expiry is clamped to 0.
        long diffExpire = current;
        if (expireMs != null) {
            diffExpire = expireMs - current;
        }
        diffExpire /= 24;
        diffExpire /= 3600 * 1000;
        if (diffExpire < 0) {
            diffExpire = 0;
        }
        if (diffExpire > anno.maxExpireDays || diffExpire < anno.minExpireDays) {
            Log.d("showAnno", "3");
            return false;
        }
        String lastAnnoId = getSharedPreferences().getString(PRE_KEY_LAST_ANNOUNCE_ID, null);
        // A different id from the last one shown is shown at once.
        if (!anno.id.equals(lastAnnoId)) {
            persistAnnouce(anno);
            Log.d("showAnno", "4");
            return true;
        }
        long lastAnnoTime = getSharedPreferences().getLong(PRE_KEY_LAST_ANNOUNCE_TIME, 0);
        // The same id is shown again only after durationHours. Example: 12 h shown at time t
        // becomes true after t + 43,200,000 ms.
        if (current > lastAnnoTime + anno.durationHours * 3600000L) {
            persistAnnouce(anno);
            Log.d("showAnno", "5");
            return true;
        }
        Log.d("showAnno", "6");
        return false;
    }

    /**
     * Saves the id and the show time that the repeat check above compares against.
     */
    private void persistAnnouce(Announcement anno) {
        getSharedPreferences()
                .edit()
                .putString(PRE_KEY_LAST_ANNOUNCE_ID, anno.id)
                .putLong(PRE_KEY_LAST_ANNOUNCE_TIME, System.currentTimeMillis())
                .commit();
    }

    public void persistIp(String address) {
        getSharedPreferences().edit().putString(PRE_KEY_MY_IP, address).commit();
    }

    public String getIp() {
        return "127.0.0.1";
    }

    public void persistPb(String pb) {
        if (pb == null)
            return;
        // Base64-encodes the bytes in the platform default charset; getPb reverses this and
        // returns null when nothing was stored.
        String pbe = new String(org.apache.commons.codec.binary.Base64.encodeBase64(pb.getBytes()));
        getSharedPreferences().edit().putString(PRE_KEY_PB, pbe).commit();
    }

    public String getPb() {
        String r = getSharedPreferences().getString(PRE_KEY_PB, null);
        if (r == null) {
            return null;
        }
        return new String(org.apache.commons.codec.binary.Base64.decodeBase64(r.getBytes()));
    }

    public void persistPortalCache(String pc) {
        if (pc == null)
            return;
        // Uses the same Base64 storage scheme as persistPb, under the portal cache key.
        String pbe = new String(org.apache.commons.codec.binary.Base64.encodeBase64(pc.getBytes()));
        getSharedPreferences().edit().putString(PRE_KEY_PORTAL_CACHE, pbe).commit();
    }

    public String getPortalCache() {
        String r = getSharedPreferences().getString(PRE_KEY_PORTAL_CACHE, null);
        if (r == null) {
            return null;
        }
        return new String(org.apache.commons.codec.binary.Base64.decodeBase64(r.getBytes()));
    }

    public void persistString(String key, String value) {
        SharedPreferences shared = getSharedPreferences();
        shared.edit().putString(key, value).commit();
    }

    /**
     * Replaces every ${key} placeholder; null orig returns null and a null value becomes empty.
     * Example: "Code ${code}" with key "code" and value "42" gives "Code 42".
     */
    public static String handleI18n(String orig, String key, String value) {
        if (orig == null) {
            return orig;
        }
        if (value == null) {
            value = "";
        }
        return orig.replace("${" + key + "}", value);
    }

    public String getPreString(String key, String defaultString) {
        return getSharedPreferences().getString(key, defaultString);
    }

    public void persistI18nToPreferences(String key, String subfix, String value) {
        SharedPreferences pre = this.getSharedPreferences();
        // Builds keys of the form i18n_<key>_<subfix>, matching getI18nFromPreferences.
        pre.edit().putString("i18n_" + key + "_" + subfix, value).commit();
    }

    /**
     * Country cn gives _cn, tw or hk gives _tw, and any other gives _en; a missing entry returns
     * "". Matching is exact here, unlike the substring test in checkLocaleCn.
     */
    public String getI18nFromPreferences(String key) {
        SharedPreferences pre = this.getSharedPreferences();
        Locale current = Locale.getDefault();
        String fullKey = "i18n_" + key;
        if (current != null) {
            if (current.getCountry().toLowerCase().equals("cn")) {
                fullKey += "_cn";
            } else if (current.getCountry().toLowerCase().equals("tw")) {
                fullKey += "_tw";
            } else if (current.getCountry().toLowerCase().equals("hk")) {
                fullKey += "_tw";
            } else {
                fullKey += "_en";
            }
        }
        return pre.getString(fullKey, "");
    }

    /**
     * Reads the single Room config row, changes the cache field and writes the row back.
     */
    public void persistServers(String ss) {
        ClientConfig clientConfig = getClientConfig();
        clientConfig.setServerCache(ss);
        this.saveClientConfig(clientConfig);
    }

    /**
     * Stores the full list and also replaces the cn address list that isServerCn and getCnServers
     * consult, so the two always come from the same list.
     */
    public void persistServers(List<ShadowSocksServer> ssList) {
        this.persistServers(new Gson().toJson(ssList));
        List<String> cns = new ArrayList<>();
        for (ShadowSocksServer ss : ssList) {
            if (ss.isCn()) {
                cns.add(ss.address);
            }
        }
        persistCnServer(cns);
    }

    public String getServersCache() {
        return getClientConfig().getServerCache();
    }

    public void persistCnServer(List<String> servers) {
        getSharedPreferences().edit()
                .putString(PRE_KEY_CN_SERVERS, new Gson().toJson(servers))
                .commit();
    }

    /**
     * Generated once by CommonUtils.getUid and cached, so later calls return the stored value.
     */
    public String getUid() {
        SharedPreferences prefs = getSharedPreferences();
        String uid = prefs.getString(PRE_KEY_UID, null);
        if (uid != null) {
            return uid;
        }
        uid = CommonUtils.getUid(application);
        prefs.edit().putString(PRE_KEY_UID, uid).commit();
        return uid;
    }

    /**
     * Lookup order is the persisted remote flag, then the manifest metadata "resFlag", then "".
     */
    public String getResFlag() {
        SharedPreferences prefs = getSharedPreferences();
        String resFlag = prefs.getString(PRE_KEY_RES_FLAG, null);
        if (resFlag != null) {
            return resFlag;
        }
        resFlag = AioData.getMetaData(application, "resFlag");
        if (resFlag != null) {
            return resFlag;
        }
        return "";
    }

    public void persistResFlag(String resFlag) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().putString(PRE_KEY_RES_FLAG, resFlag).commit();
    }

    public String getResValue() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PRE_KEY_RES_VALUE, null);
    }

    public void persistResServer(String resS) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().putString(PRE_KEY_RES_VALUE, resS).commit();
    }

    public int getSpeedTestThreadsNum() {
        SharedPreferences prefs = getSharedPreferences();
        // Defaults are 1 thread here and accuracy level 0 below; both setters reload the
        // speed-test config so the new value takes effect.
        return prefs.getInt(PRE_KEY_SPEED_TEST_THREADS_NUM, 1);
    }

    public void persistSpeedTestThreadsNum(int num) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().putInt(PRE_KEY_SPEED_TEST_THREADS_NUM, num).commit();
        SpeedTestService.reloadTestCfg();
    }

    public int getSpeedTestAccuLevel() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(PRE_KEY_SPEED_TEST_ACCU, 0);
    }

    public void persistSpeedTestAccuLevel(int level) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().putInt(PRE_KEY_SPEED_TEST_ACCU, level).commit();
        SpeedTestService.reloadTestCfg();
    }

    public boolean isAntiObstruction() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PRE_KEY_SPEED_TEST_ANTI_OBSTRUCTION, true);
    }

    /**
     * Unlike the thread and accuracy setters, this one and the bypass setter do not reload the
     * speed-test config.
     */
    public void persistAntiObstruction(boolean anti) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().putBoolean(PRE_KEY_SPEED_TEST_ANTI_OBSTRUCTION, anti).commit();
    }

    public boolean isSpeedTestBypassISP() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PRE_KEY_SPEED_TEST_BYPASS_ISP, false);
    }

    public void persistSpeedTestBypassISP(boolean bypass) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().putBoolean(PRE_KEY_SPEED_TEST_BYPASS_ISP, bypass).commit();
    }

    public boolean isNoFreePoints() {
        // A server value wins. Otherwise metadata "off" enables free points and is cached; any
        // other metadata value returns true uncached, so the metadata is read again on the next
        // call.
        if (noFreePoints != null) {
            return noFreePoints;
        }
        if (AioData.getMetaData(application, "noFreePoints").equalsIgnoreCase("off")) {
            noFreePoints = false;
            return noFreePoints;
        }
        return true;
    }

    public boolean isNoPayment() {
        if (noPayment != null) {
            return noPayment;
        }
        // Same precedence as isNoFreePoints: server value, then metadata "off", else true.
        if (AioData.getMetaData(application, "noPaymentPortal").equalsIgnoreCase("off")) {
            noPayment = false;
            return noPayment;
        }
        return true;
    }

    public boolean isNoCouponDialog() {
        // Coupon and announcement dialogs stay suppressed until remote config sets these to false.
        if (noCouponDialog != null) {
            return noCouponDialog;
        }
        return true;
    }

    public boolean isNoAnnouncement() {
        if (noAnnoucementDialog != null) {
            return noAnnoucementDialog;
        }
        return true;
    }

    public String getRatePackageName() {
        return ratePackageName;
    }

    public boolean checkLocaleCn() {
        Locale l = Locale.getDefault();
        // A substring test on the country code, so only countries containing cn, hk or tw pass; an
        // empty country returns false.
        String c = l.getCountry().toLowerCase();
        return (c.contains("cn") || c.contains("hk") || c.contains("tw"));
    }

    /**
     * Returns true while still inside the cooldown, meaning too soon; otherwise it records now and
     * returns false. Example: durationHours 24 gives 86,400,000 ms.
     */
    public boolean checkLastCouponShow(SingleCoupon coupon) {
        long current = System.currentTimeMillis();
        long last = getSharedPreferences().getLong(PRE_KEY_LAST_COUPON_SHOW, 0);
        long limit = coupon.durationHours * 3600 * 1000;
        if (current < last + limit) {
            return true;
        }
        getSharedPreferences().edit().putLong(PRE_KEY_LAST_COUPON_SHOW, current).commit();
        return false;
    }

    /**
     * Returns true at most once per 5 s and records each accepted time; calls inside the window
     * return false.
     */
    public boolean checkLastPwdReset() {
        long current = System.currentTimeMillis();
        long last = getSharedPreferences().getLong(PRE_KEY_PWD_RESET, 0);
        long limit = 5 * 1000;
        if (current < last + limit) {
            return false;
        }
        getSharedPreferences().edit().putLong(PRE_KEY_PWD_RESET, current).commit();
        return true;
    }

    /**
     * Allows showing at most once every 14,400,000 ms (4 h), recording the time on each true
     * result.
     */
    public boolean shouldShowUserType() {
        long current = System.currentTimeMillis();
        long last = getSharedPreferences().getLong(PRE_KEY_LAST_USER_TYPE, 0);
        long limit = 4 * 3600 * 1000;
        if (current < last + limit) {
            return false;
        }
        getSharedPreferences().edit().putLong(PRE_KEY_LAST_USER_TYPE, current).commit();
        return true;
    }

    public static String getPackageName() {
        // Static access through the singleton, so this fails before init has run.
        return AioApplication.i.application.getPackageName();
    }

    public boolean isNonCnVipConnected() {
        // The file's existence is the flag; once persistNonCnVipConnected creates it, isOnlyShowCn
        // always returns false.
        File file = new File(SharedUtils.getFileDir(application) + "/ocvpnaio/meta/nonCnVipConnected");
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public void persistNonCnVipConnected() {
        try {
            File file = new File(SharedUtils.getFileDir(application) + "/ocvpnaio/meta/nonCnVipConnected");
            if (file.exists()) {
                return;
            }
            // Writes the marker only if it is missing; commons-io creates the parent directories.
            org.apache.commons.io.FileUtils.writeStringToFile(file, "1");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Precedence is the marker file, then the server value, then manifest metadata equal to "on".
     */
    public boolean isOnlyShowCn() {
        if (this.isNonCnVipConnected()) {
            return false;
        }
        if (onlyShowCn != null) {
            return onlyShowCn;
        }
        if (AioData.getMetaData(application, "onlyShowCn").equalsIgnoreCase("on")) {
            return true;
        } else {
            return false;
        }
    }

    public String getTosUrl() {
        return tosUrl;
    }

    public String getAopUrl() {
        return aopUrl;
    }

    public String getAiongUrl() {
        return aiongUrl;
    }

    private void appendPaymentFlag(StringBuilder sb, JSONObject jo, String k, String s) {
        // Appends entries such as "AP-on,". A missing or non-boolean key counts as on, because
        // getBoolean defaults to true here.
        if (getBoolean(jo, k, true) == false) {
            sb.append(s).append("-").append("off").append(",");
        } else {
            sb.append(s).append("-").append("on").append(",");
        }
    }

    /**
     * Any exception, such as a missing key or the wrong type, is logged and the default is
     * returned.
     */
    private boolean getBoolean(JSONObject jo, String k, boolean d) {
        try {
            return jo.getBoolean(k);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AioApplication", "getBoolean err " + k);
        }
        return d;
    }

    /**
     * Example: alipayOn false and every other key true or missing gives
     * "AP-off,PP-on,CD-on,TP-on,BK-on,FM-on,GW-on,WW-on" once the trailing comma is removed.
     */
    private String genPaymentFlags(JSONObject jo) {
        StringBuilder sb = new StringBuilder();
        appendPaymentFlag(sb, jo, "alipayOn", "AP");
        appendPaymentFlag(sb, jo, "paypalOn", "PP");
        appendPaymentFlag(sb, jo, "cardOn", "CD");
        appendPaymentFlag(sb, jo, "tenpayOn", "TP");
        appendPaymentFlag(sb, jo, "bankOn", "BK");
        appendPaymentFlag(sb, jo, "fortumoOn", "FM");
        appendPaymentFlag(sb, jo, "googleWalletOn", "GW");
        appendPaymentFlag(sb, jo, "wapsWalletOn", "WW");
        String r = sb.toString();
        if (r.endsWith(",")) {
            r = r.substring(0, r.length() - 1);
        }
        return r;
    }


    public String getStatPreference(String key) {
        SharedPreferences prefs = application.getSharedPreferences("stat", Context.MODE_PRIVATE);
        // Reads from the separate "stat" file and passes the raw string to
        // TalkDecoder.decodeBase64.
        return TalkDecoder.decodeBase64(prefs.getString(key, null));
    }

    public String getTestFilePath() {
        // "/test.bin" is used until remote config supplies testFilePath.
        if (testFilePath == null) {
            return "/test.bin";
        }
        return testFilePath;
    }

    public String getSessionId() {
        if (sessionId != null) {
            return sessionId;
        }
        // Ten random decimal digits such as "0481937265", fixed once assigned.
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        for (int i = 0; i < 10; i++) {
            sb.append((char) ('0' + r.nextInt(10)));
        }
        sessionId = sb.toString();
        return sessionId;
    }

    /**
     * @return 目前最后一次使用的HOST
     */
    public String getLastConnHost() {
        return getSharedPreferences().getString(PRE_KEY_LAST_CONN_HOST, null);
    }

    /**
     * 目前最后一次使用的 user
     *
     * @return 目前最后一次使用的user
     */
    public String getLastConnUser() {
        return getSharedPreferences().getString(PRE_KEY_LAST_CONN_USER, null);
    }

    /**
     * Host and user are written in one commit so disconnect always reads a matching pair.
     */
    public void persistLastConn(String host, String u) {
        getSharedPreferences().edit()
                .putString(PRE_KEY_LAST_CONN_USER, u)
                .putString(PRE_KEY_LAST_CONN_HOST, host)
                .commit();
    }

    public void persistRateToPromoApp(boolean isr) {
        getSharedPreferences().edit()
                .putBoolean(PRE_KEY_RATE_TO_PROMO_APP, isr)
                .commit();
    }

    public boolean isRateToPromoApp() {
        return getSharedPreferences().getBoolean(PRE_KEY_RATE_TO_PROMO_APP, false);
    }

    public void updateLatestServerDisplay(String displayName) {
        getSharedPreferences().edit().putString(PRE_KEY_LATEST_SERVER_DISPLAY, displayName).commit();
    }

    public String getLatestServerDisplay() {
        // The default is the localized R.string.server text, shown until a server name is saved.
        return getSharedPreferences().getString(PRE_KEY_LATEST_SERVER_DISPLAY, application.getString(R.string.server));
    }

    public void persistLastSortType(int t) {
        getSharedPreferences().edit().putInt(PRE_KEY_LAST_SORT_TYPE, t).commit();
    }

    public int getLastSortType() {
        // Sort type 2 is the default until one is saved.
        return getSharedPreferences().getInt(PRE_KEY_LAST_SORT_TYPE, 2);
    }

    /**
     * A null host is never cn. Otherwise the method compares trimmed addresses ignoring case,
     * re-reading and parsing the stored list on each call.
     */
    public boolean isServerCn(String host) {
        if (host == null) {
            return false;
        }
        List<String> cns = getCnServers();
        for (String cn : cns) {
            if (cn.trim().equalsIgnoreCase(host.trim())) {
                return true;
            }
        }
        return false;
    }

    public AioApplication getInstance() {
        return i;
    }

    // 由 ANDROID_ID 与 UUID 派生的 16 位设备标识，首次生成后缓存
    public String getAndroidId() {
        String r = getSharedPreferences().getString(PRE_KEY_DEVID, null);
        if (r != null) {
            return r;
        }
        final String id = Settings.Secure.getString(application.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + PermissionUtils.getUUID();
        // MD5 of the concatenated id gives 16 bytes, which is 32 hex characters.
        r = new String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(id)));
        // Keeping 16 hex characters keeps the first 8 bytes of the digest.
        r = r.substring(0, 16);
        getSharedPreferences().edit().putString(PRE_KEY_DEVID, r).commit();
        return r;
    }

    /**
     * Returns true only when neither the preference flag nor the marker file exists; either one
     * alone blocks registration.
     */
    public boolean registerValidCheck() {
        boolean r = getSharedPreferences().getBoolean(PRE_KEY_REGISTERRED, false);
        if (r) {
            return false;
        }
        return !new File(
                SharedUtils.getFileDir(application) + "/.ocvpnaio/mustregisterred").exists();
    }

    public void registerred() {
        // The first pass sends the registration and schedules a bonus check; both markers are
        // written afterwards on every call, so later calls skip this block.
        if (registerValidCheck()) {
            AioAuthService.regSpeak();
            // new Handler() binds to the calling thread's looper, so this must run on a thread
            // that has one; the check runs 5,000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserBonusUtils.checkBonus(aioActivity);
                }
            }, 5000);
        }
        File file = new File(SharedUtils.getFileDir(application) + "/.ocvpnaio/mustregisterred");
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(file, "register success");
        } catch (IOException e) {
            e.printStackTrace();
        }
        getSharedPreferences().edit().putBoolean(PRE_KEY_REGISTERRED, true).commit();
    }

    public boolean isPaymentCfgValid(int v) {
        // Compares milliseconds since first run with v seconds. Example: v=3600 with first run 2 h
        // ago gives 7,200,000 > 3,600,000, so true. Without a stored first-run time the default 0
        // makes the difference the full epoch time.
        return (System.currentTimeMillis() - getSharedPreferences().getLong(PRE_KEY_FIRST, 0)) > v * 1000;
    }

    public boolean isFirstRun() {
        // First run lasts until firstRunDone writes PRE_KEY_FIRST; apply updates memory at once,
        // so this turns false immediately.
        return !getSharedPreferences().contains(PRE_KEY_FIRST);
    }

    public void firstRunDone() {
        getSharedPreferences()
                .edit()
                .putLong(PRE_KEY_FIRST, System.currentTimeMillis())
                .apply();
    }

    public long getStopServiceNextTime() {
        // 0 when unset; logout writes 0 and successLogin removes the key.
        return getSharedPreferences().getLong(PRE_KEY_STOP_SERVICE_NEXT_TIME, 0);
    }

    public void persistStopServiceNextTime(long time) {
        getSharedPreferences()
                .edit()
                .putLong(PRE_KEY_STOP_SERVICE_NEXT_TIME, time)
                .commit();
    }

    public String getStoredUserName() {
        // Returns the stored name only while the login flag is set.
        if (getSharedPreferences().getBoolean(PRE_KEY_ACCOUNT_LOGIN, false) == true) {
            return getSharedPreferences().getString(PRE_KEY_ACCOUNT, null);
        } else {
            return null;
        }
    }

    /**
     * Font cached once per process and shared by all callers of getTf.
     */
    static Typeface tf;

    public static void setActivityTitleTf(Activity ctx, Typeface tf) {
        // Expects the activity to use the framework action bar, whose title view is found by the
        // platform id "action_bar_title".
        int textViewId = ctx.getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitle = (TextView) ctx.findViewById(textViewId);
        actionBarTitle.setTypeface(tf);
    }

    public Typeface getTf() {
        if (tf == null) {
            tf = Typeface.createFromAsset(application.getAssets(),
                    "fonts/Ubuntu-Regular.ttf");
        }
        return tf;
    }

    /**
     * Opens the Room database "aio" on each call, allowing main-thread queries, and closes it
     * before returning. An empty table gets a new row with uid 1, which is inserted and returned;
     * otherwise the first row is returned.
     */
    public ClientConfig getClientConfig() {
        ClientDatabase db = androidx.room.Room.databaseBuilder(application.getApplicationContext(),
                ClientDatabase.class, "aio").allowMainThreadQueries().build();
        List<ClientConfig> clientConfigs = db.clientConfigDao().getAll();
        if (clientConfigs == null || clientConfigs.isEmpty()) {
            ClientConfig clientConfig = new ClientConfig();
            clientConfig.setUid(1);
            db.clientConfigDao().insertAll(clientConfig);
            db.close();
            return clientConfig;
        }
        db.close();
        return clientConfigs.get(0);
    }

    /**
     * Relies on the row already existing, as getClientConfig ensures, so the update has a row to
     * change.
     */
    public void saveClientConfig(ClientConfig clientConfig) {
        ClientDatabase db = androidx.room.Room.databaseBuilder(application.getApplicationContext(),
                ClientDatabase.class, "aio").allowMainThreadQueries().build();
        db.clientConfigDao().update(clientConfig);
        db.close();
    }

}
