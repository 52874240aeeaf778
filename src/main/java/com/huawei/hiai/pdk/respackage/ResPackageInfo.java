/*
 * Describes a resource package's size, load and freshness flags, download paths and result code,
 * and moves it between processes as a Parcel: writeToParcel sets the field order, the protected
 * constructor reads it back, and CREATOR is the entry point Android uses to rebuild an instance.
 */
package com.huawei.hiai.pdk.respackage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Definition of the res package info.
 */
public class ResPackageInfo implements Parcelable {
    private String resId;          // 资源包id

    private long resSize;          // 资源包大小，单位为Byte

    private String isLoaded;       // 是否已加载,1为已加载,0为未加载

    private String isNewest;       // 是否为最新版本,1为当前是最新版本,0为当前不是最新版本

    private List<String> resUrl;   // obs路径

    private int resultCode;        // 调用结果码

    public ResPackageInfo() {}

    /**
     * The read order string, long, string, string, list, int has to mirror writeToParcel exactly,
     * or each later field receives the wrong bytes.
     */
    protected ResPackageInfo(Parcel in) {
        resId = in.readString();
        resSize = in.readLong();
        isLoaded = in.readString();
        isNewest = in.readString();
        resUrl = in.createStringArrayList();
        resultCode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resId);
        dest.writeLong(resSize);
        dest.writeString(isLoaded);
        dest.writeString(isNewest);
        dest.writeStringList(resUrl);
        dest.writeInt(resultCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResPackageInfo> CREATOR = new Creator<ResPackageInfo>() {
        @Override
        public ResPackageInfo createFromParcel(Parcel in) {
            return new ResPackageInfo(in);
        }

        @Override
        public ResPackageInfo[] newArray(int size) {
            return new ResPackageInfo[size];
        }
    };
}
