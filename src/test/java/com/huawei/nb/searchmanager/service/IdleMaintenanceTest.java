package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ConfigManager;

/**
 * Idle maintenance: with the screen off on a charging battery the idle alarms are armed, and
 * each one that fires runs its task.
 */
@RunWith(RobolectricTestRunner.class)
public class IdleMaintenanceTest {
    /**
     * Every idle alarm's action starts with this prefix. armed() strips it, and fire() adds it
     * back.
     */
    private static final String PREFIX = "com.huawei.nb.search.";

    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private Set<String> armed() {
        Set<String> actions = new TreeSet<>();
        alarms.getScheduledAlarms().forEach(alarm -> actions.add(
                shadowOf(alarm.operation).getSavedIntent().getAction().replace(PREFIX, "")));
        return actions;
    }

    /**
     * Fires only the first alarm with the action, then idles the main looper so its broadcast is
     * handled before returning.
     */
    private void fire(String action) {
        alarms.getScheduledAlarms().stream()
                .filter(alarm -> (PREFIX + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                .findFirst().ifPresent(alarms::fireAlarm);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void idleAlarmsRunTheirTasks() throws Exception {
        // the cache folder is the build's own, never the machine's temp folder
        File cache = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // The clearing task below must delete these temp files. Checking the folder first means a
        // wrong temp folder fails before any file is made.
        assertEquals(new File("target/tmp").getCanonicalFile(), cache);
        File first = Files.createTempFile("search", ".cache").toFile();
        File second = Files.createTempFile("search", ".cache").toFile();

        ISearchServiceCall call = ProgramStart.start();
        ProgramStart.switchOn(call);
        ProgramStart.idleDevice();
        // All six idle alarms must be armed before any is fired.
        assertTrue(ProgramStart.await(() -> armed().size() == 6));
        assertEquals(new TreeSet<>(Set.of("triggeridle", "intentidle", "fulldisk.file", "index.migration.idle",
                "hiai.update.all.idle", "fusion.search.clear.cache.file.idle")), armed());

        // an index run first, then the cache is cleared
        fire("fulldisk.file");
        fire("index.migration.idle");
        assertTrue(ProgramStart.await(
                () -> !"-1".equals(ConfigManager.loadConfigs().getString("last.sync.index.time", "-1"))));
        // the clearing waits for a moment when nothing holds the index process: its link is let
        // go two seconds after the last call
        Thread.sleep(2500);
        fire("fusion.search.clear.cache.file.idle");
        assertTrue(ProgramStart.await(() -> !first.exists() && !second.exists()));

        // with the screen on the alarms are cancelled, and a late one does nothing
        File third = Files.createTempFile("search", ".cache").toFile();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(ProgramStart.await(() -> armed().isEmpty()));
        // The action is sent straight to the app after the alarms are cancelled. After 1000 ms the
        // third file must still exist.
        app.sendBroadcast(new Intent(PREFIX + "fusion.search.clear.cache.file.idle").setPackage(app.getPackageName()));
        Thread.sleep(1000);
        assertTrue(third.exists());
    }
}
