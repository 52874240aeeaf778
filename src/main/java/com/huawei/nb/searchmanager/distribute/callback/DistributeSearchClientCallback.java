/*
 * Receives search responses on the client side of a device-to-device session and routes each one
 * to the result callback stored under its request id. Senders put an IRemoteSearchResultCallback
 * into the static callbacks map under a request id. onBytesReceived then passes each incoming
 * message to dispatchReceivedData, which reads the message type from the raw bytes, deserializes
 * the payload and looks up the callback by the response's id. It hands both to a type-specific
 * handler. A response that fails or has an unknown type is answered locally with an empty result
 * and code -1. Sessions are accepted only from the server session name.
 */
package com.huawei.nb.searchmanager.distribute.callback;

import android.os.RemoteException;

import com.huawei.hwddmp.sessionservice.IFileSendListener;
import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.nb.searchmanager.callback.IRemoteSearchResultCallback;
import com.huawei.nb.searchmanager.distribute.model.DistributeSearchResponse;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.DistributeSearchResultHandler;
import unnamed.ParcelSerializer;
import unnamed.SearchHelper;
import unnamed.SearchSessionManager;

public class DistributeSearchClientCallback implements ISessionListener {
    /**
     * Shared by every instance and by the static register and unregister methods, keyed by request
     * id. It is concurrent because registration and dispatch run on different threads.
     */
    private static Map<String, IRemoteSearchResultCallback> callbacks = new ConcurrentHashMap<>();
    private FileSendListener fileSendListener;
    private static final String TAG = "DistributeSearchClientCallback";

    /**
     * Returns 0 to accept the session and -1 to refuse it. A null session, or a peer whose session
     * name differs from the server session name (ignoring case), is refused.
     */
    @Override
    public int onSessionOpened(Session receiveSession) {
        if (receiveSession == null) {
            DSLog.wt(TAG, "onSessionOpened: receiveSession is null");
            return -1;
        }
        if (!"com.huawei.searchservice.DistributeServerSession"
                .equalsIgnoreCase(receiveSession.getPeerSessionName())) {
            DSLog.wt(TAG, "onSessionOpened: receiveSession is not trust session");
            return -1;
        }
        // Created lazily, once per instance, and reused for every session this callback accepts.
        if (fileSendListener == null) {
            fileSendListener = new FileSendListener();
        }
        receiveSession.setFileSendListener(fileSendListener);
        return 0;
    }

    @Override
    public void onSessionClosed(Session session) {
        if (session == null) {
            DSLog.it(TAG, "onSessionClosed: session closed");
        }
    }

    /**
     * Every exception from dispatching is caught and logged here, so none is thrown back into the
     * session framework's receive thread.
     */
    @Override
    public void onBytesReceived(Session receiveSession, byte[] bytes) {
        try {
            dispatchReceivedData(receiveSession, bytes);
        } catch (Exception e) {
            DSLog.et(TAG, "Keypoint onDataReceivedIfClient failed " + e);
        }
    }

    /**
     * Uses putIfAbsent, so a second registration under an id already present keeps the first
     * callback.
     */
    public static void registerCallback(String reqId, IRemoteSearchResultCallback callback) {
        callbacks.putIfAbsent(reqId, callback);
    }

    public static void unregisterCallback(String reqId) {
        callbacks.remove(reqId);
    }

