/*
 * Turns index task records and client calls into index operations. Task records are routed first
 * by their type and then by the low four bits of their op code, to per-module searchers, file
 * migrators or document deleters. Insert, update, delete, clear and merge calls are queued on one
 * single-thread executor, and the caller blocks until its job finishes. Migration entry points
 * combine per-module status codes by multiplying them, so the result is 1 only when every part
 * returned 1, 0 when any part returned 0, and 2 otherwise. Searches pick a provider per call, time
 * it for statistics and wrap the cursor for transfer. startExecutor must run before any
 * executor-backed method, and IndexProgressFlag is set to 1 around most indexing and search work
 * and reset to 0 afterwards.
 */
package com.huawei.nb.searchmanager.searchengine.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SharedMemory;
import android.system.ErrnoException;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.PoissonIndexRecord;
import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.SearchIndexData;
import com.huawei.nb.searchmanager.client.SearchIntentItem;
import com.huawei.nb.searchmanager.client.Word;
import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.client.schema.IndexSchemaType;
import com.huawei.nb.searchmanager.emuiclient.query.bulkcursor.BulkCursorDescriptorEx;
import com.huawei.nb.searchmanager.query.bulkcursor.BulkCursorDescriptor;
import com.huawei.nb.searchmanager.query.bulkcursor.CursorToBulkCursorAdaptor;
import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.service.PoissonSearchEngine;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.service.DictDownloader;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.SharedMemoryHelper;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.IndexProgressFlag;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.BufferOverflowException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.IndexBuildController;
import unnamed.IndexFormManager;
import unnamed.IndexItemCountHelper;
import unnamed.IndexSearchStatistician;
import unnamed.ConfigManager;
import unnamed.QueryBuilder;
import unnamed.RemoteIndexServiceGuarder;
import unnamed.ConfigCenter;
import unnamed.StatisticianGuarder;
import unnamed.CollectionUtils2;
import unnamed.CommonConfigManager;
import unnamed.SearchCommonConfigManager;
import unnamed.ReporterDataHelper;
import unnamed.EventReporter;
import unnamed.SafeExecutors;
import unnamed.AnalyzerConfig;
import unnamed.GallerySearchCommon;
import unnamed.PublicIndexManager;
import unnamed.IntentSearchApi;
import unnamed.IntentSearchManagerFactory;
import unnamed.PackageIndexMigrator;
import unnamed.HiAiFileParser;
import unnamed.CalendarSearcher;
import unnamed.EmailSearcher;
import unnamed.Searcher;
import unnamed.MmsSearcher;
import unnamed.NotesSearcher;
import unnamed.SmsSearcher;
import unnamed.AllDiskFileScanHandler;
import unnamed.DirectoryPriorityHandler;
import unnamed.FileIndexMigrator;
import unnamed.FileIndexUpdateTask;
import unnamed.PathProcessor;
import unnamed.SearchProvider;
import unnamed.SearchProviderFactory;
import unnamed.SearchSessionManager;
import unnamed.CalendarDocumentBuilder;
import unnamed.EmailIndexDocumentBuilder;
import unnamed.IndexDeleter;
import unnamed.NotepadDocumentBuilder;
import unnamed.PoissonIndexManagerService;
import unnamed.SearchDocumentBuilder;
import unnamed.PublicSearchEngine;
import unnamed.TextDetectorService;
import unnamed.HiaiQuerySdkService;
import unnamed.DonationUtils;
import unnamed.FileUtils3;
import unnamed.IndexUtils;
import unnamed.DbUtils;
import unnamed.PkgNameUtils;
import unnamed.UserUtils;
import unnamed.TimeUtils;

/**
 * Keeps one Context for every module call, plus a replaceable executor and two plain boolean
 * flags; all callers of one instance share these fields.
 */
public class SearchEngine {
    /**
     * Set when clearCacheFileTask fails or times out. clearCacheFiles checks it before each
     * deletion, returns 2 and clears it, so a worker still running after a timed-out call stops at
     * its next file.
     */
    private boolean cacheTaskPending;

    /**
     * True while migrateWithGuard is inside a migration; a second call that sees it returns 2 at
     * once instead of migrating.
     */
    private boolean migrating;

    private Context context;

    /**
     * A single thread, so every job submitted here runs one at a time in submission order. It is
     * null until startExecutor and again after stopExecutor, and then every executor-backed method
     * fails with a NullPointerException at submit.
     */
    private ExecutorService executor;

    public SearchEngine(Context context) {
        this.context = context;
    }

