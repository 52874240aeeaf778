/*
 * Serves search and file requests arriving from peer devices and places files they send into
 * per-device directories. initFileReceiver creates the file listener and registers this object as
 * the session server, trying up to three times. Accepted client sessions get a per-device download
 * directory and the file listener. For each incoming message, dispatchReceivedData first makes
 * sure a search-service proxy exists, then lets a DistributeRequestHandler answer the message by
 * type and sends the reply back on the same session. A finished transfer is moved from its
 * temporary name to a path taken from its cache key, then reported to the FileReceiveCallback
 * stored under that key in the static fileCallbacks map.
 */
package com.huawei.nb.searchmanager.distribute.callback;

import android.content.Context;

import com.huawei.hwddmp.sessionservice.IFileReceiveListener;
import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.nb.searchmanager.client.SearchServiceProxy;
import com.huawei.nb.searchmanager.client.connect.ServiceConnectCallback;
import com.huawei.nb.searchmanager.distribute.FileReceiveCallback;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;

import unnamed.DistributeRequestHandler;
import unnamed.MediaUris;
import unnamed.SearchHelper;
import unnamed.SearchQueryBuilder;

public class DistributeSearchServerCallback implements ISessionListener {
    private static final String TAG = DistributeSearchServerCallback.class.getSimpleName();
    /**
     * Root of all received files. Each peer gets a subdirectory named by its device id.
     */
    private static final String storeDir = SearchHelper.getDownloadDir();
    private static Map<String, FileReceiveCallback> fileCallbacks;
    /**
     * A pool of two threads, shared by every request handler of every instance.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(2);
    private BusFileReceiveListener fileReceiveListener;
    /**
     * Counted down once, when the search service first connects; after that, await returns true
     * immediately.
     */
    private final CountDownLatch connectLatch = new CountDownLatch(1);
    private Context context;
    // Connection to the search service, created on the first received request.
    private SearchServiceProxy searchProxy;

    static {
        fileCallbacks = new ConcurrentHashMap<>();
    }

    /**
     * @param context context
     */
    public DistributeSearchServerCallback(Context context) {
        this.context = context;
    }

    /**
     * Unregisters the server session name. A return code of 0 means success; a non-zero code or an
     * exception is only logged.
     */
    public static void removeSessionServer() {
        try {
            int retCode = SessionService.removeSessionServer("com.huawei.searchservice",
                    "com.huawei.searchservice.DistributeServerSession");
            if (retCode == 0) {
                DSLog.it(TAG, "Remove Session Service success.");
            } else {
                DSLog.et(TAG, "Remove Session Service failed, retCode:" + retCode);
            }
        } catch (Exception e) {
            DSLog.et(TAG, "Remove Session Service exception: " + e.getMessage());
        }
    }

    /**
     * putIfAbsent keeps the first callback when a key is registered twice. handleReceivedFile
     * removes the entry after one delivery.
     */
    public static void registerFileCallback(String cacheKey, FileReceiveCallback fileReceiveCallback) {
        fileCallbacks.putIfAbsent(cacheKey, fileReceiveCallback);
    }

    /**
     * init file Receive callback
     */
    public void initFileReceiver() {
        // The listener is created before the session server is registered, so sessions opened
        // right after registration receive a non-null listener.
        if (fileReceiveListener == null) {
            fileReceiveListener = new BusFileReceiveListener();
        }
        // init and create session server with retry
        createSessionServerWithRetry();
    }

    @Override
    public int onSessionOpened(Session receiveSession) {
        if (receiveSession == null) {
            DSLog.wt(TAG, "onSessionOpened: receiveSession is null");
            return -1;
        }
        if (!"com.huawei.searchservice.DistributeClientSession"
                .equalsIgnoreCase(receiveSession.getPeerSessionName())) {
            DSLog.wt(TAG, "onSessionOpened: receiveSession is not trust session");
            return -1;
        }
        String peerDeviceId = receiveSession.getPeerDeviceId();
        String storePath = storeDir + File.separator + peerDeviceId;
        DSLog.it(TAG, "onSessionOpened: store dir: " + DeviceNameUtils.maskPath(storePath));
        try {
            // A failed directory creation is only logged; the session is still accepted and the
            // listener still points at that path.
            FileUtils.forceMkdir(new File(storePath));
        } catch (IOException e) {
            DSLog.et(TAG, "onSessionOpened: mkdir error " + e.getMessage());
        }
        receiveSession.setFileReceiveListener(fileReceiveListener, storePath);
        return 0;
    }

