/*
 * Batches file-change operations for the "file" index before they reach
 * GlobalSearchManager.executeFileCrawl. handleOperation is the entry point: op 6 and op 2 are
 * buffered per op by cacheOperation, ops 0 and 1 become op 1 and are sorted into an office set or
 * an other set, and every other op or index passes straight through. Each buffer is returned in
 * full once its configured count is reached, and reported office and other ids move into pending
 * sets for a later content crawl. The flush methods drain these shared buffers, each behind its
 * own volatile flag and lock, so a second concurrent call of the same flush returns at once.
 */
package com.huawei.nb.searchmanager.service;

import android.text.TextUtils;
import android.util.Pair;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ConfigManager;
import unnamed.SafeRunnable;
import unnamed.FileUtils3;

/**
 * 缓存文件动作，根据文件类型将文件分类，包括：将推荐的办公文件、其他文件、删除动作报告给服务层
 */
public class FileIndexOperateCache {
    private static final String TAG = FileIndexOperateCache.class.getSimpleName();

    /**
     * The only index this class filters; operations for any other index name are returned
     * unchanged by handleOperation.
     */
    private static final String FILE_INDEX_NAME = "file";

    private static final String KEY_STRING_DELIMITER = ",";

    /**
     * Threshold for the combined size of the op 6 and op 2 buffers, read in cacheOperation with a
     * default of 10.
     */
    private static final String AT_FILE_DELETE_CACHE = "file.index.delete.cache";
    /**
     * Window (default 1000 ms) in which a repeat of the same file id and op is dropped; only
     * checked in the office branch while the instant-report switch is on.
     */
    private static final String RECENT_RECEIVED_ON_OP_INTERVAL_MILLIS = "recent.received.file.op.interval.millis";
    /**
     * Defaults to false, and then the instant report with op 9 and the duplicate drop are both
     * skipped.
     */
    private static final String OFFICE_FILE_REPORT_STRATEGY_SWITCH = "instant.write.office.file.index.strategy.switch";
    private static final String INTERVAL_OF_REPORT_OFFICE_FILE = "write.office.file.index.interval.millis";
    /**
     * Default counts are 2 for office files and 5 for other files; reaching the count returns the
     * whole buffer.
     */
    private static final String AT_OFFICE_FILE_CACHE_COUNT = "office.file.cache.size";
    private static final String AT_OTHER_FILE_CACHE_COUNT = "other.file.cache.size";
    private static final String PRIORITY_CONTENT_INDEX_AT_SEARCHING = "priority.content.index.at.searching";
    /**
     * Comma-separated extensions whose content crawl is submitted before the rest in
     * detectDuringRemainderCrawlPeriod.
     */
    private static final String DEFAULT_PRIORITY_CONTENT_INDEX_AT_SEARCHING = "docx,pptx,xlsx";
    private static final String DO_INDEX_AT_SEARCHING = "do.index.at.searching";
    /**
     * Entries are "extension:limit" or a bare extension; loadSizeLimitCfg maps "pdf:1048576" to
     * pdf → 1048576 and "docx" to docx → Long.MAX_VALUE.
     */
    private static final String DEFAULT_DO_INDEX_AT_SEARCHING =
        "pdf:1048576,doc:5242880,docx,ppt:5424880,pptx,xls:5424880,xlsx";

    /**
     * These three lists are split once into the sets below; isOfficeExtension also accepts pdf on
     * its own.
     */
    private static final String DEFAULT_COMMON_OFFICE_EXTENSION = "doc,docx,dot,dotx,docm,dotm,wps,wpt"; // 常见文字处理软件
    private static final String DEFAULT_COMMON_PRESENTATION_EXTENSION = "ppt,pptx,pot,pps,potx,ppsx,pptm,ppsm,dps,dpt"; // 常见幻灯片软件
    private static final String DEFAULT_COMMON_SPREADSHEET_EXTENSION = "xls,xlsx,xlt,xltx,xlsm,xltm,xlsb,et,ett,csv"; // 常见电子表格软件

