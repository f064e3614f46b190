package com.calletro.ocvpnaio;

import android.app.AlertDialog;

/**
 * Shows the server's announcement when AioApplication.shouldShowAnnouncement allows it; that
 * check also records it as shown.
 */
public class AnnouncementUtils {
    public static void checkAndShow(Announcement anno, AioActivity aioActivity) {
        if (aioActivity.isFinishing()) {
            return;
        }
        if (!aioActivity.getAioApplication().shouldShowAnnouncement(anno)) {
            return;
        }
        new AlertDialog.Builder(aioActivity)
                .setTitle(R.string.announcement_title)
                .setMessage(anno.content)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }
}
