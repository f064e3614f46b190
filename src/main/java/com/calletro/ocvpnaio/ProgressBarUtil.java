package com.calletro.ocvpnaio;

import android.os.Looper;
import android.view.View;

import com.todddavies.components.progressbar.ProgressWheel;

public class ProgressBarUtil {

    /**
     * Stops the wheel and hides it. Called from HTTP callbacks too, so off the main thread the change
     * is posted to the view.
     */
    public static void toReady(final ProgressWheel wheel) {
        // Off the main thread, the same call is posted and runs again on it, so the wheel is only
        // changed on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            wheel.post(new Runnable() {
                @Override
                public void run() {
                    toReady(wheel);
                }
            });
            return;
        }
        wheel.stopSpinning();
        wheel.setVisibility(View.GONE);
    }
}
