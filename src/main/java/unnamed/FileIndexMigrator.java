/*
 * Keeps a search index of on-device files current by crawling file attributes and, when allowed,
 * their text content. It writes them into the "file" index, or into a "file.temp" index for
 * migration, through one shared FileIndexApi. The batch methods skip missing files and check a ROM
 * limit before each content crawl, then either drop to metadata only or stop; crawlAttributes
 * picks a content parser or a metadata-only schema according to the idle state. triggerIdle works
 * through documents the store lists by name in batches of 50, while updateFullDiskIndex clears the
 * file entries and walks every storage volume through ScanContext. Deletions remove entries only
 * for paths that no longer exist and can pass those paths to the HiAiFileParser plugin.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class FileIndexMigrator implements PathProcessor {

    /**
     * Every index add, update, delete and close in the outer class goes through this store; the
     * full-disk scan uses its own FileIndexStore inside ScanContext instead.
     */
    private final FileIndexApi indexStore = new FileIndexManager();
    private final FileIndexStore indexManager = new FileIndexStore();

    /**
     * When true, crawlAttributes does not ask the idle controller, so content may be crawled
     * whatever the screen or charging state.
     */
    private boolean noNeedIdle;

    public void setNoNeedIdle(boolean isNoNeedIdle) {
        noNeedIdle = isNoNeedIdle;
    }

    /**
     * Runs only while the "file" index folder is under the configured ROM limit (default 300 MB)
     * and the store lists at least one document; each listed path is either sent to deletion or
     * queued, and queued paths are content-indexed 50 at a time.
     */
    public void triggerIdle(final Context ctx) {
        long idleParserStartTime = System.currentTimeMillis();
        int filesSize = FileIndexStore.getFolderSize("file");
        int maxFileIndexSize = ConfigCenter.loadConfigs().getInt("max.index.rom.in.mega.byte", 300);
        if (filesSize >= maxFileIndexSize) {
            DSLog.et("FileContentParser", "file index exceeds rom limit, indexSize: %sMB, maxIndexSize: %sMB", filesSize, maxFileIndexSize);
            return;
        }

        List<String> docsWoContent = indexStore.listIndexNames();
        if (CollectionUtils2.isEmpty(docsWoContent)) {
            DSLog.it("FileContentParser", "the number of documents wo content is 0, no need to triggerIdle.");
            return;
        }

        // Clears the out-of-space flag so the check inside the loop reacts only to a limit hit
        // during this run; indexFiles sets it to true when checkRomLimit returns 2.
        FlagStore.setFlag("file", false);

        List<String> pathsAfterCrawl = new ArrayList<>();
        int docSizeCrawled = 0;
        for (String file : docsWoContent) {
            // Checked before each path, so leaving the idle state stops the run but keeps the
            // batches already flushed; any paths still queued are indexed after the loop.
            if (!IndexBuildController.getInstance(ctx).isAllowBuildIndex(true)) {
                DSLog.et("FileContentParser", "triggerIdle screen on or not charging, break.");
                break;
            }

            // Empty or missing paths go to deleteFileIndex, which removes an entry only when its
            // path no longer exists.
            if (TextUtils.isEmpty(file) || !FileUtils3.fileExists(file)) {
                DSLog.et("FileContentParser", "file not exist, filepath: %s", DeviceNameUtils.toLogString(file));
                deleteFileIndex(ctx, Collections.singletonList(file), false);
            } else if (FileUtils3.isTextFileSearchable(file)) {
                DSLog.et("FileContentParser", "isLog, filepath: %s", DeviceNameUtils.toLogString(file));
                deleteFileIndex(ctx, Collections.singletonList(file), false);
            } else {
                ++docSizeCrawled;
                pathsAfterCrawl.add(file);
                // At 50 queued paths the batch is flushed; userScoped comes from the path that
                // filled the batch, so a batch spanning two volumes uses the last path's value.
                if (pathsAfterCrawl.size() >= 50) {
                    boolean success = indexFiles(ctx, pathsAfterCrawl, FileUtils3.isPrimaryStorage(file), true, false) > 0;
                    if (!success) {
                        DSLog.et("FileContentParser", "triggerIdle updateIndex error. isCrawContent: true");
                    }
                    pathsAfterCrawl.clear();
                }
                // The flag only changes during a flush, and the list is cleared right after, so a
                // break here leaves nothing for the tail flush below.
                if (FlagStore.getFlag("file")) {
                    DSLog.et("FileContentParser", "triggerIdle file index data out of config.");
                    break;
                }
            }
        }
        // Flushes the remainder, e.g. 120 queued paths give flushes of 50, 50 and then 20 here;
        // userScoped now comes from the first remaining path.
        if (!pathsAfterCrawl.isEmpty()) {
            boolean success = indexFiles(ctx, pathsAfterCrawl,
                    FileUtils3.isPrimaryStorage(pathsAfterCrawl.get(0)), true, false) > 0;
            if (!success) {
                DSLog.et("FileContentParser", "last triggerIdle updateIndex error.isCrawContent: true");
            }
        }
        long idleCostTime = System.currentTimeMillis() - idleParserStartTime;
        DSLog.it("FileContentParser", "triggerIdle, number of indexed files: %s, latency: %s.", docSizeCrawled,
                idleCostTime);
    }

    /**
     * Returns 1 only when preparation succeeded and every root was walked without an exception, 0
     * otherwise.
     */
    public int updateFullDiskIndex(Context context) {
        DSLog.it("FileContentParser", "start to update file index on full disk");
        List<String> rootDirs = StorageVolumeUtils.getStorageVolumePaths(context, null);

        ScanContext scanContext = new ScanContext(context);
        int result = 0;
        try {
            // prepareScan clears the "file" entries and opens a reader; when it fails no root is
            // walked and 0 is returned, though the finally block still runs finishScan.
            if (scanContext.prepareScan()) {
                for (String rootDir: rootDirs) {
                    // Each volume root is walked in its media-rw form, so the paths stored as
                    // "_data" terms carry that form.
                    String rootDirMediaRwPath = FileUtils3.toMediaRwPath(rootDir);
                    scanContext.walkTree(rootDirMediaRwPath);
                }
                // A root whose walk ended early with TERMINATE still counts as done, so a scan cut
                // short by leaving the idle state also records a completion time.
                result = 1;
                String currentTime = TimeUtils.currentTimestamp();
                // The same time goes into both config stores; an exception in any root skips both
                // writes and keeps the previous value.
                ConfigManager.loadConfigs().setConfig("last.full.disk.file.index.time", currentTime, false);
                ConfigCenter.loadConfigs().setConfig("last.full.disk.file.index.time", currentTime);
            } else {
                DSLog.et("FileContentParser", "walk file tree failed");
                return 0;
            }
        } catch (IOException e) {
            DSLog.et("FileContentParser", "walk file tree got IOException: " + e.getMessage());
        } catch (RuntimeException e1) {
            DSLog.et("FileContentParser", "walk file tree got RuntimeException: " + e1.getMessage());
        } finally {
            // Runs after success, early return and exceptions alike, so queued updates are
            // committed and the reader is closed.
            scanContext.finishScan();
        }
        DSLog.it("FileContentParser", "update file index on full disk end, result: " + result);
        return result;
    }

    /**
     * Returns 1 when nothing needs deleting or the store reports a non-negative count (zero
     * included), 0 on a negative result.
     */
    public int deleteFileIndex(Context ctx, List<String> pathList, boolean isNotifyPlugin) {
        if (CollectionUtils2.isEmpty(pathList)) {
            return 1;
        }

        List<Term> pathTermList = new ArrayList<>(pathList.size());
        for (String file : pathList) {
            // Paths that still exist stay indexed; only vanished ones become "_data" delete terms.
            boolean fileExist = FileUtils3.fileExists(file);
            if (!fileExist) {
                pathTermList.add(new Term("_data", file));
            }
        }
        if (CollectionUtils2.isEmpty(pathTermList)) {
            return 1;
        }

        int succNum = indexStore.deleteFileIndex("file", pathTermList);
        if (succNum >= 0) {
            if (isNotifyPlugin) {
                // The plugin is told about every path in the input, existing ones included, not
                // only those turned into delete terms.
                for (String fileData : pathList) {
                    HiAiFileParser.getInstance(ctx).deleteIds(fileData);
                }
            }
            return 1;
        } else {
            DSLog.et("FileContentParser", "delete file Index failed.");
        }
        return 0;
    }

    /**
     * Crawls metadata only, with the migration flag set, and adds one entry; the plugin is
     * notified when addFileIndex returns non-zero, and that same value is returned.
     */
    public int indexFile(Context ctx, String file, boolean userScoped) {
        List<Attributes> attributesList = crawlAttributes(ctx, file, userScoped, false, true);
        if (attributesList.isEmpty()) {
            return 0;
        }

        int res = indexStore.addFileIndex("file", file, attributesList, false);
        if (res != 0) {
            HiAiFileParser.getInstance(ctx).onAttributesChanged(Collections.singletonList(attributesList));
        }

        return res;
    }

    /**
     * Writes into the "file.temp" index; returns 1 when nothing needed writing, the store's update
     * result otherwise, or 0 after any exception.
     */
    public int migrateFiles(Context context, List<String> paths, boolean userScoped, boolean crawlContent) {
        if (paths == null || paths.isEmpty()) {
            return 1;
        }

        long allFileStartTime = System.currentTimeMillis();
        int result;
        int status = 1;
        try {
            List<Term> termList = new ArrayList<>(paths.size());
            List<List<Attributes>> attributesList = new ArrayList<>(paths.size());
            for (String path : paths) {
                DSLog.it("FileContentParser", "migrate filePath start, filePath: %s",
                        DeviceNameUtils.toLogString(path));
                String file = path;
                boolean fileExist = FileUtils3.fileExists(path);
                if (!fileExist) {
                    continue;
                }

                // A result of 2 sets the "file.temp" flag and ends the loop, keeping what was
                // gathered so far; 1 turns crawlContent off for this path and every later one in
                // the call.
                if (crawlContent) {
                    int check = FileIndexManager.checkRomLimit("file.temp");
                    if (check == 2) {
                        FlagStore.setFlag("file.temp", true);
                        break;
                    } else if (check == 1) {
                        crawlContent = false;
                    }
                }
                List<Attributes> crawledItemsList = crawlAttributes(context, file, userScoped,
                        crawlContent, true);
                if (crawledItemsList.isEmpty()) {
                    DSLog.et("FileContentParser", "fails to crawl item list for filepath: %s",
                            DeviceNameUtils.toLogString(file));
                    continue;
                }

                attributesList.add(crawledItemsList);
                termList.add(new Term("_data", path));
            }
            // Returning here still passes through finally, so closeFileIndex runs with status 1.
            if (termList.isEmpty()) {
                return 1;
            }
            result = indexStore.updateFileIndex("file.temp",
                    termList, attributesList);
            status = result;
        } catch (Exception e) {
            DSLog.et("FileContentParser", "addFileIndex has RuntimeException, errMsg: %s", e.getMessage());
            status = 0;
            result = 0;
        } finally {
            // Receives the number of requested paths, not the number written, and status 0 after
            // an exception.
            indexStore.closeFileIndex(status, paths.size());
        }
        DSLog.it("FileContentParser", "migrate all file size:%d, total cost:%d", paths.size(),
                System.currentTimeMillis() - allFileStartTime);
        return result;
    }

    /**
     * Gathers paths like migrateFiles but for the "file" index, in non-migration mode and without
     * catching exceptions; returns 1 when the update reports more than zero successes or when no
     * path survived the filters.
     */
    public int indexFiles(Context ctx, List<String> pathsList, boolean userScoped,
                          boolean crawlContent, boolean isNotifyPlugin) {
        if (CollectionUtils2.isEmpty(pathsList)) {
            return 1;
        }

        List<Term> termList = new ArrayList<>(pathsList.size());
        List<List<Attributes>> attributesList = new ArrayList<>(pathsList.size());
        for (String path : pathsList) {
            String file = path;
            boolean fileExist = FileUtils3.fileExists(path);
            if (!fileExist) {
                continue;
            }

            // 2 stops indexing, 1 keeps indexing without content
            if (crawlContent) {
                int check = FileIndexManager.checkRomLimit("file");
                if (check == 2) {
                    // triggerIdle polls this flag to stop its loop after the batch that hit the
                    // limit.
                    FlagStore.setFlag("file", true);
                    break;
                } else if (check == 1) {
                    crawlContent = false;
                }
            }

            // crawlContent may already be false here from an earlier ROM check in the same call.
            List<Attributes> attrList = crawlAttributes(ctx, file, userScoped, crawlContent, false);
            if (attrList.isEmpty()) {
                DSLog.et("FileContentParser", "fails to crawl item list for filepath: %s",
                        DeviceNameUtils.toLogString(file));
                continue;
            }
            attributesList.add(attrList);
            termList.add(new Term("_data", file));
        }

        if (termList.isEmpty()) {
            return 1;
        }

        int succNum = indexStore.updateFileIndex("file", termList, attributesList);
        // The plugin hears of new attributes only after a successful update and only when asked;
        // triggerIdle passes false.
        if (succNum > 0 && isNotifyPlugin) {
            HiAiFileParser.getInstance(ctx).onAttributesChanged(attributesList);
        }

        return succNum > 0 ? 1 : 0;
    }

    /**
     * Deletes by path prefix, so a vanished directory drops every entry below it; paths that still
     * exist are skipped.
     */
    @Override
    public int processPaths(Context context, List<String> pathList, boolean isNotifyPlugin) {
        // Null or empty input counts as failure here, unlike the other batch methods, which return
        // 1.
        if (pathList == null || pathList.size() == 0) {
            DSLog.et("FileContentParser", "deleteIndexWithPrefix failed, idList is null.");
            return 0;
        }

        for (String path : pathList) {
            boolean fileExist = FileUtils3.fileExists(path);
            if (fileExist) {
                continue;
            }

            int code = indexStore.deleteFileIndexWithPrefix("file", path);
            // Any code other than 512 returns 0 at once; prefixes already handled stay deleted and
            // later ones are not tried.
            if (code != 512) {
                return 0;
            }
            if (isNotifyPlugin) {
                HiAiFileParser.getInstance(context).deleteIdsByPrefix(path);
            }
        }
        return 1;
    }

    /**
     * Every caller treats an empty returned list as a failed crawl and skips the path.
     */
    private List<Attributes> crawlAttributes(Context ctx, String file, boolean userScoped,
                                             boolean isCrawlContent, boolean isMigration) {
        // When building is not allowed the call still goes on, falling back to metadata only.
        boolean allowBuild = noNeedIdle || IndexBuildController.getInstance(ctx).isAllowBuildIndex(isCrawlContent);
        if (!allowBuild) {
            DSLog.et("FileContentParser", "file content crawl is not allowed now, isCrawlContent: %s, isNoNeedIdle: %s",
                    isCrawlContent, noNeedIdle);
        }

        AbstractContentHandler contentCrawler;
        // Content is parsed only when both requested and allowed; otherwise StoreContentSchema
        // supplies metadata, still receiving isCrawlContent in getAttributes.
        if (isCrawlContent && allowBuild) {
            FileContentParser contentHandler = new FileContentParser(ctx, file, userScoped);
            contentHandler.setMigrationMode(isMigration);
            contentCrawler = contentHandler;
        } else {
            contentCrawler = new StoreContentSchema(ctx, file, userScoped);
        }
        return contentCrawler.getAttributes(Collections.emptyList(), isCrawlContent);
    }

    /**
     * Holds the state of one full-disk scan: the index fields to build documents from, its own
     * FileIndexStore with an open reader for change checks, and counters logged at the end. Calls
     * must go prepareScan, then walkTree for each root, then finishScan.
     */
    static class ScanContext {

        final Set<String> observerWhitelist;
        Context context;
        IndexBuildController idleMonitor;
        FileIndexStore indexManager;
        int observerDepth;
        List<IndexField> indexFields;

        boolean crawlContent = false;

        int totalFileCount = 0;
        int totalDirCount = 0;

        int hiddenDirCount = 0;
        int invalidDirCount = 0;
        int changeDirCount = 0;
        int unChangeDirCount = 0;

        int hiddenFileCount = 0;
        int invalidFileCount = 0;
        int changeFileCount = 0;
        int unChangeFileCount = 0;

        ScanContext(Context ctx) {
            context = ctx;
            idleMonitor = IndexBuildController.getInstance(ctx);
            indexManager = new FileIndexStore();
            // With a null default, the whitelist field stays null when no set is stored under
            // "file".
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("file_observer_whitelist",
                    Context.MODE_MULTI_PROCESS);
            observerWhitelist = sharedPreferences.getStringSet("file", null);
            observerDepth = ConfigCenter.loadConfigs().getInt("android.data.observer.depth", 5);
        }

        /**
         * Set by prepareScan and read by finishScan to log how long the scan took.
         */
        long startTime;

        /**
         * Fails without touching the index when no IndexField rows match the file service type;
         * otherwise deletes the "file" entries and opens the search reader only if that delete
         * succeeded.
         */
        boolean prepareScan() {
            startTime = System.currentTimeMillis();
            int serviceType = ServiceType.FILE_SERVICE_TYPE.ordinal();
            QueryBuilder queryBuilder = new QueryBuilder(IndexField.class.getSimpleName());
            queryBuilder.whereEquals("indexType", serviceType);
            indexFields = DatabaseProxy.getInstance().queryList(queryBuilder, IndexField.class);
            if (indexFields.isEmpty()) {
                return false;
            }
            boolean b0 = indexManager.deleteWithPrefix("file");
            return b0 && indexManager.openSearchReader();
        }

        /**
         * Commits the updates queued by the visitor and closes the reader; updateFullDiskIndex
         * also calls it when prepareScan failed.
         */
        void finishScan() {
            indexManager.commit2();
            indexManager.closeReader();
            DSLog.it("FileContentParser",
                    "total scan " +
                            "totalFileCount:%d," +
                            "totalDirCount:%d; " +
                            "hiddenDirCount:%d," +
                            "invalidDirCount:%d," +
                            "changeDirCount:%d," +
                            "unChangeDirCount:%d; " +
                            ",hiddenFileCount:%d," +
                            "invalidFileCount:%d," +
                            "changeFileCount:%d," +
                            "unChangeFileCount:%d; " +
                            "cost time:%d",
                    totalFileCount, totalDirCount, hiddenDirCount, invalidDirCount, changeDirCount, unChangeDirCount,
                    hiddenFileCount, invalidFileCount, changeFileCount, unChangeFileCount,
                    System.currentTimeMillis() - startTime);
        }

        void walkTree(String rootDir) throws IOException {
            DSLog.it("FileContentParser", "walk file tree rooted at %s start", rootDir);
            // Set per root, so entries under primary storage and other volumes get different
            // values as StoreContentSchema's third constructor argument.
            crawlContent = FileUtils3.isPrimaryStorage(rootDir);
            // No visit options are passed, so symbolic links are not followed.
            Files.walkFileTree(Paths.get(rootDir), new TreeVisitor());
            DSLog.it("FileContentParser", "walk file tree rooted at %s end", rootDir);
        }

        class TreeVisitor extends SimpleFileVisitor<Path> {
            /**
             * Directories are indexed as entries too; a hidden directory prunes its whole subtree.
             */
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
                ++totalDirCount;
                if (path == null || FileUtils3.isHiddenFile(path.toFile())) {
                    ++hiddenDirCount;
                    return FileVisitResult.SKIP_SUBTREE;
                }

                String filePath = path.toString();

                // A false result here or from the exclusion check only skips this directory's own
                // entry; CONTINUE still descends into its children.
                boolean b = FileUtils3.isNoNeedWatch(filePath, 1);
                if (!b) {
                    ++invalidDirCount;
                    return FileVisitResult.CONTINUE;
                }

                b = FileUtils3.isExcludedPath(filePath);
                if (!b) {
                    ++invalidDirCount;
                    return FileVisitResult.CONTINUE;
                }

                // Only entries whose time differs from the stored one, or cannot be compared, are
                // rebuilt from indexFields and written under the path term.
                String lastModifiedTimeStr = AbstractContentHandler.getLastModifiedTime(filePath);
                Term pathTerm = new Term("_data", filePath);
                boolean isFileChange = isFileChanged(lastModifiedTimeStr, pathTerm);
                if (isFileChange) {
                    StoreContentSchema contentCrawler = new StoreContentSchema(context, filePath, crawlContent);
                    List<Attributes> attributes = contentCrawler.getAttributes(indexFields, false);
                    Document doc = indexManager.buildDocument(attributes);
                    indexManager.updateDocument(pathTerm, doc);
                    ++changeDirCount;
                } else {
                    ++unChangeDirCount;
                }

                return FileVisitResult.CONTINUE;
            }

            /**
             * Each file re-checks the idle controller; TERMINATE ends the walk of this root only,
             * and walkTree then returns normally.
             */
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
                ++totalFileCount;

                if (!idleMonitor.isAllowBuildIndex(true)) {
                    DSLog.it("FileContentParser", "device is not idle, terminate walking file tree");
                    return FileVisitResult.TERMINATE;
                }

                // A hidden file passes only when the remote switch is on and it is indexable; it
                // then faces the same checks as a visible file.
                if (FileUtils3.isHiddenFile(path.toFile())) {
                    boolean b = ConfigCenter.loadConfigs().getBoolean("hidden.file.switchremote", false);
                    if (!b) {
                        ++hiddenFileCount;
                        return FileVisitResult.CONTINUE;
                    }

                    b = FileUtils3.isIndexable(path.toString(), 1);
                    if (!b) {
                        ++hiddenFileCount;
                        return FileVisitResult.CONTINUE;
                    }
                }

                String filePath = path.toString();

                // Each of these filters sends the file to the invalid count; all must pass before
                // the index is consulted.
                boolean b = FileUtils3.isNoNeedWatch(filePath, 1);
                if (!b) {
                    ++invalidFileCount;
                    return FileVisitResult.CONTINUE;
                }

                b = FileUtils3.isInAndroidDataWhitelist(filePath, 1);
                if (!b) {
                    ++invalidFileCount;
                    return FileVisitResult.CONTINUE;
                }

                b = FileUtils3.isIndexable(filePath, 1);
                if (!b) {
                    ++invalidFileCount;
                    return FileVisitResult.CONTINUE;
                }

                // Unlike the checks above, a true result excludes the file, as triggerIdle also
                // drops such paths.
                if (FileUtils3.isTextFileSearchable(filePath)) {
                    ++invalidFileCount;
                    return FileVisitResult.CONTINUE;
                }

                String lastModifiedTimeStr = AbstractContentHandler.getLastModifiedTime(filePath);
                Term pathTerm = new Term("_data", filePath);
                boolean isFileChange = isFileChanged(lastModifiedTimeStr, pathTerm);
                if (isFileChange) {
                    StoreContentSchema contentCrawler = new StoreContentSchema(context, filePath, crawlContent);
                    List<Attributes> attributes = contentCrawler.getAttributes(indexFields, false);
                    Document doc = indexManager.buildDocument(attributes);
                    indexManager.updateDocument(pathTerm, doc);
                    ++changeFileCount;
                } else {
                    ++unChangeFileCount;
                }

                return FileVisitResult.CONTINUE;
            }

            /**
             * Reports a change when no time was read or when the stored entry is missing,
             * duplicated or differs, e.g. stored "123" against current "456" is a change, while
             * "123" against "123" is not.
             */
            public boolean isFileChanged(String lastModifiedTimeStr, Term pathTerm) {
                if (lastModifiedTimeStr == null || lastModifiedTimeStr.isEmpty()) {
                    return true;
                }

                boolean isFileChange = false;

                ArrayList<Document> sources = searchDocuments(pathTerm);
                if (sources.size() > 1) {
                    DSLog.it("FileContentParser", "searchContentById more than one, so isFileChange true");
                    return true;
                } else if (sources.size() < 1) {
                    DSLog.it("FileContentParser", "searchContentById less than one, so isFileChange true");
                    return true;
                } else {
                    IndexableField lastModifiedField = sources.get(0).getField("lastModifiedTime");
                    if (lastModifiedField == null || !lastModifiedField.stringValue().equals(lastModifiedTimeStr)) {
                        isFileChange = true;
                    }
                }
                DSLog.it("FileContentParser", "search size is:%s, isFileChange:%s", sources.size(), isFileChange);
                return isFileChange;
            }

            /**
             * Runs an exact term query on the scan's reader, capped at
             * file.max.prefetch.cache.size hits (default 200).
             */
            public ArrayList<Document> searchDocuments(Term pathTerm) {
                ArrayList<Document> searchResults = new ArrayList<>();
                try {
                    IndexReader indexReader = indexManager.getIndexReader();
                    // A missing reader yields an empty list, which isFileChanged reads as a
                    // change, so each visited entry gets rebuilt.
                    if (indexReader == null) {
                        return searchResults;
                    }
                    int maxPrefetchCacheSize = ConfigCenter.loadConfigs()
                            .getInt("file.max.prefetch.cache.size", 200);
                    IndexSearcher searcher = new IndexSearcher(indexReader);
                    TopDocs topDocs = searcher.search(new TermQuery(pathTerm), maxPrefetchCacheSize);
                    for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                        Document document = searcher.doc(scoreDoc.doc);
                        searchResults.add(document);
                    }
                } catch (RuntimeException | IOException e) {
                    DSLog.et("FileContentParser", "searchContentById has RuntimeException, errMsg: %s", e.getMessage());
                }
                return searchResults;
            }

            /**
             * Logs only the entry's name; the failed entry is skipped and the walk goes on.
             */
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException ex) throws IOException {
                DSLog.it("FileContentParser", "visit file failed, skip substree. filepath:" + DeviceNameUtils.toLogString(String.valueOf(file.getFileName())));
                return FileVisitResult.SKIP_SUBTREE;
            }
        }
    }
}
