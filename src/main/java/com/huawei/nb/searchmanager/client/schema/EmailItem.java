package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of emails; the first is its primary key.
 */
public final class EmailItem {
    private EmailItem() {
    }

    /**
     * Each call builds a new fixed-size list: entries can be set but not added or removed.
     * Identifier must stay first as the primary key.
     */
    public static List<IndexForm> getEmailSchema() {
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("sender", "analyzed", false, true, true),
                new IndexForm("subject", "analyzed", false, true, true),
                new IndexForm("body", "analyzed", false, true, true),
                new IndexForm("receivedTime", "long", false, true, false));
    }
}
