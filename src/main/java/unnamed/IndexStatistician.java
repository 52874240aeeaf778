/*
 * Counts events per (domain, eventType) pair in memory and writes the counts to the database in
 * batches. recordStatistic and recordStatisticWeighted only post a task to the guarder's task
 * runner. The posted task updates statisticMap while holding lock, and flushes once pendingCount
 * reaches 100. start must run before any event is accepted. stop flushes what is left under the
 * same lock, so its flush cannot interleave with a posted update.
 */
package unnamed;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.IndexSearchStatistic;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 索引统计
 */
public class IndexStatistician {

    private static final String TAG = "IndexStatistician";

    // 缓存的统计数据达到一定数量后，才持久化到数据库
    private static final int BATCH_PERSIST_COUNT = 100;

    private final Object lock = new Object();

    // 避免重复插入，key为domain与eventType的组合，value为统计数据
    private Map<String, IndexSearchStatistic> statisticMap = new HashMap<>();

    /**
     * Set by start and cleared by stop; while it is false, both record methods return before
     * posting anything.
     */
    private boolean started = false;

    // 保留持久化到数据库前，内存中的数据量
    private int pendingCount = 0;

    private final StatisticianGuarder guarder;

    /**
     * Scratch list that persistStatistics fills with stored rows to update and empties at the end
     * of each call.
     */
    private List<IndexSearchStatistic> updateList = new ArrayList<>();

    /**
     * Scratch list that persistStatistics fills with new entries to insert and empties at the end
     * of each call.
     */
    private List<IndexSearchStatistic> insertList = new ArrayList<>();

    public IndexStatistician(StatisticianGuarder guarder) {
        this.guarder = guarder;
    }

    /**
     * 启动统计
     */
    public void start() {
        DSLog.it(TAG, "IndexStatistician start.");
        if (started) {
            return;
        }
        started = true;
    }

    /**
     * 将缓存中的数据持久化到数据库中，并清空缓存
     */
    public void stop() {
        // 防止stop做持久化时，回调同时操作缓存中的数据
        synchronized (lock) {
            if (this.started) {
                persistStatistics(this.statisticMap);
                this.statisticMap.clear();
                started = false;
            }
        }
    }

    /**
     * 统计一次事件
     *
     * @param domain 统计键的第一部分
     * @param eventType 统计键的第二部分
     */
    public void recordStatistic(int domain, int eventType) {
        // The event is dropped without counting when recording hasn't started or there is no
        // guarder to run the task.
        if (!this.started || this.guarder == null) {
            return;
        }
        this.guarder.post(() -> recordStatisticNow(domain, eventType));
    }

    private void recordStatisticNow(int domain, int eventType) {
        synchronized (this.lock) {
            try {
                updateStatistic(domain, eventType);
                // This adds one per event even when the event only bumps an existing entry, so the
                // threshold counts events, not keys. For example, 100 events on a single key
                // trigger a flush that writes one row.
                this.pendingCount++;
                if (this.pendingCount >= BATCH_PERSIST_COUNT) {
                    // 数量满足，先持久化到数据库中，然后清理缓存。
                    persistStatistics(this.statisticMap);
                    this.pendingCount = 0;
                    this.statisticMap.clear();
                }
            } catch (Exception e) {
                // The map and pendingCount are left as they were. If the flush threw, the next
                // event pushes pendingCount past 100 again and retries the flush with the same
                // entries plus the new one.
                DSLog.et(TAG, "IndexStatistician statistic has exception, errMsg: %s", e.getMessage());
            }
        }
    }

    /**
     * 统计一次事件，并按给定数量累计待持久化的数据量
     *
     * @param domain 统计键的第一部分
     * @param eventType 统计键的第二部分
     * @param batchCount 数量
     */
    public void recordStatisticWeighted(int domain, int eventType, int batchCount) {
        if (!this.started || this.guarder == null) {
            return;
        }
        this.guarder.post(() -> recordStatisticWeightedNow(domain, eventType, batchCount));
    }

