/*
 * Bundles five string labels for a plugin so they can cross process boundaries as a Parcelable.
 * The no-argument constructor sets each label to "UNKNOWN". The Parcel constructor, reached
 * through CREATOR, reads the labels back in the same order writeToParcel writes them.
 */
package com.huawei.hiai.pdk.pluginlabel;

import android.os.Parcel;
import android.os.Parcelable;

public class DPluginLabelInfo implements Parcelable {
    private String mRegionLabel;
    private String mComputationalResourceLabel;
    private String mXpuLabel;
    private String mDistanceLabel;
    private String mCameraLabel;

    public DPluginLabelInfo() {
        mRegionLabel = "UNKNOWN";
        mComputationalResourceLabel = "UNKNOWN";
        mXpuLabel = "UNKNOWN";
        mDistanceLabel = "UNKNOWN";
        mCameraLabel = "UNKNOWN";
    }
    /**
     * Reads must follow the exact order of writeToParcel; swapping two lines would put each value
     * into the wrong label.
     */
    protected DPluginLabelInfo(Parcel in) {
        mRegionLabel = in.readString();
        mComputationalResourceLabel = in.readString();
        mXpuLabel = in.readString();
        mDistanceLabel = in.readString();
        mCameraLabel = in.readString();
    }

    public static final Creator<DPluginLabelInfo> CREATOR = new Creator<DPluginLabelInfo>() {
        @Override
        public DPluginLabelInfo createFromParcel(Parcel in) {
            return new DPluginLabelInfo(in);
        }

        @Override
        public DPluginLabelInfo[] newArray(int size) {
            return new DPluginLabelInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRegionLabel);
        dest.writeString(mComputationalResourceLabel);
        dest.writeString(mXpuLabel);
        dest.writeString(mDistanceLabel);
        dest.writeString(mCameraLabel);
    }
}
