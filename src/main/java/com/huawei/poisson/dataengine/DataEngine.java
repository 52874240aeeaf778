/*
 * Contract for a document store. It opens on a data path, adds and removes documents by id,
 * persists them, and answers VectorQuery searches with Document lists. The shown implementation
 * uses 0 for success.
 */
package com.huawei.poisson.dataengine;

import com.huawei.poisson.beans.VectorDoc;
import com.huawei.poisson.beans.VectorQuery;
import com.huawei.poisson.entity.Document;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public interface DataEngine {
    int open(String dataPath, HashMap<String, String> engineConfig);

    int insert(VectorDoc vectorDoc);

    int delete(String docId);

    int save();

    ArrayList<Document> search(VectorQuery vectorQuery);

    int close();

    int clearIndex();

    int rebuildSchema(JSONObject schema, String path);
}
