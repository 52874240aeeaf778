/*
 * Serves the file side of distributed search: builds Base64 JPEG thumbnails for index entries,
 * sends files to a peer over a file-transfer session, and picks an entry's file path by query
 * type. Thumbnails are cached by absolute path in a Caffeine cache of at most 10 entries that
 * expire 10 minutes after their last access, so repeated requests for the same file reuse the
 * encoded text. The base64_bitmap field written here is the same key DistributeSearchResultHandler
 * reads and strips from remote gallery results.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Base64;
import android.util.Size;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * 分布式搜索文件相关的类
 * 1.通过缓存解决重复解析bitmap
 */
public class SearchFileUtils {
    private static final String TAG = "ln";

    private static final int WIDTH = 256;

    private static final int HEIGHT = 256;

    private static final int COMPRESS_QUALITY = 30;

    private static final int MAX_CACHE_SIZE = 10;

    private static final int CACHE_ACCESS_EXPIRE_TIME = 10;

    private static final int QUERY_TYPE_PLATFORM = 1;

    private static final int QUERY_TYPE_GALLERY = 2;

    private static final int TRANSFER_TYPE_FILE = 4;

    private static final Cache<String, String> bitmapCache;

    static {
        bitmapCache = Caffeine.newBuilder()
                .maximumSize(MAX_CACHE_SIZE)
                .expireAfterAccess(CACHE_ACCESS_EXPIRE_TIME, TimeUnit.MINUTES)
                .build();
    }

    /**
     * Needs d_file_path and d_orientation; a missing value or a file that does not exist returns
     * without adding base64_bitmap, and orientation is only checked for presence.
     */
    public static void createThumbnail(IndexData indexData) {
        final String absolutePath = indexData.getAsString("d_file_path");
        final Integer orientation = indexData.getAsInteger("d_orientation");
        if (absolutePath == null || orientation == null) {
            DSLog.et(TAG, "createBitmapWithIndexData Exception filePath or orientation empty");
            return;
        }
        File file = new File(absolutePath);
        if (!file.exists()) {
            DSLog.et(TAG, "createBitmapWithIndexData Exception filePath not exist, filepath: "
                    + DeviceNameUtils.anonymize(absolutePath));
            return;
        }
        // 通过缓存机制，解决缩略图重复创建的消耗
        String base64Bitmap = bitmapCache.getIfPresent(absolutePath);
        // An empty cached string counts as a miss and the thumbnail is built again.
        if (!TextUtils.isEmpty(base64Bitmap)) {
            DSLog.it(TAG, "createBitmapWithIndexData bitmap cache hit");
            indexData.put("base64_bitmap", base64Bitmap);
            return;
        }

        long costThumbnail = 0;
        long costToByte = 0;
        long costBase64Encode = 0;
        Bitmap bitmap;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            long startTime = System.currentTimeMillis();
            // isImageMediaType chooses between an image and a video thumbnail, both asked for at
            // 256x256.
            if (SearchHelper.isImageMediaType(indexData)) {
                bitmap = ThumbnailUtils.createImageThumbnail(file, new Size(WIDTH, HEIGHT), null);
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(file, new Size(WIDTH, HEIGHT), null);
            }
            costThumbnail += System.currentTimeMillis() - startTime;
            startTime = System.currentTimeMillis();
            // JPEG at quality 30 keeps the bytes, and so the Base64 text, small.
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, baos);
            baos.flush();
            byte[] bitmapBytes = baos.toByteArray();
            costToByte += System.currentTimeMillis() - startTime;
            startTime = System.currentTimeMillis();
            base64Bitmap = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            // The cache is filled only after encoding succeeds, so a failure leaves no entry and
            // the next call tries again.
            bitmapCache.put(absolutePath, base64Bitmap);
            indexData.put("base64_bitmap", base64Bitmap);
            costBase64Encode += System.currentTimeMillis() - startTime;
        } catch (Exception e) {
            // Any failure, such as a thumbnail that cannot be made, is logged and leaves indexData
            // without base64_bitmap.
            DSLog.et(TAG, "loadThumbnail failed:" + e.getMessage() + " file:"
                    + DeviceNameUtils.anonymize(absolutePath));
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                DSLog.et(TAG, "close ByteArrayOutputStream IOException");
            }
        }
        DSLog.it(TAG, "createBitmapWithIndexData cost thumbnail:" + costThumbnail
                + " tobytes:" + costToByte + " base64:" + costBase64Encode);
    }

    /**
     * 发送文件到对端设备
     *
     * @param sendFileList   sendFile发送的文件列表
     * @param receiveFileList sendFile发送文件对应的目标路径
     * @param peerDeviceId    对端设备ID
     */
    public static void sendFiles(List<String> sendFileList, List<String> receiveFileList, String peerDeviceId) {
        // Both lists must be non-empty; each receive path is the target of the send path at the
        // same index.
        if (sendFileList == null || sendFileList.isEmpty() || receiveFileList == null || receiveFileList.isEmpty()) {
            DSLog.et(TAG, "invalid params");
            return;
        }
        DSLog.dt(TAG, "sendFiles sendFileList: " + DeviceNameUtils.maskIds(sendFileList)
                + ", recvFileList: " + DeviceNameUtils.maskIds(receiveFileList));
        try {
            Session session = SearchSessionManager.getInstance()
                    .openSession(peerDeviceId, TRANSFER_TYPE_FILE);
            if (session == null) {
                DSLog.et(TAG, "sendFiles: open session failed");
                return;
            }
            // A non-zero return closes the session; exceptions are only logged, so the caller gets
            // no result either way.
            int retCode = session.sendFile(sendFileList, receiveFileList);
            if (retCode != 0) {
                DSLog.et(TAG, "sendFiles failed: retCode=" + retCode);
                SessionService.closeSession(session);
                return;
            }
            DSLog.it(TAG, "sendFiles success");
        } catch (Exception rex) {
            DSLog.et(TAG, "sendFiles: exception=" + rex);
        }
    }

    /**
     * 根据搜索类型解析文件路径
     *
     * @param indexData  索引对象
     * @param queryType 查询类型
     */
    public static Optional<String> getFilePath(IndexData indexData, int queryType) {
        String path = null;
        // Any other query type gives an empty Optional, as does an entry without the key.
        if (queryType == QUERY_TYPE_PLATFORM) {
            path = indexData.getAsString("_data");
        } else if (queryType == QUERY_TYPE_GALLERY) {
            path = indexData.getAsString("d_file_path");
        }
        return Optional.ofNullable(path);
    }
}
