/*
 * Drains the stored search tasks of one task type on the calling thread, after an idle check from
 * IndexBuildController. Callers must run prepare, then execute, then reset. prepare picks the type
 * and the heavy flag. execute builds and fills the inherited taskCache, then runs and reports each
 * task it takes. reset clears the flags so the next prepare starts clean. The inherited taskType
 * field doubles as an iteration counter that checkAndControlRunFreq uses to insert pauses, while
 * checkCount carries over between runs and triggers a periodic duplicate cleanup.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

public class IndexTaskExecutor extends IndexTasker {
    private final IndexBuildController idleChecker;
    /**
     * True between prepare and reset; the scheduler reads it to tell whether a run is in progress.
     */
    private boolean started;
    private int indexTaskItemType;
    /**
     * prepare only ever sets this to true, so without reset a heavy type would leave the next
     * non-heavy type passed to the idle check as heavy.
     */
    private boolean heavyTask;
    private int checkCount;

    public IndexTaskExecutor(Context context) {
        super(context);
        started = false;
        heavyTask = false;
        checkCount = 0;
        idleChecker = IndexBuildController.getInstance(context);
    }

    public void prepare(int type) {
        indexTaskItemType = type;
        started = true;
        taskType = 0;
        // Types in this list set heavyTask, which execute passes to isAllowBuildIndex. Any other
        // type leaves heavyTask as it was, which is false after construction or reset.
        if (indexTaskItemType == 2
                || indexTaskItemType == 10
                || indexTaskItemType == 12
                || indexTaskItemType == 13
                || indexTaskItemType == 5
                || indexTaskItemType == 4
                || indexTaskItemType == 14
                || indexTaskItemType == 15
                || indexTaskItemType == 17) {
            heavyTask = true;
        }
    }

    /**
     * 依次取出任务执行，直到没有任务、线程被中断或不再允许建索引才退出方法
     */
    public void execute() {

        // When building is refused, stored records of the listed types are removed through
        // statistics.removeByField and no task is executed in this run.
        if (!idleChecker.isAllowBuildIndex(heavyTask)) {
            statistics.removeByField("type", 2);
            statistics.removeByField("type", 10);
            statistics.removeByField("type", 12);
            statistics.removeByField("type", 13);
            statistics.removeByField("type", 5);
            statistics.removeByField("type", 4);
            statistics.removeByField("type", 14);
            statistics.removeByField("type", 17);

            DSLog.it("IndexTaskExecutor", "IndexTaskExecutor end by no idle,indexTaskItemType:" + indexTaskItemType);
            return;
        }

        DSLog.it("IndexTaskExecutor", "IndexTaskExecutor starts, indexTaskItemType:" + indexTaskItemType);
        // A new cache is created for this type on every run, before the first reload.
        taskCache = createCache(indexTaskItemType);
        reloadCache(indexTaskItemType);
        int processedTask = 0;

        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                DSLog.et("IndexTaskExecutor",
                        "IndexTaskExecutor end, current thread is interrupted, indexTaskItemType:%s",
                        indexTaskItemType);
                break;
            }

            // Type 15 repeats the heavy idle check before every task, so it can stop partway
            // through its queue. Other types check only once, at the start of execute.
            if (indexTaskItemType == 15 && !idleChecker.isAllowBuildIndex(true)) {
                break;
            }

            // The loop ends when the cache is empty. A null take does not end the loop; it still
            // throttles.
            if (taskCache.isEmpty()) {
                DSLog.it("IndexTaskExecutor", "IndexTaskExecutor end, cacheManager is empty, indexTaskItemType:%s",
                        indexTaskItemType);
                break;
            }
            SearchTaskItem searchTaskItem = taskCache.takeNextTask();
            if (searchTaskItem != null) {
                // Each successful take is followed by a reload, so the empty check above sees
                // whatever reloadCache adds during the run, not only what was loaded at the start.
                reloadCache(indexTaskItemType);
                processedTask++;
                executeTask(searchTaskItem);
                reportStatistic(searchTaskItem);
            }
            checkAndControlRunFreq();
        }
        DSLog.it("IndexTaskExecutor", "IndexTaskExecutor ends, indexTaskItemType: %s, number of executed tasks: %s.",
                indexTaskItemType, processedTask);
    }

    public void reset() {
        started = false;
        heavyTask = false;
        taskType = 0;
    }

    /**
     * Runs after every loop pass. checkCount rises by one per call; on the 301st call it triggers
     * statistics.removeDuplicates and restarts at 0. taskType rises likewise; on the 101st call
     * since it was last zeroed, if the device is not charging, the thread sleeps 3000 ms and the
     * counter restarts at 0. While charging, the counter keeps climbing, so the pause comes on the
     * first pass after charging stops.
     */
    public void checkAndControlRunFreq() {
        long start = System.currentTimeMillis();

        checkCount++;
        if (checkCount > 300) {
            statistics.removeDuplicates();
            checkCount = 0;
        }

        taskType++;
        if (taskType > 100 && !idleChecker.isCharging()) {
            SystemClock.sleep(3000);
            taskType = 0;
        }

        DSLog.it("IndexTaskExecutor", "checkAndControlIndexRunFreq end, cost:%s",
                (System.currentTimeMillis() - start));
    }

    public boolean isStarted() {
        return started;
    }
}
