/*
 * Activity that only shows the pay_deprecated message as a long toast; it sets no content view.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class FortumoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toast.makeText(getApplicationContext(), R.string.pay_deprecated,
                Toast.LENGTH_LONG).show();
    }

}
