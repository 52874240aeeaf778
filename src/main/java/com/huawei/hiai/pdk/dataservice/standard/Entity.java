package com.huawei.hiai.pdk.dataservice.standard;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * entity base cls
 *
 */
public class Entity {
    @SerializedName(value = "udid")
    private String udid;

    @SerializedName(value = "uid")
    private String uid;

    /**
     * Both ids are copied from the builder, so an entity carries exactly what the builder held
     * when constructed; the builder itself exposes no setters here.
     */
    protected Entity(Builder builder) {
        this.udid = builder.udid;
        this.uid = builder.uid;
    }

    /**
     * 无论是查询、更新、删除接口，最少都需要通过uid和udid（或者Options）锁定某个唯一item
     * @return true if both uid and udid are non-empty, otherwise return false
     */
    protected boolean isValid() {
        // Null and "" both count as missing, so an entity fails if either id is absent.
        return !(TextUtils.isEmpty(udid) || TextUtils.isEmpty(uid));
    }

    /**
     * entity base cls builder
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
