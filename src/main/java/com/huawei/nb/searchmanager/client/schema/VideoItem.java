package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of videos; the first is its primary key.
 */
public final class VideoItem {
    private VideoItem() {
    }

    /**
     * A new fixed-size list on each call. Identifier stays first as the primary key; duration is a
     * long.
     */
    public static List<IndexForm> getVideoSchema() {
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("title", "analyzed", false, true, true),
                new IndexForm("duration", "long", false, true, false));
    }
}
