/*
 * Stand-in for the legacy label detector's configuration: the label detect type.
 */
package com.huawei.hiai.vision.visionkit.image.detector;

import java.util.ArrayList;
import java.util.List;

public class LabelConfiguration {
    private final List<Integer> detectTypes = new ArrayList<>();

    public LabelConfiguration() {
        detectTypes.add(131073);
    }

    public List<Integer> getDetectTypes() {
        return detectTypes;
    }
}
