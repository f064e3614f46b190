/*
 * Shared intent action strings, a log tag, and integer message codes and flags passed between
 * components. Only ACTION_CLOSE, ACTION_CLOSE_SPEED, TAG and MSG_BENDER_CONTINUE_BACKPRESS are
 * final; the other ints are mutable statics.
 */
package com.calletro.ocvpnaio;

public class Constants {
    public static final String ACTION_CLOSE = "ocvpnaio.close";
    public static final String ACTION_CLOSE_SPEED = "ocvpnaio.close.speed";
    public static final String TAG = "Ocvpn";
    public static int MSG_BENDER_REFRESH = 125;

    public static int MSG_BENDER_PTS = 121;
    public static int MSG_BENDER_PTS_SPEND = 122;
    public static int MSG_BENDER_SORT_SERVER = 123;
    public static int MSG_HERMES_NEW = 124;

    public static int FLAG_PTS_SPEND_AUTO_CONN = 1220;
    public static int FLAG_PTS_SPEND_AUTO_CHANGE = 1221;
    public static int FLAG_PTS_SPEND_AUTO_SORT = 1222;

    public static final int MSG_BENDER_CONTINUE_BACKPRESS = 126;

}
