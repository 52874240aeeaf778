/*
 * Base filter type for query and delete requests, holding the udid and uid set through a subclass
 * Builder. Unlike Entity, it has no validity check, so each option is sent unchecked.
 */
package com.huawei.hiai.pdk.dataservice.standard;

import com.google.gson.annotations.SerializedName;

/**
 * option base cls
 *
 */
public class Option {
    @SerializedName(value = "udid")
    private String udid;

    @SerializedName(value = "uid")
    private String uid;

    protected Option(Builder builder) {
        this.udid = builder.udid;
        this.uid = builder.uid;
    }

    /**
     * option base cls builder
     *
     * @param <T> builder
     */
    public abstract static class Builder<T extends Builder> {
        private String udid;
        private String uid;

        protected Builder() {
        }
    }
}
