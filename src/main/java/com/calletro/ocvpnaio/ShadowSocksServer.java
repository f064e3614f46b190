package com.calletro.ocvpnaio;

import java.util.HashMap;
import java.util.Map;

/**
 * One server of the server list (Gson). The first block is this version's list entry; speed, ping
 * and reachRatePercentage are the speed test's results, kept in the cache. The bench fields belong
 * to the later version's screen (EmptyActivity).
 */
public class ShadowSocksServer {
    public String address;
    public String hostName;
    public String displayName;
    public String country;
    public String city;
    public String groupId;
    public boolean on;
    public double speed;
    /**
     * 0 means untested. A server the speed test reached always gets at least 1.
     */
    public long ping;
    public int reachRatePercentage;

    /**
     * Gson runs the default constructor, so a list entry without benchStats keeps this empty map.
     */
    public Map<String, ServerStat> benchStats = new HashMap<String, ServerStat>();
    public boolean benchingAiong;
    public boolean benchingSsng;

    /**
     * A server located in China (country code CN). Those are reached through their own seed
     * service; all others through the root server.
     */
    public boolean isCn() {
        // Case-insensitive, so "CN" and "cn" both match. A null country is not CN.
        return "cn".equalsIgnoreCase(country);
    }

    public static class ServerStat {
        public long ping;
        public double downloadSpeedBps;
    }
}
