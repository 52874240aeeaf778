/*
 * Checks a config download from a local server whose root URL is passed in a system property that
 * tearDown clears. Before the download, the launcher is refused an index form. The server then
 * serves a base parameter file and an authority entry for that index, the primary volume is given
 * free space, and executeDownloadFile runs. Afterwards two requests have reached the server,
 * search.result.size reads 33, a download time is stored, and the launcher may set the form.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import standin.cloud.CloudConfigServer;
import unnamed.ConfigCenter;

/**
 * The cloud's config fetched from a loopback server and applied; its authority list grants a
 * caller.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private static final String LAUNCHER = "com.example.launcher";

    private final Context context = RuntimeEnvironment.getApplication();

    private CloudConfigServer server;

    @Before
    public void setUp() throws Exception {
        server = new CloudConfigServer();
        // Points the cloud root lookup at this server's URL.
        System.setProperty("grs.com.huawei.cloud.HiSearch.ROOT", server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("grs.com.huawei.cloud.HiSearch.ROOT");
    }

    @Test
    public void cloudConfigIsAppliedAndItsAuthorityListGrantsACaller() throws Exception {
        ISearchServiceCall call = ProgramStart.start(LAUNCHER);
        List<IndexForm> forms = Arrays.asList(new IndexForm("id", "noAnalyzed", true, true, false));
        assertEquals(SearchResult.PERMISSION_DENIED.getRetCode(),
                call.setIndexForm("com.example.notes", 1, forms, LAUNCHER));

        // A JSON array whose single element is a string holding a key/value object. The
        // backslashes layer Java escaping over JSON escaping.
        server.putFile("base_param_config", "[\"{\\\"key\\\":\\\"search.result.size\\\",\\\"value\\\":\\\"33\\\"}\"]");
        server.addAuthority("com.example.notes", LAUNCHER);
        // the download needs 90 MB free on the primary volume
        File volume = context.getCacheDir();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", volume, "internal", UserHandle.of(0), "mounted").setIsPrimary(true).build());
        // 100000 blocks each for total, free and available on the cache volume.
        ShadowStatFs.registerStats(volume, 100000, 100000, 100000);
        GlobalSearchManager.getInstance(context).executeDownloadFile(true, false);

        assertEquals(2, server.getRequests().size());
        // The first request body is used as the assertion message, so a failure prints it.
        assertTrue(server.getRequests().get(0), server.getRequests().get(0).contains("\"type\":9"));
        // The served value replaces the default 0 given here.
        assertEquals(33, ConfigCenter.loadConfigs().getInt("search.result.size", 0));
        // Only the shape is checked: four digits and a dash at the start.
        assertTrue(ConfigCenter.loadConfigs().getString("last.download.file.time", "-1").matches("\\d{4}-.*"));
        // Same call as before the download, now allowed through the served authority list.
        assertEquals(1, call.setIndexForm("com.example.notes", 1, forms, LAUNCHER));
    }
}