    @Override
    public void onSessionClosed(Session session) {
        if (session == null) {
            DSLog.it(TAG, "onSessionClosed: the session is closed");
        }
    }

    @Override
    public void onBytesReceived(Session receiveSession, byte[] bytes) {
        try {
            dispatchReceivedData(receiveSession, bytes);
        } catch (InterruptedException e) {
            DSLog.et(TAG, "InterruptedException: " + e.getMessage());
        } catch (ExecutionException e) {
            DSLog.et(TAG, "ExecutionException: " + e.getMessage());
        } catch (JSONException e) {
            DSLog.et(TAG, "JSONException: " + e.getMessage());
        }
    }

    private void dispatchReceivedData(Session receiveSession, byte[] bytes)
            throws InterruptedException, ExecutionException, JSONException {
        if (receiveSession == null || bytes == null) {
            DSLog.et(TAG, "onDataReceived: params invalid");
            return;
        }

        // Waits only while no proxy exists yet. The proxy is assigned before its connection
        // completes, so messages arriving after that skip the wait. If the first connection takes
        // longer than two seconds, the message is dropped without a reply.
        if (searchProxy == null) {
            connectSearchService();
            boolean isServiceRunning = false;
            try {
                isServiceRunning = connectLatch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                DSLog.et(TAG, "onDataReceivedIfServer InterruptedException");
            }
            if (!isServiceRunning) {
                DSLog.et(TAG, "onDataReceivedIfServer: search service not connected");
                return;
            }
        }
        byte[] result = null;
        DistributeRequestHandler handler = new DistributeRequestHandler(searchProxy, executor,
                receiveSession, bytes);
        // The type checks run in a fixed order and the first match wins. Pull-file requests are
        // handled entirely by the handler and return without a reply here.
        if (SearchHelper.isSearchRequest(bytes)) {
            result = handler.search();
        } else if (SearchHelper.isPullFileRequest(bytes)) {
            handler.pullFile();
            return;
        } else if (SearchHelper.isSearchAllRequest(bytes)) {
            result = handler.searchAll();
        } else if (SearchHelper.isGroupSearchRequest(bytes)) {
            result = handler.groupSearch();
        } else if (SearchHelper.isTopFieldsRequest(bytes)) {
            result = handler.topFields();
        } else if (SearchHelper.isSearchCountRequest(bytes)) {
            result = handler.searchCount();
        }
        int sendBytesRes;
        try {
            // Every Throwable from the send is logged, so a failed reply never escapes to the
            // session framework.
            sendBytesRes = receiveSession.sendBytes(result);
            if (sendBytesRes < 0) {
                DSLog.et(TAG, "sendBytes failed, peerDeviceId is: "
                        + DeviceNameUtils.anonymize(receiveSession.getPeerDeviceId()));
            } else {
                DSLog.it(TAG, "sendBytes success, peerDeviceId is: "
                        + DeviceNameUtils.anonymize(receiveSession.getPeerDeviceId()));
            }
        } catch (Throwable e) {
            DSLog.et(TAG, "search remote exception: %s", e.getMessage());
        }
    }

    private void createSessionServerWithRetry() {
        try {
            // Three attempts, 3000 ms apart. If every attempt fails, the last sleep also runs, so
            // giving up takes about 9 seconds.
            retryCall(3, 3000, TimeUnit.MILLISECONDS, () -> {
                return createSessionServer(); // Method call to be retried
            });
        } catch (Exception e) {
            DSLog.et(TAG, "Create new Session Service retry exception " + e.getMessage());
        }
    }

    /**
     * A non-zero return code is turned into an exception so that retryCall treats it as a failed
     * attempt and tries again.
     */
    private Boolean createSessionServer() throws Exception {
        int retCode = SessionService.createSessionServer("com.huawei.searchservice",
                "com.huawei.searchservice.DistributeServerSession", this);
        if (retCode != 0) {
            DSLog.et(TAG, "Create new Session Service fail, resultCode:" + retCode);
            throw new RuntimeException("Create new Session Service fail");
        } else {
            DSLog.it(TAG, "Create new Session Service success.");
            return true;
        }
    }

