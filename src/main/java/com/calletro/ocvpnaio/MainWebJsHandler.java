package com.calletro.ocvpnaio;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The page's way in (added as "androidWeb"), the mirror of EmptyActivity.sendToWeb: the page calls
 * handleCmdJson('{"cmd":..., "obj":...}') and the public EmptyActivity method named cmd runs on
 * EmptyActivity.instance. obj is that method's one argument, or a JSON array of its arguments
 * when it takes more than one (connectGuarded: servers, isForSpeedTest, protocol, aiongConnCfg;
 * runBenchInBackground: protocol, addresses).
 */
public class MainWebJsHandler {
    private static final String TAG = "MainWebJsHandler";
    /**
     * Only these names reach reflection. Any other public EmptyActivity method is answered with
     * "unknown cmd".
     */
    static final Set<String> COMMANDS = new HashSet<>(Arrays.asList("connectGuarded", "smartConnectSafely",
            "runBenchInBackground", "stopBench", "refreshServers", "saveSettings", "changePassword",
            "setMailAndPassword", "logout", "savePerAppProxy", "registerWithForm", "loginWithForm",
            "sendResetPasswordMail", "proceedBuy", "proceedPingPppPay", "openMarket", "loadInstalledApps",
            "initWebView", "requestAndSetProxyProfile", "stopServices"));
    /** These wait on the network (RequestFactory execute) or sleep, so they run on their own thread. */
    static final Set<String> BLOCKING = new HashSet<>(Arrays.asList("connectGuarded", "smartConnectSafely",
            "stopServices"));

    @JavascriptInterface
    public void handleCmdJson(String json) {
        JsonObject cmdJson = JsonUtils.fromJson(json, JsonObject.class);
        // json must be an object with a string "cmd". Null, non-object text or a missing cmd
        // throws here, before any command runs.
        final String cmd = cmdJson.get("cmd").getAsString();
        final Method method = findMethod(cmd);
        if (method == null) {
            Log.w(TAG, "unknown cmd " + cmd);
            return;
        }
        // A malformed obj throws here as well, so nothing is invoked.
        final Object[] args = readArgs(method, cmdJson.get("obj"));
        Runnable call = new Runnable() {
            @Override
            public void run() {
                try {
                    // A null EmptyActivity.instance ends as a logged failure. So does any
                    // exception the command throws, which invoke wraps.
                    method.invoke(EmptyActivity.instance, args);
                } catch (Exception e) {
                    Log.e(TAG, "cmd " + cmd + " failed", e);
                }
            }
        };
        if (BLOCKING.contains(cmd)) {
            new Thread(call).start();
        } else {
            // Every other command runs on the thread the page's call arrives on, and it finishes
            // before handleCmdJson returns.
            call.run();
        }
    }

    /**
     * Matches by name alone. Each listed command must be a single public method of EmptyActivity,
     * because getMethods gives overloads in no fixed order.
     */
    static Method findMethod(String cmd) {
        if (!COMMANDS.contains(cmd)) {
            return null;
        }
        for (Method method : EmptyActivity.class.getMethods()) {
            if (method.getName().equals(cmd)) {
                return method;
            }
        }
        return null;
    }

    static Object[] readArgs(Method method, JsonElement obj) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // With one parameter, obj is taken as it is, even when it is a list. With more,
            // argument i is obj[i]. With none, obj is ignored. Example: runBenchInBackground gets
            // obj = [protocol, [address, ...]].
            JsonElement arg = types.length == 1 ? obj : ((JsonArray) obj).get(i);
            Type type = types[i];
            if (types[i] == List.class) {
                // the raw lists: servers for connectGuarded, addresses for runBenchInBackground
                Class<?> item = method.getName().equals("connectGuarded") ? ShadowSocksServer.class : String.class;
                type = TypeToken.getParameterized(List.class, item).getType();
            }
            args[i] = JsonUtils.GSON.fromJson(arg, type);
        }
        return args;
    }
}
