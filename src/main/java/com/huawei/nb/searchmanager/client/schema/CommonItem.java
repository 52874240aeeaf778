package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of any kind of content; the first is its primary key.
 */
public final class CommonItem {
    private CommonItem() {
    }

    public static List<IndexForm> getCommonSchema() {
        // Each call builds a new fixed-size list. timestamp is typed long and stored, but not
        // searched.
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("title", "analyzed", false, true, true),
                new IndexForm("subtitle", "analyzed", false, true, true),
                new IndexForm("timestamp", "long", false, true, false));
    }
}
