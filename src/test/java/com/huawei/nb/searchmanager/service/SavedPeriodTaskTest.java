/*
 * Checks that a task list already in shared preferences before the service starts is extended, not
 * replaced, when a period task is added. The test seeds one serialized task with a count of one
 * and then starts the service. It gives the sync component a binder, adds a task through the
 * client call, and polls until the stored JSON array holds two entries.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.observer.EventTask;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Period tasks saved before the service restarted stay saved when a new one is added.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPeriodTaskTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    @Test
    public void tasksSavedBeforeARestartAreKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the preferences file the service reads at start, so it must be written before
        // ProgramStart.start().
        SharedPreferences saved = app.getSharedPreferences("Global_Search_Task_Info", Context.MODE_PRIVATE);
        EventTask backup = new EventTask(0, ProgramStart.CALLER, "com.huawei.search.BackupService", 0, 60000,
                1000, false, false);
        // commit() writes synchronously, so the seeded task is in place when the service starts.
        saved.edit().putString("addedTask", new JSONArray().put(backup.toJsonObject()).toString())
                .putInt("tmpTaskCount", 1).commit();

        ISearchServiceCall call = ProgramStart.start();
        Intent sync = new Intent().setClassName(ProgramStart.CALLER, "com.huawei.search.SyncService");
        // Without a registered binder, the service's binding of the sync component would not
        // succeed under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sync, sync.getComponent(), new Binder());
        assertTrue(call.addTask(sync, 0, 60, 1, false, false, ProgramStart.CALLER) >= 0);
        assertTrue(ProgramStart.await(() -> {
            try {
                // A parse error returns false, so the await keeps polling instead of failing.
                return new JSONArray(saved.getString("addedTask", "[]")).length() == 2;
            } catch (Exception e) {
                return false;
            }
        }));
    }
}
