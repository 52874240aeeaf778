package com.huawei.nb.searchmanager.job;

import android.app.job.JobScheduler;
import android.content.Context;

import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.HiAiParserInitJob;
import unnamed.IndexForceMergeJob;
import unnamed.SearchStatisticJob;

/**
 * job scheduler context which can schedule and cancel task
 */
public final class JobSchedulerContext {

    /**
     * Guards both the lazy creation and the shutdown of the executor.
     */
    private static final Object lock = new Object();

    /**
     * Created by init and set back to null by cancelJobs, so it can be created again later.
     */
    private static ExecutorService executor;

    /**
     * schedule a job by specify job definition
     *
     * @param job The job definition
     * @return true means schedule success
     */
    public static boolean scheduleJob(SearchJob job) {
        DSLog.it("JobSchedulerContext", "start scheduleJob job job name = %s", job.getJobName());
        JobScheduler jobScheduler = getJobScheduler();
        if (jobScheduler == null) {
            DSLog.et("JobSchedulerContext", "fail to start JobScheduler");
            return false;
        }
        // JobScheduler returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), hence the check below.
        int result = jobScheduler.schedule(job.createJobInfo());
        DSLog.it("JobSchedulerContext", "scheduleJob result %d", result);
        return result > 0;
    }

    /**
     * perform a job by specify an id, when a job is scheduled, JobScheduler will callback the method
     *
     * @param jobId The schedule job id
     * @param context The context of job scheduler requires
     * @return true means perform success
     */
    public static boolean performJob(int jobId, Context context) {
        DSLog.it("JobSchedulerContext", "start execute performJob jobId = %s", jobId);
        // Recreates the pool if cancelJobs shut it down earlier.
        init();
        // Ids 1024, 1025 and 1026 each map to one job; any other id queues nothing and returns
        // false.
        if (jobId == 1024) {
            executor.execute(() -> runSearchJob());
            return true;
        } else if (jobId == 1025) {
            executor.execute(() -> runFileJob());
            return true;
        } else if (jobId == 1026) {
            executor.execute(() -> runResourceJob(context));
            return true;
        }
        return false;
    }

    private static void runSearchJob() {
        SearchStatisticJob job = new SearchStatisticJob();
        job.execute();
    }

    private static void runFileJob() {
        IndexForceMergeJob job = new IndexForceMergeJob();
        job.execute();
    }

    private static void runResourceJob(Context context) {
        HiAiParserInitJob job = new HiAiParserInitJob(context);
        job.execute();
    }

    /**
     * init JobSchedulerContext
     */
    public static void init() {
        DSLog.it("JobSchedulerContext", "start JobSchedulerContext");
        synchronized (lock) {
            if (executor == null) {
                // A cached pool starts a thread per concurrent job and reuses idle ones.
                executor = Executors.newCachedThreadPool();
            }
        }
    }

    /**
     * cancel all job
     */
    public static void cancelJobs() {
        // shutdown does not wait, and tasks already queued still run. Only jobs 1024 and 1025 are
        // cancelled here.
        synchronized (lock) {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
            JobScheduler jobScheduler = getJobScheduler();
            if (jobScheduler != null) {
                DSLog.it("JobSchedulerContext", "cancel search job");
                jobScheduler.cancel(1024);
                jobScheduler.cancel(1025);
            }
        }
    }

    private static JobScheduler getJobScheduler() {
        JobScheduler jobScheduler = (JobScheduler) ServiceHolder.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return jobScheduler;
    }
}
