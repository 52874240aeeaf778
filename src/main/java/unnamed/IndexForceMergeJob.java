/*
 * Weekly maintenance job that force-merges the search index of each package and group for the
 * current user. It walks the user's index directory, treating each folder as a package and each
 * subfolder as a group. It skips packages with no size and packages whose merge interval has not
 * passed. Each merge result is recorded through IndexUtils, and the whole run is skipped when
 * SearchSwitchManager disallows tasks.
 */
package unnamed;

import android.app.job.JobInfo;

import com.huawei.nb.searchmanager.job.SearchJob;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.Arrays;

/**
 * This class is used for index forcemerge cleaning
 */
public class IndexForceMergeJob implements SearchJob {
    @Override
    public JobInfo createJobInfo() {
        // Job id 1025 with a period of 604,800,000 ms, which is seven days.
        JobInfo.Builder builder =
                new JobInfo.Builder(1025, SearchJob.getServiceComponent()).setPeriodic(
                        604800000L)
                        .setRequiresCharging(true)
                        // Constraints: the system is charging, the battery level is
                        // sufficient, and the system is idle.
                        .setRequiresBatteryNotLow(true).setRequiresDeviceIdle(true);
        return builder.build();
    }

    public void execute() {
        DSLog.it("IndexForceMergeJob", "execute forceMerge.");
        forceMergeIndexes();
    }

    private void forceMergeIndexes() {
        // This is checked once per run, before any directory is read.
        if (!SearchSwitchManager.getInstance().isAllowExecuteTask()) {
            return;
        }
        int userId = UserUtils.getCurrentUserId();
        String userDirPath = FileUtils3.getUserDirPath(userId);

        File userIndexFile = new File(userDirPath);
        if (!userIndexFile.exists() || !userIndexFile.isDirectory()) {
            DSLog.et("IndexForceMergeJob", "userIndexFile is invalid.");
            return;
        }

        File[] pkgFiles = userIndexFile.listFiles();
        // listFiles returns null on an I/O error, so both a null and an empty listing end the run.
        if (pkgFiles == null || pkgFiles.length == 0) {
            DSLog.et("IndexForceMergeJob", "pkgFiles is invalid.");
            return;
        }
        for (File pkgFile : pkgFiles) {
            // Plain files in the user directory are ignored; only folders are treated as packages.
            if (pkgFile == null || !pkgFile.isDirectory()) {
                continue;
            }
            String pkgName = pkgFile.getName();
            long packageDirSize = FileUtils3.getPackageDirSize(pkgName);
            // A package reporting zero size is skipped before its interval is checked, so it gets
            // no task record.
            if (packageDirSize == 0) {
                continue;
            }
            if (pkgName == null || pkgName.isEmpty()) {
                continue;
            }
            // Check whether the time interval to the latest execution is met.
            boolean isPassed = IndexUtils.isTaskIntervalPassed(userId,
                    1,
                    "IndexForceMerge", pkgName);
            if (!isPassed) {
                continue;
            }
            File[] groupFiles = pkgFile.listFiles();
            if (groupFiles == null || groupFiles.length == 0) {
                DSLog.et("IndexForceMergeJob", "groupFiles is invalid.");
                continue;
            }
            for (File groupFile : groupFiles) {
                if (groupFile == null || !groupFile.isDirectory()) {
                    DSLog.et("IndexForceMergeJob", "groupFile is invalid.");
                    continue;
                }
                String groupName = groupFile.getName();
                // For the six packages listed in isProtectedGroup, only the defaultGroup folder is
                // skipped; their other groups are still merged.
                if ("defaultGroup".equals(groupName)
                        && isProtectedGroup(pkgName)) {
                    continue;
                }
                // This package is skipped for every group, after its interval has already been
                // checked.
                if (pkgName.equals("gallery_poisson")) {
                    continue;
                }
                GlobalSearchManager globalSearchInstance =
                        GlobalSearchManager.getInstance(ServiceHolder.getContext());
                IndexInfo indexInfo = new IndexInfo(userId, groupName, pkgName);
                // A result of 0 is logged as a failure; any other value counts as success.
                int mergeRes = globalSearchInstance.forceMerge(indexInfo);
                if (mergeRes == 0) {
                    DSLog.et("IndexForceMergeJob", "Failed. " + indexInfo.toString());
                } else {
                    DSLog.it("IndexForceMergeJob", "Succeed. " + indexInfo.toString());
                }
                // The record is written for every attempted merge, failed or not, with the raw
                // result.
                IndexUtils.updateTaskRecord(userId, "IndexForceMerge", pkgName,
                        mergeRes);
            }
        }
    }

    // Packages whose default group is skipped.
    private boolean isProtectedGroup(String pkgName) {
        String[] groupCode = {"calendar", "email", "notepad", "message", "file", "intent"};
        return Arrays.asList(groupCode).contains(pkgName);
    }

    @Override
    public String getJobName() {
        return "IndexForceMergeJob";
    }
}
