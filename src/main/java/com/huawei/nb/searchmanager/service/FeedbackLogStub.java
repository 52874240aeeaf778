/*
 * Hands feedback log files to a client one at a time through shared memory. The client first asks
 * getFeedbackFileSize for the count, then calls writeFeedbackLogToShareMemory with each index. The
 * file list is the one given to the constructor, which FeedbackManager builds; this class only
 * reads it.
 */
package com.huawei.nb.searchmanager.service;

import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.OsConstants;

import com.huawei.nb.searchmanager.client.IFeedback;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.List;

import unnamed.FileUtils2;

public class FeedbackLogStub extends IFeedback.Stub {
    private static final String TAG = "d";
    private List<File> feedbackFiles;

    /**
     * The list is kept by reference, so later changes made by its owner show up here.
     */
    FeedbackLogStub(List<File> feedbackFiles) {
        this.feedbackFiles = feedbackFiles;
    }

    @Override
    public int getFeedbackFileSize() throws RemoteException {
        // A null list counts as zero files.
        if (feedbackFiles == null) {
            return 0;
        }
        return feedbackFiles.size();
    }

    @Override
    public int writeFeedbackLogToShareMemory(int index, SharedMemory sharedMem) throws RemoteException {
        FileInputStream inputStream = null;
        try {
            try {
                // An index at or past the end logs and returns 0. A negative index fails inside
                // get, and the catch below also turns that into 0.
                if (feedbackFiles != null && feedbackFiles.size() > index) {
                    File feedbackFile = feedbackFiles.get(index);
                    inputStream = new FileInputStream(feedbackFile);
                    int feedbackFileLength = (int) feedbackFile.length();
                    byte[] feedbackFileByte = new byte[feedbackFileLength];
                    inputStream.read(feedbackFileByte);
                    ByteBuffer mapReadwriteBuffer = sharedMem.mapReadWrite();
                    mapReadwriteBuffer.put(feedbackFileByte);
                    // After the copy, the region is made read-only before unmapping. The return
                    // value is the number of bytes copied, for example 2048 for a 2048-byte file.
                    sharedMem.setProtect(OsConstants.PROT_READ);
                    SharedMemory.unmap(mapReadwriteBuffer);
                    FileUtils2.closeQuietly(inputStream);
                    return feedbackFileLength;
                }
                DSLog.et(TAG, "writeFeedbackLogToShareMemory feedback log file is not exist.");
                FileUtils2.closeQuietly((Closeable) null);
                return 0;
            } catch (Exception e) {
                DSLog.et(TAG, "writeFeedbackLogToShareMemory exception:" + e.getMessage());
                FileUtils2.closeQuietly(inputStream);
                return 0;
            }
        } catch (Throwable th) {
            FileUtils2.closeQuietly(inputStream);
            throw th;
        }
    }
}
