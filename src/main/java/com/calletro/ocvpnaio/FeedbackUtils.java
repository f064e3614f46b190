/*
 * Writes a plain-text diagnostics report for feedback, one "title: value" line per item. The items
 * are time, account, expiry, points, locale, device build details, identifiers, app version and
 * package name. The report goes to mail.txt in the app's file directory, which is then chmodded to
 * 755, and the File is returned.
 */
package com.calletro.ocvpnaio;

import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedbackUtils {

    static final String SEPARATOR = ": ";

    public static File getFeedbackInfo(final AioActivity activity) {
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);

        StringBuilder text = new StringBuilder();
        putInfo(text, "time", df.format(new Date()));
        putInfo(text, "user", AioApplication.userName);
        // expire is left out entirely when no expiry is known; any other null value is still
        // written and appears as the text null.
        if (AioApplication.expireMs != null) {
            putInfo(text, "expire", df.format(new Date(AioApplication.expireMs)));
        }
        putInfo(text, "points", AioApplication.points);
        putInfo(text, "locale", Locale.getDefault().toString());
        putInfo(text, "model", Build.MODEL);
        putInfo(text, "codename", Build.VERSION.CODENAME);
        putInfo(text, "release", Build.VERSION.RELEASE);
        putInfo(text, "sdk", Build.VERSION.SDK_INT);
        putInfo(text, "androidId", Settings.Secure.getString(
                activity.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        putInfo(text, "deviceId", CommonUtils.getDeviceID(activity));
        putInfo(text, "did", activity.getAioApplication().getAndroidId());
        putInfo(text, "version", BuildConfig.VERSION_CODE + " " + BuildConfig.VERSION_NAME);
        putInfo(text, "packageName", AioApplication.getPackageName());

        // The File object exists once it is constructed, so a later write failure is only printed,
        // and the path is still chmodded and returned.
        File feedbackFile = null;
        try {
            feedbackFile = new File(SharedUtils.getFileDir(activity) + "/mail.txt");
            org.apache.commons.io.FileUtils.writeStringToFile(feedbackFile, text.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (feedbackFile != null) {
            Utils.runScript("chmod 755 " + feedbackFile.getAbsolutePath());
        }

        return feedbackFile;
    }

    /**
     * Example: title sdk and content 33 append the line "sdk: 33".
     */
    private static void putInfo(StringBuilder text, String title, Object content) {
        text.append(title).append(SEPARATOR)
            .append(content)
            .append("\n");
    }

}
