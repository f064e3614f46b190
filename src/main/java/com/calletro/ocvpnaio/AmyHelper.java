package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Copies the speak channel's address (meta-data speakH / speakP) into the "stat" preferences,
 * encoded as AioApplication.getStatPreference reads them. An absent value stores nothing.
 */
public class AmyHelper {

    static final String[] KEYS = {"speakH", "speakP"};

    public static void read(Context ctx) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("stat", Context.MODE_PRIVATE).edit();
        for (String key : KEYS) {
            String value = AioData.getMetaData(ctx, key);
            if (!TextUtils.isEmpty(value)) {
                editor.putString(key, TalkEncoder.encodeBase64(value));
            }
        }
        editor.commit();
    }
}
