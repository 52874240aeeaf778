/*
 * Turns one stored search statistic record into a fault event with ID 942010300 and hands it to
 * FaultReporter. The private constructor copies ten values from the record, and buildEventStream
 * writes them as params 0 to 9 of a freshly opened event stream; report is the only way to create
 * an instance.
 */
package unnamed;

import com.huawei.android.util.IMonitorEx;
import com.huawei.nb.database.bean.IndexSearchStatistic;

public final class IndexSearchStatisticEvent extends FaultEvent {
    private final int queryCount;

    private final int resultCount;

    private final int clickCount;

    private final int dwellTime;

    private final int searchDuration;

    private final int indexDuration;

    private final int hitCount;

    private final int missCount;

    private final int reportDelaySeconds;

    private final String queryText;

    private IndexSearchStatisticEvent(
        IndexSearchStatistic indexSearchStatistic, int reportDelaySeconds) {
        super(942010300);
        // Field names differ from their sources: queryCount holds the app id, resultCount the
        // event type, clickCount the operate type, dwellTime the event count, hitCount the minimum
        // exec time, searchDuration the maximum, missCount the average and indexDuration the index
        // database size.
        this.queryCount = indexSearchStatistic.getAppId();
        this.resultCount = indexSearchStatistic.getEventType();
        this.clickCount = indexSearchStatistic.getOperateType();
        this.dwellTime = indexSearchStatistic.getEventNum();
        this.hitCount = indexSearchStatistic.getMinExecTime();
        this.searchDuration = indexSearchStatistic.getMaxExecTime();
        this.missCount = indexSearchStatistic.getAvgExecTime();
        this.indexDuration = indexSearchStatistic.getIndexDatabaseSize();
        this.reportDelaySeconds = reportDelaySeconds;
        this.queryText = indexSearchStatistic.getDescription();
    }

    @Override
    public IMonitorEx.EventStreamEx buildEventStream() {
        IMonitorEx.EventStreamEx es = IMonitorEx.openEventStream(942010300);

        // If the stream cannot be opened, null is returned with no params set.
        if (es != null) {
            es.setParam(es, (short) 0, queryCount);
            es.setParam(es, (short) 1, resultCount);
            es.setParam(es, (short) 2, clickCount);
            es.setParam(es, (short) 3, dwellTime);
            // Slot order differs from field order: slot 4 carries searchDuration (maximum exec
            // time), and slot 7 carries indexDuration (index database size).
            es.setParam(es, (short) 4, searchDuration);
            es.setParam(es, (short) 5, hitCount);
            es.setParam(es, (short) 6, missCount);
            es.setParam(es, (short) 7, indexDuration);
            es.setParam(es, (short) 8, reportDelaySeconds);
            es.setParam(es, (short) 9, queryText);
        }

        return es;
    }

    public static void report(IndexSearchStatistic indexSearchStatistic, int reportDelaySeconds) {
        FaultReporter.reportEvent(new IndexSearchStatisticEvent(indexSearchStatistic, reportDelaySeconds));
    }
}
