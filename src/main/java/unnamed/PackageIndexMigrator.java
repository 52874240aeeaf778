/*
 * Migrates the search index of one named package. migrate reads all SearchIndexSwitch rows and
 * runs the step for that package. Only when that step returns 1 does it retry
 * updateIndexDirectory. Return codes pass straight through, so callers see either the step's
 * result or the last update result.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchIndexSwitch;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.List;

public class PackageIndexMigrator extends MigrateIndexService {
    public PackageIndexMigrator(Context context) {
        super(context);
    }

    public int migrate(boolean isProduct, String packageName) {
        List<SearchIndexSwitch> list =
                DatabaseProxy.getInstance()
                        .queryList(
                                new QueryBuilder(SearchIndexSwitch.class.getSimpleName()),
                                SearchIndexSwitch.class);
        // With no switch rows nothing is migrated, yet 1 is returned. An unknown package name
        // returns 0 instead.
        if (list.isEmpty()) {
            DSLog.et("MigrateIndex", "SearchIndexSwitch is empty, not migrate.");
            return 1;
        }

        int ifSwitchRebuildIndex;
        switch (packageName) {
            case "notepad":
                ifSwitchRebuildIndex = migrateNotepad(isProduct, list);
                break;
            case "calendar":
                ifSwitchRebuildIndex = migrateCalendar(isProduct, list);
                break;
            case "message":
                // Unlike the other cases, the message case does not use the switch rows.
                ifSwitchRebuildIndex = migrateRebuildIndex(isProduct);
                break;
            case "file":
                ifSwitchRebuildIndex = migrateFile(isProduct, list);
                break;
            case "email":
                ifSwitchRebuildIndex = migrateEmail(isProduct, list);
                break;
            case "intent":
                ifSwitchRebuildIndex = migrateIntent(list, isProduct);
                break;
            default:
                DSLog.et("MigrateIndex", "not support to migrate pkgName:", packageName);
                return 0;
        }
        return migrateByContentResolver(packageName, ifSwitchRebuildIndex);
    }

    private int migrateByContentResolver(String packageName, int ifSwitchRebuildIndex) {
        // Any step result other than 1 skips the update and is returned unchanged.
        if (ifSwitchRebuildIndex != 1) {
            return ifSwitchRebuildIndex;
        }
        DSLog.it("MigrateIndex", "Gracefully migrate index starts: " + packageName);
        // Allows up to three attempts, with a five-second sleep after each failed one, including
        // the third. A full failure therefore takes about 15 seconds and returns the third
        // attempt's result.
        int limit = 3;
        int count = 0;
        long interval = 5000L;
        while (count++ < limit) {
            try {
                ifSwitchRebuildIndex = updateIndexDirectory(packageName);
                if (ifSwitchRebuildIndex == 1) {
                    DSLog.it("MigrateIndex", "Gracefully migrate index success: " + packageName);
                    return ifSwitchRebuildIndex;
                }
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // On interrupt, the result of the most recent attempt is returned without further
                // tries.
                DSLog.et("MigrateIndex", "Gracefully migrate index InterruptedException: " + packageName);
                return ifSwitchRebuildIndex;
            }
        }
        DSLog.et("MigrateIndex", "Gracefully migrate index failed: " + packageName);
        return ifSwitchRebuildIndex;
    }
}
