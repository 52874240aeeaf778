/*
 * Records search statistics through the remote process's statistician and waits for them to reach
 * the database. It then runs the reporting job and checks that a monitor event was sent and the
 * row was marked reported. A second part records index operations for app id 5 in two batches of
 * 100. After each batch it waits for a single unreported row with count 100 and then runs the job,
 * so the second batch shows a reported row starting again.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.android.util.IMonitorEx;
import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.IndexSearchStatistic;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.IndexStatistician;
import unnamed.QueryBuilder;
import unnamed.SearchStatisticJob;

/**
 * Search statistics recorded by the remote process's statistician and reported by the daily job
 * as monitor events.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsReportTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    @Test
    public void searchStatisticsAreReportedAsMonitorEvents() throws Exception {
        ProgramStart.start();
        // 101 calls with the same arguments are expected to leave exactly one stored row.
        for (int i = 0; i < 101; i++) {
            ServiceHolder.getStatisticianGuarder().getSearchStatistician().recordSearch(2, "calendar", 3, 10 + i);
        }
        QueryBuilder all = new QueryBuilder(IndexSearchStatistic.class.getSimpleName());
        List<IndexSearchStatistic> rows = Collections.emptyList();
        // Storage is asynchronous, so this polls up to 50 times, 20 ms apart (about one second),
        // and stops once any row appears.
        for (int i = 0; i < 50 && rows.isEmpty(); i++) {
            Thread.sleep(20);
            rows = DatabaseProxy.getInstance().queryList(all, IndexSearchStatistic.class);
        }
        assertEquals(1, rows.size());

        new SearchStatisticJob().execute();
        assertTrue(IMonitorEx.getSentEvents().stream().anyMatch(event -> event.getEventId() == 942010300));
        // Re-read because the earlier list was taken before the job ran.
        rows = DatabaseProxy.getInstance().queryList(all, IndexSearchStatistic.class);
        assertTrue(rows.get(0).getHasReported());

        // index operations are stored per 100; a row that was reported starts again
        IndexStatistician indexStatistician = ServiceHolder.getStatisticianGuarder().getIndexStatistician();
        QueryBuilder fileIndex = new QueryBuilder(IndexSearchStatistic.class.getSimpleName());
        fileIndex.whereEquals("appId", 5);
        for (int batch = 0; batch < 2; batch++) {
            for (int i = 0; i < 100; i++) {
                indexStatistician.recordStatistic(5, 0);
            }
            assertTrue(ProgramStart.await(() -> {
                List<IndexSearchStatistic> stored = DatabaseProxy.getInstance().queryList(fileIndex,
                        IndexSearchStatistic.class);
                // In the second batch, one row holding 100 events with the reported flag cleared
                // shows the reported row was reused and not joined by a new one.
                return stored.size() == 1 && stored.get(0).getEventNum() == 100 && !stored.get(0).getHasReported();
            }));
            new SearchStatisticJob().execute();
        }
    }
}
