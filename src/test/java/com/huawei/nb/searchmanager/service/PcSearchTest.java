package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import standin.pc.PcPeerStandIn;
import unnamed.SearchHelper;

/**
 * Cross-device search with a PC: its JSON requests and answers, and a file the PC pushes back.
 */
@RunWith(RobolectricTestRunner.class)
public class PcSearchTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private final RemoteAnswers answers = new RemoteAnswers();

    @After
    public void tearDown() {
        HwddmpBus.reset();
    }

    private List<IndexData> search(RemoteSearchCallback remote, String keywords) throws Exception {
        // Sends the keyword search, then takes the next answer: an array of a status 0, the device
        // id pc-1, a value 1 and the result list, in that order.
        assertTrue(remote.hasFeatureWithFlags(keywords, 0, 10));
        Object[] answer = answers.next();
        assertEquals(0, answer[0]);
        assertEquals("pc-1", answer[1]);
        assertEquals(1, answer[2]);
        // The answer comes as an Object array, so the result list needs an unchecked cast.
        return (List<IndexData>) answer[3];
    }

    @Test
    public void pcAnswersDocumentAndPictureSearchesAndPushesAFile() throws Exception {
        ISearchServiceCall call = ProgramStart.start();
        File shared = new File(context.getCacheDir(), "pc");
        shared.mkdirs();
        File plan = new File(shared, "budget plan.docx");
        Files.write(plan.toPath(), "plan".getBytes(StandardCharsets.UTF_8));
        File photo = new File(shared, "beach.jpg");
        byte[] pixels = {1, 2, 3, 4};
        Files.write(photo.toPath(), pixels);
        // The peer is registered before it comes online, so the device that getOnlineDevices lists
        // can answer; the first device listed is taken as the PC.
        HwddmpBus.setPeer("pc-1", new PcPeerStandIn(shared));
        HwddmpBus.deviceOnline("pc-1", "Desk", DeviceType.PC);
        DeviceInfo pc = call.getOnlineDevices(ProgramStart.CALLER).get(0);

        RemoteSearchCallback remote = call.beginRemoteSearch(pc, "com.huawei.searchservice", ProgramStart.CALLER);
        assertNotNull(remote);
        remote.registerResultCallback(answers);
        IndexData doc = search(remote, "budget").get(0);
        assertEquals(plan.getPath(), doc.getAsString("remotePath"));
        // _data is the local path where a pulled copy of the file would be saved.
        assertEquals(SearchHelper.buildSavePath("pc-1", plan.getPath()), doc.getAsString("_data"));

        // a gallery search answers pictures with their thumbnails
        call.beginRemoteSearch(pc, "com.huawei.photos", ProgramStart.CALLER);
        IndexData picture = search(remote, "beach").get(0);
        assertEquals(photo.getPath(), picture.getAsString("remotePath"));
        // The thumbnail file holds exactly the picture's four bytes.
        assertArrayEquals(pixels, Files.readAllBytes(new File(picture.getAsString("thumbnailPath")).toPath()));

        BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
        // pullFile returns true once it accepts the request; the file arrives later through
        // onFilesReceived, so the test waits up to ten seconds on the queue.
        assertTrue(call.pullFile(pc, plan.getPath(), ProgramStart.CALLER, new FileReceiveCallback.Stub() {
            @Override
            public void onFilesReceived(String[] paths) {
                received.add(paths);
            }
        }));
        String[] paths = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(paths);
        // The first received path is the canonical form of the derived save path, and its content
        // equals the original "plan".
        assertEquals(new File(SearchHelper.buildSavePath("pc-1", plan.getPath())).getCanonicalPath(), paths[0]);
        assertEquals("plan", new String(Files.readAllBytes(new File(paths[0]).toPath()), StandardCharsets.UTF_8));
    }
}
