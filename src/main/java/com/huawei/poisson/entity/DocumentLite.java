package com.huawei.poisson.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A document of the gallery's vector index as the search service sees it: its id, its stored
 * values, its score in a search, and the features of its image's aspects.
 */
public class DocumentLite {
    private String id;
    private float score;
    /**
     * Both maps start empty, not null. The setters store the given map itself, so later changes to
     * that map show here.
     */
    private Map<String, String> values = new HashMap<>();
    private Map<String, float[]> imgAspectFeatures = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    public void setImgAspectFeatures(Map<String, float[]> imgAspectFeatures) {
        this.imgAspectFeatures = imgAspectFeatures;
    }
}
