/*
 * Searches the device's storage volumes for files on a background thread and returns them as
 * IndexData entries sorted newest first and filtered by the query. searchFiles checks permission
 * and device state, builds a FileTreeWalker, and runs it over each root while the caller waits up
 * to the timeout on a latch. The walker's FileTreeVisitor filters each directory and file and adds
 * matches to a synchronized result list. The static scanning flag is shared by the worker, every
 * visitor callback and stopDepthSearch; clearing it ends the walk. organizeResults then sorts,
 * matches and caps whatever was collected.
 */
package unnamed;

import android.content.Context;

import com.huawei.android.media.MediaFileEx;
import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;

/**
 * FileDepthContentParser
 */
public class FileDepthContentParser {

    private static final String TAG = "FileDepthContentParser";

    /**
     * Shared by every walker and visitor: set by the worker before walking, cleared by
     * stopDepthSearch and resetScanning, and checked by each visitor callback so that clearing it
     * ends the walk.
     */
    private static boolean scanning;

    /**
     * Walker of the most recent search; stopDepthSearch resets through it and searchFiles reads
     * its results.
     */
    private FileTreeWalker walker;

    /**
     * Stays true from the start of a search until the worker has walked every root without an
     * exception; if it is still set after the wait, the search is treated as timed out.
     */
    private boolean searching;

    /**
     * Set by each search and read by visitFile, which drops any file whose full path is in this
     * list; null excludes nothing.
     */
    private static List<String> excludedPaths;
    /**
     * When true, visitFile checks on every file whether the device still allows depth search.
     */
    private static boolean depthSearchAllowed;

    /**
     * getInstance
     *
     * @return FileDepthContentParser
     */
    public static FileDepthContentParser getInstance() {
        // The holder class is only initialised on the first call, so the instance is created
        // lazily.
        return SingletonHolder.INSTANCE;
    }

