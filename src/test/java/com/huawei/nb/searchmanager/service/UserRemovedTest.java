/*
 * Writes the same two rows for user 0 and user 10, each under that user's uid, then sends user
 * removal broadcasts. A broadcast without a user handle must leave user 10's index folder, and one
 * naming user 10 must delete it. A search afterwards through the normal call still counts two
 * hits, which shows user 0's index survived.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

/**
 * A removed user's indexes go with the user; the other users' stay.
 */
@RunWith(RobolectricTestRunner.class)
public class UserRemovedTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    /**
     * Rows written by the user's search app. Its call arrives with its uid, so it is made on the
     * binder unmarshalled: Robolectric gives a marshalled call this process's own uid.
     */
    private static void insert(int userId) throws Exception {
        // The uid is userId * 100000 plus the app id part of this process's uid. For user 10 and
        // an app id of 10123, that gives 1010123.
        ShadowBinder.setCallingUid(userId * 100000 + Process.myUid() % 100000);
        try {
            ISearchServiceCall call = ISearchServiceCall.Stub.asInterface(
                    ProgramStart.service.onBind(new Intent().setType("APP")));
            assertEquals(0, call.insert("defaultGroup", "notes", List.of(IndexChangeTest.row("1", "report one"),
                    IndexChangeTest.row("2", "report two")), ProgramStart.CALLER).size());
        } finally {
            // Resetting in finally means later calls, including the next insert, get the default
            // calling uid even if the insert fails.
            ShadowBinder.reset();
        }
    }

    private static File index(int userId) {
        // Each user's index lives under files/<userId>/notes in the service's data folder.
        return new File(DeviceDataRule.DATA, "files/" + userId + "/notes");
    }

    private static void removed(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        // The fixed wait gives the handling of the broadcast time to finish before the folder is
        // checked.
        Thread.sleep(1500);
    }

    @Test
    public void removedUsersIndexesAreCleared() throws Exception {
        ISearchServiceCall call = IndexChangeTest.startWithForms();
        insert(0);
        insert(10);
        assertTrue(index(10).isDirectory());

        // a removal that names no user clears nothing
        removed(new Intent(Intent.ACTION_USER_REMOVED));
        assertTrue(index(10).isDirectory());
        removed(new Intent(Intent.ACTION_USER_REMOVED).putExtra(Intent.EXTRA_USER_HANDLE, 10));
        assertFalse(index(10).exists());
        ISearchSession session = call.beginSearch("defaultGroup", "notes", ProgramStart.CALLER);
        // Calls from the test carry user 0's uid, whose two rows still match "report" in title.
        assertEquals(2, session.getSearchHitCount("{\"query\":{\"report\":[\"title\"]}}"));
        call.endSearch("defaultGroup", "notes", session, ProgramStart.CALLER);
    }
}
