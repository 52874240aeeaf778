/*
 * Maintains a vector search index for gallery items through the PoissonSearchEngine singleton.
 * setPoissonScalarSchema makes sure the model files exist, copying bundled resources into the
 * search-service data directory when needed, then reinitialises the engine and hands it a JSON
 * scalar schema. updateOrInsertDocuments inserts items that already carry a picture vector and,
 * when the idle task is enabled, queues the rest as PoissonIndexRecord rows with indexed=0.
 * queryUnindexedRecords and updateRecordsIndexed later compute those vectors from the image files,
 * insert them and mark the rows indexed. The static isPoissonReady flag is shared by
 * checkPoissonModel and copyPoissonModelFiles so that file checks are skipped once the model is in
 * place.
 */
package unnamed;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.PoissonIndexRecord;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.service.PoissonSearchEngine;
import com.huawei.nb.searchmanager.utils.IndexProgressFlag;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.poisson.entity.DocumentLite;
import com.huawei.poisson.entity.VectorDocLite;
import com.huawei.nb.searchmanager.service.SearchService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * A class of operate poisson index. (insert/delete/update/query)
 */
public class PoissonIndexManagerService {
    private static final String TAG = "PoissonIndexManagerService";

    /**
     * These values are removed from a vector document's stored values and passed as split filter
     * labels instead; see createVectorDocument.
     */
    private static final List<String> FILTER_LABEL_FIELDS = Arrays.asList("d_relationship", "d_holiday",
        "d_filter_tag_name", "d_people_name");

    /**
     * Only these fields get "index": true in the scalar schema; every other schema field is stored
     * but not indexed.
     */
    private static final List<String> INDEXED_FIELDS = Arrays.asList("d_relationship", "d_holiday",
        "d_filter_tag_name", "d_people_name", "d_vector_version", "d_date");

    /**
     * The picture vector is never stored as a scalar value or a schema field; it travels only as
     * the vector of a VectorDocLite.
     */
    private static final List<String> PICTURE_VECTOR_FIELDS = Arrays.asList("d_pic_vector");

    /**
     * Entry i of this list is a classpath resource copied to entry i of
     * REDIRECT_POISSON_MODEL_FILE_PATHS, so both lists must keep the same length and order.
     */
    private static final List<String> POISSON_MODEL_FILE_PATHS = Arrays.asList(
        "/mmsearch/index/vector/vector_data/index", "/mmsearch/index/vector/vector_data/info.yaml",
        "/mmsearch/index/schema.json", "/mmsearch/model/config/core_concept.dic",
        "/mmsearch/model/config/engine_config.json");

    /**
     * Targets relative to the search-service data directory; checkPoissonModel tests for exactly
     * these files.
     */
    private static final List<String> REDIRECT_POISSON_MODEL_FILE_PATHS = Arrays.asList(
        "/files/0/gallery_poisson/defaultGroup/vector/vector_data/index",
        "/files/0/gallery_poisson/defaultGroup/vector/vector_data/info.yaml",
        "/files/0/gallery_poisson/defaultGroup/schema_default.json", "/mmmodel/config/core_concept.dic",
        "/mmmodel/config/engine_config.json");

    /**
     * When true, checkPoissonModel returns at once without touching the disk.
     * copyPoissonModelFiles resets it to false before copying and sets it to true at the end
     * unless a copy attempt threw.
     */
    private static Boolean isPoissonReady = false;

    /**
     * Check the Poisson model file exist or not.
     *
     * @return true or false.
     */
    public static boolean checkPoissonModel() {
        if (isPoissonReady) {
            DSLog.it(TAG, "checkPoissonModel true");
            return true;
        }
        DSLog.it(TAG, "check poisson file...");
        boolean isExist = true;
        for (int i = 0; i < REDIRECT_POISSON_MODEL_FILE_PATHS.size(); i++) {
            String filePath = FileUtils3.getSearchServiceDataDir() + REDIRECT_POISSON_MODEL_FILE_PATHS.get(i);
            if (!FileUtils3.fileExists(filePath)) {
                DSLog.wt(TAG, "poisson vector file:%s, not exist", DeviceNameUtils.maskPath(filePath));
                isExist = false;
                break;
            }
        }
        isPoissonReady = isExist;
        return isExist;
    }