    /**
     * The type checks below all look at the original bytes, while the deserializer gets the
     * payload returned by stripRequestType.
     */
    private void dispatchReceivedData(Session receiveSession, byte[] bytes) throws RemoteException {
        if (receiveSession == null || bytes == null) {
            DSLog.et(TAG, "onDataReceivedIfClient: invalid params");
            return;
        }
        String peerDeviceId = receiveSession.getPeerDeviceId();
        DSLog.it(TAG, "onDataReceivedIfClient: receive data from device = "
                + SearchHelper.maskSensitive(peerDeviceId) + ", bytes length = " + bytes.length);

        byte[] data = SearchHelper.stripRequestType(bytes);
        // PC search results get the whole callback map and return here, before the try block, so
        // the finally-block unregistration below does not run for them.
        if (SearchHelper.isPcSearchRequest(bytes)) {
            DistributeSearchResultHandler.handlePcSearchResult(receiveSession, data, callbacks);
            return;
        }

        DistributeSearchResponse response;
        String reqId = null;
        IRemoteSearchResultCallback callback = null;
        try {
            response = ParcelSerializer.deserialize(data, DistributeSearchResponse.CREATOR);
            // The callback is looked up by the response's first value. A response whose id was
            // never registered yields a null callback, which is passed on to the handler.
            reqId = response.getFirstValue();
            callback = callbacks.get(reqId);
            if (SearchHelper.isSearchRequest(bytes)) {
                DistributeSearchResultHandler.handleSearchResult(response, callback, receiveSession);
            } else if (SearchHelper.isGroupSearchRequest(bytes)) {
                DistributeSearchResultHandler.handleGroupSearchResult(response, callback, receiveSession);
            } else if (SearchHelper.isTopFieldsRequest(bytes)) {
                DistributeSearchResultHandler.handleTopFieldValuesResult(response, callback, receiveSession);
            } else if (SearchHelper.isSearchCountRequest(bytes)) {
                DistributeSearchResultHandler.handleSearchHitCountResult(response, callback, receiveSession);
            } else if (SearchHelper.isSearchAllRequest(bytes)) {
                DistributeSearchResultHandler.handleSearchAllResult(response, callback, receiveSession);
            } else {
                DSLog.et(TAG, "onDataReceivedIfClient invalid response search type");
                sendEmptyResult(callback, bytes, peerDeviceId);
            }
        } catch (Exception e) {
            DSLog.et(TAG, "onDataReceivedIfClient error: " + e);
            sendEmptyResult(callback, bytes, peerDeviceId);
        } finally {
            unregisterCallback(reqId);
        }
    }

    /**
     * remove session service
     */
    public static void removeSessionServer() {
        // A return code of 0 means success. A non-zero code or an exception is only logged.
        try {
            int retCode = SessionService.removeSessionServer("com.huawei.searchservice",
                    "com.huawei.searchservice.DistributeClientSession");
            if (retCode == 0) {
                DSLog.it(TAG, "Remove Session Service success.");
            } else {
                DSLog.et(TAG, "Remove Session Service failed, retCode: " + retCode);
            }
        } catch (Exception e) {
            DSLog.et(TAG, "Remove Session Service exception: " + e.getMessage());
        }

    }

    /**
     * Chooses the callback method from the request type in the original bytes and reports code -1
     * with an empty list, zero count or empty map. Any type not matched falls through to onSearch.
     * For example, a group-search message ends in onGroupSearch(-1, peer, empty list).
     */
    private void sendEmptyResult(IRemoteSearchResultCallback callback, byte[] bytes, String peerDeviceId)
            throws RemoteException {
        if (callback == null) {
            DSLog.et(TAG, "RemoteSearchResultCallback is null");
            return;
        }

        if (SearchHelper.isGroupSearchRequest(bytes)) {
            callback.onGroupSearch(-1, peerDeviceId, Collections.emptyList());
        } else if (SearchHelper.isTopFieldsRequest(bytes)) {
            callback.onGetTopFieldValues(-1, peerDeviceId, Collections.emptyList());
        } else if (SearchHelper.isSearchCountRequest(bytes)) {
            callback.onGetSearchHitCount(-1, peerDeviceId, 0);
        } else if (SearchHelper.isSearchAllRequest(bytes)) {
            callback.onSearchAll(-1, peerDeviceId, new HashMap<>());
        } else {
            callback.onSearch(-1, peerDeviceId, 0, Collections.emptyList());
        }
    }

    private static class FileSendListener implements IFileSendListener {
        @Override
        public void onSendFileFinished(Session session, int errCode, String localPath) {
            DSLog.it(TAG, "onSendFileFinished: errCode=" + errCode +
                    ", localPath=" + DeviceNameUtils.maskPath(localPath) + ", session=" + session.toString());
            DSLog.it(TAG, "onSendFileFinished: close p2p session...");
            // Closes the peer session whatever errCode says, so a failed send also ends the
            // session.
            SearchSessionManager.getInstance().closeSession(session.getPeerDeviceId());
            DSLog.it(TAG, "onSendFileFinished: close p2p session done");
        }
    }

}
