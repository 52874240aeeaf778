/*
 * Part of the device framework stand-in: the loopback bus. Tests bring devices online and
 * offline here, and may put another peer (such as a PC stand-in) behind a device; one daemon
 * thread, "hwddmp-bus", delivers bytes, files and closes in order.
 */
package com.huawei.hwddmp.testing;

import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.deviceinfo.DeviceType;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class HwddmpBus {
    private static final Map<String, NodeBasicInfo> DEVICES = new ConcurrentHashMap<>();

    private static final List<DeviceManager.IDeviceListenerSdk> LISTENERS = new CopyOnWriteArrayList<>();

    private static final Map<String, List<Session>> SESSIONS = new ConcurrentHashMap<>();

    private static final Map<String, ISessionListener> PEERS = new ConcurrentHashMap<>();

    private static final AtomicInteger PENDING = new AtomicInteger();

    private static final ExecutorService BUS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "hwddmp-bus");
        thread.setDaemon(true);
        return thread;
    });

    private HwddmpBus() {
    }

    public static void deviceOnline(String deviceId, String deviceName, DeviceType deviceType) {
        NodeBasicInfo info = new NodeBasicInfo(deviceId, deviceName, deviceType);
        DEVICES.put(deviceId, info);
        for (DeviceManager.IDeviceListenerSdk listener : LISTENERS) {
            listener.onDeviceOnline(info);
        }
    }

    public static void deviceOffline(String deviceId) {
        List<Session> sessions = SESSIONS.remove(deviceId);
        if (sessions != null) {
            for (Session session : sessions) {
                SessionService.closeSession(session);
            }
        }
        NodeBasicInfo info = DEVICES.remove(deviceId);
        if (info != null) {
            for (DeviceManager.IDeviceListenerSdk listener : LISTENERS) {
                listener.onDeviceOffline(info);
            }
        }
    }

    /**
     * Sessions opened to the device reach this listener instead of this process's own session server.
     */
    public static void setPeer(String deviceId, ISessionListener peer) {
        PEERS.put(deviceId, peer);
    }

    public static ISessionListener getPeer(String deviceId) {
        return PEERS.get(deviceId);
    }

    /**
     * Waits until every delivery, and those they started, has run; false on timeout.
     */
    public static boolean awaitIdle(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (PENDING.get() > 0) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    public static void reset() {
        for (String deviceId : new ArrayList<>(DEVICES.keySet())) {
            deviceOffline(deviceId);
        }
        LISTENERS.clear();
        PEERS.clear();
    }

    public static boolean isOnline(String deviceId) {
        return deviceId != null && DEVICES.containsKey(deviceId);
    }

    public static boolean addDeviceListener(DeviceManager.IDeviceListenerSdk listener) {
        return listener != null && LISTENERS.add(listener);
    }

    public static boolean removeDeviceListener(DeviceManager.IDeviceListenerSdk listener) {
        return listener != null && LISTENERS.remove(listener);
    }

    public static void track(String deviceId, Session session) {
        SESSIONS.computeIfAbsent(deviceId, key -> new CopyOnWriteArrayList<>()).add(session);
    }

    public static void post(Runnable delivery) {
        PENDING.incrementAndGet();
        BUS.execute(() -> {
            try {
                delivery.run();
            } finally {
                PENDING.decrementAndGet();
            }
        });
    }
}
