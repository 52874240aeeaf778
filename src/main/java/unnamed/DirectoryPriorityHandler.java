/*
 * Walks the primary storage tree to a configured depth and counts, in each directory, the files
 * whose extension and name pass configured filters. It then stores one row per non-empty
 * directory, ranked by that count. updateInfo loads the filters and the build controller into
 * fields, and collect then recurses, checking the controller on entering each directory, so a stop
 * anywhere unwinds the whole walk. The old table is replaced and the collection time recorded only
 * after a full walk.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.DirectoryPriorityInfo;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Finds the directories of the primary storage that hold the most files worth indexing, so that
 * the file observers watch those first (DirectoryPriorityInfo, read by RecursiveFileObserver).
 */
public class DirectoryPriorityHandler {
    private static final String TAG = "DirectoryPriorityHandler";

    private Set<String> suffixes;

    private Pattern namePattern;

    private IndexBuildController buildController;

    /**
     * Returns 1 when the priorities were collected, 2 when building stopped being allowed on the
     * way, 0 on failure.
     */
    public int updateInfo(Context context) {
        long startTime = System.currentTimeMillis();
        ConfigCenter configCenter = ConfigCenter.loadConfigs();
        // Entries are matched exactly as split, with no trimming, so a space after a comma becomes
        // part of the next suffix.
        suffixes = new HashSet<>(Arrays.asList(configCenter
                .getString("dpi.handler.support.suffices", "doc,docx,xls,xlsx,ppt,pptx,pdf,txt").split(",")));
        namePattern = Pattern.compile(configCenter.getString("dpi.handler.reg.exp", ".*"));
        buildController = IndexBuildController.getInstance(context);
        List<DirectoryPriorityInfo> infos = new ArrayList<>();
        File root = new File(FileUtils3.getStorageRoot());
        // An aborted walk returns before the table is cleared, so the stored priorities stay as
        // they were.
        if (!collect(root, FileUtils3.countPathSeparators(root.getPath(), 0),
                FileUtils3.getMaxObserveDepth(true, 0), infos)) {
            DSLog.et(TAG, "collect directory priority is aborted");
            return 2;
        }
        // The fullest directory gets priority 1.
        infos.sort((first, second) -> second.getFileNum() - first.getFileNum());
        long now = System.currentTimeMillis();
        for (int i = 0; i < infos.size(); i++) {
            // Example: counts 12, 5 and 3 give priorities 1, 2 and 3, and all rows share one
            // timestamp.
            infos.get(i).setPriority(i + 1);
            infos.get(i).setTimestamp(now);
        }
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        databaseProxy.clearTable(DirectoryPriorityInfo.class);
        // An empty list skips the insert, which leaves the table cleared, and the method still
        // ends with 1.
        if (!infos.isEmpty() && !databaseProxy.insertAll(infos, DirectoryPriorityInfo.class)) {
            DSLog.et(TAG, "save directory priority info failed");
            return 0;
        }
        IndexItemCountHelper.getInstance().countDirectoryPriority(infos.size(),
                (int) (System.currentTimeMillis() - startTime));
        ConfigManager.loadConfigs().setConfig("adapt.file.observer.switch", true);
        // A last-time key: setting it from this process also has the other reload its configs.
        ConfigCenter.loadConfigs().setConfig("last.directory.priority.info.collect.time", TimeUtils.currentTimestamp());
        DSLog.it(TAG, "collect directory priority end, directories: %s", infos.size());
        return 1;
    }

    private boolean collect(File dir, int rootDepth, int maxDepth, List<DirectoryPriorityInfo> infos) {
        if (!buildController.isAllowBuildIndex(true)) {
            return false;
        }
        File[] files = dir.listFiles();
        // An unreadable or vanished directory adds nothing but does not stop the walk.
        if (files == null) {
            return true;
        }
        int fileNum = 0;
        // Depth is relative, so the root gives 0. With maxDepth 2 the walk enters the root's
        // children (1) and grandchildren (2) but goes no lower, and files at depth 2 still count.
        int depth = FileUtils3.countPathSeparators(dir.getPath(), 0) - rootDepth;
        for (File file : files) {
            // Hidden directories are skipped as well, together with everything under them.
            if (FileUtils3.isHiddenFile(file)) {
                continue;
            }
            if (file.isDirectory()) {
                // A false from a subdirectory means building was stopped, and it is passed
                // straight up.
                if (depth < maxDepth && !collect(file, rootDepth, maxDepth, infos)) {
                    return false;
                }
            } else if (suffixes.contains(FileUtils3.getFileExtension(file.getPath()))
                    && namePattern.matcher(file.getName()).matches()) {
                // matches() needs the whole name to match; the default pattern ".*" accepts any
                // name.
                fileNum++;
            }
        }
        if (fileNum > 0) {
            infos.add(new DirectoryPriorityInfo(dir.getPath(), fileNum, depth));
        }
        return true;
    }
}
