package com.calletro.ocvpnaio;

/**
 * A server's connection config as /conn and /connroot answer it (Gson).
 */
public class SsConnConfig {
    /**
     * Gson fills these from the answer by key. Absent keys stay 0 or null.
     */
    public int port;
    public String pwd;
    public String encrep;
    public String user;
    public long expireDelay;
}
