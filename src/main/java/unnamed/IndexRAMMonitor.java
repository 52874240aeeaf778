/*
 * Samples the process's proportional set size after a repeating scheduler delay and reports when
 * it stays at or above a megabyte threshold for several consecutive checks. start() posts the
 * first check, and each checkRam reposts itself, so stop() takes effect at the next reschedule.
 * Outside protect mode, a high reading first triggers a garbage collection and a new reading. In
 * protect mode, a reading over 500MB ends the process.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Locale;
import java.util.Map;

public class IndexRAMMonitor {
    private final TaskScheduler scheduler;
    private final int thresholdMb;
    private final int intervalSec;
    private final int maxConsecutive;
    /**
     * Guards exceeded. That flag is set true in one place and never cleared here, so the threshold
     * warning is logged at most once per instance.
     */
    private final Object lock = new Object();
    private boolean exceeded = false;

    private boolean enabled = false;
    /**
     * Counts consecutive readings at or above thresholdMb; any lower reading resets it.
     */
    private int overCount = 0;
    private boolean protectMode = false;

    /**
     * Static and rewritten by detectDebugMode in every constructor. When true, printMemoryStats
     * logs the per-category breakdown.
     */
    private static boolean mDebugAble = false;

    public IndexRAMMonitor(TaskScheduler scheduler, int thresholdMb,
                           int intervalSec, int maxConsecutive) {
        this.scheduler = scheduler;
        this.thresholdMb = thresholdMb;
        this.intervalSec = intervalSec;
        this.maxConsecutive = maxConsecutive;
        detectDebugMode();
    }

    public IndexRAMMonitor(TaskScheduler scheduler, int thresholdMb, int intervalSec, int maxConsecutive,
                           boolean protectMode) {
        this(scheduler, thresholdMb, intervalSec, maxConsecutive);
        this.protectMode = protectMode;
    }

    public void start() {
        enabled = true;
        DSLog.it("IndexRAMMonitor", "Index RAM Monitor is enabled, threshold: %sMB.", thresholdMb);
        scheduleCheck();
    }

    public void stop() {
        enabled = false;
    }

    private void scheduleCheck() {
        if (!enabled || scheduler == null) {
            return;
        }
        scheduler.postDelayed(() -> checkRam(), intervalSec * 1000L);
    }

    private void checkRam() {
        // Debug.getPss() returns KB, so 81920 becomes 80MB.
        long usedMb = Debug.getPss() / 1024;
        if (!protectMode) {
            // A config value of -1 turns auto GC off. With the default 60, an 80MB reading forces
            // System.gc() and a second measurement that replaces usedMb.
            int autoGcThreshold = ConfigManager.loadConfigs().getInt("index.monitor.auto.gc.threshold", 60);
            if (autoGcThreshold != -1 && usedMb > autoGcThreshold) {
                System.gc();
                DSLog.it("IndexRAMMonitor", "AUTO GC for %s MB", usedMb);
                usedMb = Debug.getPss() / 1024;
            }
        }

        printMemoryStats(usedMb);

        // With thresholdMb 200 and maxConsecutive 3, readings of 210, 205 and 220 log on the third
        // check, while 210 followed by 190 resets the count to 0.
        if (usedMb >= thresholdMb) {
            overCount++;
            if (overCount >= maxConsecutive) {
                synchronized (lock) {
                    if (!exceeded) {
                        DSLog.ket("IndexRAMMonitor",
                                String.format(Locale.ROOT, "Index ram exceeds threshold, used: %sMB, threshold: %sMB.",
                                        usedMb, thresholdMb));
                        exceeded = true;
                    }
                }
            }
        } else {
            overCount = 0;
        }
        // In protect mode the process is terminated once it uses more than 500MB.
        if (protectMode && usedMb > 500) {
            DSLog.wt("IndexRAMMonitor", "Index ram exceeds protect threshold, used: %sMB, threshold: %sMB", usedMb, 500);
            // exit stops the process before scheduleCheck, so no further check is posted.
            System.exit(0);
        }
        scheduleCheck();
    }

    private void printMemoryStats(long totalPss) {
        try {
            if (!mDebugAble) {
                DSLog.it("IndexRAMMonitor", "%sMB ram is used", totalPss);
                return;
            }

            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%sMB ram is used, in which ", totalPss));
            Map<String, String> map = mi.getMemoryStats();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Each stats value is parsed as KB and divided down to MB. A non-numeric value
                // throws, and the catch then logs an error instead of the breakdown.
                sb.append(String.format("%s=%sMB, ", entry.getKey(), Long.parseLong(entry.getValue()) / 1024));
            }
            DSLog.it("IndexRAMMonitor", sb.toString());
        } catch (Exception e) {
            DSLog.et("IndexRAMMonitor", "printMemoryStats has exception, errMsg: %s", e.getMessage());
        }
    }


    public static void detectDebugMode() {
        try {
            Context context = ServiceHolder.getContext();
            if (context != null) {
                mDebugAble = ((context.getApplicationInfo().flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }
        } catch (Exception e) {
            mDebugAble = false;
        }
        DSLog.it("IndexRAMMonitor", "setDebugAble: %s", mDebugAble);
    }

}
