package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of places; the first is its primary key.
 */
public final class PlaceItem {
    private PlaceItem() {
    }

    /**
     * A new fixed-size list on each call. Identifier stays first as the primary key; name and
     * address are analyzed.
     */
    public static List<IndexForm> getPlaceSchema() {
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("name", "analyzed", false, true, true),
                new IndexForm("address", "analyzed", false, true, true));
    }
}
