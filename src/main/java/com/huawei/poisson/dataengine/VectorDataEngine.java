/*
 * Adapts one owned VectorEngine to the DataEngine contract. Each call is delegated, and any
 * nonzero engine status is collapsed to 1, so callers see only 0 or 1. clearIndex is the exception
 * and returns the engine code unchanged. search turns each VectorDoc result into a Document.
 */
package com.huawei.poisson.dataengine;

import android.util.Log;

import com.huawei.poisson.beans.VectorDoc;
import com.huawei.poisson.beans.VectorQuery;
import com.huawei.poisson.engine.VectorEngine;
import com.huawei.poisson.entity.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class VectorDataEngine implements DataEngine {
    private static final String TAG = "HwSearchService_PossionEngineLite-" + VectorDataEngine.class.getSimpleName();

    private final VectorEngine vectorEngine = new VectorEngine();

    @Override
    public int open(String dataPath, HashMap<String, String> engineConfig) {
        long start = System.nanoTime();
        // The timing is logged only when the open succeeds.
        int ret = vectorEngine.open(dataPath, engineConfig);
        if (ret == 0) {
            Log.d(TAG, "Vector data engine open elapse: " + (System.nanoTime() - start) + "ns");
            return ret;
        } else {
            // For example, an engine status of -3 or 2 both come back as 1, so the specific engine
            // code is lost here.
            return 1;
        }
    }

    @Override
    public int insert(VectorDoc vectorDoc) {
        int ret = vectorEngine.insert(vectorDoc);
        if (ret == 0) {
            return ret;
        } else {
            return 1;
        }
    }

    @Override
    public int save() {
        int ret = vectorEngine.save();
        if (ret == 0) {
            return ret;
        } else {
            return 1;
        }
    }

    @Override
    public int delete(String docId) {
        int ret = vectorEngine.delete(docId);
        if (ret == 0) {
            return ret;
        } else {
            return 1;
        }
    }

    @Override
    public ArrayList<Document> search(VectorQuery vectorQuery) {
        return getDocumentsByVecQuery(vectorQuery);
    }

    private ArrayList<Document> getDocumentsByVecQuery(VectorQuery query) {
        List<VectorDoc> vectorDocList = vectorEngine.searchMore(query);
        // The list is presized to the number of engine results, and their order is kept.
        ArrayList<Document> res = new ArrayList<>(vectorDocList.size());
        for (VectorDoc vectorDoc : vectorDocList) {
            Document doc = new Document();
            // The document id comes from the "d_id" attribute, not from VectorDoc.getId. If that
            // key is absent, buildId receives null.
            doc.buildId(vectorDoc.getAttributes().get("d_id"));
            // The engine distance becomes the document score without any conversion.
            doc.buildScore(vectorDoc.getDistance());
            doc.buildValues(vectorDoc.getAttributes());
            // The byte-valued support vectors are handed over as image aspect features.
            doc.buildImgAspectFeatures(vectorDoc.getSupportVectors());
            res.add(doc);
        }
        return res;
    }

    @Override
    public int close() {
        int ret = vectorEngine.close();
        if (ret == 0) {
            return ret;
        } else {
            return 1;
        }
    }

    @Override
    public int clearIndex() {
        // The engine code is returned as is, not collapsed to 0 or 1.
        return vectorEngine.clearIndex();
    }

    @Override
    public int rebuildSchema(JSONObject jsonObject, String secondaryFieldConfig) {
        // The second argument is forwarded unchanged to writeSchema with the schema JSON, and the
        // result is collapsed to 0 or 1.
        int ret = vectorEngine.writeSchema(jsonObject, secondaryFieldConfig);
        if (ret == 0) {
            return ret;
        } else {
            return 1;
        }
    }
}
