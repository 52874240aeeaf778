/*
 * Result of a request. IdsClient builds it locally for fixed outcomes (0 ok, -2 invalid params,
 * -40 unsupported), and IdsCallHelper.parseResponse fills it from the provider's JSON reply using
 * these serialized names.
 */
package com.huawei.hiai.pdk.dataservice.standard;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * ids response
 *
 */
public class IdsResponse<T extends Entity> {
    @SerializedName(value = "retCode")
    private int retCode;

    @SerializedName(value = "description")
    private String description;

    /**
     * Starts empty, so locally built responses return an empty list rather than null from
     * getResponseList.
     */
    @SerializedName(value = "responseList")
    private List<T> responseList = new ArrayList<>(0);

    public IdsResponse(int retCode, String description) {
        this.retCode = retCode;
        this.description = description;
    }

    /**
     * getRetCode
     *
     * @return int
     */
    public int getRetCode() {
        return this.retCode;
    }

    /**
     * getDescription
     *
     * @return String
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * getResponseList
     *
     * @return List
     */
    public List<T> getResponseList() {
        return this.responseList;
    }
}
