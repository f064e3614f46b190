package com.calletro.ocvpnaio;

/**
 * A package's version as the update check compares it (Gson); url is where the update is got
 * (a market link) and desc its text, when the server sends them.
 */
public class ApkUpdateInfo {
    public String packageName;
    public int versionCode;
    public String fromPackageName;
    public String url;
    public String desc;
}
