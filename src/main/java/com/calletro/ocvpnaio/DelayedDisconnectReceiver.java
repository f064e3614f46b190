/*
 * Shuts everything down when its broadcast arrives. It sends ACTION_CLOSE, stops both services,
 * calls AioActivity.killProcesses, cancels the alive alarm, and reports the disconnect to the
 * activity if one is held.
 */
package com.calletro.ocvpnaio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DelayedDisconnectReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DelayedDisconnectReceiver", "onReceive");
        context.sendBroadcast(new Intent(Constants.ACTION_CLOSE));
        context.stopService(new Intent(context, AioService.class));
        context.stopService(new Intent(context, AioVpnService.class));
        AioActivity.killProcesses();
        AioApplication.i.cancelAliveAlarm();
        AioActivity aioActivity = AioApplication.aioActivity;
        // The activity may be gone, so it is notified only when the application still holds a
        // reference to it.
        if (aioActivity != null) {
            aioActivity.successDisconnected(true);
        }
    }
}
