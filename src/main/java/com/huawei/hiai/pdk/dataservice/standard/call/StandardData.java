package com.huawei.hiai.pdk.dataservice.standard.call;

import com.huawei.hiai.pdk.dataservice.standard.Entity;
import com.huawei.hiai.pdk.dataservice.standard.Option;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * standard data
 *
 */
public class StandardData<T extends Entity, R extends Option> {
    @SerializedName(value = "requestId")
    private String requestId;

    @SerializedName(value = "caller")
    private String caller;

    @SerializedName(value = "method")
    private String method;

    /**
     * 更新场景携带的 dataEntity{udid,uid} 列表
     */
    @SerializedName(value = "dataEntity")
    private List<T> dataEntity;

    /**
     * 查询、删除场景使用的 options 过滤条件
     */
    @SerializedName(value = "options")
    private List<R> options;

    /**
     * Fields come straight from the builder, so null lists stay null in the serialized form.
     */
    private StandardData(Builder builder) {
        requestId = builder.requestId;
        caller = builder.caller;
        method = builder.method;
        dataEntity = builder.dataEntity;
        options = builder.options;
    }

    /**
     * The method name doubles as the provider call method in callIds.
     */
    public String getMethod() {
        return method;
    }

    /**
     * standard data builder
     *
     * @param <T> entity type
     * @param <R> option type
     */
    public static class Builder<T extends Entity, R extends Option> {
        /**
         * Raw Builder return types mean chained calls lose the T and R parameters until build.
         */
        private String requestId;
        private String caller;
        private String method;
        private List<T> dataEntity;
        private List<R> options;

        /**
         * requestId
         *
         * @param val String
         * @return Builder
         */
        public Builder requestId(String val) {
            requestId = val;
            return this;
        }

        /**
         * caller
         *
         * @param val String
         * @return Builder
         */
        public Builder caller(String val) {
            caller = val;
            return this;
        }

        /**
         * method
         *
         * @param val String
         * @return Builder
         */
        public Builder method(String val) {
            method = val;
            return this;
        }

        /**
         * dataEntity
         *
         * @param val List<T>
         * @return Builder
         */
        public Builder dataEntity(List<T> val) {
            dataEntity = val;
            return this;
        }

        /**
         * options
         *
         * @param val List<R>
         * @return Builder
         */
        public Builder options(List<R> val) {
            options = val;
            return this;
        }

        /**
         * build
         *
         * @return StandardData<T, R>
         */
        public StandardData<T, R> build() {
            return new StandardData<>(this);
        }
    }
}
