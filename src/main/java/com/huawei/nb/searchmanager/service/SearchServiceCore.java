/*
 * Validates and authorizes incoming search-service requests, then hands them to shared singletons:
 * GlobalSearchManager for indexing, searching and distributed work, and IndexFormManager for index
 * forms, versions and searchable entities. Most entry points follow one pattern: reject empty or
 * null arguments with a method-specific default, run one of the SearchAuthorityManager checks, map
 * the package name to an index name through PkgNameUtils, and delegate. Index-data writes also
 * load the package's index forms and build an IndexInfo from user, group and index name.
 * initialize performs one-time setup, including two broadcast receivers and a config prune;
 * release undoes the receivers and disconnects tasks.
 */
package com.huawei.nb.searchmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SharedMemory;

import com.huawei.nb.database.bean.UniqueSearchConfig;
import com.huawei.nb.searchmanager.callback.IIndexChangeCallback;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.client.IFeedback;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.SearchIndexData;
import com.huawei.nb.searchmanager.client.SearchIntentItem;
import com.huawei.nb.searchmanager.client.Word;
import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.client.model.SearchableEntity;
import com.huawei.nb.searchmanager.client.schema.IndexSchemaType;
import com.huawei.nb.searchmanager.distribute.DeviceChangeCallback;
import com.huawei.nb.searchmanager.distribute.DeviceInfo;
import com.huawei.nb.searchmanager.distribute.FileReceiveCallback;
import com.huawei.nb.searchmanager.distribute.RemoteSearchCallback;
import com.huawei.nb.searchmanager.emuiclient.query.bulkcursor.BulkCursorDescriptorEx;
import com.huawei.nb.searchmanager.observer.receiver.SearchServiceReceiver;
import com.huawei.nb.searchmanager.observer.receiver.UnInStallReceiver;
import com.huawei.nb.searchmanager.query.bulkcursor.BulkCursorDescriptor;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.IndexCompatibilityUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.BaseSearchConfig;
import unnamed.ConfigCenter;
import unnamed.ConfigManager;
import unnamed.FileUtils3;
import unnamed.IndexFormManager;
import unnamed.GallerySearchCommon;
import unnamed.IndexServiceGuarder;
import unnamed.PkgNameUtils;
import unnamed.RecursiveFileObserverManager;
import unnamed.SafeHandler;
import unnamed.SearchAuthorityManager;
import unnamed.SearchSwitchManager;
import unnamed.UserUtils;

public class SearchServiceCore {
    /**
     * Guards only the check-and-set of initialized inside initialize; no other method takes this
     * lock.
     */
    private final Object lock = new Object();

    /**
     * Singleton fetched in the constructor; most request methods end by delegating to it, so its
     * state is shared with every other holder of the same instance.
     */
    private GlobalSearchManager indexManager;

    private Context context;

    /**
     * Assigned once in the constructor; runs the preparation, index, observer and task setup steps
     * of initialize and also stores the per-user switch in setSearchSwitch.
     */
    private ServiceInitHelper initHelper;

    /**
     * Becomes true under the lock at the start of initialize, before any setup has run, and is
     * read without the lock in release to decide whether the uninstall receiver is unregistered.
     */
    private boolean initialized;

    private SearchAuthorityManager permissionChecker;

    /**
     * Created and registered inside initialize; release unregisters it only when initialized is
     * true.
     */
    private UnInStallReceiver uninstallReceiver;

    /**
     * Stays null until initialize reaches its final steps, which is why release tests it for null
     * instead of relying on initialized.
     */
    private SearchServiceReceiver searchServiceReceiver;

    /**
     * One named handler is shared by the guarder built below and by ServiceHolder, so code that
     * reaches it through ServiceHolder posts to the same handler.
     */
    private final SafeHandler guarderHandler;

    private IndexServiceGuarder guarder;

    SearchServiceCore(Context context) {
        this.context = context;
        this.initHelper = new ServiceInitHelper(this.context);
        this.permissionChecker = SearchAuthorityManager.getInstance();
        this.indexManager = GlobalSearchManager.getInstance(context);
        // The handler must exist before the guarder because the guarder is constructed with it;
        // both are then published statically through ServiceHolder, so constructing a second core
        // replaces what ServiceHolder holds.
        this.guarderHandler = new SafeHandler("IndexServiceGuarderHandler");
        this.guarder = new IndexServiceGuarder(this.guarderHandler, this.context);
        ServiceHolder.setGuarderHandler(this.guarderHandler);
        ServiceHolder.setGuarder(this.guarder);
        // A new core has no receivers registered and no indexes loaded; nothing is started until
        // initialize is called.
        this.initialized = false;
    }

    public void initialize() {
        // ensure this method runs only once
        synchronized (lock) {
            // A second call returns here at once, even while the first call is still running its
            // setup, because the flag is set before the work starts rather than after it finishes.
            if (initialized) {
                DSLog.it("SearchServiceCore", "had initialized, return");
                return;
            }
            initialized = true;
        }
        // Setup runs strictly in the order written: helper preparation, startup-time scheduling
        // and loading of authority items all come before any index, observer or task setup.
        initHelper.prepare();
        ServiceHolder.scheduleStartupTimeRecord();
        permissionChecker.loadAuthorityItems();
        // register to receive uninstall broadcast
        uninstallReceiver = new UnInStallReceiver(context);
        uninstallReceiver.register();
        // loadConfigs is called twice here, first to set up the feedback log and then to reset;
        // both happen before the indexes are initialized.
        ConfigManager.loadConfigs()
                .initFeedbackLog();
        ConfigManager.loadConfigs()
                .reset();
        // Indexes, then observers, then tasks are initialized by the helper, and only afterwards
        // does ServiceHolder start its services.
        initHelper.initIndexes();
        initHelper.initObservers();
        initHelper.initTasks();
        ServiceHolder.startServices();

        // Indexing is switched on only after indexes, observers, tasks and services have been
        // started above.
        SearchSwitchManager.getInstance()
                .setIndexing(true);

        // The service receiver is created this late, which is why release tests it for null rather
        // than using the initialized flag.
        searchServiceReceiver = new SearchServiceReceiver(context);
        searchServiceReceiver.register();

        // Pruning runs last and reads both the ConfigManager list and the ConfigCenter list as
        // they stand after the reset above.
        deleteDeprecatedConfig();
    }

    public void release() {
        // The uninstall receiver is unregistered only once initialize has set the flag; the
        // service receiver relies on its own null test because initialize creates it later.
        if (initialized) {
            context.unregisterReceiver(uninstallReceiver);
        }
        if (searchServiceReceiver != null) {
            context.unregisterReceiver(searchServiceReceiver);
        }
        // Tasks are disconnected whether or not initialize ever ran.
        indexManager.disconnectAllTasks();
    }

