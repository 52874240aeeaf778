package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of messages; the first is its primary key.
 */
public final class MessageItem {
    private MessageItem() {
    }

    /**
     * A new fixed-size list on each call. Keep identifier first as the primary key; receivedTime
     * is stored as a long.
     */
    public static List<IndexForm> getMessageSchema() {
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("sender", "analyzed", false, true, true),
                new IndexForm("content", "analyzed", false, true, true),
                new IndexForm("receivedTime", "long", false, true, false));
    }
}
