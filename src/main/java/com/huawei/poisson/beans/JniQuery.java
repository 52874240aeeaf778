/*
 * Flattens a VectorQuery into plain fields for the native side. The filter becomes a JSON string,
 * and its threshold settings are copied. A null or empty session id becomes the empty string.
 */
package com.huawei.poisson.beans;

import com.huawei.poisson.util.Convert;
import com.huawei.poisson.util.StringUtils;

public class JniQuery {
    private float[] vector;

    private int start;

    private int limit;

    private String scalarFilterDSL;

    private boolean enableThresholdFilter;

    private float distanceThreshold;

    private String cacheId;

    public JniQuery(VectorQuery vectorQuery) {
        this.vector = vectorQuery.getVector();
        this.start = vectorQuery.getStart();
        this.limit = vectorQuery.getLimit();
        this.scalarFilterDSL = Convert.convertFilter2Json(vectorQuery.getFilter());
        // Without a filter, thresholding stays off and the threshold stays 0, the Java field
        // defaults.
        if (vectorQuery.getFilter() != null) {
            this.enableThresholdFilter = vectorQuery.getFilter().isEnableThresholdFilter();
            this.distanceThreshold = vectorQuery.getFilter().getDistanceThreshold();
        }
        this.cacheId = vectorQuery.getSessionID();
        // Normalizing a null id to the empty string means the native side always receives a
        // non-null cache id.
        if (StringUtils.isEmpty(cacheId)) {
            this.cacheId = StringUtils.EMPTY_STRING;
        }
    }
}
