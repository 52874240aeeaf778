package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of notes; the first is its primary key.
 */
public final class NotepadItem {
    private NotepadItem() {
    }

    /**
     * A new fixed-size list on each call. Identifier stays first as the primary key; modifiedTime
     * is stored as a long.
     */
    public static List<IndexForm> getNotepadSchema() {
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("title", "analyzed", false, true, true),
                new IndexForm("content", "analyzed", false, true, true),
                new IndexForm("modifiedTime", "long", false, true, false));
    }
}
