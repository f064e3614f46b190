package com.calletro.ocvpnaio;

/**
 * Encodes the speak channel's text: Base64 of its UTF-8 bytes, on one line (Utils.encodeBase64).
 */
public class TalkEncoder {

    public static String encodeBase64(String text) {
        // Null gives null. Example: "hi" encodes to "aGk=".
        return Utils.encodeBase64(text);
    }
}
