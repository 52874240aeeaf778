/*
 * Turns search results into tagged byte payloads for a remote device. Each public builder waits on
 * its Future where it has one, then writes a JSON object. The object carries retCode 0 on success,
 * or -1 with an empty or -1 data value when no task or result was given. The JSON and a device id
 * are wrapped in a DistributeSearchResponse, serialized by ParcelSerializer and prefixed with a
 * request-type tag by SearchHelper. Plain search hits are first cut down to those whose resolved
 * file exists on disk. Under query type 2, each kept hit also gets a thumbnail.
 */
package unnamed;

import android.util.Base64;
import android.util.Pair;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;
import com.huawei.nb.searchmanager.distribute.model.DistributeSearchRequest;
import com.huawei.nb.searchmanager.distribute.model.DistributeSearchResponse;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributeResponseHandler {
    /**
     * Blocks on the count future before the search future, so a count failure throws before any
     * hit is read. A null count future leaves totalCount at 0. The response id is the search
     * pair's first element on success, or the request's device id when there is no search task.
     */
    public static byte[] buildSearchResponse(Future<Pair<String, List<IndexData>>> searchTaskFuture,
            Future<Integer> searchCountFuture, DistributeSearchRequest request)
                    throws JSONException, ExecutionException, InterruptedException {
        JSONObject resultJsonObject = new JSONObject();
        JSONArray dataArray = new JSONArray();
        int totalCount = 0;
        if (searchCountFuture != null) {
            totalCount = searchCountFuture.get();
        }
        // A null request hands null to getPackageType. The resulting type goes into the JSON and
        // also picks the file-path rule and the thumbnail step below.
        int queryType = SearchHelper.getPackageType(request == null ? null : request.getPackageName());
        resultJsonObject.put("queryType", queryType);
        resultJsonObject.put("totalCount", totalCount);
        byte[] resultBytes;
        DistributeSearchResponse result;
        if (searchTaskFuture != null) {
            Pair<String, List<IndexData>> pair = searchTaskFuture.get();
            // Dropped hits are not subtracted from totalCount, so the two can differ. For example,
            // a count of 5 with only three existing files gives totalCount 5 and three objects in
            // data.
            List<IndexData> listIndexData = filterExisting(pair.second, queryType);
            if (!listIndexData.isEmpty()) {
                // The try wraps the whole forEach, so an exception on one hit ends the loop.
                // Entries already added stay in dataArray, and retCode is still 0.
                try {
                    listIndexData.forEach(indexData ->
                        addIndexValues(queryType, dataArray, indexData));
                } catch (Exception ex) {
                    DSLog.et("DistributeResponseHandler", "createBitmapWithIndexData exception " + ex.getMessage());
                }
            }
            resultJsonObject.put("retCode", 0);
            resultJsonObject.put("data", dataArray);
            result = new DistributeSearchResponse(pair.first, resultJsonObject.toString());
        } else {
            resultJsonObject.put("retCode", -1);
            resultJsonObject.put("data", new JSONArray());
            result = new DistributeSearchResponse(request == null ? null : request.getDeviceId(),
                    resultJsonObject.toString());
        }
        // Both branches reach here with a complete JSON string, so the caller always gets a
        // SEARCH-tagged payload unless an exception was thrown above.
        resultBytes = ParcelSerializer.serialize(result);
        return SearchHelper.prependRequestType(SearchHelper.RequestType.SEARCH, resultBytes);
    }

    /**
     * Any thumbnail is created before the hit's values are copied, and entries are appended in the
     * filtered list's order.
     */
    private static void addIndexValues(int queryType, JSONArray dataArray, IndexData indexData) {
        // query type 2 results also get a thumbnail
        if (queryType == 2) {
            SearchFileUtils.createThumbnail(indexData);
        }
        dataArray.put(new JSONObject(indexData.getValues()));
    }

    /**
     * Takes an already finished result rather than a Future. Each map key becomes its own
     * top-level JSON field holding that type's array, beside retCode. A success response has no
     * "data" field. These hits skip the file-existence filter and get no thumbnails.
     */
    public static byte[] buildSearchAllResponse(Pair<String, Map<String, List<IndexData>>> searchResultPair,
            DistributeSearchRequest request) throws JSONException {
        byte[] resultBytes;
        JSONObject resultJsonObject = new JSONObject();
        DistributeSearchResponse result;
        if (searchResultPair != null) {
            for (Map.Entry<String, List<IndexData>> entry : searchResultPair.second.entrySet()) {
                JSONArray typeDataArray = new JSONArray();
                String type = entry.getKey();
                List<IndexData> listIndexData = entry.getValue();
                // An empty list only skips the loop; its type key is still written with an empty
                // array.
                if (!listIndexData.isEmpty()) {
                    listIndexData.forEach(indexData -> putIndexValues(typeDataArray, indexData));
                }
                resultJsonObject.put(type, typeDataArray);
            }
            resultJsonObject.put("retCode", 0);
            result = new DistributeSearchResponse(searchResultPair.first, resultJsonObject.toString());
        } else {
            resultJsonObject.put("retCode", -1);
            resultJsonObject.put("data", new JSONArray());
            result = new DistributeSearchResponse(request == null ? null : request.getDeviceId(),
                    resultJsonObject.toString());
        }
        resultBytes = ParcelSerializer.serialize(result);
        return SearchHelper.prependRequestType(SearchHelper.RequestType.SEARCH_ALL, resultBytes);
    }

    private static void putIndexValues(JSONArray dataArray, IndexData indexData) {
        dataArray.put(new JSONObject(indexData.getValues()));
    }

    /**
     * The response id comes from the pair on success, or from the given deviceId when no task
     * exists.
     */
    public static byte[] buildGroupSearchResponse(Future<Pair<String, List<Recommendation>>> searchTaskFuture,
            String deviceId) throws JSONException, ExecutionException, InterruptedException {
        JSONObject resultJsonObject = new JSONObject();
        DistributeSearchResponse result;
        if (searchTaskFuture != null) {
            Pair<String, List<Recommendation>> pair = searchTaskFuture.get();
            JSONArray jsonArray = new JSONArray();
            List<Recommendation> recommendations = pair.second;
            if (!recommendations.isEmpty()) {
                recommendations.forEach(recommendation ->
                    putRecommendation(jsonArray, recommendation));
            }
            resultJsonObject.put("retCode", 0);
            resultJsonObject.put("data", jsonArray);
            result = new DistributeSearchResponse(pair.first, resultJsonObject.toString());
        } else {
            resultJsonObject.put("retCode", -1);
            resultJsonObject.put("data", new JSONArray());
            result = new DistributeSearchResponse(deviceId, resultJsonObject.toString());
        }
        byte[] resultBytes = ParcelSerializer.serialize(result);
        return SearchHelper.prependRequestType(SearchHelper.RequestType.GROUP_SEARCH, resultBytes);
    }

    private static void putRecommendation(JSONArray dataArray, Recommendation recommendation) {
        try {
            // Each recommendation is parcel-serialized and Base64-encoded with NO_WRAP, so it
            // travels as a single-line string under the key "recommendation".
            JSONObject recommendationObject = new JSONObject();
            recommendationObject.put("recommendation",
                    Base64.encodeToString(ParcelSerializer.serialize(recommendation), Base64.NO_WRAP));
            dataArray.put(recommendationObject);
        } catch (JSONException ex) {
            DSLog.et("DistributeResponseHandler", "JSONException");
        }
    }

    /**
     * Suggestion strings go into data unchanged and in list order. A missing task yields retCode
     * -1 with an empty array.
     */
    public static byte[] buildTopFieldsResponse(Future<Pair<String, List<String>>> searchTaskFuture,
            String deviceId) throws JSONException, ExecutionException, InterruptedException {
        JSONObject jsonObject = new JSONObject();
        DistributeSearchResponse result;
        if (searchTaskFuture != null) {
            Pair<String, List<String>> pair = searchTaskFuture.get();
            JSONArray jsonArray = new JSONArray();
            List<String> suggestions = pair.second;
            if (!suggestions.isEmpty()) {
                suggestions.forEach(jsonArray::put);
            }
            jsonObject.put("retCode", 0);
            jsonObject.put("data", jsonArray);
            result = new DistributeSearchResponse(pair.first, jsonObject.toString());
        } else {
            jsonObject.put("retCode", -1);
            jsonObject.put("data", new JSONArray());
            result = new DistributeSearchResponse(deviceId,jsonObject.toString());
        }
        byte[] resultBytes = ParcelSerializer.serialize(result);
        return SearchHelper.prependRequestType(SearchHelper.RequestType.TOP_FIELDS, resultBytes);
    }

    /**
     * The count is unboxed from the pair and sent as a bare number in data, not an array. On
     * failure, data is -1 to match retCode.
     */
    public static byte[] buildSearchCountResponse(Future<Pair<String, Integer>> searchTaskFuture,
            String deviceId) throws JSONException, ExecutionException, InterruptedException {
        JSONObject jsonObject = new JSONObject();
        DistributeSearchResponse result;
        if (searchTaskFuture != null) {
            Pair<String, Integer> pair = searchTaskFuture.get();
            int count = pair.second;
            jsonObject.put("retCode", 0);
            jsonObject.put("data", count);
            result = new DistributeSearchResponse(pair.first, jsonObject.toString());
        } else {
            jsonObject.put("retCode", -1);
            jsonObject.put("data", -1);
            result = new DistributeSearchResponse(deviceId,jsonObject.toString());
        }
        byte[] resultBytes = ParcelSerializer.serialize(result);
        return SearchHelper.prependRequestType(SearchHelper.RequestType.SEARCH_COUNT, resultBytes);
    }

    /**
     * Empty input returns an immutable empty list. Otherwise it returns a new mutable list with
     * survivors in their original order.
     */
    private static List<IndexData> filterExisting(List<IndexData> listIndexData, int queryType) {
        List<IndexData> result = new ArrayList<>();
        if (listIndexData.isEmpty()) {
            return Collections.emptyList();
        }
        listIndexData.forEach(indexData -> addExistingFile(queryType, result, indexData));
        return result;
    }

    /**
     * The path is resolved according to queryType. A hit with no resolvable path is dropped
     * without a log line. Only a missing file is logged, and its name is first passed through
     * DeviceNameUtils.anonymize.
     */
    private static void addExistingFile(int queryType, List<IndexData> result, IndexData indexData) {
        Optional<String> filePath = SearchFileUtils.getFilePath(indexData, queryType);
        if (filePath.isPresent()) {
            File file = new File(filePath.get());
            if (file.exists()) {
                result.add(indexData);
            } else {
                DSLog.wt("DistributeResponseHandler", "The file "
                        + DeviceNameUtils.anonymize(file.getName()) + " is not exists");
            }
        }
    }
}