    public void setSearchSwitch(String pkgName, boolean enable, String callingPkgName) {
        // Enabling is refused while global search is disabled system-wide, but a request to
        // disable passes this check, so the switch can still be turned off then.
        if (enable && !SearchSwitchManager.getInstance()
                .isGlobalSearchEnabled()) {
            DSLog.et("SearchServiceCore", "system property not allow global search.");
            return;
        }
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore", "Failed to setSearchSwitch, error: null input parameter");
            return;
        }
        // Uses the switch form of the permission check with the flag pair false, true, the same
        // pair executeClearData uses; -1 means denied and the call returns silently.
        if (permissionChecker.checkPermissionWithSwitch(context, pkgName, callingPkgName, false, true) == -1) {
            DSLog.et("SearchServiceCore", "search client setSearchSwitch cannot obtain permission");
            return;
        }
        // The switch is stored per user, and the user comes from the Binder calling uid, so it
        // reflects the caller only while handling the incoming binder call.
        final int userId = UserUtils.getUserId(Binder.getCallingUid());
        if (initHelper != null) {
            initHelper.setSearchSwitch(userId, enable);
        }
    }

    /**
     * This interface is to execute a db crawl task.
     *
     * @param pkgName The target package name.
     * @param idList the id list to be crawled
     * @param op operate type
     * @param callingPkgName The pkgName of calling package.
     */
    public void executeDbCrawl(String pkgName, List<String> idList, int op, String callingPkgName) {
        // The crawl and legacy index entry points share this shape: empty package or caller names
        // are rejected and logged, checkAccess returning -1 rejects the caller, and only then is
        // the package mapped to an index name.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore", "Failed to executeDBCrawl, error: null input parameter");
            return;
        }
        if (permissionChecker.checkAccess(context, pkgName, callingPkgName) == -1) {
            DSLog.et("SearchServiceCore", "search client executeDBCrawl cannot obtain permission");
            return;
        }
        DSLog.it("SearchServiceCore", "executeDBCrawl start, pkgName:%s, op:%s，callingPkgName:%s, idList:%s",
                pkgName,
                op,
                callingPkgName,
                idList);
        // The request first goes through DbIndexOperateCache, which returns the ids to crawl; the
        // index manager only ever receives the list this cache returns, not the caller's idList.
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        List<String> uniqueIdList = DbIndexOperateCache.getInstance()
                .cacheIndexOperate(indexName, op, idList);
        // Collections.emptyList().equals matches any empty List, not only the shared instance, so
        // an empty result ends the method; a null result does not match and is passed on.
        if (Collections.emptyList()
                .equals(uniqueIdList)) {
            return;
        }
        indexManager.executeDbCrawl(indexName, uniqueIdList, op);
    }

    /**
     * This interface is to execute a file crawl task.
     *
     * @param pkgName The target package name.
     * @param path The root path of crawl.
     * @param isRecursive The crawl mode.
     * @param maxDepth Max depth to be searched.
     * @param callingPkgName The pkgName of calling package.
     */
    public void executeFileCrawl(String pkgName, String path, boolean isRecursive, int maxDepth,
            String callingPkgName) {
        // Unlike executeDbCrawl, an empty root path is also rejected here.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(path)) {
            DSLog.et("SearchServiceCore", "Failed to executeFileCrawl, error: null input parameter");
            return;
        }
        if (permissionChecker.checkAccess(context, pkgName, callingPkgName) == -1) {
            DSLog.et("SearchServiceCore", "search client executeFileCrawl cannot obtain permission");
            return;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        // isRecursive and maxDepth go to the index manager unchanged; this method puts no range on
        // maxDepth.
        indexManager.executeFileCrawlByPath(indexName, path, isRecursive, maxDepth);
    }

    /**
     * This interface is to insert the document to index.
     *
     * @param pkgName The target package name.
     * @param indexDataList The data which will be insert into index.
     * @param requests the insert request params
     * @param callingPkgName the pkgName of calling package
     * @return 0 on invalid input or denied permission
     */
    public int executeInsertIndex(String pkgName, List<SearchIndexData> indexDataList, List<Attributes> requests,
            String callingPkgName) {
        // A null or empty indexDataList is rejected, while requests may be null or empty; both
        // failure branches return 0, so the result alone does not tell invalid input apart from
        // denial.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || indexDataList == null
                || indexDataList.isEmpty()) {
            DSLog.et("SearchServiceCore", "Failed to executeInsertIndex, error: null input parameter");
            return 0;
        }
        if (permissionChecker.checkAccess(context, pkgName, callingPkgName) == -1) {
            DSLog.et("SearchServiceCore", "search client executeInsertIndex cannot obtain permission");
            return 0;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        // The index manager's result is returned unchanged.
        return indexManager.executeInsertIndex(indexName, indexDataList, requests);
    }

    /**
     * This interface is to update the document in index.
     *
     * @param pkgName The target package name.
     * @param indexDataList The data which will be updated in index.
     * @param requests the update request params
     * @param callingPkgName the pkgName of calling package
     * @return 0 on invalid input or denied permission
     */
    public int executeUpdateIndex(String pkgName, List<SearchIndexData> indexDataList, List<Attributes> requests,
            String callingPkgName) {
        // Mirrors executeInsertIndex: the same guards, the same 0 on either failure, and the same
        // mapping of package to index name before delegating the update.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || indexDataList == null
                || indexDataList.isEmpty()) {
            DSLog.et("SearchServiceCore", "Failed to executeUpdateIndex, error: null input parameter");
            return 0;
        }
        if (permissionChecker.checkAccess(context, pkgName, callingPkgName) == -1) {
            DSLog.et("SearchServiceCore", "search client executeUpdateIndex cannot obtain permission");
            return 0;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        return indexManager.executeUpdateIndex(indexName, indexDataList, requests);
    }

    /**
     * This interface is to delete the document according to keywords.
     *
     * @param pkgName The target package name.
     * @param docIds ID list of the document which will be deleted.
     * @param requests The attributes of the document which will be deleted.
     * @param callingPkgName pkgName of client
     * @return 0 on invalid input or denied permission
     */
    public int executeDeleteIndex(String pkgName, List<String> docIds, List<Attributes> requests,
            String callingPkgName) {
        // Only the two names are checked; docIds and requests may be null or empty and are handed
        // to the index manager as they are.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore", "Failed to executeDeleteIndex, error: null input parameter");
            return 0;
        }
        // permission check
        if (permissionChecker.checkAccess(context, pkgName, callingPkgName) == -1) {
            DSLog.et("SearchServiceCore", "search client executeDeleteIndex cannot obtain permission");
            return 0;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        return indexManager.executeDeleteIndex(indexName, docIds, requests);
    }

    /**
     * This interface is to execute a db search task.
     *
     * @param pkgName The target package name.
     * @param query query string.
     * @param searchFields the fields to search, must not be empty.
     * @param requests Property types to be searched.
     * @param callingPkgName the pkgName of calling package.
     * @return the result of ResultSet
     */
    public BulkCursorDescriptor executeSearch(String pkgName, String query, List<String> searchFields,
            List<Attributes> requests, String callingPkgName) {
        // Search needs a non-empty query and at least one search field; every failure returns null
        // rather than an empty cursor.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(query) || searchFields == null
                || searchFields.isEmpty()) {
            DSLog.et("SearchServiceCore", "Failed to executeSearch, error: null input parameter");
            return null;
        }
        // permission check
        if (permissionChecker.checkAccess(context, pkgName, callingPkgName) == -1) {
            DSLog.et("SearchServiceCore", "search client executeSearch cannot obtain permission");
            return null;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);

        // A second gate follows checkAccess: checkHisearchPermission gets the caller, the mapped
        // index name, the context and a flag that is false here, and a false answer returns null
        // without logging.
        boolean isHwUser = false;
        boolean hasHisearchPermission = FileUtils3.checkHisearchPermission(callingPkgName, indexName, context, isHwUser);
        if (!hasHisearchPermission) {
            return null;
        }

        return indexManager.executeSearch(indexName, query, searchFields, requests, callingPkgName);
    }

    public BulkCursorDescriptorEx executeEmuiSearch(String pkgName, String query, List<String> searchFields,
            List<Attributes> requests, String callingPkgName) {
        // Same validation and the same two permission gates as executeSearch; only the delegated
        // call and the extended cursor descriptor type differ.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(query) || searchFields == null
                || searchFields.isEmpty()) {
            DSLog.et("SearchServiceCore", "Failed to executeEmuiSearch, error: null input parameter");
            return null;
        }

        if (permissionChecker.checkAccess(context, pkgName, callingPkgName) == -1) {
            DSLog.et("SearchServiceCore", "search client executeEmuiSearch cannot obtain permission");
            return null;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);

        boolean isHwUser = false;
        boolean hasHisearchPermission = FileUtils3.checkHisearchPermission(callingPkgName, indexName, context, isHwUser);
        if (!hasHisearchPermission) {
            return null;
        }

        return indexManager.executeEmuiSearch(indexName, query, searchFields, requests, callingPkgName);
    }

    /**
     * This interface is to execute an intent search task.
     *
     * @param indexPkg The package name of the index.
     * @param query query string.
     * @param displayKeys Property types to be search.
     * @param intentType the intent type
     * @param pkgName the pkgName of calling package.
     * @return the result of ResultSet
     */
    public List<SearchIntentItem> executeIntentSearch(String indexPkg, String query, List<String> displayKeys,
            String intentType, String pkgName) {
        // The start time is taken before any check, but the cost is logged only on the success
        // path.
        long start = System.currentTimeMillis();
        // Global search must be enabled system-wide for any intent search, and this is tested
        // before the arguments are validated.
        if (!SearchSwitchManager.getInstance()
                .isGlobalSearchEnabled()) {
            DSLog.et("SearchServiceCore", "system property not allow global search.");
            return null;
        }
        // Only indexPkg, query, displayKeys and intentType are validated here; the calling pkgName
        // goes to checkAccess without an emptiness test.
        if (TextUtils.isEmpty(indexPkg) || TextUtils.isEmpty(query) || displayKeys == null || displayKeys.isEmpty()
                || TextUtils.isEmpty(intentType)) {
            DSLog.et("SearchServiceCore", "Failed to executeIntentSearch, error: null input parameter");
            return null;
        }

        // permission check
        if (permissionChecker.checkAccess(context, indexPkg, pkgName) == -1) {
            DSLog.et("SearchServiceCore", "search client executeIntentSearch cannot obtain permission");
            return null;
        }
        String indexName = PkgNameUtils.packageToIndexName(indexPkg);
        List<SearchIntentItem> res = indexManager.executeIntentSearch(indexName, query, displayKeys, intentType);
        DSLog.it("SearchServiceCore", "search client executeIntentSearch cost:%s", (System.currentTimeMillis() - start));
        return res;
    }

    /**
     * Multi db or file search
     *
     * @param pkgName The target package name.
     * @param searchArgs The search args.
     * @param callingPkgName the pkgName of calling package.
     * @return the result of ResultSet
     */
    public BulkCursorDescriptor executeMultiSearch(String pkgName, Bundle searchArgs,
            String callingPkgName) {
        // Bundle.isEmpty rejects a bundle with no keys. Unlike the other search methods, the raw
        // package name, not the mapped index name, is passed to the index manager.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || searchArgs == null
                || searchArgs.isEmpty()) {
            DSLog.et("SearchServiceCore", "Failed to executeMultiSearch, error: null input parameter");
            return null;
        }

        if (permissionChecker.checkAccess(context, pkgName, callingPkgName) == -1) {
            DSLog.et("SearchServiceCore", "search client executeMultiSearch cannot obtain permission");
            return null;
        }
        return indexManager.executeMultiSearch(pkgName, searchArgs, callingPkgName);
    }

    /**
     * This interface executed the word segmentation.
     *
     * @param pkgName The target package name.
     * @param txt query string.
     * @param callingPkgName the pkgName of calling package.
     * @return the result of ResultSet
     */
    public List<Word> executeAnalyzeText(String pkgName, String txt, String callingPkgName) {
        // The package names serve only to gate access; the analysis itself is given just the text.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(txt)) {
            DSLog.et("SearchServiceCore", "Failed to executeAnalyzeText, error: null input parameter");
            return null;
        }
        if (permissionChecker.checkAccess(context, pkgName, callingPkgName) == -1) {
            DSLog.et("SearchServiceCore", "search client executeAnalyzeText cannot obtain permission");
            return null;
        }
        return indexManager.executeAnalyzeText(txt);
    }

    /**
     * This interface is to delete the document according to search type.
     *
     * @param pkgName The target package name.
     * @param type The type which will be clear data.
     * @param callingPkgName pkgName of client
     */
    public void executeClearData(String pkgName, int type, String callingPkgName) {
        // Clearing uses the switch form of the permission check (false, true) instead of
        // checkAccess; type is passed on without validation.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore", "Failed to executeClearData, error: null input parameter");
            return;
        }
        // permission check
        if (permissionChecker.checkPermissionWithSwitch(context, pkgName, callingPkgName, false, true) == -1) {
            DSLog.et("SearchServiceCore", "search client executeClearData cannot obtain permission");
            return;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        indexManager.executeClearData(indexName, type);
    }

    /**
     * This interface is to grant the file permission to share.
     *
     * @param pkgName The target package name.
     * @param toShareFile the filePath which will be shared
     * @param receiverPackage target app
     * @param type the paremission type, read or write
     * @param callingPkgName the pkgName of calling package
     * @return "" on failure
     */
    public String grantFilePermission(String pkgName, String toShareFile, String receiverPackage, int type,
            String callingPkgName) {
        // All four strings must be non-empty; every failure returns the empty string, which is
        // also the result when type matches neither branch below.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(toShareFile)
                || TextUtils.isEmpty(receiverPackage)) {
            DSLog.et("SearchServiceCore", "Failed to grantFilePermission, error: null input parameter");
            return "";
        }
        // This switch check passes false for both flags, unlike setSearchSwitch and
        // executeClearData, which pass false and true.
        if (permissionChecker.checkPermissionWithSwitch(context, pkgName, callingPkgName, false, false) == -1) {
            DSLog.et("SearchServiceCore",
                    "grantFilePermission cannot obtain permission, %s, %s",
                    pkgName,
                    callingPkgName);
            return "";
        }

        // Beyond the authority check, the calling package must itself hold the storage permission
        // matching the type: 1 needs read, 2 needs write. For example type 2 with only read
        // granted, or type 3 with both granted, falls through and returns the empty string.
        PackageManager pm = context.getPackageManager();
        if (type == 1 && pm.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, callingPkgName)
                == PackageManager.PERMISSION_GRANTED) {
            return indexManager.grantFilePermission(pkgName, toShareFile, receiverPackage, type);
        } else if (type == 2 && pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, callingPkgName)
                == PackageManager.PERMISSION_GRANTED) {
            return indexManager.grantFilePermission(pkgName, toShareFile, receiverPackage, type);
        }
        return "";
    }

    /**
     * This interface is to revoke the file permission to share.
     *
     * @param pkgName The target package name.
     * @param toShareFile the filePath which has been shared.
     * @param receiverPackage target app
     * @param type the paremission type, read or write
     * @param callingPkgName the pkgName of calling package.
     * @return "" on invalid input or denied permission
     */
    public String revokeFilePermission(String pkgName, String toShareFile, String receiverPackage, int type,
            String callingPkgName) {
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(toShareFile)
                || TextUtils.isEmpty(receiverPackage)) {
            DSLog.et("SearchServiceCore", "Failed to revokeFilePermission, error: null input parameter");
            return "";
        }
        // Same validation and permission flags as grantFilePermission.
        if (permissionChecker.checkPermissionWithSwitch(context, pkgName, callingPkgName, false, false) == -1) {
            DSLog.et("SearchServiceCore",
                    "revokeFilePermission cannot obtain permission, %s, %s",
                    pkgName,
                    callingPkgName);
            return "";
        }
        // Unlike granting, revoking checks no storage permission and does not restrict type; any
        // value passes through to the index manager.
        return indexManager.revokeFilePermission(pkgName, toShareFile, receiverPackage, type);
    }

    public int setIndexForm(String pkgName, int version, List<IndexForm> indexForms, IndexSchemaType schemaType,
            String callingPkgName) {
        // An empty indexForms list is rejected only for the CUSTOM schema code; other schema types
        // pass with an empty list. schemaType is dereferenced only when the list is empty. Invalid
        // input returns 0, while denial returns the PERMISSION_DENIED code.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || indexForms == null
                || (indexForms.isEmpty() && (schemaType.getSchemaCode() == IndexSchemaType.CUSTOM.getSchemaCode()))) {
            DSLog.et("SearchServiceCore", "Failed to setIndexForm, error: null input parameter");
            return 0;
        }
        // This and the other index-form, index-data and session methods use checkCallingAuthority
        // with true as the last flag, instead of the checkAccess used by the older entry points
        // above.
        if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "setIndexForm cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }

        // save gallery SearchableEntity when a gallery app sets its index form
        setGallerySearchableEntity(callingPkgName);

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        // 1 is treated as success. If the index has no recorded version yet (0), version 4 is
        // stored: the first successful call for a new package records 4, and later calls see 4 and
        // leave it alone.
        int ret = IndexFormManager.setIndexForms(indexName, version, indexForms, schemaType);
        // on the first successful setIndexForm, set the current index version
        if (ret == 1 && IndexFormManager.getIndexVersion(context, indexName) == 0) {
            DSLog.it("SearchServiceCore",
                    "it is first time setIndexForm, so set current index version:4 pkgName:" + pkgName);
            IndexFormManager.setIndexVersion(context, indexName, 4);
        }
        return ret;
    }

    private void setGallerySearchableEntity(String callingPkgName) {
        // Called for every setIndexForm that passes permission, before the forms are stored; it
        // does nothing unless callingPkgName equals one of the two fixed gallery package names in
        // the array below.
        DSLog.it("SearchServiceCore", "setGallerySearchableEntity callingPkgName " + callingPkgName);

        String[] galleryPackages = {"com.huawei.photos", "com.android.gallery3d"};
        for (int i = 0; i < galleryPackages.length; i++) {
            String packageName = galleryPackages[i];
            if (packageName.equals(callingPkgName)) {
                // The entity uses the caller's package, empty strings for the next three fields
                // and a fixed activity class; the save code is turned into a SearchResult whose
                // anonymized message is only logged, so a failed save does not stop setIndexForm.
                SearchableEntity entity = new SearchableEntity(packageName, "", "", "",
                        "com.huawei.gallery.app.SearchMainActivity", true, 1, "1");
                int err = IndexFormManager.saveSearchableEntity(context, entity, packageName);
                SearchResult result = SearchResult.getSearchResult(err);
                DSLog.it("SearchServiceCore", "set gallery searchableEntity result " +
                        DeviceNameUtils.anonymize(result.getRetMsg()));
            }
        }
    }

    public int clearIndexForm(String pkgName, String callingPkgName) {
        // Returns 0 for invalid input and the PERMISSION_DENIED code on denial; otherwise the
        // IndexFormManager result is returned as is.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore", "Failed to clearIndexForm, error: null input parameter");
            return 0;
        }
        if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "clearIndexForm cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        return IndexFormManager.clearIndexForms(indexName);
    }

    public int getIndexFormVersion(String pkgName, String callingPkgName) {
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore", "Failed to getIndexFormVersion, error: null input parameter");
            // This method uses its own raw codes: -4 for empty input and -6 for denied permission.
            return -4;
        }
        // When the caller is the fixed peer-service package and pkgName equals the stored photos
        // signature, pkgName is replaced by the photos package name and the authority check is
        // skipped. getIndexForm and the insert, update, delete and clearIndex methods below repeat
        // this substitution.
        if ("com.huawei.hwddmp".equals(callingPkgName) && pkgName.equals(permissionChecker.getPhotosSignature())) {
            pkgName = permissionChecker.getPhotosPackageName();
        } else if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "getIndexFormVersion cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return -6;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        int version = IndexFormManager.getIndexFormVersion(indexName);
        // A negative version means no index form was set; it is logged but still returned
        // unchanged, so callers receive the negative value itself.
        if (version < 0) {
            DSLog.et("SearchServiceCore", "version of %s is %s, hadn't set indexForm", pkgName, version);
        }
        return version;
    }

    public List<IndexForm> getIndexForm(String pkgName, String callingPkgName) {
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore", "Failed to getIndexForm, error: null input parameter");
            return null;
        }
        // huawei gallery compatible
        if ("com.huawei.hwddmp".equals(callingPkgName) && pkgName.equals(permissionChecker.getPhotosSignature())) {
            pkgName = permissionChecker.getPhotosPackageName();
        } else if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "getIndexForm cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return null;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        // A null result is logged and returned as null; no empty list is substituted.
        if (indexForms == null) {
            DSLog.et("SearchServiceCore", "indexForms of %s is null", pkgName);
        }
        return indexForms;
    }

    public List<IndexData> insertIndexData(String groupId, String pkgName, List<IndexData> indexDataList,
            String callingPkgName) {
        // On any failure the caller's own list is returned unchanged, so a failed request echoes
        // its input; on success the index manager's list is returned instead.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(groupId)
                || indexDataList == null || indexDataList.isEmpty()) {
            DSLog.et("SearchServiceCore", "Failed to insert index, error: null input parameter");
            return indexDataList;
        }
        if ("com.huawei.hwddmp".equals(callingPkgName) && pkgName.equals(permissionChecker.getPhotosSignature())) {
            pkgName = permissionChecker.getPhotosPackageName();
        } else if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "insert IndexData cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return indexDataList;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        // Index data can only be written once the package has index forms; without them the input
        // list comes back untouched.
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.et("SearchServiceCore", "Failed to get indexForms of %s", pkgName);
            return indexDataList;
        }

        // The user comes from the Binder calling uid, so it reflects the caller only while the
        // incoming binder call is being handled; the IndexInfo ties that user, the group and the
        // index name together.
        int userId = UserUtils.getUserId(Binder.getCallingUid());
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);

        return indexManager.insertIndexData(indexInfo, indexDataList, indexForms);
    }

    public int insertIndexDataFromMemory(String groupId, String pkgName, SharedMemory idxDataMemory,
            SharedMemory idxNameValueMemory, String callingPkgName) {
        // Shared-memory form of insertIndexData: both regions must be non-null, and failures
        // return SearchResult codes, ILLEGAL_ARGUMENT for bad input or missing forms and
        // PERMISSION_DENIED on denial, instead of echoing data back.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(groupId)
                || idxDataMemory == null || idxNameValueMemory == null) {
            DSLog.et("SearchServiceCore", "Failed to insert index, error: null input parameter");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }
        if ("com.huawei.hwddmp".equals(callingPkgName) && pkgName.equals(permissionChecker.getPhotosSignature())) {
            pkgName = permissionChecker.getPhotosPackageName();
        } else if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "insert IndexData cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.et("SearchServiceCore", "Failed to get indexForms of %s", pkgName);
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        int userId = UserUtils.getUserId(Binder.getCallingUid());
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);
        // Both regions and the loaded forms go to the index manager in one call, and its int
        // result is returned.
        return indexManager.insertIndexShared(indexInfo, idxDataMemory, idxNameValueMemory, indexForms);
    }

    public List<IndexData> updateIndexData(String groupId, String pkgName, List<IndexData> indexDataList,
            String callingPkgName) {
        // Same guards, photos substitution, form lookup and IndexInfo construction as
        // insertIndexData; only the final delegation differs.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(groupId)
                || indexDataList == null || indexDataList.isEmpty()) {
            DSLog.et("SearchServiceCore", "Failed to update index, error: null input parameter");
            return indexDataList;
        }
        if ("com.huawei.hwddmp".equals(callingPkgName) && pkgName.equals(permissionChecker.getPhotosSignature())) {
            pkgName = permissionChecker.getPhotosPackageName();
        } else if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "update IndexData cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return indexDataList;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.et("SearchServiceCore", "Failed to get indexForms of %s", pkgName);
            return indexDataList;
        }

        int userId = UserUtils.getUserId(Binder.getCallingUid());
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);
        return indexManager.updateIndexData(indexInfo, indexDataList, indexForms);
    }

    public int updateIndexDataFromMemory(String groupId, String pkgName, SharedMemory idxDataMemory,
            SharedMemory idxNameValueMemory, String callingPkgName) {
        // Same guards and error codes as insertIndexDataFromMemory, ending in the shared-memory
        // update.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(groupId)
                || idxDataMemory == null || idxNameValueMemory == null) {
            DSLog.et("SearchServiceCore", "Failed to update index, error: null input parameter");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }
        if ("com.huawei.hwddmp".equals(callingPkgName) && pkgName.equals(permissionChecker.getPhotosSignature())) {
            pkgName = permissionChecker.getPhotosPackageName();
        } else if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "update IndexData cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.et("SearchServiceCore", "Failed to get indexForms of %s", pkgName);
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        int userId = UserUtils.getUserId(Binder.getCallingUid());
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);
        return indexManager.updateIndexShared(indexInfo, idxDataMemory, idxNameValueMemory, indexForms);
    }

    public List<IndexData> deleteIndexData(String groupId, String pkgName, List<IndexData> indexDataList,
            String callingPkgName) {
        // Same guards and list-echo failure behaviour as insertIndexData, ending in the delete.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(groupId)
                || indexDataList == null || indexDataList.isEmpty()) {
            DSLog.et("SearchServiceCore", "Failed to delete index, error: null input parameter");
            return indexDataList;
        }
        if ("com.huawei.hwddmp".equals(callingPkgName) && pkgName.equals(permissionChecker.getPhotosSignature())) {
            pkgName = permissionChecker.getPhotosPackageName();
        } else if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "delete cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return indexDataList;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.et("SearchServiceCore", "Failed to get indexForms of %s", pkgName);
            return indexDataList;
        }

        int userId = UserUtils.getUserId(Binder.getCallingUid());
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);
        return indexManager.deleteIndexData(indexInfo, indexDataList, indexForms);
    }

    public int deleteIndexDataFromMemory(String groupId, String pkgName, SharedMemory idxDataMemory,
            SharedMemory idxNameValueMemory, String callingPkgName) {
        // Same guards and error codes as insertIndexDataFromMemory, ending in the shared-memory
        // delete.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(groupId)
                || idxDataMemory == null || idxNameValueMemory == null) {
            DSLog.et("SearchServiceCore", "Failed to delete index, error: null input parameter");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }
        if ("com.huawei.hwddmp".equals(callingPkgName) && pkgName.equals(permissionChecker.getPhotosSignature())) {
            pkgName = permissionChecker.getPhotosPackageName();
        } else if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "delete cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.et("SearchServiceCore", "Failed to get indexForms of %s", pkgName);
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        int userId = UserUtils.getUserId(Binder.getCallingUid());
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);
        return indexManager.deleteIndexShared(indexInfo, idxDataMemory, idxNameValueMemory, indexForms);
    }

    public List<String> deleteIndexByTerm(String groupId, String pkgName, String term, List<String> fields,
            String callingPkgName) {
        // fields must be non-null but may be empty; every failure returns the fields list itself,
        // while success returns the index manager's list.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(groupId)
                || TextUtils.isEmpty(term) || fields == null) {
            DSLog.et("SearchServiceCore", "Failed to delete index by term, error: null input parameter");
            return fields;
        }
        if ("com.huawei.hwddmp".equals(callingPkgName) && pkgName.equals(permissionChecker.getPhotosSignature())) {
            pkgName = permissionChecker.getPhotosPackageName();
        } else if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "deleteByTerm cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return fields;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.et("SearchServiceCore", "Failed to get indexForms of %s", pkgName);
            return fields;
        }

        int userId = UserUtils.getUserId(Binder.getCallingUid());
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);
        return indexManager.deleteByTerm(indexInfo, term, fields, indexForms);
    }

    public int deleteIndexByQuery(String groupId, String pkgName, String query, String callingPkgName) {
        // Every failure in this method, including missing index forms, returns 0.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(groupId)
                || TextUtils.isEmpty(query)) {
            DSLog.et("SearchServiceCore", "Failed to delete index by query, error: null input parameter");
            return 0;
        }
        if ("com.huawei.hwddmp".equals(callingPkgName) && pkgName.equals(permissionChecker.getPhotosSignature())) {
            pkgName = permissionChecker.getPhotosPackageName();
        } else if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "deleteByQuery cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return 0;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.et("SearchServiceCore", "Failed to get indexForms of %s", pkgName);
            return 0;
        }

        int userId = UserUtils.getUserId(Binder.getCallingUid());
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);
        return indexManager.deleteByQuery(indexInfo, query, indexForms);
    }

    public int clearIndex(String groupId, String pkgName, Map<String, List<String>> searchableTypes, int clearType,
            String callingPkgName) {
        // searchableTypes is not validated and index forms are not loaded here, unlike the other
        // index-data methods.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(groupId)) {
            DSLog.et("SearchServiceCore", "Failed to clearIndex, error: null input parameter");
            return 0;
        }
        if ("com.huawei.hwddmp".equals(callingPkgName) && pkgName.equals(permissionChecker.getPhotosSignature())) {
            pkgName = permissionChecker.getPhotosPackageName();
        } else if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "clearIndex cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return 0;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        int userId = UserUtils.getUserId(Binder.getCallingUid());
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);
        int ret = indexManager.clearIndex(indexInfo, searchableTypes, clearType);
        // After a successful clear (1) of the group named defaultGroup, the index version is set
        // back to 4, the value setIndexForm records the first time; clears of any other group
        // leave the version unchanged.
        if (ret == 1 && groupId.equals("defaultGroup")) {
            boolean success = IndexFormManager.setIndexVersion(context, indexName, 4);
            DSLog.it("SearchServiceCore",
                    "clear local index done, set current index version of %s result %s",
                    pkgName,
                    success);
        }
        return ret;
    }

    public ISearchSession beginSearch(String groupId, String pkgName, String callingPkgName) {
        long start = System.currentTimeMillis();
        // The start time is taken before validation so both logged costs include it.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore", "Failed to beginSearch, error: null input parameter");
            return null;
        }

        if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "beginSearch cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return null;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);

        // Unlike the write methods, the session is keyed by the current user id rather than the
        // Binder calling uid, and the caller's package is recorded on the IndexInfo.
        int userId = UserUtils.getCurrentUserId();
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);
        indexInfo.setCallingPkgName(callingPkgName);
        // The client is identified by calling pid plus package, the same pair endSearch and the
        // death-binder methods build.
        int callingPid = Binder.getCallingPid();
        ClientInfo clientInfo = new ClientInfo(callingPid, callingPkgName);

        // When the gallery condition holds for the target package, search type 1 is set before the
        // session is created; endSearch applies the same test to its IndexInfo.
        if (GallerySearchCommon.checkGalleryBeginSearchCondition(pkgName)) {
            indexInfo.setSearchType(1);
            DSLog.it("SearchServiceCore", "need begin poisson mm search");
        }

        // init_cost measures validation and setup before the manager call; total cost also
        // includes creating the session.
        long init = System.currentTimeMillis();
        ISearchSession iss = indexManager.beginSearch(indexInfo, clientInfo);
        DSLog.it(true, "SearchServiceCore", "beginSearch end for %s, init_cost:%s, total cost:%s",
                indexName, (init - start), (System.currentTimeMillis() - start));
        return iss;
    }

    public void endSearch(String groupId, String pkgName, ISearchSession iss, String callingPkgName) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore", "Failed to endSearch, error: null input parameter");
            return;
        }
        if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "endSearch cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return;
        }
        // Rebuilds the IndexInfo and ClientInfo the same way beginSearch does, except that the
        // calling package is not set on the IndexInfo, and passes the session object the caller
        // supplies.
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        int userId = UserUtils.getCurrentUserId();
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);
        int callingPid = Binder.getCallingPid();
        ClientInfo clientInfo = new ClientInfo(callingPid, callingPkgName);
        if (GallerySearchCommon.checkGalleryBeginSearchCondition(pkgName)) {
            indexInfo.setSearchType(1);
        }
        indexManager.endSearch(indexInfo, clientInfo, iss);
    }

    public void registerIndexChangeListener(String groupId, String pkgName, IIndexChangeCallback callback,
            String callingPkgName) {
        // The log runs before validation, so rejected calls are recorded too; a null callback is
        // rejected.
        DSLog.it("SearchServiceCore", "RegisterIndexChangeListener start groupId:" + groupId + ",pkgName:" + pkgName);
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName) || callback == null) {
            DSLog.et("SearchServiceCore", "Failed to registerIndexChangeListener, error: null or empty input parameter");
            return;
        }

        if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "registerIndexChangeListener cannot obtain permission, %s, %s",
                    pkgName,
                    callingPkgName);
            return;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        indexManager.registerIndexChangeListener(groupId, indexName, callback);
    }

    public void unregisterIndexChangeListener(String groupId, String pkgName, IIndexChangeCallback callback,
            String callingPkgName) {
        DSLog.it("SearchServiceCore", "unRegisterIndexChangeListener start groupId:" + groupId + ",pkgName:" + pkgName);
        // Unlike registration, a null callback passes validation and reaches the index manager.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore",
                    "Failed to unRegisterIndexChangeListener, error: null or empty input parameter");
            return;
        }

        if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "unRegisterIndexChangeListener cannot obtain permission, %s, %s",
                    pkgName,
                    callingPkgName);
            return;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        indexManager.unRegisterIndexChangeListener(groupId, indexName, callback);
    }

    public void registerClientDeathBinder(IBinder remote, String callingPkgName) {
        DSLog.it("SearchServiceCore", "registerClientDeathBinder start callingPkgName:" + callingPkgName);
        // No permission check is made: only a non-null binder and a non-empty package are
        // required, and the client is identified by the calling pid.
        if (remote == null || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore",
                    "Failed to registerClientDeathBinder, error: null or empty input parameter");
            return;
        }

        int callingPid = Binder.getCallingPid();
        ClientInfo clientInfo = new ClientInfo(callingPid, callingPkgName);
        indexManager.registerClientDeathBinder(remote, clientInfo);
    }

    public void unregisterClientDeathBinder(IBinder remote, String callingPkgName) {
        DSLog.it("SearchServiceCore", "unRegisterClientDeathBinder start callingPkgName:" + callingPkgName);

        // Same requirements as registration and the same pid-plus-package identity, so removal
        // matches on that pair.
        if (remote == null || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore",
                    "Failed to unRegisterClientDeathBinder, error: null or empty input parameter");
            return;
        }

        int callingPid = Binder.getCallingPid();
        ClientInfo clientInfo = new ClientInfo(callingPid, callingPkgName);
        indexManager.unRegisterClientDeathBinder(remote, clientInfo);
    }

    public List<String> addFileObserveDirectories(String pkgName, List<String> paths, String callingPkgName) {
        // On failure the input paths are returned; on success the list returned by
        // addWhitelistDirs for the mapped index name.
        if (paths == null || paths.isEmpty() || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore", "Failed to addFileObserveDirectories, error: null input parameter");
            return paths;
        }
        if (permissionChecker.checkAccess(context, pkgName, callingPkgName) == -1) {
            DSLog.et("SearchServiceCore",
                    "addFileObserveDirectories cannot obtain permission, %s, %s",
                    pkgName,
                    callingPkgName);
            return paths;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        return RecursiveFileObserverManager.getInstance()
                .addWhitelistDirs(indexName, paths);
    }

    public List<String> deleteFileObserveDirectories(String pkgName, List<String> paths, String callingPkgName) {
        // Same guards and return rules as addFileObserveDirectories, ending in
        // removeWhitelistDirs.
        if (paths == null || paths.isEmpty() || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore", "Failed to deleteFileObserveDirectories, error: null input parameter");
            return paths;
        }
        if (permissionChecker.checkAccess(context, pkgName, callingPkgName) == -1) {
            DSLog.et("SearchServiceCore",
                    "deleteFileObserveDirectories cannot obtain permission, %s, %s",
                    pkgName,
                    callingPkgName);
            return paths;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        return RecursiveFileObserverManager.getInstance()
                .removeWhitelistDirs(indexName, paths);
    }

    int setSearchableEntity(SearchableEntity entity, String callingPkgName) {
        // check argument
        if (entity == null || TextUtils.isEmpty(callingPkgName) || TextUtils.isEmpty(entity.getPackageName())) {
            DSLog.et("SearchServiceCore", "Failed to setSearchableEntity, error: null or empty input parameter");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }
        final String forApp = entity.getPackageName();
        if (permissionChecker.checkCallingAuthority(context, forApp, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "setSearchableEntity cannot obtain permission %s, %s",
                    forApp,
                    callingPkgName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }
        // save SearchableEntity
        return IndexFormManager.saveSearchableEntity(context, entity, forApp);
    }

    SearchableEntity getSearchableEntity(String searchableEntityPkg, String calledPkgName) {
        // check argument
        if (TextUtils.isEmpty(searchableEntityPkg) || TextUtils.isEmpty(calledPkgName)) {
            DSLog.et("SearchServiceCore",
                    "Failed to getSearchableEntity, error: null or empty input parameter");
            return null;
        }
        if (permissionChecker.checkCallingAuthority(context, searchableEntityPkg, calledPkgName, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "setSearchableEntity cannot obtain permission %s, %s",
                    searchableEntityPkg,
                    calledPkgName);
            return null;
        }
        // get SearchableEntity
        return IndexFormManager.getSearchableEntity(context, searchableEntityPkg);
    }

    List<SearchableEntity> getSearchableEntityList(String callingPkg) {
        // Access is limited to two fixed search-client package names; any other caller gets an
        // immutable empty list, not null.
        if (!"com.huawei.search".equals(callingPkg) && !"com.huawei.hwsearch.eink".equals(callingPkg)) {
            DSLog.et("SearchServiceCore", "getSearchableEntityList permission denied, callingPkgName " + callingPkg);
            return Collections.emptyList();
        }
        return IndexFormManager.getSearchableEntities(context);
    }

    int setAccessable(String pkgName, boolean accessable, String calledPackageName) {
        // The package name is validated before the caller allow-list, so empty input reports
        // ILLEGAL_ARGUMENT even for a caller that is not allowed.
        if (TextUtils.isEmpty(pkgName)) {
            DSLog.et("SearchServiceCore", "Failed to setAccessable, error: null or empty input parameter");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        if (!"com.huawei.search".equals(calledPackageName) && !"com.huawei.hwsearch.eink".equals(calledPackageName)) {
            DSLog.et("SearchServiceCore", "setAccessable permission denied, callingPkgName " + calledPackageName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }
        return permissionChecker.setAuthority(pkgName, accessable, calledPackageName);
    }

    int getAccessable(String pkgName, String calledPackageName) {
        // Same ordering as setAccessable: an empty package reports ILLEGAL_ARGUMENT before the
        // caller allow-list is checked.
        if (TextUtils.isEmpty(pkgName)) {
            DSLog.et("SearchServiceCore", "Failed to getAccessable, error: null or empty input parameter");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }
        if (!"com.huawei.search".equals(calledPackageName) && !"com.huawei.hwsearch.eink".equals(calledPackageName)) {
            DSLog.et("SearchServiceCore", "getAccessable permission denied, callingPkgName " + calledPackageName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }
        return permissionChecker.checkAuthority(pkgName, calledPackageName);
    }

    int getIndexCompatibility(String pkgName, String callingPkgName) {
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore",
                    "Failed to get index compatibility, error: null or empty input parameter");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "get index compatibility cannot obtain permission, %s, %s",
                    pkgName,
                    callingPkgName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }

        // Even after the authority check passes, a caller may only query its own package; any
        // other pkgName returns ILLEGAL_ARGUMENT.
        if (!pkgName.equals(callingPkgName)) {
            DSLog.it("SearchServiceCore",
                    "client %s has no permission to get index compatibility of %s",
                    callingPkgName,
                    pkgName);
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        boolean isTextIndexCompatibility = IndexCompatibilityUtils.isTextIndexCompatible(context,
                indexName);
        boolean isMMIndexCompatibility;
        // gallery apps also depend on the multimedia index
        if (pkgName.equals("com.android.gallery3d") || pkgName.equals("com.huawei.photos")) {
            isMMIndexCompatibility = IndexCompatibilityUtils.isMultimediaIndexCompatible(context);
            if (isTextIndexCompatibility && isMMIndexCompatibility) {
                return SearchResult.SUCCESS.getRetCode();
            } else if (!isTextIndexCompatibility && !isMMIndexCompatibility) {
                DSLog.et("SearchServiceCore", "possion and text index Incompatibility of " + pkgName);
                return SearchResult.ALL_INDEX_UNCOMPATI_ERROR.getRetCode();
            } else if (!isTextIndexCompatibility) {
                DSLog.et("SearchServiceCore", "text index Incompatibility of " + pkgName);
                return SearchResult.TEXT_INDEX_UNCOMPATI_ERROR.getRetCode();
            } else {
                DSLog.et("SearchServiceCore", "possion index Incompatibility of " + pkgName);
                return SearchResult.POSSION_INDEX_UNCOMPATI_ERROR.getRetCode();
            }
        }

        // Every other package depends only on the text index.
        if (isTextIndexCompatibility) {
            return SearchResult.SUCCESS.getRetCode();
        }
        DSLog.et("SearchServiceCore", "text index Incompatibility of " + pkgName);
        return SearchResult.TEXT_INDEX_UNCOMPATI_ERROR.getRetCode();
    }

    boolean isIndexCompatible(String pkgName, String callingPkgName) {
        // Every early exit here returns true, so empty input, denial or asking about another
        // package all read as compatible; only the final text-index check can return false.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et("SearchServiceCore",
                    "Failed to get index compatibility, error: null or empty input parameter");
            return true;
        }
        if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "get index compatibility cannot obtain permission, %s, %s",
                    pkgName,
                    callingPkgName);
            return true;
        }

        if (!pkgName.equals(callingPkgName)) {
            DSLog.it("SearchServiceCore",
                    "client %s has no permission to get index compatibility of %",
                    callingPkgName,
                    pkgName);
            return true;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        return IndexCompatibilityUtils.isTextIndexCompatible(context, indexName);
    }

    boolean registerRemoteSearchCallback(DeviceInfo deviceInfo, RemoteSearchCallback remoteSearchCallback,
            String callingPackage) {
        // The distributed methods call checkAuthorityNoPackageCheck with the caller's package as
        // both target and caller, so only the caller itself is checked.
        if (deviceInfo == null || remoteSearchCallback == null || TextUtils.isEmpty(callingPackage)) {
            DSLog.et("SearchServiceCore",
                    "Failed to register remote search callback, error: null or empty input parameter");
            return false;
        }
        if (permissionChecker.checkAuthorityNoPackageCheck(context, callingPackage, callingPackage, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "register remote search callback cannot obtain permission, %s",
                    callingPackage);
            return false;
        }
        // Registering a remote search callback is forwarded to the index manager as the device
        // coming online.
        return indexManager.onDeviceOnline(deviceInfo, remoteSearchCallback);
    }

    boolean unregisterRemoteSearchCallback(DeviceInfo deviceInfo, String callingPackage) {
        if (deviceInfo == null || TextUtils.isEmpty(callingPackage)) {
            DSLog.et("SearchServiceCore",
                    "Failed to unregister remote search callback, error: null or empty input parameter");
            return false;
        }
        if (permissionChecker.checkAuthorityNoPackageCheck(context, callingPackage, callingPackage, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "unregister remote search callback cannot obtain permission, %s",
                    callingPackage);
            return false;
        }
        // Unregistering is forwarded as the device going offline, identified by the device and the
        // calling package.
        return indexManager.onDeviceOffline(deviceInfo, callingPackage);
    }

    RemoteSearchCallback beginRemoteSearchSession(DeviceInfo deviceInfo, String sngroupid, String callingPackage) {
        // Returns null on bad input or denial, otherwise the callback the index manager creates
        // for this device and group id.
        if (deviceInfo == null || TextUtils.isEmpty(sngroupid) || TextUtils.isEmpty(callingPackage)) {
            DSLog.et("SearchServiceCore",
                    "Failed to begin remote search session, error: null or empty input parameter");
            return null;
        }
        if (permissionChecker.checkAuthorityNoPackageCheck(context, callingPackage, callingPackage, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "begin remote search session cannot obtain permission, %s",
                    callingPackage);
            return null;
        }
        return indexManager.createRemoteSearchSession(deviceInfo, sngroupid, callingPackage);
    }

    boolean endRemoteSearchSession(DeviceInfo deviceInfo, String sngroupid, String callingPackage) {
        if (deviceInfo == null || TextUtils.isEmpty(sngroupid) || TextUtils.isEmpty(callingPackage)) {
            DSLog.et("SearchServiceCore",
                    "Failed to end remote search session, error: null or empty input parameter");
            return false;
        }
        if (permissionChecker.checkAuthorityNoPackageCheck(context, callingPackage, callingPackage, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "end remote search session cannot obtain permission, %s",
                    callingPackage);
            return false;
        }
        // Releases the session for the same device and group id pair used in
        // beginRemoteSearchSession.
        return indexManager.releaseRemoteSearchSession(deviceInfo, sngroupid);
    }

    List<DeviceInfo> getOnlineDevices(String callingPackage) {
        // Every failure returns an immutable empty list, so these guards never return null.
        if (TextUtils.isEmpty(callingPackage)) {
            DSLog.et("SearchServiceCore",
                    "Failed to get online devices, error: null or empty input parameter");
            return Collections.emptyList();
        }
        if (permissionChecker.checkAuthorityNoPackageCheck(context, callingPackage, callingPackage, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "get online devices cannot obtain permission, %s",
                    callingPackage);
            return Collections.emptyList();
        }
        return indexManager.getOnlineDevices();
    }

    public boolean queryPeerDeviceStatus(DeviceInfo deviceInfo, String packageName) {
        if (deviceInfo == null || TextUtils.isEmpty(packageName)) {
            DSLog.et("SearchServiceCore",
                    "Failed to obtain the status of peer device, error: null or empty input parameter");
            return false;
        }
        if (permissionChecker.checkAuthorityNoPackageCheck(context, packageName, packageName, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "Query the status of peer device cannot obtain permission, %s",
                    packageName);
            return false;
        }
        // The answer is whether the index manager treats the device as trusted; false is also
        // returned on bad input or denial.
        return indexManager.isDeviceTrusted(deviceInfo);
    }

    boolean registerDeviceChangeCallback(String packageName, DeviceChangeCallback deviceChangeCallback) {
        if (TextUtils.isEmpty(packageName) || deviceChangeCallback == null) {
            DSLog.et("SearchServiceCore",
                    "Failed to register device change callback, error: null or empty input parameter");
            return false;
        }
        if (permissionChecker.checkAuthorityNoPackageCheck(context, packageName, packageName, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "register device change callback cannot obtain permission, %s",
                    packageName);
            return false;
        }
        // Registration goes through a static GlobalSearchManager method rather than the instance
        // field; unregisterDeviceChangeCallback removes it by package name alone.
        return GlobalSearchManager.registerDeviceCallback(packageName, deviceChangeCallback);
    }

    boolean unregisterDeviceChangeCallback(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            DSLog.et("SearchServiceCore",
                    "Failed to unregister device change callback, error: null or empty input parameter");
            return false;
        }
        if (permissionChecker.checkAuthorityNoPackageCheck(context, packageName, packageName, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "unregister device change callback cannot obtain permission, %s",
                    packageName);
            return false;
        }
        return GlobalSearchManager.unregisterDeviceCallback(packageName);
    }

    public int addTask(Intent intenttask, int function, int reserveCpuType, int calcResAdvice, boolean canPullup,
            boolean isRepeatTask, String calledPackage) {
        // Task scheduling is restricted to the same two search-client package names; a refused
        // caller gets -1 and the task arguments are passed on unchecked otherwise.
        if (!"com.huawei.search".equals(calledPackage) && !"com.huawei.hwsearch.eink".equals(calledPackage)) {
            DSLog.et("SearchServiceCore", "addTask permission denied, callingPkgName " + calledPackage);
            return -1;
        }
        return indexManager.addTask(intenttask, function, reserveCpuType, calcResAdvice, canPullup, isRepeatTask);
    }

    public boolean deleteTask(int taskID, String calledPackage) {
        // Refused callers get false; otherwise the index manager's result for this task id is
        // returned.
        if (!"com.huawei.search".equals(calledPackage) && !"com.huawei.hwsearch.eink".equals(calledPackage)) {
            DSLog.et("SearchServiceCore", "deleteTask permission denied, callingPkgName " + calledPackage);
            return false;
        }
        return indexManager.deleteTask(taskID);
    }

    public int checkTask(Intent intenttask, String calledPackage) {
        // Returns -1 on denial, otherwise the task id the index manager finds for this intent.
        if (!"com.huawei.search".equals(calledPackage) && !"com.huawei.hwsearch.eink".equals(calledPackage)) {
            DSLog.et("SearchServiceCore", "checkTask permission denied, callingPkgName " + calledPackage);
            return -1;
        }
        return indexManager.getTaskIdForIntent(intenttask);
    }

    boolean pullFileFromPeer(DeviceInfo deviceInfo, String path, String callingPackage,
            FileReceiveCallback remoteSearchCallback) {
        // path is not validated here, unlike the device, package and callback.
        if (deviceInfo == null || TextUtils.isEmpty(callingPackage) || remoteSearchCallback == null) {
            DSLog.et("SearchServiceCore",
                    "Failed to pull file from peer device, error: null or empty input parameter");
            return false;
        }
        if (permissionChecker.checkAuthorityNoPackageCheck(context, callingPackage, callingPackage, true) == -1) {
            DSLog.et("SearchServiceCore",
                    "pull file from peer device cannot obtain permission, %s",
                    callingPackage);
            return false;
        }
        return indexManager.syncDeviceSearchRequest(deviceInfo, path, callingPackage, remoteSearchCallback);
    }

    // returns true when any parameter is missing
    private boolean checkMultiSearchParams(String groupId, String pkgName, String callingPkgName,
            List<String> searchFields) {
        return TextUtils.isEmpty(groupId) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)
                || searchFields == null || searchFields.isEmpty();
    }

    public ISearchSession beginMultiSearch(String groupId, String pkgName, String callingPkgName,
            List<String> searchFields) {
        // Like beginSearch, but at least one search field is required, no gallery search type is
        // set, and the fields go to the index manager with the session request.
        long start = System.currentTimeMillis();
        boolean res = checkMultiSearchParams(groupId, pkgName, callingPkgName, searchFields);
        if (res) {
            DSLog.et("SearchServiceCore", "Failed to beginMultiSearch, error: null input parameter");
            return null;
        }
        if (permissionChecker.checkCallingAuthority(context, pkgName, callingPkgName, true) == -1) {
            DSLog.et("SearchServiceCore", "beginMultiSearch cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return null;
        }
        String indexName = PkgNameUtils.packageToIndexName(pkgName);

        // As in beginSearch, the current user id keys the session rather than the calling uid.
        int userId = UserUtils.getCurrentUserId();
        IndexInfo indexInfo = new IndexInfo(userId, groupId, indexName);
        indexInfo.setCallingPkgName(callingPkgName);
        int callingPid = Binder.getCallingPid();
        ClientInfo clientInfo = new ClientInfo(callingPid, callingPkgName);

        long init = System.currentTimeMillis();
        ISearchSession iss = indexManager.beginMultiSearch(indexInfo, clientInfo, searchFields);
        DSLog.it("SearchServiceCore", "beginMultiSearch end for %s, init_cost:%s, total cost:%s",
                indexName, (init - start), (System.currentTimeMillis() - start));
        return iss;
    }

    private void deleteDeprecatedConfig() {
        DSLog.it("SearchServiceCore", "start delDeprecatedConfig");
        // Each local config is tested against the local rules and each remote config against the
        // remote rules; a config is deleted unless one of the allow sets still lists it.
        List<UniqueSearchConfig> localConfigs = ConfigManager.loadConfigs()
                .getConfigs();
        List<UniqueSearchConfig> remoteConfigs = ConfigCenter.loadConfigs()
                .getConfigs();
        localConfigs.forEach(config -> removeDeprecatedLocalConfig(config));
        remoteConfigs.forEach(config -> removeDeprecatedRemoteConfig(config));
    }

    private static void removeDeprecatedLocalConfig(UniqueSearchConfig config) {
        Integer processType = config.getProcess();
        // replace strips every occurrence of the marker, not only a prefix. A config survives if
        // its full name is in LOCAL_PARAM_KEY_SET or its stripped name is in DUAL_PARAM_KEY_SET,
        // LAST_TIME_SET or APP_NAMES_ALLOWED_DEEP_SCAN; for example localX survives when X is only
        // in LAST_TIME_SET, and is deleted when X is in none.
        String configName = config.getName()
                .replace("local", "");
        if ((!FileUtils3.LOCAL_PARAM_KEY_SET.contains(config.getName())) && (!FileUtils3.DUAL_PARAM_KEY_SET.contains(configName))
                && (!FileUtils3.LAST_TIME_SET.contains(configName)) && (!FileUtils3.APP_NAMES_ALLOWED_DEEP_SCAN.contains(configName))) {
            DSLog.it("SearchServiceCore", "config: %s Deprecated, processType is %s", config.getName(), processType);
            // getProcess is unboxed here, so deleting needs a non-null process type.
            BaseSearchConfig.deleteConfig(config.getName(), config.getProcess().intValue());
        }
    }

    private static void removeDeprecatedRemoteConfig(UniqueSearchConfig config) {
        Integer processType = config.getProcess();
        // Mirror of the local rule with the remote marker stripped and REMOTE_PARAM_KEY_SET
        // checked against the full name instead of the local set.
        String configName = config.getName()
                .replace("remote", "");
        if ((!FileUtils3.REMOTE_PARAM_KEY_SET.contains(config.getName())) && (!FileUtils3.DUAL_PARAM_KEY_SET.contains(configName))
                && (!FileUtils3.LAST_TIME_SET.contains(configName)) && (!FileUtils3.APP_NAMES_ALLOWED_DEEP_SCAN.contains(configName))) {
            DSLog.it("SearchServiceCore",
                    "config: %s processType: %s Deprecated",
                    config.getName(),
                    processType);
            BaseSearchConfig.deleteConfig(config.getName(), config.getProcess().intValue());
        }
    }

    public IFeedback getFeedback(int sessionId) {
        // No validation or permission check; the session id goes straight to the FeedbackManager
        // singleton.
        return FeedbackManager.getInstance()
                .beginFeedback(sessionId);
    }

    public void resetFeedback() {
        // Resets the FeedbackManager singleton without any caller check.
        FeedbackManager.getInstance()
                .reset();
    }
}
