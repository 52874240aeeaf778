/*
 * Carries one vector document: its id, main vector, string attributes, named support vectors and
 * array-valued filter labels. The constructor sets every field except the filter labels, which
 * stay null until setFilterLabels is called.
 */
package com.huawei.poisson.entity;

import java.util.Map;
import java.util.Optional;

/**
 * The lite class of poisson vector doc which contains vector data.
 */
public class VectorDocLite {
    private String id;
    private Map<String, String> attributes;
    private float[] vector;
    private Map<String, float[]> supportVectors;
    private Map<String, String[]> filterLabels;

    public Map<String, String[]> getFilterLabels() {
        return filterLabels;
    }

    public void setFilterLabels(Map<String, String[]> filterLabels) {
        this.filterLabels = filterLabels;
    }

    public VectorDocLite(String id, float[] vector, Map<String, String> attributes, Map<String, float[]> supportVectors) {
        this.id = id;
        this.vector = vector;
        this.attributes = attributes;
        this.supportVectors = supportVectors;
    }

    /**
     * Each getter returns the field reference itself, null included, because the Optional wrapping
     * falls back to null; callers therefore share the same maps and arrays.
     */
    public String getId() {
        return Optional.ofNullable(id).orElse(null);
    }

    public float[] getVector() {
        return Optional.ofNullable(vector).orElse(null);
    }

    public Map<String, String> getAttributes() {
        return Optional.ofNullable(attributes).orElse(null);
    }

    public Map<String, float[]> getSupportVectors() {
        return Optional.ofNullable(supportVectors).orElse(null);
    }
}
