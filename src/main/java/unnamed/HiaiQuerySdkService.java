/*
 * Wraps a query SDK that rewrites search queries before they run and reranks the hits afterwards.
 * init starts the SDK asynchronously, and its callback stores the processor in the static
 * querySdk; isQuerySdkAvailable refreshes or clears that field. preProcess sets queryConfig, and
 * postProcess passes the same object, so the two calls share its state. postProcess converts tag
 * and vector hits into the SDK's IndexData, lets the SDK merge them and converts the result back.
 * If a step throws, its input is returned unchanged.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.photos.querysdk.InitCallback;
import com.huawei.photos.querysdk.OutputParameter;
import com.huawei.photos.querysdk.QueryProcessor;
import com.huawei.photos.querysdk.QuerySdkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiaiQuerySdkService {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile HiaiQuerySdkService instance;
    private final static Object lock = new Object();
    /**
     * Shared by every caller of the singleton, so concurrent queries use the same configuration
     * object.
     */
    private final OutputParameter queryConfig = new OutputParameter();
    /**
     * Static and null until init succeeds; it is set from the init callback and from
     * isQuerySdkAvailable.
     */
    private static QueryProcessor querySdk;

    public static HiaiQuerySdkService getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new HiaiQuerySdkService();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        long start = System.currentTimeMillis();
        // Skipped once the processor is set. Before the callback has fired, a second call starts
        // init again.
        if (querySdk == null) {
            DSLog.dt("HiaiQuerySdkService", "QuerySdk init");
            InitCallback queryPreInit = new InitCallback() {
                @Override
                public void onInitResult(int i) {
                    // A result code of 0 means success; any other code leaves querySdk null.
                    if (i == 0) {
                        querySdk = QuerySdkManager.getInstance().getQueryProcessor();
                    }
                    else {
                        querySdk = null;
                    }
                    DSLog.it("HiaiQuerySdkService", "QueryPre onInit result:" + i);
                }
            };
            QuerySdkManager.getInstance().init2(context, queryPreInit);
        }
        // The logged time covers only the call to init2, not the asynchronous callback.
        DSLog.it("HiaiQuerySdkService", "QueryPre onInit time cost:" + (System.currentTimeMillis() - start));
    }

    public boolean isQuerySdkAvailable() {
        // Reads the processor again on each check, so a caller that checks before preProcess uses
        // the current one.
        if (QuerySdkManager.getInstance().checkInit() && QuerySdkManager.getInstance().getQueryProcessor() != null) {
            querySdk = QuerySdkManager.getInstance().getQueryProcessor();
            DSLog.dt("HiaiQuerySdkService", "querySdkServiceAvaiable true");
            return true;
        }
        querySdk = null;
        DSLog.et("HiaiQuerySdkService", "querySdkServiceAvaiable false");
        return false;
    }


    public String preProcess(String jsonStr) {
        long start = System.currentTimeMillis();
        try {
            DSLog.dt("HiaiQuerySdkService", "QueryPre preProcess start" + ", jsonstr:" + DeviceNameUtils.anonymize(jsonStr));
            queryConfig.setType(0);
            // If querySdk is null or the SDK throws, the catch leaves jsonStr as the input, so the
            // caller gets the unmodified query.
            jsonStr = querySdk.preProcess(jsonStr, queryConfig);
            DSLog.dt("HiaiQuerySdkService", "QueryPre preProcess end, jsonstr:%s, cost:%s", DeviceNameUtils.anonymize(jsonStr), System.currentTimeMillis() - start);
        } catch (Exception e) {
            DSLog.et("HiaiQuerySdkService", "QueryPre preProcess end exception:" + e.getMessage());
        }
        return jsonStr;
    }


    public List<IndexData> postProcess(List<IndexData> result, List<IndexData> vectorResult) {
        long start = System.currentTimeMillis();
        DSLog.dt("HiaiQuerySdkService", "QueryPre postProcess start");
        try {
            // The keys tag_result and vector_result label the two hit lists for the SDK's merge.
            Map<String, List<com.huawei.photos.querysdk.IndexData>> postResultList = new HashMap<>();
            List<com.huawei.photos.querysdk.IndexData> tagList = convertIndexData(result);
            List<com.huawei.photos.querysdk.IndexData> vectorList = convertIndexData(vectorResult);
            postResultList.put("tag_result", tagList);
            postResultList.put("vector_result", vectorList);
            DSLog.it("HiaiQuerySdkService", "QueryPre postProcess start with tag list size:%d, vector list size:%d", tagList.size(), vectorList.size());
            List<com.huawei.photos.querysdk.IndexData> postResult = querySdk.postProcess(postResultList, queryConfig);
            // result is replaced only when the SDK call succeeds; otherwise the original tag hits
            // are returned.
            result = convertBackIndexData(postResult);
        } catch (Exception e) {
            DSLog.et("HiaiQuerySdkService", "QueryPre postProcess exception:" + e.getMessage());
        }
        DSLog.it("HiaiQuerySdkService", "QueryPre postProcess hits %d, time cost:%d", result.size(), (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * A null list gives an empty list. Only each item's values are carried over to the new object.
     */
    public List<com.huawei.photos.querysdk.IndexData> convertIndexData(List<IndexData> originalList) {
        long start = System.currentTimeMillis();
        List<com.huawei.photos.querysdk.IndexData> targetList = new ArrayList<>();
        if (originalList == null) {
            return targetList;
        }
        for (IndexData item : originalList) {
            com.huawei.photos.querysdk.IndexData itemConvert = new com.huawei.photos.querysdk.IndexData();
            itemConvert.setValues(item.getValues());
            targetList.add(itemConvert);
        }
        DSLog.dt("HiaiQuerySdkService", "QueryPre convertIndexData end time cost:" + (System.currentTimeMillis() - start));
        return targetList;
    }

    /**
     * Mirrors convertIndexData, but queryList must not be null because there is no null check.
     */
    public List<IndexData> convertBackIndexData(List<com.huawei.photos.querysdk.IndexData> queryList) {
        long start = System.currentTimeMillis();
        List<IndexData> targetList = new ArrayList<>();
        for (com.huawei.photos.querysdk.IndexData item : queryList) {
            IndexData itemConvert = new IndexData();
            itemConvert.setValues(item.getValues());
            targetList.add(itemConvert);
        }
        DSLog.dt("HiaiQuerySdkService", "QueryPre convertBackIndexData end time cost:" + (System.currentTimeMillis() - start));
        return targetList;
    }
}
