package com.calletro.ocvpnaio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the offer wall (Tapjoy, an ad service that is not part of this build). OffersUtils
 * starts it with "offerAction" and "userId"; it shows no offers, only records the last request
 * (for tests) and stops. Points still come from the server (/points, /exchange).
 */
public class TapjoyService extends Service {
    static String lastOfferAction;
    static String lastUserId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            lastOfferAction = intent.getStringExtra("offerAction");
            lastUserId = intent.getStringExtra("userId");
            Log.i("TapjoyService", "stand-in offer wall: " + lastOfferAction + " for " + lastUserId);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
