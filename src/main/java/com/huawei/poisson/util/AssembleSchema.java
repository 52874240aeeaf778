/*
 * Builds the JSON schema used to create a table. assembleSchemaJson writes fixed index settings
 * and two reserved properties, then copies each caller-supplied field from schema_fields once
 * checkFieldJson has validated it. A validation failure throws JSONException out of the whole
 * assembly, so no partial schema is returned.
 */
package com.huawei.poisson.util;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AssembleSchema {
    public static JSONObject createIndexJson() throws JSONException {
        JSONObject filed = new JSONObject();
        filed.put("type", "string");
        filed.put("store", false);
        filed.put("index", true);
        return filed;
    }

    public static JSONObject createVectorJson() throws JSONException {
        JSONObject vectorField = new JSONObject();
        vectorField.put("type", "vector");
        return vectorField;
    }

    /**
     * Accepts only a JSONObject whose type, index and store keys are all present and not JSON
     * null, whose index and store read as booleans, and whose type is exactly "string". Anything
     * else throws JSONException.
     */
    public static void checkFieldJson(Object value) throws JSONException {
        if (!(value instanceof JSONObject)) {
            throw new JSONException("schema field is not json object.");
        }

        JSONObject fieldJsonObject = (JSONObject) value;
        // lack of some field
        if (fieldJsonObject.isNull("type") || fieldJsonObject.isNull("index") || fieldJsonObject.isNull("store")) {
            throw new JSONException("schema field lack type or index or store.");
        }
        // type error
        fieldJsonObject.getBoolean("store");
        // The getBoolean results are discarded; these calls exist only so that a value that cannot
        // be read as a boolean throws.
        fieldJsonObject.getBoolean("index");
        final String typeStr = fieldJsonObject.getString("type");
        if (!"string".equals(typeStr)) {
            throw new JSONException("schema field type only support string");
        }
    }

    /**
     * assemble schema json for creating table in VS
     */
    public static JSONObject assembleSchemaJson(JSONObject metaDataSchema) throws JSONException {
        // isNull is true both when schema_fields is absent and when it holds JSON null.
        if (metaDataSchema == null || metaDataSchema.isNull("schema_fields")) {
            throw new JSONException("schema json object is null or lack schema_fields");
        }
        // create a schema object
        JSONObject newSchemaJsonObject = new JSONObject();

        // set index param.
        JSONObject settingJsonObject = new JSONObject();
        newSchemaJsonObject.put("settings", settingJsonObject);
        JSONObject indexJsonObject = new JSONObject();
        settingJsonObject.put("index", indexJsonObject);
        // Fixed index settings: one shard, one replica, and encoded ids of length 16. Caller input
        // never changes them.
        indexJsonObject.put("number_of_shards", 1);
        indexJsonObject.put("number_of_replicas", 1);
        settingJsonObject.put("id_encode", true);
        settingJsonObject.put("idlen", 16);

        // set vector data and search place.
        JSONObject mappingJsonObject = new JSONObject();
        newSchemaJsonObject.put("mappings", mappingJsonObject);
        JSONObject propertiesJsonObject = new JSONObject();
        mappingJsonObject.put("properties", propertiesJsonObject);
        // vector_data and search_place are always present. The loop below skips caller fields with
        // these names, compared case-insensitively, so callers cannot override them.
        propertiesJsonObject.put("vector_data", createVectorJson());
        propertiesJsonObject.put("search_place", createIndexJson());

        // add schema fields
        JSONObject schemaFieldJson = metaDataSchema.getJSONObject("schema_fields");
        for (Iterator<String> it = schemaFieldJson.keys(); it.hasNext(); ) {
            String key = it.next();
            if ("vector_data".equalsIgnoreCase(key) || "search_place".equalsIgnoreCase(key)) {
                Log.w("HwSearchService-PoissonEngineVS", "ignore schema field : vector_data or search_place");
                continue;
            }
            // Each field is validated before it is added. A bad field throws and ends the loop, so
            // keys after it are not processed.
            Object fieldObj = schemaFieldJson.get(key);
            checkFieldJson(fieldObj);
            propertiesJsonObject.put(key, fieldObj);
        }
        return newSchemaJsonObject;
    }
}
