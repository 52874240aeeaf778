/*
 * One launcher entry labelled 微信 and the settings list are put into the intent index, then
 * searched by business type. Before each test the build controller is told the device is charging
 * with the screen off. Dictionaries are loaded, the launcher entry is added to the package
 * manager, and the index switch row is saved for user 0. PackageIndexMigrator then migrates the
 * intent index, and IntentSearchManagerFactory supplies the API that searches it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchIndexSwitch;
import com.huawei.nb.searchmanager.client.SearchIntentItem;
import com.huawei.nb.searchmanager.service.SearchServiceConfig;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The intent bank: launcher apps and the settings list migrated into it, found by name, by pinyin
 * and by its abbreviation.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentSearchTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Sets the charging and screen state that the build controller sees before any migration
        // runs.
        IndexBuildController.getInstance(context).setCharging(true);
        IndexBuildController.getInstance(context).setScreenOn(false);
    }

    private static void switchOn() {
        // Turns the index switch on for user 0 by inserting the row directly into the database.
        SearchIndexSwitch indexSwitch = new SearchIndexSwitch();
        indexSwitch.setUserId(0);
        indexSwitch.setSwitchOn(true);
        DatabaseProxy.getInstance().insertAll(Collections.singletonList(indexSwitch), SearchIndexSwitch.class);
    }

    @Test
    public void intentsAreMigratedAndFoundByNameAndPinyin() {
        new SearchServiceConfig(context).loadAllDictionaries();
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.chat";
        app.activityInfo.name = "com.example.chat.Main";
        app.nonLocalizedLabel = "微信";
        // The entry is registered under the MAIN and LAUNCHER intent, the query used to list
        // launcher apps.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        switchOn();
        // With the switch on, migrate must report 1 for the intent index.
        assertEquals(1, new PackageIndexMigrator(context).migrate(false, "intent"));
        IntentSearchApi intents = IntentSearchManagerFactory.create("intent");
        for (String query : new String[] {"微信", "weixin", "wx"}) {
            // Business type 0 holds launcher apps; each of the three queries must return exactly
            // the one chat app.
            List<SearchIntentItem> items = intents.searchIntents("intent", query, new String[] {"name"}, "0");
            assertEquals(query, 1, items.size());
            assertEquals("微信", items.get(0).getName());
        }
        // the settings list is business type 2
        assertEquals("WLAN", intents.searchIntents("intent", "wlan", new String[] {"name"}, "2").get(0).getName());
        // an unknown business type finds nothing
        assertNull(intents.searchIntents("intent", "weixin", new String[] {"name"}, "5"));
    }
}
