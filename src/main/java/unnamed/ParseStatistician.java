/*
 * Keeps parsing statistics per file extension in memory: file count, minimum, maximum and average
 * parse time, and maximum and average size and depth. It merges them into database rows in
 * batches. recordParse posts a task to the guarder's task runner, and that task updates
 * statisticMap under lock and flushes after 100 parses. For each extension, persistStatistics
 * looks up the stored row and then either inserts the entry, replaces a row that was already
 * reported, or merges into one that was not. start must run before recording; stop flushes the
 * rest and clears the map.
 */
package unnamed;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.ParseStatistic;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件解析统计
 */
public class ParseStatistician {

    private static final String TAG = "ParseStatistician";

    // 缓存的statisticMap数据达到一定数量后，才持久化到数据库
    private static final int BATCH_PERSIST_COUNT = 100;

    // 避免重复插入，key为docType，value为统计数据
    private final Map<String, ParseStatistic> statisticMap = new HashMap<>();

    private final Object lock = new Object();

    private boolean started = false;

    // 保留持久化到数据库前，内存中的数据量
    private int pendingCount = 0;

    private final StatisticianGuarder guarder;

    public ParseStatistician(StatisticianGuarder guarder) {
        this.guarder = guarder;
    }

    /**
     * 启动统计
     */
    public void start() {
        DSLog.it(TAG, "ParseStatistician start.");
        if (started) {
            return;
        }
        started = true;
    }

    /**
     * 将缓存中的数据持久化到数据库中，并清空缓存
     */
    public void stop() {
        synchronized (this.lock) {
            if (this.started) {
                persistStatistics(this.statisticMap);
                this.statisticMap.clear();
                this.started = false;
            }
        }
    }

    /**
     * 统计
     *
     * @param filePath 文件路径
     * @param parseTime 解析耗时
     */
    public void recordParse(String filePath, int parseTime) {
        // Parses are ignored until start runs, or when there is no guarder to run the task.
        if (!this.started || this.guarder == null) {
            return;
        }

        // Empty paths are dropped here, before any file lookup happens on the runner thread.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        this.guarder.post(() -> recordParseNow(filePath, parseTime));
    }

    private void recordParseNow(String filePath, int parseTime) {
        synchronized (this.lock) {
            updateParseStatistic(filePath, parseTime);
            // One per parse, whether the extension is new or already cached.
            this.pendingCount++;
            if (this.pendingCount >= BATCH_PERSIST_COUNT) {
                // 数量满足，先持久化到数据库中，然后清理缓存。
                persistStatistics(this.statisticMap);
                this.statisticMap.clear();
                this.pendingCount = 0;
            }
        }
    }

    private void updateParseStatistic(String filePath, int parseTime) {
        final String docType = FileUtils3.getFileExtension(filePath);
        // The size from FileUtils3 is divided by 1024 with truncation, so 3000 becomes 2.
        final int fileSize = (int) (FileUtils3.getFileSize(filePath) / 1024);
        final int depth = FileUtils3.countPathSeparators(filePath, 1);
        if (this.statisticMap.containsKey(docType)) {
            ParseStatistic parseStatistic = this.statisticMap.get(docType);
            if (parseTime > parseStatistic.getMaxExecTime()) {
                parseStatistic.setMaxExecTime(parseTime);
            }
            if (parseTime < parseStatistic.getMinExecTime()) {
                parseStatistic.setMinExecTime(parseTime);
            }
            // Running average: the old average times the old count, plus the new value, divided by
            // count + 1, in integer arithmetic. For example, an average of 10 over 2 files plus a
            // new value of 16 gives (20 + 16) / 3 = 12.
            parseStatistic.setAvgExecTime((parseStatistic.getAvgExecTime() * parseStatistic.getFileNum() + parseTime)
                / (parseStatistic.getFileNum() + 1));
            if (fileSize > parseStatistic.getMaxFileSize()) {
                parseStatistic.setMaxFileSize(fileSize);
            }
            parseStatistic.setAvgFileSize((parseStatistic.getAvgFileSize() * parseStatistic.getFileNum() + fileSize)
                / (parseStatistic.getFileNum() + 1));
            if (depth > parseStatistic.getMaxFileDepth()) {
                parseStatistic.setMaxFileDepth(depth);
            }
            parseStatistic.setAvgFileDepth((parseStatistic.getAvgFileDepth() * parseStatistic.getFileNum() + depth)
                / (parseStatistic.getFileNum() + 1));
            // The count is raised only after all three averages have used the old count; moving
            // this line up would skew them.
            parseStatistic.setFileNum(parseStatistic.getFileNum() + 1);
            this.statisticMap.put(docType, parseStatistic);
        } else {
            // For the first sample of an extension, every minimum, maximum and average equals that
            // sample.
            ParseStatistic parseStatistic = new ParseStatistic();
            parseStatistic.setDocType(docType);
            parseStatistic.setAvgFileSize(fileSize);
            parseStatistic.setMaxFileSize(fileSize);
            parseStatistic.setAvgFileDepth(depth);
            parseStatistic.setMaxFileDepth(depth);
            parseStatistic.setFileNum(1);
            parseStatistic.setAvgExecTime(parseTime);
            parseStatistic.setMaxExecTime(parseTime);
            parseStatistic.setMinExecTime(parseTime);
            parseStatistic.setReportTime(0L);
            parseStatistic.setHasReported(false);
            this.statisticMap.put(docType, parseStatistic);
        }
    }

