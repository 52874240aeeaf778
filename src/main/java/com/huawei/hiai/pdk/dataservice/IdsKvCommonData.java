package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * data service commonClass
 */
public class IdsKvCommonData implements Parcelable {
    // IdsCommonData
    private IdsCommonData mIdsCommonData = new IdsCommonData();

    // Key/value pairs in a map
    private Map<String,Object> mValues;

    /**
     * construction
     */
    public IdsKvCommonData() {
    }

    /**
     * read from parcel
     * @param in Parcel
     */
    protected IdsKvCommonData(Parcel in) {
        // Reads the nested common data and then the map. The default instance is replaced, and it
        // becomes null if null was written.
        mIdsCommonData = in.readParcelable(getClass().getClassLoader());
        mValues = in.readHashMap(getClass().getClassLoader());
    }

    //static Parcel.Creator
    public static final Parcelable.Creator<IdsKvCommonData> CREATOR = new Parcelable.Creator<IdsKvCommonData>() {
        /**
         * read from parcel
         * @param in Parcel
         * @return IdsKvCommonData
         */
        @Override
        public IdsKvCommonData createFromParcel(Parcel in) {
            return new IdsKvCommonData(in);
        }

        /**
         * new array
         * @param size int
         * @return IdsKvCommonData[]
         */
        @Override
        public IdsKvCommonData[] newArray(int size) {
            return new IdsKvCommonData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the constructor. Unlike IdsDdsCommonData there is no store id.
        dest.writeParcelable(mIdsCommonData, flags);
        dest.writeMap(mValues);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