    /**
     * Created lazily in getInstance under INSTANCE_LOCK.
     */
    private static FileIndexOperateCache instance;

    private static final Object INSTANCE_LOCK = new Object();

    /**
     * Guards only the check-and-set of isReporting, not the flush work that follows.
     */
    private static final Object reportLock = new Object();

    private final HashSet<String> commonOfficeExtension = new HashSet<>(
        Arrays.asList(DEFAULT_COMMON_OFFICE_EXTENSION.split(KEY_STRING_DELIMITER)));
    private final HashSet<String> commonPresentationExtension = new HashSet<>(
        Arrays.asList(DEFAULT_COMMON_PRESENTATION_EXTENSION.split(KEY_STRING_DELIMITER)));
    private final HashSet<String> commonSpreadsheetExtension = new HashSet<>(
        Arrays.asList(DEFAULT_COMMON_SPREADSHEET_EXTENSION.split(KEY_STRING_DELIMITER)));

    // 二元组(文件id, 动作)
    private final Set<Pair<String, Integer>> officeFileIdPairs = new HashSet<>(); // 待报告给服务层的办公文档
    /**
     * Plain HashSets filled by handleOperation and drained by the flushes; pairs are stored with
     * op 1, so one file appears at most once per set.
     */
    private final Set<Pair<String, Integer>> otherFileIdPairs = new HashSet<>(); // 待报告给服务层的其他文件
    /**
     * Only cacheOperation writes here, with keys 6 or 2, and every pair in a value set has the
     * same op as its key.
     */
    private final Map<Integer, Set<Pair<String, Integer>>> fileIdPairsMap = new ConcurrentHashMap<>(); // 缓存需要处理的动作

    // 已报告、之后还需做内容索引的办公或其他文件
    private final Set<Pair<String, Integer>> pendingOfficeFileIdPairs =
        Collections.synchronizedSet(new HashSet<>());
    /**
     * Synchronized sets; the clear/addAll/removeIf sequences also lock on the set itself so they
     * run as one step.
     */
    private final Set<Pair<String, Integer>> pendingOtherFileIdPairs =
        Collections.synchronizedSet(new HashSet<>());

    /**
     * Each flag pairs with one lock object, so each flush excludes only concurrent runs of itself.
     */
    private volatile boolean isReporting = false; // 是否正在报告给服务层
    private volatile boolean isReportingOfficeFile = false; // 是否正在报告办公文件
    private volatile boolean isReportingOtherFile = false; // 是否正在报告其他文件
    private volatile boolean isReportingBufferOperations = false; // 是否正在报告缓存动作

    private long officeFileIdPairsCachedTime = System.currentTimeMillis(); // 待处理的办公文档缓存时间
    private long otherFileIdPairsCachedTime = System.currentTimeMillis(); // 待处理的其他文件缓存时间
    private long operateBufferCachedTime = System.currentTimeMillis(); // 缓存动作的时间

    /**
     * Starting at -1 means the first office op after the switch is enabled satisfies -1 + interval
     * <= now and is reported directly.
     */
    private long lastOperateOfficeFileTime = -1; // 上一次报告办公文件的时间，初始化为无效的小于0的时间
    private String lastReportedFileId = ""; // 上一次报告的文件Id
    private int lastReportedOperation = -1; // 上一次报告的文件动作
    /**
     * Together with the two fields above, it forms the state for the duplicate-drop check in
     * handleOperation.
     */
    private long lastDoOperateTime = -1; // 上一次报告动作的时间，初始化为无效的小于0的时间

    /**
     * One worker thread, so content crawls submitted by detectDuringRemainderCrawlPeriod run one
     * at a time in submission order.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();


    /**
     * These getters return the wall-clock millis of the last entry added to each buffer, not of
     * the last flush.
     */
    public long getOfficeCacheTime() {
        return officeFileIdPairsCachedTime;
    }

    public long getOtherCacheTime() {
        return otherFileIdPairsCachedTime;
    }

    public long getCacheTime() {
        return operateBufferCachedTime;
    }

