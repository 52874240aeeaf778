/*
 * Stand-in for the label detectors' configuration.
 */
package com.huawei.hiai.vision.visionkit.image.detector;

import com.huawei.hiai.vision.visionkit.common.VisionConfiguration;

public class VisionLabelConfiguration extends VisionConfiguration {
    protected VisionLabelConfiguration(Builder builder) {
        super(builder);
    }

    public int getDetectType() {
        return 1;
    }

    public static class Builder extends VisionConfiguration.Builder<Builder> {
        @Override
        protected Builder self() {
            return this;
        }

        public VisionLabelConfiguration build() {
            return new VisionLabelConfiguration(this);
        }
    }
}
