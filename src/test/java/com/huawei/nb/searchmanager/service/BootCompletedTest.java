/*
 * Checks that storage work requested while the user is locked waits for a boot-completed broadcast
 * from the system and is then replayed. A Download directory and a primary emulated volume stand
 * for the storage. Before the replay, a file written there is not found. After it, the mount's
 * migration flags are set and a newly written file becomes searchable.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.storage.StorageManager;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchMultiUserConfig;
import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import unnamed.QueryBuilder;
import unnamed.SearchSwitchManager;

/**
 * Storage events that arrive before the user unlocks wait for the boot to complete; then the
 * storage is watched and its new files indexed.
 */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedTest {
    /**
     * The directory is created by the case and removed in tearDown through
     * DeviceDataRule.removeStorage.
     */
    private static final File DOWNLOADS = new File("/data/media/0/Download");

    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        DeviceDataRule.removeStorage(DOWNLOADS);
    }

    private static void write(String name) throws Exception {
        // A one-byte file; the case looks it up only by words of its name.
        Files.write(new File(DOWNLOADS, name).toPath(), new byte[] {'x'});
    }

    @Test
    public void bootReplaysWhatWaitedForTheUnlock() throws Exception {
        assertTrue(DOWNLOADS.mkdirs());
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "emulated;0", new File("/storage/emulated/0"), "internal", UserHandle.of(0), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
        // The user is locked, so the mount that switchOn starts has to wait.
        shadowOf(context.getSystemService(UserManager.class)).setUserUnlocked(false);
        ISearchServiceCall call = ProgramStart.start();
        // switched on, the service mounts the storage: before the unlock that waits
        ProgramStart.switchOn(call);
        // a boot broadcast that an app sends is not the system's
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the app's broadcast, and the sleep leaves time for any
        // work it might wrongly start.
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ProgramStart.startServices();
        // The switch task is still running, held back by the lock.
        assertTrue(SearchSwitchManager.getInstance().isTaskRunning());
        write("packing list.txt");
        // Time for any indexing to happen; the name must still be absent because nothing watches
        // the storage yet.
        Thread.sleep(1500);
        assertNull(ObservedFilesTest.names(call, "packing"));

        shadowOf(context.getSystemService(UserManager.class)).setUserUnlocked(true);
        // The unlock comes first, then a boot broadcast that fromSystem sends as the system,
        // unlike the app broadcast above.
        ObservedFilesTest.fromSystem(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // ProgramStart.await polls until the held-back task finishes.
        assertTrue(ProgramStart.await(() -> !SearchSwitchManager.getInstance().isTaskRunning()));
        // the mount migrated the messages and the files; the intents wait for an idle device
        SearchMultiUserConfig migrated = (SearchMultiUserConfig) DatabaseProxy.getInstance().queryList(
                new QueryBuilder(SearchMultiUserConfig.class.getSimpleName()), SearchMultiUserConfig.class).get(0);
        assertTrue(migrated.getDbIndexFinished() && migrated.getFileIndexFinished());
        assertFalse(migrated.getIntentIdleFinished());
        write("boarding pass.txt");
        // A file written after the replay is found through the storage watch; awaitNames polls
        // until it appears.
        ObservedFilesTest.awaitNames(call, "boarding", List.of("boarding pass.txt"));
    }
}
