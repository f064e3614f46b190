package com.calletro.ocvpnaio;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The reverse of TalkEncoder. A missing value (null) decodes to null.
 */
public class TalkDecoder {

    public static String decodeBase64(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
