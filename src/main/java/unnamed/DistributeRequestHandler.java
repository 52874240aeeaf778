/*
 * Answers one request that a remote device sent over a stream session, turning its bytes into a
 * local index search and its results into reply bytes. Each public method first removes the
 * request-type marker with SearchHelper.stripRequestType, then parses the rest as its own request
 * kind. The search-style methods open a search session for a package in "defaultGroup", run the
 * work as tasks on the shared executor, and pass the resulting futures to
 * DistributeResponseHandler. They end the session in a finally block. On an exception the same
 * builder gets null futures, so the peer still receives a reply. pullFile instead reads a JSON
 * body and sends one file back to the peer on the executor.
 */
package unnamed;

import android.util.Pair;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.nb.searchmanager.client.SearchServiceProxy;
import com.huawei.nb.searchmanager.client.SearchSession;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;
import com.huawei.nb.searchmanager.distribute.model.DistributeGroupSearchRequest;
import com.huawei.nb.searchmanager.distribute.model.DistributeSearchCountRequest;
import com.huawei.nb.searchmanager.distribute.model.DistributeSearchRequest;
import com.huawei.nb.searchmanager.distribute.model.DistributeTopFieldsRequest;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method reads the same requestBytes, so the caller invokes the one that matches the
 * request type carried in the marker.
 */
public class DistributeRequestHandler {
    private Session session;

    /**
     * Still holds the request-type marker. Each method strips it on its own copy of the work and
     * never changes this array.
     */
    private byte[] requestBytes;

    private SearchServiceProxy searchProxy;

    private ExecutorService executor;

    public DistributeRequestHandler(SearchServiceProxy searchProxy, ExecutorService executor, Session streamSession,
            byte[] data) {
        this.session = streamSession;
        this.requestBytes = data;
        this.searchProxy = searchProxy;
        this.executor = executor;
    }

    /**
     * Nothing is sent back on failure: a missing "remotePath", a bad path or a parse error is only
     * logged.
     */
    public void pullFile() {
        try {
            byte[] bytes = SearchHelper.stripRequestType(requestBytes);
            String jsonData = new String(bytes, StandardCharsets.UTF_8);
            JSONObject pullFileJsonObject = new JSONObject(jsonData);
            // getString throws JSONException when the key is absent. The catch below logs it and
            // the method returns without sending.
            String remotePath = pullFileJsonObject.getString("remotePath");
            // Only a file of the shared storage, where the hits lie, is sent; the canonical path
            // keeps ".." and links from leading out of it.
            String localPath = new File(remotePath).getCanonicalPath();
            // The test is a plain prefix match on the canonical string, so the path must begin
            // with one of the three storage roots.
            if (!localPath.startsWith(FileUtils3.STORAGE_PATH)
                    && !localPath.startsWith(FileUtils3.STORAGE_DATA_MEDIA_PATH)
                    && !localPath.startsWith(FileUtils3.STORAGE_MEDIA_RW_PATH)) {
                DSLog.et("DistributeRequestHandler", "PullFile: path is outside the shared storage");
                return;
            }
            List<String> paths = Collections.singletonList(localPath);
            // The cache key is built from remotePath exactly as the peer sent it, while the file
            // read is the canonical localPath.
            List<String> cacheKeys = Collections.singletonList(SearchHelper.buildCacheKey(remotePath));
            // Sending runs on the executor, so pullFile returns at once and never sees whether the
            // transfer worked.
            executor.submit(() -> sendFiles(paths, cacheKeys));
        } catch (Exception e) {
            DSLog.et("DistributeRequestHandler", "PullFile: exception: " + e.getMessage());
        }
    }

    private void sendFiles(List<String> paths, List<String> cacheKeys) {
        // The destination is the device on the other end of the stream session this request
        // arrived on.
        SearchFileUtils.sendFiles(paths, cacheKeys, session.getPeerDeviceId());
    }

