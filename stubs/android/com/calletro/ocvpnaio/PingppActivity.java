package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Ping++ payment SDK's pay screen (billing, not available here). It takes the
 * extras EmptyActivity.proceedBuy sends (buyData, usePayGate, userName), charges nothing and
 * answers unpaid: RESULT_CANCELED with pay_result "cancel".
 */
public class PingppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PingppActivity", "stand-in, not paid: user=" + getIntent().getStringExtra("userName")
                + " buyData=" + getIntent().getStringExtra("buyData"));
        setResult(RESULT_CANCELED, new Intent().putExtra("pay_result", "cancel"));
        finish();
    }
}
