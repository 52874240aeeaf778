package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

/**
 * Holds one report's identity and timing; the fields start empty or zero, so unset values never
 * read as null.
 */
public class ReporterDataHelper {
    private String packageName = "";

    private String versionName = "";

    private String reporterName = "";

    private String taskName = "";

    private long startTime = 0L;

    private long endTime = 0L;

    private String result = "";

    /**
     * copy data from the passed in ReporterDataHelper and return the copied object
     */
    public static ReporterDataHelper copy(ReporterDataHelper dataHelper) {
        ReporterDataHelper data = new ReporterDataHelper();
        data.reporterName = dataHelper.reporterName;
        data.packageName = dataHelper.packageName;
        data.versionName = dataHelper.versionName;
        return data;
    }

    public String getResult() {
        return result;
    }

    public String getTaskName() {
        return this.taskName;
    }

    /**
     * Gives 0 before start and finish are called, and a negative number if only start has been
     * called.
     */
    public long getElapsed() {
        return this.endTime - this.startTime;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public String getReporterName() {
        return this.reporterName;
    }

    /**
     * start the task, and set the task name, and record the start time
     *
     * @param taskName the name of the task
     */
    public void start(String taskName) {
        this.startTime = System.currentTimeMillis();
        this.taskName = taskName;
    }

    /**
     * finish the task, and set the result, and record the end time
     *
     * @param isSuccess the flag of whether the task is success
     */
    public void finish(boolean isSuccess) {
        this.endTime = System.currentTimeMillis();
        this.result = isSuccess ? "success" : "fail";
    }

    /**
     * set the reporter data, and set the reporter name
     *
     * @param context the context
     * @param reportName the name of the reporter
     * @param packageName the package name of the reporter
     */
    public void setReporterData(Context context, String reportName, String packageName) {
        long start = System.currentTimeMillis();
        this.reporterName = reportName;
        this.packageName = packageName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            this.versionName = info.versionName;
        } catch (Exception e) {
            DSLog.et("ReporterDataHelper", "setReporterData Exception", e);
        }
        DSLog.dt(
                        "ReporterDataHelper",
                        "setReporterData cost " + (System.currentTimeMillis() - start));
    }
}
