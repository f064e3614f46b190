/*
 * Starts a service in this app, named by a fixed class string, passing an action extra and the
 * stored android id as userId. Any failure to start it is printed and swallowed.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.Intent;

public class OffersUtils {

    public static void showOffers(Context appContext) {
        Intent intent = new Intent();
        intent.setClassName(appContext.getPackageName(), "com.calletro.ocvpnaio.TapjoyService");
        intent.putExtra("offerAction", "showOffers");
        intent.putExtra("userId", AioApplication.i.getAndroidId());
        try {
            appContext.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
