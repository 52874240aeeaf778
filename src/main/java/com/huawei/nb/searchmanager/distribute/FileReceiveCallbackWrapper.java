/*
 * Forwards each binder onFilesReceived call to the FileReceiveListener given at construction, so a
 * plain listener can be reached from another process.
 */
package com.huawei.nb.searchmanager.distribute;

public class FileReceiveCallbackWrapper extends FileReceiveCallback.Stub {
    private FileReceiveListener listener;

    public FileReceiveCallbackWrapper(FileReceiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFilesReceived(String[] filePaths) {
        listener.onFilesReceived(filePaths);
    }
}
