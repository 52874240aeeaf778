package com.huawei.nb.searchmanager.client;

parcelable Word;
