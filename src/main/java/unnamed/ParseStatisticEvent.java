/*
 * Turns one stored ParseStatistic row into a fault event and hands it to FaultReporter. report
 * builds the event from the row's fields, and buildEventStream later writes the eleven captured
 * values into an IMonitorEx event stream under parameter indexes 0 to 10.
 */
package unnamed;

import com.huawei.android.util.IMonitorEx;
import com.huawei.nb.database.bean.ParseStatistic;

/**
 * 文件解析统计上报事件
 */
public final class ParseStatisticEvent extends FaultEvent {
    private final String docType;

    // 解析数量
    private final int count;

    // 最大解析耗时
    private final int maxTime;

    // 最小解析耗时
    private final int minTime;

    /**
     * Filled from the row's average execution time, not from a sum.
     */
    private final int totalTime;

    // 最大文件大小（KB）
    private final int maxSize;

    // 平均文件大小（KB）
    private final int avgSize;

    /**
     * maxCost and avgCost are filled from the row's maximum and average file depth.
     */
    private final int maxCost;

    private final int avgCost;

    private final int flag;

    private final String extraInfo;

    /**
     * The constructor is private, so instances come only from report. The same event id goes to
     * super and is used to open the stream.
     */
    private ParseStatisticEvent(ParseStatistic parseStatistic, int flag) {
        super(942010301);
        this.docType = parseStatistic.getDocType();
        this.count = parseStatistic.getFileNum();
        this.minTime = parseStatistic.getMinExecTime();
        this.maxTime = parseStatistic.getMaxExecTime();
        this.totalTime = parseStatistic.getAvgExecTime();
        this.maxSize = parseStatistic.getMaxFileSize();
        this.avgSize = parseStatistic.getAvgFileSize();
        this.maxCost = parseStatistic.getMaxFileDepth();
        this.avgCost = parseStatistic.getAvgFileDepth();
        this.flag = flag;
        this.extraInfo = parseStatistic.getDescription();
    }

    @Override
    public IMonitorEx.EventStreamEx buildEventStream() {
        IMonitorEx.EventStreamEx streamEx = IMonitorEx.openEventStream(942010301);
        // If the stream cannot be opened, null is returned with no parameters set.
        if (streamEx != null) {
            // Each index is fixed to one field, and a reader finds values by index. Note that
            // maxTime goes to 2 and minTime to 3, the reverse of the order in which the
            // constructor reads them.
            IMonitorEx.setParam(streamEx, (short) 0, docType);
            IMonitorEx.setParam(streamEx, (short) 1, count);
            IMonitorEx.setParam(streamEx, (short) 2, maxTime);
            IMonitorEx.setParam(streamEx, (short) 3, minTime);
            IMonitorEx.setParam(streamEx, (short) 4, totalTime);
            IMonitorEx.setParam(streamEx, (short) 5, maxSize);
            IMonitorEx.setParam(streamEx, (short) 6, avgSize);
            IMonitorEx.setParam(streamEx, (short) 7, maxCost);
            IMonitorEx.setParam(streamEx, (short) 8, avgCost);
            IMonitorEx.setParam(streamEx, (short) 9, flag);
            IMonitorEx.setParam(streamEx, (short) 10, extraInfo);
        }
        return streamEx;
    }

    public static void report(ParseStatistic parseStatistic, int flag) {
        FaultReporter.reportEvent(new ParseStatisticEvent(parseStatistic, flag));
    }
}