    public byte[] search() throws JSONException, ExecutionException, InterruptedException {
        DistributeSearchRequest deserialize = null;
        SearchSession searchSession = null;
        try {
            deserialize = ParcelSerializer.deserialize(
                    SearchHelper.stripRequestType(requestBytes), DistributeSearchRequest.CREATOR);
            long searchStartTime = System.currentTimeMillis();
            searchSession = searchProxy.beginSearch("defaultGroup", deserialize.getPackageName());
            // Logs, in milliseconds, only the time spent opening the session, not the search
            // itself.
            DSLog.it("DistributeRequestHandler", "begin search cost: " + (System.currentTimeMillis() - searchStartTime));
            String query = deserialize.getQuery();
            JSONObject queryJsonObject = SearchHelper.parseJson(query);
            // A null result means the query is plain text rather than a JSON query. It is then
            // wrapped into JSON: a gallery package gets the gallery builder and any other package
            // gets the weighted file query.
            if (queryJsonObject == null) {
                if (SearchHelper.isGallerySearchPackage(deserialize.getPackageName())) {
                    query = buildGalleryQuery(query);
                } else {
                    query = buildFileQuery(query);
                }
            }
            SearchTask task = new SearchTask(searchSession, query, deserialize.getStart(),
                                             deserialize.getLimit(), deserialize.getDeviceId());
            Future<Pair<String, List<IndexData>>> indexFutures = executor.submit(task);
            // The hit count runs on the same executor against the same query and session, at the
            // same time as the result task.
            Future<Integer> searchCountFuture = submitSearchCount(searchSession, query);
            return DistributeResponseHandler.buildSearchResponse(indexFutures, searchCountFuture, deserialize);
        } catch (Exception ex) {
            DSLog.et("DistributeRequestHandler", "Search: Executor service  submit  search task " +
                     " catch exception: " + ex.getMessage());
            // deserialize may still be null here if parsing failed, and the builder receives it as
            // is.
            return DistributeResponseHandler.buildSearchResponse(null, null, deserialize);
        } finally {
            // The package name comes from the parsed request, so the session is ended only when
            // parsing succeeded. searchSession can still be null if beginSearch itself threw.
            if (deserialize != null) {
                searchProxy.endSearch("defaultGroup", deserialize.getPackageName(), searchSession);
            }
        }
    }

    private Future<Integer> submitSearchCount(SearchSession searchSession, String query) {
        return executor.submit(() -> getSearchCount(searchSession, query));
    }

    /**
     * Any failure becomes -1 rather than an exception, so the count future always completes with a
     * number and -1 marks "unknown".
     */
    private static Integer getSearchCount(SearchSession searchSession, String query) throws Exception {
        try {
            return searchSession.getSearchHitCount(query);
        } catch (Exception ex) {
            DSLog.et("DistributeRequestHandler", "getSearchCount Exception " + ex.getMessage());
            return -1;
        }
    }

    /**
     * The request's own package name is not used. Both the photo index and the search-service
     * index are queried, and their results are returned together.
     */
    public byte[] searchAll() throws JSONException {
        DistributeSearchRequest deserialize = null;
        SearchSession galleryIndexSession = null;
        SearchSession fileIndexSession = null;
        try {
            deserialize = ParcelSerializer.deserialize(
                    SearchHelper.stripRequestType(requestBytes), DistributeSearchRequest.CREATOR);
            DSLog.it("DistributeRequestHandler", "onDataReceived: receive remote search request {" +
                    DeviceNameUtils.anonymize(deserialize.getDescription()) + "}");
            galleryIndexSession = searchProxy.beginSearch("defaultGroup", "com.huawei.photos");
            fileIndexSession = searchProxy.beginSearch("defaultGroup", "com.huawei.searchservice");
            Pair<String, Map<String, List<IndexData>>> pair = mergeSearchResults(deserialize,
                    fileIndexSession, galleryIndexSession);
            return DistributeResponseHandler.buildSearchAllResponse(pair, deserialize);
        } catch (Exception ex) {
            DSLog.et("DistributeRequestHandler", "Search: Executor service  submit  search task " +
                     " catch exception: " + ex.getMessage());
            return DistributeResponseHandler.buildSearchAllResponse(null, deserialize);
        } finally {
            // Both endSearch calls run whatever the outcome, including when parsing failed before
            // either session was opened.
            searchProxy.endSearch("defaultGroup", "com.huawei.photos", galleryIndexSession);
            searchProxy.endSearch("defaultGroup", "com.huawei.searchservice", fileIndexSession);
        }
    }

