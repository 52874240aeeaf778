/*
 * Binds to the search service and keeps the binder interface it gets back, then uses that
 * interface to open and close search sessions tagged with the calling app's package name. connect
 * must run, and its callback must report onConnect, before beginSearch can return a session. Until
 * then, and after a disconnect, beginSearch returns null and endSearch does nothing.
 */
package com.huawei.nb.searchmanager.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.nb.searchmanager.client.connect.ServiceConnectCallback;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

/**
 * The SDK's connection to the search service: binds it as an app client and opens and ends
 * search sessions for the calling package.
 */
public class SearchServiceProxy {
    private static final String TAG = "SearchServiceProxy";

    private final Context context;

    /**
     * The connection callbacks write this field and callers on other threads read it, so it is
     * volatile; null means not connected.
     */
    private volatile ISearchServiceCall service;

    public SearchServiceProxy(Context context) {
        this.context = context;
    }

    /**
     * Returns what bindService returns; the binder itself arrives later through
     * onServiceConnected. The callback must not be null, since both connection methods call it.
     */
    public boolean connect(ServiceConnectCallback callback) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.searchservice",
                "com.huawei.nb.searchmanager.service.SearchService"));
        intent.setType("APP");
        return context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ISearchServiceCall.Stub.asInterface(binder);
                callback.onConnect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                callback.onDisconnect();
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * A session on the package's index, or null when the service is not connected or refuses.
     */
    public SearchSession beginSearch(String groupId, String pkgName) {
        // Copies the field once, so a disconnect that nulls it between the check and the call
        // cannot cause a NullPointerException.
        ISearchServiceCall call = service;
        if (call == null) {
            return null;
        }
        try {
            ISearchSession session = call.beginSearch(groupId, pkgName, context.getPackageName());
            return session == null ? null : new SearchSession(session);
        } catch (RemoteException e) {
            DSLog.et(TAG, "beginSearch RemoteException");
            return null;
        }
    }

    public void endSearch(String groupId, String pkgName, SearchSession session) {
        ISearchServiceCall call = service;
        if (call == null || session == null) {
            return;
        }
        try {
            call.endSearch(groupId, pkgName, session.getSession(), context.getPackageName());
        } catch (RemoteException e) {
            DSLog.et(TAG, "endSearch RemoteException");
        }
    }
}
