/*
 * Stand-in for the analytics SDK's collector settings: nothing is sent anywhere, so none is kept.
 */
package com.huawei.hianalytics.process;

public class HiAnalyticsConfig {
    private HiAnalyticsConfig() {
    }

    /**
     * Builds the settings of one kind of event.
     */
    public static class Builder {
        public Builder setCollectURL(String collectUrl) {
            return this;
        }

        public Builder setChannel(String channel) {
            return this;
        }

        public Builder setEnableUDID(boolean enable) {
            return this;
        }

        public Builder setEnableUUID(boolean enable) {
            return this;
        }

        public HiAnalyticsConfig build() {
            return new HiAnalyticsConfig();
        }
    }
}
