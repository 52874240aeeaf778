package com.huawei.hiai.vision.visionkit.common;

import android.os.Bundle;

/**
 * the class of configuration
 */
public class VisionConfiguration {
    /**
     * process mode
     */
    protected int mProcessMode = 1;

    /**
     * app type
     */

    protected int mAppType = 1;

    /**
     * the clieng package name
     */
    protected String mClientPkgName = null;

    /**
     * client version Name
     */
    protected String mClientVersion = null;

    /**
     * client status
     */
    protected int mClientState = 1;

    /**
     * constructor of visionconfiguration
     *
     * @param builder builder class
     */
    protected VisionConfiguration(VisionConfiguration.Builder builder) {
        // Every field is copied from the builder, so values set on the builder after construction
        // do not affect this configuration.
        mAppType = builder.mAppType;
        mClientPkgName = builder.mClientPkgName;
        mClientVersion = builder.mClientVersion;
        mClientState = builder.mClientState;
        mProcessMode = builder.mProcessMode;
    }

    public int getProcessMode() {
        return mProcessMode;
    }

    /**
     * create bundle parameter
     *
     * @return bundle
     */
    public Bundle getParam() {
        // These key strings are what the receiving side looks up. A null package name or version
        // is stored as a null value, not omitted.
        Bundle b = new Bundle();
        b.putInt("app_type", mAppType);
        b.putString("client_pkg_name",
                mClientPkgName);

        b.putString("client_version",
                mClientVersion);

        b.putInt("client_state", mClientState);

        b.putInt("process_mode", mProcessMode);

        return b;
    }

    /**
     * build the configuration
     *
     * @param <T> concrete builder type
     */
    public static abstract class Builder<T extends Builder<T>> {
        /**
         * default value is 1
         */
        protected int mProcessMode = 1;

        /**
         * app type
         */
        private int mAppType = 1;

        /**
         * client package name
         */
        private String mClientPkgName = null;

        /**
         * client app version
         */
        private String mClientVersion = null;

        /**
         * client state
         */
        private int mClientState = 1;

        /**
         * Returns the concrete builder so chained setters keep the subclass type.
         */
        protected abstract T self();

        public T setProcessMode(int processMode) {
            // valid modes are 0, 1 and 2; anything else falls back to 1
            if (processMode == 0 ||
                    processMode == 2 ||
                    processMode == 1) {
                mProcessMode = processMode;
            } else {
                mProcessMode = 1;
            }
            // Returns the builder so calls can be chained.
            return self();
        }

    }
}
