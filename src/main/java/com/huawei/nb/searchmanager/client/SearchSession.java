/*
 * Wraps the service's session binder and passes each query straight through to it. Any
 * RemoteException reaches the caller, unlike in SearchServiceProxy, which logs such errors and
 * swallows them.
 */
package com.huawei.nb.searchmanager.client;

import android.os.RemoteException;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;

import java.util.List;

/**
 * A search session of the search service, as the SDK hands it to a client.
 */
public class SearchSession {
    private final ISearchSession session;

    /**
     * Package-private, so sessions are created only in this package, as in
     * SearchServiceProxy.beginSearch, which never wraps a null session.
     */
    SearchSession(ISearchSession session) {
        this.session = session;
    }

    ISearchSession getSession() {
        return session;
    }

    public List<IndexData> search(String queryJsonStr, int offset, int limit) throws RemoteException {
        return session.search(queryJsonStr, offset, limit);
    }

    public List<Recommendation> groupSearch(String queryJsonStr, int groupNum) throws RemoteException {
        return session.groupSearch(queryJsonStr, groupNum);
    }

    public List<String> getTopFieldValues(String fieldName, int count) throws RemoteException {
        return session.getTopFieldValues(fieldName, count);
    }

    public int getSearchHitCount(String queryJsonStr) throws RemoteException {
        return session.getSearchHitCount(queryJsonStr);
    }
}