    /**
     * shutdown() does not cancel jobs already queued on the old executor, so they may still be
     * running on the old thread while new jobs start on the fresh one.
     */
    public void startExecutor() {
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Queued jobs still finish after shutdown. Clearing the field makes later insert, update,
     * delete, clear and merge calls fail until startExecutor runs again.
     */
    public void stopExecutor() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Runs the task synchronously on the calling thread. Type 0 goes to the per-module dispatcher;
     * types 1, 12, 15 and 16 go to the file dispatcher. Only types 0, 1 and 16 raise the progress
     * flag around the work. Any other type is logged and returns 0.
     */
    public int buildAsyncIndex(SearchTaskItem taskItem) {
        int result = 0;
        int taskType = taskItem.getType();
        DSLog.it(true, "RemoteSearchManager",
                "buildAsyncIndex start index task type: %s, op: %s, pkgName: %s", taskType, taskItem.getOp(),
                taskItem.getPkgName());
        if (taskType == 0) {
            IndexProgressFlag.setState(1);
            result = dispatchDefaultTask(taskItem);
            IndexProgressFlag.setState(0);
        } else if (taskType == 1) {
            IndexProgressFlag.setState(1);
            result = dispatchFileTask(taskItem);
            IndexProgressFlag.setState(0);
        } else if (taskType == 15) {
            result = dispatchFileTask(taskItem);
        } else if (taskType == 16) {
            IndexProgressFlag.setState(1);
            result = dispatchFileTask(taskItem);
            IndexProgressFlag.setState(0);
        } else if (taskType == 12) {
            result = dispatchFileTask(taskItem);
        } else {
            DSLog.et("RemoteSearchManager", "unrecognized index task type: %s.", taskType);
        }
        return result;
    }

    /**
     * run directory priority separately.
     *
     * @return result
     */
    public int runDirectoryPriority() {
        return new DirectoryPriorityHandler().updateInfo(context);
    }

    /**
     * run all disk scan separately.
     *
     * @return result
     */
    public int runAllDiskScan() {
        return new AllDiskFileScanHandler().collectFileTypeStatistics(context);
    }

    /**
     * run file index update separately.
     *
     * @return result
     */
    public int runFileIndexUpdate() {
        return new FileIndexUpdateTask().execute(context);
    }

    /**
     * clear cache files in the temp directory.
     *
     * @return result
     */
    public int clearCacheFileTask() {
        // 2 is returned when nothing was submitted, when the job failed, or when it ran past the
        // timeout.
        int result = 2;
        Future<Integer> future = null;
        try {
            // The limit comes from configuration and defaults to 30000 ms (30 s). The job runs on
            // a secondary pool, so this call blocks for at most that long on the get.
            long clearCacheTimeOut = ConfigManager.loadConfigs().getInt("clear.cache.time.out", 30000);
            future = SafeExecutors.getInstance()
                    .submitToSecondary("thread-clearCacheFileTask", this::clearCacheFiles);
            if (future != null) {
                result = future.get(clearCacheTimeOut, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            DSLog.it("RemoteSearchManager", "clearCacheFileTask error:" + e.getMessage());
            // Setting the flag tells a still-running clearCacheFiles to stop at its next file. A
            // later run that sees the flag stops at its first file, returns 2 and clears the flag.
            cacheTaskPending = true;
            if (future != null && e instanceof TimeoutException) {
                // cancel(true) interrupts the worker only after a timeout, not after other errors.
                // The deletion loop itself watches cacheTaskPending rather than the interrupt
                // status.
                future.cancel(true);
            }
        }
        return result;
    }

    /**
     * Deletes the top-level entries of the JVM temp directory one by one with File.delete, whose
     * boolean result is ignored. It returns 2 if the path is empty, if index building is no longer
     * allowed, or if the pending flag is seen. Only a full pass returns 1 and records the clean
     * time.
     */
    private Integer clearCacheFiles() throws Exception {
        Long startTime = System.currentTimeMillis();
        String cacheFilepath = null;
        try {
            cacheFilepath = System.getProperty("java.io.tmpdir");
        } catch (Exception e) {
            DSLog.et("RemoteSearchManager", "clearCacheFileTask getCache File path error" + e.getMessage());
        }
        if (TextUtils.isEmpty(cacheFilepath)) {
            return 2;
        }
        File[] files = new File(cacheFilepath).listFiles();
        DSLog.it("RemoteSearchManager", "clearCacheFileTask cacheFilepath:" + cacheFilepath);
        for (File file : files) {
            // Checked before every file, so a change in build permission stops the sweep part way,
            // leaving the remaining files and not updating the timestamp.
            if (!IndexBuildController.getInstance(context).isAllowBuildIndex(true)) {
                DSLog.it("RemoteSearchManager", "clearCacheFileTask clear Cache File path abort");
                return 2;
            }
            if (cacheTaskPending) {
                DSLog.it("RemoteSearchManager", "clearCacheFileTask clear Cache File task has new Task");
                cacheTaskPending = false;
                return 2;
            }
            file.delete();
        }
        // The timestamp is written to both ConfigManager and ConfigCenter, and only after every
        // entry was visited.
        ConfigManager.loadConfigs().setConfig("last.clear.cache.time", TimeUtils.currentTimestamp(), false);
        ConfigCenter.loadConfigs().setConfig("last.clear.cache.time", (Object) TimeUtils.currentTimestamp());
        DSLog.it("RemoteSearchManager", "clearCacheFileTask cost:" + (System.currentTimeMillis() - startTime));
        return 1;
    }

    /**
     * Migrate the donation app data from old index to new index.
     *
     * @param taskItem The index task.
     */
    public void migrateDonationAppData(SearchTaskItem taskItem) {
        // The whole migration is skipped unless IndexUtils reports that migration is needed for
        // mode 1.
        if (!IndexUtils.isHisearchMigrationNeeded(context, 1)) {
            DSLog.it("RemoteSearchManager", "not allowed migrateDonationAppData task");
            return;
        }
        boolean isMigrated = DonationUtils.isMigrated(context, "thirdDonationApp") ? true : false;
        Long startTime = System.currentTimeMillis();
        SharedPreferences sharedPref = context.getSharedPreferences("isThirdApp", Context.MODE_PRIVATE);
        // The keys of the "isThirdApp" preferences are the bank names to migrate.
        Set<String> thirdAppList = sharedPref.getAll().keySet();
        // the gallery package is not migrated
        thirdAppList.remove("com.huawei.photos");
        // thirdAppListDis holds only the per-app banks, never the shared name added below, so the
        // cleanup loop at the end never deletes the shared bank.
        Set<String> thirdAppListDis = new HashSet<>(thirdAppList);
        List<String> thirdAppNames = new ArrayList<>(thirdAppListDis);

        // Stops at the first app that still has registered forms, which shows its per-app data has
        // not been cleaned up yet.
        boolean hasIndexForm = false;
        for (String bankName : thirdAppNames) {
            List<IndexForm> indexForms = IndexFormManager.getIndexForms(bankName);
            if (indexForms != null) {
                hasIndexForm = true;
                break;
            }
        }
        // Already migrated and no app still holds forms means there is nothing left to move. If
        // forms remain, the migration runs again even though the mark is set.
        if (isMigrated && !hasIndexForm) {
            return;
        }

        // the shared donation index is processed first
        thirdAppNames.add(0, "thirdDonationApp");

        DSLog.it("RemoteSearchManager", "execute task migrateThirdAppIndex, thirdAppList:%s", thirdAppNames.toString());
        for (String indexBankName : thirdAppNames) {
            Long pkgStartTime = System.currentTimeMillis();
            PublicSearchEngine publicSearchEngine = new PublicSearchEngine();
            File thirdAppIndexDir =
                    new File(FileUtils3.getFilesDirPath(0), FileUtils3.getPackageRelativePath(indexBankName));
            // Banks without an index directory on disk are skipped without error.
            if (!thirdAppIndexDir.exists()) {
                continue;
            }
            List<IndexData> dataList = new ArrayList<>();
            List<IndexForm> indexForms;
            dataList = publicSearchEngine.openSearcher(indexBankName);
            DSLog.it("RemoteSearchManager", "migrateData thirdApp data, indexBankName: %s ,dataList size: %s",
                    indexBankName, dataList.size());
            // A bank whose searcher returns no data has its directory deleted at once and is not
            // copied.
            if (dataList.size() == 0) {
                FileUtils3.deleteDirectory(thirdAppIndexDir);
                continue;
            }
            // The shared bank's forms are re-read for each app. When they are null,
            // prepareThirdAppForms registers this app's forms as the shared schema.
            indexForms = IndexFormManager.getIndexForms("thirdDonationApp");
            // A form preparation failure aborts the whole migration without marking it done.
            if (1 != prepareThirdAppForms(indexBankName, indexForms)) {
                return;
            }
            // Records go into the temporary bank "thirdDonationApp.temp" for the current user,
            // tagged with the source bank as package name and with type 1.
            IndexInfo info = new IndexInfo(taskItem.getUserId(), "defaultGroup", "thirdDonationApp.temp");
            info.setPkgName(indexBankName);
            info.setType(1);
            PublicIndexManager manager = new PublicIndexManager();
            List<?> resultList =
                    manager.insertIndex(info, dataList, indexForms, false, isMigrated);
            // A non-empty list means some records failed. The temporary bank is deleted and the
            // method returns, so the next attempt starts over from a clean temp directory.
            if (resultList.size() != 0) {
                DSLog.it("RemoteSearchManager", "migrate Index for pkg %s all failed", indexBankName);
                FileUtils3.deleteDirectory(
                        new File(FileUtils3.getFilesDirPath(0), FileUtils3.getPackageRelativePath("thirdDonationApp.temp")));
                return;
            }
            DSLog.it("RemoteSearchManager", "excute task migrate v1 data for pkg %s cost: %s", indexBankName,
                    System.currentTimeMillis() - pkgStartTime);
        }

        // Only after every app was copied is the shared bank's directory updated through
        // PackageIndexMigrator. Any result other than 1 leaves the per-app banks and forms in
        // place.
        int result =
                new PackageIndexMigrator(context).updateIndexDirectory("thirdDonationApp");
        if (result != 1) {
            DSLog.et("RemoteSearchManager", "donation migrate index updateIndexDirectory failed");
            return;
        }
        // Per-app forms and directories are removed only after the shared bank was updated; the
        // migrated mark is set last.
        for (String indexBankName : thirdAppListDis) {
            IndexFormManager.clearIndexForms(indexBankName);
            FileUtils3.deleteDirectory(new File(FileUtils3.getFilesDirPath(0), FileUtils3.getPackageRelativePath(indexBankName)));
        }
        DonationUtils.setMigrated(context, "thirdDonationApp");
        DSLog.it("RemoteSearchManager", "excute task migrate all donation data cost: %s",
                System.currentTimeMillis() - startTime);
    }

    /**
     * prepare the forms for third app.
     *
     * @param indexBankName index bank.
     * @param indexForms index forms.
     * @return result
     */
    public int prepareThirdAppForms(String indexBankName, List<IndexForm> indexForms) {
        if (indexForms == null) {
            indexForms = IndexFormManager.getIndexForms(indexBankName);
            DonationUtils.updateIndexForms(indexForms);
            int result =
                    IndexFormManager.setIndexForms("thirdDonationApp", 1,
                            indexForms, IndexSchemaType.CUSTOM);
            if (result != 1) {
                return result;
            }
        }
        for (IndexForm indexForm : indexForms) {
            // An existing expiration field ends the method early, so repeated calls never append a
            // duplicate form.
            if ("expirationDateTimeStamp".equals(indexForm.getIndexFieldName())) {
                return 1;
            }
        }
        IndexForm addForm = new IndexForm("expirationDateTimeStamp", "long",
                false, true, false);
        indexForms.add(addForm);
        return 1;
    }

    /**
     * delete third app index.
     *
     * @param taskItem index task.
     * @return result of delete.
     */
    public int deleteThirdAppIndex(SearchTaskItem taskItem) {
        // A temporary bank left by an interrupted migration is removed before a new migration can
        // start.
        FileUtils3.deleteDirectory(new File(FileUtils3.getFilesDirPath(0),
                FileUtils3.getPackageRelativePath("thirdDonationApp.temp")));
        if (FileUtils3.isDonationMigrateV2Enabled(1)) {
            migrateDonationAppData(taskItem);
        }
        DSLog.it("RemoteSearchManager", "execute task deleteThirdAppIndex");
        SharedPreferences sharedPref = context.getSharedPreferences("isThirdApp", Context.MODE_PRIVATE);
        Set<String> thirdAppList = sharedPref.getAll().keySet();
        Set<String> thirdAppListDis = new HashSet<>(thirdAppList);
        thirdAppListDis.add("thirdDonationApp");
        int result = 1;
        for (String indexBankName : thirdAppListDis) {
            try {
                File packageIndexDir =
                        new File(FileUtils3.getFilesDirPath(0), FileUtils3.getPackageRelativePath(indexBankName));
                if (!packageIndexDir.exists()) {
                    continue;
                }
                // The query has the shape
                // {"expirationDateTimeStamp":{"lower":0,"upper":nowMillis}}, so it selects every
                // record whose expiry time has already passed.
                JSONObject jsonObject = new JSONObject();
                Date currentTime = new Date();
                long timestamp = currentTime.getTime();
                JSONObject expirationTimeStampJson = new JSONObject();
                expirationTimeStampJson.put("lower", 0L);
                expirationTimeStampJson.put("upper", timestamp);
                jsonObject.put("expirationDateTimeStamp", expirationTimeStampJson);
                String querystr = jsonObject.toString();
                IndexInfo info = new IndexInfo(taskItem.getUserId(), "defaultGroup", indexBankName);
                // Only the shared bank carries its own name as the package name on the IndexInfo.
                if ("thirdDonationApp".equals(indexBankName)) {
                    info.setPkgName(indexBankName);
                }
                // Forms are looked up under the index name derived from the bank name. Null forms
                // are only logged and still passed to the delete.
                String tablename = PkgNameUtils.packageToIndexName(indexBankName);
                List<IndexForm> iForms = IndexFormManager.getIndexForms(tablename);
                if (iForms == null) {
                    DSLog.wt("RemoteSearchManager", "indexForms of %s is null", tablename);
                }
                PublicIndexManager manager = new PublicIndexManager();
                int ret = manager.deleteByQuery(info, querystr, iForms,
                        DonationUtils.isMigrated(context, "thirdDonationApp"));
                DSLog.it("RemoteSearchManager", "excute task delete pkg: %s ,result: %d", indexBankName, ret);
                // The result stays 1 unless some bank fails; when several fail, the code of the
                // last failing bank is returned.
                if (ret != 1) {
                    result = ret;
                }
            } catch (JSONException e) {
                DSLog.et("RemoteSearchManager", "build the query string has: JSONException.");
            }
        }
        return result;
    }

    /**
     * Migrate given module index.
     *
     * @param migrateWhat   Migrate target: 0 database, 1 file, 2 intent, 3 all of them.
     * @param firstTime     Represent is first time to build index after this device is booted.
     * @param contentScopes Scope of this migrating operation.
     * @return Status code of this migrating operation.
     */
    public int migrateIndex(int migrateWhat, boolean firstTime, String... contentScopes) {
        int result = 0;
        switch (migrateWhat) {
            case 0:
                result = migrateDbIndex(firstTime, contentScopes);
                break;
            case 1:
                result = migrateFileIndex(firstTime, contentScopes);
                break;
            case 2:
                result = migrateIntentIndex(firstTime, contentScopes);
                break;
            case 3:
                int dbRet = migrateDbIndex(firstTime, contentScopes);
                int fileRet = migrateFileIndex(firstTime, contentScopes);
                int intentRet = migrateIntentIndex(firstTime, contentScopes);
                // Example: db 1, file 2, intent 1 gives a product of 2, so the result is 2; db 1,
                // file 0, intent 2 gives 0, so the result is 0.
                int product = dbRet * fileRet * intentRet;
                result = product == 1 ? 1 : product == 0 ? 0 : 2;
                if (result == 1) {
                    ConfigManager.loadConfigs().setConfig("last.sync.index.time", TimeUtils.currentTimestamp(), false);
                    ConfigCenter.loadConfigs().setConfig("last.sync.index.time", (Object) TimeUtils.currentTimestamp());
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Migrate package name index.
     *
     * @param firstTime   Represent is first time to build index after this device is booted.
     * @param packageName Package name of this migrating operation.
     * @return Status code of this migrating operation.
     */
    public int migratePkgNameIndex(boolean firstTime, String packageName) {
        int result = 1;
        if ("message".equals(packageName)) {
            if (!IndexBuildController.getInstance(context).isChinaRegion()) {
                return 1;
            }
            int userId = UserUtils.getCurrentUserId();
            if (userId != 0 && UserUtils.isSmsRestricted(context, userId)) {
                return 1;
            }
        }

        if (IndexBuildController.getInstance(context).isGlobalSearchEnabled()) {
            DSLog.it("RemoteSearchManager", "migratePkgNameIndex starts: " + packageName + " isFirstTime:" + firstTime);
            // Index status is synced from the database before migrating. On success, the package's
            // entry from that map, if present, is stored in ConfigCenter under the package name.
            Map<String, Integer> indexStatus = GlobalSearchManager.getInstance(context).checkAndSyncIndexFromDb();
            result = new PackageIndexMigrator(context).migrate(firstTime, packageName);
            if (result == 1 && indexStatus.containsKey(packageName)) {
                ConfigCenter.loadConfigs().setConfig(packageName, indexStatus.get(packageName));
            }
            DSLog.it("RemoteSearchManager", "migratePkgNameIndex ends: %s, result: %s", packageName, result);
        } else {
            DSLog.wt("RemoteSearchManager", "global search is not allowed.");
        }

        return result;
    }

    /**
     * Migrate module index by given package name.
     *
     * @param firstTime   Represent is first time to build index after this device is booted.
     * @param packageName Package name of this migrating operation.
     * @param taskId      Id of the migrate task.
     * @return Status code of this migrating operation.
     */
    public int migrateWithGuard(boolean firstTime, String packageName, Integer taskId) {
        if (migrating) {
            DSLog.it("RemoteSearchManager", "migrate is Migrateing return");
            return 2;
        }
        migrating = true;
        int ret = migratePkgNameIndex(firstTime, packageName);
        DSLog.it("RemoteSearchManager", "migrate result: " + ret);
        migrating = false;
        return ret;
    }

    /**
     * delete index tasks of type 2.
     *
     * @return operation result.
     */
    public int deleteIndexTasksByType2() {
        new FileIndexMigrator().triggerIdle(context);
        DatabaseProxy proxy = DatabaseProxy.getInstance();
        QueryBuilder queryBuilder = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        queryBuilder.whereEquals("type", 2);
        List<SearchTaskItem> res = proxy.queryList(queryBuilder, SearchTaskItem.class);
        if (!res.isEmpty()) {
            boolean ret = proxy.deleteAll(res, SearchTaskItem.class);
            DSLog.it("RemoteSearchManager", "Delete index task by query, result: %s.", ret);
            return ret
                    ? 1
                    : 0;
        }
        return 0;
    }

    /**
     * delete exists index and add index task for all modules.
     *
     * @param userId user id
     */
    public void clearAllModules(int userId) {
        executeTaskByPkg("calendar", userId);
        executeTaskByPkg("email", userId);
        executeTaskByPkg("notepad", userId);
        executeTaskByPkg("file", userId);
        executeTaskByPkg("intent", userId);
        FileUtils3.deleteTmpIndexDirs();
    }

    /**
     * delete exists index and add index task by key.
     *
     * @param packageName package name of module.
     * @param userId      user id
     * @return execute result.
     */
    public int executeTaskByPkg(String packageName, int userId) {
        if (FileUtils3.packageIndexDirExists(packageName)) {
            File indexRoot =
                    FileUtils3.resolveFile(FileUtils3.getFilesDirPath(0),
                            FileUtils3.getPackageIndexPath(packageName));
            if (indexRoot != null && FileUtils3.isIndexDirBroken(indexRoot)) {
                if (FileUtils3.clearDirectory(indexRoot)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        SearchTaskItem taskItem = new SearchTaskItem();
        taskItem.setPkgName(packageName);
        taskItem.setUserId(userId);
        taskItem.setStatus(0);
        // For "file" and "intent", typeCodeOf yields 255, so handleDocumentTask uses the generic
        // SearchDocumentBuilder.
        taskItem.setOp(8);
        taskItem.setType(0);
        return buildAsyncIndex(taskItem);
    }

    /**
     * delete index task by key.
     *
     * @param key file key.
     * @return execute result.
     */
    public int removeIndexTask(String key) {
        PathProcessor migrator = new FileIndexMigrator();
        List<String> paths = new ArrayList<>();
        paths.add(key);
        migrator.processPaths(context, paths, false);
        DatabaseProxy proxy = DatabaseProxy.getInstance();
        QueryBuilder queryBuilder = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        queryBuilder.contains("ids", key);
        List<SearchTaskItem> res = proxy.queryList(queryBuilder, SearchTaskItem.class);
        if (!res.isEmpty()) {
            boolean ret = proxy.deleteAll(res, SearchTaskItem.class);
            DSLog.it("RemoteSearchManager", "Delete index task by query, result: %s.", ret);
            return ret
                    ? 1
                    : 0;
        }
        return 0;
    }

    /**
     * bootCompleted
     *
     * @return execute result.
     */
    public int bootCompleted() {
        DSLog.it("RemoteSearchManager", "bootCompleted starts");
        int dbRet = migrateDbIndex(false);
        int fileRet = migrateFileIndex(false);
        DSLog.it("RemoteSearchManager", "bootCompleted ends");
        final int finalRet = dbRet * fileRet;
        return finalRet == 1 ? 1 : finalRet == 0 ? 0 : 2;
    }

    /**
     * Only the exact index name "gallery" makes the callers initialize the Poisson engine.
     */
    private boolean isGalleryPkg(String pkgName) {
        if ("gallery".equals(pkgName)) {
            return true;
        }
        return false;
    }

    /**
     * insert index data to lucene.
     *
     * @param indexInfo  index info.
     * @param indexDatas index datas.
     * @param indexForms index forms.
     * @return List of insert failed
     */
    public List<IndexData> insertIndex(IndexInfo indexInfo, List<IndexData> indexDatas, List<IndexForm> indexForms) {
        IndexProgressFlag.setState(1);
        if (indexInfo.getType() == 1) {
            DSLog.it("RemoteSearchManager", "insert add expirationDate for third app: " + indexInfo.getIndexName());
            IndexForm addForm = new IndexForm("expirationDateTimeStamp", "long",
                    false, true, false);
            indexForms.add(addForm);
            long initTime = System.currentTimeMillis();
            // default expiration period: 30 days
            long expirationTime = initTime + 2592000000L;
            for (IndexData indexData : indexDatas) {
                indexData.put("userCreated", initTime);
                if (!indexData.getValues().containsKey("pkgName") && "thirdDonationApp".equals(indexInfo
                        .getIndexName())) {
                    indexData.put("pkgName", indexInfo.getPkgName());
                }
                // Every record's pkgName ends up as the IndexInfo's package name, whatever it held
                // before.
                indexData.put("pkgName", indexInfo.getPkgName());
                if (!indexData.getValues().containsKey("expirationDate")) {
                    indexData.put("expirationDateTimeStamp", expirationTime);
                } else {
                    String expirationDateStr = indexData.getAsString("expirationDate");
                    try {
                        // SimpleDateFormat parses in the default time zone, and a new instance is
                        // created per record.
                        long expirationValue = new SimpleDateFormat("yyyy.MM.dd")
                                .parse(expirationDateStr).getTime();
                        indexData.put("expirationDateTimeStamp", expirationValue);
                    } catch (ParseException e) {
                        DSLog.et("RemoteSearchManager", "expirationDate parse ParseException: " + e.getMessage());
                    }
                }
            }
        }
        Callable<List<IndexData>> callable = () -> insertIndexTask(indexInfo, indexDatas, indexForms);
        // The caller blocks until the single executor thread has finished all earlier jobs and
        // this one.
        Future<List<IndexData>> future = executor.submit(callable);
        // The default is the whole input, so an interrupted or failed job reports every record as
        // failed.
        List<IndexData> recordList = indexDatas;
        try {
            recordList = future.get();
        } catch (InterruptedException | ExecutionException e) {
            DSLog.et("RemoteSearchManager", "insert index failed, error: " + e.getMessage());
        }
        IndexProgressFlag.setState(0);
        return recordList;
    }

    /**
     * The migrated state is read when the job runs on the executor thread, not when it is
     * submitted.
     */
    private List insertIndexTask(IndexInfo indexInfo, List indexDatas, List indexForms) throws Exception {
        PublicIndexManager manager = new PublicIndexManager();
        boolean isDonation = DonationUtils.isMigrated(context, "thirdDonationApp");
        return manager.insertIndex(indexInfo, indexDatas, indexForms, false, isDonation);
    }

    /**
     * insert large index datas.
     *
     * @param indexInfo      index info.
     * @param dataSharedMem  shared memory
     * @param replySharedMem reply memory
     * @param indexForms     index forms
     * @return insert result.
     */
    public int insertLarge(IndexInfo indexInfo, SharedMemory dataSharedMem, SharedMemory replySharedMem,
                           List<IndexForm> indexForms) {
        int ret;
        try {
            List<IndexData> indexDatas = SharedMemoryHelper.readIndexDataList(dataSharedMem);
            List<IndexData> replyList = insertIndex(indexInfo, indexDatas, indexForms);
            if (replyList.isEmpty()) {
                ret = SearchResult.SUCCESS.getRetCode();
            } else {
                int replyBitSize = SharedMemoryHelper.writeIndexDataList(replyList, replySharedMem);
                DSLog.it("RemoteSearchManager", "insertLarge reply bit size is " + replyBitSize);
                ret = SearchResult.FAIL.getRetCode();
            }
        } catch (ErrnoException | BufferOverflowException e) {
            DSLog.et("RemoteSearchManager", "insertLarge data or reply readWrite failed." + e.getMessage());
            ret = SearchResult.INNER_ERROR.getRetCode();
        } finally {
            dataSharedMem.close();
            replySharedMem.close();
        }
        return ret;
    }

    /**
     * update index data in lucene.
     *
     * @param indexInfo  index info.
     * @param indexDatas index datas.
     * @param indexForms index forms.
     * @return List of update failed
     */
    public List<IndexData> updateIndex(IndexInfo indexInfo, List<IndexData> indexDatas, List<IndexForm> indexForms) {
        List<IndexData> recordList;

        IndexProgressFlag.setState(1);
        if (isGalleryPkg(indexInfo.getIndexName())) {
            PoissonSearchEngine.initInstance();
        }

        if (indexInfo.getType() == 1) {
            DSLog.it("RemoteSearchManager", "update add expirationDate for third app: " + indexInfo.getIndexName());
            IndexForm addForm = new IndexForm("expirationDateTimeStamp", "long", false,
                    true, false);
            indexForms.add(addForm);
            long initTime = System.currentTimeMillis();
            // default expiration period: 30 days
            long expirationTime = initTime + 2592000000L;
            for (IndexData indexData : indexDatas) {
                indexData.put("userCreated", initTime);
                if (!indexData.getValues().containsKey("pkgName") && "thirdDonationApp"
                        .equals(indexInfo.getIndexName())) {
                    indexData.put("pkgName", indexInfo.getPkgName());
                }
                if (!indexData.getValues().containsKey("expirationDate")) {
                    indexData.put("expirationDateTimeStamp", expirationTime);
                } else {
                    String expirationDateStr = indexData.getAsString("expirationDate");
                    try {
                        long expirationValue = new SimpleDateFormat("yyyy.MM.dd")
                                .parse(expirationDateStr).getTime();
                        indexData.put("expirationDateTimeStamp", expirationValue);
                    } catch (ParseException e) {
                        DSLog.et("RemoteSearchManager", "expirationDate parse ParseException: " + e.getMessage());
                    }
                }
            }
        }
        Callable<List<IndexData>> callable = () -> updateIndexTask(indexInfo, indexDatas, indexForms);
        Future<List<IndexData>> future = executor.submit(callable);
        try {
            recordList = future.get();
        } catch (InterruptedException | ExecutionException e) {
            recordList = indexDatas;
            DSLog.et("RemoteSearchManager", "update index failed, error: " + e.getMessage());
        }
        if ("com.huawei.filemanager".equals(indexInfo.getIndexName()) && ConfigCenter.loadConfigs()
                .getBoolean("hiai.ids.cloud.file.switch", false)) {
            // removeAll matches by equals, so the records passed on are those in the input that
            // compare equal to no returned failed record. Example: input A, B, C with B failed
            // passes A and C.
            List<IndexData> otherFieldDataList = new ArrayList<>(indexDatas);
            otherFieldDataList.removeAll(recordList);
            HiAiFileParser.getInstance(context).onIndexDataChanged(otherFieldDataList, indexInfo.getIndexName());
        }
        IndexProgressFlag.setState(0);
        return recordList;
    }

    private List updateIndexTask(IndexInfo indexInfo, List indexDatas, List indexForms) throws Exception {
        PublicIndexManager manager = new PublicIndexManager();
        boolean isDonation = DonationUtils.isMigrated(context, "thirdDonationApp");
        return manager.updateIndex(indexInfo, indexDatas, indexForms, isDonation);
    }

    /**
     * update large datas.
     *
     * @param indexInfo      index info.
     * @param dataSharedMem  shared memory
     * @param replySharedMem reply memory
     * @param indexForms     index forms
     * @return update result.
     */
    public int updateLarge(IndexInfo indexInfo, SharedMemory dataSharedMem, SharedMemory replySharedMem,
                           List<IndexForm> indexForms) {
        if (isGalleryPkg(indexInfo.getIndexName())) {
            PoissonSearchEngine.initInstance();
        }

        int ret;
        try {
            List<IndexData> indexDatas = SharedMemoryHelper.readIndexDataList(dataSharedMem);
            List<IndexData> replyList = updateIndex(indexInfo, indexDatas, indexForms);
            if (replyList.isEmpty()) {
                ret = SearchResult.SUCCESS.getRetCode();
            } else {
                int replyBitSize = SharedMemoryHelper.writeIndexDataList(replyList, replySharedMem);
                DSLog.it("RemoteSearchManager", "updateLarge reply bit size is " + replyBitSize);
                ret = SearchResult.FAIL.getRetCode();
            }
        } catch (ErrnoException | BufferOverflowException e) {
            DSLog.et("RemoteSearchManager", "updateLarge data or reply readWrite failed." + e.getMessage());
            ret = SearchResult.INNER_ERROR.getRetCode();
        } finally {
            dataSharedMem.close();
            replySharedMem.close();
        }
        return ret;
    }

    /**
     * delete index data from lucene.
     *
     * @param indexInfo  index info.
     * @param indexDatas index datas.
     * @param indexForms index forms.
     * @return Failed to delete record list.
     */
    public List<IndexData> deleteIndex(IndexInfo indexInfo, List<IndexData> indexDatas, List<IndexForm> indexForms) {
        if (isGalleryPkg(indexInfo.getIndexName())) {
            PoissonSearchEngine.initInstance();
        }

        Callable<List<IndexData>> callable = () -> deleteIndexTask(indexInfo, indexDatas, indexForms);
        List<IndexData> recordList = indexDatas;
        Future<List<IndexData>> future = executor.submit(callable);
        try {
            recordList = future.get();
        } catch (InterruptedException | ExecutionException e) {
            DSLog.et("RemoteSearchManager", "delete index failed, error: " + e.getMessage());
        }
        return recordList;
    }

    private static List deleteIndexTask(IndexInfo indexInfo, List indexDatas, List indexForms) throws Exception {
        PublicIndexManager manager = new PublicIndexManager();
        return manager.deleteIndexData(indexInfo, indexDatas, indexForms);
    }

    /**
     * delete large indexdatas.
     *
     * @param indexInfo      index info.
     * @param dataSharedMem  shared memory
     * @param replySharedMem reply memory
     * @param indexForms     index forms
     * @return delete result.
     */
    public int deleteLarge(IndexInfo indexInfo, SharedMemory dataSharedMem, SharedMemory replySharedMem,
                           List<IndexForm> indexForms) {
        int ret;
        try {
            List<IndexData> indexDatas = SharedMemoryHelper.readIndexDataList(dataSharedMem);
            List<IndexData> replyList = deleteIndex(indexInfo, indexDatas, indexForms);
            if (replyList.isEmpty()) {
                ret = SearchResult.SUCCESS.getRetCode();
            } else {
                int replyBitSize = SharedMemoryHelper.writeIndexDataList(replyList, replySharedMem);
                DSLog.it("RemoteSearchManager", "deleteLarge reply bit size is " + replyBitSize);
                ret = SearchResult.FAIL.getRetCode();
            }
        } catch (ErrnoException | BufferOverflowException e) {
            DSLog.et("RemoteSearchManager", "deleteLarge data or reply readWrite failed." + e.getMessage());
            ret = SearchResult.INNER_ERROR.getRetCode();
        } finally {
            dataSharedMem.close();
            replySharedMem.close();
        }
        return ret;
    }

    /**
     * delete index data by Term from lucene.
     *
     * @param indexInfo index info.
     * @param field     field name.
     * @param terms     key list.
     * @param indexForms index forms.
     * @return List of deletion failure
     */
    public List<String> deleteByTerm(IndexInfo indexInfo, String field, List<String> terms, List<IndexForm> indexForms) {
        IndexProgressFlag.setState(1);
        Callable<List<String>> callable = () -> deleteByTermTask(indexInfo, field, terms, indexForms);
        List<String> failResult = terms;
        Future<List<String>> future = executor.submit(callable);
        try {
            failResult = future.get();
        } catch (InterruptedException | ExecutionException e) {
            DSLog.et("RemoteSearchManager", "deleteByTerm failed, error: " + e.getMessage());
        }
        if ("com.huawei.filemanager".equals(indexInfo.getIndexName()) && "uniqueIdentifier".equals(field)) {
            if (ConfigCenter.loadConfigs()
                    .getBoolean("hiai.ids.cloud.file.switch", false)) {
                List<String> pureUriList = new ArrayList<>(terms);
                pureUriList.removeAll(failResult);
                pureUriList.forEach(this::deleteIdsForPkg);
            }
        }
        IndexProgressFlag.setState(0);
        return failResult;
    }

    private static List deleteByTermTask(IndexInfo indexInfo, String field, List terms, List indexForms)
            throws Exception {
        PublicIndexManager manager = new PublicIndexManager();
        return manager.deleteByTerm(indexInfo, field, terms, indexForms);
    }

    /**
     * Builds the parser's file path from the URI with an empty second part, then deletes its ids.
     */
    private void deleteIdsForPkg(String pureUri) {
        HiAiFileParser.getInstance(context)
                .deleteIds(HiAiFileParser.getInstance(context).buildFilePath(pureUri, ""));
    }

    /**
     * delete index data by query.
     *
     * @param indexInfo  index info
     * @param query      delete query.
     * @param indexForms index forms.
     * @return execute result
     */
    public int deleteByQuery(IndexInfo indexInfo, String query, List<IndexForm> indexForms) {
        IndexProgressFlag.setState(1);
        Callable<Integer> callable = () -> deleteByQueryTask(indexInfo, query, indexForms);
        int result = 0;
        Future<Integer> future = executor.submit(callable);
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            DSLog.et("RemoteSearchManager", "deleteByQuery failed, error: " + e.getMessage());
        }
        IndexProgressFlag.setState(0);
        return result;
    }

    private Integer deleteByQueryTask(IndexInfo indexInfo, String query, List indexForms) throws Exception {
        PublicIndexManager manager = new PublicIndexManager();
        boolean isDonation = DonationUtils.isMigrated(context, "thirdDonationApp");
        return manager.deleteByQuery(indexInfo, query, indexForms, isDonation);
    }

    /**
     * clear index by fieldName.
     *
     * @param indexInfo      index info.
     * @param fieldValuesMap Map of fieldValueList
     * @param userId         user id
     * @return clear result.
     */
    public int clearIndex(IndexInfo indexInfo, Map<String, List<String>> fieldValuesMap, int userId) {
        if (isGalleryPkg(indexInfo.getIndexName())) {
            PoissonSearchEngine.initInstance();
        }
        Callable<Integer> callable = () -> clearIndexTask(indexInfo, fieldValuesMap, userId);
        Future<Integer> future = executor.submit(callable);
        int res = 0;
        try {
            res = future.get();
        } catch (InterruptedException | ExecutionException e) {
            DSLog.et("RemoteSearchManager", "clear index failed, error: " + e.getMessage());
        }
        if ("com.huawei.filemanager".equals(indexInfo.getIndexName()) && 1 == res) {
            if (ConfigCenter.loadConfigs()
                    .getBoolean("hiai.ids.cloud.file.switch", false)) {
                HiAiFileParser.getInstance(context)
                        .deleteIdsByPrefix("/com.huawei.filemanager/");
            }
        }

        return res;
    }

    private Integer clearIndexTask(IndexInfo indexInfo, Map fieldValuesMap, int userId) throws Exception {
        PublicIndexManager manager = new PublicIndexManager();
        return manager.clearIndex(indexInfo, fieldValuesMap, userId, context);
    }

    /**
     * clear all user index.
     *
     * @param userId user id.
     * @return clear result.
     */
    public int clearAllUserIndex(int userId) {
        IndexProgressFlag.setState(1);
        Callable<Integer> callable = () -> clearUserIndexTask(userId);
        int ret = 0;
        Future<Integer> future = executor.submit(callable);
        try {
            ret = future.get();
        } catch (InterruptedException | ExecutionException e) {
            DSLog.et("RemoteSearchManager", "clear all user index failed, error: " + e.getMessage());
        }
        IndexProgressFlag.setState(0);
        return ret;
    }

    private static Integer clearUserIndexTask(int userId) throws Exception {
        PublicIndexManager manager = new PublicIndexManager();
        return manager.deleteIndexById(userId);
    }

    /**
     * get search session id.
     *
     * @param indexInfo index info.
     * @param pid       IPC process id.
     * @return Search session object.
     */
    public ISearchSession getSearchSession(IndexInfo indexInfo, int pid) {
        SearchSessionManager sessionManager = SearchSessionManager.getInstance();
        return sessionManager.beginSearch(context, indexInfo, pid);
    }

    /**
     * end search session id.
     *
     * @param indexInfo     index info.
     * @param searchSession search Session id.
     * @param pid           IPC process id.
     */
    public void endSession(IndexInfo indexInfo, ISearchSession searchSession, int pid) {
        SearchSessionManager sessionManager = SearchSessionManager.getInstance();
        sessionManager.endSearch(indexInfo, searchSession, pid);
    }

    /**
     * insert index data to lucene.
     *
     * @param bankName              index bank name.
     * @param searchIndexDataList   search index data list.
     * @param schema                index schema
     * @return insert result.
     */
    public int insertSearchIndex(String bankName, List<SearchIndexData> searchIndexDataList, List<Attributes> schema) {
        IndexProgressFlag.setState(1);
        PublicIndexManager manager = new PublicIndexManager();
        List<?> recordList =
                manager.insertSearchIndex(bankName, searchIndexDataList, schema);
        boolean ret = !recordList.isEmpty() ? true : false;
        IndexProgressFlag.setState(0);
        return ret
                ? 1
                : 0;
    }

    /**
     * update index data from lucene.
     *
     * @param bankName              index bank name.
     * @param searchIndexDataList   search index data list.
     * @param schema                index schema
     * @return update result.
     */
    public int updateSearchIndex(String bankName, List<SearchIndexData> searchIndexDataList, List<Attributes> schema) {
        PublicIndexManager manager = new PublicIndexManager();
        return manager.updateSearchIndex(bankName, searchIndexDataList, schema);
    }

    /**
     * delete searchindex data from lucene.
     *
     * @param bankName              index bank name.
     * @param keys                  key list.
     * @param schema                index schema
     * @return delete result.
     */
    public int deleteSearchIndex(String bankName, List<String> keys, List<Attributes> schema) {
        String[] deleteKey = null;
        if (keys != null) {
            deleteKey = keys.toArray(new String[keys.size()]);
        }
        PublicIndexManager manager = new PublicIndexManager();
        return manager.deleteIndexByKeys(bankName, deleteKey, schema);
    }

    /**
     * analyze given text.
     *
     * @param text text need be analyzed.
     * @return List of Word.
     */
    public List<Word> analyzeText(String text) {
        List<Word> list = null;
        TokenStream stream = null;

        try {
            list = new LinkedList<>();
            stream = AnalyzerConfig.createPrimaryAnalyzer().tokenStream("", new StringReader(text));
            stream.reset();
            OffsetAttribute offsetAttribute = stream.addAttribute(OffsetAttribute.class);
            CharTermAttribute charTermAttribute = stream.addAttribute(CharTermAttribute.class);
            TypeAttribute typeAttribute = stream.addAttribute(TypeAttribute.class);
            while (stream.incrementToken()) {
                Word word = new Word();
                word.setWordText(charTermAttribute.toString());
                word.setStartOffset(offsetAttribute.startOffset());
                word.setEndOffset(offsetAttribute.endOffset());
                word.setWordType(typeAttribute.type());
                list.add(word);
            }
        } catch (RuntimeException | IOException e) {
            DSLog.et("RemoteSearchManager", "AnalyzeText errMsg: %s.", e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    DSLog.et("RemoteSearchManager", "AnalyzeText close TokenStream IOException, errMsg: %s.",
                            e.getMessage());
                }
            }
        }

        return list;
    }

    /**
     * search the given query text.
     *
     * @param fieldStrList        queried field.
     * @param pkgName             package name.
     * @param queryStr            query text.
     * @param queryInputAttribute input attribute
     * @param retrieverStr        retriever.
     * @return Cursor
     */
    public Cursor searchCursor(List<String> fieldStrList, String pkgName, String queryStr,
                               List<Attributes> queryInputAttribute, String retrieverStr) {
        if (fieldStrList == null || fieldStrList.size() == 0) {
            DSLog.et("RemoteSearchManager", "search field is null");
            return null;
        }
        SearchProvider searchProvider = SearchProviderFactory.createProvider(pkgName, retrieverStr);
        if (searchProvider == null) {
            return null;
        }
        if (!searchProvider.isAvailable(context)) {
            DSLog.et("RemoteSearchManager", "permission denied");
            return null;
        }

        String[] fieldStrs;
        fieldStrs = fieldStrList.toArray(new String[fieldStrList.size()]);
        long startTime = System.currentTimeMillis();
        Cursor cursor = searchProvider.query(context, pkgName, queryStr, fieldStrs, queryInputAttribute);
        // The start time is passed in, and recordSearchStat computes the elapsed time itself.
        recordSearchStat(pkgName, startTime);
        return cursor;
    }

    /**
     * get search bulkcursor.
     *
     * @param pkgName             package name.
     * @param queryStr            query text
     * @param fieldStrList        queried field.
     * @param queryInputAttribute search attr
     * @param retrieverStr        retriever.
     * @return bulkcursor
     */
    public BulkCursorDescriptor executeSearch(String pkgName, String queryStr, List<String> fieldStrList,
                                              List<Attributes> queryInputAttribute, String retrieverStr) {
        IndexProgressFlag.setState(1);
        ReporterDataHelper reporter = new ReporterDataHelper();
        reporter.setReporterData(context, pkgName, retrieverStr);
        reporter.start("executeSearch");
        Cursor cursor = searchCursor(fieldStrList, pkgName, queryStr, queryInputAttribute, retrieverStr);
        IndexProgressFlag.setState(0);
        if (cursor == null) {
            reporter.finish(true);
            EventReporter.refreshInstance().reportCall(reporter);
            return null;
        }
        CursorToBulkCursorAdaptor ca = new CursorToBulkCursorAdaptor(cursor, null);
        reporter.finish(true);
        EventReporter.refreshInstance().reportCall(reporter);
        return ca.getBulkCursorDescriptor();
    }

    /**
     * get search bulkcursor.
     *
     * @param pkgName             package name.
     * @param queryStr            query text
     * @param fieldStrList        queried field.
     * @param queryInputAttribute input attribute
     * @param retrieverStr        retriever.
     * @return bulkcursor
     */
    public BulkCursorDescriptorEx executeEmuiSearch(String pkgName, String queryStr, List<String> fieldStrList,
                                                    List<Attributes> queryInputAttribute, String retrieverStr) {
        IndexProgressFlag.setState(1);
        ReporterDataHelper reporter = new ReporterDataHelper();
        reporter.setReporterData(context, pkgName, retrieverStr);
        reporter.start("executeEmuiSearch");
        Cursor cursor = searchCursor(fieldStrList, pkgName, queryStr, queryInputAttribute, retrieverStr);
        IndexProgressFlag.setState(0);
        if (cursor == null) {
            reporter.finish(true);
            EventReporter.refreshInstance().reportCall(reporter);
            return null;
        }
        com.huawei.nb.searchmanager.emuiclient.query.bulkcursor.CursorToBulkCursorAdaptor ca =
                new com.huawei.nb.searchmanager.emuiclient.query.bulkcursor.CursorToBulkCursorAdaptor(cursor, null);
        reporter.finish(true);
        EventReporter.refreshInstance().reportCall(reporter);
        return ca.getBulkCursorDescriptor();
    }

    /**
     * search intents.
     *
     * @param retrieverStr retriever.
     * @param pkgName      package name.
     * @param indexStr     queried fields.
     * @param queryStr     query text.
     * @return List<SearchIntentItem>
     */
    public List<SearchIntentItem> executeIntentSearch(String retrieverStr, String pkgName, List<String> indexStr,
                                                      String queryStr) {
        IndexProgressFlag.setState(1);
        List<SearchIntentItem> searchIntentItems = null;
        if (indexStr == null || indexStr.size() == 0) {
            DSLog.et("RemoteSearchManager", "search field is null");
            IndexProgressFlag.setState(0);
            return searchIntentItems;
        } else {
            IntentSearchApi searchProvider = IntentSearchManagerFactory.create(retrieverStr);
            if (searchProvider == null) {
                IndexProgressFlag.setState(0);
                return searchIntentItems;
            }

            String[] fieldStrs;
            fieldStrs = indexStr.toArray(new String[indexStr.size()]);
            long startTime = System.currentTimeMillis();
            searchIntentItems = searchProvider.searchIntents(retrieverStr, pkgName, fieldStrs, queryStr);
            recordSearchStat(retrieverStr, startTime);
            IndexProgressFlag.setState(0);
            return searchIntentItems;
        }
    }

    /**
     * stop the service guarders.
     */
    public void stopGuarders() {
        RemoteIndexServiceGuarder guarder = ServiceHolder.getRemoteIndexServiceGuarder();
        if (guarder != null) {
            guarder.stop();
        }

        StatisticianGuarder statisticianGuarder = ServiceHolder.getStatisticianGuarder();
        if (statisticianGuarder != null) {
            statisticianGuarder.stop();
        }
    }

    /**
     * searchTimeMs is the start time, and the elapsed milliseconds are cast to int. Without a
     * statistician guarder nothing is recorded and an error is logged.
     */
    private void recordSearchStat(String pkg, long searchTimeMs) {
        StatisticianGuarder statisticianGuarder = ServiceHolder.getStatisticianGuarder();
        if (statisticianGuarder == null) {
            DSLog.et("RemoteSearchManager", "StatisticianGuarder is null");
        } else {
            IndexSearchStatistician statistician = statisticianGuarder.getSearchStatistician();
            if (statistician != null) {
                statistician.recordSearch(2, pkg, 3,
                        (int) (System.currentTimeMillis() - searchTimeMs));
            }
        }
    }

    /**
     * Only the low four bits of op choose the action; for example op 0x21 & 0xf = 1 selects sync.
     * 0 indexes, 1 syncs, 2 removes and 8 clears documents; any other value returns 0 and is
     * logged.
     */
    private int dispatchDefaultTask(SearchTaskItem taskItem) {
        int result;
        switch (taskItem.getOp() & 0xf) {
            case 0:
                result = indexByType(taskItem);
                break;
            case 1:
                result = syncByType(taskItem);
                break;
            case 2:
                result = removeByType(taskItem);
                break;
            case 8:
                result = handleDocumentTask(taskItem);
                break;
            default:
                result = 0;
                break;
        }
        if (result != 1) {
            DSLog.et("RemoteSearchManager", "Failed to execute buildAsyncFileIndex, result: %s.", result);
        }
        return result;
    }

    /**
     * Ops 0 and 1 both run handleFileTask, and 2 deletes file index entries. For op 6 the task's
     * ids are split on '|' and processed with the observer switch from ConfigCenter.
     */
    private int dispatchFileTask(SearchTaskItem taskItem) {
        int result;
        switch (taskItem.getOp() & 0xf) {
            case 0:
            case 1:
                result = handleFileTask(taskItem);
                break;
            case 2:
                result = handleObserverTask(taskItem);
                break;
            case 6:
                result = new FileIndexMigrator().processPaths(context, DbUtils.splitString(taskItem.getIds(), "\\|"),
                        ConfigCenter.loadConfigs().getBoolean("hiai.ids.observer.switch", false));
                break;
            default:
                DSLog.it("RemoteSearchManager", "buildAsyncFileIndex unrecognized operation");
                result = 0;
                break;
        }
        if (result != 1) {
            DSLog.et("RemoteSearchManager", "Failed to execute buildAsyncFileIndex, result: %s.", result);
        }
        return result;
    }

    /**
     * Without firstTime the call is gated by IndexUtils for database tasks; a refusal returns 1,
     * so combined results treat it as success. No scopes means the four default modules. Example:
     * results 1, 1, 2, 1 multiply to 2, so the result is 2.
     */
    private int migrateDbIndex(boolean firstTime, String... pkgNames) {
        int userId = UserUtils.getCurrentUserId();
        if (!firstTime && !IndexUtils.canTriggerIndexTask(0, userId)) {
            DSLog.it("RemoteSearchManager", "migrateDBIndex is not allowed now");
            return 1;
        }

        List<String> modules = new ArrayList<>(4);
        if (pkgNames.length == 0) {
            modules.add("calendar");
            modules.add("email");
            modules.add("notepad");
            modules.add("message");
        } else {
            Collections.addAll(modules, pkgNames);
        }
        int product = 1;
        for (String pkgName : modules) {
            product *= migratePkgNameIndex(firstTime, pkgName);
        }
        return product == 1 ? 1 : product == 0 ? 0 : 2;
    }

    /**
     * Accepts zero scopes, meaning "file", or exactly one; more than one returns 0. Under
     * migrateIndex case 3, the scopes meant for the database modules reach this method as well.
     */
    private int migrateFileIndex(boolean firstTime, String... pkgNames) {
        int ret;
        int userId = UserUtils.getCurrentUserId();
        if (!firstTime && !IndexUtils.canTriggerIndexTask(1, userId)) {
            DSLog.it("RemoteSearchManager", "migrateFileIndex is not allowed now");
            return 1;
        }

        if (pkgNames.length == 0) {
            ret = migratePkgNameIndex(firstTime, "file");
        } else if (pkgNames.length == 1) {
            ret = migratePkgNameIndex(firstTime, pkgNames[0]);
        } else {
            ret = 0;
            DSLog.et("RemoteSearchManager",
                    "migrateFileIndex unrecognized business identifier, pkgName: " + Arrays.toString(pkgNames));
        }
        return ret;
    }

    /**
     * Unlike the other two migrators, this gate applies even when firstTime is true.
     */
    private int migrateIntentIndex(boolean firstTime, String... pkgNames) {
        int ret;
        int userId = UserUtils.getCurrentUserId();
        if (!IndexUtils.canTriggerIndexTask(2, userId)) {
            DSLog.it("RemoteSearchManager", "migrateIntent is not allowed now");
            return 1;
        }

        if (pkgNames.length == 0) {
            ret = migratePkgNameIndex(firstTime, "intent");
        } else if (pkgNames.length == 1) {
            ret = migratePkgNameIndex(firstTime, pkgNames[0]);
        } else {
            ret = 0;
            DSLog.et("RemoteSearchManager",
                    "migrateIntent unrecognized business identifier, pkgName: " + Arrays.toString(pkgNames));
        }
        return ret;
    }

    /**
     * The task's ids are split on commas and passed to the module's index call. The telephony case
     * passes the constant 1 as the last argument where the others pass the task's user id, and
     * unknown packages return 0.
     */
    private int indexByType(SearchTaskItem taskItem) {
        int result;
        List<String> pkgNames = DbUtils.splitByComma(taskItem.getIds());
        int typeCode = typeCodeOf(taskItem.getPkgName());
        switch (typeCode) {
            case 0:
                result = new SmsSearcher().index(context, pkgNames, taskItem.getUserId());
                break;
            case 1:
                result = new EmailSearcher().index(context, pkgNames, taskItem.getUserId());
                break;
            case 2:
                result = new CalendarSearcher().index(context, pkgNames, taskItem.getUserId());
                break;
            case 3:
                result = new NotesSearcher().index(context, pkgNames, taskItem.getUserId());
                break;
            case 4:
                result = new MmsSearcher().index(context, pkgNames, 1);
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Unknown packages have no searcher and return 0.
     */
    private int syncByType(SearchTaskItem taskItem) {
        int result = 0;
        List<String> pkgNames = DbUtils.splitByComma(taskItem.getIds());
        Searcher searcher = searcherOf(taskItem.getPkgName());
        if (searcher != null) {
            result = searcher.sync(context, pkgNames, taskItem.getUserId());
        }
        return result;
    }

    /**
     * Unknown packages have no searcher and return 0.
     */
    private int removeByType(SearchTaskItem taskItem) {
        int result = 0;
        List<String> pkgNames = DbUtils.splitByComma(taskItem.getIds());
        Searcher searcher = searcherOf(taskItem.getPkgName());
        if (searcher != null) {
            result = searcher.remove(pkgNames, taskItem.getUserId());
        }
        return result;
    }

    private int handleDocumentTask(SearchTaskItem taskItem) {
        IndexProgressFlag.setState(1);
        int result;
        int typeCode = typeCodeOf(taskItem.getPkgName());
        IndexDeleter documentBuilder;
        // messages and unrecognized packages use the generic builder, the telephony provider has none
        switch (typeCode) {
            case 1:
                documentBuilder = new EmailIndexDocumentBuilder();
                break;
            case 2:
                documentBuilder = new CalendarDocumentBuilder();
                break;
            case 3:
                documentBuilder = new NotepadDocumentBuilder();
                break;
            case 4:
                documentBuilder = null;
                break;
            default:
                documentBuilder = new SearchDocumentBuilder();
                break;
        }
        // A null builder, which is only the telephony provider's case, returns 0 without deleting
        // anything.
        result = documentBuilder != null
                ? clearUserDocs(taskItem.getUserId(), taskItem.getPkgName(), documentBuilder) : 0;
        IndexProgressFlag.setState(0);
        return result;
    }

    /**
     * For "file", the pipe-separated ids lose blacklisted folders, and an empty remainder counts
     * as success. The rest is split into primary and other storages, each group is indexed
     * separately, and the codes are multiplied. "file.fulldisk" rebuilds the full-disk index and
     * recounts items. Any other package returns 1 untouched.
     */
    private int handleFileTask(SearchTaskItem taskItem) {
        int result = 1;
        if ("file".equals(taskItem.getPkgName())) {
            List<String> pkgNames = DbUtils.splitString(taskItem.getIds(), "\\|");
            FileUtils3.removeBlacklistedFolders(pkgNames);
            if (CollectionUtils2.isEmpty(pkgNames)) {
                return 1;
            }

            List<String> primaryStorages = new ArrayList<>(pkgNames.size());
            List<String> extraStorages = new ArrayList<>(pkgNames.size());
            for (String pkg : pkgNames) {
                if (FileUtils3.isPrimaryStorage(pkg)) {
                    primaryStorages.add(pkg);
                } else {
                    extraStorages.add(pkg);
                }
            }

            // A type-1 task marks the first file build, which tells the migrator it need not wait
            // for idle.
            boolean isFirstFileBuild = 1 == taskItem.getType() ? true : false;
            FileIndexMigrator migrator = new FileIndexMigrator();
            migrator.setNoNeedIdle(isFirstFileBuild);
            boolean idsObserver =
                    ConfigCenter.loadConfigs().getBoolean("hiai.ids.observer.switch", false);
            if (!CollectionUtils2.isEmpty(primaryStorages)) {
                result *=
                        migrator
                                .indexFiles(context, primaryStorages, true, taskItem.getIsCrawlContent(), idsObserver);
            }
            if (!CollectionUtils2.isEmpty(extraStorages)) {
                result *=
                        migrator
                                .indexFiles(context, extraStorages, false, taskItem.getIsCrawlContent(), idsObserver);
            }
        } else if ("file.fulldisk".equals(taskItem.getPkgName())) {
            result = new FileIndexMigrator().updateFullDiskIndex(context);
            IndexItemCountHelper.getInstance().calculateAllPkgIndexItemCount();
        }
        return result;
    }

    /**
     * Only the "file" package deletes index entries, for its pipe-separated storage keys; any
     * other package returns 0.
     */
    private int handleObserverTask(SearchTaskItem taskItem) {
        int result = 0;

        if ("file".equals(taskItem.getPkgName())) {
            FileIndexMigrator migrator = new FileIndexMigrator();
            List<String> storageKeys = DbUtils.splitString(taskItem.getIds(), "\\|");
            boolean idsObserver =
                    ConfigCenter.loadConfigs().getBoolean("hiai.ids.observer.switch", false);
            result = migrator.deleteFileIndex(context, storageKeys, idsObserver);
        }

        return result;
    }

    /**
     * Exact string matches only; every unknown name, including "file" and "intent", maps to 255.
     */
    private int typeCodeOf(String pkgName) {
        int typeCode;
        if ("message".equals(pkgName)) {
            typeCode = 0;
        } else if ("com.android.providers.telephony".equals(pkgName)) {
            typeCode = 4;
        } else if ("email".equals(pkgName)) {
            typeCode = 1;
        } else if ("calendar".equals(pkgName)) {
            typeCode = 2;
        } else if ("notepad".equals(pkgName)) {
            typeCode = 3;
        } else {
            typeCode = 255;
        }
        return typeCode;
    }

    /**
     * Code 255 gets no searcher, so callers return 0 for it.
     */
    private Searcher searcherOf(String pkgName) {
        Searcher searcher;
        int typeCode = typeCodeOf(pkgName);
        switch (typeCode) {
            case 0:
                searcher = new SmsSearcher();
                break;
            case 1:
                searcher = new EmailSearcher();
                break;
            case 2:
                searcher = new CalendarSearcher();
                break;
            case 3:
                searcher = new NotesSearcher();
                break;
            case 4:
                searcher = new MmsSearcher();
                break;
            default:
                searcher = null;
                break;
        }
        return searcher;
    }

    /**
     * A single MUST clause on the user's tag selects the documents to delete. The query delete
     * runs only if the prefix delete succeeded, because && short-circuits. commit2 runs either
     * way, so a partial prefix delete is still committed.
     */
    private int clearUserDocs(int userId, String pkgName, IndexDeleter remover) {
        int result;
        List<Query> valueQueries = new ArrayList<Query>();
        BooleanQuery.Builder booleanQuery = new BooleanQuery.Builder();
        booleanQuery.add(new TermQuery(new Term("userId", UserUtils.getUserTag(userId))), BooleanClause.Occur.MUST);
        valueQueries.add(booleanQuery.build());

        boolean delRet = remover.deleteWithPrefix(pkgName);
        result = delRet && remover.deleteQueries(valueQueries) ? 1 : 0;
        remover.commit2();
        return result;
    }

    /**
     * No progress flag is set here; the call returns 0 when the job fails or is interrupted.
     */
    public int forceMerge(IndexInfo info) {
        Callable<Integer> callable = () -> forceMergeTask(info);
        int result = 0;
        Future<Integer> future = executor.submit(callable);
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            DSLog.et("RemoteSearchManager", "forceMerge index failed, error: " + e.getMessage());
        }
        return result;
    }

    private static Integer forceMergeTask(IndexInfo indexInfo) throws Exception {
        PublicIndexManager manager = new PublicIndexManager();
        return manager.forceMerge(indexInfo);
    }

    /**
     * download file index.
     *
     * @param force     force flag
     * @param isDmpPush is update with dmp.
     */
    public void downloadFile(boolean force, boolean isDmpPush) {
        if (!hasFreeSpace()) {
            DSLog.it("RemoteSearchManager", " free space is not available to download dict.");
            return;
        }

        ConfigCenter remoteSearchConfig = ConfigCenter.loadConfigs();
        if (force) {
            remoteSearchConfig.setConfig("last.download.file.time", (Object) "-1");
        }

        int diff = 0;
        String lastDownloadFileTime = remoteSearchConfig.getString("last.download.file.time", "-1");
        String currentTime = TimeUtils.currentTimestamp();
        try {
            // A parse failure leaves diff at 0, so a stored time that cannot be parsed blocks
            // downloading while the interval is 1 or more.
            diff = TimeUtils.daysBetween(lastDownloadFileTime, currentTime);
        } catch (ParseException e) {
            DSLog.et("RemoteSearchManager",
                    "executeDownloadFile ParseException! lastDownloadFileTime: %s, currentTime: %s, errMsg: %s",
                    lastDownloadFileTime, currentTime, e.getMessage());
        }
        if (!"-1".equals(lastDownloadFileTime) && diff < remoteSearchConfig
                .getInt("index.download.interval.day", 1)) {
            DSLog.it("RemoteSearchManager",
                    "download file interval: %s, not allow to download file, lastDownloadFileTime:%s", diff, lastDownloadFileTime);
        } else {
            DSLog.it("RemoteSearchManager",
                    "executeDownloadFile interval: %s, allow to download file, lastDownloadFileTime:%s", diff, lastDownloadFileTime);
            CommonConfigManager.fetchCommonConfig(context, isDmpPush);
            SearchCommonConfigManager.fetchSearchCommonConfig(context);
            DictDownloader downloader = new DictDownloader(context);
            downloader.download();
            FileUtils3.loadBaseParamConfig(context);
        }
    }

    /**
     * 90 × 1024 × 1024 = 94,371,840 bytes. The storage is measured through ServiceHolder's context
     * rather than the engine's own context.
     */
    private boolean hasFreeSpace() {
        // 90 MB
        return FileUtils3.getAvailableStorage(ServiceHolder.getContext()) >= 94371840L;
    }

    /**
     * insert poisson index.
     *
     * @return insert status
     */
    public int insertPoissonIndexTask() {
        DSLog.it("RemoteSearchManager", "start insertPoissonIndexTask");
        PoissonSearchEngine.initInstance();
        PoissonSearchEngine.initConfig(context);
        PoissonIndexManagerService poissonManager = new PoissonIndexManagerService();
        poissonManager.beginIndexProcess();
        int countPerQuery = 50;
        int countPerTask = 10000;
        int rltFlag = 1;

        boolean isAllowBuildPoissonIndex = true;
        // The permission is re-read after each batch, so at least one batch runs if records exist.
        for (int count = 0; isAllowBuildPoissonIndex && count < countPerTask; count++) {
            DSLog.it("RemoteSearchManager", "insertPoissonIndexTask start loop " + count);
            List<PoissonIndexRecord> poissonList = poissonManager.queryUnindexedRecords(countPerQuery);
            if (poissonList.isEmpty()) {
                DSLog.it("RemoteSearchManager", "poissonList.isEmpty break the task.");
                break;
            }
            rltFlag = poissonManager.updateRecordsIndexed(poissonList);
            isAllowBuildPoissonIndex = IndexBuildController.getInstance(context).isAllowBuildPoissonIndex();
        }
        poissonManager.endIndexProcess();
        PoissonSearchEngine.getInstance().release();
        return rltFlag;
    }

    /**
     * get multi search session id.
     *
     * @param indexInfo index info.
     * @param pid       IPC process id.
     * @param pkgNames  list of package names
     * @return Search session object.
     */
    public ISearchSession getSearchSession(IndexInfo indexInfo, int pid, List<String> pkgNames) {
        // Same as the single-index overload, but the session spans the listed packages.
        SearchSessionManager sessionManager = SearchSessionManager.getInstance();
        return sessionManager.beginMultiSearch(context, indexInfo, pid, pkgNames);
    }

    /**
     * set poisson scalar schema.
     *
     * @param userId      user id
     * @param indexForms  fields
     * @param buildAction build action
     * @return status code
     */
    public int setPoissonScalarSchema(int userId, List<IndexForm> indexForms, int buildAction) {
        return PoissonIndexManagerService.setPoissonScalarSchema(userId, indexForms, buildAction);
    }

    /**
     * init hiai services when gallery search is switched on.
     */
    public void coldStartHiai() {
        DSLog.it("RemoteSearchManager", "coldStartHiai start.");
        if (GallerySearchCommon.isGallerySearchSwitchOn()) {
            TextDetectorService.getInstance(context);
            HiaiQuerySdkService.getInstance().init(context);
        }
        DSLog.it("RemoteSearchManager", "coldStartHiai end.");
    }

    /**
     * init Vision service
     */
    public void initVisionService() {
        HiAiFileParser.initVisionService(context);
    }
}
