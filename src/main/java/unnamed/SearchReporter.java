/*
 * Reports stored statistics records as fault events and marks each reported one in the database.
 * The element type is decided from the first element alone: an IndexSearchStatistic or a
 * ParseStatistic selects the branch, and every element is then cast to that type. Each record not
 * yet reported is sent with the seconds since first startup, then flagged, stamped with the report
 * time and written back one at a time.
 */
package unnamed;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.IndexSearchStatistic;
import com.huawei.nb.database.bean.ParseStatistic;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;

public class SearchReporter<T> {
    public void reportData(DatabaseProxy databaseProxy, List<T> reportDataList) {
        if (reportDataList == null || reportDataList.size() == 0) {
            DSLog.et("SearchReporter", "No data to report, reportDataList is null or empty.");
            return;
        }

        // 计算上报间隔
        long firstEnableTime = ServiceHolder.getFirstStartupTime();
        // One value for every record in the call, e.g. a first startup 100 s ago gives 100; it is
        // narrowed to int when passed on.
        long intervalTimeSec = (System.currentTimeMillis() - firstEnableTime) / 1000;

        // 上传DFT
        Object reportData = reportDataList.get(0);
        // A null first element matches neither type and falls to the else branch, so nothing in
        // the list is reported.
        if (reportData instanceof IndexSearchStatistic) {
            DSLog.it("SearchReporter", "IndexSearchStatistic report start.");
            for(T data: reportDataList) {
                IndexSearchStatistic indexSearchStatistic = (IndexSearchStatistic) data;
                // Null entries and rows already flagged are skipped, so passing the same rows
                // again after an update sends nothing twice.
                if (indexSearchStatistic == null || indexSearchStatistic.getHasReported()) {
                    continue;
                }
                // 执行上报
                IndexSearchStatisticEvent.report(indexSearchStatistic, (int) intervalTimeSec);
                // Each record is written back right after its own report, so records handled
                // before a later failure are already marked.
                updateReportInfo(databaseProxy, data);
            }
        } else if (reportData instanceof ParseStatistic) {
            DSLog.it("SearchReporter", "ParseStatistic report start.");
            for(T data: reportDataList) {
                ParseStatistic parseStatistic = (ParseStatistic) data;
                if (parseStatistic == null || parseStatistic.getHasReported()) {
                    continue;
                }
                // 执行上报
                ParseStatisticEvent.report(parseStatistic, (int) intervalTimeSec);
                updateReportInfo(databaseProxy, data);
            }
        } else {
            DSLog.et("SearchReporter", "report Unrecognized business object.");
        }
    }

    // 更新上报状态信息
    private void updateReportInfo(DatabaseProxy databaseProxy, T statisticItem) {
        if (statisticItem instanceof IndexSearchStatistic) {
            IndexSearchStatistic indexSearchStatistic = (IndexSearchStatistic) statisticItem;
            List<IndexSearchStatistic> indexSearchStatisticList = new ArrayList<>();
            indexSearchStatistic.setHasReported(true);
            indexSearchStatistic.setReportTime(System.currentTimeMillis());
            indexSearchStatisticList.add(indexSearchStatistic);
            // One updateAll per record, each with a single-element list.
            databaseProxy.updateAll(indexSearchStatisticList, IndexSearchStatistic.class);
        } else if (statisticItem instanceof ParseStatistic) {
            ParseStatistic parseStatistic = (ParseStatistic) statisticItem;
            List<ParseStatistic> parseStatisticList = new ArrayList<>();
            parseStatistic.setHasReported(true);
            parseStatistic.setReportTime(System.currentTimeMillis());
            parseStatisticList.add(parseStatistic);
            databaseProxy.updateAll(parseStatisticList, ParseStatistic.class);
        } else {
            DSLog.et("SearchReporter", "updateReportInfo Unrecognized business object.");
        }
    }
}
