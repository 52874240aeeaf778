/*
 * Stand-in for a legacy vision service request: detect types and JSON parameters.
 */
package com.huawei.hiai.vision.visionkit.internal;

import java.util.ArrayList;
import java.util.List;

public class Feature {
    private final List<Integer> detectTypes = new ArrayList<>();

    private String parameters;

    public void addDetectType(int detectType) {
        detectTypes.add(detectType);
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }
}
