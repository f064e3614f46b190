/*
 * Per-app rules: an on switch, white or black list mode with package-name sets, and a versionCode
 * that update() stamps with the current time.
 */
package com.calletro.ocvpnaio;

import java.util.HashSet;
import java.util.Set;

public class AioSettings {
    public boolean enableAppSettings;
    public boolean enableWhiteListMode;
    public Set<String> whiteListApps = new HashSet<String>();
    public boolean enableBlackListMode;
    public Set<String> blackListApps = new HashSet<String>();

    public long versionCode;
    public void update(){
        versionCode = System.currentTimeMillis();
    }
}
