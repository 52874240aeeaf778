/*
 * Stand-in for the device framework's file send listener.
 */
package com.huawei.hwddmp.sessionservice;

public interface IFileSendListener {
    void onSendFileFinished(Session session, int errCode, String localPath);
}
