/*
 * Checks the binder the service returns for an intent of the given type. A calendar provider is
 * installed with three events, and two of them are crawled by id. Searches return a cursor of
 * matches, or null when nothing matches. A caller that is not installed gets null, and clearing
 * the app's data removes its hits.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.emuiclient.IEmuiSearchServiceCall;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;
import com.huawei.nb.searchmanager.testing.InstalledApps;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.provider.AppProviders;

/**
 * The EMUI binder: another app's rows crawled by id, searched as a cursor and cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class EmuiSearchTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emuiCrawlsSearchesAndClearsAnAppsRows() throws Exception {
        ISearchServiceCall call = ProgramStart.start();
        ProgramStart.switchOn(call);
        IEmuiSearchServiceCall emui = IEmuiSearchServiceCall.Stub.asInterface(
                ProgramStart.service.onBind(new Intent().setType("EMUI")));
        // Installs a provider under the calendar package so the events URI below resolves.
        InstalledApps.install(context, "com.android.providers.calendar", AppProviders.calendar());
        Uri events = Uri.parse("content://com.android.calendar/events");
        for (String[] event : new String[][] {{"7", "dentist appointment"}, {"8", "dentist follow-up"},
                {"9", "team lunch"}}) {
            context.getContentResolver().insert(events, InstalledApps.values("_id", event[0], "mutators",
                    "com.android.calendar", "title", event[1], "dtstart", 1700000000000L, "dtend", 1700003600000L,
                    "visible", 1));
        }
        String calendar = "com.android.providers.calendar";
        // Only ids 7 and 8 are crawled, so row 9, team lunch, is never indexed.
        emui.executeDBCrawl(calendar, new ArrayList<>(List.of("7", "8")), 0, ProgramStart.CALLER);
        List<String> fields = List.of("suggest_text_1", "suggest_text_2");
        List<String> titles = AttributeIndexTest.column(emui.executeSearch(calendar, "dentist", fields,
                ProgramStart.CALLER), "suggest_text_1");
        assertEquals(2, titles.size());
        // lunch finds nothing because row 9 was not crawled.
        assertNull(emui.executeSearch(calendar, "lunch", fields, ProgramStart.CALLER));
        // an app that is not installed gets nothing
        assertNull(emui.executeSearch(calendar, "dentist", fields, "com.example.unknown"));

        emui.executeClearData(calendar, 0, ProgramStart.CALLER);
        // After the clear, the same dentist search returns null.
        assertNull(emui.executeSearch(calendar, "dentist", fields, ProgramStart.CALLER));
    }
}
