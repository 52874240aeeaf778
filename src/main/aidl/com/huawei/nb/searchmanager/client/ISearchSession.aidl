package com.huawei.nb.searchmanager.client;

import android.os.SharedMemory;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;
import com.huawei.nb.searchmanager.client.model.Token;

interface ISearchSession {
    List<String> getTopFieldValuesWithTimeout(String fieldName, int count, long timeOut);
    List<String> getTopFieldValues(String fieldName, int count);
    int getSearchHitCountWithTimeout(String queryJsonStr, long timeOut);
    int getSearchHitCount(String queryJsonStr);
    List<IndexData> searchWithTimeout(String queryJsonStr, int offset, int limit, long timeOut);
    List<IndexData> search(String queryJsonStr, int offset, int limit);
    List<IndexData> searchLargeWithTimeout(String queryJsonStr, int offset, int limit, in SharedMemory intentsMemory, long timeOut);
    List<IndexData> searchLarge(String queryJsonStr, int offset, int limit, in SharedMemory intentsMemory);
    List<Recommendation> groupSearchWithTimeout(String queryJsonStr, int groupNum, long timeOut);
    List<Recommendation> groupSearch(String queryJsonStr, int groupNum);
    List<Recommendation> groupSearchLarge(String queryJsonStr, int groupNum, in SharedMemory intentsMemory);
    List<IndexData> depthSearch(String queryJsonStr, int offset, int limit, int topNum, in SharedMemory intentsMemory, long timeOut, in List<String> excludeField);
    void stopDepthSearch();
    List<Recommendation> groupTimelineWithTimeout(String queryJsonStr, String groupFieldName, inout Token token, long timeOut);
    List<Recommendation> groupTimeline(String queryJsonStr, String groupFieldName, inout Token token);
    Map coverSearchWithTimeout(String queryJsonStr, in List<String> groupFields, int groupNum, long timeOut);
    Map coverSearch(String queryJsonStr, in List<String> groupFields, int groupNum);
    List<Recommendation> coverSearchWithTopDoc(String queryJsonStr, in List<String> groupFields, int groupNum, int topNum, in SharedMemory intentsMemory);
}
