/*
 * Periodic job that re-registers the HiAI parser through GlobalSearchManager; registration
 * failures of any kind are logged rather than thrown.
 */
package unnamed;

import android.app.job.JobInfo;
import android.content.Context;

import com.huawei.nb.searchmanager.job.SearchJob;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

public class HiAiParserInitJob implements SearchJob {
    private final Context context;

    public HiAiParserInitJob(Context context) {
        this.context = context;
    }

    @Override
    public JobInfo createJobInfo() {
        // Job id 1026 with a period of 86,400,000 ms, which is 24 hours.
        JobInfo.Builder builder =
                new JobInfo.Builder(1026, SearchJob.getServiceComponent()).setPeriodic(86400000L);
        return builder.build();
    }

    public void execute() {
        DSLog.it("HiAiParserInitJob", "execute HiAiParserInitJob.");
        initHiAiParser();
    }

    private void initHiAiParser() {
        try {
            // The context given to the constructor is used for the manager lookup, and catching
            // Exception keeps any failure inside this job.
            GlobalSearchManager.getInstance(context).hiAiParserRegister();
        } catch (Exception e) {
            DSLog.et("HiAiParserInitJob", "initHiAiParserInstance Exception: " + e.getMessage());
        }
    }

    @Override
    public String getJobName() {
        return "HiAiParserInitJob";
    }
}
