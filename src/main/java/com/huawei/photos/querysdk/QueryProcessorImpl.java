/*
 * Runs each query stage through a fresh PreProcessor or PostProcessor, timing and logging the
 * call. It repeats their input guards so bad input returns early.
 */
package com.huawei.photos.querysdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import unnamed.HiAiLogger;

public class QueryProcessorImpl implements QueryProcessor {
    @Override
    public String preProcess(String queryJson, OutputParameter outputParameter) {
        if (TextUtils.isEmpty(queryJson) || outputParameter == null) {
            HiAiLogger.logVerboseAlt("QuerySdk:QueryPreImp:", "intext == null || out == null");
            return queryJson;
        }
        HiAiLogger.logVerbose("QuerySdk:QueryPreImp:", "sdk intext - " + queryJson);
        long startTime = System.currentTimeMillis();
        // Stays null when PreProcessor throws JSONException, so callers then get null instead of
        // the original JSON, unlike the empty-input case above.
        String queryOut = null;
        try {
            queryOut = new PreProcessor().preProcess(queryJson, outputParameter);
        } catch (JSONException e) {
            HiAiLogger.logVerboseAlt("QuerySdk:QueryPreImp:", "sdk preprocess JSONException - " + e.toString());
        }
        HiAiLogger.logVerbose("QuerySdk:QueryPreImp:", "sdk preprocess time = " + (System.currentTimeMillis() - startTime) + ", out - " + queryOut);
        return queryOut;
    }

    @Override
    public List<IndexData> postProcess(Map<String, List<IndexData>> indexDataMap, OutputParameter outputParameter) {
        // A null or empty map or a null parameter yields a new empty list, which PostProcessor
        // would also return.
        if (indexDataMap == null || indexDataMap.size() == 0 || outputParameter == null) {
            HiAiLogger.logVerboseAlt("QuerySdk:QueryPreImp:", "map == null || map.size() == 0 || out == null");
            return new ArrayList();
        }
        long startTime = System.currentTimeMillis();
        // A new PostProcessor per call carries no state between calls.
        List<IndexData> vectorList = new PostProcessor().process(indexDataMap, outputParameter);
        HiAiLogger.logVerbose("QuerySdk:QueryPreImp:", "postProcess time = " + (System.currentTimeMillis() - startTime) + " indexData size - " + vectorList.size());
        return vectorList;
    }
}
