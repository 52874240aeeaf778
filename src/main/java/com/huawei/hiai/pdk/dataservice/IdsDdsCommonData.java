/*
 * Parcelable bundling the shared IdsCommonData header, a map of values and a store id; the header
 * travels as a nested Parcelable ahead of the map and the id.
 */
package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * data service commonClass
 */
public class IdsDdsCommonData implements Parcelable {
    // IdsCommonData
    private IdsCommonData mIdsCommonData = new IdsCommonData();

    // Key/value pairs in a map
    private Map<String, Object> mValues;

    // Store id
    private String mStoreId;

    /**
     * construction
     */
    public IdsDdsCommonData() {
    }

    /**
     * read from parcel
     * @param in
     */
    protected IdsDdsCommonData(Parcel in) {
        // writeParcelable also writes the class name, so the nested header comes back as an
        // IdsCommonData, or as null if null was written.
        mIdsCommonData = in.readParcelable(IdsCommonData.class.getClassLoader());
        // readHashMap returns a HashMap; the values must be types Parcel can write with
        // writeValue, or writeMap fails on the sending side.
        mValues = in.readHashMap(getClass().getClassLoader());
        mStoreId = in.readString();
    }

    //static parcel.Creator
    public static final Parcelable.Creator<IdsDdsCommonData> CREATOR = new Parcelable.Creator<IdsDdsCommonData>() {
        /**
         * create from parcel
         * @param in Parcel
         * @return IdsDdsCommonData
         */
        @Override
        public IdsDdsCommonData createFromParcel(Parcel in) {
            return new IdsDdsCommonData(in);
        }

        @Override
        public IdsDdsCommonData[] newArray(int size) {
            return new IdsDdsCommonData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mIdsCommonData, flags);
        dest.writeMap(mValues);
        dest.writeString(mStoreId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
