package com.huawei.nb.searchmanager.job;

import android.app.job.JobInfo;
import android.content.ComponentName;

import com.huawei.nb.searchmanager.service.ServiceHolder;

/**
 * search manager job scheduler need define a schedule task
 */
public interface JobDefinition {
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
    JobInfo getJobInfo();

    /**
     * get job component
     *
     * @return job component
     */
    static ComponentName getJobComponent() {
        // Every job built with this component is delivered to JobSchedulerService.onStartJob;
        // ServiceHolder must already hold a context.
        return new ComponentName(ServiceHolder.getContext(), JobSchedulerService.class);
    }
}
