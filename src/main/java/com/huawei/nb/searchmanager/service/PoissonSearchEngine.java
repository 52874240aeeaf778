/*
 * Wraps one shared multimodal vector search engine behind a lazily built singleton, with a
 * text-detector config and a sensitive-word list held in static fields. initInstance and
 * initConfig must run first; the static checks then decide whether a gallery request may reach the
 * engine. Two reference counters let the costly engine setup run only for the first indexing or
 * search user. Most engine calls log a thrown exception and return status 1 or an empty list
 * instead of propagating it.
 */
package com.huawei.nb.searchmanager.service;

import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchDictionary;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.poisson.engine.PoissonEngineLiteMM;
import com.huawei.poisson.entity.DocumentLite;
import com.huawei.poisson.entity.VectorDocLite;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GallerySearchCommon;
import unnamed.FileUtils3;
import unnamed.PoissonIndexManagerService;
import unnamed.QueryBuilder;
import unnamed.TextDetectorService;

public class PoissonSearchEngine {
    private static final String TAG = "PoissonSearchEngine";

    private static final Object instanceLock = new Object();

    /**
     * Volatile so the unlocked check in initInstance sees a fully built object; it is null until
     * creation succeeds, and again after release.
     */
    private static volatile PoissonSearchEngine instance;

    /**
     * Static, but assigned only by the private constructor, so it belongs to the current
     * singleton; release sets it to null.
     */
    private static PoissonEngineLiteMM engine;

    /**
     * beginSearch asks this for the label text detector, so initConfig has to run before the first
     * beginSearch.
     */
    private static TextDetectorService config;

    /**
     * loadBlackList replaces this only while it is empty, so a query that returns no rows is
     * simply repeated on the next load.
     */
    private static List<SearchDictionary> blackList = Collections.emptyList();

    /**
     * Counts active search users; only a caller that finds zero or less opens the engine's search
     * side.
     */
    private final AtomicInteger searchRefCount = new AtomicInteger(0);

    /**
     * Raised by beginIndexing, forced to 1 by initCommonResources and reset to 0 by
     * freeCommonResources.
     */
    private final AtomicInteger indexRefCount = new AtomicInteger(0);

    private final AtomicBoolean searchBegun = new AtomicBoolean(false);

    private PoissonSearchEngine() {
        HashMap<String, String> mmEngineConfig = GallerySearchCommon.getPoissonEngineSettings();
        engine = new PoissonEngineLiteMM(FileUtils3.getMmModelPath(),
                FileUtils3.getPoissonDefaultGroupPath(), mmEngineConfig);
    }

    public static void initConfig(Context context) {
        config = TextDetectorService.getInstance(context);
    }

    public static void initInstance() {
        try {
            // Double-checked locking on instanceLock: the outer test skips the lock once the
            // singleton is built, and the inner test stops a thread that waited on the lock from
            // building a second engine.
            if (instance == null) {
                synchronized (instanceLock) {
                    if (instance == null) {
                        instance = new PoissonSearchEngine();
                    }
                }
            }
        } catch (Exception | Error err) {
            instance = null;
            DSLog.et(TAG, "PoissonSearchEngine INIT Exception: " + err.getMessage());
        }
    }

    /**
     * Afterwards getInstance returns null until initInstance runs again, and initConfig must run
     * again before searching.
     */
    public void release() {
        engine = null;
        instance = null;
        if (config != null) {
            config.release();
            config = null;
        }
    }

    public static PoissonSearchEngine getInstance() {
        return instance;
    }

    public static TextDetectorService getConfig() {
        return config;
    }

    /**
     * Checks run in this order: switch, index name "gallery", group "defaultGroup", model
     * presence, then the singleton; the first failure is logged and returns false. The index name
     * and group id must be non-null, since equals is called on them.
     */
    public static boolean checkPoissonCondition(IndexInfo item) {
        if (!GallerySearchCommon.isGallerySearchSwitchOn()) {
            DSLog.it(TAG, "checkPoissonCondition GallerySearchMainSwitchIsOn false.");
            return false;
        }
        if (!item.getIndexName().equals("gallery")) {
            DSLog.it(TAG, "checkPoissonCondition IndexBankName false:" + item.getIndexName());
            return false;
        }
        if (!item.getGroupId().equals("defaultGroup")) {
            DSLog.it(TAG, "checkPoissonCondition GroupId false:" + item.getGroupId());
            return false;
        }
        if (!PoissonIndexManagerService.checkPoissonModel()) {
            DSLog.it(TAG, "checkPoissonCondition checkPoissonModel false.");
            return false;
        }
        if (PoissonSearchEngine.getInstance() == null) {
            DSLog.it(TAG, "checkPoissonCondition PoissonSearchEngine false.");
            return false;
        }
        return true;
    }

