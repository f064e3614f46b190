package com.calletro.ocvpnaio;

import android.app.Application;

/**
 * The manifest's Application. It only keeps itself where code without an activity at hand can reach
 * it; AioApplication is still built by AioActivity.
 */
public class MyApplication extends Application {

    public static Application application;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until this runs. Utils.getPref and UserBonusUtils.getJbs reach the resources and
        // files through it.
        application = this;
    }
}
