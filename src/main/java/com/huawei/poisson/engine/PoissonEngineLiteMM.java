/*
 * Provides gallery search over an on-device vector store, using a text model to turn query text
 * into an embedding. Callers construct it and then call beginSearch. beginSearch binds and
 * prepares the model, opens the store, loads the engine config and builds the bounded query cache,
 * and loads core concept dictionaries when they are enabled. After that, insert, search and delete
 * each run under one exclusive lock. search parses the query into QueryParser's static state and
 * validates it. It then takes the embedding from the cache or the model, filters the vector search
 * by threshold, version, time and place, and maps the hits to DocumentLite results.
 */
package com.huawei.poisson.engine;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.hiai.vision.image.detector.LabelTextDetector;
import com.huawei.poisson.EngineConfig;
import com.huawei.poisson.beans.VectorDoc;
import com.huawei.poisson.beans.VectorFilter;
import com.huawei.poisson.beans.VectorQuery;
import com.huawei.poisson.dataengine.DataEngine;
import com.huawei.poisson.dataengine.VectorDataEngine;
import com.huawei.poisson.entity.Document;
import com.huawei.poisson.entity.DocumentLite;
import com.huawei.poisson.entity.HiAiTextReturn;
import com.huawei.poisson.entity.VectorDocLite;
import com.huawei.poisson.model.HiAiTextInf;
import com.huawei.poisson.ruleengine.CoreConcept;
import com.huawei.poisson.util.DebugUtil;
import com.huawei.poisson.util.QueryParser;
import com.huawei.poisson.util.VectorFp16Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoissonEngineLiteMM {
    private static final String TAG = "HwSearchService_PossionEngineLite-PoissonEngineLite";

    // write lock guarding insert, search and delete on the data engine
    private final ReentrantReadWriteLock.WriteLock lock;

    private final DataEngine dataEngine;

    private final String indexBasePath;

    private final String liteConfigPath;

    /**
     * Boxed flag that stays null until beginSearch assigns it from the config, so validateQuery
     * and search must only run after a successful beginSearch.
     */
    private Boolean isUsingCoreConcept;

    private Boolean isUsingRerank;

    /**
     * Capacity of searchMoreCache; removeEldestEntry reads it on every put, so the value is
     * clamped to 5..100 only when it comes from the dynamic configuration.
     */
    private int searchMoreSize;

    private HashMap<String, String> poissionEngineDyConf;

    private LabelTextDetector textInfModel;

    /**
     * Unbounded until beginSearch replaces it with a bounded map from query text to
     * HiAiTextReturn. The order is insertion order, so a cache hit does not protect an entry from
     * eviction.
     */
    private LinkedHashMap searchMoreCache = new LinkedHashMap();

    /**
     * PoissonEngine Lite constructor
     * @param liteConfigPath Lite model and dict files path
     * @param indexBasePath Lite vector index base path
     * @param dyConf dynamic configurations of PoissonEngineLite
     */
    public PoissonEngineLiteMM(String liteConfigPath, String indexBasePath, HashMap<String, String> dyConf) {
        this.liteConfigPath = liteConfigPath;
        this.indexBasePath = indexBasePath;
        dataEngine = new VectorDataEngine();
        this.poissionEngineDyConf = dyConf;
        // Only the write half of the read-write lock is ever taken, so insert, search and delete
        // exclude each other completely.
        lock = new ReentrantReadWriteLock().writeLock();
        Log.i(TAG, "create Poisson Engine Lite success.");
    }

    /***
     * Initialize the common resource of PoissonEngineLite, which can be reused .
     *
     * @return Error code
     */
    public int initCommonResources() {
        // Lite: to load vector store client embed
        int code = dataEngine.open(indexBasePath, poissionEngineDyConf);
        // The store is opened before the config is loaded, and the first non-zero code is returned
        // unchanged.
        if (code != 0) {
            Log.e(TAG, "Open and load vector index failed");
            return code;
        }
        // Lite: Load the dictionary file and configuration file
        code = EngineConfig.getInstance().load(liteConfigPath);
        if (code != 0) {
            Log.e(TAG, "load engine config failed, load path: " + liteConfigPath);
            return code;
        }
        return 0;
    }

    /**
     * prepare lifecycle before the file gallery search
     *
     * @return 0 success; other failed.
     */
    public int beginSearch(LabelTextDetector hiAiInstance) {
        // Returns 1 for a bind, open, config or cache-size failure. A core concept dictionary
        // failure instead returns that call's own code.
        long beginTime = System.currentTimeMillis();
        int state = bindHiAi(hiAiInstance);
        if (state != 0) {
            Log.e(TAG, "bind init failed.");
            return 1;
        }
        long initFinishTime = System.currentTimeMillis();
        Log.i(TAG, "beginSearch for gallery hiaiPrepare:" + (initFinishTime - beginTime));

        // Vector store client open and engine config load
        try {
            // need to open client store before config deal
            state = initCommonResources();
        } catch (UnsupportedOperationException e) {
            Log.d(TAG, "init common resources failed, " + e);
            return 1;
        }
        if (state != 0) {
            return 1;
        }
        try {
            isUsingCoreConcept = EngineConfig.getInstance().getUseCore();
            isUsingRerank = EngineConfig.getInstance().getRerank();
            this.searchMoreSize = EngineConfig.getInstance().getSearchCache();
        } catch (ExceptionInInitializerError e) {
            Log.e(TAG, "init flag error, " + e);
            return 1;
        }

        // dynamic cache size override
        if (poissionEngineDyConf.containsKey("max.cache.size")
                && !poissionEngineDyConf.get("max.cache.size").isEmpty()) {
            try {
                this.searchMoreSize = Integer.parseInt(
                        poissionEngineDyConf.get("max.cache.size"));
                if (this.searchMoreSize > 100) {
                    Log.d(TAG, "dynamic cache size exceeds max_default: "
                            + String.valueOf(this.searchMoreSize));
                    this.searchMoreSize = 100;
                }
                if (this.searchMoreSize <= 0) {
                    Log.d(TAG, "dynamic cache size exceeds min_default: "
                            + String.valueOf(this.searchMoreSize));
                    this.searchMoreSize = 5;
                }
                Log.d(TAG, "use dynamic cache size: " + String.valueOf(this.searchMoreSize));
            } catch (NumberFormatException ex) {
                Log.e(TAG, "get dynamic cache size error, pls check conf");
                return 1;
            }
        }
        Log.d(TAG, "use core concept: " + isUsingCoreConcept + " use rerank: " + isUsingRerank +
                " search more cache: " + String.valueOf(this.searchMoreSize));
        // A new map is built on every beginSearch, which discards all cached embeddings. For
        // example, with size 5, a sixth distinct query evicts the first one inserted.
        searchMoreCache = new LinkedHashMap<String, HiAiTextReturn>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > searchMoreSize;
            }
        };

        if (isUsingCoreConcept) {
            state = CoreConcept.initDic(liteConfigPath);
            if (state != 0) {
                Log.e(TAG, "init core concept dictionaries failed. Path: " + liteConfigPath);
                return state;
            }
        }
        return 0;
    }

    /**
     * bind init
     *
     * @param hiAiInstance HiAi model instance
     * @return Error code
     */
    public int bindHiAi(LabelTextDetector hiAiInstance) {
        if (hiAiInstance != null) {
            // The instance is stored before prepare, so textInfModel holds it even when prepare
            // fails and 1 is returned.
            textInfModel = hiAiInstance;
            // pre-load HIAI model
            int state = textInfModel.prepare();
            if(state != 0) {
                Log.e(TAG, "hiai model prepare failed.");
                return 1;
            }
            return 0;
        } else {
            Log.e(TAG, "please input right hiai instance.");
            return 1;
        }
    }

    /**
     * Delegates the scalar schema rebuild to the data engine without taking the lock.
     */
    public int setScalarSchema(JSONObject scalarSchema) {
        return dataEngine.rebuildSchema(scalarSchema, indexBasePath);
    }

    /**
     * Only the ASPECT_1 support vector is carried over, converted from float[] to half-precision
     * bytes. The id, vector, attributes and filter labels are passed through as they are.
     */
    public VectorDoc parseVectorDoc(VectorDocLite doc) {
        // support fp 16 byte[]
        byte[] bytesFp16 = new byte[4096];
        // If the conversion throws UnsupportedOperationException, the preallocated zero-filled
        // 4096-byte array is stored instead. A non-float[] value throws ClassCastException, which
        // this block does not catch.
        try {
            bytesFp16 = VectorFp16Utils.toHalfBytes((float[]) doc.getSupportVectors().get(
                    "ASPECT_1"));
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "parse vector failed.");
        }
        Map supportVector = new HashMap<>();
        supportVector.put("ASPECT_1", bytesFp16);
        return new VectorDoc(
                doc.getId(),
                doc.getVector(),
                doc.getAttributes(),
                supportVector,
                doc.getFilterLabels()
        );
    }

    /**
     * Keeps the iterator's order and copies the id, values and score of each hit. Every result
     * gets its own new zero-filled array under ASPECT_1.
     */
    public List<DocumentLite> parseDocumentLite(Iterator<Document> liteDocIter) {
        List<DocumentLite> resVectorDocs = new ArrayList<>(5);
        while (liteDocIter.hasNext()) {
            Document vectorDocument = liteDocIter.next();
            DocumentLite documentLite = new DocumentLite();
            documentLite.setId(vectorDocument.getId());
            documentLite.setValues(vectorDocument.getValues());
            documentLite.setScore(vectorDocument.getScore());
            // empty placeholder aspect feature
            float[] VectorBytes = new float[2048];
            Map supportVector = new HashMap<>();
            supportVector.put("ASPECT_1", VectorBytes);
            documentLite.setImgAspectFeatures(supportVector);
            resVectorDocs.add(documentLite);
        }
        return resVectorDocs;
    }

    /**
     * Insert one document to poissonEngineEmbed
     *
     * @param document VectorDoc
     * @return Error code
     */
    public int insert(VectorDocLite document) {
        // Validates and converts the document outside the lock, then takes the lock only for the
        // store insert.
        Log.d(TAG, "start insert vector ...");
        long startTime = System.nanoTime();
        if (!validateInsertDoc(document)) {
            return 1;
        }
        VectorDoc insertVecDoc = parseVectorDoc(document);
        try {
            // Waits at most 150 ms for the lock. A timeout or an interrupt falls through to the
            // final return of 1.
            if (lock.tryLock(150L, TimeUnit.MILLISECONDS)) {
                try {
                    int returnVal = dataEngine.insert(insertVecDoc);
                    // Any non-zero store code is reported as 1, unlike delete, which returns the
                    // store's own code.
                    if (returnVal != 0) {
                        Log.e(TAG, "insert vector engine failed.");
                        return 1;
                    }
                    long endTime = System.nanoTime();
                    Log.d(TAG, "finish doc_id: " + document.getId()
                            + "  insert vector: "
                            + TimeUnit.MILLISECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS)
                            + "ms");
                } finally {
                    lock.unlock();
                }
                return 0;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Insert to sqlite failed due to get lock exception.", e);
        }
        Log.e(TAG, "Insert to sqlite failed due to get lock failed.");
        return 1;
    }

    /**
     * Persists the store without taking the lock.
     */
    public int save() {
        return dataEngine.save();
    }

    /**
     * get VectorQuery based on VectorFilter, start, limit, outputFiled
     *
     * @param start artificial search param
     * @param limit artificial search param
     * @return VectorQuery
     */
    private VectorQuery getVecQuery(int start, int limit, Map<String, String[]> queryLabels,
                                    String oQuery, HiAiTextReturn hiAiReturn) {
        // Builds the filter from HiAi's threshold plus QueryParser's time range, labels and place.
        // It also puts the model version into the label map it is given under d_vector_version, so
        // results match vectors of the same version.
        VectorFilter vectorFilter = new VectorFilter();
        // apply threshold
        vectorFilter.setDistanceThreshold(hiAiReturn.getTextThreshold());
        queryLabels.put("d_vector_version", new String[]{hiAiReturn.getHiaiVersion()});
        Log.d(TAG, "Hiai threshold: " + String.valueOf(hiAiReturn.getTextThreshold())
                + " Hiai version: " + hiAiReturn.getHiaiVersion());
        vectorFilter.setStartTime(QueryParser.getStartTime());
        vectorFilter.setEnableThresholdFilter(true);
        vectorFilter.setEndTime(QueryParser.getEndTime());
        vectorFilter.setLabels(queryLabels);
        // Picks the most specific non-empty place: feature list, then sub-locality, locality,
        // admin area and country. For example, an empty feature list and sub-locality with a
        // non-empty locality uses the locality. If all are empty, no place is set.
        Optional.of(Stream.of(QueryParser.getFeatureList(), QueryParser.getSubLocality(),
                QueryParser.getLocality(), QueryParser.getAdminArea(), QueryParser.getCountry())
                .filter(x -> !x.isEmpty())).get().findFirst().ifPresent(vectorFilter::setPlace);
        Log.d(TAG, "The used search place is: " + vectorFilter.getPlace());
        Log.d(TAG, "The used search start: " + String.valueOf(start)
                + " limit: " + String.valueOf(limit));
        return new VectorQuery(hiAiReturn.getTextEmb(), start, limit, vectorFilter, oQuery);
    }

    /**
     * parse fills QueryParser's static state, which the checks below and search read afterwards,
     * so this call must come first.
     */
    private boolean validateQuery(String query) {
        int state = QueryParser.parse(query);
        if (state != 0) {
            Log.e(TAG, "parse input query failed");
            return false;
        }

        // Lite: core concept must pass
        if (isUsingCoreConcept) {
            state = CoreConcept.validate(QueryParser.getSegmentations());
            if (state != 0) {
                Log.e(TAG, "core concept [NO PASS]");
                return false;
            }
        }

        String queryText = QueryParser.getVQuery();
        // Only an empty string is rejected here; "".equals also returns false for null.
        if ("".equals(queryText)) {
            Log.e(TAG, "queryParse not have value VQuery");
            return false;
        }
        return true;
    }

    /**
     * Requires a non-null document, id, vector, attributes and support vector map. Filter labels
     * are not checked, and empty values pass.
     */
    private boolean validateInsertDoc(VectorDocLite vectorDocument) {
        if (vectorDocument == null) {
            return false;
        }
        if (vectorDocument.getId() == null) {
            return false;
        }
        if (vectorDocument.getVector() == null) {
            return false;
        }
        if (vectorDocument.getAttributes() == null) {
            return false;
        }
        return vectorDocument.getSupportVectors() != null;
    }

    public List<DocumentLite> search(String query, int start, int limit) {
        // The query is logged only after masking, so raw query words do not reach the log.
        Log.d(TAG, "do online search, with query:" + anonymizeQueryJson(query));
        long startTime = System.nanoTime();
        // Range checks run before parsing; the query is parsed under the lock below.
        if (start < 0 || limit <= 0) {
            Log.e(TAG, "pls input right search index, start: " + String.valueOf(start)
                    + " ,limit: " + String.valueOf(limit));
            return new ArrayList<>();
        }

        // This mark covers only the range check. Later timings are measured from it.
        long endTime = System.nanoTime();
        Log.d(TAG, "search pre_process cost: "
                + TimeUnit.MILLISECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS)
                + " ms");
        try {
            // Parsing, inference and vector search all run under the lock. QueryParser's results
            // are read through static getters after parse, and holding the lock keeps another
            // search from replacing them in between.
            if (lock.tryLock(150L, TimeUnit.MILLISECONDS)) {
                try {
                    boolean baseCheckRes = validateQuery(query);
                    if (!baseCheckRes) {
                        return new ArrayList<>();
                    }
                    // check HIAI
                    String queryText = QueryParser.getVQuery();
                    int state;
                    HiAiTextReturn hiAiReturn = null;
                    Log.d(TAG, "start to pure text inf [queryText: " + anonymizeQueryWord(queryText) + "]");
                    // HIAI pure inf interface
                    try {
                        // The cache is keyed by the parsed vector-query text. A hit skips model
                        // inference; a miss stores the model's result whatever its return code, so
                        // that result is served until it is evicted.
                        if (searchMoreCache.containsKey(queryText)
                            && (searchMoreCache.get(queryText) instanceof HiAiTextReturn)) {
                            hiAiReturn = (HiAiTextReturn) searchMoreCache.get(queryText);
                            Log.i(TAG, "query text: " + anonymizeQueryWord(queryText)
                                    + " hit lite cache, no need hiai text inf");
                        } else {
                            hiAiReturn = HiAiTextInf.textInf(textInfModel, queryText);
                            searchMoreCache.put(queryText, hiAiReturn);
                        }
                    } catch (UnsupportedOperationException e) {
                        Log.e(TAG, "call HIAI do pure text inference failed, " + e);
                        return new ArrayList<>();
                    }
                    // A non-zero text return code ends the search with an empty list, including
                    // when the result came from the cache.
                    state = hiAiReturn.getTextRet();
                    if (state != 0) {
                        Log.e(TAG, "pure inf interfance return code wrong.");
                        return new ArrayList<>();
                    }

                    long inferEndTime = System.nanoTime();
                    // Because endTime was taken before the lock wait, this figure includes lock
                    // waiting, parsing and validation as well as inference.
                    Log.d(TAG, "text pure inference cost:"
                            + TimeUnit.MILLISECONDS.convert(inferEndTime - endTime, TimeUnit.NANOSECONDS)
                            + " ms");
                    // Lite: vector store search
                    List<Document> searchRes;
                    try {
                        searchRes = dataEngine.search(
                                getVecQuery(start, limit, QueryParser.getFilterLabel(),
                                        QueryParser.getOQuery(), hiAiReturn));
                        DebugUtil.logResInfo(TAG, "vector search return:", searchRes);
                    } catch (UnsupportedOperationException e) {
                        Log.e(TAG, "call for vector engine failed, " + e);
                        return new ArrayList<>();
                    }
                    // No hits gives an empty list, not null.
                    if (searchRes.isEmpty()) {
                        Log.e(TAG, "No vector return.");
                        return new ArrayList<>();
                    }

                    long searchEndTime = System.nanoTime();
                    Log.d(TAG, "vector search cost :"
                            + TimeUnit.MILLISECONDS.convert(searchEndTime - inferEndTime, TimeUnit.NANOSECONDS)
                            + " ms");
                    // no rerank
                    if (!isUsingRerank) {
                        List<DocumentLite> resDocLites = processResult(searchRes);
                        endTime = System.nanoTime();
                        Log.d(TAG, "do search(use pure inf) total cost"
                                + ": " + TimeUnit.MILLISECONDS.convert(endTime - startTime,
                                TimeUnit.NANOSECONDS)
                                + " ms");
                        return resDocLites;
                    }

                    Log.e(TAG, "start do rank text inference ...");
                } finally {
                    lock.unlock();
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "online search query failed due to get lock exception.", e);
        }

        // Reached when the lock was not acquired within 150 ms or the wait was interrupted; the
        // caller sees an empty list.
        Log.e(TAG, "online search query failed due to get lock failed.");
        return new ArrayList<>();
    }

    /**
     * Turns an UnsupportedOperationException during conversion into an empty result list.
     */
    private List<DocumentLite> processResult(List<Document> searchRes) {
        try {
            return parseDocumentLite(searchRes.iterator());
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "vector doc parse lite doc failed.");
            return new ArrayList<>();
        }
    }

    /**
     * Delete one document from the data engine by its id
     *
     * @param documentLite a vector document or null
     * @return error code or 0(success)
     */
    public int delete(DocumentLite documentLite) {
        // The null check happens inside the lock, so a null document still waits for it before
        // returning 1.
        try {
            if (lock.tryLock(150L, TimeUnit.MILLISECONDS)) {
                try {
                    if (documentLite == null) {
                        return 1;
                    }
                    Log.i(TAG, "Delete id: " + documentLite.getId());
                    int ret;
                    // Unlike insert, the store's non-zero code is returned to the caller
                    // unchanged.
                    if ((ret = dataEngine.delete(documentLite.getId())) != 0) {
                        return ret;
                    }
                } finally {
                    lock.unlock();
                }
                return 0;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Delete failed due to get lock exception.", e);
        }
        Log.e(TAG, "Delete failed due to get lock timeout.");
        return 1;
    }

    /**
     * Clears the core concept state and then the store index, without taking the lock.
     */
    public int clearIndex() {
        CoreConcept.clear();
        return dataEngine.clearIndex();
    }

    /**
     * Returns the store's close code, or 1 if close throws UnsupportedOperationException.
     */
    public int freeCommonResources() {
        int dataEngineRet;
        try {
            dataEngineRet = dataEngine.close();
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "free common resources error, " + e);
            return 1;
        }
        return dataEngineRet;
    }

    /**
     * Keeps the first and last characters and masks the rest. For example, "hello" gives "h***o",
     * "ab" gives "a*", "x" gives "*", and null or "" is returned as is.
     */
    private static String anonymizeQueryWord(String queryWord) {
        if (TextUtils.isEmpty(queryWord)) return queryWord;
        if (queryWord.length() == 1) return "*";
        if (queryWord.length() == 2) return queryWord.charAt(0) + "*";

        char first = queryWord.charAt(0);
        char last = queryWord.charAt(queryWord.length() - 1);
        StringBuilder stars = new StringBuilder();
        for (int i = 0; i < queryWord.length() - 2; i++) stars.append("*");
        return first + stars.toString() + last;
    }

    /**
     * Returns a masked copy of the query JSON for logging. Any parse or access exception returns
     * the input unmasked.
     */
    public static String anonymizeQueryJson(String queryJson) {
        try {
            JSONObject queryJsonObj = new JSONObject(queryJson);
            Iterator<String> queryKeys = queryJsonObj.keys();

            while (queryKeys.hasNext()) {
                String key = queryKeys.next();

                // keyword-query and vector query
                switch (key) {
                    // These keys hold query words as values, so the value is masked. For example,
                    // {"oriQuery":"sunset"} becomes {"oriQuery":"s****t"}.
                    case "oriQuery":
                    case "_QueryMatch":
                    case "vectorQuery":
                        String value = queryJsonObj.optString(key);
                        queryJsonObj.put(key, anonymizeQueryWord(value));
                        break;
                    // Each array item carries its query word as a key, so only the first key of
                    // each item is renamed to its masked form, with the same value.
                    case "advanceQuery":
                        JSONArray boolArr = queryJsonObj.optJSONArray(key);
                        if (boolArr != null) {
                            for (int i = 0; i < boolArr.length(); i++) {
                                JSONObject item = boolArr.optJSONObject(i);
                                if (item != null) {
                                    Iterator<String> nestedKeys = item.keys();
                                    if (nestedKeys.hasNext()) {
                                        String nestedKey = nestedKeys.next();
                                        Object nestedVal = item.get(nestedKey);
                                        // The old key is removed before the masked key is added,
                                        // so the item never holds both.
                                        item.remove(nestedKey);
                                        item.put(anonymizeQueryWord(nestedKey), nestedVal);
                                    }
                                }
                            }
                        }
                        break;
                    // The query object holds its word as its first key. That key is removed
                    // through the iterator and re-added masked with the same value.
                    case "query":
                        JSONObject vectorObj = queryJsonObj.optJSONObject(key);
                        if (vectorObj != null) {
                            Iterator<String> subKeys = vectorObj.keys();
                            if (subKeys.hasNext()) {
                                String subKey = subKeys.next();
                                Object subVal = vectorObj.get(subKey);
                                subKeys.remove();
                                vectorObj.put(anonymizeQueryWord(subKey), subVal);
                            }
                        }
                        break;
                }
            }

            return queryJsonObj.toString();

        } catch (Exception e) {
            Log.e(TAG, "anonymizeQueryJson failed: " + e.getMessage());
            return queryJson;
        }
    }
}
