package com.huawei.nb.searchmanager.callback;

import android.os.SharedMemory;
import com.huawei.nb.searchmanager.client.model.ChangedIndexContent;

oneway interface IIndexChangeCallback {
    void onDataChanged(String groupId, in ChangedIndexContent changedContent);
    void onDataChangedLarge(String groupId, in SharedMemory sharedMemory, int operation);
}
