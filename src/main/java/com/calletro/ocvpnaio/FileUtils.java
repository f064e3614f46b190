package com.calletro.ocvpnaio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Small UTF-8 text files.
 */
public class FileUtils {

    /**
     * Creates the parent directories when missing and replaces the file's content.
     */
    public static void writeFile(File file, String content) throws IOException {
        // Reads the whole file as UTF-8. A missing or unreadable file throws IOException.
        org.apache.commons.io.FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    }

    public static String readFile(File file) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Returns nothing, so a missing file and a failed delete look the same to callers.
     */
    public static void deleteFile(File file) {
        file.delete();
    }
}
