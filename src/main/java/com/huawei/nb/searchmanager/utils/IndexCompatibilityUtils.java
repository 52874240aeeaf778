package com.huawei.nb.searchmanager.utils;

import android.content.Context;

import unnamed.IndexFormManager;

/**
 * Whether an index on disk was written in the format this version reads: version 4 for text
 * indexes, 1000036204 for the gallery's vector index, and third-party version 1 for indexes whose
 * records expire.
 */
public final class IndexCompatibilityUtils {
    private IndexCompatibilityUtils() {
    }

    public static boolean isTextIndexCompatible(Context context, String indexName) {
        return IndexFormManager.getIndexVersion(context, indexName) >= 4;
    }

    public static boolean isMultimediaIndexCompatible(Context context) {
        // This is an exact match, unlike the other checks. A vector index of any other version,
        // older or newer, counts as incompatible.
        return IndexFormManager.getPoissonIndexVersion(context, "gallery_poisson") == 1000036204;
    }

    public static boolean isSupportExpired(Context context, String indexName) {
        // A version below 1 means the index does not support records that expire.
        return IndexFormManager.getThirdIndexVersion(context, indexName) >= 1;
    }
}
