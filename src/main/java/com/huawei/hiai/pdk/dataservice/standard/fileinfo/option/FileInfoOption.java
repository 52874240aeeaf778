/*
 * Carries the options of a file-info query as a Gson-serialisable object built through a nested
 * builder. Builder collects the values and build() passes it to the private constructor. The
 * constructor lets the parent Option read the same builder, then copies the four values into its
 * own fields.
 */
package com.huawei.hiai.pdk.dataservice.standard.fileinfo.option;

import com.huawei.hiai.pdk.dataservice.standard.Option;

import com.google.gson.annotations.SerializedName;

/**
 * FileInfoOptionEntity
 *
 */
public class FileInfoOption extends Option {
    @SerializedName(value = "relatedText")
    private String mRelatedText;

    @SerializedName(value = "relatedMode")
    private String mRelatedMode;

    @SerializedName(value = "path")
    private String mPath;

    @SerializedName(value = "pathKeyPrefix")
    private String mPathKeyPrefix;

    /**
     * Private, so an instance exists only through Builder.build(); values are copied once, at
     * build time.
     */
    private FileInfoOption(Builder builder) {
        super(builder);
        this.mRelatedText = builder.relatedText;
        this.mRelatedMode = builder.relatedMode;
        this.mPath = builder.path;
        this.mPathKeyPrefix = builder.pathKeyPrefix;
    }

    /**
     * FileInfoOptionEntity.Builder
     *
     */
    public static class Builder extends Option.Builder<Builder> {
        private String relatedText;

        private String relatedMode;

        private String path;

        private String pathKeyPrefix;

        /**
         * set the file path
         *
         * @param path file path
         * @return builder
         */
        public Builder path(String path) {
            // Stored unchecked, null included, and returns this builder so calls can be chained.
            this.path = path;
            return this;
        }

        /**
         * set the path prefix
         *
         * @param pathKeyPrefix file path prefix
         * @return builder
         */
        public Builder pathKeyPrefix(String pathKeyPrefix) {
            // Stored unchecked like path; the string is kept as given, with no trimming or format
            // check.
            this.pathKeyPrefix = pathKeyPrefix;
            return this;
        }

        /**
         * build a entity
         *
         * @return a entity
         */
        public FileInfoOption build() {
            return new FileInfoOption(this);
        }
    }
}
