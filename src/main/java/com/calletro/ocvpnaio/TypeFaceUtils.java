package com.calletro.ocvpnaio;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app font, shared with AioApplication.getTf (same asset, same cached Typeface).
 */
public class TypeFaceUtils {
    public static Typeface getTf(Context ctx) {
        if (AioApplication.tf == null) {
            AioApplication.tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/Ubuntu-Regular.ttf");
        }
        return AioApplication.tf;
    }
}
