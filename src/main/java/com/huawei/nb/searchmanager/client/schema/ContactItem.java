package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of contacts; the first is its primary key.
 */
public final class ContactItem {
    private ContactItem() {
    }

    public static List<IndexForm> getContactSchema() {
        // Each call builds a new fixed-size list. phoneNumber and email are noAnalyzed, like the
        // key.
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("name", "analyzed", false, true, true),
                new IndexForm("phoneNumber", "noAnalyzed", false, true, true),
                new IndexForm("email", "noAnalyzed", false, true, true));
    }
}
