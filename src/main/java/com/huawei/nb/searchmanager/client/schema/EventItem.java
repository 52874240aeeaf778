package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of calendar events; the first is its primary key.
 */
public final class EventItem {
    private EventItem() {
    }

    /**
     * A new fixed-size list on each call. The start and end times are long fields; the text fields
     * are analyzed. Identifier stays first.
     */
    public static List<IndexForm> getEventSchema() {
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("title", "analyzed", false, true, true),
                new IndexForm("location", "analyzed", false, true, true),
                new IndexForm("startTime", "long", false, true, false),
                new IndexForm("endTime", "long", false, true, false));
    }
}
