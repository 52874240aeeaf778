/*
 * Carries the outcome of a resource package query between processes: writeToParcel flattens the
 * five fields into a Parcel, and the protected constructor, called through CREATOR on the
 * receiving side, rebuilds them in the same order.
 */
package com.huawei.hiai.pdk.respackage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Definition of the res package get result.
 */
public class ResPackageGetResult implements Parcelable {
    private String resId;          // 资源包id

    private long resSize;          // 资源包文件大小

    private List<String> resUrl;   // 下载OBS对应列表

    private String resVersion;     // 资源包版本

    private String message;        // 返回结果信息

    public ResPackageGetResult() {}

    /**
     * Reads must follow writeToParcel field for field, since a Parcel stores no field names and
     * swapping two lines shifts every later value. A list written as null comes back null.
     */
    protected ResPackageGetResult(Parcel in) {
        resId = in.readString();
        resSize = in.readLong();
        resUrl = in.createStringArrayList();
        resVersion = in.readString();
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resId);
        dest.writeLong(resSize);
        dest.writeStringList(resUrl);
        dest.writeString(resVersion);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResPackageGetResult> CREATOR = new Creator<ResPackageGetResult>() {
        @Override
        public ResPackageGetResult createFromParcel(Parcel in) {
            return new ResPackageGetResult(in);
        }

        @Override
        public ResPackageGetResult[] newArray(int size) {
            return new ResPackageGetResult[size];
        }
    };
}
