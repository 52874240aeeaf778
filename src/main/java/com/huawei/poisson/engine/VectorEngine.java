/*
 * Wraps a native vector index (PoissonEngineVS) behind a fair read-write lock. open, close,
 * clearIndex and writeSchema take the write lock; insert, delete, save and searchMore take the
 * read lock, so they can overlap each other but not those four. Each call first checks its
 * arguments and returns -1 or an empty list on failure; otherwise it passes the native result
 * through. Calls made after the native engine reports itself released are refused. open copies
 * schema_default.json to schema.json when the index folder has none, and writeSchema replaces
 * schema.json, so a schema written before open is the one open finds.
 */
package com.huawei.poisson.engine;

import android.util.Log;

import com.huawei.poisson.beans.JniQuery;
import com.huawei.poisson.beans.VectorDoc;
import com.huawei.poisson.beans.VectorQuery;
import com.huawei.poisson.util.AssembleSchema;
import com.huawei.poisson.util.GenMd5;
import com.huawei.poisson.util.StringUtils;
import com.huawei.poisson.util.Validator;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory graph search vector index wrapper class
 */
public class VectorEngine {
    private static final String TAG = "HwSearchService-PoissonEngineVS";

    /**
     * Fair mode grants the lock to waiting threads roughly in arrival order, so a steady stream of
     * readers such as searches cannot keep open or close waiting indefinitely.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);

    private final ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();

    private final ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();

    /**
     * Passed to the native load in open; the constructor rejects null or empty values, and the
     * no-argument constructor uses ASPECT_.
     */
    private final String supportVectorPrefix;

    public PoissonEngineVS vectorEngine;

    static {
        // Runs once when the class is initialized, so the native library is present before any
        // PoissonEngineVS call; if the library is missing, class loading fails with an error.
        System.loadLibrary("JniPoissonEngineVS");
    }

    /**
     * VectorEngine constructor
     *
     * @param supportVectorPrefix supportVectorPrefix
     */
    public VectorEngine(String supportVectorPrefix) {
        if (StringUtils.isEmpty(supportVectorPrefix)) {
            throw new IllegalArgumentException("support vector prefix can't be null or empty");
        }
        this.supportVectorPrefix = supportVectorPrefix;
        // Each wrapper owns one native engine instance; loading an index happens later, in open.
        this.vectorEngine = new PoissonEngineVS();
    }

    public VectorEngine() {
        this("ASPECT_");
    }

