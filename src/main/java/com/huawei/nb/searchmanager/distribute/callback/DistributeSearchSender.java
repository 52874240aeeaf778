/*
 * A singleton sender that turns local search calls into byte messages for a remote device over a
 * session. A call to hasDeviceFeatureValue opens the session and stores the package names, and
 * registerResultCallback stores the result callback; every query method relies on both. Each query
 * method makes a fresh UUID sequence, registers the current callback under it with
 * DistributeSearchClientCallback, serializes a request model with ParcelSerializer, prefixes it
 * with a request type, and sends it. pullFile either hands an existing local file straight to its
 * callback or sends a JSON pull request over a session opened just for that call.
 */
package com.huawei.nb.searchmanager.distribute.callback;

import android.os.RemoteException;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.nb.searchmanager.callback.IRemoteSearchResultCallback;
import com.huawei.nb.searchmanager.distribute.DeviceInfo;
import com.huawei.nb.searchmanager.distribute.FileReceiveCallback;
import com.huawei.nb.searchmanager.distribute.RemoteSearchCallback;
import com.huawei.nb.searchmanager.distribute.model.DistributeGroupSearchRequest;
import com.huawei.nb.searchmanager.distribute.model.DistributeSearchCountRequest;
import com.huawei.nb.searchmanager.distribute.model.DistributeSearchRequest;
import com.huawei.nb.searchmanager.distribute.model.DistributeTopFieldsRequest;
import com.huawei.nb.searchmanager.distribute.model.PullFileRequestJson;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

import unnamed.MediaUris;
import unnamed.ParcelSerializer;
import unnamed.SearchHelper;
import unnamed.SearchQueryBuilder;
import unnamed.SearchSessionManager;

public class DistributeSearchSender extends RemoteSearchCallback.Stub {
    private static final String TAG = "DistributeSearchSender";

    /**
     * Package name that hasDeviceFeatureValue stores and most requests carry;
     * disableFeatureWithFlags sends "all" in its place.
     */
    private String pkgName;

    private String callingPkgName;

    /**
     * Session opened by hasDeviceFeatureValue and shared by every query method; it stays null if
     * the open failed.
     */
    private Session session;

    /**
     * Result callback registered under each request's sequence, so replacing it affects only
     * requests sent afterward.
     */
    private IRemoteSearchResultCallback callback;

    /**
     * Volatile so a thread that passes the unsynchronized null check sees a fully constructed
     * instance.
     */
    private static volatile DistributeSearchSender instance;

