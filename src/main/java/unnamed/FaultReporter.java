/*
 * Sends faults and events to the monitor event stream, opening, sending and closing each stream in
 * turn. report drops null faults and any fault whose summary was sent less than 12 hours earlier,
 * using a static map from summary to send time. reportEvent sends every event with no such check.
 */
package unnamed;

import com.huawei.android.util.IMonitorEx;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.HashMap;

/**
 * Class of fault reporter
 */
public class FaultReporter {
    /**
     * 12 hours in milliseconds, which is 43,200,000.
     */
    private static final long DUPLICATED_TIME_THRESHOLD = 12 * 60 * 60 * 1000;
    private static HashMap<String, Object> reportedFaults = new HashMap<String, Object>();
    private static HashMap<Integer, Long> lastReportTimes = new HashMap<Integer, Long>();

    /**
     * report fault
     *
     * @param fault target need to report
     */
    public static void report(Fault fault) {
        if (shouldSkip(fault)) {
            return;
        }
        IMonitorEx.EventStreamEx event = fault.toEventStream();
        IMonitorEx.sendEvent(event);
        IMonitorEx.closeEventStream(event);
    }

    /**
     * report event
     *
     * @param event target need to report
     */
    public static void reportEvent(FaultEvent event) {
        IMonitorEx.EventStreamEx stream = event.buildEventStream();
        IMonitorEx.sendEvent(stream);
        IMonitorEx.closeEventStream(stream);
    }

    private static boolean shouldSkip(Fault fault) {
        if (fault == null) {
            DSLog.wt("Reporter", "Fail to report audit log, error: fault is empty.");
            return true;
        }
        long currentTime = System.currentTimeMillis();
        String faultSummary = fault.getSummary();
        if (reportedFaults.containsKey(faultSummary)) {
            long lastReportTime = (long) reportedFaults.get(faultSummary);
            if (currentTime - lastReportTime < DUPLICATED_TIME_THRESHOLD) {
                DSLog.wt("Reporter", "Fault log is duplicated, not report this time.");
                return true;
            }
        }
        // Only a sent fault refreshes the time. A repeat at 11 hours is dropped; one at exactly 12
        // hours, where the difference equals the threshold, is sent and starts a new window.
        reportedFaults.put(faultSummary, currentTime);
        return false;
    }
}
