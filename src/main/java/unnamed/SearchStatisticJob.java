/*
 * Daily job that reads the stored index-search and parse statistics and hands each non-empty set
 * to SearchReporter. The two tables are handled one after the other and independently, so an empty
 * first table does not stop the second.
 */
package unnamed;

import android.app.job.JobInfo;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.IndexSearchStatistic;
import com.huawei.nb.database.bean.ParseStatistic;
import com.huawei.nb.searchmanager.job.SearchJob;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.List;

public class SearchStatisticJob implements SearchJob {
    @Override
    public JobInfo createJobInfo() {
        // Job id 1024 with a period of 86,400,000 ms (24 hours), run only while charging;
        // NETWORK_TYPE_NONE means no network condition is required.
        JobInfo.Builder builder = new JobInfo.Builder(1024, SearchJob.getServiceComponent()).setPeriodic(
                86400000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setRequiresCharging(true);
        return builder.build();
    }

    public void execute() {
        DSLog.it("SearchStatisticJob", "start SearchStatisticJob execute");
        reportIndexSearchStatistic();
        reportParseStatistic();
    }

    private void reportIndexSearchStatistic() {
        DSLog.it("SearchStatisticJob", "reportIndexSearchStatistic start.");
        DatabaseProxy dbProxy = DatabaseProxy.getInstance();
        // The table is named by the bean's simple class name, here "IndexSearchStatistic", and no
        // condition is added to the builder before the query.
        QueryBuilder queryBuilder = new QueryBuilder(IndexSearchStatistic.class.getSimpleName());
        List<IndexSearchStatistic> searchStatisticList =
                dbProxy.queryList(queryBuilder, IndexSearchStatistic.class);
        // An empty result ends this report early, and the parse report still runs afterwards.
        if (searchStatisticList.isEmpty()) {
            DSLog.it("SearchStatisticJob", "IndexSearchStatistic data is null.");
            return;
        }
        SearchReporter<IndexSearchStatistic> reporter = new SearchReporter<>();
        // A new reporter is created for each table on each run.
        reporter.reportData(dbProxy, searchStatisticList);
    }

    private void reportParseStatistic() {
        DSLog.it("SearchStatisticJob", "reportParseStatistic starts.");
        DatabaseProxy dbProxy = DatabaseProxy.getInstance();
        // The same steps as above, applied to the ParseStatistic table.
        QueryBuilder queryBuilder = new QueryBuilder(ParseStatistic.class.getSimpleName());
        List<ParseStatistic> parseStatisticList = dbProxy.queryList(queryBuilder, ParseStatistic.class);
        if (parseStatisticList.isEmpty()) {
            DSLog.it("SearchStatisticJob", "ParseStatistic data is null.");
            return;
        }
        SearchReporter<ParseStatistic> reporter = new SearchReporter<>();
        reporter.reportData(dbProxy, parseStatisticList);
    }

    @Override
    public String getJobName() {
        return "SearchStatisticJob";
    }
}
