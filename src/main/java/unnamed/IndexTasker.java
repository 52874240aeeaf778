/*
 * Fetches queued index tasks from the database into a per-type cache and runs each one on a
 * SearchEngine, choosing the operation by the task's type code. reloadCache fills the cache that
 * createCache makes. executeTask runs one SearchTaskItem and passes its result code to
 * handleResult, which drops the task from the statistics repository and reports failed index
 * migrations as runtime faults. reportStatistic reads the startTime field set by executeTask, so
 * its cost means something only when it is called after executeTask for the same item.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.database.bean.DataBaseObject;
import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.searchmanager.searchengine.service.SearchEngine;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.List;
import java.util.Locale;

/**
 * Index task processing
 */
public abstract class IndexTasker {
    /**
     * Created once, by the first reloadCache call; later calls with another type reuse it.
     */
    protected CacheManager taskCache;

    protected int taskType = 0;
    private RemoteIndexServiceGuarder remoteGuarder = null;
    private StatisticianGuarder indexGuarder = null;
    protected IndexTaskRepository statistics = new IndexTaskRepository();

    private SearchEngine searchEngine;
    private long startTime;

    IndexTasker(Context context) {
        searchEngine = new SearchEngine(context);
    }

    void reloadCache(int type) {
        // This local shadows the startTime field, so a reload does not disturb the timing that
        // reportStatistic reads.
        long startTime = System.currentTimeMillis();
        if (taskCache == null) {
            taskCache = createCache(type);
        }

        // Only an empty cache is refilled; the fetch size is the room left under the maximum.
        if (taskCache.isEmpty()) {
            int limitFetchSize = taskCache.getMaxSize() - taskCache.getSize();
            if (limitFetchSize <= 0) {
                DSLog.et("IndexTasker",
                    "limitFetchSize: %s, getMaxCacheSize(): %s, getCacheSize(): %s.",
                    limitFetchSize, taskCache.getMaxSize(), taskCache.getSize());
                return;
            }

            // reload cache
            List<DataBaseObject> indexTaskItemList =
                taskCache.queryTasks(SearchTaskItem.class, type, limitFetchSize);
            // A null or empty result leaves the cache empty and returns without error.
            if (indexTaskItemList == null || indexTaskItemList.size() == 0) {
                DSLog.it("IndexTasker", "checkAndReloadCache end, indexTaskItemList is empty");
                return;
            }

            for (DataBaseObject obj : indexTaskItemList) {
                if (obj instanceof SearchTaskItem) {
                    SearchTaskItem searchTaskItem = (SearchTaskItem) obj;
                    // Each fetched item is queued, for execute() to take.
                    taskCache.getCache().offer(searchTaskItem);
                } else {
                    // Objects of other classes are logged and skipped, so the queue may get fewer
                    // items than the list holds.
                    DSLog.et("IndexTasker", "a retrieved DataBaseObject is not instanceof SearchTaskItem");
                }
            }
            DSLog.it("IndexTasker",
                "checkAndReloadCache end, indexTaskItemType: %s, indexTaskItemList size:%s, cost:%s",
                type, indexTaskItemList.size(), System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Maps a task type code to its cache kind; 0 and every code not listed, such as 5, get
     * DB_TASK_CACHE. The grouping differs from executeTask's: type 15 has its own cache yet runs
     * the same buildAsyncIndex call as 0, 1, 12 and 16.
     */
    CacheManager createCache(int type) {
        switch (type) {
            case 2:
                return new CacheManager(TaskCacheType.FILE_IDLE_TASK_CACHE);
            case 1:
            case 12:
            case 14:
            case 17:
                return new CacheManager(TaskCacheType.FILE_TASK_CACHE);
            case 6:
            case 7:
            case 9:
            case 10:
                return new CacheManager(TaskCacheType.INDEX_MIGRATE_TASK_CACHE);
            case 15:
                return new CacheManager(TaskCacheType.DELAYED_FILE_TASK_CACHE);
            case 0:
            default:
                return new CacheManager(TaskCacheType.DB_TASK_CACHE);
        }
    }

    void executeTask(SearchTaskItem searchTaskItem) {
        // Stored in the field so reportStatistic can measure this task's cost.
        startTime = System.currentTimeMillis();

        int type = searchTaskItem.getType();
        // The first-time flag is only passed on, as the slice flag of the migration calls for
        // types 6, 10 and 11.
        boolean isWithSlice = searchTaskItem.getIsFirstTime();

        // Type 18 runs without turning on the indexing flag; every other type sets it before
        // running.
        if (type != 18) {
            SearchSwitchManager.getInstance().setIndexing(true);
        }
        // result: 1 success, 0 failure, 2 aborted
        int result;
        switch (type) {
            case 0:
            case 1:
            case 12:
            case 15:
            case 16:
                result = searchEngine.buildAsyncIndex(searchTaskItem);
                break;
            case 2:
                result = searchEngine.deleteIndexTasksByType2();
                break;
            case 4:
                result = searchEngine.insertPoissonIndexTask();
                break;
            case 5:
                result = searchEngine.deleteThirdAppIndex(searchTaskItem);
                break;
            case 6:
                result = searchEngine.migrateIndex(3, isWithSlice, new String[] {});
                break;
            case 7:
                // Type 7 runs several steps and sets success itself: it clears the user's modules,
                // removes that user's statistics entries, then sets three migrate statuses to
                // false.
                int currentUser = searchTaskItem.getUserId();
                searchEngine.clearAllModules(currentUser);
                statistics.removeByField("userId", currentUser);
                IndexUtils.updateMigrateIndexStatus(currentUser, 2, false);
                IndexUtils.updateMigrateIndexStatus(currentUser, 0, false);
                IndexUtils.updateMigrateIndexStatus(currentUser, 1, false);
                result = 1;
                break;
            case 8:
                result = searchEngine.bootCompleted();
                break;
            case 9:
                // Type 9 sets success itself after removing the task ids.
                searchEngine.removeIndexTask(searchTaskItem.getIds());
                result = 1;
                break;
            case 10:
                result = searchEngine.migrateIndex(2, isWithSlice, new String[] {});
                break;
            case 11:
                // Version 0 takes the plain package migration; any other version goes through
                // migrateWithGuard with that version.
                if (searchTaskItem.getVersion() == 0) {
                    result = searchEngine.migratePkgNameIndex(isWithSlice, searchTaskItem.getPkgName());
                } else {
                    result = searchEngine.migrateWithGuard(isWithSlice, searchTaskItem.getPkgName(),
                        searchTaskItem.getVersion());
                }
                break;
            case 13:
                result = searchEngine.runDirectoryPriority();
                break;
            case 14:
                result = searchEngine.runAllDiskScan();
                break;
            case 17:
                result = searchEngine.runFileIndexUpdate();
                break;
            case 18:
                result = searchEngine.clearCacheFileTask();
                break;
            default:
                // Unlisted types, such as 3, do no work and count as success.
                result = 1;
                break;
        }

        handleResult(searchTaskItem, type, result);

        DSLog.it(true, "IndexTasker",
            "doIndexTaskerAction end, indexTaskerType:%s, result:%s, cost:%s",
            new Object[] {type, result, System.currentTimeMillis() - startTime});
    }

    private void handleResult(SearchTaskItem searchTaskItem, int type, int result) {
        // The task leaves the statistics repository first, whatever the result, so failed and
        // aborted tasks are removed too.
        statistics.removeTaskById(searchTaskItem);
        if (result == 2) {
            DSLog.et("IndexTasker",
                "doIndexTaskerAction aborted. IndexTaskerItemType: %s", type);
        }

        if (result == 0) {
            DSLog.et("IndexTasker",
                "Failed to execute doIndexTaskerAction method. IndexTaskerItemType: %s", type);
            // Only a type 6 failure is reported as a fault; other failed types are only logged.
            if (type == 6) {
                // record dfx errorcode fail to migrate index database
                String errMsg = String.format(Locale.ENGLISH,
                        "Failed to migrate index database, errMsg: index task databaseName: %s",
                        searchTaskItem.getPkgName());
                DSLog.ket("IndexTasker", errMsg);
                // The fault summary joins the first, third and fourth arguments, here
                // RemoteIndexSearchService, IndexCreateFailed and BuildIndexFail plus the package
                // name. Repeated failures for one package within 12 hours are therefore reported
                // once.
                RuntimeFault.report("RemoteIndexSearchService",
                        "doIndexTaskerAction",
                        "IndexCreateFailed",
                        "BuildIndexFail: " + searchTaskItem.getPkgName(),
                        errMsg);
            }
        }
    }

    /**
     * Statistic and report
     *
     * @param searchTaskItem searchTaskItem
     */
    public void reportStatistic(SearchTaskItem searchTaskItem) {
        long reportStartTime = System.currentTimeMillis();
        // Cost spans from the start of the latest executeTask to now, cast to int milliseconds.
        int costTime = (int) (System.currentTimeMillis() - startTime);
        indexGuarder = ServiceHolder.getStatisticianGuarder();

        if (indexGuarder == null) {
            DSLog.et("IndexTasker", "indexServiceGuarder is null");
            return;
        }
        IndexSearchStatistician statistician = indexGuarder.getSearchStatistician();
        // Search statistics are recorded before the remote guarder is checked, so they are kept
        // even when that guarder is null.
        if (statistician != null) {
            statistician.recordSearch(1,
                    searchTaskItem.getPkgName(), searchTaskItem.getOp(), costTime);
        }
        remoteGuarder = ServiceHolder.getRemoteIndexServiceGuarder();
        if (remoteGuarder == null) {
            DSLog.et("IndexTasker", "remoteIndexServiceGuarder is null");
            return;
        }
        IndexROMMonitor monitor = remoteGuarder.getRomMonitor();
        if (monitor != null) {
            monitor.onDatabaseOperation(searchTaskItem.getOp(), searchTaskItem.getIds(),
                searchTaskItem.getType());
        }
        DSLog.it("IndexTasker", "statistic end, indexTaskItemType:%s, cost:%s",
            searchTaskItem.getType(), System.currentTimeMillis() - reportStartTime);
    }
}