    public byte[] groupSearch() throws JSONException, ExecutionException, InterruptedException {
        DistributeGroupSearchRequest deserialize = null;
        SearchSession searchSession = null;
        try {
            deserialize = ParcelSerializer.deserialize(
                    SearchHelper.stripRequestType(requestBytes), DistributeGroupSearchRequest.CREATOR);
            DSLog.it("DistributeRequestHandler", "onDataReceived: receive remote search request {"
                    + DeviceNameUtils.anonymize(deserialize.getDescription()) + "}");
            searchSession = searchProxy.beginSearch("defaultGroup", deserialize.getPackageName());
            // A group search takes only a limit, with no start offset, unlike search.
            GroupSearchTask groupSearchTask = new GroupSearchTask(searchSession,
                    deserialize.getQuery(), deserialize.getLimit(), deserialize.getDeviceId());
            Future<Pair<String, List<Recommendation>>> indexFuture = executor.submit(groupSearchTask);
            return DistributeResponseHandler.buildGroupSearchResponse(indexFuture, deserialize.getDeviceId());

        } catch (Exception ex) {
            DSLog.et("DistributeRequestHandler", "GroupSearch: Executor service  submit  search task " +
                    " catch exception: " + ex.getMessage());
            // The device id is known only if parsing got that far, otherwise null is passed.
            return DistributeResponseHandler.buildGroupSearchResponse(null,
                    deserialize == null ? null : deserialize.getDeviceId());
        } finally {
            if (deserialize != null) {
                searchProxy.endSearch("defaultGroup", deserialize.getPackageName(), searchSession);
            }
        }
    }


    public byte[] topFields() throws JSONException, ExecutionException, InterruptedException {
        DistributeTopFieldsRequest deserialize = null;
        SearchSession searchSession = null;
        try {
            deserialize = ParcelSerializer.deserialize(
                    SearchHelper.stripRequestType(requestBytes), DistributeTopFieldsRequest.CREATOR);
            DSLog.it("DistributeRequestHandler", "onDataReceived: receive remote search request {"
                    + DeviceNameUtils.anonymize(deserialize.toString()) + "}");
            searchSession = searchProxy.beginSearch("defaultGroup", deserialize.getPackageName());
            // The task ranks values of one field name rather than matching a query.
            TopFieldsTask topFieldsTask = new TopFieldsTask(searchSession, deserialize.getFieldName(),
                    deserialize.getLimit(), deserialize.getDeviceId());
            Future<Pair<String, List<String>>> indexFuture = executor.submit(topFieldsTask);
            return DistributeResponseHandler.buildTopFieldsResponse(indexFuture, deserialize.getDeviceId());
        } catch (Exception ex) {
            DSLog.et("DistributeRequestHandler", "TopFields: Executor service  submit  search task " +
                    " catch exception: " + ex.getMessage());
            return DistributeResponseHandler.buildTopFieldsResponse(null,
                    deserialize == null ? null : deserialize.getDeviceId());
        } finally {
            if (deserialize != null) {
                searchProxy.endSearch("defaultGroup", deserialize.getPackageName(), searchSession);
            }
        }
    }

    public byte[] searchCount() throws JSONException, ExecutionException, InterruptedException {
        DistributeSearchCountRequest deserialize = null;
        SearchSession searchSession = null;
        try {
            deserialize = ParcelSerializer.deserialize(
                    SearchHelper.stripRequestType(requestBytes), DistributeSearchCountRequest.CREATOR);
            DSLog.it("DistributeRequestHandler", "onDataReceived: receive remote search request {" +
                    DeviceNameUtils.anonymize(deserialize.getDescription()) + "}");
            searchSession = searchProxy.beginSearch("defaultGroup", deserialize.getPackageName());
            // Only the query and device id are needed. The task returns a count, so no start or
            // limit applies.
            SearchCountTask searchCountTask = new SearchCountTask(searchSession, deserialize.getQuery(),
                    deserialize.getDeviceId());
            Future<Pair<String, Integer>> indexFuture = executor.submit(searchCountTask);
            return DistributeResponseHandler.buildSearchCountResponse(indexFuture, deserialize.getDeviceId());
        } catch (Exception ex) {
            DSLog.et("DistributeRequestHandler", "SearchCount: Executor service  submit  search task " +
                    " catch exception: " + ex.getMessage());
            return DistributeResponseHandler.buildSearchCountResponse(null,
                    deserialize == null ? null : deserialize.getDeviceId());
        } finally {
            if (deserialize != null) {
                searchProxy.endSearch("defaultGroup", deserialize.getPackageName(), searchSession);
            }
        }
    }

