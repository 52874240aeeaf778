/*
 * Stand-in for the device framework's session service, over the loopback bus of
 * com.huawei.hwddmp.testing.HwddmpBus: a session to an online device joins this process's own
 * session servers (or the peer the bus puts behind that device), and both ends report that device
 * as their peer.
 */
package com.huawei.hwddmp.sessionservice;

import com.huawei.hwddmp.servicebus.SessionAttribute;
import com.huawei.hwddmp.testing.HwddmpBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionService {
    private static final Map<String, ISessionListener> SERVERS = new ConcurrentHashMap<>();

    private static volatile int errorCode = 0;

    private SessionService() {
    }

    public static int createSessionServer(String pkgName, String sessionName, ISessionListener listener) {
        if (listener == null) {
            return -1;
        }
        SERVERS.put(sessionName, listener);
        return 0;
    }

    public static int removeSessionServer(String pkgName, String sessionName) {
        return SERVERS.remove(sessionName) == null ? -1 : 0;
    }

    public static Session openSession(String mySessionName, String peerSessionName, String peerDeviceId,
            String groupId, SessionAttribute attribute) {
        ISessionListener own = SERVERS.get(mySessionName);
        ISessionListener peer = HwddmpBus.getPeer(peerDeviceId);
        ISessionListener remote = peer != null ? peer : SERVERS.get(peerSessionName);
        if (own == null || remote == null || !HwddmpBus.isOnline(peerDeviceId)) {
            errorCode = -1;
            return null;
        }
        Session local = new Session(mySessionName, peerSessionName, peerDeviceId, own);
        Session far = new Session(peerSessionName, mySessionName, peerDeviceId, remote);
        Session.connect(local, far);
        if (remote.onSessionOpened(far) != 0 || own.onSessionOpened(local) != 0) {
            local.markClosed();
            far.markClosed();
            errorCode = -2;
            return null;
        }
        HwddmpBus.track(peerDeviceId, local);
        errorCode = 0;
        return local;
    }

    public static int closeSession(Session session) {
        if (session == null) {
            return -1;
        }
        Session far = session.getPeer();
        session.markClosed();
        far.markClosed();
        HwddmpBus.post(() -> {
            session.getListener().onSessionClosed(session);
            far.getListener().onSessionClosed(far);
        });
        return 0;
    }

    public static int getErrorCode() {
        return errorCode;
    }
}