    /**
     * Copy the default Schema file to the index directory when calling Load()
     *
     * @param defaultIndexPath index path
     * @return result code
     */
    private int copyDefaultSchema(String defaultIndexPath) {
        // Returns 0 when schema.json already exists or was copied from schema_default.json in the
        // same folder, and -1 when a permission check or the copy fails; an existing schema.json
        // is never overwritten here.
        Path indexPath = Paths.get(defaultIndexPath);
        Path destDefaultSchema = indexPath.resolve("schema.json");
        // if dest path already has schema.json, skip copy
        if (Files.exists(destDefaultSchema)) {
            Log.i(TAG, "schema exist, not need copy");
            return 0;
        }
        Path srcDefaultSchema = indexPath.resolve("schema_default.json");
        // check schema and path permission
        if (!Validator.checkDirPermisson(indexPath) || !Validator.checkFilePermisson(srcDefaultSchema)) {
            return -1;
        }
        try {
            Files.copy(srcDefaultSchema, destDefaultSchema);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "schema copy occur exception");
            return -1;
        }
    }

    /**
     * Load an index, create one if not exists
     *
     * @param indexPath         index path
     * @param featureSaveOption load options
     * @return result code
     */
    public int open(String indexPath, Map<String, String> featureSaveOption) {
        if (StringUtils.isEmpty(indexPath)) {
            Log.e(TAG, "load index path is null or empty, please check.");
            return -1;
        }

        // A null option map is replaced by an empty one so the native load always receives a map.
        if (featureSaveOption == null) {
            featureSaveOption = new HashMap<>();
        }
        try {
            // Held across both the schema copy and the native load, so no read-locked call runs
            // while the index is being set up.
            writeLock.lock();
            // A missing schema.json with an unusable default stops the open before the native load
            // is attempted.
            if (copyDefaultSchema(indexPath) != 0) {
                return -1;
            }
            return vectorEngine.load(indexPath, supportVectorPrefix, featureSaveOption);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Insert or update a vector doc
     *
     * @param vectorDoc vectorDoc
     * @return result code from native call
     */
    public int insert(VectorDoc vectorDoc) {
        // vectorDoc itself must be non-null; a null doc throws a NullPointerException on getId.
        if (StringUtils.isEmpty(vectorDoc.getId()) || !Validator.validateVector(vectorDoc.getVector())) {
            Log.e(TAG, "docId is empty or vector is invalid");
            return -1;
        }

        Map<String, String> attributes = vectorDoc.getAttributes();
        // The replacement map lets the lookups below run, and it is this map that the native
        // insert receives.
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        String date = attributes.get("d_date");
        // d_date is validated even when absent, in which case the lookup yields null.
        if (!Validator.validateTimeFormat(date)) {
            Log.e(TAG, "date is not a valid format");
            return -1;
        }

        // Stored ids go through GenMd5.ConvertId2Md5; delete applies the same mapping, so callers
        // always pass their raw id.
        String uniqueId = GenMd5.ConvertId2Md5(vectorDoc.getId());
        Map<String, String[]> arrayAttributes = new HashMap<>();
        String placeholder = "|";
        String localFeatureName = attributes.get("d_local_feature_name");
        String localThoroughfare = attributes.get("d_local_thoroughfare");
        // Joins feature name and thoroughfare with "|", e.g. Park and Main St give "Park|Main St".
        String placeString =
            StringUtils.getNotNullString(localFeatureName) + placeholder + StringUtils.getNotNullString(
                localThoroughfare);
        String localSubThoroughfare = attributes.get("d_local_sub_thoroughfare");
        // The sub-thoroughfare is appended with no separator unless the string already ends with
        // it: 12 gives "Park|Main St12", while "Main St" leaves the string unchanged.
        if (!StringUtils.isEmpty(localSubThoroughfare) && !placeString.endsWith(localSubThoroughfare)) {
            placeString += localSubThoroughfare;
        }
        // Keeps the place parts in the order country, admin area, locality, sub-locality, then the
        // combined string, dropping empty parts; the combined string always contains "|".
        String[] place = Stream.of(attributes.get("d_local_country_name"),
                attributes.get("d_local_admin_area"),
                attributes.get("d_local_locality"),
                attributes.get("d_local_sub_locality"),
                placeString
            )
            .filter(s -> !StringUtils.isEmpty(s))
            .toArray(String[]::new);
        arrayAttributes.put("search_place", place);
        // Merged after search_place is set, so a caller-supplied search_place entry replaces the
        // computed one.
        if (vectorDoc.getArrayAttributes() != null && !vectorDoc.getArrayAttributes().isEmpty()) {
            arrayAttributes.putAll(vectorDoc.getArrayAttributes());
        }
        try {
            // The read lock keeps out open, close, clearIndex and writeSchema, while letting
            // inserts overlap searches, saves, deletes and other inserts.
            readLock.lock();
            // Checked after taking the lock, because close runs under the write lock and may have
            // released the engine in the meantime.
            if (vectorEngine.isPoissonEngineVSReleased()) {
                Log.e(TAG, "poissonEngine has been released, can't execute insert method.");
                return -1;
            }

            return vectorEngine.insert(vectorDoc.getVector(), uniqueId, attributes, arrayAttributes,
                vectorDoc.getSupportVectors());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Delete a doc with exact id
     *
     * @param exactId the exact id of doc
     * @return result code from native call
     */
    public int delete(String exactId) {
        if (StringUtils.isEmpty(exactId)) {
            Log.e(TAG, "docId can't be empty.");
            return -1;
        }

        try {
            readLock.lock();
            if (vectorEngine.isPoissonEngineVSReleased()) {
                Log.e(TAG, "poissonEngine has been released, can't execute delete method.");
                return -1;
            }

            // Applies the same id mapping as insert, so the key matches the stored one.
            return vectorEngine.delete(GenMd5.ConvertId2Md5(exactId));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Close poisson engine vs
     *
     * @return result code
     */
    public int close() {
        try {
            writeLock.lock();
            if (vectorEngine.isPoissonEngineVSReleased()) {
                Log.e(TAG, "poissonEngine has been released, can't execute close method.");
                return -1;
            }

            // Saving comes first; if it fails, close returns -1 without calling the native close,
            // and the engine stays open.
            if (vectorEngine.save() != 0) {
                return -1;
            }
            return vectorEngine.close();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Clear HwSearch index
     *
     * @return result code
     */
    public int clearIndex() {
        try {
            // The write lock stops any insert or search from seeing a partly cleared index.
            writeLock.lock();

            if (vectorEngine.isPoissonEngineVSReleased()) {
                Log.e(TAG, "poissonEngine has been released, can't execute clearIndex method.");
                return -1;
            }
            return vectorEngine.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Save HwSearch index
     *
     * @return result code
     */
    public int save() {
        try {
            // Only the read lock is taken, so save can run while inserts or searches are in
            // progress.
            readLock.lock();
            if (vectorEngine.isPoissonEngineVSReleased()) {
                Log.e(TAG, "poissonEngine has been released, can't execute save method.");
                return -1;
            }
            return vectorEngine.save();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Return the docs from vector search result
     *
     * @param query vectorQuery
     * @return list of vectorDoc
     */
    public List<VectorDoc> searchMore(VectorQuery query) {
        // An invalid query yields an empty list rather than null; the JniQuery is built before
        // locking, so the lock covers only the native call.
        if (!Validator.validateQuery(query)) {
            return Collections.emptyList();
        }
        JniQuery jniQuery = new JniQuery(query);

        try {
            readLock.lock();
            if (vectorEngine.isPoissonEngineVSReleased()) {
                Log.e(TAG, "poissonEngine has been released, can't execute searchMore method.");
                return Collections.emptyList();
            }
            return vectorEngine.searchMore(jniQuery);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Assemble the schema json and write it to local schema.json
     *
     * @param localSchema local schema json
     * @param indexPath   json schema write path
     * @return result code
     */
    public int writeSchema(JSONObject localSchema, String indexPath) {
        if (StringUtils.isEmpty(indexPath)) {
            Log.e(TAG, "write schema index path is null or empty, please check.");
            return -1;
        }
        Path path = Paths.get(indexPath);

        // check path permission
        if (!Validator.checkDirPermisson(path)) {
            return -1;
        }

        // generate schema
        JSONObject schemaJson;
        try {
            // Assembled before taking the lock, so a JSON error returns -1 without blocking other
            // calls.
            schemaJson = AssembleSchema.assembleSchemaJson(localSchema);
        } catch (JSONException e) {
            Log.e(TAG, "generate schema.json error with ", e);
            return -1;
        }
        Path filePath = path.resolve("schema.json");

        try {
            // The write lock keeps open from copying or loading schema.json while it is being
            // replaced.
            writeLock.lock();
            // delete exist schema file
            if (Files.exists(filePath)) {
                try {
                    Files.delete(filePath);
                } catch (IOException e) {
                    Log.e(TAG, "delete old schema.json failed.");
                    return -1;
                }
            }
            // write schema file
            try (BufferedWriter schemaWriter = new BufferedWriter(new FileWriter(filePath.toFile()))) {
                // Written with an indent of four spaces per level.
                schemaWriter.write(schemaJson.toString(4));
            } catch (IOException | JSONException e) {
                Log.e(TAG, "write schema.json file failed.");
                return -1;
            }
        } finally {
            writeLock.unlock();
        }
        return 0;
    }
}
