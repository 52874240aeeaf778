/*
 * Counts the ids touched by database operations. Once that count passes flushThreshold, it posts a
 * check that logs every default index directory whose size is at or above thresholdKb. Only task
 * types in monitoredOpCodes are counted, and only after start() has run with a positive
 * thresholdKb. start() checks sizes once, directly, before enabling. The counter is an id tally,
 * not a size, and serves only to trigger the size check.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class IndexROMMonitor {
    private static final Set<Integer> monitoredOpCodes = new HashSet<>(
            Arrays.asList(0, 1, 7, 16, 15)
    );

    private final RemoteIndexServiceGuarder listener;
    private final int thresholdKb;
    private final int flushThreshold;

    /**
     * Tally of ids since the last reset; subtraction stops at 0.
     */
    private int romUsage = 0;
    private boolean enabled = false;

    public IndexROMMonitor(RemoteIndexServiceGuarder listener, int thresholdKb, int flushThreshold) {
        this.listener = listener;
        this.thresholdKb = thresholdKb;
        this.flushThreshold = flushThreshold;
    }

    public void start() {
        if (thresholdKb <= 0) {
            DSLog.it("IndexROMMonitor", "threshold: capacity <= 0.");
            return;
        }

        DSLog.it("IndexROMMonitor", "Index Database monitor is enabled, threshold: %sKB.", thresholdKb);
        checkDatabaseSizes();
        enabled = true;
    }

    public void stop() {
        enabled = false;
        romUsage = 0;
    }

    public void onDatabaseOperation(int operateType, String ids, int taskType) {
        if (!enabled) {
            DSLog.it("IndexROMMonitor", "is stopped.");
            return;
        }

        if (!monitoredOpCodes.contains(taskType)) {
            return;
        }

        // Task types 1, 15 and 16 separate their ids with '|', the others with ','.
        int idNum = 0;
        if (ids != null) {
            idNum = taskType == 1 ||
                    taskType == 15 ||
                    taskType == 16 ?
                    ids.split("\\|").length : ids.split(",").length;
        }

        // 0 and 1 add ids, 2 removes them, 8 clears the counter.
        switch (operateType) {
            case 0:
            case 1:
                // With flushThreshold 100, a count of 98 plus "a|b|c" under task type 1 reaches
                // 101. The check is posted and the count restarts at 0.
                romUsage += idNum;
                if (romUsage > flushThreshold) {
                    notifyThresholdExceeded();
                    romUsage = 0;
                }
                break;
            case 2:
                // Removing 5 ids from a count of 2 yields 0, not -3.
                romUsage = romUsage - idNum > 0 ? romUsage - idNum : 0;
                break;
            case 8:
                romUsage = 0;
                break;
            default:
                break;
        }
    }

    private void notifyThresholdExceeded() {
        if (listener != null) {
            // The size check is handed to the listener's post. With no listener, the count still
            // resets but nothing is checked.
            listener.post(this::checkDatabaseSizes);
        }
    }

    private void checkDatabaseSizes() {
        for (File dbPath : PkgNameUtils.defaultIndexDirs()) {
            if (dbPath == null || !dbPath.exists()) {
                continue;
            }

            long dbFileSize = FileUtils3.getFileSize(dbPath.getPath());
            // Sizes are compared in KB, and the log names the database by the parent directory of
            // the checked path.
            int sizeKb = (int) (dbFileSize / 1024L);
            String databaseName = dbPath.getParentFile().getName();
            if (sizeKb >= thresholdKb) {
                DSLog.ket("IndexROMMonitor", String.format(Locale.ROOT,
                        "Index Database ROM exceed threshold, databaseName: %s, databaseSize: %sKB, threshold: %sKB.",
                        databaseName, sizeKb, thresholdKb));
            }
        }
    }
}