    /**
     * Runs the same keyword against the file index and the gallery index and gathers each result
     * list under its own key. A task that fails or returns null leaves its key out of the map.
     */
    private Pair<String, Map<String, List<IndexData>>> mergeSearchResults(DistributeSearchRequest request,
            SearchSession fileIndexSession, SearchSession galleryIndexSession) {
        Pair<String, List<IndexData>> pair = null;
        Future<Pair<String, List<IndexData>>> fileTaskFuture;
        Future<Pair<String, List<IndexData>>> galleryTaskFuture;
        Map<String, List<IndexData>> mapIndex = new HashMap<>();
        // The request's query is always treated as plain keywords here and wrapped for each index,
        // even if it is already JSON.
        String fileQuery = buildFileQuery(request.getQuery());
        SearchTask fileTask = new SearchTask(fileIndexSession, fileQuery, request.getStart(),
                                             request.getLimit(), request.getDeviceId());
        String galleryQuery = buildGalleryQuery(request.getQuery());
        SearchTask galleryTask = new SearchTask(galleryIndexSession, galleryQuery, request.getStart(),
                                                request.getLimit(), request.getDeviceId());
        // Both tasks are submitted before either get, so they can run in parallel when the
        // executor has free threads.
        fileTaskFuture = executor.submit(fileTask);
        galleryTaskFuture = executor.submit(galleryTask);

        try {
            // get blocks until the file task finishes. The file result is read first, so the
            // gallery result is collected only after it.
            pair = fileTaskFuture.get();
            if (pair != null) {
                // Only the list part of the pair is stored. The string part is kept from this file
                // pair alone for the return value.
                mapIndex.put("docs", pair.second);
            }
        } catch (Exception ex) {
            DSLog.et("DistributeRequestHandler", "file search exception: " + ex.getMessage());
        }

        try {
            Pair<String, List<IndexData>> galleryPair = galleryTaskFuture.get();
            if (galleryPair != null) {
                mapIndex.put("images",  galleryPair.second);
            }
        } catch (Exception ex) {
            DSLog.et("DistributeRequestHandler", "gallery search exception: " + ex.getMessage());
        }
        // The string half of the reply comes from the file task's pair, and the gallery pair's
        // string is dropped.
        return Pair.create(pair.first, mapIndex);
    }

    private String buildGalleryQuery(String query) {
        try {
            // Returns "" when the JSON cannot be built, so the search then runs with an empty
            // query string.
            return SearchQueryBuilder.buildQueryJson(query);
        } catch (JSONException ex) {
            DSLog.et("DistributeRequestHandler", "buildGalleryIndexQuery JSONException");
            return "";
        }
    }

    /**
     * For keyword "cat" the result holds "query": {"cat":
     * ["content","suggest_text_1","suggest_text_1_full"]} plus a "weight" entry. On a
     * JSONException it logs and returns whatever was put so far.
     */
    private String buildFileQuery(String query) {
        JSONObject queryJson = new JSONObject();
        try {
            List<String> fieldList = new ArrayList<>();
            fieldList.add("content");
            fieldList.add("suggest_text_1");
            fieldList.add("suggest_text_1_full");
            putQuery(queryJson, query, fieldList);
            Map<String, Float> weightMap = new HashMap<>();
            // The two suggestion fields weigh 100 against 1 for content, so a hit in a title-like
            // field outranks a hit only in the body text.
            weightMap.put("suggest_text_1", 100.0f);
            weightMap.put("suggest_text_1_full", 100.0f);
            weightMap.put("content", 1.0f);
            queryJson.put("weight", weightMap);
        } catch (JSONException ex) {
            DSLog.et("DistributeRequestHandler", "buildFileIndexQuery JSONException");
        }
        return queryJson.toString();
    }

    /**
     * Maps the keyword string to the array of fields it is searched in and stores that under
     * "query". If the keyword or the fields are null, it only logs and leaves queryJsonObject
     * without "query".
     */
    private void putQuery(JSONObject queryJsonObject, String keyWords, List<String> searchFields)
            throws JSONException {
        JSONObject queryJson = new JSONObject();
        if (keyWords != null && searchFields != null) {
            // The keyword itself becomes the JSON key, so each call holds one keyword. A second
            // put with the same keyword would replace the field list.
            queryJson.put(keyWords, new JSONArray(searchFields));
            queryJsonObject.put("query", queryJson);
        } else {
            DSLog.et("DistributeRequestHandler", "keyWords or fields is null");
        }
    }
}
