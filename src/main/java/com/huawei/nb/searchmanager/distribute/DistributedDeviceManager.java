/*
 * Tracks which distributed devices are online and fans each change out to the DeviceChangeCallback
 * objects held by GlobalSearchManager. init binds to the device monitor service; once it connects,
 * registerDeviceListener installs a listener. The listener's online handler records a DeviceInfo
 * in deviceList and notifies the callbacks. Its offline handler notifies the callbacks, drops the
 * device from deviceList, closes its search session and queues deletion of its download folder on
 * a single background thread. deInit removes the listener and unbinds, and does nothing unless
 * init has created a DeviceManager.
 */
package com.huawei.nb.searchmanager.distribute;

import android.content.Context;

import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.deviceinfo.DeviceInfoType;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.FileUtils3;
import unnamed.SearchHelper;
import unnamed.SearchSessionManager;

public class DistributedDeviceManager {
    private static final String TAG = "c";

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built object to other
     * threads.
     */
    private static volatile DistributedDeviceManager instance;

    private Context context;

    /**
     * Copy-on-write so the listener can add and remove entries while other threads iterate the
     * list from getDeviceList without ConcurrentModificationException.
     */
    private List<DeviceInfo> deviceList = new CopyOnWriteArrayList<>();

    private DeviceManager deviceManager;

    private DeviceManager.IDeviceListenerSdk deviceListener;

    /**
     * One shared worker thread runs the file cleanups one at a time, in the order devices went
     * offline.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static DistributedDeviceManager getInstance() {
        if (instance == null) {
            synchronized (DistributedDeviceManager.class) {
                if (instance == null) {
                    instance = new DistributedDeviceManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        DSLog.it(TAG, "DistributedDeviceManager init");

        this.context = context;
        // Listener registration is deferred to onServiceConnected, so no device events reach this
        // class until the bind completes.
        deviceManager = new DeviceManager(this.context, new DeviceManager.ServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                DSLog.it(TAG, "onServiceConnected");
                if (registerDeviceListener()) {
                    DSLog.it(TAG, "addDeviceChangeListener success");
                }
            }

            @Override
            public void onServiceDisconnected() {
                DSLog.it(TAG, "onServiceDisconnected");
            }
        });
        deviceManager.bindDevMonitor();
    }

    public void deInit() {
        DSLog.it(TAG, "DistributedDeviceManager deInit");
        if (deviceManager != null) {
            // Removes the listener before unbinding; once deviceManager is null, a later
            // registerDeviceListener call logs an error and returns false.
            deviceManager.removeDeviceChangeListener(deviceListener);
            deviceManager.unbindDevMonitor();
            deviceManager = null;
        }
    }

    public List<DeviceInfo> getDeviceList() {
        // Returns the live list, not a copy, so callers see later additions and removals.
        return deviceList;
    }

    private boolean registerDeviceListener() {
        if (deviceManager == null) {
            DSLog.et(TAG, "mDeviceManager is null");
            return false;
        }
        deviceListener = new DeviceManager.IDeviceListenerSdk() {
            @Override
            public void onDeviceOnline(NodeBasicInfo nodeBasicInfo) {
                if (nodeBasicInfo == null) {
                    DSLog.et(TAG, "nodeBasicInfo is null");
                    return;
                }
                String deviceId = nodeBasicInfo.getNodeId();
                String deviceName = nodeBasicInfo.getDeviceName();
                String deviceType = nodeBasicInfo.getDeviceType().name();
                DSLog.it(TAG, "onDeviceOnline deviceId:" + SearchHelper.maskSensitive(deviceId)
                        + ",deviceName:" + deviceName);
                // Events without a node id are logged but neither recorded nor forwarded.
                if (deviceId != null) {
                    DeviceInfo deviceInfo = new DeviceInfo(deviceId, deviceName, deviceType);
                    deviceList.add(deviceInfo);
                    // Each callback is tried on its own, so one that throws, such as a remote one
                    // whose process has died, does not stop the rest from being notified.
                    for (Map.Entry<String, DeviceChangeCallback> cb : GlobalSearchManager
                            .getDeviceCallbacks().entrySet()) {
                        try {
                            cb.getValue().onDeviceOnline(deviceInfo);
                        } catch (Exception e) {
                            DSLog.et(TAG, "onDeviceOnline: notify exception: " + e);
                        }
                    }
                }
            }

            @Override
            public void onDeviceOffline(NodeBasicInfo nodeBasicInfo) {
                if (nodeBasicInfo == null) {
                    DSLog.et(TAG, "nodeBasicInfo is null");
                    return;
                }
                String deviceId = nodeBasicInfo.getNodeId();
                String deviceName = nodeBasicInfo.getDeviceName();
                String deviceType = nodeBasicInfo.getDeviceType().name();
                DSLog.it(TAG, "onDeviceOffline deviceId:" + SearchHelper.maskSensitive(deviceId)
                        + ",deviceName:" + deviceName);
                // Callbacks hear about the device before it leaves deviceList, so during the
                // callbacks getDeviceList still contains it.
                DeviceInfo deviceInfo = new DeviceInfo(deviceId, deviceName, deviceType);
                for (Map.Entry<String, DeviceChangeCallback> cb : GlobalSearchManager
                        .getDeviceCallbacks().entrySet()) {
                    try {
                        cb.getValue().onDeviceOffline(deviceInfo);
                    } catch (Exception e) {
                        DSLog.et(TAG, "onDeviceOffline: notify exception: " + e);
                    }
                }

                // Matching ignores case, and every entry with that id is removed, including
                // repeats left by more than one online event.
                deviceList.removeIf(e -> {
                    return isSameDevice(deviceId, e);
                });

                SearchSessionManager.getInstance().closeSession(deviceId);

                // Deletion runs on the executor so the listener thread is not held up by file I/O.
                executor.submit(() -> {
                    clearDirtyFiles(deviceId);
                });
            }

            private boolean isSameDevice(String deviceId, DeviceInfo e) {
                return e.getDeviceId().equalsIgnoreCase(deviceId);
            }

            private void clearDirtyFiles(String deviceId) {
                DSLog.it(TAG, "start to clear dirty files, deviceId: " + SearchHelper.maskSensitive(deviceId));
                // For example, a download dir of /data/dl and device id ab12 gives /data/dl/ab12,
                // the folder handed to FileUtils3.deleteDirectory.
                String dirPath = SearchHelper.getDownloadDir() + File.separator + deviceId;
                File dir = new File(dirPath);
                FileUtils3.deleteDirectory(dir);
                DSLog.it(TAG, "clear dirty files end");
            }

            @Override
            public void onDeviceInfoChanged(String deviceId, DeviceInfoType deviceInfoType) {
                // Info changes are only logged; deviceList and the callbacks are left as they are.
                DSLog.it(TAG, "onDeviceInfoChanged deviceId:" + SearchHelper.maskSensitive(deviceId)
                        + ",DeviceInfoType:" + deviceInfoType.name());
            }
        };
        return deviceManager.addDeviceChangeListener(deviceListener);
    }
}
