/*
 * Binder stub that forwards each remote call for crawling, searching and clearing data straight to
 * a shared SearchServiceCore. The caller's package name and token are passed through unchanged.
 */
package com.huawei.nb.searchmanager.service;

import com.huawei.nb.searchmanager.emuiclient.IEmuiSearchServiceCall;
import com.huawei.nb.searchmanager.emuiclient.query.bulkcursor.BulkCursorDescriptorEx;

import java.util.List;

public class EmuiSearchServiceStub extends IEmuiSearchServiceCall.Stub {
    private SearchServiceCore dataHandler;

    public EmuiSearchServiceStub(SearchServiceCore dataHandler) {
        this.dataHandler = dataHandler;
    }

    @Override
    public void executeDBCrawl(String packageName, List<String> indexIds, int operateType, String token) {
        dataHandler.executeDbCrawl(packageName, indexIds, operateType, token);
    }

    @Override
    public BulkCursorDescriptorEx executeSearch(String packageName, String queryStr, List<String> uriList, String token) {
        // The binder interface carries no value for the fourth parameter of executeEmuiSearch, so
        // null is passed in its place.
        return dataHandler.executeEmuiSearch(packageName, queryStr, uriList, null, token);
    }

    @Override
    public void executeClearData(String packageName, int operateType, String token) {
        dataHandler.executeClearData(packageName, operateType, token);
    }
}
