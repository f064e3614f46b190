package com.calletro.ocvpnaio;

/**
 * The root server of the later version's API, set by EmptyActivity.detectLocaleAndRoot from the
 * manifest meta-data (RootInit for CN, planB otherwise).
 */
public class ServerConfig {
    /**
     * Null until detectLocaleAndRoot sets it, so read it only after that.
     */
    public static String rootUrl;
}
