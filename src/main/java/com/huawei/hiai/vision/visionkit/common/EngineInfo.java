/*
 * A Parcelable value carrying the image height and width an engine needs plus an engine version.
 * writeToParcel writes the three ints in the order height, width, version, and the Parcel
 * constructor reads them back in the same order. Only the version has a getter and setter.
 */
package com.huawei.hiai.vision.visionkit.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @hide
 */
public class EngineInfo implements Parcelable {
    /**
     * Parcel readers use CREATOR to rebuild instances, so the field order in the Parcel
     * constructor must stay identical to writeToParcel.
     */
    public static final Creator<EngineInfo> CREATOR = new Creator<EngineInfo>() {
        @Override
        public EngineInfo createFromParcel(Parcel in) {
            return new EngineInfo(in);
        }

        @Override
        public EngineInfo[] newArray(int size) {
            return new EngineInfo[size];
        }
    };
    /**
     * 引擎需要的模型图片高度
     * the height of image need by engine
     */
    private int mHeigth = 0;
    /**
     * 引擎需要的模型的图片宽度
     * the width of image need by engine
     */
    private int mWidth = 0;
    /**
     * engine version
     */
    private int mVersion = 0;

    public EngineInfo() {
    }
    protected EngineInfo(Parcel in) {
        // Reads must match writeToParcel exactly, or width and version would receive each other's
        // values.
        mHeigth = in.readInt();
        mWidth = in.readInt();
        mVersion = in.readInt();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mHeigth);
        dest.writeInt(mWidth);
        dest.writeInt(mVersion);
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }
}
