/*
 * Stand-in for the office file parser's configuration.
 */
package com.huawei.hiai.vision.visionkit.image.detector;

import com.huawei.hiai.vision.visionkit.common.VisionConfiguration;

public class OfficeFileParseConfiguration extends VisionConfiguration {
    protected OfficeFileParseConfiguration(Builder builder) {
        super(builder);
    }

    public static class Builder extends VisionConfiguration.Builder<Builder> {
        @Override
        protected Builder self() {
            return this;
        }

        public OfficeFileParseConfiguration build() {
            return new OfficeFileParseConfiguration(this);
        }
    }
}
