/*
 * Stand-in for the device framework's file receive listener.
 */
package com.huawei.hwddmp.sessionservice;

public interface IFileReceiveListener {
    void onReceiveFileFinished(Session session, String[] names);
}
