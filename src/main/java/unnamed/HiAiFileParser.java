/*
 * Wraps an office-file parse detector in a lazily created singleton that connects the vision
 * service, prepares and runs file detection, and keeps the detector's ids info in step with file
 * changes. The constructor checks ids info once, and that result combined with a config switch
 * gates every ids update and delete. Index-data and attribute notifications, and deletions, are
 * queued on one single-thread executor, so their detector calls run one at a time in submission
 * order. Built FileInfo lists are sent to updateIds in slices of at most 128. doPrepare connects
 * the vision base, registers the update plugin when the detector is unavailable, waits for the
 * callback, then prepares the detector.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.huawei.hiai.pdk.dataservice.standard.IdsResponse;
import com.huawei.hiai.pdk.dataservice.standard.fileinfo.entity.FileInfo;
import com.huawei.hiai.pdk.pluginservice.IPluginService;
import com.huawei.hiai.pdk.pluginservice.PluginRequest;
import com.huawei.hiai.vision.common.ConnectionCallback;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.image.detector.OfficeFileParseDetector;
import com.huawei.hiai.vision.internal.HwVisionManagerPlugin;
import com.huawei.hiai.vision.visionkit.image.detector.OfficeFileParseConfiguration;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HiAiFileParser {
    private static final String TAG = "HiAiParserService";
    private static final String FILE_MANAGER_PACKAGE_NAME = "com.huawei.filemanager";

    /**
     * Read outside the lock in getInstance; volatile makes sure a thread that sees a non-null
     * value also sees the fully constructed object.
     */
    private static volatile HiAiFileParser instance;
    private static final Object lock = new Object();

    private final OfficeFileParseDetector detector;
    /**
     * Written from the connection callback in doPrepare and read by the calling thread after the
     * latch wait.
     */
    private boolean pluginReady = false;
    /**
     * Set only in the constructor, and only when checkIdsInfo returns a response whose code is 0;
     * it is never reset afterwards.
     */
    private boolean idsReady = false;
    /**
     * HiAI任务单线程执行器 (顺序执行)
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Builds the detector with process mode 0 and checks ids info once. A null response and a
     * non-zero code both leave idsReady false and are logged separately with the elapsed time.
     */
    private HiAiFileParser(Context context) {
        long startTime = System.currentTimeMillis();
        OfficeFileParseConfiguration configuration = new OfficeFileParseConfiguration.Builder()
                .setProcessMode(0).build();
        detector = new OfficeFileParseDetector(context, configuration);
        IdsResponse<FileInfo> response = detector.checkIdsInfo();
        if(response != null && response.getRetCode() == 0){
            idsReady = true;
            DSLog.it(TAG, "HiAiParserService init cost:%s", System.currentTimeMillis() - startTime);
        } else if(response == null) {
            DSLog.et(TAG, "Ids info is not allowed, response is null, cost:%s", System.currentTimeMillis() - startTime);
        } else {
            DSLog.et(TAG, "Ids info is not allowed, response code:%s, cost:%s", response.getRetCode(), System.currentTimeMillis() - startTime);
        }
    }

    /**
     * The context is used only by the call that creates the instance; later calls return the
     * existing object whatever context they pass.
     */
    public static HiAiFileParser getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new HiAiFileParser(context);
                }
            }
        }
        return instance;
    }

    /**
     * Connects the vision base and, on connect, registers the plugin request every time, without
     * checking detector availability the way registerUpdatePlugin does. It neither waits nor sets
     * pluginReady, so the outcome is only logged.
     */
    public static void initVisionService(Context context) {
        if (context == null) {
            DSLog.et(TAG, "context is null, prepare fails, return");
            return;
        }
        VisionBase.init(context, new ConnectionCallback() {
            @Override
            public void onServiceConnect() {
                IPluginService pluginService = HwVisionManagerPlugin.getInstance().getPluginService();
                List<PluginRequest> pluginRequests = new ArrayList<>();
                pluginRequests.add(new PluginRequest(656467));
                if (pluginService == null) {
                    DSLog.it(TAG, "pluginService is null");
                    return;
                }
                try {
                    int[] result = pluginService.registerUpdatePlugin(pluginRequests, context.getPackageName());
                    // Registration counts as successful only when the array is non-null, has at
                    // least one element and its first element is 0.
                    if (result == null || result.length <= 0 || result[0] != 0) {
                        DSLog.et(TAG, "hiAiParserRegisterJob pluginRequest register failed.");
                        return;
                    }
                } catch (Exception e) {
                    DSLog.it(TAG, "hiAiParserRegisterJob registerUpdatePlugin exception:" + e.getMessage());
                    return;
                }
                DSLog.it(TAG, "hiAiParserRegisterJob pluginRequest register success.");
            }

            @Override
            public void onServiceDisconnect() {
                DSLog.it(TAG, "onServiceDisconnect");
            }
        });
    }

    /**
     * Exceptions from destroy are logged and not rethrown.
     */
    public static void destroyVision() {
        try {
            VisionBase.destroy();
        } catch (Exception e) {
            DSLog.it(TAG, "visionBaseDestroy exception:" + e.getMessage());
        }
    }

    /**
     * True only when every step in doPrepare passes and detector.prepare() itself returns 0.
     */
    public boolean isPrepared(Context context) {
        return doPrepare(context) == 0;
    }

    /**
     * Both conditions must hold; the config lookup passes true as the default for the "ids.switch"
     * key.
     */
    public boolean isIdsEnabled() {
        return idsReady && ConfigCenter.loadConfigs().getBoolean("ids.switch", true);
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    private int doPrepare(Context context) {
        if (context == null) {
            DSLog.et(TAG, "context is null, prepare fails, return -1");
            return -1;
        }
        DSLog.it(TAG, "start prepare.");
        long startTime = System.currentTimeMillis();
        // A count of one lets this thread block until either callback fires, since each callback
        // counts down once.
        CountDownLatch latch = new CountDownLatch(1);
        VisionBase.init(context, new ConnectionCallback() {
            @Override
            public void onServiceConnect() {
                DSLog.it(TAG, "vision base init costTime is:" + (System.currentTimeMillis() - startTime));
                pluginReady = registerUpdatePlugin(context);
                latch.countDown();
            }

            @Override
            public void onServiceDisconnect() {
                DSLog.it(TAG, "onServiceDisconnect");
                pluginReady = false;
                latch.countDown();
            }
        });
        try {
            // If neither callback arrives within 5000 ms the wait simply ends, and the check below
            // uses whatever pluginReady holds at that moment.
            latch.await(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DSLog.et(TAG, "vision base init failed, await time out.");
            return -1;
        }
        if (!pluginReady) {
            DSLog.et(TAG, "vision base init failed, serviceDisConnect failed.");
            return -1;
        }
        // Availability is checked again after registration, so a successful registration alone
        // does not make preparation succeed.
        if (detector.getAvailability() != 0) {
            DSLog.et(TAG, "vision base plugin availability =" + detector.getAvailability());
            return -1;
        }

        return detector.prepare();
    }

    /**
     * Registers the update plugin only when the detector reports a non-zero availability. It
     * returns true when availability is already 0. It returns false for a null context, a null
     * plugin service or a register result that is not a success.
     */
    private boolean registerUpdatePlugin(Context context) {
        if (context == null) {
            DSLog.et(TAG, "register update plugin context is null.");
            return false;
        }
        try {
            if (detector.getAvailability() != 0) {
                IPluginService pluginService = HwVisionManagerPlugin.getInstance().getPluginService();
                if (pluginService == null) {
                    DSLog.et(TAG, "pluginService is null.");
                    return false;
                }
                List<PluginRequest> pluginRequests = new ArrayList<>();
                pluginRequests.add(new PluginRequest(656467));
                int[] result = pluginService.registerUpdatePlugin(pluginRequests, context.getPackageName());
                if (result == null || result.length <= 0 || result[0] != 0) {
                    DSLog.et(TAG, "pluginRequest register failed.");
                    return false;
                }
                DSLog.it(TAG, "pluginRequest register success.");
                return true;
            }
        } catch (RemoteException e) {
            DSLog.et(TAG, "plugin download happen remote exception.");
        }
        return true;
    }

    /**
     * Converts the absolute path to a file Uri and returns the detector's code unchanged; the last
     * detect argument is always null here.
     */
    public int detectFile(String absoluteFillPath, long modifiedTime, String[] fileType) {
        if (detector == null) {
            DSLog.et(TAG, "please prepare first.");
            return -1;
        }
        File file = new File(absoluteFillPath);
        Uri uri = Uri.fromFile(file);
        return detector.detect(uri, modifiedTime, fileType, null);
    }

    public int release() {
        if (detector == null) {
            DSLog.it(TAG, "please prepare first.");
            return -1;
        }
        return detector.release();
    }

    /**
     * Worked example: ("abc", "report.docx") gives "/" + FILE_MANAGER_PACKAGE_NAME +
     * "/abc/report.docx". No separators or empty values are checked.
     */
    public String buildFilePath(String uniqueIdentifier, String title) {
        return "/" + FILE_MANAGER_PACKAGE_NAME + "/" + uniqueIdentifier + "/" + title;
    }

    /**
     * Ignores notifications from any package other than the file manager constant. Accepted lists
     * are processed on the executor, so the caller is not blocked by the detector.
     */
    public void onIndexDataChanged(List<IndexData> indexDataList, String fromPkgName) {
        if (!TextUtils.equals(fromPkgName, FILE_MANAGER_PACKAGE_NAME)) {
            return;
        }
        if (isIdsEnabled() && !CollectionUtils2.isEmpty(indexDataList)) {
            executor.submit(new SafeRunnable("updateIDSByIndexData", () -> buildAndUpdateFileInfos(indexDataList)));
        }
    }

    /**
     * Turns index entries of contentType "file" into FileInfo objects. The prefix is the title
     * minus the suffix and its dot: title "report.docx" with suffix "docx" gives substring(0, 11 -
     * 4 - 1) = "report". Any exception for one entry, such as a missing field or a non-numeric
     * size, is logged, and only that entry is skipped.
     */
    private void buildAndUpdateFileInfos(List indexDataList) {
        List<FileInfo> fileInfoList = new ArrayList<>();
        Iterator iterator = indexDataList.iterator();

        while (iterator.hasNext()) {
            IndexData indexData = (IndexData) iterator.next();

            try {
                if (!TextUtils.equals(indexData.getAsString("contentType"), "file")) {
                    continue;
                }

                String fileFullName = indexData.getAsString("title");
                String fileNameSuffix = indexData.getAsString("suffix");
                String filePrefix = fileFullName.substring(0, fileFullName.length() - fileNameSuffix.length() - 1);
                if (!TextUtils.isEmpty(fileFullName) && !TextUtils.isEmpty(fileNameSuffix) && !TextUtils.isEmpty(filePrefix)) {
                    // The path is built from uniqueIdentifier and the title through buildFilePath,
                    // and the source is set to the file manager constant.
                    FileInfo fileInfo = (new FileInfo.Builder()).path(this.buildFilePath(indexData.getAsString("uniqueIdentifier"), fileFullName)).fullName(fileFullName).type(fileNameSuffix).prefixName(filePrefix).size(Long.parseLong(indexData.getAsString("size"))).lastUpdateTime(indexData.getAsString("modifiedDate")).source(FILE_MANAGER_PACKAGE_NAME).build();
                    fileInfoList.add(fileInfo);
                }
            } catch (Exception e) {
                DSLog.et(TAG, "build FileInfo from IndexData has exception, errMsg: %s", e.getMessage());
            }
        }

        int fromIndex = 0;

        int nextAdjust;
        // Slices of 128 match the limit in updateIds, which silently drops larger lists. For
        // example, 300 infos are sent as [0,128), [128,256) and [256,300).
        for(nextAdjust = 128; fromIndex < fileInfoList.size(); fromIndex += nextAdjust) {
            int toIndex = Math.min(fileInfoList.size(), fromIndex + nextAdjust);
            this.updateIds(fileInfoList.subList(fromIndex, toIndex));
        }

    }

    /**
     * Unlike onIndexDataChanged, there is no source-package filter here.
     */
    public void onAttributesChanged(List<List<Attributes>> attributeGroups) {
        if (isIdsEnabled() && !CollectionUtils2.isEmpty(attributeGroups)) {
            executor.submit(new SafeRunnable("updateIDSByAttributes",
                    () -> buildFileInfosFromAttributes(attributeGroups)));
        }
    }

    /**
     * Each attribute group describes one file. The name is split at its last dot, and both parts
     * must be non-empty. Directory paths are skipped, and no source is set on these FileInfo
     * objects. Per-group exceptions are logged and skip only that group.
     */
    private void buildFileInfosFromAttributes(List<List<Attributes>> attributeGroups) {
        List<FileInfo> fileInfoList = new ArrayList<>();
        Iterator<List<Attributes>> iterator = attributeGroups.iterator();

        while(iterator.hasNext()) {
            List<Attributes> attributesList = iterator.next();

            try {
                String fullFileName = IndexUtils.getAttributeValue("SearchManager.SUGGEST_COLUMN_TEXT_1", attributesList);
                Pair<String, String> fileTypePair = this.splitNameAndSuffix(fullFileName);
                if (!TextUtils.isEmpty(fullFileName) && !TextUtils.isEmpty(fileTypePair.first) && !TextUtils.isEmpty(fileTypePair.second)) {
                    String filePath = IndexUtils.getAttributeValue("_data", attributesList);
                    if (!FileUtils3.isDirectoryPath(filePath)) {
                        FileInfo fileInfo = (new FileInfo.Builder()).path(filePath).prefixName(fileTypePair.first).type(fileTypePair.second).fullName(fullFileName).size(Long.parseLong(IndexUtils.getAttributeValue("size", attributesList))).lastUpdateTime(IndexUtils.getAttributeValue("lastModifiedTime", attributesList)).build();
                        fileInfoList.add(fileInfo);
                    }
                }
            } catch (Exception e) {
                DSLog.et(TAG, "build FileInfo from attributes has exception, errMsg: %s", e.getMessage());
            }
        }

        int fromIndex = 0;
        int n = 128;

        // Uses the same 128-item slicing as buildAndUpdateFileInfos, for the same updateIds limit.
        while(fromIndex < fileInfoList.size()) {
            int toIndex = Math.min(fileInfoList.size(), fromIndex + n);
            this.updateIds(fileInfoList.subList(fromIndex, toIndex));
            fromIndex += n;
        }

    }

    /**
     * Splits at the last dot: "a.tar.gz" gives ("a.tar", "gz") and "README" gives ("README", "").
     * "report." gives an empty suffix and ".bashrc" gives an empty prefix, and the caller rejects
     * both.
     */
    private Pair<String, String> splitNameAndSuffix(String fullFileName) {
        if (TextUtils.isEmpty(fullFileName)) {
            return new Pair<>("", "");
        } else {
            int pointIndex = fullFileName.lastIndexOf(".");
            if (pointIndex == -1) {
                return new Pair<>(fullFileName, "");
            } else {
                Pair<String, String> result;
                try {
                    result = new Pair<>(fullFileName.substring(0, pointIndex), fullFileName.substring(pointIndex + 1));
                } catch (Exception e) {
                    result = new Pair<>(fullFileName, "");
                    DSLog.et(TAG, "extractSuffix has exception, errMsg: %s", e.getMessage());
                }
                return result;
            }
        }
    }

    /**
     * Returns without logging when ids are disabled, when the list is empty, or when it holds more
     * than 128 items. The code stays -1 on a null response or an exception, so those cases are
     * also logged as failures.
     */
    public void updateIds(List<FileInfo> fileInfoList) {
        long timeStart = System.currentTimeMillis();
        if (!isIdsEnabled() || CollectionUtils2.isEmpty(fileInfoList) || fileInfoList.size() > 128) {
            return;
        }

        int responseCode = -1;
        try {
            IdsResponse<FileInfo> idsResponse = detector.updateIdsInfo(fileInfoList);
            if (idsResponse != null) {
                responseCode = idsResponse.getRetCode();
            }
        } catch (Exception exception) {
            DSLog.et(TAG, "updateIDS has exception, errMsg:%s, cost:%s",
                    exception.getMessage(), System.currentTimeMillis() - timeStart);
        }

        if (responseCode != 0) {
            DSLog.et(TAG, "updateIDS fails, resultCode:%s, cost:%s",
                    responseCode, System.currentTimeMillis() - timeStart);
        } else {
            DSLog.it(TAG, "updateIDS success, resultCode:%s, cost:%s",
                    responseCode, System.currentTimeMillis() - timeStart);
        }
    }

    /**
     * Checks the switch on the caller's thread, then deletes asynchronously on the executor.
     */
    public void deleteIds(String fileId) {
        if (!isIdsEnabled()) {
            return;
        }
        executor.submit(new SafeRunnable("deleteIDS", () -> doDeleteIds(fileId)));
    }

    /**
     * An exception returns right after its log line, so the failure log below covers only a null
     * response (code -1) or a non-zero code.
     */
    private void doDeleteIds(String fileId) {
        long timeStart = System.currentTimeMillis();
        int responseCode = -1;
        try {
            IdsResponse<FileInfo> idsResponse = detector.deleteIdsInfo(fileId);
            if (idsResponse != null) {
                responseCode = idsResponse.getRetCode();
            }
        } catch (Exception exception) {
            DSLog.et(TAG, "deleteIDS has exception, errMsg:%s, cost:%s",
                    exception.getMessage(), System.currentTimeMillis() - timeStart);
            return;
        }

        if (responseCode != 0) {
            DSLog.et(TAG, "deleteIDS fails, resultCode:%s, cost:%s",
                    responseCode, System.currentTimeMillis() - timeStart);
        } else {
            DSLog.it(TAG, "deleteIDS success, resultCode:%s, cost:%s",
                    responseCode, System.currentTimeMillis() - timeStart);
        }
    }

    /**
     * Checks the switch on the caller's thread, then removes every entry under the path prefix
     * asynchronously on the executor.
     */
    public void deleteIdsByPrefix(String pathPrefix) {
        if (!isIdsEnabled()) {
            return;
        }
        executor.submit(new SafeRunnable("deleteIDSByPrefix", () -> doDeleteIdsByPrefix(pathPrefix)));
    }

    /**
     * Uses the same pattern as doDeleteIds, but through the detector's path-prefix delete call.
     */
    private void doDeleteIdsByPrefix(String pathPrefix) {
        long timeStart = System.currentTimeMillis();
        int responseCode = -1;
        try {
            IdsResponse<FileInfo> idsResponse = detector.deletePathPreFixIdsInfo(pathPrefix);
            if (idsResponse != null) {
                responseCode = idsResponse.getRetCode();
            }
        } catch (Exception exception) {
            DSLog.et(TAG, "deleteIDSByPrefix has exception, errMsg:%s, cost:%s",
                    exception.getMessage(), System.currentTimeMillis() - timeStart);
            return;
        }

        if (responseCode != 0) {
            DSLog.et(TAG, "deleteIDSByPrefix fails, resultCode:%s, cost:%s",
                    responseCode, System.currentTimeMillis() - timeStart);
        } else {
            DSLog.it(TAG, "deleteIDS success, resultCode:%s, cost:%s",
                    responseCode, System.currentTimeMillis() - timeStart);
        }
    }
}
