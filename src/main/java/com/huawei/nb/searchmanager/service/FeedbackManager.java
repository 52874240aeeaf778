/*
 * Picks recent feedback log files for upload, bounded by a size limit the caller gives.
 * beginFeedback clears earlier state, lists the log directory and drops lock files. It then sorts
 * the remaining files newest first by modification time and adds them while the running total
 * stays under the limit, and wraps the result in a FeedbackLogStub. totalSize and pendingFiles are
 * shared singleton state. The stub holds pendingFiles itself, so a later beginFeedback or reset
 * also empties the list an earlier stub reads.
 */
package com.huawei.nb.searchmanager.service;

import com.huawei.nb.searchmanager.client.IFeedback;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FeedbackManager {
    private static final Object instanceLock = new Object();
    private static FeedbackManager instance;
    private long totalSize = 0;
    private List<File> pendingFiles = new ArrayList<>();

    private FeedbackManager() {
    }

    /**
     * Every call takes instanceLock, so the instance is created only once.
     */
    public static FeedbackManager getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new FeedbackManager();
            }
            return instance;
        }
    }

    public IFeedback beginFeedback(int maxFileSize) {
        reset();
        File[] feedbackFiles = getFeedbackLogFiles();
        // Null here means the directory is missing, is not a directory, could not be listed, or is
        // empty.
        if (feedbackFiles == null || feedbackFiles.length == 0) {
            DSLog.it("FeedbackManager", "beginFeedback feedback files is empty.");
            return null;
        }
        Map<File, Long> fileMap = new HashMap<>();
        for (File file : feedbackFiles) {
            long lastTime = file.lastModified();
            // Files ending in .lck are left out.
            if (!file.getName().endsWith(".lck")) {
                fileMap.put(file, lastTime);
            }
        }
        if (fileMap.size() == 0) {
            DSLog.it("FeedbackManager", "beginFeedback feedback log fileMap size is zero.");
            return null;
        }
        // Newest files first, until the size limit in megabytes is reached
        List<File> files = (List) fileMap.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue())).map(Map.Entry::getKey).collect(Collectors.toList());
        Iterator<File> it = files.iterator();
        while (it.hasNext()) {
            File file2 = it.next();
            this.totalSize += file2.length();
            // maxFileSize is in megabytes. For example, 2 gives 2097152 bytes: newest files of 1.5
            // MB and then 0.8 MB bring the total to about 2.3 MB, so the loop stops and only the
            // first file is kept. The file that crosses the limit is never added.
            if (this.totalSize >= ((long) (maxFileSize * 1048576))) {
                break;
            } else {
                this.pendingFiles.add(file2);
            }
        }
        return new FeedbackLogStub(this.pendingFiles);
    }

    private File[] getFeedbackLogFiles() {
        StringBuilder logPath = new StringBuilder();
        logPath.append("/data/user_de/0/com.huawei.searchservice/files").append(File.separator).append("feedbacklogs").append(File.separator).append("run_log");
        try {
            File path = new File(logPath.toString());
            if (path.exists()) {
                if (path.isDirectory()) {
                    // File.listFiles returns null on an I/O error, which beginFeedback treats the
                    // same as no files.
                    return path.listFiles();
                }
            }
            DSLog.it("FeedbackManager", "getFeedbackLogFiles feedback files is not exist or is not directory ");
            return null;
        } catch (Exception e) {
            DSLog.et("FeedbackManager", "getFeedbackLogFiles Exception :" + e.getMessage());
            return null;
        }
    }

    public void reset() {
        this.totalSize = 0;
        this.pendingFiles.clear();
    }
}
