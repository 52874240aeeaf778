/*
 * Sends search and file-pull requests to a remote device over a session, acting as a process-wide
 * singleton behind the RemoteSearchCallback binder interface. The expected order of calls is:
 * registerResultCallback stores the single result callback; hasDeviceFeatureValue opens a session
 * to the device and remembers the package names; hasFeatureWithFlags or disableFeatureWithFlags
 * then send PC search requests on that stored session; hasDeviceFeature closes it. Each search
 * registers the stored callback with DistributeSearchClientCallback under a fresh random request
 * id, so the response can find it. fetchFile either reports an existing local file at once or asks
 * the peer to send it and starts a receive task.
 */
package com.huawei.nb.searchmanager.distribute.callback;

import android.os.RemoteException;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.nb.searchmanager.callback.IRemoteSearchResultCallback;
import com.huawei.nb.searchmanager.distribute.DeviceInfo;
import com.huawei.nb.searchmanager.distribute.FileReceiveCallback;
import com.huawei.nb.searchmanager.distribute.RemoteSearchCallback;
import com.huawei.nb.searchmanager.distribute.model.JsonRequest;
import com.huawei.nb.searchmanager.distribute.model.PullFileRequestJson;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

import unnamed.FileReceiveTask;
import unnamed.MediaUris;
import unnamed.SearchHelper;
import unnamed.SearchQueryBuilder;
import unnamed.SearchSessionManager;

public class DistributeSearchImpl extends RemoteSearchCallback.Stub {
    private static final String TAG = "a";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile DistributeSearchImpl instance;
    /**
     * Shared by every search call. It is replaced by each hasDeviceFeatureValue call and is null
     * until the first successful open.
     */
    private Session session;
    private IRemoteSearchResultCallback callback;
    private String pkgName;
    private String callingPkgName;

    /**
     * Checks once without a lock and again inside the class lock, so concurrent first callers
     * create only one instance.
     */
    public static DistributeSearchImpl getInstance() {
        if (DistributeSearchImpl.instance == null) {
            synchronized (DistributeSearchImpl.class) {
                if (DistributeSearchImpl.instance == null) {
                    DistributeSearchImpl.instance = new DistributeSearchImpl();
                }
            }
        }
        return DistributeSearchImpl.instance;
    }

    private DistributeSearchImpl() {
    }

    @Override
    public boolean isEnabled(String keywords) throws RemoteException {
        // Always returns false, as do disableFeature and hasFeature.
        return false;
    }

