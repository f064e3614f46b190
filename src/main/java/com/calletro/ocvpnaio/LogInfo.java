/*
 * Collects key/value pairs into a Gson JsonObject for one log record and turns it into a JSON
 * string with buildGValue. Every instance starts with a TS timestamp in milliseconds. The activity
 * constructor then adds account, device, app and companion-package details. genExtra appends user
 * and session ids with a client timestamp. Each addProp returns the same object so calls can
 * chain, and adding a key that is already present replaces its earlier value.
 */
package com.calletro.ocvpnaio;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogInfo {
    JsonObject json;

    public LogInfo addProp(String key, String value) {
        json.addProperty(key, value);
        return this;
    }
    public LogInfo addProp(String key, Boolean value) {
        json.addProperty(key, value);
        return this;
    }
    public LogInfo addProp(String key, Number value) {
        json.addProperty(key, value);
        return this;
    }
    public LogInfo addProp(String key, Character value) {
        json.addProperty(key, value);
        return this;
    }
    public LogInfo() {
        json = new JsonObject();
        // TS is always the first property and marks when the object was built, before any other
        // field is added.
        json.addProperty("TS", System.currentTimeMillis());
    }
    public LogInfo(AioActivity activity) {
        this();
        // Locale.US keeps the digits and the pattern output the same whatever the device locale
        // is; the text is local time with no zone in it.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        addProp("time", format.format(new Date()));
        addProp("user", AioApplication.i.getStoredUserName());
        // The expire key is written only when an expiry is known, so anyone reading the record
        // must accept that it may be absent.
        if (AioApplication.expireMs != null) {
            addProp("expire", format.format(new Date(AioApplication.expireMs)));
        }
        addProp("points", AioApplication.points);
        addProp("locale", Locale.getDefault().toString());
        addProp("model", Build.MODEL);
        addProp("codename", Build.VERSION.CODENAME);
        addProp("release", Build.VERSION.RELEASE);
        addProp("sdk", Build.VERSION.SDK_INT);
        addProp("androidId", Settings.Secure.getString(activity.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        addProp("deviceId", PermissionUtils.getUUID());
        addProp("did", activity.getAioApplication().getAndroidId());
        addProp("version", BuildConfig.VERSION_CODE + " " + BuildConfig.VERSION_NAME);
        addProp("packageName", AioApplication.getPackageName());
        try {
            // Looks up a fixed companion package; when it is not installed, getPackageInfo throws
            // NameNotFoundException, which is caught below, and payVersion is left out of the
            // record entirely.
            PackageInfo pi = activity.getPackageManager().getPackageInfo("com.calletro.ocvpnaio.allpay.archie", PackageManager.GET_GIDS);
            if (pi != null) {
                addProp("payVersion", pi.versionCode+" "+pi.versionName);
            }
            else {
                addProp("payVersion", "0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public String buildGValue() {
        return new Gson().toJson(json);
    }

    public LogInfo genExtra(AioActivity activity) {
        // clientTs is read when this method runs, so it can be later than the TS set when the
        // object was built.
        return this.addProp("uid", AioApplication.i.getUid()).addProp("sessionId", AioApplication.i.getSessionId()).addProp("clientTs", System.currentTimeMillis());
    }
}
