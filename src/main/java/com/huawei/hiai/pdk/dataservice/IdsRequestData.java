package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IdsRequestData
 */
public class IdsRequestData implements Parcelable {
    //IdsMainData
    private IdsMainData mIdsMainData;

    //IdsControls
    private IdsControls mIdsControls;

    /**
     * constructor
     */
    public IdsRequestData() {
    }

    /**
     * use parcel to create
     * @param in
     */
    protected IdsRequestData(Parcel in) {
        // Main data first, then controls, matching writeToParcel. Each one may be null.
        mIdsMainData = in.readParcelable(getClass().getClassLoader());
        mIdsControls = in.readParcelable(getClass().getClassLoader());
    }

    //static creater
    public static final Parcelable.Creator<IdsRequestData> CREATOR = new Parcelable.Creator<IdsRequestData>() {
        /**
         *  use parcel to create DataRequest
         * @param in -- obj only read  in parcel
         *
         */
        @Override
        public IdsRequestData createFromParcel(Parcel in) {
            return new IdsRequestData(in);
        }

        /**
         * use new array
         * @param size int
         * @return IdsRequestData[]
         */
        @Override
        public IdsRequestData[] newArray(int size) {
            return new IdsRequestData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested IdsMainData can carry a file descriptor and a callback binder, so this parcel
        // can carry them too.
        dest.writeParcelable(mIdsMainData,flags);
        dest.writeParcelable(mIdsControls,flags);
    }
}
