package com.calletro.ocvpnaio;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Client logs. The pool chains' steps are kept per log group and sent to
 * ROOT_SERVER + LOG_CLIENT when the group finishes; the start record is sent on its own. The
 * request carries the LogInfos JSON in the "logs" parameter, the device record first.
 */
public class SpeakLogCenter {

    static final String START_GROUP = "start";

    // Steps arrive from HTTP callback threads, so every use of the map is synchronized on it.
    static final Map<String, LogInfos> groups = new HashMap<String, LogInfos>();

    public static void logPoolStep(String group, int step, String target, String reason, String msg) {
        LogInfo logInfo = new LogInfo()
                .addProp("group", group)
                .addProp("step", step)
                .addProp("target", target)
                .addProp("reason", reason)
                .addProp("msg", msg);
        synchronized (groups) {
            // A group is created by its first step and lives until finishAndSend removes it.
            LogInfos logInfos = groups.get(group);
            if (logInfos == null) {
                logInfos = new LogInfos();
                groups.put(group, logInfos);
            }
            logInfos.logInfos.add(logInfo);
        }
    }

    /**
     * Sends the group's steps once, after a record with the device and session details; the
     * group starts empty again.
     */
    public static void finishAndSend(AioActivity activity, String group) {
        LogInfos logInfos;
        synchronized (groups) {
            // Removed under the lock and sent outside it. A step logged after this point starts a
            // new group.
            logInfos = groups.remove(group);
        }
        if (logInfos == null) {
            // Nothing goes out when the group had no steps or was already sent.
            return;
        }
        // Index 0 puts the device record first, ahead of the steps in the order they arrived.
        logInfos.logInfos.add(0, new LogInfo(activity).genExtra(activity).addProp("group", group));
        send(logInfos);
    }

    public static void addAndSendStartLog() {
        AioActivity activity = AioApplication.aioActivity;
        LogInfos logInfos = new LogInfos();
        // Its device details come from AioApplication.aioActivity at the moment of the call.
        logInfos.logInfos.add(new LogInfo(activity).genExtra(activity).addProp("group", START_GROUP));
        send(logInfos);
    }

    static void send(LogInfos logInfos) {
        AioHttp.AioHttpGet prepare = AioHttp.getPrepare();
        prepare.setMaxRetriesAndTimeout(1, 1500);
        prepare.addParam("logs", new Gson().toJson(logInfos));
        prepare.getAsync(AioData.ROOT_SERVER + AioAuthService.LOG_CLIENT, new AioJsonResponseHandler());
    }
}
