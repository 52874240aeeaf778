package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hiai.pdk.dataservice.relationaldb.bean.SearchCriteria;

import java.util.List;
import java.util.Map;

/**
 * data service commonClass
 */
public class IdsRdbCommonData implements Parcelable {
    private IdsCommonData mIdsCommonData;

    // Key/value pairs in map, list indicates row
    private List<Map<String, Object>> mValues;

    private SearchCriteria mSearchCriteria;

    /**
     * construction
     */
    public IdsRdbCommonData() {
    }

    /**
     * read from parcel
     * @param in Parcel
     */
    protected IdsRdbCommonData(Parcel in) {
        // Reads common data, rows and search criteria in writeToParcel's order. The nested classes
        // are loaded by name through this class's loader.
        mIdsCommonData = in.readParcelable(getClass().getClassLoader());
        // Returns null if a null list was written. The row maps are not type-checked.
        mValues = in.readArrayList(getClass().getClassLoader());
        mSearchCriteria = in.readParcelable(getClass().getClassLoader());
    }

    //static Parcel.Creator
    public static final Parcelable.Creator<IdsRdbCommonData> CREATOR = new Parcelable.Creator<IdsRdbCommonData>() {
        /**
         * create from parcel
         * @param in Parcel
         * @return IdsRdbCommonData
         */
        @Override
        public IdsRdbCommonData createFromParcel(Parcel in) {
            return new IdsRdbCommonData(in);
        }

        /**
         * use newArray
         * @param size int
         * @return IdsRdbCommonData[]
         */
        @Override
        public IdsRdbCommonData[] newArray(int size) {
            return new IdsRdbCommonData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mIdsCommonData,flags);
        // Each row map is written with Parcel's generic value encoding, so row values must be
        // types Parcel can marshal.
        dest.writeList(mValues);
        dest.writeParcelable(mSearchCriteria,flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
