package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;
import android.os.Parcel;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;
import com.huawei.nb.searchmanager.testing.InstalledApps;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.provider.AppProviders;
import unnamed.ThermalCallback;

/**
 * The device's thermal level, as its resource scheduler reports it to the callback the service
 * registered, holds back a full index build while it is high.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalTest {
    private static final String CALENDAR = "com.android.providers.calendar";

    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The scheduler's call on the registered callback. */
    private static void thermalLevel(int level) throws Exception {
        // The call is built as a remote caller's would be: the interface token first, then the
        // level. It is sent straight to the callback's transact with code 1.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.huawei.iaware.sdk.ThermalCallback");
        data.writeInt(level);
        ThermalCallback.getInstance().transact(1, data, reply, 0);
        // readException rethrows anything the callback threw, so a failure inside it fails the
        // test here.
        reply.readException();
        data.recycle();
        reply.recycle();
    }

    private List<String> events(ISearchServiceCall call) throws Exception {
        // a full build of the calendar, then a search of it
        call.executeDBCrawl(CALENDAR, null, 0, ProgramStart.CALLER);
        return AttributeIndexTest.column(call.executeSearch(CALENDAR, "dentist", List.of("suggest_text_1"), null,
                ProgramStart.CALLER), "suggest_text_1");
    }

    @Test
    public void highThermalLevelHoldsBackTheBuild() throws Exception {
        ISearchServiceCall call = ProgramStart.start();
        ProgramStart.switchOn(call);
        InstalledApps.install(app, CALENDAR, AppProviders.calendar());
        // Both titles hold "dentist", so a completed build gives two hits.
        for (String[] event : new String[][] {{"7", "dentist appointment"}, {"8", "dentist follow-up"}}) {
            app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"),
                    InstalledApps.values("_id", event[0], "mutators", "com.android.calendar", "title", event[1],
                    "dtstart", 1700000000000L, "dtend", 1700003600000L, "visible", 1));
        }
        // a full build waits for an idle device: charging with the screen off
        ProgramStart.idleDevice();
        ShadowLooper.idleMainLooper();
        // The sleep gives the build that the idle device triggers time to act in the background.
        Thread.sleep(1000);

        // While the level is 5 the build is held back, and the search returns null rather than an
        // empty list. Back at level 0, the same build runs and finds both events.
        thermalLevel(5);
        assertNull(events(call));
        thermalLevel(0);
        assertEquals(2, events(call).size());
    }
}
