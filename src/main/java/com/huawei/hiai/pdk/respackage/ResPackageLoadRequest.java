/*
 * Holds the parameters that identify a resource package and the device asking for it in two forms:
 * JSON keys named by @SerializedName for Gson, and a Parcel of eight strings written and read in
 * declaration order. writeToParcel and the protected constructor must stay in step, and CREATOR
 * lets Android rebuild instances from a Parcel.
 */
package com.huawei.hiai.pdk.respackage;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Definition of the res package load request.
 */
public class ResPackageLoadRequest implements Parcelable {
    /**
     * Each annotation repeats its field name, so the JSON key stays fixed even if the field is
     * later renamed.
     */
    @SerializedName("resId")
    private String resId;           // 资源包id

    @SerializedName("resVersion")
    private String resVersion;      // 资源包版本

    @SerializedName("domain")
    private String domain;          // 资源包所属域

    @SerializedName("deviceType")
    private String deviceType;      // 设备类型

    @SerializedName("productName")
    private String productName;     // 产品名

    @SerializedName("romVersion")
    private String romVersion;      // Rom版本号

    @SerializedName("osVersion")
    private String osVersion;       // Os版本号

    @SerializedName("appVersion")
    private String appVersion;      // 应用版本号

    public ResPackageLoadRequest() {}

    /**
     * All eight values are strings, so a change in order would not fail but would silently put one
     * value into another field, for example domain into deviceType.
     */
    protected ResPackageLoadRequest(Parcel in) {
        resId = in.readString();
        resVersion = in.readString();
        domain = in.readString();
        deviceType = in.readString();
        productName = in.readString();
        romVersion = in.readString();
        osVersion = in.readString();
        appVersion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resId);
        dest.writeString(resVersion);
        dest.writeString(domain);
        dest.writeString(deviceType);
        dest.writeString(productName);
        dest.writeString(romVersion);
        dest.writeString(osVersion);
        dest.writeString(appVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResPackageLoadRequest> CREATOR = new Creator<ResPackageLoadRequest>() {
        @Override
        public ResPackageLoadRequest createFromParcel(Parcel in) {
            return new ResPackageLoadRequest(in);
        }

        @Override
        public ResPackageLoadRequest[] newArray(int size) {
            return new ResPackageLoadRequest[size];
        }
    };
}
