/*
 * Stand-in for the analytics SDK's registry of reporters, one per tag.
 */
package com.huawei.hianalytics.process;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiAnalyticsManager {
    private static final Map<String, HiAnalyticsInstance> INSTANCES = new ConcurrentHashMap<>();

    public static boolean getInitFlag(String tag) {
        return INSTANCES.containsKey(tag);
    }

    static HiAnalyticsInstance getOrCreate(String tag) {
        return INSTANCES.computeIfAbsent(tag, key -> new HiAnalyticsInstance());
    }
}
