/*
 * Walks the primary storage recursively at most once per configured interval, collecting into
 * sizesByType the size of each file whose extension is a configured type. It then sorts each list
 * and writes one statistic row per non-empty type, inserting or updating by docType. If the build
 * controller refuses during the walk, nothing is saved and the last-scan time stays unchanged.
 * collectFileTypeStatistics must run before scan, because it fills sizesByType and sets
 * buildController, both of which scan reads.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.ParseStatistic;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Measures the sizes of the files on the primary storage by type and keeps, for each type, the
 * count, the largest and average size (KB) and the sizes at the configured percentiles, as parse
 * statistics ("<type>_size") that the statistics job reports.
 */
public class AllDiskFileScanHandler {
    private static final String TAG = "AllDiskFileScanHandler";

    /**
     * Only extensions put as keys before the walk collect sizes; files with any other extension
     * are skipped.
     */
    private final Map<String, List<Long>> sizesByType = new HashMap<>();

    private IndexBuildController buildController;

    /**
     * Returns 1 when the scan ran or was not due, 2 when building stopped being allowed on the
     * way.
     */
    public int collectFileTypeStatistics(Context context) {
        ConfigCenter configCenter = ConfigCenter.loadConfigs();
        // A disabled switch and a scan that is not yet due both count as done and return 1.
        if (!configCenter.getBoolean("full.disk.file.scan.switch", true) || !isScanDue(configCenter)) {
            return 1;
        }
        for (String type : configCenter.getString("file.size.percentile.types",
                "doc,docx,xls,xlsx,ppt,pptx,pdf,txt").split(",")) {
            sizesByType.put(type, new ArrayList<>());
        }
        buildController = IndexBuildController.getInstance(context);
        if (!scan(new File(FileUtils3.getStorageRoot()))) {
            DSLog.et(TAG, "full disk file scan is aborted");
            return 2;
        }
        String[] percentiles = configCenter.getString("file.size.percentiles", "50,90,99").split(",");
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        for (Map.Entry<String, List<Long>> entry : sizesByType.entrySet()) {
            List<Long> sizes = entry.getValue();
            if (sizes.isEmpty()) {
                continue;
            }
            Collections.sort(sizes);
            long total = 0;
            for (long size : sizes) {
                total += size;
            }
            StringBuilder description = new StringBuilder();
            for (String percentile : percentiles) {
                // Nearest rank: with 10 sizes, p90 gives ceil(0.9 × 10) − 1 = 8, the ninth
                // smallest; p0 gives −1, which Math.max clamps to 0. A non-numeric percentile
                // throws NumberFormatException out of the method.
                int index = (int) Math.ceil(Integer.parseInt(percentile.trim()) / 100.0 * sizes.size()) - 1;
                description.append(description.length() == 0 ? "" : ",").append("p").append(percentile.trim())
                        .append(':').append(sizes.get(Math.max(0, index)));
            }
            ParseStatistic statistic = new ParseStatistic();
            statistic.setDocType(entry.getKey() + "_size");
            statistic.setFileNum(sizes.size());
            // Sizes are in bytes, and the division truncates, so a 1,500-byte largest file is
            // recorded as 1 KB.
            statistic.setMaxFileSize((int) (sizes.get(sizes.size() - 1) / 1024));
            // The average is truncated twice: 3,000 bytes over 2 files gives 1,500 bytes, then 1
            // KB.
            statistic.setAvgFileSize((int) (total / sizes.size() / 1024));
            statistic.setDescription(description.toString());
            // Each save sets the flag back to false, even when it overwrites a row that was
            // already reported.
            statistic.setHasReported(false);
            QueryBuilder queryBuilder = new QueryBuilder(ParseStatistic.class.getSimpleName());
            queryBuilder.whereEquals("docType", statistic.getDocType());
            List<ParseStatistic> saved = databaseProxy.queryList(queryBuilder, ParseStatistic.class);
            // One row per docType: a new type is inserted; otherwise the saved rows and the new
            // values go to withIdFrom to build the update.
            if (saved.isEmpty()) {
                databaseProxy.insertAll(Collections.singletonList(statistic), ParseStatistic.class);
            } else {
                databaseProxy.updateAll(Collections.singletonList(ParseStatistic.withIdFrom(saved, statistic)),
                        ParseStatistic.class);
            }
        }
        // The time is recorded only after a complete walk, so an aborted scan is due again on the
        // next call.
        configCenter.setConfig("last.full.disk.file.scan.time", TimeUtils.currentTimestamp());
        return 1;
    }

    private boolean isScanDue(ConfigCenter configCenter) {
        String lastScanTime = configCenter.getString("last.full.disk.file.scan.time", "-1");
        // "-1" means no scan has been recorded yet.
        if ("-1".equals(lastScanTime)) {
            return true;
        }
        try {
            return TimeUtils.daysBetween(lastScanTime, TimeUtils.currentTimestamp())
                    >= configCenter.getInt("full.disk.file.scan.interval.day", 7);
        } catch (ParseException e) {
            DSLog.et(TAG, "last scan time cannot be parsed: %s", e.getMessage());
            // A time that cannot be parsed counts as due, so a bad stored value cannot block
            // scans.
            return true;
        }
    }

    private boolean scan(File dir) {
        // Checked once for each directory before it is listed; files within one listing are not
        // rechecked.
        if (!buildController.isAllowBuildIndex(true)) {
            return false;
        }
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable directory; that directory is skipped, not
        // treated as an abort.
        if (files == null) {
            return true;
        }
        for (File file : files) {
            // A hidden folder is skipped together with its whole subtree.
            if (FileUtils3.isHiddenFile(file)) {
                continue;
            }
            if (file.isDirectory()) {
                if (!scan(file)) {
                    // An abort deep in the tree propagates up through every level of the
                    // recursion.
                    return false;
                }
                continue;
            }
            List<Long> sizes = sizesByType.get(FileUtils3.getFileExtension(file.getPath()));
            if (sizes != null) {
                sizes.add(file.length());
            }
        }
        return true;
    }
}
