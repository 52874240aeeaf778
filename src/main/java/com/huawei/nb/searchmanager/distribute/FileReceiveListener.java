/*
 * Plain, binder-free callback that receives the paths of received files.
 */
package com.huawei.nb.searchmanager.distribute;

public interface FileReceiveListener {
    void onFilesReceived(String[] filePaths);
}
