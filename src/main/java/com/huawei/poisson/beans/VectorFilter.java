/*
 * Mutable search constraints: a time range, a place, labels and an optional distance threshold.
 * JniQuery copies the two threshold fields directly and passes the whole filter to
 * Convert.convertFilter2Json.
 */
package com.huawei.poisson.beans;

import java.util.Map;

public class VectorFilter {

    private String startTime;

    private String endTime;

    private String place;

    /**
     * Each label key maps to an array of values.
     */
    private Map<String, String[]> labels;

    /**
     * Off by default. While this is false, JniQuery still copies distanceThreshold, which defaults
     * to 0.
     */
    private boolean enableThresholdFilter = false;

    /**
     * Read together with enableThresholdFilter. Its unit and comparison direction are decided
     * outside this class.
     */
    private float distanceThreshold = 0;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Map<String, String[]> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String[]> labels) {
        this.labels = labels;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public boolean isEnableThresholdFilter() {
        return enableThresholdFilter;
    }

    public void setEnableThresholdFilter(boolean enableThresholdFilter) {
        this.enableThresholdFilter = enableThresholdFilter;
    }

    public float getDistanceThreshold() {
        return distanceThreshold;
    }

    public void setDistanceThreshold(float distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }
}