    /**
     * Runs the same name, group and singleton tests without the switch and model checks, so it can
     * pass where checkPoissonCondition fails.
     */
    public static boolean checkIndexCondition(IndexInfo item) {
        if (!item.getIndexName().equals("gallery")) {
            DSLog.it(TAG, "checkPoissonCondition IndexBankName false:" + item.getIndexName());
            return false;
        }
        if (!item.getGroupId().equals("defaultGroup")) {
            DSLog.it(TAG, "checkPoissonCondition GroupId false:" + item.getGroupId());
            return false;
        }
        if (PoissonSearchEngine.getInstance() == null) {
            DSLog.it(TAG, "checkPoissonCondition PoissonSearchEngine false.");
            return false;
        }
        return true;
    }

    public static void loadBlackList() {
        // The database is queried only while the cached list is empty, and only rows with type 2
        // are taken.
        if (blackList.isEmpty()) {
            long start = System.currentTimeMillis();
            QueryBuilder build = new QueryBuilder(SearchDictionary.class.getSimpleName());
            build.whereEquals("type", 2);
            DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
            blackList = databaseProxy.queryList(build, SearchDictionary.class);
            DSLog.it(TAG, "get blackList ok, count:" + blackList.size() + " cost:" + (System.currentTimeMillis() - start));
        } else {
            DSLog.dt(TAG, "get blackList ok, do not init again");
        }
    }

    /**
     * Plain substring test: with an entry "ab", the query "xaby" fails and "axb" passes. An empty
     * list passes every query.
     */
    public boolean passesBlackList(String query) {
        if (!blackList.isEmpty()) {
            for (SearchDictionary sensitiveWord : blackList) {
                if (query.contains(sensitiveWord.getName())) {
                    DSLog.it(TAG, "query blackList check not pass." + DeviceNameUtils.anonymize(query)
                            + " contain:" + sensitiveWord.getName());
                    return false;
                }
            }
        } else {
            DSLog.it(TAG, "query blackList is empty.");
        }
        return true;
    }

    /**
     * Returns true only for a non-empty vectorQuery string that passes the sensitive-word list; a
     * missing key or malformed JSON gives false.
     */
    public boolean needsPoissonSearch(String queryJson) {
        boolean needPoissonSearch = false;
        try {
            JSONObject queryObj = new JSONObject(queryJson);
            if (queryObj.has("vectorQuery")) {
                String vectorQuery = (String) queryObj.get("vectorQuery");
                if (!vectorQuery.isEmpty() && passesBlackList(vectorQuery)) {
                    needPoissonSearch = true;
                    DSLog.it(TAG, "queryJson check needPoisson is true");
                } else {
                    DSLog.it(TAG, "vector query is empty or contain sensitive word,"
                            + " do not need poisson search");
                }
            }
        } catch (JSONException e) {
            DSLog.et(TAG, "searchPoisson query parse exception:" + e.getMessage());
        }
        return needPoissonSearch;
    }

    /**
     * The first user, found by a count of zero or less, initializes the engine's common resources
     * and sets the count to 1; later users only add one. Only freeCommonResources brings the count
     * back to 0.
     */
    public void beginIndexing() {
        long now = System.currentTimeMillis();
        DSLog.it(TAG, "beginInsertOrDeleteOrClear");
        if (indexRefCount.get() <= 0) {
            engine.initCommonResources();
            indexRefCount.set(1);
            DSLog.it(TAG, "searchEngineLiteMM.initCommonResources");
        } else {
            indexRefCount.addAndGet(1);
            DSLog.it(TAG, "indexRefCount is not 0, don't need initCommonResources.");
        }
        DSLog.it(TAG, "PoissonEngineLiteMM beginInsertOrDeleteOrClear,"
                + "search refCount:%s, index refCount:%s,time cost:%d", searchRefCount.get(),
                indexRefCount.get(), System.currentTimeMillis() - now);
    }

    public void save() {
        long start = System.currentTimeMillis();
        try {
            // A thrown exception is only logged; the method returns normally either way.
            engine.save();
            DSLog.it(TAG, "searchEngineLiteMM save end. time cost:%d", System.currentTimeMillis() - start);
        } catch (Exception ex) {
            DSLog.et(TAG, "PoissonEngineLiteMM save failed, exception:" + ex.getMessage());
        }
    }

