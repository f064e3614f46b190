package com.calletro.ocvpnaio;

/**
 * The reverse of TalkEncoder (Utils.decodeBase64). A missing value (null) decodes to null.
 */
public class TalkDecoder {

    public static String decodeBase64(String encoded) {
        // Line breaks are accepted. Text that is not Base64 throws IllegalArgumentException.
        return Utils.decodeBase64(encoded);
    }
}
