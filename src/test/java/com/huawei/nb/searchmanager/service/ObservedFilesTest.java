package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.model.Recommendation;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import unnamed.SearchSwitchManager;

/**
 * A directory the search app asks to observe: its files follow into the file index as they are
 * created, changed and deleted, until it is no longer observed; the storage's unmount and mount
 * stop and restart the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservedFilesTest {
    private static final String FILES = "com.huawei.searchservice";

    private static final File STORAGE = new File("/storage/emulated/0");

    /** Deep enough to be observed on its own: seven levels. */
    private static final File DIR = new File(STORAGE, "Documents/work/notes/2026");

    /** The same folder where the storage keeps it, which the service watches. */
    private static final File MEDIA_DIR = new File("/data/media/0/Documents/work/notes/2026");

    private static final List<String> FIELDS = List.of("suggest_text_1", "content");

    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private ISearchServiceCall call;

    @After
    public void tearDown() throws Exception {
        // Removes both views of Documents so no file outlives the test.
        DeviceDataRule.removeStorage(new File(STORAGE, "Documents"), new File("/data/media/0/Documents"));
    }

    private List<String> names(String word) throws Exception {
        return names(call, word);
    }

    /** The names of the files found, in order; null for none. */
    static List<String> names(ISearchServiceCall call, String word) throws Exception {
        List<String> names = AttributeIndexTest.column(call.executeSearch(FILES, word, FIELDS, null,
                ProgramStart.CALLER), "suggest_text_1");
        // Null means no hits and is returned as is. Sorting makes the result independent of hit
        // order.
        if (names != null) {
            Collections.sort(names);
        }
        return names;
    }

    private void awaitNames(String word, List<String> expected) throws Exception {
        awaitNames(call, word, expected);
    }

    static void awaitNames(ISearchServiceCall call, String word, List<String> expected) throws Exception {
        // A failing search counts as not yet. On timeout, the assertion below reports the names
        // actually found.
        ProgramStart.await(() -> {
            try {
                return expected.equals(names(call, word));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(expected, names(call, word));
    }

    private static File write(String name, String text) throws Exception {
        // Files go under the media path the service watches, not under DIR.
        File file = new File(MEDIA_DIR, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The system's broadcast of the primary storage's state; without its file: data, as Robolectric
     * registers the manifest's filter without its data scheme.
     */
    private void storage(String action, StorageVolume volume) throws Exception {
        fromSystem(new Intent(action).putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, volume));
        Thread.sleep(1000);
    }

    /** A broadcast the system sends, and the services it starts. */
    static void fromSystem(Intent intent) throws Exception {
        // Uid 1000 is the system uid, so the broadcast passes as the system's. It is reset
        // afterwards so later calls are not seen as system calls.
        ShadowBinder.setCallingUid(1000);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Delivers the broadcast; the services its receiver started are run once the sleep is
        // over.
        ShadowLooper.idleMainLooper();
        ShadowBinder.reset();
        Thread.sleep(500);
        ProgramStart.startServices();
    }

    @Test
    public void observedFilesFollowIntoTheFileIndex() throws Exception {
        // Both paths must be created. && skips MEDIA_DIR if DIR fails, and the assertion fails.
        assertTrue(DIR.mkdirs() && MEDIA_DIR.mkdirs());
        // A mounted, primary, emulated volume of user 0, so it counts as the shared storage.
        StorageVolume volume = new StorageVolumeBuilder("emulated;0", STORAGE, "internal", UserHandle.of(0),
                "mounted").setIsPrimary(true).setIsEmulated(true).build();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(volume);
        call = ProgramStart.start();
        ProgramStart.switchOn(call);
        // switched on, the service mounts the storage and migrates what it holds
        ProgramStart.await(() -> !SearchSwitchManager.getInstance().isTaskRunning());
        // a folder outside the shared storage is refused
        assertEquals(List.of("/tmp"), call.addFileObserveDirectories(FILES, List.of(DIR.getPath(), "/tmp"),
                ProgramStart.CALLER));
        // Gives the watch time to start before the first file is written.
        Thread.sleep(500);

        File agenda = write("meeting agenda.txt", "monday");
        File budget = write("meeting budget.txt", "tuesday");
        awaitNames("meeting", List.of("meeting agenda.txt", "meeting budget.txt"));
        // the files of a type form a group
        ISearchSession session = call.beginSearch("defaultGroup", FILES, ProgramStart.CALLER);
        List<Recommendation> types = session.groupSearch(
                "{\"query\":{\"txt\":[\"type\"]},\"groupFieldList\":[\"type\"]}", 10);
        call.endSearch("defaultGroup", FILES, session, ProgramStart.CALLER);
        // Both .txt files fall into one group with a count of 2.
        assertEquals(1, types.size());
        assertEquals("txt", types.get(0).getValue());
        assertEquals(2, types.get(0).getCount());

        // A rename drops the old name from the index and adds the new one.
        assertTrue(agenda.renameTo(new File(MEDIA_DIR, "meeting minutes.txt")));
        awaitNames("minutes", List.of("meeting minutes.txt"));
        assertNull(names("agenda"));
        assertTrue(budget.delete());
        awaitNames("meeting", List.of("meeting minutes.txt"));

        // unmounted, the storage is not watched; mounted again, what it holds is indexed
        storage(Intent.ACTION_MEDIA_UNMOUNTED, volume);
        write("travel plan.txt", "friday");
        // Waits well past the usual indexing delay, so a missing hit means the file was not
        // watched.
        Thread.sleep(1500);
        assertNull(names("travel"));
        storage(Intent.ACTION_MEDIA_MOUNTED, volume);
        awaitNames("travel", List.of("travel plan.txt"));

        // An empty list means no directory was refused.
        assertTrue(call.deleteFileObserveDirectories(FILES, List.of(DIR.getPath()), ProgramStart.CALLER).isEmpty());
        Thread.sleep(500);
        write("hotel booking.txt", "saturday");
        Thread.sleep(1500);
        assertNull(names("hotel"));
    }
}