    /**
     * Sends a PC search request and returns true only when sendBytes reports a non-negative
     * result. types becomes the start offset and flags the page size. For example, types 20 and
     * flags 10 ask for results 20 onward, 10 at a time. Any exception, such as a JSON value with
     * no oriQuery field or a send without an opened session, is logged and yields false.
     */
    @Override
    public boolean hasFeatureWithFlags(String keywords, int types, int flags) throws RemoteException {
        String reqId = UUID.randomUUID().toString();
        try {
            if (callback == null) {
                DSLog.et(TAG, "The distribute search result call back is null, pls set it first");
                return false;
            }

            // keywords may be a JSON object. When it parses, only its oriQuery field is sent;
            // otherwise the raw string is sent as the query.
            JSONObject jsonObject = SearchHelper.parseJson(keywords);
            String oriQuery = keywords;
            if (jsonObject != null) {
                oriQuery = jsonObject.getString("oriQuery");
            }
            // Registered before sending, so a response that arrives quickly can already find the
            // callback.
            DistributeSearchClientCallback.registerCallback(reqId, callback);
            JsonRequest.Builder jsonRequestBuilder = new JsonRequest
                    .Builder();
            JsonRequest jsonRequest = jsonRequestBuilder.setSearchType(SearchHelper
                            .RequestType.PC_SEARCH.ordinal())
                    .setQueryType(SearchHelper.getPackageType(pkgName)).setKeywords(oriQuery)
                    .setStart(types)
                    .setQuerySize(flags)
                    .setReqId(reqId)
                    .build();
            int sendBytesRes = session.sendBytes(jsonRequest.toBytes());
            if (sendBytesRes < 0) {
                DSLog.et(TAG, "pcSearch: sendMessage(sendBytes) failed");
                return false;
            }
            DSLog.it(TAG, "pcSearch: sendMessage(sendBytes) success");
            return true;
        } catch (Exception e) {
            DSLog.et(TAG, "pcSearch Exception " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean disableFeature(String keywords, int types) throws RemoteException {
        return false;
    }

    /**
     * If the file is already at localPath, it is reported at once through the callback and true is
     * returned. A media path is reported as its media URI, and requireNonNull there throws outside
     * the try if no URI is produced. Otherwise the callback is registered under the cache key for
     * policyName, and the pull result is returned.
     */
    public boolean fetchFile(DeviceInfo deviceInfo, String localPath, String policyName,
                             FileReceiveCallback callback) {
        File localFile = new File(localPath);
        if (!localFile.exists()) {
            FileReceiveTask.addListener(SearchHelper.buildCacheKey(policyName), callback);
            return pullRemoteFile(deviceInfo, localPath, policyName);
        }
        DSLog.it(TAG, "local file exists: " + DeviceNameUtils.anonymize(localFile.getName()));
        String localFileUri = MediaUris.isMediaPath(localPath) ?
                Objects.requireNonNull(SearchQueryBuilder.createMediaUri(localPath)).toString() : localPath;
        String[] fileVal = new String[] {localFileUri};
        try {
            if (callback != null) {
                callback.onFilesReceived(fileVal);
            }
        } catch (Exception e) {
            DSLog.it(TAG, "pullFile error msg: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * pullRemoteFile
     *
     * @param deviceInfo    device
     * @param localPath     localPath
     * @param policyName    policyName
     * @return boolean      boolean
     */
    public boolean pullRemoteFile(DeviceInfo deviceInfo, String localPath, String policyName) {
        DSLog.it(TAG, "Pull file: " + SearchHelper.getFileName(policyName) +
                ", deviceId: " + SearchHelper.maskSensitive(deviceInfo.getDeviceId()));
        String deviceId = deviceInfo.getDeviceId();
        // Opens its own session through the manager into a local variable, leaving the field used
        // by searches untouched.
        Session session = SearchSessionManager.getInstance().openSession(deviceId);
        if (session == null) {
            DSLog.et(TAG, "Failed to pull file, open session is null");
            return false;
        }
        String reqId = UUID.randomUUID().toString();
        // The request carries this device's session IP and a fixed port, telling the peer where to
        // send the file. The same IP is given to the receive task below.
        PullFileRequestJson pullFileRequestjson = new PullFileRequestJson.Builder()
                .setSearchType(SearchHelper.RequestType.PULL_FILE.ordinal())
                .setLocalPath(localPath)
                .setRemotePath(policyName)
                .setReqId(reqId)
                .setIp(session.getMyIp())
                .setPort(65534)
                .build();
        try {
            // The receive task is started only after the request is sent successfully; a negative
            // send result returns false without starting it.
            int sendBytesRes = session.sendBytes(pullFileRequestjson.toBytes());
            if (sendBytesRes < 0) {
                DSLog.et(TAG, "pullFile: sendMessage(sendBytes) failed");
                return false;
            }
            DSLog.it(TAG, "pullFile: sendMessage(sendBytes) success");
            new FileReceiveTask(deviceInfo.getDeviceId(), session.getMyIp()).execute();
            return true;
        } catch (Exception e) {
            DSLog.et(TAG, "Failed to pull file, error msg: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean hasFeature(String keywords, int types) throws RemoteException {
        return false;
    }

    /**
     * Sends the same PC search request as hasFeatureWithFlags, but with query type 0 and the
     * keywords passed through without JSON parsing.
     */
    @Override
    public boolean disableFeatureWithFlags(String keywords, int types, int flags) throws RemoteException {
        String reqId = UUID.randomUUID().toString();
        try {
            if (callback == null) {
                DSLog.et(TAG, "The distribute search result call back is null, pls set it first");
                return false;
            }
            DistributeSearchClientCallback.registerCallback(reqId, callback);
            JsonRequest.Builder jsonRequestBuilder = new JsonRequest
                    .Builder();
            JsonRequest jsonRequest = jsonRequestBuilder.setSearchType(SearchHelper
                            .RequestType.PC_SEARCH.ordinal())
                    .setQueryType(0).setKeywords(keywords)
                    .setStart(types)
                    .setQuerySize(flags)
                    .setReqId(reqId)
                    .build();

            int sendBytesRes = session.sendBytes(jsonRequest.toBytes());
            if (sendBytesRes < 0) {
                DSLog.et(TAG, "pcSearchAll: sendMessage(sendBytes) failed");
                return false;
            }
            DSLog.it(TAG, "pcSearchAll: sendMessage(sendBytes) success");
            return true;
        } catch (Exception e) {
            DSLog.et(TAG, "pcSearchAll Exception " + e.getMessage());
        }
        return false;
    }

    /**
     * Stores both package names before opening the session, so they are updated even when the open
     * fails. Returns false when the manager returns no session, which leaves the session field
     * null.
     */
    @Override
    public boolean hasDeviceFeatureValue(DeviceInfo deviceInfo, String pkgName, String callingPkgName) {
        DSLog.it(TAG, "beginRemoteSearch: "
                + " deviceId: " + SearchHelper.maskSensitive(deviceInfo.getDeviceId())
                + ", pkgName: " + pkgName + ", callingPkgName: " + callingPkgName);
        this.pkgName = pkgName;
        this.callingPkgName = callingPkgName;
        String deviceId = deviceInfo.getDeviceId();
        session = SearchSessionManager.getInstance().openSession(deviceId);
        if (session == null) {
            DSLog.et(TAG, "beginRemoteSearch: begin remote search failed maybe open session failed");
            return false;
        }
        return true;
    }

    @Override
    public boolean hasDeviceFeature(DeviceInfo deviceInfo, String keywords) {
        // Closes the session for the device through the manager and always returns true.
        SearchSessionManager.getInstance().closeSession(deviceInfo.getDeviceId());
        return true;
    }

    @Override
    public void registerResultCallback(IRemoteSearchResultCallback callback) {
        // Replaces the single shared callback; every later search registers this same object under
        // its own request id.
        this.callback = callback;
    }
}
