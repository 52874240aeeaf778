package com.huawei.nb.searchmanager.client.schema;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in fields of an index of apps; the first is its primary key.
 */
public final class AppItem {
    private AppItem() {
    }

    public static List<IndexForm> getAppSchema() {
        // Each call builds a new fixed-size list. versionName is stored but not searched.
        return Arrays.asList(
                new IndexForm("packageName", "noAnalyzed", true, true, true),
                new IndexForm("appName", "analyzed", false, true, true),
                new IndexForm("versionName", "no", false, true, false));
    }
}
