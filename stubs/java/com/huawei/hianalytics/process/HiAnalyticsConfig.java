/*
 * Stand-in for the analytics SDK's collector settings: kept as given; nothing is sent anywhere.
 */
package com.huawei.hianalytics.process;

public class HiAnalyticsConfig {
    private final String collectUrl;

    private HiAnalyticsConfig(String collectUrl) {
        this.collectUrl = collectUrl;
    }

    public String getCollectUrl() {
        return collectUrl;
    }

    /**
     * Builds the settings of one kind of event.
     */
    public static class Builder {
        private String collectUrl;

        public Builder setCollectURL(String collectUrl) {
            this.collectUrl = collectUrl;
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
            return new HiAnalyticsConfig(collectUrl);
        }
    }
}
