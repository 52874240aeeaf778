/*
 * Watches a directory tree by attaching one DirectoryFileObserver per directory, all kept in
 * observerCache keyed by path, and hands file changes to GlobalSearchManager as crawl requests
 * with an operation code. startWatching clears the cache and runs a breadth-first walk from the
 * root, bounded by a depth limit and a configured cap on cached observers. Each walk ends with
 * updateWatchingAdaptively, which prunes deep entries and adds directories listed in the
 * DirectoryPriorityInfo table. Child observers route their events back into onEvent, where file
 * events trigger crawls and directory events grow or shrink the watched tree.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.FileObserver;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.DirectoryPriorityInfo;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class RecursiveFileObserver extends FileObserver {
    /**
     * Root of the tree; startWatching always restarts the walk from here.
     */
    private final String rootPath;

    private final Context context;

    /**
     * Passed on to every child observer, so each directory reports the same event kinds the root
     * was built with.
     */
    private final int eventMask;

    /**
     * Set true when a walk starts and false by onMediaUnmounted; the walk's per-file loop reads it
     * to stop early.
     */
    private boolean scanning;

    /**
     * Maps a directory path to its observer; each place that replaces or removes an entry also
     * stops the displaced observer.
     */
    private final ConcurrentHashMap<String, DirectoryFileObserver> observerCache =
                    new ConcurrentHashMap<String, DirectoryFileObserver>();

    private RecursiveFileObserver(Context context, String path, int mask) {
        super(path, mask);
        this.context = context;
        this.rootPath = path;
        this.eventMask = mask;
    }

    RecursiveFileObserver(Context context, String path) {
        // MODIFY | MOVED_FROM | MOVED_TO | CREATE | DELETE
        this(context, path, 962);
    }

    @Override
    public void startWatching() {
        // Stops and forgets the observers of a previous start, so a restart rebuilds the tree
        // instead of layering new observers over old ones.
        if (observerCache.size() > 0) {
            DSLog.it("RecursiveFileObserver", " clear fileObserver cache");
            clearObserverCache();
        }
        // With isCrawl false the walk is not cut short by the scan timeout, files are crawled only
        // when needScan allows, and per-file crawls still stop once the time has passed.
        watchRecursively(rootPath, false);
    }

    /**
     * Breadth-first walk that starts an observer on each watchable directory inside the depth
     * limit and cap and may request crawls of eligible files; isCrawl is true for walks started
     * from onEvent and false from startWatching.
     */
    private void watchRecursively(String path, boolean isCrawl) {
        // The cap is read from config on every walk, with 10000 passed as the default; a cache
        // already at the cap makes the walk return at once.
        int maxCache = ConfigManager.loadConfigs().getInt("max.cached.observers.v2", 10000);
        if (observerCache.size() >= maxCache) {
            DSLog.et(
                            "RecursiveFileObserver",
                            "over max cached items, number of cached observers: %s",
                            observerCache.size());
            return;
        }

        boolean isPrimaryStorage = FileUtils3.isPrimaryStorage(path);
        // needScan can be true only off primary storage, and there only when no task is running
        // and either idle indexing or the user's app switch is off; idle indexing off with no task
        // running gives true, idle indexing and the switch both on gives false.
        boolean needScan;
        if (!isPrimaryStorage) {
            int userId = UserUtils.getCurrentUserId();
            needScan = (!SearchSwitchManager.getInstance().isIdleIndexing()
                            || !SearchSwitchManager.getInstance().isAppSwitchOn(userId))
                            && !SearchSwitchManager.getInstance().isTaskRunning();
        } else {
            needScan = false;
        }

        // FIFO order makes the walk breadth-first, so shallower directories get observers first
        // when the cap is reached partway through.
        Queue<String> pathQueue = new LinkedBlockingQueue<>();
        pathQueue.add(path);
        int depth = FileUtils3.getMaxObserveDepth(isPrimaryStorage, 0);
        scanning = true;
        DSLog.it(
                        "RecursiveFileObserver",
                        "start scan " + this.toString() + " rootPath:"
                                        + DeviceNameUtils.maskPath(path));

        long startTime = System.currentTimeMillis();
        while (!pathQueue.isEmpty()) {
            String currentPath = pathQueue.poll();

            // An empty entry ends the whole walk, not just this iteration.
            if (TextUtils.isEmpty(currentPath)) {
                break;
            }

            // A skipped directory is not listed, so nothing below it is queued; with a depth of 5,
            // a path for which countPathSeparators returns 5 or more is neither watched nor
            // descended into.
            if (FileUtils3.countPathSeparators(currentPath, 0) >= depth
                            || !isWatchablePath(currentPath)
                            || observerCache.size() >= maxCache) {
                continue;
            }

            DirectoryFileObserver files =
                            new DirectoryFileObserver(this, currentPath, eventMask);
            // Replacing a cached observer for the same path and stopping the old one keeps one
            // observer per directory when a subtree is walked again after a directory event.
            DirectoryFileObserver oldFiles = observerCache.put(currentPath, files);
            if (oldFiles != null) {
                oldFiles.stopWatching();
            }
            files.startWatching();

            // Only event-driven walks are time-bounded; the check follows startWatching, so the
            // directory that hits the limit is watched but not listed.
            if (isCrawl && FileUtils3.isScanTimeout(startTime)) {
                DSLog.et(
                                "RecursiveFileObserver",
                                "Run out of scan time, startTime: %s, endTime: %s",
                                startTime,
                                System.currentTimeMillis());
                break;
            }

            // check the directory eligibility and index the directory itself
            File directory = new File(currentPath);
            // In event-driven walks the directory itself is sent as an operation-1 crawl when it
            // is not hidden and FileUtils3.isExcludedPath returns true for it.
            if (isCrawl
                            && !FileUtils3.isHiddenFile(directory)
                            && FileUtils3.isExcludedPath(currentPath)) {
                startCrawl(currentPath, 1);
            }
            List<File> files1 = FileUtils3.listDirFiles(currentPath);
            if (CollectionUtils2.isEmpty(files1)) {
                continue;
            }

            // Subdirectories are queued without further checks here; the depth, watchability and
            // cap test runs when each one is polled.
            for (File file : files1) {
                // if the file is hidden, ignore it.
                if (FileUtils3.isHiddenFile(file)) {
                    continue;
                }
                String nextPath = file.getPath();
                if (file.isDirectory()) {
                    pathQueue.add(nextPath);
                } else if (FileUtils3.isInAndroidDataWhitelist(nextPath, 0)
                                && FileUtils3.isIndexable(nextPath, 0)
                                && (needScan || isCrawl)
                                && !FileUtils3.isScanTimeout(startTime)) {
                    // A file becomes an operation-1 crawl only when it is whitelisted, indexable,
                    // allowed by needScan or isCrawl, and the scan time has not run out.
                    startCrawl(nextPath, 1);
                }
                // This break leaves only the current directory's file loop. The outer loop keeps
                // polling; a timed-out event walk stops at its next timeout check, after one more
                // observer starts, while a cleared scanning flag does not stop it.
                if ((isCrawl && FileUtils3.isScanTimeout(startTime)) || !scanning) {
                    DSLog.et(
                                    "RecursiveFileObserver",
                                    "Run out of scan time, startTime: %s, endTime: %s",
                                    startTime,
                                    System.currentTimeMillis());
                    break;
                }
            }
        }
        DSLog.it(
                        "RecursiveFileObserver",
                        "start watching recursively, rootPath: %s, addIndex: %s, number of cached observers: %s, latency: %s ms",
                        DeviceNameUtils.maskPath(path),
                        isCrawl,
                        observerCache.size(),
                        System.currentTimeMillis() - startTime);
        // Every walk, even one for a subtree, ends with a priority pass whose isFromStart is true,
        // so all priority rows are considered, not only those under path.
        updateWatchingAdaptively(true, path, startTime, maxCache, depth);
    }

    /**
     * stop watching the path under the dir and its sub-dirs, and clear the observer from the cache
     *
     * @param path the root dir contains all files need to stop watching
     */
    private void stopWatchingUnder(String path) {
        // Stops and removes the cached observer for the given path and every observer under it;
        // "/a/b" does not match "/a/bc".
        if (observerCache.size() == 0) {
            return;
        }
        long startTimeMillis = System.currentTimeMillis();
        DSLog.it(
                        "RecursiveFileObserver",
                        "stopWatching starts, root: %s, number of cached observers: %s",
                        DeviceNameUtils.maskPath(path),
                        observerCache.size());
        for (Iterator<Map.Entry<String, DirectoryFileObserver>> iterator =
                        observerCache.entrySet().iterator();
                        iterator.hasNext(); ) {
            Map.Entry<String, DirectoryFileObserver> currEntry = iterator.next();
            String currentPath = currEntry.getKey();
            // A path that already ends in a separator is used unchanged as the prefix; otherwise
            // one is appended before the startsWith test.
            if (currentPath == null
                            || (!currentPath.equals(path)
                                            && !currentPath.startsWith(
                                                            path.endsWith(File.separator) ? path : path + File.separator))) {
                continue;
            }
            DirectoryFileObserver currObserver = currEntry.getValue();
            if (currObserver != null) {
                currObserver.stopWatching();
            }
            iterator.remove();
        }
        DSLog.it(
                        "RecursiveFileObserver",
                        "stopWatching ends, latency: %s ms, root: %s, number of cached observers: %s",
                        (System.currentTimeMillis() - startTimeMillis),
                        DeviceNameUtils.maskPath(path),
                        observerCache.size());
    }

    /**
     * Used by startWatching before a fresh walk: stops each cached observer, then empties the map
     * in a single call.
     */
    private void clearObserverCache() {
        if (observerCache.size() == 0) {
            DSLog.it("RecursiveFileObserver", "mFileObserverCache is empty");
            return;
        }
        long startTime = System.currentTimeMillis();
        DSLog.it(
                        "RecursiveFileObserver",
                        "clearFileObserverCache starts, number of cached observers: %s",
                        observerCache.size());
        for (Map.Entry<String, DirectoryFileObserver> currEntry : observerCache.entrySet()) {
            DirectoryFileObserver currObserver = currEntry.getValue();
            if (currObserver != null) {
                currObserver.stopWatching();
            }
        }
        observerCache.clear();
        DSLog.it(
                        "RecursiveFileObserver",
                        "clearFileObserverCache ends, latency: %s ms, number of cached observers: %s",
                        (System.currentTimeMillis() - startTime),
                        observerCache.size());
    }

    /**
     * Reruns only the prune and priority pass, with isFromStart false, so priority rows outside
     * path are ignored and the pass stops when isAllowBuildIndex(true) is false; the depth limit
     * follows the storage type of path.
     */
    public void updateWatching(String path) {
        long startTime = System.currentTimeMillis();
        DSLog.it(
                        "RecursiveFileObserver",
                        "update watching adaptively start, root: %s, number of cached observers: %s",
                        DeviceNameUtils.maskPath(path),
                        observerCache.size());
        int maxCached =
                        ConfigManager.loadConfigs()
                                        .getInt(
                                                        "max.cached.observers.v2",
                                                        10000);
        int depth =
                        FileUtils3.getMaxObserveDepth(FileUtils3.isPrimaryStorage(path), 0);
        updateWatchingAdaptively(false, path, startTime, maxCached, depth);
    }

    /**
     * Prunes cached observers that reach maxDirDepth, then starts observers for directories from
     * the DirectoryPriorityInfo table until the cache holds maxCached entries; these directories
     * bypass the depth test.
     */
    private void updateWatchingAdaptively(
                    boolean isFromStart, String path, long start, int maxCached, int maxDirDepth) {
        // Priority directories added by an earlier pass can sit at or beyond this depth because
        // they bypass the depth test; the query below may add them back.
        for (Iterator<String> iterator = observerCache.keySet().iterator();
                        iterator.hasNext(); ) {
            String key = iterator.next();
            int depth = FileUtils3.countPathSeparators(key, 0);
            if (depth < maxDirDepth) {
                continue;
            }
            DirectoryFileObserver item = observerCache.get(key);
            if (item != null) {
                item.stopWatching();
            }
            iterator.remove();
        }
        Cursor cursor = null;
        try {
            QueryBuilder builder =
                            new QueryBuilder(DirectoryPriorityInfo.class.getSimpleName());
            cursor =
                            DatabaseProxy.getInstance()
                                            .queryCursor(builder, DirectoryPriorityInfo.class);
            if (cursor != null) {
                int size = cursor.getCount();
                if (size > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < size; i++) {
                        // Checked before each row, so the pass stops as soon as the cap is reached
                        // and the remaining rows are not watched.
                        if (observerCache.size() >= maxCached) {
                            DSLog.et(
                                            "RecursiveFileObserver",
                                            "updateWatchingAdaptively is stopped. isFromStart: " + isFromStart);
                            break;
                        }
                        // Only calls through updateWatching face this switch check; a pass that
                        // follows a walk runs until the rows or the cap run out.
                        if (!isFromStart
                                        && !SearchSwitchManager.getInstance().isAllowBuildIndex(true)) {
                            DSLog.et(
                                            "RecursiveFileObserver",
                                            "updateWatchingAdaptively is aborted");
                            break;
                        }
                        // The column lookup gives the same index for every row, so a missing
                        // column makes every iteration skip.
                        int columnIndex = cursor.getColumnIndex("directory");
                        if (columnIndex == -1) {
                            continue;
                        }

                        String priorityPath = cursor.getString(columnIndex);
                        // With isFromStart true every non-empty directory is watched; otherwise it
                        // must start with path, so for path /sdcard/A the row /sdcard/A/x
                        // qualifies.
                        if (!TextUtils.isEmpty(priorityPath)
                                        && (isFromStart || priorityPath.startsWith(path))) {
                            DirectoryFileObserver fileObserverNew =
                                            new DirectoryFileObserver(
                                                            this, priorityPath, eventMask);
                            DSLog.et(
                                            "RecursiveFileObserver",
                                            "updateWatchingAdaptively directory:"
                                                            + DeviceNameUtils.maskPath(priorityPath));
                            // put replaces any observer already cached for this path; the old
                            // one is stopped before the new one starts.
                            DirectoryFileObserver fileObserverOld =
                                            observerCache.put(priorityPath, fileObserverNew);
                            if (fileObserverOld != null) {
                                fileObserverOld.stopWatching();
                            }
                            fileObserverNew.startWatching();
                            cursor.moveToNext();
                            continue;
                        }
                        DSLog.et(
                                        "RecursiveFileObserver",
                                        "updateWatchingAdaptively directory is empty or not start with rootPath. isFromStart: "
                                                        + isFromStart);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            // Runs after a throw as well, so the cursor is closed on every way out of the query
            // block.
            if (cursor != null) {
                cursor.close();
            }
        }
        DSLog.it(
                        "RecursiveFileObserver",
                        "update watching adaptively end, root: %s, number of current observers: %s, latency: %s ms",
                        DeviceNameUtils.maskPath(path),
                        observerCache.size(),
                        System.currentTimeMillis() - start);
    }

    /**
     * Clearing scanning makes a running walk leave its current file loop; all child observers are
     * then stopped and dropped, while the root observer's own watch state is not touched here.
     */
    public void onMediaUnmounted() {
        scanning = false;
        for (DirectoryFileObserver cachedObserver : observerCache.values()) {
            cachedObserver.stopWatching();
        }
        observerCache.clear();
        DSLog.it("RecursiveFileObserver", "media unmounted, stop update " + this.toString());
    }

    /**
     * Accepts only an existing directory that is not hidden and for which FileUtils3.isNoNeedWatch
     * returns true; anything else is logged and rejected.
     */
    private boolean isWatchablePath(String path) {
        File file = new File(path);
        if (file.isDirectory()
                        && !FileUtils3.isHiddenFile(file)
                        && FileUtils3.isNoNeedWatch(path, 0)) {
            return true;
        } else {
            DSLog.it("RecursiveFileObserver", "path not valid, cannot be watched");
        }

        return false;
    }

    /**
     * Applied to file create, move and delete events; requires not hidden, indexable and
     * whitelisted.
     */
    private boolean isFileEligible(String filePath) {
        File file = new File(filePath);
        return !FileUtils3.isHiddenFile(file)
                        && FileUtils3.isIndexable(filePath, 0)
                        && FileUtils3.isInAndroidDataWhitelist(filePath, 0);
    }

    /**
     * Applied to MODIFY events; differs from isFileEligible by calling isIndexableFile with true
     * instead of isIndexable.
     */
    private boolean isDirEligible(String directory) {
        File file = new File(directory);
        return !FileUtils3.isHiddenFile(file)
                        && FileUtils3.isIndexableFile(directory, 0, true)
                        && FileUtils3.isInAndroidDataWhitelist(directory, 0);
    }

    @Override
    public void onEvent(int event, String path) {
        // Paths arrive from child observers already made absolute. File events map to crawl
        // operation 1 for modify, 2 for moved-from or delete and 0 for moved-to or create.
        switch (event) {
            case FileObserver.MODIFY:
                if (isDirEligible(path)) {
                    startCrawl(path, 1);
                }
                break;
            case FileObserver.MOVED_FROM:
            case FileObserver.DELETE:
                if (isFileEligible(path)) {
                    startCrawl(path, 2);
                }
                break;
            case FileObserver.MOVED_TO:
            case FileObserver.CREATE:
                if (isFileEligible(path)) {
                    startCrawl(path, 0);
                }
                break;
            // directory events (IN_ISDIR 0x40000000) with CLOSE_NOWRITE, MOVED_TO, CREATE
            case 1073741840:
            case 1073741952:
            case 1073742080: {
                // A new or moved-in directory starts an event-driven walk only when it is under
                // the depth limit, watchable and the cache has room; watchRecursively repeats
                // these checks for every directory it visits.
                int maxDepth = FileUtils3.getMaxObserveDepth(FileUtils3.isPrimaryStorage(path), 0);
                int maxCached = ConfigManager.loadConfigs().getInt("max.cached.observers.v2", 10000);
                if (FileUtils3.countPathSeparators(path, 0) < maxDepth
                                && isWatchablePath(path)
                                && observerCache.size() < maxCached) {
                    watchRecursively(path, true);
                }
                break;
            }
            // directory events (IN_ISDIR 0x40000000) with MOVED_FROM, DELETE
            case 1073741888:
            case 1073742336:
                // A vanished directory is crawled with operation 6 when it is not hidden and
                // isNoNeedWatch allows it, and then every observer at or under it is stopped; if
                // the path still exists, its subtree is walked again as an event-driven walk.
                if (!FileUtils3.fileExists(path)) {
                    if (!FileUtils3.isHiddenPath(path) && FileUtils3.isNoNeedWatch(path, 0)) {
                        startCrawl(path, 6);
                    }
                    stopWatchingUnder(path);
                } else {
                    watchRecursively(path, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logs every request first; empty paths are then dropped, and the rest go to
     * GlobalSearchManager as a "file" crawl with the given operation code and the flag true.
     */
    private void startCrawl(String data, int type) {
        DSLog.it(
                        "RecursiveFileObserver",
                        "startCrawlFile path:" + DeviceNameUtils.maskPath(data) + " op:" + type);
        if (TextUtils.isEmpty(data)) {
            DSLog.it(
                            "RecursiveFileObserver",
                            "path is empty, no need to be crawl,op:" + type);
            return;
        }
        GlobalSearchManager.getInstance(context)
                        .executeFileCrawlByPath("file", data, true, type);
    }
}
