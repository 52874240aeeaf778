/*
 * Two query stages: rewrite the query JSON before search, and merge the hit lists after it.
 */
package com.huawei.photos.querysdk;

import java.util.List;
import java.util.Map;

public interface QueryProcessor {
    List<IndexData> postProcess(Map<String, List<IndexData>> map, OutputParameter outputParameter);

    String preProcess(String str, OutputParameter outputParameter);
}
