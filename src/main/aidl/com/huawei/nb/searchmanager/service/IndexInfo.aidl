package com.huawei.nb.searchmanager.service;

parcelable IndexInfo;
