package com.huawei.nb.searchmanager.client;

import android.os.SharedMemory;

interface IFeedback {
    int getFeedbackFileSize();
    int writeFeedbackLogToShareMemory(int index, in SharedMemory sharedMem);
}
