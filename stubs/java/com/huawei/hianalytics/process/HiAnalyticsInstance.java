/*
 * Stand-in for the analytics SDK's per-tag reporter. Events are kept in memory, with their type,
 * id and fields; nothing is sent.
 */
package com.huawei.hianalytics.process;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HiAnalyticsInstance {
    private final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());

    HiAnalyticsInstance() {
    }

    public void onEvent(int type, String eventId, LinkedHashMap<String, String> fields) {
        events.add(new Object[] {type, eventId, new LinkedHashMap<>(fields)});
    }

    public void setCommonProp(int type, Map<String, String> props) {
    }

    /**
     * Creates the instance of a tag.
     */
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setOperConf(HiAnalyticsConfig operConf) {
            return this;
        }

        public Builder setMaintConf(HiAnalyticsConfig maintConf) {
            return this;
        }

        public HiAnalyticsInstance create(String tag) {
            return refresh(tag);
        }

        public HiAnalyticsInstance refresh(String tag) {
            return HiAnalyticsManager.getOrCreate(tag);
        }
    }
}
