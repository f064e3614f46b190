package com.calletro.ocvpnaio;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Files in the app's files directory, and copies of assets into it. A failed copy or read is
 * logged and answers null.
 */
public class SharedUtils {
    private static final String TAG = "SharedUtils";

    /**
     * The files directory's absolute path, without a trailing '/'.
     */
    public static String getFileDir(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath();
    }

    /**
     * Copies the asset to the same name in the files directory and returns the copy's path.
     */
    public static String copyAssetTo(Context ctx, String name) {
        // A name containing '/' lands in a subdirectory, which is created if missing. An existing
        // file of that name is overwritten.
        File dest = new File(getFileDir(ctx), name);
        try (InputStream in = ctx.getAssets().open(name)) {
            org.apache.commons.io.FileUtils.copyInputStreamToFile(in, dest);
            return dest.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "copyAssetTo " + name, e);
            return null;
        }
    }

    public static String readAssetToString(Context ctx, String name) {
        try (InputStream in = ctx.getAssets().open(name)) {
            // The asset is read in full and decoded as UTF-8.
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readAssetToString " + name, e);
            return null;
        }
    }

    /**
     * Writes content under the asset's name in the files directory and returns that path.
     */
    public static String copyStringToAsset(String content, Context ctx, String name) {
        // Only the files directory is written, and the assets stay as they are. An existing file
        // of that name is replaced.
        File dest = new File(getFileDir(ctx), name);
        try {
            FileUtils.writeFile(dest, content);
            return dest.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "copyStringToAsset " + name, e);
            return null;
        }
    }
}
