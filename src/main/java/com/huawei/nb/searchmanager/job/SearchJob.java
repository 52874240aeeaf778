package com.huawei.nb.searchmanager.job;

import android.app.job.JobInfo;
import android.content.ComponentName;

import com.huawei.nb.searchmanager.service.ServiceHolder;

/**
 * search manager job scheduler need define a schedule task
 */
public interface SearchJob {
    /**
     * get job name
     *
     * @return job name
     */
    String getJobName();

    /**
     * get JobInfo
     *
     * @return JobInfo
     */
    JobInfo createJobInfo();

    /**
     * get job component
     *
     * @return job component
     */
    static ComponentName getServiceComponent() {
        // Every job built with this component is delivered to JobSchedulerService.onStartJob;
        // ServiceHolder must already hold a context.
        return new ComponentName(ServiceHolder.getContext(), JobSchedulerService.class);
    }
}
