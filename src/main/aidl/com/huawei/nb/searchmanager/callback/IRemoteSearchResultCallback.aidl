package com.huawei.nb.searchmanager.callback;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;

oneway interface IRemoteSearchResultCallback {
    void onSearch(int retCode, String deviceId, int hitCount, in List<IndexData> indexDataList);
    void onSearchAll(int retCode, String deviceId, in Map indexDataMap);
    void onGroupSearch(int retCode, String deviceId, in List<Recommendation> recommendations);
    void onGetTopFieldValues(int retCode, String deviceId, in List<String> fieldValues);
    void onGetSearchHitCount(int retCode, String deviceId, int hitCount);
}
