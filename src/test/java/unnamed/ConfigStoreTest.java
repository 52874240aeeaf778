/*
 * Checks two config stores. A value set through ConfigCenter is still read back after reset, and
 * it stays out of ConfigManager. Once a SearchServiceReceiver is registered, a change made through
 * ConfigCenter reaches ConfigManager after the main looper runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.huawei.nb.searchmanager.observer.receiver.SearchServiceReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    @Test
    public void storedValueSurvivesAReloadAndTheOtherProcessIsToldToReload() {
        Application app = RuntimeEnvironment.getApplication();
        // The app gets the receiver permission before anything is written, since the second half
        // of the test expects the reload notice to reach the receiver.
        shadowOf(app).grantPermissions("com.huawei.searchservice.permission.SEARCH_SERVICE_RECEIVER");
        ConfigCenter.loadConfigs().setConfig("index.download.interval.day", 9);
        // reset drops what is held in memory, so the next read must come from the stored value.
        ConfigCenter.loadConfigs().reset();
        assertEquals(9, ConfigCenter.loadConfigs().getInt("index.download.interval.day", 1));
        // a value of the remote process stays out of the local one
        assertEquals(1, ConfigManager.loadConfigs().getInt("index.download.interval.day", 1));

        new SearchServiceReceiver(app).register();
        // Reads the key once before the change, so the assertion below shows a reload and not a
        // first load.
        ConfigManager.loadConfigs().getLong("last.download.file.time", 0L);
        ConfigCenter.loadConfigs().setConfig("last.download.file.time", 1234L);
        // Runs the main-looper work queued by the change before the value is read back.
        ShadowLooper.idleMainLooper();
        assertEquals(1234L, ConfigManager.loadConfigs().getLong("last.download.file.time", 0L));
    }
}
