package com.huawei.nb.searchmanager.client.model;

parcelable Token;
