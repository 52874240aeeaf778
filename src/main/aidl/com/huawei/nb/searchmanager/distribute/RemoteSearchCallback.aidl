package com.huawei.nb.searchmanager.distribute;

// Declared for the interfaces that use it; its Java is written by hand in src/main/java.
interface RemoteSearchCallback {}