    /**
     * Only the first user calls the engine. A non-zero engine result is returned unchanged and
     * leaves the count at zero, while success sets it to 1. Later callers just increment the count
     * and get 0.
     */
    public int beginSearch() {
        long start = System.currentTimeMillis();
        if (searchRefCount.get() <= 0) {
            try {
                int ret = engine.beginSearch(config.getLabelTextDetector());
                if (ret != 0) {
                    DSLog.it(TAG, "beginSearch failed.");
                    return ret;
                }
                DSLog.it(TAG, "beginSearch succeed.");
                searchRefCount.set(1);
                searchBegun.getAndSet(true);
            } catch (Exception ex) {
                DSLog.et(TAG, "PoissonEngineLiteMM beginSearch failed, exception:" + ex.getMessage());
            }
        } else {
            searchRefCount.addAndGet(1);
            DSLog.it(TAG, "searchRefCount is not 0, do not need searchRefCount.");
        }

        DSLog.it(TAG, "PoissonEngineLiteMM beginSearch end, searchRefCount:"
                + "%s ,time cost:%s", searchRefCount.get(), System.currentTimeMillis() - start);
        return 0;
    }

    /**
     * Paging values go straight to the engine; on an exception the empty list set above is
     * returned.
     */
    public List<DocumentLite> search(String query, int start, int limit) {
        long now = System.currentTimeMillis();
        List<DocumentLite> result = Collections.emptyList();
        DSLog.it(TAG, "use SearchEngineLiteMM search query:%s,start:%d,limit:%d", DeviceNameUtils.anonymize(query),
                start, limit);
        try {
            result = engine.search(query, start, limit);
        } catch (Exception ex) {
            DSLog.et(TAG, "PoissonEngineLiteMM search failed, exception:" + ex.getMessage());
        }
        DSLog.it(TAG, "use SearchEngineLiteMM search result size:" + result.size()
                + " cost:" + (System.currentTimeMillis() - now));
        return result;
    }

    public int insert(VectorDocLite document) {
        long start = System.currentTimeMillis();
        // Starts at 1 so a thrown exception reports failure; otherwise the engine's own status is
        // returned.
        int status = 1;
        try {
            status = engine.insert(document);
        } catch (Exception ex) {
            DSLog.et(TAG, "PoissonEngineLiteMM insert failed, exception:" + ex.getMessage());
        }
        DSLog.dt(TAG, "PoissonEngineLiteMM insert end, time cost:" + (System.currentTimeMillis() - start));
        return status;
    }

    public int delete(DocumentLite document) {
        long start = System.currentTimeMillis();
        // Same convention as insert: 1 is returned if the engine throws.
        int status = 1;
        try {
            status = engine.delete(document);
        } catch (Exception ex) {
            DSLog.et(TAG, "PoissonEngineLiteMM delete failed, exception:" + ex.getMessage());
        }
        DSLog.dt(TAG, "PoissonEngineLiteMM delete end, time cost:" + (System.currentTimeMillis() - start));
        return status;
    }

    public int clearIndex() {
        long start = System.currentTimeMillis();
        // Same convention, and the status is logged at info level.
        int status = 1;
        try {
            status = engine.clearIndex();
        } catch (Exception ex) {
            DSLog.et(TAG, "PoissonEngineLiteMM clearIndex failed, exception:" + ex.getMessage());
        }
        DSLog.it(TAG, "PoissonEngineLiteMM clearIndex end, time cost:" + (System.currentTimeMillis() - start)
                + " status:" + status);
        return status;
    }

    public int setScalarSchema(JSONObject scalarSchema) {
        long start = System.currentTimeMillis();
        // 1 is returned if the engine throws on the schema.
        int status = 1;
        try {
            status = engine.setScalarSchema(scalarSchema);
            DSLog.it(TAG, "searchEngineLiteMM setScalarSchema end. time cost:%d",
                    System.currentTimeMillis() - start);
        } catch (Exception ex) {
            DSLog.et(TAG, "PoissonEngineLiteMM setScalarSchema failed, exception:" + ex.getMessage());
        }
        return status;
    }

    public int initCommonResources() {
        // Forces the count to 1 whatever it was before; unlike the wrapped calls, engine
        // exceptions reach the caller.
        indexRefCount.set(1);
        return engine.initCommonResources();
    }

    public int freeCommonResources() {
        // Resetting to 0 makes the next beginIndexing initialize resources again; exceptions are
        // not caught.
        indexRefCount.set(0);
        return engine.freeCommonResources();
    }
}
