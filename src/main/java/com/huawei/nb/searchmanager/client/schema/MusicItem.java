package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of songs; the first is its primary key.
 */
public final class MusicItem {
    private MusicItem() {
    }

    /**
     * A new fixed-size list on each call. Identifier stays first as the primary key; every other
     * field is analyzed text.
     */
    public static List<IndexForm> getMusicSchema() {
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("title", "analyzed", false, true, true),
                new IndexForm("artist", "analyzed", false, true, true),
                new IndexForm("album", "analyzed", false, true, true));
    }
}