    /**
     * searchFiles
     *
     * @param context context
     * @param query query
     * @param pathLevel pathLevel
     * @param timeout timeout
     * @param totalMaxCount totalMaxCount
     * @param excluded excluded
     * @return List<IndexData>
     */
    public List<IndexData> searchFiles(
            final Context context, final String query, int pathLevel, long timeout, int totalMaxCount,
            List<String> excluded) {
        // Without permission the method returns before any shared state is changed.
        if (!FileUtils3.checkHisearchPermission("com.huawei.search", "file", context, true)) {
            DSLog.et(TAG, "depthSearchFile not has permssion return null");
            return Collections.emptyList();
        }
        depthSearchAllowed = FileUtils3.isTemperatureControlAllowsSearch(1);

        DSLog.it(true, TAG, "depthTimeoutContentType isAllowDepthSearch:%s", depthSearchAllowed);
        if (depthSearchAllowed) {
            // This start-time idle check, called with true, runs only when depthSearchAllowed is
            // set; visitFile repeats the check per file with false.
            if (!IndexBuildController.getInstance(context).isAllowDepthSearch(true)) {
                DSLog.it(true, TAG, "depthSearchFile device is not idle, terminate walking file tree");
                return Collections.emptyList();
            }
        }

        DSLog.it(TAG, "depthSearchFile start timeout:" + timeout);
        searching = true;
        excludedPaths = excluded;
        // Stops any walk still running from an earlier call before the new walker replaces the
        // walker field.
        stopDepthSearch();
        long startTime = System.currentTimeMillis();
        final List<String> files = StorageVolumeUtils.getStorageVolumePaths(context, null);
        final CountDownLatch latch = new CountDownLatch(1);
        String newQuery = query;
        // A bracketed query such as "[pdf,doc]" is a list of types, so the walker stores an empty
        // srcQuery; organizeResults still gets the original query.
        if (query.startsWith("[") && query.endsWith("]")) {
            newQuery = "";
        }
        List<String> androidDataWhitelist = FileUtils3.getAndroidDataScanWhitelist(1);
        if (androidDataWhitelist != null && !androidDataWhitelist.isEmpty()) {
            // Whitelisted Android data folders go to the front of the list, so they are walked
            // before the storage volume roots.
            files.addAll(0,
                    androidDataWhitelist.stream().map(FileDepthContentParser::withPrefix).collect(Collectors.toList()));
        }
        // A pathLevel of zero or less falls back to a depth of 8.
        walker = new FileTreeWalker(context, newQuery, pathLevel > 0 ? pathLevel : 8);
        // The runnable keeps this search's walker even if a later call replaces the walker field.
        final FileTreeWalker currentWalker = walker;
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fails when no file index fields are stored; counting down at once lets the
                    // caller stop waiting instead of sleeping until the timeout.
                    if (!currentWalker.initIndexFields()) {
                        DSLog.et(TAG, "walk file tree failed");
                        latch.countDown();
                        return;
                    }
                    scanning = true;
                    for (String file : files) {
                        // Checked between roots, so a stop request ends the loop before the next
                        // root starts.
                        if (!scanning) {
                            break;
                        }
                        currentWalker.walkRoot(file);
                    }
                    searching = false;
                } catch (IOException e) {
                    DSLog.et(TAG, "walk file tree got IOException: " + e.getMessage());
                } catch (RuntimeException e) {
                    DSLog.et(TAG, "walk file tree got RuntimeException: " + e.getMessage());
                } catch (Exception e) {
                    DSLog.et(TAG, "walk file tree got Exception: " + e.getMessage());
                } finally {
                    // Runs on every exit and clears the shared scanning flag, so later visitor
                    // callbacks terminate.
                    currentWalker.resetScanning();
                    latch.countDown();
                }
            }
        });
        try {
            // Returns when the walker finishes or the timeout passes; the return value is not
            // used, because the searching flag decides whether the search timed out.
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DSLog.it(TAG, "depthSearchFile error reawait", Boolean.TRUE);
        }
        boolean isTimeout = false;
        if (searching) {
            // Stops the walker still running so that it does not keep adding results after the
            // method returns.
            stopDepthSearch();
            isTimeout = true;
            DSLog.it(true, TAG, "depth search isTimeout:%s", isTimeout);
        }
        DSLog.it(TAG, "depth search full disk end,cost:%s,pathLevel:%s",
                (System.currentTimeMillis() - startTime), pathLevel);
        // After a timeout these are only the files gathered so far.
        return organizeResults(isTimeout, walker.getResults(), query, totalMaxCount);
    }

    /**
     * Joins the Android data directory and the whitelist entry directly, with no separator
     * inserted.
     */
    private static String withPrefix(String i) {
        return FileUtils3.getAndroidDataDir() + i;
    }

    private List<IndexData> organizeResults(
            boolean isTimeout, List<IndexData> dataList, String query, int totalMaxCount) {
        if (CollectionUtils2.isEmpty(dataList)) {
            return Collections.emptyList();
        }
        // Copying first lets the sort work on a stable list while the worker may still add to the
        // shared one.
        List<IndexData> sortList = new ArrayList<>(dataList);
        DSLog.it(TAG, "organizeData before:%s, isTimeOut:%s", sortList.size(), isTimeout);
        try {
            Collections.sort(sortList, (data1, data2) -> {
                long long1 = data1.getAsLong("timestamp");
                long long2 = data2.getAsLong("timestamp");
                // Arguments are reversed so the order is descending, e.g. timestamps 100 and 300
                // give 300 first. If the sort throws, the error is logged and the list keeps its
                // collection order.
                return Long.compare(long2, long1);
            });
        } catch (Exception e) {
            DSLog.it(TAG, "organizeData sort error");
        }
        List<IndexData> resultList = new ArrayList<>();
        List<String> contentTypes = null;
        List<IndexData> others = null;
        if (isTimeout) {
            // After a timeout, files of these configured types are added first; other matches wait
            // in "others" until there is room.
            contentTypes = FileUtils3.getDepthTimeoutContentTypes(1);
            others = new ArrayList<>();
        }
        String tempQuery = query;

        List<String> queryTypes = null;
        if (query.startsWith("[") && query.endsWith("]")) {
            tempQuery = tempQuery.replace("[", "");
            tempQuery = tempQuery.replace("]", "");
            // For example, "[pdf,doc]" gives tempQuery "pdf,doc" and queryTypes [pdf, doc]; types
            // outside the list are still tried against "pdf,doc" by matchFile.
            queryTypes = Arrays.asList(tempQuery.split(","));
        }

        for (IndexData data : sortList) {
            // The cap is checked before each item, so the result never holds more than
            // totalMaxCount entries.
            if (resultList.size() >= totalMaxCount) {
                break;
            }
            String type = data.getAsString("type");
            if (isTimeout) {
                if (contentTypes.contains(type)) {
                    if (queryTypes != null && queryTypes.contains(type)) {
                        resultList.add(data);
                    } else {
                        IndexData result = matchFile(tempQuery, type, data);
                        if (result != null) {
                            resultList.add(result);
                        }
                    }
                } else {
                    IndexData result = matchFile(tempQuery, type, data);
                    if (result != null && others != null) {
                        others.add(result);
                    }
                }
            } else {
                if (queryTypes != null && queryTypes.contains(type)) {
                    resultList.add(data);
                } else {
                    IndexData result = matchFile(tempQuery, type, data);
                    if (result != null) {
                        resultList.add(result);
                    }
                }
            }
        }
        // Any room left goes to the other matches, in timestamp order. For example, with a cap of
        // 10, 7 results and 5 others, more is 3 and only the first 3 others are added.
        if (isTimeout && resultList.size() < totalMaxCount && others != null) {
            int more = totalMaxCount - resultList.size();
            if (more >= others.size()) {
                resultList.addAll(others);
            } else {
                resultList.addAll(others.subList(0, more));
            }
        }
        return resultList;
    }

    /**
     * Returns data when the type starts with the query (an empty query matches every type), or
     * when the query starts with "." and the type starts with the query minus its first character,
     * e.g. ".pd" matches "pdf". Otherwise it returns data only if every token of the query also
     * appears among the tokens of the filename field, in any order; else it returns null.
     */
    private IndexData matchFile(String query, String type, IndexData data) {
        Analyzer analyzer = AnalyzerConfig.createNGramAnalyzer(1);
        MultiFieldQueryBuilder builder =
                new MultiFieldQueryBuilder(new String[] {"filename"}, analyzer, null);
        List<String> queryList = builder.tokenize(query, "title", analyzer);
        if (type.startsWith(query)) {
            return data;
        } else if (query.startsWith(".") && type.startsWith(query.replaceFirst(".", ""))) {
            return data;
        } else if (builder.tokenize(data.getAsString("filename"), "title", analyzer)
                .containsAll(queryList)) {
            return data;
        }
        return null;
    }

    /**
     * stopDepthSearch
     */
    public void stopDepthSearch() {
        DSLog.it(TAG, "stopDepthSearch isScanning:%s", scanning);
        // Does nothing unless a walk is running. Clearing the flag makes the next visitor callback
        // return TERMINATE and the root loop break.
        if (scanning && walker != null) {
            scanning = false;
            try {
                walker.resetScanning();
            } catch (Exception e) {
                DSLog.it(TAG, "stopDepthSearch exception:", e.getMessage());
            }
        }
    }

    /**
     * SingletonHolder
     */
    private static class SingletonHolder {
        /**
         * The JVM initialises this class only once, so concurrent first calls all see the same
         * instance.
         */
        private static final FileDepthContentParser INSTANCE = new FileDepthContentParser();
    }

    /**
     * FileTreeWalker
     */
    static class FileTreeWalker {
        Context context;
        String query;
        List<IndexField> indexFields;
        int depthLimit;
        long startTime;
        /**
         * Counts files that reach the filters in visitFile. It is reset only in initIndexFields,
         * so the count logged after each root adds up across roots.
         */
        int fileCount;
        /**
         * Synchronized because the worker thread adds to it while searchFiles may read it after a
         * timeout.
         */
        List<IndexData> results = Collections.synchronizedList(new ArrayList<>());

        FileTreeWalker(Context context, String query, int depthLimit) {
            this.context = context;
            this.query = query;
            this.depthLimit = depthLimit;
        }

        boolean initIndexFields() {
            startTime = System.currentTimeMillis();
            // The filter value is the enum ordinal, so it depends on the order of ServiceType's
            // constants.
            int indexType = ServiceType.FILE_SERVICE_TYPE.ordinal();
            QueryBuilder queryBuilder = new QueryBuilder(IndexField.class.getSimpleName());
            queryBuilder.whereEquals("indexType", indexType);
            indexFields = DatabaseProxy.getInstance().queryList(queryBuilder, IndexField.class);
            // indexFields is only checked for emptiness here; an empty result makes the worker
            // give up before walking.
            if (indexFields.isEmpty()) {
                return false;
            }
            fileCount = 0;
            return true;
        }

        void resetScanning() {
            // Clears the flag shared by all walkers, so it stops any walk that is running, not
            // only this one.
            scanning = false;
        }

        void walkRoot(String rootPath) throws IOException {
            DSLog.it(TAG, "walk file tree rooted at %s start", rootPath);
            Path path = Paths.get(rootPath);
            // No depth limit is given to the walk itself; depth is checked only for files in
            // visitFile. An IOException thrown by the visitor ends this root and the remaining
            // roots.
            Files.walkFileTree(path, new FileTreeVisitor(depthLimit));
            DSLog.it(TAG, "walk file tree rooted at %s end,count:%s", rootPath, fileCount);
        }

        public List<IndexData> getResults() {
            return results;
        }

        /**
         * FileVisitor
         *
         */
        class FileTreeVisitor extends SimpleFileVisitor<Path> {

            int maxDepth;

            public FileTreeVisitor(int maxDepth) {
                this.maxDepth = maxDepth;
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (!scanning) {
                    return FileVisitResult.TERMINATE;
                }
                // Hidden directories are pruned with their whole subtree, as are those rejected by
                // the two path checks below.
                if (dir == null || FileUtils3.isHiddenFile(dir.toFile())) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                String path = dir.toString();
                if (!FileUtils3.isNoNeedWatch(path, 1)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                if (!FileUtils3.isInAndroidDataWhitelist(path, 1)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                if (!FileUtils3.isExcludedPath(path)) {
                    return FileVisitResult.CONTINUE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (!scanning) {
                    return FileVisitResult.TERMINATE;
                }

                // 设备不空闲时，停止搜索
                if (depthSearchAllowed) {
                    if (!IndexBuildController.getInstance(context).isAllowDepthSearch(false)) {
                        DSLog.it(true, TAG, "visitFile device is not idle, terminate walking file tree");
                        return FileVisitResult.TERMINATE;
                    }
                }

                fileCount++;
                String path = file.toString();
                // Files whose separator count is below maxDepth are passed over, so only files at
                // or beyond it are collected; for example, with maxDepth 8 a file at level 5 is
                // skipped.
                int level = FileUtils3.countPathSeparators(path, 0);
                if (level < maxDepth) {
                    return FileVisitResult.CONTINUE;
                }
                if (FileUtils3.isHiddenFile(file.toFile())) {
                    // Hidden files are kept only when this remote switch is on and the file is
                    // indexable.
                    boolean hidden = ConfigCenter.loadConfigs().getBoolean("hidden.file.switchremote", false);
                    if (!hidden) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (!FileUtils3.isIndexableFile(file.toString(), 1, true)) {
                        return FileVisitResult.CONTINUE;
                    }
                }
                if (!FileUtils3.isNoNeedWatch(path, 1)) {
                    return FileVisitResult.CONTINUE;
                }
                if (!FileUtils3.isInAndroidDataWhitelist(path, 1)) {
                    return FileVisitResult.CONTINUE;
                }
                if (!FileUtils3.isIndexable(path, 1)) {
                    return FileVisitResult.CONTINUE;
                }
                String fileName = file.getFileName().toString();
                if (StringUtils2.isEmpty(fileName) || StringUtils2.isEmpty(FileUtils3.getFileExtension(fileName))) {
                    return FileVisitResult.CONTINUE;
                }
                // Locale.ROOT keeps the lower-casing the same in every device locale.
                String type = FileUtils3.getFileExtension(fileName).toLowerCase(Locale.ROOT);
                long size = FileUtils3.getFileSize(path);
                // Empty files are never returned.
                if (size == 0) {
                    return FileVisitResult.CONTINUE;
                }
                String mimeType = MediaFileEx.getMimeTypeForFile(path);
                Long lastModify = AbstractContentHandler.getLastModified(path);
                // Exclusion matches only the exact full path, not the folders above it.
                if (excludedPaths == null || !excludedPaths.contains(path)) {
                    IndexData data = new IndexData();
                    data.put("lastModifiedTime", lastModify);
                    // Drops the last extension only, e.g. "report.final.pdf" gives "report.final",
                    // which matchFile tokenizes.
                    data.put("filename", fileName.substring(0, fileName.lastIndexOf(".")));
                    data.put("srcQuery", query);
                    data.put("suggest_intent_extra_data", mimeType);
                    data.put("suggest_text_1", fileName);
                    data.put("suggest_text_2", size);
                    data.put("_id", path);
                    data.put("size", size);
                    data.put("type", type);
                    data.put("suggest_intent_data", path);
                    // Both time fields hold the last-modified value, and organizeResults sorts on
                    // "timestamp".
                    data.put("timestamp", lastModify);
                    data.put("_data", FileUtils3.toMediaRwPath(path));
                    results.add(data);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                if (!scanning) {
                    return FileVisitResult.TERMINATE;
                }
                // An entry that cannot be read is skipped and the walk goes on, unless a stop has
                // been requested.
                return FileVisitResult.SKIP_SUBTREE;
            }
        }
    }

}
