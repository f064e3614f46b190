package com.calletro.ocvpnaio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the offer wall (Tapjoy, an ad service that is not part of this build). OffersUtils
 * starts it with "offerAction" and "userId"; it shows no offers, only logs the request and stops.
 * Points still come from the server (/points, /exchange).
 */
public class TapjoyService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.i("TapjoyService", "stand-in offer wall: " + intent.getStringExtra("offerAction")
                    + " for " + intent.getStringExtra("userId"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
