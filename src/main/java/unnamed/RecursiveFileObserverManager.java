/*
 * Keeps one RecursiveFileObserver and one WhitelistFileObserver per root path, each created lazily
 * on first use and kept in a map inside the singleton. Mount handlers call the start methods for a
 * root and the matching stop methods on unmount. Whitelisted directories are persisted per caller
 * key in the "file_observer_whitelist" SharedPreferences file. addWhitelistDirs and
 * removeWhitelistDirs validate the requested paths, update that store, and then, on a pool thread,
 * group the paths by mount root and start or stop watching them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class RecursiveFileObserverManager {

    /**
     * Keyed by root path and filled only by getObserver; no method removes entries, so stopping a
     * root leaves its observer in place. Access is not synchronized.
     */
    private final HashMap<String, RecursiveFileObserver> observers = new HashMap();

    /**
     * Guarded by its own monitor because the pool threads started by addWhitelistDirs and
     * removeWhitelistDirs reach it as well as the callers' threads.
     */
    private final HashMap<String, WhitelistFileObserver> whitelistObservers = new HashMap();

    /**
     * Taken once when the singleton is built; used to construct observers and to open the
     * whitelist preferences.
     */
    private final Context context = ServiceHolder.getContext();

    public static RecursiveFileObserverManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Starting a root that has no observer yet registers a new one through getObserver.
     */
    public void startObserving(String root) {
        RecursiveFileObserver fileObserver = getObserver(root);
        fileObserver.startWatching();
    }

    /**
     * Stopping an unknown root still creates and stores an observer before onMediaUnmounted is
     * called on it.
     */
    public void stopObserving(String root) {
        RecursiveFileObserver fileObserver = getObserver(root);
        fileObserver.onMediaUnmounted();
    }

    /**
     * Calls updateWatching on every registered root; no map entry is removed.
     */
    public void stopAllObservers() {
        Iterator<String> iterator = observers.keySet().iterator();
        while (iterator.hasNext()) {
            refreshObserver(iterator.next());
        }
    }

    /**
     * Restarts only observers already in the map; roots never started are not discovered here.
     */
    public void startAllObservers() {
        for (RecursiveFileObserver observer : observers.values()) {
            observer.startWatching();
        }
    }

    private void refreshObserver(String root) {
        RecursiveFileObserver fileObserver = getObserver(root);
        fileObserver.updateWatching(root);
    }

    private RecursiveFileObserver getObserver(String root) {
        RecursiveFileObserver observer = observers.get(root);
        if (observer == null) {
            observer = new RecursiveFileObserver(context, root);
            observers.put(root, observer);
        }
        return observer;
    }

    /**
     * Keeps only whitelist entries that resolve to an existing file whose path starts with root.
     * For example, with root "/mnt/media_rw/ABCD" an entry under "/data/media/0" is dropped.
     */
    public void startRootObserver(String root) {
        Set<String> whitelist = FileUtils3.getAndroidDataWhitelistPaths();
        Set<String> validSet = new HashSet();
        for (String path : whitelist) {
            File file = FileUtils3.resolveFile(path);
            if (file != null && file.exists()) {
                String filePath = file.getPath();
                if (filePath.startsWith(root)) {
                    validSet.add(filePath);
                }
            }
        }
        // When no entry matches, no whitelist observer is created for the root.
        if (!validSet.isEmpty()) {
            WhitelistFileObserver observer = getWhitelistObserver(root);
            DSLog.it("FileObserverCache", "start white list file observer, root path: %s", new Object[]{root});
            observer.startWatchingSet(validSet);
        }
    }

    /**
     * Uses the same filter as startRootObserver but stops each matching path on its own through
     * stopWatchingUnder.
     */
    public void stopRootObserver(String root) {
        Set<String> whitelist = FileUtils3.getAndroidDataWhitelistPaths();
        Set<String> validSet = new HashSet();
        for (String path : whitelist) {
            File file = FileUtils3.resolveFile(path);
            if (file != null && file.exists()) {
                String filePath = file.getPath();
                if (filePath.startsWith(root)) {
                    validSet.add(filePath);
                }
            }
        }
        if (!validSet.isEmpty()) {
            WhitelistFileObserver observer = getWhitelistObserver(root);
            DSLog.it("FileObserverCache", "stop white list file observer root path " + root);
            validSet.forEach((Consumer<? super String>) observer::stopWatchingUnder);
        }
    }

    /**
     * Filters the persisted whitelist for the given key rather than the Android-data list, using
     * the same existence and prefix rules.
     */
    public void addRootWhitelist(String process, String root) {
        Set<String> whitelist = getWhitelist(process);
        Set<String> validSet = new HashSet();
        for (String path : whitelist) {
            File file = FileUtils3.resolveFile(path);
            if (file != null && file.exists()) {
                String filePath = file.getPath();
                if (filePath.startsWith(root)) {
                    validSet.add(filePath);
                }
            }
        }
        if (!validSet.isEmpty()) {
            WhitelistFileObserver observer = getWhitelistObserver(root);
            DSLog.it("FileObserverCache", "start white list file observer root path " + root);
            observer.startWatchingSet(validSet);
        }
    }

    /**
     * Unlike addRootWhitelist, this does not require the file to exist, so resolved paths still
     * match after their files are gone. Passing true to stopWatchingSet matches the "all
     * directories" case in removeWhitelistDirs.
     */
    public void removeRootWhitelist(String process, String root) {
        Set<String> whitelist = getWhitelist(process);
        Set<String> validSet = new HashSet();
        for (String path : whitelist) {
            File file = FileUtils3.resolveFile(path);
            if (file != null) {
                String filePath = file.getPath();
                if (filePath.startsWith(root)) {
                    validSet.add(filePath);
                }
            }
        }
        if (!validSet.isEmpty()) {
            WhitelistFileObserver observer = getWhitelistObserver(root);
            DSLog.it("FileObserverCache", "stop white list file observer root path " + root);
            observer.stopWatchingSet(validSet, true);
        }
    }

    /**
     * The lookup and the insert happen under one lock, so concurrent callers for the same root
     * share a single observer.
     */
    private WhitelistFileObserver getWhitelistObserver(String root) {
        WhitelistFileObserver observer;
        synchronized (whitelistObservers) {
            observer = whitelistObservers.get(root);
            if (observer == null) {
                observer = new WhitelistFileObserver(context, root);
                whitelistObservers.put(root, observer);
            }
        }
        return observer;
    }

    /**
     * Returns the requested paths that were not applied: the rejected ones when the save succeeds
     * or nothing new is left, or all of dirs if the commit fails. For example, for [a valid new
     * dir, a missing path], only the missing path is returned and the valid dir is saved and
     * watched.
     */
    public List<String> addWhitelistDirs(String process, List<String> dirs) {
        Pair<List<String>, Set<String>> pair = partitionPaths(dirs);
        List<String> failedList = pair.first;
        Set<String> validSet = pair.second;
        // Both sets hold converted paths, so directories that are already saved are dropped and a
        // repeated add changes nothing.
        validSet.removeAll(getWhitelist(process));
        if (validSet.isEmpty()) {
            DSLog.it("FileObserverCache", "valid directory set is empty, failed list " + failedList);
            return failedList;
        }
        Collection<String> saveFailedList = saveWhitelist(process, validSet);
        if (saveFailedList.isEmpty()) {
            // Each call runs the watch setup on a new cached pool, so this method returns before
            // the observers have started.
            Executors.newCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, Set<String>> mountsPoint2Whitelist = groupByMountRoot(validSet);
                    for (Map.Entry<String, Set<String>> entry : mountsPoint2Whitelist.entrySet()) {
                        getWhitelistObserver(entry.getKey()).startWatchingSet(entry.getValue());
                    }
                }
            });
            return failedList;
        }
        return dirs;
    }

    /**
     * Unlike addWhitelistDirs, this returns all of dirs when none of the valid paths are in the
     * saved whitelist.
     */
    public List<String> removeWhitelistDirs(String process, List<String> dirs) {
        Pair<List<String>, Set<String>> pair = partitionPaths(dirs);
        List<String> failedList = pair.first;
        Set<String> validSet = pair.second;
        Set<String> whitelist = getWhitelist(process);
        validSet.retainAll(whitelist);
        if (validSet.isEmpty()) {
            DSLog.it("FileObserverCache", "valid directory is empty, failed list " + failedList);
            return dirs;
        }
        Collection<String> saveFailedList = deleteWhitelist(process, validSet);
        if (saveFailedList.isEmpty()) {
            // The whitelist was read before deleteWhitelist ran, so this is true only when the
            // request removes every saved entry for the key. For example, saved {x,y} and removing
            // {x,y} gives true, while removing {x} gives false.
            final boolean isAllDirs = validSet.size() == whitelist.size() && validSet.containsAll(whitelist);
            Executors.newCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, Set<String>> mountsPoint2Whitelist = groupByMountRoot(validSet);
                    for (Map.Entry<String, Set<String>> entry : mountsPoint2Whitelist.entrySet()) {
                        getWhitelistObserver(entry.getKey()).stopWatchingSet(entry.getValue(), isAllDirs);
                    }
                }
            });
            return failedList;
        }
        return dirs;
    }

    /**
     * Merges the new values into a fresh copy of the saved set and commits synchronously. It
     * returns an empty set on success, or the input values on failure so the caller can report
     * them.
     */
    private Collection<String> saveWhitelist(String process, Collection<String> directoryValues) {
        Set<String> newSet = new HashSet<>(directoryValues);
        SharedPreferences preferences = context.getSharedPreferences("file_observer_whitelist",
                Context.MODE_MULTI_PROCESS);
        Set<String> savedPaths = preferences.getStringSet(process, Collections.emptySet());
        newSet.addAll(savedPaths);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(process, newSet);
        if (editor.commit()) {
            return Collections.emptySet();
        }
        DSLog.et("FileObserverCache", "add file observer directories failed");
        return directoryValues;
    }

    private Collection<String> deleteWhitelist(String process, Collection<String> directoryValues) {
        // The literal 4 is Context.MODE_MULTI_PROCESS, the same mode and file that saveWhitelist
        // uses.
        SharedPreferences preferences = context.getSharedPreferences("file_observer_whitelist", 4);
        Set<String> savedSet = preferences.getStringSet(process, Collections.emptySet());
        // Works on a copy because Android forbids modifying the set returned by getStringSet.
        Set<String> newSet = new HashSet<>(savedSet);
        newSet.removeAll(directoryValues);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(process, newSet);
        if (editor.commit()) {
            return Collections.emptySet();
        }
        DSLog.et("FileObserverCache", "delete file observer directories failed");
        return directoryValues;
    }

    /**
     * Returns the stored set itself, or an empty set when the key is absent; callers only read it.
     */
    private Set<String> getWhitelist(String process) {
        SharedPreferences preferences = context.getSharedPreferences("file_observer_whitelist", 4);
        return preferences.getStringSet(process, Collections.emptySet());
    }

    /**
     * Splits the requested paths into rejected entries, kept as given, and accepted directories,
     * which are converted with toMediaRwPath. A path is accepted only if it exists, resolves under
     * "/storage/", and is a readable, non-hidden directory with at least baseCount path
     * separators.
     */
    private static Pair<List<String>, Set<String>> partitionPaths(Collection<String> dirs) {
        List<String> abnormalList = new ArrayList<>(dirs.size());
        Set<String> normalSet = new HashSet<>(dirs.size());
        int baseCount = FileUtils3.getMaxObserveDepth(true, 0);
        for (String path : dirs) {
            File file = FileUtils3.resolveFile(path);
            if (file == null || !file.exists()) {
                abnormalList.add(path);
            } else {
                String rawPath = file.getPath();
                if (!rawPath.startsWith("/storage/")) {
                    abnormalList.add(path);
                } else if (file.isDirectory() && file.canRead() && !FileUtils3.isHiddenFile(file) && FileUtils3.countPathSeparators(rawPath, 0) >= baseCount) {
                    normalSet.add(rawPath);
                } else {
                    abnormalList.add(path);
                }
            }
        }
        // Conversion happens after filtering, so the prefix and depth checks see the "/storage/"
        // form, and any duplicates collapse into the set.
        Set<String> unifiedPaths = new HashSet<>(normalSet.size());
        for (String path : normalSet) {
            unifiedPaths.add(FileUtils3.toMediaRwPath(path));
        }
        return Pair.create(abnormalList, unifiedPaths);
    }

    /**
     * The mount root ends at the first separator after the prefix: "/data/media/" is 12 characters
     * long, so "/data/media/0/DCIM" groups under "/data/media/0". "/mnt/media_rw/" is 14
     * characters long, so "/mnt/media_rw/ABCD/Music" groups under "/mnt/media_rw/ABCD". Paths with
     * any other prefix are dropped.
     */
    private static Map<String, Set<String>> groupByMountRoot(Collection<String> rawPaths) {
        Map<String, Set<String>> result = new HashMap<>(2);
        for (String rawPath : rawPaths) {
            if (rawPath.startsWith("/data/media/")) {
                int oldPrefix = rawPath.indexOf(File.separator, 12);
                // A path that is exactly a mount root, such as "/data/media/0", has no later
                // separator and is skipped.
                if (oldPrefix < 0) {
                    continue;
                }
                String mountRoot = rawPath.substring(0, oldPrefix);
                Set<String> pathSet = result.get(mountRoot);
                if (pathSet == null) {
                    pathSet = new HashSet<>();
                    pathSet.add(rawPath);
                    result.put(mountRoot, pathSet);
                } else {
                    pathSet.add(rawPath);
                }
            } else if (rawPath.startsWith("/mnt/media_rw/")) {
                int oldPrefix = rawPath.indexOf(File.separator, 14);
                if (oldPrefix < 0) {
                    continue;
                }
                String mountRoot = rawPath.substring(0, oldPrefix);
                Set<String> pathSet = result.get(mountRoot);
                if (pathSet == null) {
                    pathSet = new HashSet<>();
                    pathSet.add(rawPath);
                    result.put(mountRoot, pathSet);
                } else {
                    pathSet.add(rawPath);
                }
            }
        }
        return result;
    }

    private RecursiveFileObserverManager() {
    }
    /**
     * The JVM builds the instance when this holder class is first used, that is, on the first
     * getInstance call, and class initialization makes that creation happen once.
     */
    private static class SingletonHolder {

        private static final RecursiveFileObserverManager instance = new RecursiveFileObserverManager();

    }
}
