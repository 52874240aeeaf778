/*
 * Checks that MultiUserSearchService, started with TASK_TYPE 0, grants the reader package access
 * to each URI in a list, and with TASK_TYPE 1 revokes a single URI. GrantTable stands in as the
 * application, so grantUriPermission and revokeUriPermission record into a map keyed by package
 * and URI instead of going to the platform. startServices runs the queued service starts, so the
 * map can be checked straight afterwards.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The search app of another user has MultiUserSearchService grant and revoke its access to this
 * user's files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MultiUserGrantTest.GrantTable.class)
public class MultiUserGrantTest {
    private static final String READER = "com.huawei.search";

    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    /** The application, with the system's table of URI grants that it asks for. */
    public static class GrantTable extends SearchServiceApplication {
        /**
         * Keys are the package name, a space and the URI; each value is the mode flags of the last
         * grant.
         */
        final Map<String, Integer> grants = new ConcurrentHashMap<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            grants.put(toPackage + " " + uri, modeFlags);
        }

        @Override
        public void revokeUriPermission(String toPackage, Uri uri, int modeFlags) {
            grants.remove(toPackage + " " + uri);
        }
    }

    /**
     * Builds the explicit start intent: TASK_TYPE 0 grants and 1 revokes as used below, PKG_NAME
     * names the receiving package, and MODE carries the permission flags.
     */
    private static Intent task(int type, int mode) {
        return new Intent().setClassName(RuntimeEnvironment.getApplication().getPackageName(),
                MultiUserSearchService.class.getName()).putExtra("TASK_TYPE", type).putExtra("PKG_NAME", READER)
                .putExtra("MODE", mode);
    }

    @Test
    public void urisAreGrantedAndRevoked() throws Exception {
        ProgramStart.start();
        GrantTable table = (GrantTable) RuntimeEnvironment.getApplication();
        ArrayList<String> uris = new ArrayList<>(List.of("content://media/external/file/1",
                "content://media/external/file/2"));
        // FLAG_GRANT_READ_URI_PERMISSION has the value 1, which is the mode then recorded for both
        // URIs.
        table.startService(task(0, Intent.FLAG_GRANT_READ_URI_PERMISSION).putStringArrayListExtra("uri", uris));
        ProgramStart.startServices();
        assertEquals(Map.of(READER + " " + uris.get(0), 1, READER + " " + uris.get(1), 1), table.grants);

        table.startService(task(1, Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra("uri", uris.get(0)));
        // a mode with neither read nor write asks for nothing
        table.startService(task(1, 0).putExtra("uri", uris.get(1)));
        ProgramStart.startServices();
        // The read-mode revoke removed the first URI's entry, while the mode-0 revoke left the
        // second URI's grant untouched.
        assertEquals(Map.of(READER + " " + uris.get(1), 1), table.grants);
    }
}
