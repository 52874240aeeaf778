/*
 * Turns replies from a remote device into search results and hands them to an
 * IRemoteSearchResultCallback. Each reply in a DistributeSearchResponse is a JSON object whose
 * retCode gates the parse. Each public handler builds a result of its own shape (an IndexData
 * list, a map of lists, Recommendation objects, strings or a count) and calls the matching
 * callback method with the Session's peer device ID. The callback still runs when retCode is
 * non-zero, with an empty result. Raw PC replies enter through handlePcSearchResult, which picks
 * the document or media path and takes the callback out of a shared map by the reply's seqId, so a
 * later reply with the same seqId finds no callback.
 */
package unnamed;

import android.os.RemoteException;
import android.util.Base64;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.nb.searchmanager.callback.IRemoteSearchResultCallback;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;
import com.huawei.nb.searchmanager.distribute.model.DistributeSearchResponse;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributeSearchResultHandler {
    /**
     * Query types, matching those in SearchFileUtils.getFilePath: platform results carry their
     * path in _data and get suggest_intent_data, while gallery results carry it in d_file_path and
     * may bring a thumbnail.
     */
    private static final int QUERY_TYPE_PLATFORM = 1;

    private static final int QUERY_TYPE_GALLERY = 2;

    /**
     * Values stored in d_media_type for PC images and videos.
     */
    private static final int MEDIA_IMAGE = 1;

    private static final int MEDIA_VIDEO = 2;

    /**
     * Every PC document hit is tagged with this Word document MIME type, whatever the file's name.
     */
    private static final String DOCX_MIME_TYPE =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /**
     * 处理分布式指定应用搜索结果
     *
     * @param response 回复消息
     * @param callback  搜索回调函数
     * @param session 会话
     * @throws JSONException json异常
     * @throws RemoteException 远程调用异常
     */
    public static void handleSearchResult(DistributeSearchResponse response, IRemoteSearchResultCallback callback
        , Session session) throws JSONException, RemoteException {
        long startTime = System.currentTimeMillis();
        // The second value holds the JSON reply; retCode, totalCount and queryType arrive as
        // strings and go through Integer.parseInt, so a missing or non-numeric value throws to the
        // caller before any callback runs.
        JSONObject searchResultJsonObj = new JSONObject(response.getSecondValue());
        List<IndexData> restrictMsg = new ArrayList<IndexData>();
        int retCode = Integer.parseInt(searchResultJsonObj.getString("retCode"));
        int hitCount = Integer.parseInt(searchResultJsonObj.getString("totalCount"));
        int queryType = Integer.parseInt(searchResultJsonObj.getString("queryType"));
        // Only a zero retCode fills the list; any other code still reaches the callback, with an
        // empty list and the reported totalCount.
        if (retCode == 0) {
            DSLog.it("DistributeSearchResultHandler", "the remote search success");
            JSONArray arr = searchResultJsonObj.getJSONArray("data");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                IndexData indexData = new IndexData().fromJsonObject(obj);
                // Adds remote path, device ID and local save path according to queryType, and for
                // gallery results writes the sent thumbnail to disk.
                fillIndexData(indexData, queryType, session.getPeerDeviceId());
                restrictMsg.add(indexData);
            }
        }
        // A null callback only skips delivery; the parse above has already run, so thumbnails may
        // already be written.
        if (callback != null) {
            callback.onSearch(retCode, session.getPeerDeviceId(), hitCount, restrictMsg);
        }
        DSLog.it("DistributeSearchResultHandler",
            "handleSearchResult cost: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * 处理接收PC端的搜索结果
     *
     * @param session   会话
     * @param data      远端回复
     * @param pcSeqCallbackMap  PC端回调函数
     */
    public static void handlePcSearchResult(Session session, byte[] data,
            Map<String, IRemoteSearchResultCallback> pcSeqCallbackMap) {
        try {
            String searchResponse = new String(data, StandardCharsets.UTF_8);
            JSONObject searchResultJsonObj = new JSONObject(searchResponse);
            // A reply with an images or videos key is media, anything else is treated as
            // documents; e.g. {"images":{...}} goes to the media handler and {"docs":{...}} to the
            // document handler.
            boolean isMedia = searchResultJsonObj.has("images") || searchResultJsonObj.has("videos");
            String deviceId = session.getPeerDeviceId();
            if (isMedia) {
                // The raw bytes are passed on and each handler parses them again.
                handleMediaSearchResult(data, deviceId, pcSeqCallbackMap);
            } else {
                handleDocSearchResult(data, deviceId, pcSeqCallbackMap);
            }
        } catch (Exception e) {
            // Any failure is only logged; when it happens before the seqId lookup, the waiting
            // callback stays in the map and never receives onSearch.
            DSLog.et("DistributeSearchResultHandler", "pc search failed, error msg: " + e);
        }
    }

    /**
     * 处理接收PC端的搜索文档搜索结果
     *
     * @param docBytes  回复消息
     * @param deviceId   设备ID
     * @param pcSeqCallbackMap  PC端回调函数
     */
    private static void handleDocSearchResult(byte[] docBytes, String deviceId,
            Map<String, IRemoteSearchResultCallback> pcSeqCallbackMap) throws Exception {
        List<IndexData> indexDataList = new ArrayList<IndexData>();
        String searchResponse = new String(docBytes, StandardCharsets.UTF_8);
        JSONObject resJsonObj = new JSONObject(searchResponse);
        JSONObject searchResultJsonObj = resJsonObj.getJSONObject("docs");
        // searchRet is the status; hitCount is read only on success, so a failed search reports 0
        // hits and an empty list.
        int retCode = Integer.parseInt(searchResultJsonObj.getString("searchRet"));
        int hitCount = 0;
        if (retCode != 0) {
            DSLog.et("DistributeSearchResultHandler", "doc search failed, retCode = " + retCode);
        } else {
            DSLog.it("DistributeSearchResultHandler", "doc search success, retCode = 0");
            Object filesObj = searchResultJsonObj.get("files");
            // A files value that is not a JSON array adds nothing, while hitCount is still taken
            // from the reply.
            if (filesObj instanceof JSONArray) {
                JSONArray filesJsonArray = (JSONArray) filesObj;
                for (int i = 0; i < filesJsonArray.length(); i++) {
                    JSONObject obj = filesJsonArray.getJSONObject(i);
                    String path = obj.getString("filePath");
                    // The same local save path is stored as _data, suggest_intent_data and _id,
                    // while remotePath keeps the PC's own path.
                    String savePath = SearchHelper.buildSavePath(deviceId, path);
                    String fileName = obj.getString("fileName");
                    String fileTime = obj.getString("modifyTime");
                    String fileSize = obj.getString("fileSize");
                    IndexData indexData = new IndexData();
                    indexData.put("remotePath", path);
                    indexData.put("d_device_id", deviceId);
                    indexData.put("_data", savePath);
                    indexData.put("suggest_text_1", fileName);
                    indexData.put("suggest_text_2", fileSize);
                    indexData.put("suggest_intent_data", savePath);
                    // PC端搜索结果的修改日期单位为s,本端是ms，因此补偿3个0
                    indexData.put("lastModifiedTime", fileTime + "000");
                    indexData.put("suggest_intent_extra_data", DOCX_MIME_TYPE);
                    indexData.put("_id", savePath);
                    indexData.put("type", "word");
                    indexDataList.add(indexData);
                }
            }
            hitCount = Integer.parseInt(searchResultJsonObj.getString("hitCount"));
        }
        // seqId is read after both branches, so a reply without it throws here and no callback is
        // taken from the map.
        String seqId = searchResultJsonObj.getString("seqId");
        // remove both fetches and unregisters the callback for this sequence.
        IRemoteSearchResultCallback callback = pcSeqCallbackMap.remove(seqId);
        if (callback != null) {
            callback.onSearch(retCode, deviceId, hitCount, indexDataList);
        }
    }

    /**
     * 处理接收PC端的媒体搜索结果回复
     *
     * @param mediaBytes  回复消息
     * @param deviceId   设备ID
     * @param pcSeqCallbackMap  PC端回调函数
     */
    private static void handleMediaSearchResult(byte[] mediaBytes, String deviceId,
            Map<String, IRemoteSearchResultCallback> pcSeqCallbackMap) throws Exception {
        List<IndexData> indexDataList = new ArrayList<>();
        String searchResponse = new String(mediaBytes, StandardCharsets.UTF_8);
        JSONObject resJsonObj = new JSONObject(searchResponse);
        IRemoteSearchResultCallback callback = null;
        int hitCount = 0;
        // retCode starts at 0 and each present section overwrites it, so with both images and
        // videos the video searchRet is reported; hitCount sums both, each clamped at 0, e.g.
        // image -1 and video 5 give 5.
        int retCode = 0;
        if (resJsonObj.has("images")) {
            JSONObject imageJsonObj = resJsonObj.getJSONObject("images");
            hitCount += Math.max(Integer.parseInt(imageJsonObj.getString("hitCount")), 0);
            // The image seqId is tried first, and its callback is removed even when that search
            // failed.
            callback = pcSeqCallbackMap.remove(imageJsonObj.getString("seqId"));
            retCode = Integer.parseInt(imageJsonObj.getString("searchRet"));
            if (retCode != 0) {
                DSLog.et("DistributeSearchResultHandler", "image search failed, retCode = " + retCode);
            } else {
                DSLog.it("DistributeSearchResultHandler", "image search success, retCode = 0");
                Object filesObj = imageJsonObj.get("files");
                // Images are added to the shared list first, then videos.
                parseMediaFiles(deviceId, filesObj, true, indexDataList);
            }
        }

        if (resJsonObj.has("videos")) {
            JSONObject videoJsonObj = resJsonObj.getJSONObject("videos");
            hitCount += Math.max(Integer.parseInt(videoJsonObj.getString("hitCount")), 0);
            // The video seqId is looked up only when the image seqId found no callback; if the
            // image one matched, any entry under the video seqId stays in the map.
            if (callback == null) {
                callback = pcSeqCallbackMap.remove(videoJsonObj.getString("seqId"));
            }
            retCode = Integer.parseInt(videoJsonObj.getString("searchRet"));
            if (retCode != 0) {
                DSLog.et("DistributeSearchResultHandler", "video search failed, retCode = " + retCode);
            } else {
                DSLog.it("DistributeSearchResultHandler", "video search success, retCode = 0");
                Object filesObj = videoJsonObj.get("files");
                parseMediaFiles(deviceId, filesObj, false, indexDataList);
            }
        }
        if (callback != null) {
            callback.onSearch(retCode, deviceId, hitCount, indexDataList);
        }
    }

    /**
     * 解析媒体搜索结果回复的文件
     *
     * @param deviceId 设备ID
     * @param filesObj     文件对象
     * @param isImage  是否是图像
     * @param indexDataList  媒体搜索结果列表
     */
    private static void parseMediaFiles(String deviceId, Object filesObj, boolean isImage,
            List<IndexData> indexDataList) throws Exception {
        // A files value that is not an array adds nothing to the list.
        if (filesObj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) filesObj;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String path = obj.getString("filePath");
                String savePath = SearchHelper.buildSavePath(deviceId, path);
                String fileName = obj.getString("fileName");
                String fileTime = obj.getString("modifyTime");
                IndexData indexData = new IndexData();
                indexData.put("remotePath", path);
                indexData.put("d_device_id", deviceId);
                indexData.put("d_file_path", savePath);
                indexData.put("d_display_name", fileName);
                // PC端搜索结果的修改日期单位为s,本端是ms，因此补偿3个0
                indexData.put("d_show_date_taken", fileTime + "000");
                // Orientation is fixed at 0 for PC media.
                indexData.put("d_orientation", 0);
                if (isImage) {
                    indexData.put("d_media_type", MEDIA_IMAGE);
                } else {
                    indexData.put("d_media_type", MEDIA_VIDEO);
                }
                // getString throws when the base64 key is absent, failing the whole reply; an
                // empty string only skips the thumbnail.
                String base64 = obj.getString("base64");
                if (!TextUtils.isEmpty(base64)) {
                    // Takes the Base64 thumbnail and the file's save path and returns the path
                    // recorded as thumbnailPath; an exception here also ends the whole reply.
                    String bitmapSavePath = SearchHelper.writeBitmapSidecar(base64, savePath);
                    DSLog.it("DistributeSearchResultHandler", "handlePcSearchResult: receive bitmap file: "
                            + DeviceNameUtils.anonymize(SearchHelper.getFileName(bitmapSavePath)));
                    indexData.put("thumbnailPath", bitmapSavePath);
                }
                indexDataList.add(indexData);
            }
        }
    }

    /**
     * 处理跨设备回复的搜索所有应用结果
     *
     * @param response 回复消息
     * @param callback  搜索回调函数
     * @param session 会话
     * @throws JSONException json异常
     * @throws RemoteException 远程调用异常
     */
    public static void handleSearchAllResult(DistributeSearchResponse response, IRemoteSearchResultCallback callback
        , Session session) throws JSONException, RemoteException {
        JSONObject searchResultJsonObj = new JSONObject(response.getSecondValue());
        Map<String, List<IndexData>> restrictMsg = new HashMap<>();

        int retCode = Integer.parseInt(searchResultJsonObj.getString("retCode"));
        if (retCode == 0) {
            DSLog.it("DistributeSearchResultHandler",
                "The remote device search all success,  reply code: " + retCode);
            // Only the docs and images keys, matched in any case, are copied, each as a list under
            // its key as sent; retCode and other keys are skipped.
            Iterator<String> iter = searchResultJsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!key.equalsIgnoreCase("docs") && !key.equalsIgnoreCase("images")) {
                    continue;
                }
                // getJSONArray throws if a docs or images value is not an array; unlike
                // handleSearchResult, entries are not passed through fillIndexData and keep only
                // the fields sent.
                JSONArray arr = searchResultJsonObj.getJSONArray(key);
                List<IndexData> items = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    IndexData indexData = new IndexData().fromJsonObject(obj);
                    items.add(indexData);
                }
                restrictMsg.put(key, items);
            }
        }

        if (callback != null) {
            callback.onSearchAll(retCode, session.getPeerDeviceId(), restrictMsg);
        }
    }

    /**
     * 处理跨设备回复的分组结果
     *
     * @param response 回复消息
     * @param callback  搜索回调函数
     * @param session 会话
     * @throws JSONException json异常
     * @throws RemoteException 远程调用异常
     */
    public static void handleGroupSearchResult(DistributeSearchResponse response, IRemoteSearchResultCallback callback
        , Session session) throws JSONException, RemoteException {
        JSONObject searchResultJsonObj = new JSONObject(response.getSecondValue());

        List<Recommendation> restrictMsg = new ArrayList<>();

        int retCode = Integer.parseInt(searchResultJsonObj.getString("retCode"));
        if (retCode == 0) {
            DSLog.it("DistributeSearchResultHandler", "The remote device search success,  reply code: " + retCode);
            JSONArray arr = searchResultJsonObj.getJSONArray("data");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Each data element holds a Recommendation as Base64 text without line wraps; the
                // decoded bytes go to ParcelSerializer with Recommendation.CREATOR to build the
                // object.
                restrictMsg.add(ParcelSerializer.deserialize(Base64.decode(obj.getString("recommendation"),
                        Base64.NO_WRAP), Recommendation.CREATOR));
            }
        }

        if (callback != null) {
            callback.onGroupSearch(retCode, session.getPeerDeviceId(), restrictMsg);
        }
    }

    /**
     * 处理跨设备回复字段搜索数据的结果
     *
     * @param response 回复消息
     * @param callback  搜索回调函数
     * @param session 会话
     * @throws JSONException json异常
     * @throws RemoteException 远程调用异常
     */
    public static void handleTopFieldValuesResult(DistributeSearchResponse response
        , IRemoteSearchResultCallback callback, Session session) throws JSONException, RemoteException {
        JSONObject searchResultJsonObj = new JSONObject(response.getSecondValue());

        List<String> restrictMsg = new ArrayList<>();
        int retCode = Integer.parseInt(searchResultJsonObj.getString("retCode"));
        if (retCode == 0) {
            DSLog.it("DistributeSearchResultHandler", "The remote device search success,  reply code: " + retCode);
            JSONArray arr = searchResultJsonObj.getJSONArray("data");
            for (int i = 0; i < arr.length(); i++) {
                // data is a flat array of strings, copied in order.
                restrictMsg.add(arr.getString(i));
            }
        }
        if (callback != null) {
            callback.onGetTopFieldValues(retCode, session.getPeerDeviceId(), restrictMsg);
        }
    }

    /**
     * 处理跨设备回复的搜索视图总命中个数结果
     *
     * @param response 回复消息
     * @param callback  搜索回调函数
     * @param session 会话
     * @throws JSONException json异常
     * @throws RemoteException 远程调用异常
     */
    public static void handleSearchHitCountResult(DistributeSearchResponse response
        , IRemoteSearchResultCallback callback, Session session) throws JSONException, RemoteException {
        JSONObject searchResultJsonObj = new JSONObject(response.getSecondValue());
        // The count stays 0 on a non-zero retCode; data is read with getInt, unlike the other
        // fields, which are parsed from strings.
        int restrictMsg = 0;
        int retCode = Integer.parseInt(searchResultJsonObj.getString("retCode"));
        if (retCode == 0) {
            DSLog.it("DistributeSearchResultHandler", "The remote device search success,  reply code: " + retCode);
            restrictMsg = searchResultJsonObj.getInt("data");
        }

        if (callback != null) {
            callback.onGetSearchHitCount(retCode, session.getPeerDeviceId(), restrictMsg);
        }
    }

    // 为远端搜索结果补充远端路径、设备ID及本地保存路径
    private static void fillIndexData(IndexData indexData, int type, String peerDeviceId) {
        // The path comes from _data for platform queries and d_file_path for gallery queries;
        // buildSavePath combines it with the peer ID into the local path stored below.
        String path = SearchFileUtils.getFilePath(indexData, type).get();
        String savePath = SearchHelper.buildSavePath(peerDeviceId, path);
        indexData.put("remotePath", path);
        indexData.put("d_device_id", peerDeviceId);
        if (type == QUERY_TYPE_PLATFORM) {
            indexData.put("suggest_intent_data", savePath);
        }
        if (type == QUERY_TYPE_GALLERY) {
            indexData.put("d_file_path", savePath);
            String base64Bitmap = indexData.getAsString("base64_bitmap");
            // base64_bitmap is removed before the write, so the thumbnail text never reaches the
            // callback; a failed write is only logged and leaves thumbnailPath unset.
            indexData.remove("base64_bitmap");
            if (!TextUtils.isEmpty(base64Bitmap)) {
                try {
                    String bitmapSavePath = SearchHelper.writeBitmapSidecar(base64Bitmap, savePath);
                    DSLog.it("DistributeSearchResultHandler",
                            "save bitmap: " + DeviceNameUtils.anonymize(SearchHelper.getFileName(bitmapSavePath)));
                    indexData.put("thumbnailPath", bitmapSavePath);
                } catch (Exception e) {
                    DSLog.et("DistributeSearchResultHandler", "save bitmap error: " + e.getMessage());
                }
            }
        }
    }
}
