/*
 * Stores and reads small text values as files under an ocvpnaio folder in the app's file
 * directory; the bonus code is one such value, kept under the name bonuscode. A write swallows
 * IOException, and readString returns null when the file is missing or cannot be read.
 */
package com.calletro.ocvpnaio;

import java.io.File;
import java.io.IOException;

public class PersistUtils {
    static final String BONUS_CODE_PATH = "bonuscode";

    public static void persistBonusCode(String bonusCode) {
        File file = getFile(BONUS_CODE_PATH);
        try {
            FileUtils.writeFile(file, bonusCode);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readBonusCode() {
        return readString(BONUS_CODE_PATH);
    }

    public static String readString(String path) {
        File file = getFile(path);
        if (!file.exists()) {
            return null;
        }
        try {
            return FileUtils.readFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    static String getBase() {
        return SharedUtils.getFileDir(AioApplication.aioActivity) + "/ocvpnaio/";
    }

    static File getFile(String subPath) {
        return new File(getBase() + subPath);
    }

}
