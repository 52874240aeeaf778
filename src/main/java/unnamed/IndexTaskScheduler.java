/*
 * Accepts incoming search tasks, trims the stored queue for their type or user, saves them, and
 * then runs the matching executor pass on one dedicated thread. handleIndexTask decides which
 * stored rows to drop before saving. scheduleIndexTask submits runIndexTask to a one-thread
 * ScheduledThreadPoolExecutor and blocks the caller until the pass ends or a configurable timeout
 * passes. runIndexTask drives the shared IndexTaskExecutor through prepare, execute and reset.
 * Because the pool has one thread, passes never overlap, and a caller may wait behind passes
 * queued earlier.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public class IndexTaskScheduler {
    private final Context context;
    private final IndexTaskRepository taskRepository;
    /**
     * A core size of 1 makes every submitted pass run in turn on the same worker thread, which is
     * why taskExecutor can be shared without runs overlapping.
     */
    private final ScheduledThreadPoolExecutor scheduledExecutor;
    /**
     * One executor instance serves every type; its started flag is what isExecutorIdle reports.
     */
    private final IndexTaskExecutor taskExecutor;

    public IndexTaskScheduler(Context context) {
        DSLog.it("IndexTaskScheduler", "create IndexTaskScheduler");
        this.context = context;
        this.taskRepository = new IndexTaskRepository();
        this.taskExecutor = new IndexTaskExecutor(context);
        this.scheduledExecutor = new ScheduledThreadPoolExecutor(1, new IndexThreadFactory());
    }

    public void handleIndexTask(int userId, SearchTaskItem newSearchItem, boolean needDelay) {
        final int searchTaskItemType = newSearchItem.getType();
        DSLog.it("IndexTaskScheduler", "handleIndexTask start, searchTaskItemType %s", searchTaskItemType);
        // Type 7 clears the file task cache and every stored task of this user before saving
        // itself. It is always scheduled with needDelay true, whatever the argument says.
        if (searchTaskItemType == 7) {
            new CacheManager(TaskCacheType.FILE_TASK_CACHE).clear();
            taskRepository.removeByField("userId", userId);
            boolean result = taskRepository.saveTask(newSearchItem);
            if (result) {
                scheduleIndexTask(7, true);
            }
        } else {
            // For the remaining types, type 6 clears this user's tasks, types 12, 13, 14 and 17
            // replace tasks of their own type, and type 16 may add a delayed crawl task. Any other
            // type keeps existing rows, and every path then saves the new item. Types 2, 10, 4 and
            // 5 go to the else branch, which leaves only the newest task of that type queued.
            if (searchTaskItemType != 2 &&
                    searchTaskItemType != 10 &&
                    searchTaskItemType != 4 &&
                    searchTaskItemType != 5) {
                if (searchTaskItemType == 6) {
                    taskRepository.removeByField("userId", userId);
                } else if (searchTaskItemType == 16) {
                    // Only the low four bits of op are checked. For example, op 0x21 gives 1 and
                    // queues a delayed crawl item, while op 0x12 gives 2 and does not. op must be
                    // non-null here, because intValue is called on it.
                    int doFlag = (newSearchItem.getOp().intValue()) & 0xF;
                    if (doFlag == 1) {
                        SearchTaskItem delayedCrawlItem = buildDelayedFileCrawlItem(newSearchItem);
                        // buildDelayedFileCrawlItem returns null when nothing is left to queue,
                        // and saveTask then writes nothing.
                        taskRepository.saveTask(delayedCrawlItem);
                    }
                } else if (searchTaskItemType == 17) {
                    taskRepository.removeByField("type", searchTaskItemType);
                } else {
                    switch (searchTaskItemType) {
                        case 12:
                        case 13:
                        case 14:
                            taskRepository.removeByField("type", searchTaskItemType);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                taskRepository.removeByField("type", searchTaskItemType);
            }
            // 在去掉了相同任务后进行保存
            if (taskRepository.saveTask(newSearchItem)) {
                scheduleIndexTask(searchTaskItemType, needDelay);
            }
        }
    }


    /**
     * 组装延迟DFC的任务项
     *
     * @param newSearchItem 原始的检索对象
     * @return 待保存到数据的任务项
     */
    private SearchTaskItem buildDelayedFileCrawlItem(SearchTaskItem newSearchItem) {
        // 只获取带索引标记的文件内容
        List<String> fileContentList = DbUtils.splitString(newSearchItem.getIds(), "\\|");
        // ids holds entries separated by "|". Example: for ids "a|b|c", where b fails
        // FileUtils3.isIndexableContent and a already appears in a stored type 15 task, the result
        // is a new type 15 item with ids "c". An empty split, no indexable entries or no new
        // entries all return null.
        if (CollectionUtils2.isEmpty(fileContentList)) {
            return null;
        }
        fileContentList = fileContentList.stream()
                .filter(FileUtils3::isIndexableContent)
                .collect(Collectors.toList());

        if (CollectionUtils2.isEmpty(fileContentList)) {
            return null;
        }

        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        QueryBuilder taskQuery = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        taskQuery.whereEquals("type", 15);
        List<SearchTaskItem> searchTaskItems = databaseProxy.queryList(taskQuery, SearchTaskItem.class);
        // The limit counts stored type 15 rows, not the entries inside them. With the default of
        // 1000, once more than 1000 such rows exist, no further item is built.
        int delayedDfcMaxSize = ConfigCenter.loadConfigs().getInt("delayed.file.crawl.max.item", 1000);
        if (searchTaskItems.size() > delayedDfcMaxSize) {
            DSLog.et("IndexTaskScheduler", "buildDelayedFileCrawlSearchTaskItem exceed max size:" + delayedDfcMaxSize);
            return null;
        }

        // 只检查是否已经存在相同的路径项
        Set<String> existedContentSet = new HashSet<>();
        // Every entry of every stored type 15 task goes into the set, so an entry is skipped if
        // any earlier delayed task already carries it.
        for (SearchTaskItem item : searchTaskItems) {
            List<String> savedItems = DbUtils.splitString(item.getIds(), "\\|");
            if (savedItems != null) {
                existedContentSet.addAll(savedItems);
            }
        }

        fileContentList = fileContentList.stream()
                .filter(item -> isNotInSet(existedContentSet, item))
                .collect(Collectors.toList());

        // 无需要提交的DFC任务
        if (CollectionUtils2.isEmpty(fileContentList)) {
            return null;
        }

        // The new task has type 15, op 1 and content crawling on, and it copies package, priority,
        // status, run count, start time and user from the incoming item. runIndexTask later runs
        // type 15 ahead of each type 2 pass.
        SearchTaskItem newSearchTaskItem = new SearchTaskItem();
        newSearchTaskItem.setType(15);
        newSearchTaskItem.setPkgName(newSearchItem.getPkgName());
        newSearchTaskItem.setIds(DbUtils.joinNonEmpty(fileContentList, "|"));
        newSearchTaskItem.setOp(1);
        newSearchTaskItem.setPriority(newSearchItem.getPriority());
        newSearchTaskItem.setStatus(newSearchItem.getStatus());
        newSearchTaskItem.setIsCrawlContent(true);
        newSearchTaskItem.setRunTimes(newSearchItem.getRunTimes());
        newSearchTaskItem.setStartTime(newSearchItem.getStartTime());
        newSearchTaskItem.setUserId(newSearchItem.getUserId());

        return newSearchTaskItem;
    }

    private static boolean isNotInSet(Set<String> set, String item) {
        return !set.contains(item);
    }

    /**
     * Blocks the caller until the pass finishes, fails or times out; failures are logged, not
     * thrown. The pass is delayed by 1000 ms only when needDelay is true and IndexBuildController
     * refuses to build without delay; otherwise it is submitted at once. The timed wait includes
     * any time spent queued behind earlier passes on the single thread.
     */
    public void scheduleIndexTask(int searchTaskItemType, boolean needDelay) {
        DSLog.it("IndexTaskScheduler", "scheduleIndexTask start, searchTaskItemType:%s, delayControl:%s",
                searchTaskItemType, needDelay);

        long start = System.currentTimeMillis();
        final int delayDefaultTimeout = 1;
        final int second_ms = 1000;
        // 24 hours, which is 86,400,000 ms, is passed to getInt as the default timeout.
        final int scheduleTaskTimeout_ms = 24 * 60 * 60 * 1000;
        int timeout = ConfigCenter.loadConfigs().getInt(
                "Schedule_Index_Task_Timeoutremote", scheduleTaskTimeout_ms);
        boolean isSuccess = true;
        boolean cancelResult = false;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                IndexTaskScheduler.this.runIndexTask(searchTaskItemType);
            }
        };
        Future<?> future;

        if (!IndexBuildController.getInstance(context).isAllowBuildIndexWithoutDelay() && needDelay) {
            future = scheduledExecutor.schedule(runnable, delayDefaultTimeout * second_ms, TimeUnit.MILLISECONDS);
        } else {
            future = scheduledExecutor.submit(runnable);
        }

        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            DSLog.et("IndexTaskScheduler", "ExecutionException: " + e.getMessage());
            isSuccess = false;
        } catch (InterruptedException e) {
            DSLog.et("IndexTaskScheduler", "InterruptedException: " + e.getMessage());
            isSuccess = false;
        } catch (CancellationException e) {
            DSLog.et("IndexTaskScheduler", "CancellationException: " + e.getMessage());
            isSuccess = false;
        } catch (TimeoutException e) {
            DSLog.et("IndexTaskScheduler", "TimeoutException: " + e.getMessage());
            isSuccess = false;
            // cancel(true) interrupts the worker if the pass is running. IndexTaskExecutor.execute
            // tests the interrupt flag at the top of each loop pass, so the run ends at its next
            // check.
            cancelResult = future.cancel(true);

            // 上报超时事件，供后续分析
            LinkedHashMap<String, String> map = new LinkedHashMap<>(16);
            map.put("duration", String.valueOf(System.currentTimeMillis() - start));
            map.put("taskName", "scheduleIndexTaskTimeout");
            map.put("taskType", String.valueOf(searchTaskItemType));
            map.put("result", cancelResult ? "success" : "failed");
            EventReporter.refreshInstance().reportEvent(map);
        }

        DSLog.it("IndexTaskScheduler", "scheduleIndexTask end, searchTaskItemType:%s, timeout:%s, " +
                        "isSuccess:%s, cancelResult:%s, cost:%s",
                searchTaskItemType, timeout, isSuccess, cancelResult, (System.currentTimeMillis() - start));
    }

    /**
     * True only while no pass is between prepare and reset.
     */
    public boolean isExecutorIdle() {
        if (taskExecutor == null) {
            return false;
        }
        return !taskExecutor.isStarted();
    }

    /**
     * Passes already queued still finish, but new submissions are refused. A later
     * scheduleIndexTask call then gets RejectedExecutionException from the executor.
     */
    public void shutdownScheduler() {
        scheduledExecutor.shutdown();
    }

    private void runIndexTask(int searchTaskItemType) {
        if (taskExecutor != null) {
            // 类型2执行前先执行延迟文件爬取任务
            if (searchTaskItemType == 2) {
                // The nested call completes a full type 15 pass, including its reset, on the same
                // thread before the type 2 pass is prepared, so the two never interleave.
                runIndexTask(15);
            }
            taskExecutor.prepare(searchTaskItemType);
            taskExecutor.execute();
            taskExecutor.reset();
        }
    }

    /**
     * Gives every worker the same thread group and name, a stack size of 0 that leaves the size to
     * the runtime, the logging exception handler and non-daemon status.
     */
    private static class IndexThreadFactory implements ThreadFactory {
        // 固化设置线程属性
        private final ThreadGroup threadGroup;
        private final String threadName;

        /**
         * 初始化线程的属性
         */
        IndexThreadFactory() {
            // The security manager's thread group is used when one is installed; otherwise the
            // group of the thread that creates this factory is used.
            SecurityManager s = System.getSecurityManager();
            this.threadGroup =
                    (s != null) ?
                            s.getThreadGroup() :
                            Thread.currentThread().getThreadGroup();
            this.threadName = "IndexTaskExecutorThread";
        }

        @Override
        public Thread newThread(Runnable httpThreadPoolRunnable) {
            // 根据初始属性 创建线程
            Thread thread = new Thread(this.threadGroup, httpThreadPoolRunnable, this.threadName,
                    0L);
            // 设置线程异常的处理(重要)
            thread.setUncaughtExceptionHandler(new IndexThreadExceptionHandler());
            // A new thread inherits daemon status from the thread that creates it, so this forces
            // non-daemon even when that creator was a daemon.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            return thread;
        }
    }

    /**
     * Only logs the thread name and message. Exceptions thrown inside a submitted Runnable are
     * captured by its Future and surface as ExecutionException in scheduleIndexTask, so this
     * handler sees only failures outside task bodies.
     */
    private static class IndexThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            if (throwable != null && thread != null) {
                DSLog.et(
                        "IndexTaskScheduler",
                        "Thread %s got uncaught exception: %s",
                        thread.getName(),
                        throwable.getMessage());
            }
        }
    }

}
