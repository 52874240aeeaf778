/*
 * Receives the system's job callbacks and passes the job id to JobSchedulerContext.performJob,
 * which queues the work on its own executor, so the job is reported finished at once.
 */
package com.huawei.nb.searchmanager.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

// The class is used when jobscheduler starts the job
public class JobSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Context context = getApplicationContext();
        JobSchedulerContext.performJob(params.getJobId(), context);
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
