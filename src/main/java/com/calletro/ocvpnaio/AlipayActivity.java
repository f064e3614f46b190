/*
 * Shows the activity_alipay layout when created; the activity adds no logic or state of its own.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.os.Bundle;

public class AlipayActivity extends Activity {


    static final String TAG = "AlipayActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipay);
    }
}
