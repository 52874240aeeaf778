package com.huawei.nb.searchmanager.emuiclient;

import com.huawei.nb.searchmanager.emuiclient.query.bulkcursor.BulkCursorDescriptorEx;

interface IEmuiSearchServiceCall {
    void executeDBCrawl(String packageName, in List<String> indexIds, int operateType, String token);
    BulkCursorDescriptorEx executeSearch(String packageName, String queryStr, in List<String> uriList, String token);
    void executeClearData(String packageName, int operateType, String token);
}
