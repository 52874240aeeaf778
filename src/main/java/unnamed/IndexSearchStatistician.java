/*
 * Aggregates search timings in memory per event type, app id and operation type, and merges them
 * into IndexSearchStatistic rows. recordSearch posts each sample to the listener, which updates
 * the matching entry's count, running average, minimum and maximum. When an entry passes 100
 * events, or when stop() is called, every entry is written to the database and the map is cleared.
 * Each batch therefore starts from fresh counters.
 */
package unnamed;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.IndexSearchStatistic;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IndexSearchStatistician {
    private final StatisticianGuarder listener;
    private final Object lock = new Object();
    /**
     * Keyed by buildKey: eventType 2, app id 5 and operation 1 give "2@5&1".
     */
    private final Map<String, IndexSearchStatistic> statistics = new ConcurrentHashMap<>();
    private boolean started = false;

    public IndexSearchStatistician(StatisticianGuarder listener) {
        this.listener = listener;
    }

    public void start() {
        DSLog.it("IndexSearchStatistician", "IndexSearchStatistician start.");
        // start() only sets the flag, and stop() persists only when the flag is set.
        if (started) {
            return;
        }
        started = true;
    }

    public void stop() {
        synchronized (lock) {
            if (started) {
                persistStatistics();
                // After clearing, later samples start new entries, which persistStatistics merges
                // into the same database rows.
                statistics.clear();
                started = false;
            }
        }
    }

    public void recordSearch(int eventType, String pkgName, int opType, int costTime) {
        if (listener != null) {
            // The argument order differs: recordSearchResult takes pkgName and operation type
            // before eventType.
            listener.post(() -> recordSearchResult(pkgName, opType, eventType, costTime));
        }
    }

    private void recordSearchResult(String pkgName, int operateType, int eventType, int costTime) {
        // The package name becomes an integer app id, which is part of the key and is mapped back
        // to a package name when persisting.
        int appId = PkgNameUtils.getTaskTypeCode(pkgName);
        String key = buildKey(appId, operateType, eventType);
        updateStatistic(appId, operateType, eventType, costTime);

        if (isPersistNeeded(key)) {
            persistStatistics();
            statistics.clear();
        }
    }

    private boolean isPersistNeeded(String key) {
        IndexSearchStatistic statistic = statistics.get(key);
        // Only the entry just updated is tested. A persist happens on its 101st event and flushes
        // all entries at once.
        return statistic != null && statistic.getEventNum() > 100;
    }

    private void persistStatistics() {
        DSLog.it("IndexSearchStatistician", "persist IndexSearchStatistics to DB starts.");
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        List<IndexSearchStatistic> newStatistics = new ArrayList<>();
        List<IndexSearchStatistic> updateStatistics = new ArrayList<>();

        for (Map.Entry<String, IndexSearchStatistic> statisticEntry : statistics.entrySet()) {
            IndexSearchStatistic statistic = statisticEntry.getValue();
            int appId = statistic.getAppId();
            String sourceApk = PkgNameUtils.getTaskTypeName(appId);
            // At persist time, the app's package directory size in bytes is stored on each entry
            // in KB.
            long costSize = FileUtils3.getPackageDirSize(sourceApk);
            statistic.setIndexDatabaseSize((int) costSize / 1024);
            int eventType = statistic.getEventType();
            int operateType = statistic.getOperateType();
            QueryBuilder queryBuilder = new QueryBuilder(IndexSearchStatistic.class.getSimpleName());
            // A row must match on all three fields. With no match the entry is inserted as a new
            // row; otherwise it is merged into the first stored row.
            queryBuilder.whereEquals("eventType", eventType)
                    .and().whereEquals("appId", appId)
                    .and().whereEquals("operateType", operateType);
            List<IndexSearchStatistic> dbStatistics = databaseProxy.queryList(queryBuilder, IndexSearchStatistic.class);
            if (dbStatistics.isEmpty()) {
                newStatistics.add(statistic);
            } else {
                updateStatistics.add(mergeStatistic(dbStatistics, statistic));
            }
        }

        if (!newStatistics.isEmpty()) {
            databaseProxy.insertAll(newStatistics, IndexSearchStatistic.class);
        }

        if (!updateStatistics.isEmpty()) {
            databaseProxy.updateAll(updateStatistics, IndexSearchStatistic.class);
        }
    }

    private IndexSearchStatistic mergeStatistic(List<IndexSearchStatistic> dbStatistics, IndexSearchStatistic statistic) {
        IndexSearchStatistic dbStatistic = dbStatistics.get(0);
        int totalNum = dbStatistic.getEventNum();
        int minValue = dbStatistic.getMinExecTime();
        int maxValue = dbStatistic.getMaxExecTime();
        int avgValue = dbStatistic.getAvgExecTime();

        int newNum = statistic.getEventNum();
        int newMin = statistic.getMinExecTime();
        int newMax = statistic.getMaxExecTime();
        int newAvg = statistic.getAvgExecTime();

        // A row that was already reported is restarted from the new values.
        if (dbStatistic.getHasReported()) {
            dbStatistic.setEventNum(newNum);
            dbStatistic.setHasReported(false);
            dbStatistic.setIndexDatabaseSize(statistic.getIndexDatabaseSize());
            dbStatistic.setMaxExecTime(newMax);
            dbStatistic.setMinExecTime(newMin);
            dbStatistic.setAvgExecTime(newAvg);
        } else {
            dbStatistic.setIndexDatabaseSize(statistic.getIndexDatabaseSize());
            newNum += totalNum;
            dbStatistic.setEventNum(newNum);

            // Minimum and maximum can only widen, so a stored minimum of 4 stays when the new
            // batch's minimum is 6.
            if (newMin < minValue) {
                dbStatistic.setMinExecTime(newMin);
            }

            if (newMax > maxValue) {
                dbStatistic.setMaxExecTime(newMax);
            }

            // The stored average is weighted by event counts. 100 stored events averaging 10 and
            // 50 new events averaging 20 give (1000 + 1000) / 150 = 13, using integer division.
            newAvg *= statistic.getEventNum();
            avgValue *= totalNum;
            dbStatistic.setAvgExecTime((newAvg + avgValue) / newNum);
        }
        return dbStatistic;
    }

    private void updateStatistic(int type, int operateType, int eventType, int costTime) {
        IndexSearchStatistic statistic = getOrCreateStatistic(type, operateType, eventType);
        int totalSearches = statistic.getEventNum();
        int maxSearchTime = statistic.getMaxExecTime();
        int minSearchTime = statistic.getMinExecTime();

        // Running average from the stored average and count: an average of 10 over 3 events plus a
        // 22 ms search gives 52 / 4 = 13. Integer division drops any remainder.
        int currentTotalCost = statistic.getAvgExecTime() * totalSearches + costTime;
        totalSearches++;
        int newAvgSearchTime = currentTotalCost / totalSearches;
        statistic.setAvgExecTime(newAvgSearchTime);

        if (costTime < minSearchTime) {
            statistic.setMinExecTime(costTime);
        }

        if (costTime > maxSearchTime) {
            statistic.setMaxExecTime(costTime);
        }
        statistic.setEventNum(totalSearches);
    }

    private IndexSearchStatistic getOrCreateStatistic(int type, int operateType, int eventType) {
        String key = buildKey(type, operateType, eventType);
        IndexSearchStatistic statistic = statistics.get(key);
        if (statistic == null) {
            statistic = new IndexSearchStatistic();
            statistic.setAppId(type);
            statistic.setEventType(eventType);
            statistic.setOperateType(operateType);
            statistic.setEventNum(0);
            statistic.setMaxExecTime(0);
            // The minimum starts at Integer.MAX_VALUE and the maximum at 0, so the first recorded
            // time sets both.
            statistic.setMinExecTime(Integer.MAX_VALUE);
            statistic.setAvgExecTime(0);
            statistic.setIndexDatabaseSize(0);
            statistic.setLifeTime(0);
            statistic.setDescription("");
            statistic.setReportTime(0L);
            statistic.setHasReported(false);
            statistics.put(key, statistic);
        }
        return statistic;
    }

    private String buildKey(int type, int operateType, int eventType) {
        return eventType + "@" + type + "&" + operateType;
    }
}
