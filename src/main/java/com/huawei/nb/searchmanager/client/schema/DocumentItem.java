/*
 * Lists the built-in fields of a document index, with identifier as the primary key. content is
 * analyzed and searched but not stored, while filePath and modifiedTime are stored but not
 * searched. Each call builds a new fixed-size list.
 */
package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of documents; the first is its primary key.
 */
public final class DocumentItem {
    private DocumentItem() {
    }

    public static List<IndexForm> getDocumentSchema() {
        return Arrays.asList(
                new IndexForm("identifier", "noAnalyzed", true, true, true),
                new IndexForm("title", "analyzed", false, true, true),
                new IndexForm("filePath", "noAnalyzed", false, true, false),
                new IndexForm("content", "analyzed", false, false, true),
                new IndexForm("modifiedTime", "long", false, true, false));
    }
}
