/*
 * Plain holder for one stored row: an integer uid used as the key and a nullable server cache
 * string.
 */
package com.calletro.ocvpnaio;

public class ClientConfig {
    private int uid;

    private String serverCache;

    public String getServerCache() {
        return serverCache;
    }

    public int getUid() {
        return uid;
    }

    public void setServerCache(String serverCache) {
        this.serverCache = serverCache;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

}