    /**
     * 将统计数据持久化到数据库
     *
     * @param statisticMap 待持久化的统计数据
     */
    private void persistStatistics(Map<String, ParseStatistic> statisticMap) {
        DSLog.it(TAG, "persist ParseStatistics to DB starts.");
        final DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        final List<ParseStatistic> insertList = new ArrayList<>();
        final List<ParseStatistic> updateList = new ArrayList<>();

        for (Map.Entry<String, ParseStatistic> entry : statisticMap.entrySet()) {
            ParseStatistic parseStatistic = entry.getValue();
            String docType = parseStatistic.getDocType();
            // Entries with an empty docType are skipped, and the clear that follows the flush
            // discards them.
            if (TextUtils.isEmpty(docType)) {
                continue;
            }
            QueryBuilder query = new QueryBuilder(ParseStatistic.class.getSimpleName());
            query.whereEquals("docType", docType);
            // One query is made per cached extension, and only the first matching row is used.
            List<ParseStatistic> queryResults = databaseProxy.queryList(query, ParseStatistic.class);
            if (queryResults.isEmpty()) {
                insertList.add(parseStatistic);
                continue;
            }
            ParseStatistic stored = queryResults.get(0);
            if (stored.getHasReported()) {
                // A row that was already reported starts again from this batch.
                parseStatistic.setId(stored.getId());
                updateList.add(parseStatistic);
            } else {
                mergeStatistic(stored, parseStatistic);
                updateList.add(stored);
            }
        }
        if (!insertList.isEmpty()) {
            databaseProxy.insertAll(insertList, ParseStatistic.class);
        }
        if (!updateList.isEmpty()) {
            databaseProxy.updateAll(updateList, ParseStatistic.class);
        }
    }

    /**
     * Combines averages weighted by file counts. For example, a stored average of 10 over 4 files
     * and a current average of 20 over 1 file give (40 + 20) / 5 = 12. The current entry always
     * has a count of at least 1, so fileNum is never zero.
     */
    private void mergeStatistic(ParseStatistic stored, ParseStatistic current) {
        if (current.getMaxExecTime() > stored.getMaxExecTime()) {
            stored.setMaxExecTime(current.getMaxExecTime());
        }
        if (current.getMinExecTime() < stored.getMinExecTime()) {
            stored.setMinExecTime(current.getMinExecTime());
        }
        if (current.getMaxFileSize() > stored.getMaxFileSize()) {
            stored.setMaxFileSize(current.getMaxFileSize());
        }
        if (current.getMaxFileDepth() > stored.getMaxFileDepth()) {
            stored.setMaxFileDepth(current.getMaxFileDepth());
        }
        int fileNum = stored.getFileNum() + current.getFileNum();
        stored.setAvgExecTime((stored.getAvgExecTime() * stored.getFileNum()
            + current.getAvgExecTime() * current.getFileNum()) / fileNum);
        stored.setAvgFileSize((stored.getAvgFileSize() * stored.getFileNum()
            + current.getAvgFileSize() * current.getFileNum()) / fileNum);
        stored.setAvgFileDepth((stored.getAvgFileDepth() * stored.getFileNum()
            + current.getAvgFileDepth() * current.getFileNum()) / fileNum);
        // The count is set last, because the three averages above need the stored row's old count.
        stored.setFileNum(fileNum);
    }
}
