/*
 * Stand-in for the vision SDK's label result, read from and written to JSON with Gson.
 */
package com.huawei.hiai.vision.visionkit.image.detector;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Label {
    private int category;

    private float categoryProbability;

    private List<Rect> objectRects = new ArrayList<>();

    private List<String> labelContent;

    private List<String> labelFilterContent;

    private float[] resultFloats;

    private float thresResult;

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public float getCategoryProbability() {
        return categoryProbability;
    }

    public void setCategoryProbability(float categoryProbability) {
        this.categoryProbability = categoryProbability;
    }

    public List<Rect> getObjectRects() {
        return objectRects;
    }

    public void setObjectRects(List<Rect> objectRects) {
        this.objectRects = objectRects;
    }

    public List<String> getLabelContent() {
        return labelContent;
    }

    public void setLabelContent(List<String> labelContent) {
        this.labelContent = labelContent;
    }

    public List<String> getLabelFilterContent() {
        return labelFilterContent;
    }

    public void setLabelFilterContent(List<String> labelFilterContent) {
        this.labelFilterContent = labelFilterContent;
    }

    public float[] getResultFloats() {
        return resultFloats;
    }

    public void setResultFloats(float[] resultFloats) {
        this.resultFloats = resultFloats;
    }

    public float getThresResult() {
        return thresResult;
    }

    public void setThresResult(float thresResult) {
        this.thresResult = thresResult;
    }
}
