package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Update check for this app and the pay app: asks the server for the package's newest
 * ApkUpdateInfo and, when it is newer than the installed one, offers it in the market. A package
 * that is not installed has nothing to update and is not checked.
 */
public class ApkUpdateUtils {

    static final String API_APK_UPDATE = "/apkupdate";

    public static void checkUpdate(final AioActivity activity, String pkg) {
        final String packageName = pkg == null ? activity.getPackageName() : pkg;
        final ApkUpdateInfo installed = new ApkUpdateInfo();
        try {
            installed.versionCode = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        installed.packageName = packageName;
        installed.fromPackageName = activity.getPackageName();

        AioHttp.AioHttpGet prepare = AioHttp.getPrepare();
        prepare.setMaxRetriesAndTimeout(1, 1500);
        prepare.addParam("packageName", packageName);
        prepare.getAsync(AioData.ROOT_SERVER + API_APK_UPDATE, new AioJsonResponseHandler(
                new AioJsonResponseHandler.OnSuccessListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        final ApkUpdateInfo newest = new Gson().fromJson(response.toString(), ApkUpdateInfo.class);
                        if (newest.versionCode <= installed.versionCode) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(activity, newest, installed);
                            }
                        });
                    }
                }));
    }

    /**
     * Accepting opens the market page of the package and logs the update (/logapkupdate).
     */
    static void showDialog(final AioActivity activity, final ApkUpdateInfo newest, final ApkUpdateInfo installed) {
        new AlertDialog.Builder(activity)
                .setMessage(newest.desc)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AioAuthService.logUpdate(newest, installed);
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + installed.packageName));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, R.string.market_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }
}
