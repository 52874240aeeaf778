/*
 * Runs a cross-device search end to end inside one process, with the peer device on the loopback
 * session bus. A peer is announced, a local text file is indexed, and the peer is asked through a
 * RemoteSearchCallback for a search, a count and two file pulls. Search and count results arrive
 * asynchronously through RemoteAnswers, which the test drains with next(), and pulled files arrive
 * through a FileReceiveCallback into a blocking queue. The steps depend on order: the peer must be
 * online before beginRemoteSearch, the file must be indexed before the search, and the peer goes
 * offline last so that removal of its downloads can be checked.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.huawei.hwddmp.deviceinfo.DeviceType;
import com.huawei.hwddmp.testing.HwddmpBus;
import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.distribute.DeviceInfo;
import com.huawei.nb.searchmanager.distribute.FileReceiveCallback;
import com.huawei.nb.searchmanager.distribute.RemoteSearchCallback;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FileIndexMigrator;
import unnamed.SearchHelper;

/**
 * Cross-device search over the loopback session bus: this process is also the peer device.
 */
@RunWith(RobolectricTestRunner.class)
public class DistributeSearchTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    /**
     * Fixed shared-storage folder that holds the file the peer sends back, in contrast to the
     * app's own database file, which is refused.
     */
    private static final File DOCUMENTS = new File("/data/media/0/Documents");

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Receives the peer's answers; each next() hands back one answer as an Object array.
     */
    private final RemoteAnswers answers = new RemoteAnswers();

    @After
    public void tearDown() throws Exception {
        // The bus is reset so that devices announced here do not carry into another test, and
        // DOCUMENTS is removed because the mkdirs() assertion below fails if the folder is left
        // over.
        HwddmpBus.reset();
        DeviceDataRule.removeStorage(DOCUMENTS);
    }

    @Test
    public void peerAnswersSearchAndCountAndSendsAFile() throws Exception {
        ISearchServiceCall call = ProgramStart.start();
        HwddmpBus.deviceOnline("peer-1", "Tablet", DeviceType.TABLET);
        // Index 0 is safe to read because the only device announced is peer-1.
        DeviceInfo peer = call.getOnlineDevices(ProgramStart.CALLER).get(0);
        assertEquals("peer-1", peer.getDeviceId());

        assertTrue(DOCUMENTS.mkdirs());
        File report = new File(DOCUMENTS, "budget.txt");
        Files.write(report.toPath(), "annual budget report".getBytes(StandardCharsets.UTF_8));
        FileIndexMigrator migrator = new FileIndexMigrator();
        migrator.setNoNeedIdle(true);
        migrator.indexFiles(context, Collections.singletonList(report.getPath()), true, true, false);

        RemoteSearchCallback remote = call.beginRemoteSearch(peer, "com.huawei.searchservice", ProgramStart.CALLER);
        assertNotNull(remote);
        remote.registerResultCallback(answers);
        // The call returns at once, and the hits come later through answers: slot 0 is 0, slot 1
        // names the answering device and slot 3 holds the hit list, whose remotePath is the file's
        // path on the peer.
        assertTrue(remote.hasFeatureWithFlags("budget", 0, 10));
        Object[] search = answers.next();
        assertEquals(0, search[0]);
        assertEquals("peer-1", search[1]);
        List<IndexData> hits = (List<IndexData>) search[3];
        assertEquals(1, hits.size());
        assertEquals(report.getPath(), hits.get(0).getAsString("remotePath"));

        // a count takes the query in its JSON form
        assertTrue(remote.isEnabled("{\"query\":{\"budget\":[\"content\"]}}"));
        // For a count, slot 2 carries the number of matches, which is 1 for the single indexed
        // report.
        Object[] count = answers.next();
        assertEquals(0, count[0]);
        assertEquals(1, count[2]);

        BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
        FileReceiveCallback callback = new FileReceiveCallback.Stub() {
            @Override
            public void onFilesReceived(String[] paths) {
                received.add(paths);
            }
        };
        // a file outside the shared storage is not sent
        File own = new File(context.getDataDir(), "databases/searchData");
        assertTrue(own.exists());
        // pullFile still returns true for the refused database file, so only the queue shows the
        // refusal; awaitIdle lets the bus settle before the second pull.
        assertTrue(call.pullFile(peer, own.getPath(), ProgramStart.CALLER, callback));
        HwddmpBus.awaitIdle(5000);
        assertTrue(call.pullFile(peer, report.getPath(), ProgramStart.CALLER, callback));
        HwddmpBus.awaitIdle(5000);
        // Waits up to 5 s for the delivery; paths[0] is the local copy of the report.
        String[] paths = received.poll(5, TimeUnit.SECONDS);
        assertEquals("annual budget report", new String(Files.readAllBytes(new File(paths[0]).toPath()),
                StandardCharsets.UTF_8));
        // The copy is stored at buildSavePath for this peer and remote path, compared in canonical
        // form.
        assertEquals(new File(SearchHelper.buildSavePath("peer-1", report.getPath())).getCanonicalPath(), paths[0]);
        // No second delivery arrives, which confirms that the own-data pull produced no callback.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));

        HwddmpBus.deviceOffline("peer-1");
        assertTrue(call.getOnlineDevices(ProgramStart.CALLER).isEmpty());
        // the device's pulled files go too, in the background
        File pulled = new File(SearchHelper.getDownloadDir(), "peer-1");
        // Deletion runs asynchronously, so the test polls up to 50 times at 50 ms, about 2.5 s in
        // total, before asserting.
        for (int i = 0; i < 50 && pulled.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(pulled.exists());
    }
}
