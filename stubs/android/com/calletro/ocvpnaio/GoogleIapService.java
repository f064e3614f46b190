package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Google in-app billing screen (billing, not available here). EmptyActivity.proceedBuy
 * starts it as an activity with the extras buyData, usePayGate and userName; it buys nothing and
 * answers unpaid: RESULT_CANCELED with RESPONSE_CODE 1 (user canceled).
 */
public class GoogleIapService extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("GoogleIapService", "stand-in, not paid: user=" + getIntent().getStringExtra("userName")
                + " buyData=" + getIntent().getStringExtra("buyData"));
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        finish();
    }
}
