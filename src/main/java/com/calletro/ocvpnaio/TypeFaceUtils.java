package com.calletro.ocvpnaio;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app font: AioApplication.getTf's cached Typeface.
 */
public class TypeFaceUtils {
    public static Typeface getTf(Context ctx) {
        // AioApplication.i must be set before the first call, or this throws NullPointerException.
        return AioApplication.i.getTf();
    }
}
