/*
 * Reports where a loaded resource package lives and how it was obtained, packed into a Parcel for
 * transfer between processes; CREATOR rebuilds it through the protected constructor, which reads
 * fields in the order writeToParcel wrote them.
 */
package com.huawei.hiai.pdk.respackage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Definition of the res package load result.
 */
public class ResPackageLoadResult implements Parcelable {
    private String resId;         // 资源包id

    private String resVersion;    // 资源包版本

    private String resFilePath;   // 资源包文件路径

    private String resUrl;        // obs路径

    private String domain;        // 资源包所属域

    private long resSize;         // 资源包大小，单位为Byte

    private int resultCode;       // 调用结果码

    public ResPackageLoadResult() {}

    /**
     * The Parcel order puts resFilePath before resVersion, unlike the field declarations; both
     * methods follow it, so a change has to be made in both. The two values share a type, so a
     * mismatch would swap them without any error.
     */
    protected ResPackageLoadResult(Parcel in) {
        resId = in.readString();
        resFilePath = in.readString();
        resVersion = in.readString();
        resUrl = in.readString();
        domain = in.readString();
        resSize = in.readLong();
        resultCode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resId);
        dest.writeString(resFilePath);
        dest.writeString(resVersion);
        dest.writeString(resUrl);
        dest.writeString(domain);
        dest.writeLong(resSize);
        dest.writeInt(resultCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResPackageLoadResult> CREATOR = new Creator<ResPackageLoadResult>() {
        @Override
        public ResPackageLoadResult createFromParcel(Parcel in) {
            return new ResPackageLoadResult(in);
        }

        @Override
        public ResPackageLoadResult[] newArray(int size) {
            return new ResPackageLoadResult[size];
        }
    };
}
