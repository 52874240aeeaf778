package com.huawei.nb.searchmanager.job;

import android.app.job.JobScheduler;

import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

/**
 * Schedules the service's periodic jobs, each once: a job that is already pending is kept as it
 * is.
 */
public final class JobManager {
    private JobManager() {
    }

    public static boolean addJob(SearchJob job) {
        JobScheduler jobScheduler = ServiceHolder.getContext().getSystemService(JobScheduler.class);
        if (jobScheduler != null && jobScheduler.getPendingJob(job.createJobInfo().getId()) != null) {
            DSLog.it("JobManager", "job %s is already scheduled", job.getJobName());
            return true;
        }
        return JobSchedulerContext.scheduleJob(job);
    }
}
