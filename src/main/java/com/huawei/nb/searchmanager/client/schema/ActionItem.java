package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of actions an app offers; the first is its primary key.
 */
public final class ActionItem {
    private ActionItem() {
    }

    public static List<IndexForm> getActionSchema() {
        // Each call builds a new fixed-size list; set works on it, but add and remove throw.
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("title", "analyzed", false, true, true),
                new IndexForm("intentAction", "no", false, true, false));
    }
}
