package com.calletro.ocvpnaio;

import com.google.gson.Gson;

public class JsonUtils {
    /**
     * Shared by all callers. One Gson instance can be used from several threads at once.
     */
    static final Gson GSON = new Gson();

    /** Null for null text. */
    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    /** A deep copy made through JSON. */
    public static <T> T copy(T obj, Class<T> cls) {
        // Fields Gson leaves out, transient and static ones, are not carried over to the copy.
        return fromJson(toJson(obj), cls);
    }
}