    /**
     * Remove Poisson Index files folder (scalar index/vector index/index.wal).
     */
    public static void removePoissonIndexFiles() {
        try {
            long startTime = System.currentTimeMillis();
            List<String> removeFileNames = Arrays.asList("scalar", "vector", "wal");
            for (String removeFileName : removeFileNames) {
                String filePath = FileUtils3.getSearchServiceDataDir() + "/files/0/gallery_poisson/defaultGroup/"
                    + removeFileName;
                if (!FileUtils3.deleteDirectory(new File(filePath))) {
                    DSLog.vt(TAG, "poisson file directory:%s, delete failed!", DeviceNameUtils.maskPath(filePath));
                }
            }
            DSLog.it(TAG, "removePoissonIndexFile  cost " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            DSLog.vt(TAG, "removePoissonIndexFile fail! :" + e.getMessage());
        }
    }

    /**
     * Copy Poisson model file to specified folder.
     */
    public static void copyPoissonModelFiles() throws IOException {
        removePoissonIndexFiles();
        isPoissonReady = false;
        boolean copyFlag = false;
        long startTime = System.currentTimeMillis();
        File scalarFile = new File(FileUtils3.getSearchServiceDataDir() + "/files/0/gallery_poisson/defaultGroup/scalar");
        if (!FileUtils3.createDirectoryIfAbsent(scalarFile)) {
            DSLog.vt(TAG, "file directory create failed!");
        }
        for (int i = 0; i < POISSON_MODEL_FILE_PATHS.size(); i++) {
            String filePath = POISSON_MODEL_FILE_PATHS.get(i);
            String redirectFilePath = REDIRECT_POISSON_MODEL_FILE_PATHS.get(i);
            InputStream modelFileInputStream = SearchService.class.getResourceAsStream(filePath);
            if (modelFileInputStream == null) {
                DSLog.et(TAG, "file not exist filePath:" + DeviceNameUtils.maskPath(filePath));
                break;
            }
            try {
                File modelFile = new File(FileUtils3.getSearchServiceDataDir(), redirectFilePath);
                DSLog.vt(TAG, "file directory create:" + DeviceNameUtils.maskPath(redirectFilePath));
                File directory = modelFile.getParentFile();
                if (!directory.exists()) {
                    boolean mkdirsResult = directory.mkdirs();
                    if (!mkdirsResult) {
                        DSLog.vt(TAG, "file directory create failed!");
                    }
                }
                try (OutputStream fileOutputStream = new FileOutputStream(modelFile)) {
                    // Files are streamed in 4 KB chunks, so large vector index files are never
                    // held in memory whole.
                    byte[] buf = new byte[4096];
                    int readLength;
                    while ((readLength = modelFileInputStream.read(buf)) != -1) {
                        fileOutputStream.write(buf, 0, readLength);
                    }
                    fileOutputStream.flush();
                }
            } catch (Exception e) {
                // Any failed copy keeps isPoissonReady false, so the next checkPoissonModel looks
                // at the disk again.
                copyFlag = true;
                DSLog.it(TAG, "poissonModelFileCopy exception:" + e.getMessage());
            } finally {
                // The resource stream is closed in finally, whether or not the copy succeeded; the
                // output stream is closed by try-with-resources.
                modelFileInputStream.close();
            }
        }
        if (!copyFlag) {
            isPoissonReady = true;
        }
        DSLog.it(TAG, "poissonModelFileCopy  cost " + (System.currentTimeMillis() - startTime));
    }

    /**
     * build document by index data.
     *
     * @param indexData index data
     * @return document lite
     */
    public DocumentLite buildDocument(IndexData indexData) {
        DocumentLite documentLite = new DocumentLite();
        Map<String, String> poissonValues = new HashMap<>();
        Map<String, Object> indexValues = indexData.getValues();
        if (indexValues == null || indexValues.isEmpty()) {
            DSLog.it(TAG, "values is null");
            return documentLite;
        }
        try {
            for (String key : indexValues.keySet()) {
                if (PICTURE_VECTOR_FIELDS.contains(key)) {
                    continue;
                }
                String value = indexData.getAsString(key);
                if (value == null) {
                    value = "";
                }
                if (key.equals("d_id")) {
                    documentLite.setId(value);
                }
                poissonValues.put(key, value);
            }
        } catch (Exception e) {
            DSLog.et(TAG, "buildDocument exception:" + e.getMessage());
        }
        documentLite.setValues(poissonValues);
        return documentLite;
    }

    /**
     * build vector document by index data.
     *
     * @param indexData index data
     * @param addIndex whether to detect the picture vector from the file instead of parsing it from the data
     * @return vector document lite
     */
    public VectorDocLite buildVectorDocument(IndexData indexData, boolean addIndex) {
        VectorDocLite vectorDocLite;
        String picVectorJson = indexData.getAsString("d_pic_vector");
        DocumentLite documentLite = buildDocument(indexData);
        String primaryKey = indexData.getAsString("d_id");
        float[] picVector;
        Map<String, String> values = documentLite.getValues();
        Map<String, float[]> aspectKeys = new HashMap<>();
        aspectKeys.put("ASPECT_1", new float[0]);
        if (addIndex) {
            picVector = PoissonSearchEngine.getConfig().detectPic(indexData.getAsString("d_file_path"));
            DSLog.it(TAG, "d_pic_vector is null, detectPic:"
                + DeviceNameUtils.maskPath(indexData.getAsString("d_file_path")));
        } else {
            try {
                Type token = new TypeToken<float[]>() {
                }.getType();
                // Gson returns null for a null JSON string, which the length check below then
                // rejects.
                picVector = new Gson().fromJson(picVectorJson, token);
            } catch (Exception e) {
                DSLog.et(TAG, "d_pic_vector parse from json exception:" + e.getMessage());
                picVector = null;
            }
        }
        if (picVector == null || picVector.length == 0) {
            DSLog.et(TAG, "picture vector is null");
            return null;
        }
        vectorDocLite = createVectorDocument(primaryKey, values, aspectKeys, picVector);
        return vectorDocLite;
    }

    /**
     * d_relationship is trimmed and split on single spaces, so " a b " gives ["a","b"] and "a  b"
     * gives ["a","","b"]. The other label fields are split on "|", so "x|y" gives ["x","y"]. Each
     * label field is removed from values even when absent, and labels are attached only when at
     * least one was found.
     */
    private VectorDocLite createVectorDocument(String primaryKey, Map<String, String> values,
        Map<String, float[]> aspectKeys, float[] picVector) {
        Map<String, String[]> filterLabels = new HashMap<>();
        for (String item : FILTER_LABEL_FIELDS) {
            String filterLabel = values.get(item);
            if (filterLabel != null) {
                if ("d_relationship".equals(item)) {
                    filterLabels.put(item, filterLabel.trim().split(" "));
                } else {
                    String[] labelSplit = filterLabel.split("\\|");
                    filterLabels.put(item, labelSplit);
                }
            }
            values.remove(item);
        }
        VectorDocLite vectorDocLite = new VectorDocLite(primaryKey, picVector, values, aspectKeys);
        if (!filterLabels.isEmpty()) {
            vectorDocLite.setFilterLabels(filterLabels);
        }
        return vectorDocLite;
    }

    /**
     * insert vector document.
     *
     * @param vectorDocLite vector document lite
     * @return insert value - 0:success, 1:failed
     */
    public int insertVectorDocument(VectorDocLite vectorDocLite) {
        if (vectorDocLite == null) {
            return 0;
        }
        return PoissonSearchEngine.getInstance().insert(vectorDocLite);
    }

    /**
     * delete document.
     *
     * @param documentLite document lite
     * @return delete value - 0:success, 1:failed
     */
    public int deleteDocument(DocumentLite documentLite) {
        return PoissonSearchEngine.getInstance().delete(documentLite);
    }

    /**
     * clear index.
     */
    public void clearIndex() {
        DSLog.it(TAG, "use SearchEngineLiteMM clearIndex");
        PoissonSearchEngine.getInstance().clearIndex();
    }

    /**
     * begin poisson index process.
     */
    public void beginIndexProcess() {
        PoissonSearchEngine.getInstance().beginIndexing();
    }

    /**
     * end poisson index process.
     */
    public void endIndexProcess() {
        DSLog.it(TAG, "End poisson index process, but not free resource");
    }

    /**
     * Flush index.
     */
    public void flushIndex() {
        PoissonSearchEngine.getInstance().save();
    }

    /**
     * Sync index.
     */
    public void syncIndex() {
        PoissonSearchEngine.getInstance().save();
    }

    /**
     * query unindexed data from database.
     *
     * @param maxUnIndexSize max size of unindexed data
     * @return list of unindexed data
     */
    public List<PoissonIndexRecord> queryUnindexedRecords(int maxUnIndexSize) {
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        QueryBuilder query = new QueryBuilder(PoissonIndexRecord.class.getSimpleName());
        query.whereEquals("indexed", 0);
        query.limit(maxUnIndexSize);
        List<PoissonIndexRecord> poissonIndexRecordsToIndex = databaseProxy.queryList(query,
            PoissonIndexRecord.class);
        return poissonIndexRecordsToIndex;
    }

    /**
     * insert or update database for indexed data
     *
     * @param poissonIndexRecords indexed data
     * @return result value - 1:success, 0:failed
     */
    public int updateRecordsIndexed(List<PoissonIndexRecord> poissonIndexRecords) {
        long startTime = System.currentTimeMillis();
        List<IndexData> failedIndexList = new ArrayList<>();
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        DSLog.it(TAG,
            "query from PoissonIndexRecord database to insert size:"
                + poissonIndexRecords.size());
        for (PoissonIndexRecord poissonIndexRecord : poissonIndexRecords) {
            IndexData indexData;
            try {
                indexData = new IndexData();
                indexData.fromJson(poissonIndexRecord.getIndexData());
                VectorDocLite vectorDocLite = buildVectorDocument(indexData, true);
                int value = insertVectorDocument(vectorDocLite);
                poissonIndexRecord.setIndexed(1);
                if (value != 0) {
                    DSLog.et(TAG, "update poisson index failed. value:" + poissonIndexRecord.getIndexed()
                            + " uri:" + DeviceNameUtils.maskPath(indexData.getAsString("d_file_path")));
                    failedIndexList.add(indexData);
                } else {
                    DSLog.it(TAG, "update poisson index success. value:" + poissonIndexRecord.getIndexed()
                            + " uri:" + DeviceNameUtils.maskPath(indexData.getAsString("d_file_path")));
                }
            } catch (Exception e) {
                DSLog.et(TAG, "update poisson index exception." + e.getMessage());
            }
        }
        boolean isOk = databaseProxy.updateAll(poissonIndexRecords, PoissonIndexRecord.class);
        DSLog.it(TAG, "update poisson Db " + poissonIndexRecords.size() + " index, success: " + isOk);
        flushIndex();
        DSLog.it(TAG, "update poisson " + poissonIndexRecords.size()
            + " index, failed " + failedIndexList.size() + ", cost:" + (System.currentTimeMillis() - startTime));
        return isOk ? 1 : 0;
    }

    /**
     * update or insert data into index engine.
     *
     * @param indexDataList index data list
     * @param primaryKeyName primary key name
     * @return failed index data list
     */
    public List<IndexData> updateOrInsertDocuments(List<IndexData> indexDataList, String primaryKeyName) {
        List<IndexData> failedIndexList = new ArrayList<>();
        long startTimeMs = System.currentTimeMillis();
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        int databaseInsertSize = 0;
        List<PoissonIndexRecord> listRecords = new ArrayList<>();
        List<PoissonIndexRecord> indexRecordsList;
        // 开始索引流程
        beginIndexProcess();
        long beginPoissonCostTime = System.currentTimeMillis() - startTimeMs;
        long startInsertAll = System.currentTimeMillis();
        int indexAddUpSize = 0;
        for (IndexData indexData : indexDataList) {
            if (indexData == null) {
                continue;
            }
            String primaryKeyValue = indexData.getAsString(primaryKeyName);
            if (TextUtils.isEmpty(primaryKeyValue)) {
                DSLog.it(TAG, "poisson IndexData has no primary key value, cannot update");
                continue;
            }
            if (indexData.get("d_vector_version") != null) {
                Integer version = indexData.getAsInteger("d_vector_version");
                if (version != null && version < 1000036204) {
                    DSLog.it(TAG, "file path:%s, indexData D_VECTOR_VERSION:%d, smaller than cur index version:%d, skip.",
                             DeviceNameUtils.maskPath(indexData.getAsString("d_file_path")),
                             indexData.getAsInteger("d_vector_version"), 1000036204);
                    continue;
                }
            }

            if (indexData.getAsString("d_pic_vector") != null) {
                VectorDocLite vectorDocLite = buildVectorDocument(indexData, false);
                if (vectorDocLite != null) {
                    int value = insertVectorDocument(vectorDocLite);
                    if (value == 1) {
                        DSLog.it(TAG, "updateOrInsertDocument:%s, failed:%d",
                                 DeviceNameUtils.maskPath(indexData.getAsString("d_file_path")), value);
                        failedIndexList.add(indexData);
                    } else {
                        DSLog.dt(TAG, "updateOrInsertDocument:%s, success:%d",
                                 DeviceNameUtils.maskPath(indexData.getAsString("d_file_path")), value);
                        indexAddUpSize += 1;
                    }
                }
            } else if (GallerySearchCommon.isPoissonIdleTaskEnabled()) {
                // Rows already stored for this key are deleted first, so an older queued copy is
                // replaced by the new data; rows for the current batch are written only after the
                // loop.
                QueryBuilder queryWhere = new QueryBuilder(PoissonIndexRecord.class.getSimpleName());
                queryWhere.whereEquals("did", primaryKeyValue);
                indexRecordsList = databaseProxy.queryList(queryWhere, PoissonIndexRecord.class);
                if (!indexRecordsList.isEmpty()) {
                    boolean e = databaseProxy.deleteAll(indexRecordsList, PoissonIndexRecord.class);
                    DSLog.it(TAG, "value existed in db, deleted result:" + e);
                }
                DSLog.it(TAG, "indexData write to DB, path name:"
                        + DeviceNameUtils.maskPath(indexData.getAsString("d_file_path")));
                PoissonIndexRecord poissonIndexRecords = new PoissonIndexRecord();
                poissonIndexRecords.setDocumentId(primaryKeyValue);
                poissonIndexRecords.setIndexData(indexData.toJson());
                // indexed=0 queues the row for queryUnindexedRecords and updateRecordsIndexed.
                poissonIndexRecords.setIndexed(0);
                listRecords.add(poissonIndexRecords);
                databaseInsertSize += 1;
            } else {
                DSLog.dt(TAG,
                         "D_PIC_VECTOR not existed path name:"
                             + DeviceNameUtils.maskPath(indexData.getAsString("d_file_path")));
            }
        }
        long costInsertAll = System.currentTimeMillis() - startInsertAll;
        long startInsertSave = System.currentTimeMillis();
        boolean ok;
        if (databaseInsertSize > 0) {
            // All queued rows are inserted in one bulk call; the result is only logged and does
            // not change the returned list.
            ok = databaseProxy.bulkInsert2(listRecords, PoissonIndexRecord.class);
            DSLog.it(TAG, "insert poissonIndexRecordsList DB update success: %s, size: %d", ok, databaseInsertSize);
        }
        // The engine is saved only when at least one vector insert succeeded in this call.
        if (indexAddUpSize > 0) {
            flushIndex();
        }
        long costInsertSave = System.currentTimeMillis() - startInsertSave;
        long startEndPoisson = System.currentTimeMillis();
        endIndexProcess();
        long costEndPoisson = System.currentTimeMillis() - startEndPoisson;
        DSLog.it(TAG,
                 "[update poisson index time] success size:%d,failed size:%d,beginPoisson:%d,insertAll:%d,"
                         + "insertSave:%d,endPoisson:%d,totalCost:%d", indexAddUpSize, failedIndexList.size(),
                 beginPoissonCostTime, costInsertAll, costInsertSave, costEndPoisson,
                 System.currentTimeMillis() - startTimeMs);
        return failedIndexList;
    }

    /**
     * build schema of one field.
     *
     * @param fieldName field name
     * @return json schema of the field
     * @throws JSONException json exception
     */
    public static JSONObject buildFieldSchema(String fieldName) throws JSONException {
        JSONObject subField = new JSONObject();
        subField.put("type", "string");
        subField.put("store", true);
        subField.put("index", INDEXED_FIELDS.contains(fieldName));
        return subField;
    }

    /**
     * build schema fields.
     *
     * @param indexForms index form list
     * @return json schema fields
     */
    public static JSONObject buildSchemaFields(List<IndexForm> indexForms) {
        JSONObject schemaFields;
        try {
            schemaFields = new JSONObject();
            schemaFields.put("d_vector_version", buildFieldSchema("d_vector_version"));
            // ASPECT_1 到 ASPECT_16 字段
            for (int i = 1; i < 16 + 1; i++) {
                schemaFields.put("ASPECT_" + i, buildFieldSchema("ASPECT_" + i));
            }
            for (IndexForm indexForm : indexForms) {
                JSONObject indexFormJson = indexForm.toJsonObj();
                String fieldName = indexFormJson.getString("indexFieldName");
                if (PICTURE_VECTOR_FIELDS.contains(fieldName)) {
                    continue;
                }
                schemaFields.put(fieldName, buildFieldSchema(fieldName));
            }
        } catch (JSONException e) {
            DSLog.et(TAG, "parse index form json exception:" + e.getMessage());
            return null;
        }
        return schemaFields;
    }

    /**
     * set poisson scalar schema.
     *
     * @param version Version code
     * @param indexForms The index form array list
     * @param schemaCode schema code
     * @return 1 on success, 0 on failure
     */
    public static int setPoissonScalarSchema(int version, List<IndexForm> indexForms, int schemaCode) {
        int isError = 1;
        IndexProgressFlag.setState(1);
        try {
            if (!checkPoissonModel()) {
                copyPoissonModelFiles();
            }
        } catch (IOException e) {
            DSLog.et(TAG, "setPoissonScalarSchema copy file exception:" + e.getMessage());
        }
        // release poisson资源
        PoissonSearchEngine.initInstance();
        PoissonSearchEngine.getInstance().freeCommonResources();
        JSONObject schemaJson = new JSONObject();
        try {
            schemaJson.put("version", version);
            schemaJson.put("schema_fields", buildSchemaFields(indexForms));
            schemaJson.put("schemaCode", schemaCode);
        } catch (JSONException e) {
            DSLog.et(TAG, "set poisson schema json exception:" + e.getMessage());
            return 0;
        }
        int setValue = PoissonSearchEngine.getInstance().setScalarSchema(schemaJson);
        // isError starts at 1 and becomes 0 when the engine returns non-zero, so 1 means the
        // engine accepted the schema.
        if (setValue != 0) {
            isError = 0;
        }
        IndexProgressFlag.setState(0);
        return isError;
    }
}
