/*
 * Record for one document in the vector engine: id, vector, string attributes, byte-valued support
 * vectors and array attributes. There are no setters. Neither constructor sets distance, which
 * VectorDataEngine reads as the result score.
 */
package com.huawei.poisson.beans;

import java.util.Map;

public class VectorDoc {
    private String id;
    private float[] vector;
    private float distance;
    private Map<String,String> attributes;
    private Map<String,byte[]> supportVectors;
    private Map<String,String[]> arrayAttributes;

    /**
     * Leaves every reference field null and distance 0.
     */
    public VectorDoc() {
    }

    /**
     * Stores the given references without copying them, so later changes to the caller's array or
     * maps show through this object.
     */
    public VectorDoc(String id, float[] vector, Map<String, String> attributes, Map<String, byte[]> supportVectors,
            Map<String, String[]> arrayAttributes) {
        this.id = id;
        this.vector = vector;
        this.attributes = attributes;
        this.supportVectors = supportVectors;
        this.arrayAttributes = arrayAttributes;
    }

    public String getId() {
        return id;
    }

    public float[] getVector() {
        return vector;
    }

    public float getDistance() {
        return distance;
    }

    public Map<String,String> getAttributes() {
        return attributes;
    }

    public Map<String,byte[]> getSupportVectors() {
        return supportVectors;
    }

    public Map<String,String[]> getArrayAttributes() {
        return arrayAttributes;
    }
}