    /**
     * 判断indexBankName是否是文件索引
     *
     * @return 判断indexBankName是否是文件索引的结果
     */
    public static boolean isFileBank(String indexBankName) {
        // Comparing from the constant makes a null name simply return false.
        return FILE_INDEX_NAME.equals(indexBankName);
    }

    /**
     * 用于获取FileIndexOperateCache单例
     *
     * @return FileIndexOperateCache单例
     */
    public static FileIndexOperateCache getInstance() {
        // The null check sits inside the lock, so every call takes INSTANCE_LOCK.
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new FileIndexOperateCache();
            }
            return instance;
        }
    }

    /**
     * 缓存指定动作
     *
     * @param op 指定动作
     * @param fileId 缓存动作对应的文件Id
     */
    private List<Pair<String, Integer>> cacheOperation(String fileId, int op) {
        // Only op 6 and op 2 are buffered; any other op is returned at once as a one-element list.
        if (op != 6 && op != 2) {
            return Collections.singletonList(new Pair<>(fileId, op));
        }

        // 缓存时间与最后缓存的文件相关
        operateBufferCachedTime = System.currentTimeMillis();

        // Get, add, then put back, so the first pair for an op creates its set; a repeated (id,
        // op) pair collapses in the set and does not raise the count.
        Set<Pair<String, Integer>> pair = fileIdPairsMap.get(op);
        if (pair == null) {
            pair = new HashSet<>();
        }
        pair.add(new Pair<>(fileId, op));
        fileIdPairsMap.put(op, pair);
        DSLog.it(TAG, "cached: %s, op: %s", DeviceNameUtils.toLogString(fileId), op);

        // 动作缓存达到阈值，批量报告
        int maxCacheCount = ConfigManager.loadConfigs().getInt(AT_FILE_DELETE_CACHE, 10);
        // The count sums both op buffers; with the default 10, six op 6 pairs plus four op 2 pairs
        // return all ten in one list and empty the map.
        int cacheCount = 0;
        for (Set<Pair<String, Integer>> idSet : fileIdPairsMap.values()) {
            cacheCount += idSet.size();
        }
        if (cacheCount >= maxCacheCount) {
            final List<Pair<String, Integer>> opIdSet = new ArrayList<>();
            fileIdPairsMap.forEach((key, value) -> opIdSet.addAll(value));

            DSLog.it(TAG, "operate: %s", DeviceNameUtils.maskIds(opIdSet));
            fileIdPairsMap.clear();
            return opIdSet;
        }

        // Below the threshold the caller gets nothing; the pairs wait for the next threshold hit
        // or a flush.
        return Collections.emptyList();
    }

    /**
     * 处理指定的动作，判断是否应该缓存
     *
     * @param indexBankName 待处理的索引名称
     * @param fileId          文件id，待处理文件的Id
     * @param op         动作，文件对应的动作
     * @return 返回待处理的二元组
     */
    public List<Pair<String, Integer>> handleOperation(String indexBankName, int op, String fileId) {
        long shortInterval = ConfigManager.loadConfigs().getLong(RECENT_RECEIVED_ON_OP_INTERVAL_MILLIS, 1000L);
        // A null or empty id returns an empty list before any state changes.
        if (TextUtils.isEmpty(fileId)) {
            return Collections.emptyList();
        }

        // 当前仅对file索引做过滤
        if (!isFileBank(indexBankName)) {
            return Collections.singletonList(new Pair<>(fileId, op));
        }

        // Op 6 and op 2 update the duplicate-drop state before buffering, so a following op 1 on
        // the same id never matches it.
        if (op == 6 || op == 2) {
            lastDoOperateTime = System.currentTimeMillis();
            lastReportedOperation = op;
            lastReportedFileId = fileId;
            return cacheOperation(fileId, op);
        } else if (op == 0 || op == 1) {
            // Op 0 is folded into op 1, so the duplicate check and the stored pair treat the two
            // alike.
            if (op == 0) {
                op = 1;
            }

            List<Pair<String, Integer>> reportedFileIdSet = new ArrayList<>();

            // 使用应用锁的文件按其他文件处理
            if (isOfficeExtension(FileUtils3.getFileExtension(fileId)) && !FileUtils3.isLockedFile(fileId)) {
                // 常见办公文档的即时报告策略开关
                if (ConfigManager.loadConfigs().getBoolean(OFFICE_FILE_REPORT_STRATEGY_SWITCH, false)) {
                    long interval =
                        ConfigManager.loadConfigs().getLong(INTERVAL_OF_REPORT_OFFICE_FILE, 1000 * 60 * 60L);
                    // With the default interval of 3600000, an office op arriving when the last
                    // office op is at least that old is returned at once as op 9, bypassing the
                    // buffer and leaving the duplicate-drop state untouched.
                    if (lastOperateOfficeFileTime + interval <= System.currentTimeMillis()) {
                        reportedFileIdSet.add(new Pair(fileId, 9));
                        lastOperateOfficeFileTime = System.currentTimeMillis();
                        DSLog.it(TAG, "operate directly: %s", DeviceNameUtils.maskIds(reportedFileIdSet));
                        return reportedFileIdSet;
                    }

                    // Set on every office op under the switch, so the op 9 path needs a quiet gap
                    // of the full interval since the previous office op.
                    lastOperateOfficeFileTime = System.currentTimeMillis();
                    // Example with the default 1000 ms: op 1 on the same id at t and t+400 drops
                    // the second; the timestamp is refreshed, so a steady stream of repeats keeps
                    // being dropped.
                    if (TextUtils.equals(lastReportedFileId, fileId) && lastReportedOperation == op
                        && (System.currentTimeMillis() - lastDoOperateTime) < shortInterval) {
                        DSLog.it(TAG, "drop operation, id: %s, op: %s, threshold: %s ms",
                            DeviceNameUtils.toLogString(fileId), op, shortInterval);
                        lastDoOperateTime = System.currentTimeMillis();
                        return Collections.emptyList();
                    }
                }

                lastDoOperateTime = System.currentTimeMillis();
                lastReportedFileId = fileId;
                lastReportedOperation = op;

                officeFileIdPairsCachedTime = System.currentTimeMillis();
                officeFileIdPairs.add(new Pair<>(fileId, 1));
                DSLog.it(TAG, "cached: %s, op: %s", DeviceNameUtils.toLogString(fileId), 1);

                int officeOpCacheCount = ConfigManager.loadConfigs().getInt(AT_OFFICE_FILE_CACHE_COUNT, 2);
                // With the default of 2, the second distinct office file returns both pairs and
                // empties the buffer.
                if (officeFileIdPairs.size() >= officeOpCacheCount) {
                    reportedFileIdSet.addAll(officeFileIdPairs);

                    // 保留已报告的id，之后再做一次内容索引
                    synchronized (pendingOfficeFileIdPairs) {
                        pendingOfficeFileIdPairs.clear();
                        pendingOfficeFileIdPairs.addAll(reportedFileIdSet);
                        pendingOfficeFileIdPairs.removeIf(file -> FileUtils3.isLockedFile(file.first)); // 内容索引不处理锁文件
                    }

                    DSLog.it(TAG, "operate: %s", DeviceNameUtils.maskIds(reportedFileIdSet));
                    officeFileIdPairs.clear();
                }
            } else {
                // This branch has no duplicate drop; repeats of one id collapse in the set
                // instead.
                int otherOpCacheCount = ConfigManager.loadConfigs().getInt(AT_OTHER_FILE_CACHE_COUNT, 5);

                lastDoOperateTime = System.currentTimeMillis();
                lastReportedFileId = fileId;
                lastReportedOperation = op;

                otherFileIdPairsCachedTime = System.currentTimeMillis();
                otherFileIdPairs.add(new Pair<>(fileId, 1));
                DSLog.it(TAG, "cached: %s, op: %s", DeviceNameUtils.toLogString(fileId), 1);

                // With the default of 5, the fifth distinct other file returns all five.
                if (otherFileIdPairs.size() >= otherOpCacheCount) {
                    reportedFileIdSet.addAll(otherFileIdPairs);

                    // 保留已报告的id，之后再做一次内容索引
                    synchronized (pendingOtherFileIdPairs) {
                        pendingOtherFileIdPairs.clear();
                        pendingOtherFileIdPairs.addAll(reportedFileIdSet);
                        pendingOtherFileIdPairs.removeIf(file -> FileUtils3.isLockedFile(file.first));
                    }

                    DSLog.it(TAG, "operate: %s", DeviceNameUtils.maskIds(reportedFileIdSet));
                    otherFileIdPairs.clear();
                }
            }
            // Empty unless a buffer just reached its count.
            return reportedFileIdSet;
        } else {
            // Ops other than 0, 1, 2 and 6 pass through unchanged but still update the
            // duplicate-drop state.
            lastDoOperateTime = System.currentTimeMillis();
            lastReportedOperation = op;
            lastReportedFileId = fileId;
            return Collections.singletonList(new Pair<>(fileId, op));
        }
    }

    /**
     * 办公文档后缀名列表
     *
     * @param extension 文件后缀名
     * @return 是否是办公文档
     */
    private boolean isOfficeExtension(String extension) {
        // Extensions are compared exactly as FileUtils3.getFileExtension returns them.
        if ("pdf".equals(extension)) {
            return true;
        }

        return commonOfficeExtension.contains(extension) || commonPresentationExtension.contains(extension)
            || commonSpreadsheetExtension.contains(extension);
    }

    /**
     * 刷新所有的文件报告给服务层
     * 清理动作缓存、常用办公报告缓存、其他文件报告缓存
     *
     * @param globalSearchManager 提供全局索引入口
     */
    public void flushPendingOperations(GlobalSearchManager globalSearchManager) {
        // Fast unlocked check, then a recheck under reportLock, so only one caller sets the flag
        // and runs the flush.
        if (isReporting) {
            return;
        }
        synchronized (reportLock) {
            if (isReporting) {
                return;
            }
            isReporting = true;
        }

        // One crawl per buffered op, without content, passing the map key as the op.
        for (Map.Entry<Integer, Set<Pair<String, Integer>>> entry : fileIdPairsMap.entrySet()) {
            Set<Pair<String, Integer>> idSet = entry.getValue();
            if (idSet == null) {
                continue;
            }
            List<String> reportedExtraOfficeFiles = new ArrayList<>();
            idSet.forEach((fileId) -> reportedExtraOfficeFiles.add(fileId.first));

            DSLog.it(TAG, "start operate, indexBankName: %s, idList: %s, op: %s", FILE_INDEX_NAME,
                DeviceNameUtils.maskIds(reportedExtraOfficeFiles), entry.getKey());

            globalSearchManager.executeFileCrawl(FILE_INDEX_NAME, reportedExtraOfficeFiles, false, entry.getKey());
        }
        fileIdPairsMap.clear();

        // 报告缓存的办公和其他文件
        indexPendingFilesAfterReboot(globalSearchManager);

        // 对不大于size限制的文件做一次内容索引
        detectDuringRemainderCrawlPeriod(globalSearchManager);
        // Reset only here; a call arriving while a flush runs returns without doing anything.
        isReporting = false;
    }

    /**
     * 报告缓存的办公和其他文件（不做内容索引），并将其转入待内容索引的集合
     *
     * @param globalSearchManager 索引入口
     */
    private void indexPendingFilesAfterReboot(GlobalSearchManager globalSearchManager) {
        // 缓存的办公和非办公文件不为空才做一次批量报告
        if (officeFileIdPairs.isEmpty() && otherFileIdPairs.isEmpty()) {
            return;
        }

        Set<String> idSet = new HashSet<>();
        officeFileIdPairs.forEach((item) -> idSet.add(item.first));
        // Office pairs are appended as they are, while the other pairs below are filtered for
        // locked files.
        pendingOfficeFileIdPairs.addAll(officeFileIdPairs);
        officeFileIdPairs.clear();

        otherFileIdPairs.forEach((file) -> idSet.add(file.first));
        synchronized (pendingOtherFileIdPairs) {
            pendingOtherFileIdPairs.addAll(otherFileIdPairs);
            pendingOtherFileIdPairs.removeIf((file) -> FileUtils3.isLockedFile(file.first));
        }
        otherFileIdPairs.clear();

        if (idSet.isEmpty()) {
            return;
        }

        DSLog.it(TAG, "start operate, indexBankName: %s, crawlContent: %s, idSet: %s, op: %s",
            FILE_INDEX_NAME, false, DeviceNameUtils.maskIds(idSet), 1);
        // One crawl covers both office and other ids, without content, as op 1.
        globalSearchManager.executeFileCrawl(FILE_INDEX_NAME, new ArrayList<>(idSet), false, 1);
    }

    /**
     * 以配置的策略和大小，对还没完成内容索引的文件进行内容索引
     *
     * @param globalSearchManager 索引入口
     */
    private void detectDuringRemainderCrawlPeriod(GlobalSearchManager globalSearchManager) {
        final String indexBankName = FILE_INDEX_NAME;

        // The pending sets are filled by handleOperation thresholds and by
        // indexPendingFilesAfterReboot.
        if (pendingOfficeFileIdPairs.isEmpty() && pendingOtherFileIdPairs.isEmpty()) {
            return;
        }

        Set<Pair<String, Integer>> idSet = new HashSet<>();
        // filterBySizeLimit moves qualifying pairs out of both pending sets into idSet; the rest
        // stay pending for flushOfficeFiles or flushOtherFiles.
        HashMap<String, Long> sizeLimitMap = loadSizeLimitCfg();
        filterBySizeLimit(idSet, pendingOfficeFileIdPairs, sizeLimitMap);
        filterBySizeLimit(idSet, pendingOtherFileIdPairs, sizeLimitMap);

        if (idSet.isEmpty()) {
            return;
        }

        // 先提交配置为优先的文件类型，再提交其余文件，均在单线程中异步做内容索引
        final List<String> idList = new ArrayList<>();
        final List<String> priorityList = new ArrayList<>();
        final List<String> normalList = new ArrayList<>();
        idSet.forEach((item) -> idList.add(item.first));

        // 按配置的优先后缀名划分到priorityList，其余放入normalList
        partitionEachBySupportedExtension(idList, priorityList, normalList);
        if (!priorityList.isEmpty()) {
            // The tasks run later on the single worker, so within one flush the priority list is
            // crawled before the normal list.
            executorService.submit(new SafeRunnable("DoIndexAtSearching", () -> {
                DSLog.it(TAG, "start operate asynchronously, indexBankName: %s, crawlContent: %s, idList: %s, op: %s",
                    indexBankName, true, DeviceNameUtils.maskIds(priorityList), 1);
                globalSearchManager.executeFileCrawl(indexBankName, priorityList, true, 1);
            }));
        }
        if (!normalList.isEmpty()) {
            executorService.submit(new SafeRunnable("DoIndexAtSearching", () -> {
                DSLog.it(TAG, "start operate asynchronously, indexBankName: %s, crawlContent: %s, idList: %s, op: %s",
                    indexBankName, true, DeviceNameUtils.maskIds(normalList), 1);
                globalSearchManager.executeFileCrawl(indexBankName, normalList, true, 1);
            }));
        }
    }

    private void partitionEachBySupportedExtension(List<String> idList, List<String> priorityList,
        List<String> normalList) {
        // Read on every call. With the default "docx,pptx,xlsx", a.docx goes to the priority list
        // and a.pdf to the normal list.
        String supportExtensons = ConfigManager.loadConfigs().getString(PRIORITY_CONTENT_INDEX_AT_SEARCHING,
            DEFAULT_PRIORITY_CONTENT_INDEX_AT_SEARCHING);
        HashSet<String> supportedExtension =
            new HashSet<>(Arrays.asList(supportExtensons.split(KEY_STRING_DELIMITER)));

        idList.forEach((fileId) -> {
            String extension = FileUtils3.getFileExtension(fileId);
            if (supportedExtension.contains(extension)) {
                priorityList.add(fileId);
            } else {
                normalList.add(fileId);
            }
        });
    }

    /**
     * 从{@link ConfigManager}中获取文件大小配置，组装为Map<String, Long>形式，String代表后缀名，Long代表对应文件大小限制
     *
     * @return 闲置时间创建索引的文件大小配置
     */
    private HashMap<String, Long> loadSizeLimitCfg() {
        String defaultOption = DEFAULT_DO_INDEX_AT_SEARCHING;
        HashMap<String, Long> sizeMap = new HashMap<>();

        // Commas separate entries, so the default yields seven entries: four with limits and three
        // bare extensions.
        String[] kvArray = ConfigManager.loadConfigs().getString(DO_INDEX_AT_SEARCHING, defaultOption)
            .split(KEY_STRING_DELIMITER);

        for (String kv : kvArray) {
            if (TextUtils.isEmpty(kv)) {
                continue;
            }

            int idx = kv.indexOf(":");
            // No colon means the extension is accepted at any size.
            if (idx == -1) {
                sizeMap.put(kv, Long.MAX_VALUE);
            } else {
                try {
                    String extension = kv.substring(0, idx);
                    // A malformed number such as "pdf:abc" is logged and skipped, so that
                    // extension is missing from the map and its files never pass
                    // filterBySizeLimit.
                    Long maxSize = Long.parseLong(kv.substring(idx + 1));
                    sizeMap.put(extension, maxSize);
                } catch (Exception e) {
                    DSLog.et(TAG, "parse config for supported file size, errMsg: %s", e.getMessage());
                }
            }
        }
        return sizeMap;
    }

    /**
     * 抽取满足大小限制的文件
     *
     * @param filtered    过滤得到的匹配的文件id
     * @param idSet       初始的文件id集合
     * @param sizeLimitMap 后缀名对应的最大文件限制大小
     */
    private void filterBySizeLimit(Set<Pair<String, Integer>> filtered, Collection<Pair<String, Integer>> idSet,
        Map<String, Long> sizeLimitMap) {
        if (idSet == null || idSet.isEmpty()) {
            return;
        }

        idSet.forEach((idPair) -> {
            String extension = FileUtils3.getFileExtension(idPair.first);

            // Files whose extension is not in the map are left in the source set untouched.
            if (!sizeLimitMap.containsKey(extension)) {
                return;
            }

            long sizeOfFile = FileUtils3.getFileSize(idPair.first);

            // A null value counts as no limit.
            long sizeLimit = sizeLimitMap.get(extension) == null ? Long.MAX_VALUE : sizeLimitMap.get(extension);
            // Strictly below the limit and above zero: with pdf at 1048576, a 500000 file passes,
            // while a 2000000 file or one of size 0 stays pending.
            if (sizeOfFile > 0 && sizeOfFile < sizeLimit) {
                filtered.add(idPair);
            }
        });

        // 满足限制的文件已取出做内容索引，从原集合中移除
        idSet.removeAll(filtered);
    }

    /**
     * Lock for flushCachedOperations, separate from the other flush locks.
     */
    private static final Object reportOperateLock = new Object();

    /**
     * 刷新需要报告的待处理的动作，报告后清理缓存
     *
     * @param globalSearchManager 提供全局索引入口
     */
    public void flushCachedOperations(GlobalSearchManager globalSearchManager) {
        // Same double-checked flag pattern as flushPendingOperations, but with its own lock and flag, so the
        // two flushes do not exclude each other.
        if (isReportingBufferOperations) {
            return;
        }
        synchronized (reportOperateLock) {
            if (isReportingBufferOperations) {
                return;
            }
            isReportingBufferOperations = true;
        }
        // The flag is reset on this early return as well, or later calls would keep returning at
        // once.
        if (fileIdPairsMap.isEmpty()) {
            isReportingBufferOperations = false;
            return;
        }
        for (Map.Entry<Integer, Set<Pair<String, Integer>>> entry : fileIdPairsMap.entrySet()) {
            Set<Pair<String, Integer>> idSet = entry.getValue();
            if (idSet == null) {
                continue;
            }
            List<String> reportedExtraOfficeFiles = new ArrayList<>();
            idSet.forEach((fileId) -> reportedExtraOfficeFiles.add(fileId.first));
            DSLog.it(TAG, "start operate, indexBankName: %s, idList: %s, op: %s", FILE_INDEX_NAME,
                    DeviceNameUtils.maskIds(reportedExtraOfficeFiles), entry.getKey());
            globalSearchManager.executeFileCrawl(FILE_INDEX_NAME, reportedExtraOfficeFiles, false, entry.getKey());
        }
        // Same per-op crawl as flushPendingOperations, without the office and other passes.
        fileIdPairsMap.clear();
        isReportingBufferOperations = false;
    }

    /**
     * Lock for flushOtherFiles only.
     */
    private static final Object reportOtherFileLock = new Object();

    /**
     * 刷新需要报告的待处理的其他文件，报告后清理缓存
     *
     * @param globalSearchManager 提供全局索引入口
     */
    public void flushOtherFiles(GlobalSearchManager globalSearchManager) {
        if (isReportingOtherFile) {
            return;
        }
        synchronized (reportOtherFileLock) {
            if (isReportingOtherFile) {
                return;
            }
            isReportingOtherFile = true;
        }
        // Both the buffered and the pending other files count; the flag is reset before the early
        // return.
        if (otherFileIdPairs.isEmpty() && pendingOtherFileIdPairs.isEmpty()) {
            isReportingOtherFile = false;
            return;
        }
        Set<String> idSet = new HashSet<>();
        otherFileIdPairs.forEach((item) -> idSet.add(item.first));
        pendingOtherFileIdPairs.forEach((item) -> idSet.add(item.first));
        DSLog.it(TAG, "start operate, indexBankName: %s, idSet: %s, op: %s", FILE_INDEX_NAME,
                DeviceNameUtils.maskIds(idSet), 1);
        // Unlike the content pass in flushPendingOperations, this crawls with content for every cached and
        // pending other file, with no size or extension filter.
        globalSearchManager.executeFileCrawl(FILE_INDEX_NAME, new ArrayList<>(idSet), true, 1);
        // Cleared only after the crawl call returns, so the ids stay visible to other methods
        // during it.
        pendingOtherFileIdPairs.clear();
        otherFileIdPairs.clear();
        isReportingOtherFile = false;
    }

    /**
     * Lock for flushOfficeFiles only.
     */
    private static final Object reportOfficeFileLock = new Object();

    /**
     * 刷新需要报告的常见办公文件，报告后清理缓存
     *
     * @param globalSearchManager 提供全局索引入口
     */
    public void flushOfficeFiles(GlobalSearchManager globalSearchManager) {
        if (isReportingOfficeFile) {
            return;
        }
        synchronized (reportOfficeFileLock) {
            if (isReportingOfficeFile) {
                return;
            }
            isReportingOfficeFile = true;
        }
        // Mirrors flushOtherFiles for office files, crawling with content and with no size or
        // extension filter.
        if (officeFileIdPairs.isEmpty() && pendingOfficeFileIdPairs.isEmpty()) {
            isReportingOfficeFile = false;
            return;
        }
        Set<String> idSet = new HashSet<>();
        officeFileIdPairs.forEach((item) -> idSet.add(item.first));
        pendingOfficeFileIdPairs.forEach((item) -> idSet.add(item.first));
        DSLog.it(TAG, "start operate, indexBankName: %s, idSet: %s, op: %s", FILE_INDEX_NAME,
                DeviceNameUtils.maskIds(idSet), 1);
        globalSearchManager.executeFileCrawl(FILE_INDEX_NAME, new ArrayList<>(idSet), true, 1);
        // Both office sets are emptied after the crawl, so these ids are not offered again to the
        // size-limited pass in flushPendingOperations.
        pendingOfficeFileIdPairs.clear();
        officeFileIdPairs.clear();
        isReportingOfficeFile = false;
    }
}
