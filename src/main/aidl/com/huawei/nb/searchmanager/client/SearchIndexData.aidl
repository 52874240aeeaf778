package com.huawei.nb.searchmanager.client;

parcelable SearchIndexData;
