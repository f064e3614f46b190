package com.calletro.ocvpnaio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * The keep-alive alarm set by AioApplication.startAliveAlarm: tells the server that the user is
 * still connected (the seed server for a CN host, the root server otherwise), then sets the next
 * alarm ALIVE_RATE_MS later with the same intent, so cancelAliveAlarm still matches it.
 */
public class SendAliveSignalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts to this receiver are ignored and set no new alarm.
        if (!"alive.signal.action".equals(intent.getAction())) {
            return;
        }
        String address = intent.getStringExtra("address");
        String userName = intent.getStringExtra("userName");
        String password = intent.getStringExtra("password");
        Log.d("SendAliveSignalReceiver", "alive " + address);
        if (AioApplication.i.isServerCn(address)) {
            AioAuthService.sendAliveSignal(address, userName, password);
        } else {
            AioAuthService.sendAliveSignalRoot(address, userName, password);
        }

        // Example: an extra of 60000 sets the next signal 60 s after this one runs. Without the
        // extra, AioData.ALIVE_RATE_MS is used.
        long rate = intent.getLongExtra("ALIVE_RATE_MS", AioData.ALIVE_RATE_MS);
        Intent next = new Intent(context, SendAliveSignalReceiver.class);
        next.setAction("alive.signal.action");
        // The extras go along, so every later alarm keeps the same address, credentials and rate.
        // Alarm matching ignores extras, so cancelling is not affected.
        next.putExtras(intent);
        // Request code 0 with FLAG_CANCEL_CURRENT keeps a single pending alarm: the previous
        // PendingIntent is cancelled and replaced.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and Android 12 requires a mutability flag on
            // every PendingIntent.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, next, flags);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. An alarm that falls due during sleep fires on
        // the next wake.
        am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + rate, sender);
    }
}
