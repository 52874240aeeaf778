/*
 * Periodically checks the task table and the on-disk search indexes and repairs what it finds,
 * running every check on the guarder's handler. start enables the monitor and its
 * FailedIndexTaskExecutor and posts an immediate runCheck; each runCheck ends by posting itself
 * again refreshMinute minutes later, so the loop goes on until stop clears enabled. A run ends
 * early and waits a full period when the index executor is busy, when failed tasks exist, or when
 * leftover temporary index directories exist; only a run past those reaches the damaged-index
 * check and the message-index clearing. checkFailedTasks is a separate entry point that runs the
 * recovery steps directly, guarded against overlapping calls.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IndexDataMonitor {
    private final Object lock = new Object();
    /**
     * Minutes between checks; zero or less disables both the immediate and the periodic check.
     */
    private final int refreshMinute;
    private final IndexServiceGuarder scheduler;
    private final FailedIndexTaskExecutor failedTaskExecutor;
    private final Context context;
    /**
     * Read only when scheduling; once false, a runCheck already posted still does its work but
     * does not post another.
     */
    private boolean enabled = false;
    private boolean checking = false;
    /**
     * Starts at construction time, so the first message-index clear can only happen a day or more
     * after the monitor was created.
     */
    private String lastClearSmsIndexTime = TimeUtils.currentTimestamp();

    public IndexDataMonitor(IndexServiceGuarder scheduler, int refreshMinute) {
        this.scheduler = scheduler;
        this.refreshMinute = refreshMinute;
        context = ServiceHolder.getContext();
        failedTaskExecutor = new FailedIndexTaskExecutor(context, scheduler);
    }

    public void start() {
        enabled = true;
        DSLog.it("IndexDataMonitor", "Index data monitor is enabled, refreshMinute: %s Minute.",
            refreshMinute);
        failedTaskExecutor.enable();
        scheduleNow();
    }

    public void stop() {
        enabled = false;
        failedTaskExecutor.disable();
    }

    /**
     * Unlike runCheck, this does not wait for the index executor to be idle, runs
     * reprocessFailedTasks on the calling thread, and queries without a type filter, so any row,
     * even type 15, triggers reprocessing, which then applies its own filter.
     */
    public void checkFailedTasks() {
        synchronized (lock) {
            if (checking) {
                DSLog.it("IndexDataMonitor", "has checked failed task, return.");
                return;
            }
            // Set under the lock so a concurrent caller sees it and returns at once instead of
            // running the checks twice.
            checking = true;
        }
        DSLog.it("IndexDataMonitor", "check failed task start.");
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        QueryBuilder queryCondition = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        List<SearchTaskItem> searchTaskList = databaseProxy.queryList(queryCondition,
            SearchTaskItem.class);
        if (!searchTaskList.isEmpty()) {
            DSLog.it("IndexDataMonitor", "found failed task.");
            failedTaskExecutor.reprocessFailedTasks();
        }
        DSLog.it("IndexDataMonitor", "check failed TmpIndexData start.");
        checkTmpIndexData();
        DSLog.it("IndexDataMonitor", "check failed IndexData start.");
        checkIndexData();
        synchronized (lock) {
            checking = false;
        }
    }

    // 定时检查索引数据任务
    private void scheduleRefresh() {
        if (!enabled || refreshMinute <= 0) {
            DSLog.it("IndexDataMonitor", "is stopped or refreshMinute <= 0.");
            return;
        }
        if (scheduler != null) {
            // The long multiplier keeps the minutes-to-milliseconds conversion out of int range;
            // for example 360 minutes becomes 21,600,000 ms.
            scheduler.postDelayed(this::runCheck, refreshMinute * 60000L);
        }
    }

    // 立即检查索引数据任务
    private void scheduleNow() {
        if (!enabled || refreshMinute <= 0) {
            DSLog.it("IndexDataMonitor", "is stopped or refreshMinute <= 0.");
            return;
        }
        if (scheduler != null) {
            // Posted so start returns at once and the first check runs on the handler thread.
            scheduler.post(this::runCheck);
        }
    }

    private void runCheck() {
        boolean checkResult;

        // 1. 判断是否可以开始执行任务
        checkResult = isIndexServiceReady();
        // A busy executor skips every step this round and retries after a full period.
        if (!checkResult) {
            scheduleRefresh();
            return;
        }

        // 2. 检查是否有异常任务，如果有需要立即重新拉起执行
        DSLog.it("IndexDataMonitor", "checkIndexTask start.");
        checkResult = hasFailedIndexTask();
        // True only means failed rows exist and validate was asked to rerun them; the remaining
        // checks wait for the next period.
        if (checkResult) {
            scheduleRefresh();
            return;
        }

        // 3. 检查是否有异常索引重建任务，如果有需要立即重新拉起执行
        DSLog.it("IndexDataMonitor", "checkTmpIndexData start.");
        // Leftover temporary directories are treated as abnormal rebuilds; their migrations are
        // requested and the remaining checks deferred.
        checkResult = checkTmpIndexData();
        if (checkResult) {
            scheduleRefresh();
            return;
        }

        // 4. 检查全局索引知识数据是否损坏需要重建
        DSLog.it("IndexDataMonitor", "checkIndexData start.");
        checkIndexData();

        // 5. 检查短信内容索引是否需要清空
        checkSmsIndex();

        // 6. 挂定时任务，周期性的检查索引数据
        scheduleRefresh();
    }

    private void checkSmsIndex() {
        String currentTime = TimeUtils.currentTimestamp();
        int dayCount = 0;

        try {
            // If either timestamp cannot be parsed, dayCount stays 0, so nothing is cleared and
            // lastClearSmsIndexTime keeps its value.
            dayCount = TimeUtils.daysBetween(lastClearSmsIndexTime, currentTime);
        } catch (ParseException exception) {
            DSLog.et("IndexDataMonitor",
                "checkSmsIndex ParseException! lastClearSmsIndexTime: %s, currentTime: %s, errMsg:",
                lastClearSmsIndexTime, currentTime, exception.getMessage());
        }
        // Once daysBetween reports at least one day, the reference time moves to now before
        // clearing, so the next clear waits for another day from this point.
        if (dayCount > 0) {
            lastClearSmsIndexTime = currentTime;
            clearSmsIndex();
        }
    }

    // 定时清除所有短信内容索引数据
    private void clearSmsIndex() {
        SearchSwitchManager searchSwitchManager = SearchSwitchManager.getInstance();
        // The whole "message" index is deleted only when the permission check passes for all
        // users; otherwise nothing is deleted, yet lastClearSmsIndexTime has already moved
        // forward.
        if (searchSwitchManager.checkAllUsersPermission(context)) {
            GlobalSearchManager globalSearchManager = GlobalSearchManager.getInstance(context);
            String smsTable = "message";
            globalSearchManager.executeDeleteIndex(smsTable, null, null);
        }
    }

    // 是否能立即执行备份索引数据的任务
    private boolean isIndexServiceReady() {
        GlobalSearchManager globalSearchManager = GlobalSearchManager.getInstance(context);
        return globalSearchManager.isIndexExecutorIdle();
    }

    // 检查是否有异常的索引任务
    private boolean hasFailedIndexTask() {
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        QueryBuilder queryCondition = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        queryCondition.whereNotEquals("type", 15);
        List<SearchTaskItem> failedIndexTasks = databaseProxy.queryList(queryCondition, SearchTaskItem.class);
        if (failedIndexTasks.isEmpty()) {
            return false;
        }
        DSLog.it("IndexDataMonitor", "find failed index task, run the task now.");
        failedTaskExecutor.validate();
        return true;
    }

    // 检查索引数据文件，看是否损坏
    private void checkIndexData() {
        final List<File> defaultIndexDirs;
        final List<File> allUserIndexDirs = new ArrayList<>();
        File indexRootDir = new File(FileUtils3.getFilesDirPath(0) + File.separator + "0");

        final File[] indexDirs = indexRootDir.listFiles();
        // listFiles returns null when the directory is missing or cannot be read, which ends the
        // check.
        if (indexDirs == null) {
            return;
        }
        for (File indexBaseDir : indexDirs) {
            PkgNameUtils.addIndexDir(allUserIndexDirs, indexBaseDir.getName());
        }
        defaultIndexDirs = PkgNameUtils.defaultIndexDirs();

        if (allUserIndexDirs.isEmpty()) {
            return;
        }

        PublicIndexManager publicIndexManager = new PublicIndexManager();

        for (File indexDir : allUserIndexDirs) {
            if (!indexDir.isDirectory()) {
                DSLog.et("IndexDataMonitor", "indexDir is not a directory.");
                continue;
            }
            // The database name is the parent directory's name, so each collected index directory
            // is expected to sit directly inside its package directory.
            final String databaseName = indexDir.getParentFile().getName();
            long indexDatabaseSize = FileUtils3.getPackageDirSize(databaseName);

            // Empty packages and gallery_poisson are never tested for damage.
            if (indexDatabaseSize == 0L) {
                continue;
            }

            if (databaseName.equals("gallery_poisson")) {
                continue;
            }

            if (!FileUtils3.isIndexDirBroken(indexDir)) {
                continue;
            }

            // The size is divided by 1024 with integer division, so 5,000 bytes logs as 4KB.
            DSLog.ket("IndexDataMonitor",
                String.format(Locale.ROOT, "index database is damaged, databaseName: %s, databaseSize: %sKB.",
                    databaseName, (indexDatabaseSize / 1024L)));

            // 如果不是默认索引目录，则永久删除
            if (!defaultIndexDirs.contains(indexDir)) {
                // A damaged directory outside the default list is deleted along with its index
                // forms; a damaged default one is migrated only when index building is allowed,
                // and otherwise left as it is.
                publicIndexManager.deleteIndexByName(FileUtils3.getPackageRelativePath(databaseName));
                IndexFormManager.clearIndexForms(databaseName);
            } else if (SearchSwitchManager.getInstance().isAllowBuildIndex(true)) {
                GlobalSearchManager.getInstance(context).migratePackageIndex(databaseName);
            }
        }
    }

    // 检查异常的索引重建任务
    private boolean checkTmpIndexData() {
        List<File> tmpIndexList = PkgNameUtils.tempIndexDirs();
        if (tmpIndexList.isEmpty()) {
            return false;
        }

        GlobalSearchManager globalSearchManager = GlobalSearchManager.getInstance(context);
        for (File indexPath : tmpIndexList) {
            String pkgName = indexPath.getParentFile().getName();
            DSLog.et("IndexDataMonitor", "tmp path %s still exists", DeviceNameUtils.maskPath(pkgName));

            // Removes every ".temp" in the name, so "pkg.temp" becomes "pkg" and migration targets
            // the package's real index.
            pkgName = pkgName.replace(".temp", "");
            if (SearchSwitchManager.getInstance().isAllowBuildIndex(true)) {
                globalSearchManager.migratePackageIndex(pkgName);
            }
        }

        // True whenever any temporary directory existed, even when building was not allowed and no
        // migration was requested, so runCheck still defers its later checks.
        return true;
    }
}
