/*
 * Holds the metadata of one file as a Gson-serialisable entity built through a nested builder, and
 * checks it before use. Callers set values on Builder and call build(). The private constructor
 * then lets the parent Entity take its share from the same builder and copies each builder value
 * into the matching field. isValid() requires a non-empty path, full name, prefix name, type and
 * last-update time. On the way it shortens an over-long prefix name in place, so it can change the
 * object it checks.
 */
package com.huawei.hiai.pdk.dataservice.standard.fileinfo.entity;

import android.text.TextUtils;

import com.huawei.hiai.pdk.dataservice.standard.Entity;

import com.google.gson.annotations.SerializedName;

/**
 * FileInfoEntity
 *
 */
public class FileInfo extends Entity {
    /**
     * The SerializedName values fix the JSON keys Gson reads and writes, so a field can be renamed
     * freely, but changing a value changes the serialised form.
     */
    @SerializedName(value = "path")
    private String mPath;

    @SerializedName(value = "fullName")
    private String mFullName;

    @SerializedName(value = "prefixName")
    private String mPrefixName;

    @SerializedName(value = "type")
    private String mType;

    @SerializedName(value = "source")
    private String mSource;

    /**
     * A primitive long, so it is 0 when the builder never set it, unlike the String fields, which
     * stay null.
     */
    @SerializedName(value = "size")
    private long mSize;

    @SerializedName(value = "nameKey")
    private String mNameKey;

    @SerializedName(value = "contentKey")
    private String mContentKey;

    @SerializedName(value = "summary")
    private String mSummary;

    @SerializedName(value = "embedding")
    private String mEmbedding;

    @SerializedName(value = "lastUpdateTime")
    private String mLastUpdateTime;

    /**
     * Private, so instances come only from Builder.build(); each field takes the builder's value
     * as it is at build time, and later builder calls do not change this object.
     */
    private FileInfo(Builder builder) {
        super(builder);
        this.mPath = builder.path;
        this.mFullName = builder.fullName;
        this.mPrefixName = builder.prefixName;
        this.mType = builder.type;
        this.mSource = builder.source;
        this.mSize = builder.size;
        this.mNameKey = builder.nameKey;
        this.mContentKey = builder.contentKey;
        this.mSummary = builder.summary;
        this.mEmbedding = builder.embedding;
        this.mLastUpdateTime = builder.lastUpdateTime;
    }

    public String getPath() {
        return mPath;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getType() {
        return mType;
    }

    public String getPrefixName() {
        return mPrefixName;
    }

    /**
     * The only setter here; isValid() uses it to store the truncated prefix name.
     */
    public void setPrefixName(String prefixName) {
        this.mPrefixName = prefixName;
    }

    public String getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * FileInfoEntity.Builder
     *
     */
    public static class Builder extends Entity.Builder<Builder> {
        private String path;

        private String fullName;

        private String prefixName;

        private String type;

        private String source;

        private long size;

        private String nameKey;

        private String contentKey;

        private String summary;

        private String embedding;

        private String lastUpdateTime;

        /**
         * set the file path
         *
         * @param path file path
         * @return builder
         */
        public Builder path(String path) {
            // Like every setter in this builder, it stores its argument unchecked, null included,
            // and returns this builder so calls can be chained; checks happen only in
            // FileInfo.isValid().
            this.path = path;
            return this;
        }

        /**
         * set the file full name
         *
         * @param fullName file name
         * @return builder
         */
        public Builder fullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        /**
         * set the file prefix name
         *
         * @param prefixName file prefix name
         * @return builder
         */
        public Builder prefixName(String prefixName) {
            this.prefixName = prefixName;
            return this;
        }

        /**
         * set the file type
         *
         * @param type file type
         * @return builder
         */
        public Builder type(String type) {
            this.type = type;
            return this;
        }

        /**
         * set the file source
         *
         * @param source file source
         * @return builder
         */
        public Builder source(String source) {
            this.source = source;
            return this;
        }

        /**
         * set the file size
         *
         * @param size file size
         * @return builder
         */
        public Builder size(long size) {
            this.size = size;
            return this;
        }


        /**
         * set the file lastUpdateTime
         *
         * @param lastUpdateTime the time of edit metadata
         * @return builder
         */
        public Builder lastUpdateTime(String lastUpdateTime) {
            this.lastUpdateTime = lastUpdateTime;
            return this;
        }

        /**
         * build a entity
         *
         * @return a entity
         */
        public FileInfo build() {
            // Each call creates a new FileInfo from the current builder values, so one builder can
            // produce several entities.
            return new FileInfo(this);
        }
    }


    /**
     * Checks run in field order and return false at the first empty value; TextUtils.isEmpty
     * treats null and the empty string alike.
     */
    @Override
    public boolean isValid() {
        if (TextUtils.isEmpty(getPath())) {
            return false;
        }

        if (TextUtils.isEmpty(getFullName())) {
            return false;
        }

        if (TextUtils.isEmpty(getPrefixName())) {
            return false;
        }

        // over-long prefix names are truncated rather than rejected
        if (getPrefixName().length() > 300) {
            // For example, a 350-character prefix name keeps characters 0 to 299. This happens
            // before the type and time checks, so the change sticks even when isValid() later
            // returns false.
            setPrefixName(getPrefixName().substring(0, 300));
        }

        if (TextUtils.isEmpty(getType())) {
            return false;
        }

        if (TextUtils.isEmpty(getLastUpdateTime())) {
            return false;
        }

        return true;
    }
}
