package com.huawei.nb.searchmanager.service;

import android.content.Context;

/**
 * Applies the dictionaries that the cloud config download left in the data directory's
 * dict/latest folder: each replaces the dictionary rows of its type.
 */
public class DictDownloader {
    private final Context context;

    public DictDownloader(Context context) {
        this.context = context;
    }

    /**
     * Nothing is fetched here; it loads the files already downloaded.
     */
    public void download() {
        new SearchServiceConfig(context).loadAllDictionaries();
    }
}
