/*
 * Re-runs index tasks recorded in the task table with a type other than 15. enable and disable
 * toggle a started flag that only validate checks; validate hands reprocessFailedTasks to the
 * guarder's handler, while reprocessFailedTasks can also be called directly and ignores the flag.
 * Reprocessing first writes RUNNING rows back to INIT in the database and only then asks the
 * global search manager to schedule each row's task type again.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Arrays;
import java.util.List;

public class FailedIndexTaskExecutor {
    private final Context context;

    private final IndexServiceGuarder monitor;

    private boolean started = false;

    public FailedIndexTaskExecutor(Context context, IndexServiceGuarder monitor) {
        this.context = context;
        this.monitor = monitor;
    }

    /**
     * A second call while already started does nothing and does not log again.
     */
    public void enable() {
        if (started) {
            return;
        }

        started = true;
        DSLog.it("FailedIndexTaskExecutor", "FailedIndexTaskExecutor is enabled.");
    }

    public void disable() {
        started = false;
    }

    public void validate() {
        if (!started) {
            DSLog.et("FailedIndexTaskExecutor", "Monitor has not started, cannot execute validate.");
            return;
        }

        if (monitor != null) {
            // Posted rather than run inline, so the query and rescheduling happen on the handler
            // thread; with a null guarder nothing is run at all.
            monitor.post(this::reprocessFailedTasks);
        }
    }

    public void reprocessFailedTasks() {
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        QueryBuilder queryCondition = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        queryCondition.whereNotEquals("type", 15);
        List<SearchTaskItem> failedTasks = databaseProxy.queryList(queryCondition,
            SearchTaskItem.class);

        // With no matching rows nothing is updated or scheduled.
        if (failedTasks.isEmpty()) {
            DSLog.et("FailedIndexTaskExecutor", "no failed index task found.");
            return;
        }

        resetRunningTasks(failedTasks);
        rescheduleTasks(failedTasks);
    }

    private void resetRunningTasks(List<SearchTaskItem> failedTasks) {
        for (SearchTaskItem taskItem : failedTasks) {
            // A null status is skipped because comparing it with an int ordinal would unbox null
            // and throw NullPointerException.
            if (taskItem.getStatus() == null) {
                continue;
            }

            // 把执行一半的任务重置到初始状态
            if (IndexTaskStatus.RUNNING.ordinal() == taskItem.getStatus()) {
                // Status is stored as the enum ordinal, so reordering the IndexTaskStatus
                // constants would change what stored rows mean.
                taskItem.setStatus(IndexTaskStatus.INIT.ordinal());
                if (taskItem.getOp() == 0) {
                    taskItem.setOp(1);
                }
            }
        }

        // The whole list is written back, including unchanged rows, before any task is
        // rescheduled, so rescheduled tasks start from INIT.
        DatabaseProxy.getInstance().updateAll(failedTasks, SearchTaskItem.class);
    }

    private void rescheduleTasks(List<SearchTaskItem> failedTasks) {
        int count = failedTasks.size();
        int[] indexTaskTypes = new int[count];
        GlobalSearchManager globalSearchManager = GlobalSearchManager.getInstance(context);
        // 重新拉起失败的任务
        for (int i = 0; i < count; i++) {
            // scheduleIndexTask is called once per row, so two rows with the same type call it
            // twice with that type; the array only feeds the log line.
            indexTaskTypes[i] = failedTasks.get(i).getType();
            globalSearchManager.scheduleIndexTask(indexTaskTypes[i], true);
        }
        DSLog.it("FailedIndexTaskExecutor",
            "Failed tasks have been pulled up again, indexTaskTypes: %s",
            Arrays.toString(indexTaskTypes));
    }
}
