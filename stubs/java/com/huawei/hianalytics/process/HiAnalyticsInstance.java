/*
 * Stand-in for the analytics SDK's per-tag reporter. Events are kept in memory, with their type,
 * id and fields, for a caller in this process to read with getEvents; nothing is sent.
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
    private volatile Map<String, String> commonProps = Collections.emptyMap();
    private volatile HiAnalyticsConfig operConf;

    HiAnalyticsInstance() {
    }

    public void onEvent(int type, String eventId, LinkedHashMap<String, String> fields) {
        events.add(new Object[] {type, eventId, new LinkedHashMap<>(fields)});
    }

    public void setCommonProp(int type, Map<String, String> props) {
        commonProps = props;
    }

    /**
     * Each event as {type, id, fields}.
     */
    public List<Object[]> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public HiAnalyticsConfig getOperConf() {
        return operConf;
    }

    /**
     * Creates the instance of a tag, or refreshes its settings.
     */
    public static class Builder {
        private HiAnalyticsConfig operConf;

        public Builder(Context context) {
        }

        public Builder setOperConf(HiAnalyticsConfig operConf) {
            this.operConf = operConf;
            return this;
        }

        public Builder setMaintConf(HiAnalyticsConfig maintConf) {
            return this;
        }

        public HiAnalyticsInstance create(String tag) {
            return refresh(tag);
        }

        public HiAnalyticsInstance refresh(String tag) {
            HiAnalyticsInstance instance = HiAnalyticsManager.getOrCreate(tag);
            instance.operConf = operConf;
            return instance;
        }
    }
}
