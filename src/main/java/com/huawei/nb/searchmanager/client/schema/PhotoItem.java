package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of photos; the first is its primary key.
 */
public final class PhotoItem {
    private PhotoItem() {
    }

    /**
     * A new fixed-size list on each call. Identifier stays first as the primary key; takenTime is
     * stored as a long.
     */
    public static List<IndexForm> getPhotoSchema() {
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("title", "analyzed", false, true, true),
                new IndexForm("location", "analyzed", false, true, true),
                new IndexForm("takenTime", "long", false, true, false));
    }
}
