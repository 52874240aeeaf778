/*
 * Watches a caller-chosen set of directories, each with its own DirectoryFileObserver kept in
 * observerCache, and turns file changes in them into crawl requests to GlobalSearchManager.
 * startWatchingSet adds observers for new paths and, within a scan time limit, requests create
 * crawls for eligible files already present. stopWatchingSet removes observers and sends either
 * one operation-6 request per directory on uninstall or delete crawls for its files. Both set
 * operations run under lock, while stopWatchingUnder and onEvent do not take it.
 */
package unnamed;

import android.content.Context;
import android.os.FileObserver;

import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WhitelistFileObserver extends FileObserver {
    private final Context context;

    private final int eventMask;

    /**
     * Maps a directory path to its observer; startWatchingSet skips paths already present, so it
     * never adds a second observer for the same path.
     */
    private final ConcurrentHashMap<String, DirectoryFileObserver> observerCache =
                    new ConcurrentHashMap<>();

    /**
     * Serialises startWatchingSet and stopWatchingSet so that one set operation cannot interleave
     * with another.
     */
    private final Object lock = new Object();

    private WhitelistFileObserver(Context context, String path, int mask) {
        super(path, mask);
        this.context = context;
        this.eventMask = mask;
    }

    WhitelistFileObserver(Context context, String path) {
        // MODIFY | MOVED_FROM | MOVED_TO | CREATE | DELETE
        this(context, path, 962);
    }

    /**
     * Removes every cached observer whose key starts with path as a plain string prefix; path /a/b
     * matches keys /a/b and /a/b/c.
     */
    void stopWatchingUnder(String path) {
        if (observerCache.size() == 0) {
            return;
        }

        long startTimeMillis = System.currentTimeMillis();
        DSLog.it(
                        "WhitelistFileObserver",
                        "stopWatching starts, root: %s, number of cached observers: %s",
                        DeviceNameUtils.maskPath(path),
                        observerCache.size());

        for (Iterator<Map.Entry<String, DirectoryFileObserver>> iterator =
                        observerCache.entrySet().iterator();
                        iterator.hasNext(); ) {
            Map.Entry<String, DirectoryFileObserver> currEntry = iterator.next();
            String currentPath = currEntry.getKey();
            if (currentPath == null || !currentPath.startsWith(path)) {
                continue;
            }

            DirectoryFileObserver currObserver = currEntry.getValue();
            if (currObserver != null) {
                currObserver.stopWatching();
            }

            iterator.remove();
        }
        DSLog.it(
                        "WhitelistFileObserver",
                        "stopWatching ends, latency: %s ms, root: %s, number of cached observers: %s",
                        (System.currentTimeMillis() - startTimeMillis),
                        DeviceNameUtils.maskPath(path),
                        observerCache.size());
    }

    void startWatchingSet(Set<String> paths) {
        synchronized (lock) {
            DSLog.it(
                            "WhitelistFileObserver",
                            "startWatching begins, number of current observers: %s",
                            observerCache.size());
            long startTime = System.currentTimeMillis();
            for (String path : paths) {
                if (observerCache.containsKey(path)) {
                    continue;
                }
                // create a file monitor instance and
                // add the mapping relationship of monitor and path to the map
                DirectoryFileObserver dirFileObserver =
                                new DirectoryFileObserver(this, path, eventMask);
                observerCache.put(path, dirFileObserver);

                // start listening
                dirFileObserver.startWatching();

                // The observer is already running, so the path that hits the time limit stays
                // watched while the paths after it in the set are not added.
                if (FileUtils3.isScanTimeout(startTime)) {
                    DSLog.et(
                                    "WhitelistFileObserver",
                                    "Run out of scan time, startTime: %s, endTime: %s",
                                    startTime,
                                    System.currentTimeMillis());
                    break;
                }
                // During idle indexing with the app switch on, or while a task runs, the directory
                // is still watched but its existing files are not sent for crawling.
                int userId = UserUtils.getCurrentUserId();
                if ((SearchSwitchManager.getInstance().isIdleIndexing()
                                && SearchSwitchManager.getInstance().isAppSwitchOn(userId))
                                || SearchSwitchManager.getInstance().isTaskRunning()) {
                    DSLog.it(
                                    "WhitelistFileObserver",
                                    "it's migrating or upgrading index now, not build index again");
                    continue;
                }

                List<File> files = FileUtils3.listDirFiles(path);
                if (CollectionUtils2.isEmpty(files)) {
                    continue;
                }

                // Only regular, non-hidden files directly inside the directory count;
                // subdirectories are not listed.
                for (File file : files) {
                    // if it is not a file or the file is hidden, ignore it.
                    if (!file.isFile() || FileUtils3.isHiddenFile(file)) {
                        continue;
                    }
                    String filePath = file.getPath();
                    // Eligible files go out as operation 0, the code onEvent uses for create and
                    // moved-to.
                    if (FileUtils3.isIndexable(filePath, 0)
                                    && FileUtils3.isInAndroidDataWhitelist(filePath, 0)) {
                        sendFileEvent(filePath, 0);
                    }
                    // This break ends only the current directory's files; the outer loop then
                    // stops at its timeout check after starting the next new path's observer.
                    if (FileUtils3.isScanTimeout(startTime)) {
                        DSLog.et(
                                        "WhitelistFileObserver",
                                        "Run out of scan time, startTime: %s, endTime: %s",
                                        startTime,
                                        System.currentTimeMillis());
                        break;
                    }
                }
            }
            DSLog.it(
                            "WhitelistFileObserver",
                            "startWatching ends, number of current observers: %s, latency: %s ms",
                            observerCache.size(),
                            System.currentTimeMillis() - startTime);
        }
    }

    /**
     * On uninstall each directory yields one operation-6 request for the directory path itself;
     * otherwise each eligible file directly inside it goes out as operation 2, the code onEvent
     * uses for delete. Paths with no cached observer are processed all the same.
     */
    void stopWatchingSet(Set<String> paths, boolean isUninstall) {
        synchronized (lock) {
            // An empty cache returns before any request is sent, even for paths that would
            // otherwise be reported.
            if (observerCache.isEmpty()) {
                return;
            }

            for (String path : paths) {
                DirectoryFileObserver currObserver = observerCache.remove(path);
                if (currObserver != null) {
                    currObserver.stopWatching();
                }
                if (isUninstall) {
                    sendFileEvent(path, 6);
                    continue;
                }
                List<File> files = FileUtils3.listDirFiles(path);
                if (CollectionUtils2.isEmpty(files)) {
                    continue;
                }

                for (File file : files) {
                    String filePath = file.getPath();
                    if (isWatchablePath(filePath)) {
                        sendFileEvent(filePath, 2);
                    }
                }
            }
        }
    }

    /**
     * Checks files, not directories: not hidden, indexable and in the Android data whitelist.
     */
    private boolean isWatchablePath(String path) {
        File file = new File(path);
        return !FileUtils3.isHiddenFile(file)
                        && FileUtils3.isIndexable(path, 0)
                        && FileUtils3.isInAndroidDataWhitelist(path, 0);
    }

    @Override
    public void onEvent(int event, String path) {
        // All cases share the same eligibility check and differ only in the operation code: 1 for
        // modify, 2 for moved-from and delete, 0 for moved-to and create; any other event value is
        // ignored.
        switch (event) {
            case FileObserver.MODIFY:
                if (isWatchablePath(path)) {
                    sendFileEvent(path, 1);
                }
                break;
            case FileObserver.MOVED_FROM:
            case FileObserver.DELETE:
                if (isWatchablePath(path)) {
                    sendFileEvent(path, 2);
                }
                break;
            case FileObserver.MOVED_TO:
            case FileObserver.CREATE:
                if (isWatchablePath(path)) {
                    sendFileEvent(path, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends every request as a "file" crawl with the flag true; no empty-path check is made here.
     */
    private void sendFileEvent(String filePath, int type) {
        GlobalSearchManager.getInstance(context)
                        .executeFileCrawlByPath("file", filePath, true, type);
    }
}
