/*
 * Stand-in for the device framework's session server listener.
 */
package com.huawei.hwddmp.sessionservice;

public interface ISessionListener {
    int onSessionOpened(Session session);

    void onSessionClosed(Session session);

    void onBytesReceived(Session session, byte[] bytes);
}
