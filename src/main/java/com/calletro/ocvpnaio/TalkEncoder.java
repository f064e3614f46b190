package com.calletro.ocvpnaio;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the speak channel's text: Base64 of its UTF-8 bytes, on one line.
 */
public class TalkEncoder {

    public static String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
