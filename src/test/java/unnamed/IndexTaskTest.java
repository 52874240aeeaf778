/*
 * Covers the index task path for one plain text file. A task built with INIT status is run by
 * IndexTaskScheduler. It then leaves the task table empty and exactly one Lucene document whose
 * _data is the file path. A task left RUNNING is reset by FailedIndexTaskExecutor and run the same
 * way. The last test starts IndexServiceGuarder and checks the three jobs it leaves pending.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndexTaskTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private File file;

    @Before
    public void setUp() throws Exception {
        file = new File(context.getCacheDir(), "todo.txt");
        // Each test gets a new file containing buy milk before any task points at it.
        Files.write(file.toPath(), "buy milk".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a task for the file package with the path as its ids, op 0, content crawling on, no
     * runs yet and INIT status; tests change fields after this.
     */
    private SearchTaskItem fileTask() {
        SearchTaskItem item = new SearchTaskItem();
        item.setType(1);
        item.setPkgName("file");
        item.setIds(file.getPath());
        item.setOp(0);
        item.setUserId(0);
        item.setIsCrawlContent(true);
        item.setRunTimes(0);
        item.setPriority(0);
        item.setStatus(IndexTaskStatus.INIT.ordinal());
        return item;
    }

    /**
     * Reads every SearchTaskItem row, so an empty list means the table holds no task at all.
     */
    private static List<SearchTaskItem> tasks() {
        return DatabaseProxy.getInstance().queryList(new QueryBuilder(SearchTaskItem.class.getSimpleName()),
                SearchTaskItem.class);
    }

    /**
     * Opens the file package's index under the rule's data directory and counts documents whose
     * _data term equals the path. A count of 1 rules out both a missing entry and a doubled one.
     */
    private int indexedCopies() throws Exception {
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(DeviceDataRule.DATA, "files",
                FileUtils3.getPackageIndexPath("file"))))) {
            return new IndexSearcher(reader).count(new TermQuery(new Term("_data", file.getPath())));
        }
    }

    @Test
    public void taskIsSavedRunOnceAndRemoved() throws Exception {
        new IndexTaskScheduler(context).handleIndexTask(0, fileTask(), false);
        assertTrue(tasks().isEmpty());
        assertEquals(1, indexedCopies());
    }

    @Test
    public void interruptedTaskIsResetAndRunAgain() throws Exception {
        SearchTaskItem item = fileTask();
        // The task is saved as RUNNING, as if a run had been cut off.
        item.setStatus(IndexTaskStatus.RUNNING.ordinal());
        DatabaseProxy.getInstance().insertAll(Collections.singletonList(item), SearchTaskItem.class);
        // the remote process is not up, so the reset task waits in the table
        new FailedIndexTaskExecutor(context, null).reprocessFailedTasks();
        SearchTaskItem reset = tasks().get(0);
        assertEquals(IndexTaskStatus.INIT.ordinal(), (int) reset.getStatus());
        // The reset also changes op from 0 to 1.
        assertEquals(1, (int) reset.getOp());

        // Runs the waiting tasks; the reset task is indexed once and then removed.
        new IndexTaskScheduler(context).scheduleIndexTask(1, false);
        assertTrue(tasks().isEmpty());
        assertEquals(1, indexedCopies());
    }

    @Test
    public void jobsAreScheduledWithTheirPeriodsAndConstraints() {
        // The user switch is turned on for user 0 before the guarder starts.
        SearchSwitchManager.getInstance().setUserSwitch(0, true);
        SafeHandler handler = new SafeHandler("guarder");
        handler.start2();
        new IndexServiceGuarder(handler, context).start();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo statistic = scheduler.getPendingJob(1024);
        // 86400000 ms is one day; the 604800000 ms below is seven days.
        assertEquals(86400000L, statistic.getIntervalMillis());
        assertTrue(statistic.isRequireCharging());
        JobInfo merge = scheduler.getPendingJob(1025);
        assertEquals(604800000L, merge.getIntervalMillis());
        assertTrue(merge.isRequireCharging() && merge.isRequireDeviceIdle() && merge.isRequireBatteryNotLow());
        assertEquals(86400000L, scheduler.getPendingJob(1026).getIntervalMillis());
        // A total of three means the guarder leaves no pending job beyond these ids.
        assertEquals(3, scheduler.getAllPendingJobs().size());
    }
}
