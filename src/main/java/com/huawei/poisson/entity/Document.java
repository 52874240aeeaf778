/*
 * Holds one search result: an id, a score, string values and per-aspect image feature bytes. Each
 * field is set through a build method that returns the same object, so calls can be chained.
 */
package com.huawei.poisson.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is encapsulation of document used to store vector data processed by sdk.
 */
public class Document {
    private String id;
    private float score;
    private Map<String, String> values = new HashMap<>();
    private Map<String, byte[]> imgAspectFeatures = new HashMap<>();

    public Document buildId(String id) {
        this.id = id;
        return this;
    }

    public Document buildScore(float score) {
        this.score = score;
        return this;
    }

    /**
     * Replaces the default empty map with the caller's map as given, so a null argument makes
     * getValues return null.
     */
    public Document buildValues(Map<String, String> values) {
        this.values = values;
        return this;
    }

    public Document buildImgAspectFeatures(Map<String, byte[]> imgAspectFeatures) {
        this.imgAspectFeatures = imgAspectFeatures;
        return this;
    }

    public String getId() {
        return id;
    }

    public float getScore() {
        return score;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