    private DistributeSearchSender() {
        // singleton pattern
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static DistributeSearchSender getInstance() {
        if (instance == null) {
            synchronized (DistributeSearchSender.class) {
                if (instance == null) {
                    instance = new DistributeSearchSender();
                }
            }
        }
        return instance;
    }

    /**
     * Sends a group search for key, limited to size, tagged GROUP_SEARCH; returns true only when
     * the send reports a non-negative result.
     */
    @Override
    public boolean disableFeature(String key, int size) {
        // The random sequence travels inside the request so the reply can be matched back to the
        // callback registered below.
        String seq = UUID.randomUUID().toString();
        boolean isSuccess;
        try {
            if (callback == null) {
                DSLog.et(TAG, "The distribute search result call back is null, pls set it first");
                return false;
            }
            // The callback is registered before sending, so it is already in place when the reply
            // for this sequence comes back.
            DistributeSearchClientCallback.registerCallback(seq, callback);
            DistributeGroupSearchRequest request = new DistributeGroupSearchRequest(pkgName, callingPkgName, seq, key,
                    size);
            byte[] bytes = ParcelSerializer.serialize(request);
            // The type prefix lets the receiving side choose how to parse the serialized body.
            bytes = SearchHelper.prependRequestType(SearchHelper.RequestType.GROUP_SEARCH, bytes);
            // A negative return marks a failed send; a null session throws here, and the catch
            // below turns that into false.
            if (this.session.sendBytes(bytes) < 0) {
                isSuccess = false;
                DSLog.et(TAG, "groupSearch: sendBytes failed");
            } else {
                isSuccess = true;
                DSLog.it(TAG, "groupSearch: sendBytes success");
            }
        } catch (Exception e) {
            isSuccess = false;
            DSLog.et(TAG, "groupSearch Exception " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Closes the session for the device and always returns true; serializedRequest is not read.
     */
    @Override
    public boolean hasDeviceFeature(DeviceInfo deviceInfo, String serializedRequest) {
        SearchSessionManager.getInstance().closeSession(deviceInfo.getDeviceId());
        return true;
    }

    /**
     * Must run before the query methods, since they send over the session stored here and carry
     * the package names stored here.
     */
    @Override
    public boolean hasDeviceFeatureValue(DeviceInfo deviceInfo, String pkgName, String callingPkgName) {
        DSLog.it(TAG, "beginRemoteSearch: deviceId: " + SearchHelper.maskSensitive(deviceInfo.getDeviceId())
                + ", pkgName: " + pkgName + ", callingPkgName: " + callingPkgName);
        // The package names are stored even when opening the session fails, so they stay set while
        // session becomes null.
        this.pkgName = pkgName;
        this.callingPkgName = callingPkgName;
        this.session = SearchSessionManager.getInstance().openSession(deviceInfo.getDeviceId());
        if (this.session == null) {
            DSLog.et(TAG, "beginRemoteSearch: begin remote search failed maybe open session failed");
            return false;
        }
        return true;
    }

    /**
     * Sends a search over all packages, paged by start and querySize, tagged SEARCH_ALL; it
     * reports failure the same way as the other query methods.
     */
    @Override
    public boolean disableFeatureWithFlags(String key, int start, int querySize) throws RemoteException {
        boolean isSuccess;
        String seq = UUID.randomUUID().toString();
        try {
            if (callback == null) {
                DSLog.et(TAG, "The distribute search result call back is null, pls set it first");
                return false;
            }
            DistributeSearchClientCallback.registerCallback(seq, callback);
            // "all" goes where the other requests put the stored pkgName.
            DistributeSearchRequest request = new DistributeSearchRequest("all", callingPkgName, seq, key, start,
                    querySize);
            byte[] bytes = ParcelSerializer.serialize(request);
            bytes = SearchHelper.prependRequestType(SearchHelper.RequestType.SEARCH_ALL, bytes);
            isSuccess = true;
            if (this.session.sendBytes(bytes) < 0) {
                isSuccess = false;
                DSLog.et(TAG, "searchAll: sendBytes failed");
            } else {
                DSLog.it(TAG, "searchAll: sendBytes success");
            }
        } catch (Exception e) {
            isSuccess = false;
            DSLog.et(TAG, "searchAll Exception " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Sends a top-fields request for key, limited to size, tagged TOP_FIELDS.
     */
    @Override
    public boolean hasFeature(String key, int size) {
        boolean isSuccess;
        String seq = UUID.randomUUID().toString();
        try {
            if (callback == null) {
                DSLog.et(TAG, "The distribute search result call back is null, pls set it first");
                return false;
            }
            DistributeSearchClientCallback.registerCallback(seq, callback);
            DistributeTopFieldsRequest request = new DistributeTopFieldsRequest(pkgName, callingPkgName, seq, key,
                    size);
            byte[] bytes = ParcelSerializer.serialize(request);
            bytes = SearchHelper.prependRequestType(SearchHelper.RequestType.TOP_FIELDS, bytes);
            isSuccess = true;
            if (this.session.sendBytes(bytes) < 0) {
                isSuccess = false;
                DSLog.et(TAG, "topFieldsSearch: sendBytes failed");
            } else {
                DSLog.it(TAG, "topFieldsSearch: sendBytes success");
            }
        } catch (Exception e) {
            isSuccess = false;
            DSLog.et(TAG, "topFieldsSearch Exception " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Sends a paged search for key within the stored package, from offset for length results,
     * tagged SEARCH.
     */
    @Override
    public boolean hasFeatureWithFlags(String key, int offset, int length) {
        boolean isSuccess;
        String seq = UUID.randomUUID().toString();
        try {
            if (callback == null) {
                DSLog.et(TAG, "The distribute search result callback is null");
                return false;
            }
            DistributeSearchClientCallback.registerCallback(seq, callback);
            DistributeSearchRequest request = new DistributeSearchRequest(pkgName, callingPkgName, seq, key, offset,
                    length);
            byte[] bytes = ParcelSerializer.serialize(request);
            bytes = SearchHelper.prependRequestType(SearchHelper.RequestType.SEARCH, bytes);
            isSuccess = true;
            if (this.session.sendBytes(bytes) < 0) {
                isSuccess = false;
                DSLog.et(TAG, "search: sendBytes failed");
            } else {
                DSLog.it(TAG, "search: sendBytes success");
            }
        } catch (Exception e) {
            isSuccess = false;
            DSLog.et(TAG, "search Exception " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Sends a count request for key, tagged SEARCH_COUNT; unlike the other queries it carries no
     * size or paging values.
     */
    @Override
    public boolean isEnabled(String key) {
        boolean isSuccess;
        String seq = UUID.randomUUID().toString();
        try {
            if (callback == null) {
                DSLog.et(TAG, "The distribute search result call back is null, pls set it first");
                return false;
            }
            DistributeSearchClientCallback.registerCallback(seq, callback);
            DistributeSearchCountRequest request = new DistributeSearchCountRequest(pkgName, callingPkgName, seq, key);
            byte[] bytes = ParcelSerializer.serialize(request);
            bytes = SearchHelper.prependRequestType(SearchHelper.RequestType.SEARCH_COUNT, bytes);
            isSuccess = true;
            if (this.session.sendBytes(bytes) < 0) {
                isSuccess = false;
                DSLog.et(TAG, "searchCount: sendBytes failed");
            } else {
                DSLog.it(TAG, "searchCount: sendBytes success");
            }
        } catch (Exception e) {
            isSuccess = false;
            DSLog.et(TAG, "searchCount Exception " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Pull remote file, or hand the existing local file to the callback.
     *
     * @param deviceInfo remote deviceInfo which contains file
     * @param localPath local file store path
     * @param remotePath remote file path;
     * @param callback the callback which receives the file paths
     * @return true if success to send pull file request or to deliver the local file, otherwise false.
     */
    public boolean pullFile(DeviceInfo deviceInfo, String localPath, String remotePath,
            FileReceiveCallback callback) {
        File file = new File(localPath);
        boolean result = false;
        // Only a missing local file triggers a remote pull, and its callback is keyed by the cache
        // key of remotePath so the later file reply can find it.
        if (!file.exists()) {
            DistributeSearchServerCallback.registerFileCallback(SearchHelper.buildCacheKey(remotePath), callback);
            result = pullRemoteFile(deviceInfo, localPath, remotePath);
        } else {
            DSLog.it(TAG, "local file exists: " + DeviceNameUtils.anonymize(file.getName()));
            String[] filesPath;
            // Media paths are handed over as a media URI string, other paths as they are; a null
            // URI throws NullPointerException to the caller, since this step sits outside the try.
            if (MediaUris.isMediaPath(localPath)) {
                filesPath = new String[]{Objects.requireNonNull(SearchQueryBuilder.createMediaUri(localPath)).toString()};
            } else {
                filesPath = new String[] {localPath};
            }
            try {
                if (callback != null) {
                    callback.onFilesReceived(filesPath);
                }
                // A null callback still counts as success; only an exception thrown by the
                // callback leaves the result false.
                result = true;
            } catch (Exception e) {
                DSLog.it(TAG, "pullFile error msg: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Send a pull file request to the remote device.
     *
     * @param deviceInfo remote deviceInfo which contains file
     * @param localPath local file store path
     * @param remotePath remote file path;
     * @return true if success to send pull file request otherwise false.
     */
    public boolean pullRemoteFile(DeviceInfo deviceInfo, String localPath, String remotePath) {
        DSLog.it(TAG, "pull file: " + SearchHelper.getFileName(remotePath) + ", deviceId: "
                + SearchHelper.maskSensitive(deviceInfo.getDeviceId()));
        boolean result = false;
        // A session is opened here for each pull, separate from the shared session field, which is
        // left unchanged.
        Session remoteSession = SearchSessionManager.getInstance().openSession(deviceInfo.getDeviceId());
        if (remoteSession == null) {
            DSLog.et(TAG, "Failed to pull file, open session is null");
        } else {
            String reqId = UUID.randomUUID().toString();
            // Only localPath, remotePath and reqId are set, so searchType and port go out as 0.
            PullFileRequestJson request = new PullFileRequestJson.Builder()
                    .setLocalPath(localPath)
                    .setRemotePath(remotePath)
                    .setReqId(reqId).build();
            byte[] bytes = SearchHelper.prependRequestType(SearchHelper.RequestType.PULL_FILE, request.toBytes());
            try {
                if (remoteSession.sendBytes(bytes) < 0) {
                    DSLog.et(TAG, "pullFile: sendMessage(sendBytes) failed");
                } else {
                    result = true;
                    DSLog.it(TAG, "pullFile: sendMessage(sendBytes) success");
                }
            } catch (Exception e) {
                DSLog.et(TAG, "Failed to pull file, error msg: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Replaces the stored callback; requests already sent keep the callback that was registered
     * for their own sequence.
     */
    @Override
    public void registerResultCallback(IRemoteSearchResultCallback callback) {
        this.callback = callback;
    }
}
