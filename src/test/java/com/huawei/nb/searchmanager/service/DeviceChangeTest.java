/*
 * Checks device presence coming from the device bus. Devices that go online or offline show up in
 * getOnlineDevices, and as ordered callback events for a caller whose callback was accepted.
 * Events go into a synchronized list because callbacks can come from another thread than the
 * case's. awaitIdle lets the bus deliver before each check, and tearDown resets the bus so devices
 * do not carry into other tests.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.hwddmp.deviceinfo.DeviceType;
import com.huawei.hwddmp.testing.HwddmpBus;
import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.distribute.DeviceChangeCallback;
import com.huawei.nb.searchmanager.distribute.DeviceInfo;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Devices that come and go on the device bus reach the online list and the registered callback,
 * once the program's start has started its distributed search service.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceChangeTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        HwddmpBus.reset();
    }

    /**
     * Sorting makes the check independent of the order in which the service lists devices.
     */
    private List<String> online(ISearchServiceCall call) throws Exception {
        List<String> ids = new ArrayList<>();
        call.getOnlineDevices(ProgramStart.CALLER).forEach(device -> ids.add(device.getDeviceId()));
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void devicesReachTheOnlineListAndTheCallback() throws Exception {
        ISearchServiceCall call = ProgramStart.start();
        // CALLER's callback is accepted and records each event as online or offline plus the
        // device id.
        assertTrue(call.registerDeviceChangeCallback(ProgramStart.CALLER, new DeviceChangeCallback.Stub() {
            @Override
            public void onDeviceOnline(DeviceInfo deviceInfo) {
                events.add("online " + deviceInfo.getDeviceId());
            }

            @Override
            public void onDeviceOffline(DeviceInfo deviceInfo) {
                events.add("offline " + deviceInfo.getDeviceId());
            }
        }));
        // an app without authority gets no callback
        assertFalse(call.registerDeviceChangeCallback("com.example.app", new DeviceChangeCallback.Stub() {
            @Override
            public void onDeviceOnline(DeviceInfo deviceInfo) {
                events.add("unexpected");
            }

            @Override
            public void onDeviceOffline(DeviceInfo deviceInfo) {
                events.add("unexpected");
            }
        }));

        // awaitIdle(5000) waits for both arrivals to be delivered before the list is read.
        HwddmpBus.deviceOnline("tablet-1", "Tablet", DeviceType.TABLET);
        HwddmpBus.deviceOnline("phone-2", "Phone", DeviceType.PHONE);
        HwddmpBus.awaitIdle(5000);
        assertEquals(List.of("phone-2", "tablet-1"), online(call));
        HwddmpBus.deviceOffline("tablet-1");
        HwddmpBus.awaitIdle(5000);
        assertEquals(List.of("phone-2"), online(call));
        // The callback saw events in bus order, unlike the sorted online list.
        assertEquals(List.of("online tablet-1", "online phone-2", "offline tablet-1"), events);

        assertTrue(call.unregisterDeviceChangeCallback(ProgramStart.CALLER));
        HwddmpBus.deviceOffline("phone-2");
        HwddmpBus.awaitIdle(5000);
        assertTrue(online(call).isEmpty());
        // After unregistering, phone-2 going offline still empties the list but adds no event, so
        // three events remain.
        assertEquals(3, events.size());
    }
}
