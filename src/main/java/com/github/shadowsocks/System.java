/*
 * Loads the native system library once and exposes its two native calls.
 */
package com.github.shadowsocks;

public class System {
    static {
        java.lang.System.loadLibrary("system");
    }

    public static native void exec(String command);

    public static native String getABI();
}
