package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * data service commonClass
 */
public class IdsCommonData implements Parcelable {
    /**
     * static Creator
     */
    public static final Parcelable.Creator<IdsCommonData> CREATOR = new Parcelable.Creator<IdsCommonData>() {
        /**
         * create from parcel
         * @param in Parcel
         * @return IdsCommonData
         */
        @Override
        public IdsCommonData createFromParcel(Parcel in) {
            return new IdsCommonData(in);
        }

        /**
         * create int size
         * @param size size
         * @return IdsCommonData
         */
        @Override
        public IdsCommonData[] newArray(int size) {
            return new IdsCommonData[size];
        }
    };

    // RequestId field
    private String mRequestId;

    // Caller package name
    private String mCaller;

    // Database package name
    private String mPackageName;

    // Table name
    private String mTableName;

    // Extension
    private String mExtension;

    /**
     * dataservice commonClass
     */
    public IdsCommonData() {
    }

    /**
     * read from parcel
     * @param in Parcel
     */
    protected IdsCommonData(Parcel in) {
        // Read order must match writeToParcel exactly. Any of the five strings may be null and is
        // restored as null.
        mRequestId = in.readString();
        mCaller = in.readString();
        mPackageName = in.readString();
        mTableName = in.readString();
        mExtension = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same five strings in the constructor's order. Adding or moving a field means changing
        // both sides together.
        dest.writeString(mRequestId);
        dest.writeString(mCaller);
        dest.writeString(mPackageName);
        dest.writeString(mTableName);
        dest.writeString(mExtension);
    }

    @Override
    public int describeContents() {
        // 0 because only strings are written.
        return 0;
    }
}