    /**
     * retryCall
     *
     * @param <T>         T
     * @param times       time
     * @param delay       delay
     * @param timeUnit    timeUnit
     * @param method      method
     * @return <T>        <T>
     */
    public static <T> T retryCall(int times, long delay, TimeUnit timeUnit, Callable<T> method) {
        // Returns the first successful result. After each failure it sleeps for delay, including
        // after the last attempt, and returns null once all attempts fail. An interrupt during the
        // sleep is logged and the loop continues.
        for (int i = 1; i <= times; i++) {
            try {
                return method.call();
            } catch (Exception e) {
                try {
                    timeUnit.sleep(delay);
                } catch (InterruptedException interruptedException) {
                    DSLog.et(TAG, "retry Service retry exception " + interruptedException.getMessage());
                }
            }
        }
        return null;

    }

    private void connectSearchService() {
        // The proxy field is set before connect is called, so it is non-null even if the
        // connection never succeeds.
        searchProxy = new SearchServiceProxy(context);
        searchProxy.connect(new ServiceConnectCallback() {
            @Override
            public void onConnect() {
                DSLog.it(TAG, "connect server");
                connectLatch.countDown();
            }

            @Override
            public void onDisconnect() {
                DSLog.it(TAG, "disconnect server");
            }
        });
    }

    private class BusFileReceiveListener implements IFileReceiveListener {

        @Override
        public void onReceiveFileFinished(Session session, String[] localPolicyNames) {
            // Logs only the first name; each name in the array is then handled as a cache key.
            DSLog.it(TAG, "onReceiveFileFinished: fileName=" + DeviceNameUtils.anonymize(localPolicyNames[0]));
            for (String cacheKey : localPolicyNames) {
                handleReceivedFile(session, cacheKey);
            }
        }
    }

    /**
     * Synchronized on this instance, so files from concurrent transfers are moved and reported one
     * at a time.
     */
    private synchronized void handleReceivedFile(Session session, String fileKey) {
        try {
            FileReceiveCallback fileReceiveCallback = fileCallbacks.get(fileKey);
            String peerDeviceId = session.getPeerDeviceId();
            File peerDir = new File(storeDir + File.separator + peerDeviceId);
            // The transfer leaves the file under its cache key in the peer directory. The key is
            // then split: its first part becomes a subdirectory and its second the file name. For
            // example, a split of ["docs", "a.txt"] moves storeDir/dev1/key to
            // storeDir/dev1/docs/a.txt.
            File tempFilePath = new File(storeDir + File.separator + peerDeviceId + File.separator + fileKey);

            java.io.File localFile = null;
            String[] keyArray = SearchHelper.splitCacheKey(fileKey);
            String finalPath = tempFilePath.getParent() + File.separator + keyArray[0];
            try {
                File dstFile = new File(finalPath + File.separator + keyArray[1]);
                // Both canonical paths must lie inside the peer directory, otherwise nothing is
                // moved or reported.
                if (!isInsideDir(peerDir, tempFilePath) || !isInsideDir(peerDir, dstFile)) {
                    DSLog.et(TAG, "onReceiveFileFinished: file path is outside the store dir");
                    return;
                }
                FileUtils.forceMkdir(new File(finalPath));
                FileUtils.moveFile(tempFilePath, dstFile);
                localFile = dstFile;
                // Makes the moved file readable by every user, not only its owner.
                localFile.setReadable(true, false);
            } catch (IOException e) {
                DSLog.et(TAG, "onReceiveFileFinished IOException: " + e);
            }

            // A failed move leaves localFile null, and the method returns without notifying
            // anyone.
            if (localFile == null || !localFile.exists()) {
                return;
            }
            try {
                String filePolicyName = localFile.getCanonicalPath();
                // Media files are reported as their media URI; all others as their canonical path.
                String[] fileVals = MediaUris.isMediaPath(filePolicyName) ?
                        new String[] {Objects.requireNonNull(SearchQueryBuilder.createMediaUri(filePolicyName))
                                .toString()} :
                        new String[] {filePolicyName};
                if (fileReceiveCallback != null) {
                    fileReceiveCallback.onFilesReceived(fileVals);
                }
            } catch (IOException e) {
                DSLog.et(TAG, "localFile getCanonicalPath Exception: %s", e.getMessage());
            }   catch (Exception e) {
                DSLog.et(TAG, "onReceiveFileFinished: notify exception: " + e.getMessage());
            }
        } finally {
            // Runs on every path, including the early returns, so each cache key is delivered or
            // dropped at most once.
            fileCallbacks.remove(fileKey);
        }
    }

    /**
     * Compares canonical paths with a trailing separator added to the directory. For example, with
     * dir /s/dev1, /s/dev1/a passes but /s/dev1x/a does not, and the directory itself does not
     * count as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath + File.separator);
    }
}
