/*
 * Input for one vector search: query vector, start offset, result limit, optional filter and
 * session id. It has no setters. VectorDataEngine hands it to VectorEngine.searchMore, and
 * JniQuery flattens it. JniQuery handles a null filter and a null session id.
 */
package com.huawei.poisson.beans;

public class VectorQuery {
    private float[] vector;

    private int start;

    private int limit;

    private VectorFilter filter;

    private String sessionID;

    /**
     * References are stored as given, so the vector array and filter stay shared with the caller.
     */
    public VectorQuery(float[] vector, int start, int limit, VectorFilter filter, String sessionID) {
        this.vector = vector;
        this.start = start;
        this.limit = limit;
        this.filter = filter;
        this.sessionID = sessionID;
    }

    public float[] getVector() {
        return vector;
    }

    public VectorFilter getFilter() {
        return filter;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public String getSessionID() {
        return sessionID;
    }
}
