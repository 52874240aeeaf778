package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * data service commonClass
 */
public class IdsCommonResponseData implements Parcelable {
    //static Creator
    public static final Parcelable.Creator<IdsCommonResponseData> CREATOR = new Parcelable.Creator<IdsCommonResponseData>() {
        /**
         * create from parcel
         * @param in Parcel
         * @return IdsCommonResponseData
         */
        @Override
        public IdsCommonResponseData createFromParcel(Parcel in) {
            return new IdsCommonResponseData(in);
        }

        /**
         * use newArray
         * @param size int
         * @return IdsCommonResponseData[]
         */
        @Override
        public IdsCommonResponseData[] newArray(int size) {
            return new IdsCommonResponseData[size];
        }
    };

    //return value
    private int mRetCode;

    // Return description
    private String mDescription;

    // Data value, key/value pairs in map, list indicates row
    private List<Map<String, Object>> mDataValues;

    /**
     * class CommonResponseData
     */
    public IdsCommonResponseData() {
    }

    /**
     * read from parcel
     * @param in Parcel
     */
    protected IdsCommonResponseData(Parcel in) {
        // Layout is the code, then the description, then the rows, as written by writeToParcel.
        mRetCode = in.readInt();
        mDescription = in.readString();
        // The list exists before readList fills it, so the receiver never sees null. A null list
        // that was written comes back empty.
        mDataValues = new ArrayList<Map<String, Object>>();
        in.readList(mDataValues, Map.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRetCode);
        dest.writeString(mDescription);
        // Each row map is written with Parcel's generic value encoding, so every value must be a
        // type Parcel can marshal.
        dest.writeList(mDataValues);

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
