package com.calletro.ocvpnaio;

/**
 * A package's version as the update check compares it (Gson); desc is the text its dialog shows,
 * when the server sends it.
 */
public class ApkUpdateInfo {
    public String packageName;
    public int versionCode;
    public String fromPackageName;
    public String desc;
}
