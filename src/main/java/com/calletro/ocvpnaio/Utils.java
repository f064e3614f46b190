package com.calletro.ocvpnaio;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.calletro.ocvpnaio.CommonModel.CommonPref;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Shell commands for the services, and the data files, settings and text helpers of EmptyActivity.
 */
public class Utils {
    private static final String TAG = "Utils";
    private static Boolean hasRedirectSupport;

    /** Runs the script with `sh -c` and blocks until it exits. */
    public static void runScript(String script) {
        // A timeout of 0 waits for as long as the script runs.
        runScript(script, 0);
    }

    /** As runScript(String); a script still running after timeoutMs (when > 0) is killed. */
    public static void runScript(String script, int timeoutMs) {
        // The shell handles pipes, && and redirects inside script.
        run(new String[]{"sh", "-c", script}, timeoutMs);
    }

    /** Runs the program with these arguments, no shell, and blocks until it exits. */
    public static void runScript(String[] cmd) {
        // Arguments reach the program as they are, with no shell splitting or quoting.
        run(cmd, 0);
    }

    public static void runScript(Context context, String script) {
        runScript(script);
    }

    /** Returns the command's output (stdout and stderr). */
    private static String run(String[] cmd, int timeoutMs) {
        // The result is empty when the program fails to start. Otherwise each line read ends with
        // '\n', with stderr lines mixed in where they came.
        final StringBuilder out = new StringBuilder();
        try {
            // Merging stderr lets one reader drain both streams. An undrained full pipe would
            // stall the program.
            final Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Read on another thread: a daemon started in the background keeps the pipe open.
            Thread reader = new Thread() {
                @Override
                public void run() {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            Log.d(TAG, line);
                            synchronized (out) {
                                out.append(line).append('\n');
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }
            };
            // Daemon, so a reader still waiting on an open pipe never keeps the process alive.
            reader.setDaemon(true);
            reader.start();
            if (timeoutMs > 0) {
                if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                    Log.w(TAG, "timed out, killed: " + Arrays.toString(cmd));
                    // Output read before the kill is still returned.
                    process.destroyForcibly();
                }
            } else {
                process.waitFor();
            }
            // Waits at most 500 ms for the last lines. Lines that arrive later are not in the
            // result.
            reader.join(500);
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "runScript failed: " + Arrays.toString(cmd), e);
        }
        // The reader may still be appending, hence the lock.
        synchronized (out) {
            return out.toString();
        }
    }

    public static String getIptables() {
        return "iptables";
    }

    /** Whether iptables takes REDIRECT targets; tried once with a rule that is removed again. */
    public static synchronized boolean getHasRedirectSupport() {
        // Null means not tried yet. The answer is kept for the life of the process, and the
        // method's lock limits it to one try.
        if (hasRedirectSupport == null) {
            String rule = " -t nat -A OUTPUT -p udp --dport 54 -j REDIRECT --to 8154";
            String out = run(new String[]{"sh", "-c", getIptables() + rule}, 10000);
            // Only this message counts as missing support.
            hasRedirectSupport = !out.contains("No chain/target/match");
            // The rule text holds a single "-A", so this deletes exactly the rule just added.
            runScript(getIptables() + rule.replace("-A", "-D"));
        }
        return hasRedirectSupport;
    }

    /** The named file in the files dir, or null when there is none. */
    public static String readDataFile(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        // A missing file gives null without logging. An unreadable one is logged and also gives
        // null.
        if (!file.exists()) {
            return null;
        }
        try {
            return FileUtils.readFile(file);
        } catch (IOException e) {
            Log.e(TAG, "readDataFile " + name, e);
            return null;
        }
    }

    public static void saveDataFile(Context context, String name, String content) {
        try {
            // Failures are only logged, and the caller is not told.
            FileUtils.writeFile(new File(context.getFilesDir(), name), content);
        } catch (IOException e) {
            Log.e(TAG, "saveDataFile " + name, e);
        }
    }

    /** The object stored under its class name, or a new one when none is stored. */
    public static <T> T getData(Context context, Class<T> cls) {
        // The file is named by the simple class name, e.g. CommonPref. No file, or an empty one,
        // makes Gson return null, and a new object is made below.
        T data = JsonUtils.fromJson(readDataFile(context, cls.getSimpleName()), cls);
        if (data != null) {
            return data;
        }
        try {
            // cls needs a no-argument constructor. Without one, this throws
            // IllegalArgumentException.
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName(), e);
        }
    }

    public static <T> void saveData(Context context, T data) {
        // Stored under the runtime class's simple name, so two classes with the same simple name
        // share one file.
        saveDataFile(context, data.getClass().getSimpleName(), JsonUtils.toJson(data));
    }

    /**
     * A device id stored under key ("oaid", "androidOaid"): made once from ANDROID_ID, or a random
     * UUID when there is none, then kept.
     */
    public static synchronized String getData(Context context, String key) {
        // Synchronized so that two first calls save a single id. The lock is Utils.class, shared
        // with getHasRedirectSupport, so a running probe holds this up.
        String value = readDataFile(context, key);
        // An empty stored file counts as none and is replaced.
        if (isEmpty(value)) {
            value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (isEmpty(value)) {
                value = UUID.randomUUID().toString();
            }
            saveDataFile(context, key, value);
        }
        return value;
    }

    public static CommonPref getPref() {
        // Reads and parses the file on every call. Changes to the returned object persist only
        // through savePref.
        return getData(MyApplication.application, CommonPref.class);
    }

    public static void savePref(CommonPref pref) {
        saveData(MyApplication.application, pref);
    }

    /** What the client knows of itself for the server: its own address. */
    public static class WebCfgToClientUnknown {
        public String myIp;
    }

    /** myIp is the first IPv4 address of this device that is not a loopback one ("" when none). */
    public static WebCfgToClientUnknown getWebCfgToClient() {
        WebCfgToClientUnknown cfg = new WebCfgToClientUnknown();
        cfg.myIp = "";
        try {
            // Interfaces come in the order the system lists them, and the first non-loopback IPv4
            // address wins.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        cfg.myIp = addr.getHostAddress();
                        return cfg;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "getWebCfgToClient", e);
        }
        return cfg;
    }

    /** Base64 of the UTF-8 text, no line breaks. */
    public static String encodeBase64(String text) {
        // NO_WRAP keeps the output on one line, where DEFAULT would break it every 76 characters.
        return text == null ? null : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeBase64(String base64) {
        // DEFAULT accepts input with line breaks. Bad Base64 throws IllegalArgumentException.
        return base64 == null ? null : new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static boolean isEmpty(String s) {
        // Whitespace counts as content, so " " is not empty.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