    private void recordStatisticWeightedNow(int domain, int eventType, int batchCount) {
        synchronized (this.lock) {
            updateStatistic(domain, eventType);
            // The entry's eventNum still grows by only one while pendingCount grows by batchCount.
            // For example, three calls with batchCount 40 reach 120 and flush on the third call,
            // with eventNum 3.
            this.pendingCount = this.pendingCount + batchCount;
            if (this.pendingCount >= BATCH_PERSIST_COUNT) {
                persistStatistics(this.statisticMap);
                this.pendingCount = 0;
                this.statisticMap.clear();
            }
        }
    }

    private void updateStatistic(int domain, int eventType) {
        String key = buildStatisticKey(domain, eventType);
        IndexSearchStatistic statistic = this.statisticMap.get(key);
        // A new entry starts at eventNum 0, so the increment below leaves it at 1.
        if (statistic == null) {
            statistic = createStatistic(domain, eventType);
        }
        int count = statistic.getEventNum() + 1;
        statistic.setEventNum(count);
        this.statisticMap.put(key, statistic);
    }

    /**
     * 将统计数据持久化到数据库
     *
     * @param statisticMap 待持久化的统计数据
     */
    private void persistStatistics(Map<String, IndexSearchStatistic> statisticMap) {
        DSLog.it(TAG, "persist IndexStatistics to DB starts.");
        final DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        QueryBuilder queryBuilder = new QueryBuilder(IndexSearchStatistic.class.getSimpleName());
        // Only rows with eventType 3 are loaded, which is the value createStatistic stamps on
        // every entry it builds.
        queryBuilder.whereEquals("eventType", 3);
        List<IndexSearchStatistic> existedList = databaseProxy.queryList(queryBuilder, IndexSearchStatistic.class);
        if (existedList.isEmpty()) {
            // With no stored rows, every cached entry is inserted as it is.
            databaseProxy.insertAll(new ArrayList<>(statisticMap.values()), IndexSearchStatistic.class);
            return;
        }
        Map<String, IndexSearchStatistic> existedMap = new HashMap<>();

        for (IndexSearchStatistic statistic : existedList) {
            // Stored rows are keyed by appId and operateType, the fields createStatistic fills
            // from domain and eventType, so these keys match statisticMap's keys.
            String key = buildStatisticKey(statistic.getAppId(), statistic.getOperateType());
            existedMap.put(key, statistic);
        }

        for (Map.Entry<String, IndexSearchStatistic> entry : statisticMap.entrySet()) {
            if (existedMap.containsKey(entry.getKey())) {
                IndexSearchStatistic existed = existedMap.get(entry.getKey());
                // A row that was already reported starts again from this batch.
                int storedNum = existed.getHasReported() ? 0 : existed.getEventNum();
                // Example: a stored row with 7 that was not reported, plus 5 from this batch,
                // becomes 12; if the row was reported, it becomes 5.
                existed.setEventNum(storedNum + entry.getValue().getEventNum());
                existed.setHasReported(false);
                // The stored row object is updated, not the cached entry, so the write goes to the
                // existing row.
                this.updateList.add(existed);
            } else {
                this.insertList.add(entry.getValue());
            }
        }
        if (this.insertList.size() > 0) {
            databaseProxy.insertAll(this.insertList, IndexSearchStatistic.class);
        }
        if (this.updateList.size() > 0) {
            databaseProxy.updateAll(this.updateList, IndexSearchStatistic.class);
        }

        // Both lists are emptied after the writes so the next flush starts from nothing.
        this.updateList.clear();
        this.insertList.clear();
    }

    private String buildStatisticKey(int pkgName, int domain) {
        // Builds keys such as "5$2" for the arguments 5 and 2. The separator keeps the pairs (1,
        // 23) and (12, 3) apart, as "1$23" and "12$3".
        return new StringBuilder().append(pkgName).append("$").append(domain).toString();
    }

    private IndexSearchStatistic createStatistic(int domain, int eventType) {
        IndexSearchStatistic statistic = new IndexSearchStatistic();
        statistic.setAppId(domain);
        statistic.setEventType(3);
        statistic.setOperateType(eventType);
        statistic.setEventNum(0);
        statistic.setMaxExecTime(0);
        // minExecTime starts at Integer.MAX_VALUE, so any real time compared against it would be
        // smaller.
        statistic.setMinExecTime(Integer.MAX_VALUE);
        statistic.setLifeTime(0);
        statistic.setAvgExecTime(0);
        statistic.setReportTime((long) 0);
        statistic.setHasReported(false);
        return statistic;
    }

}
