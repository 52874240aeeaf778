package com.huawei.nb.searchmanager.distribute;

parcelable DeviceInfo;
