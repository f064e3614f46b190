/*
 * First-run intro screen. It shows an image named by the IntroImg metadata value, applies the app
 * typeface to its text, and hides the system bars. Its start button closes the screen and opens
 * AioActivity. Leaving the screen in any way marks the first run as done in onPause.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class IntroActivity extends Activity {

    private void startAioActivity() {
        startActivity(new Intent(getApplication(), AioActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // The drawable is looked up by name in the package that owns app_name. An unknown name
        // gives id 0, which setBackgroundResource treats as removing the background.
        String packageName = getResources().getResourcePackageName(R.string.app_name);
        String filename = AioData.getMetaData(this, "IntroImg");
        int resId = getResources().getIdentifier(filename, "drawable", packageName);
        ImageView imageLogo = (ImageView) findViewById(R.id.appIntroIcon);
        imageLogo.setBackgroundResource(resId);

        Button signup = (Button) findViewById(R.id.startNowButton);
        signup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // onBackPressed finishes this activity before AioActivity starts, so pressing back
                // on the main screen does not return here.
                onBackPressed();
                startAioActivity();
            }
        });

        Typeface tf = AioApplication.i.getTf();
        TextView textView = (TextView) findViewById(R.id.introAppDesc);
        textView.setTypeface(tf);

        textView = (TextView) findViewById(R.id.introSignup);
        textView.setTypeface(tf);

        signup = (Button) findViewById(R.id.startNowButton);
        signup.setText(getString(R.string.start_now).toUpperCase());
        signup.setTypeface(tf);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void onPause() {
        Log.d("IntroActivity", "IntroActivity onStop");
        // Runs on every pause, including a simple screen-off, not only when the intro is
        // dismissed.
        AioApplication.i.firstRunDone();
        super.onPause();
    }
}
