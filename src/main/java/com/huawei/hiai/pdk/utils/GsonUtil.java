package com.huawei.hiai.pdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Basic json parse facility class.
 */
public class GsonUtil {
    /**
     * One instance is shared by every caller; Gson instances can be reused across threads.
     */
    private static Gson sGson = new Gson();

    private static Gson sExposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Obtain the gson object.
     *
     * @return The gson object.
     */
    public static Gson getGson() {
        return sGson;
    }
}
