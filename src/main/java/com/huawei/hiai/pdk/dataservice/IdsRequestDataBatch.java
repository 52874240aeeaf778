package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * IdsRequestDataBatch
 */
public class IdsRequestDataBatch implements Parcelable {

    private static final String TAG = IdsRequestDataBatch.class.getSimpleName();

    //IdsRequestData list
    private List<IdsRequestData> mIdsRequestDataList = new ArrayList<>();

    /**
     * constructor
     */
    public IdsRequestDataBatch() {
    }

    /**
     * use parcel to create
     * @param in parcel
     */
    protected IdsRequestDataBatch(Parcel in) {
        // Replaces the initial empty list and is null if a null list was written. Elements are
        // rebuilt from the class names in the parcel using this class's loader.
        mIdsRequestDataList = in.readArrayList(getClass().getClassLoader());
    }

    //static creater
    public static final Parcelable.Creator<IdsRequestDataBatch> CREATOR =
            new Parcelable.Creator<IdsRequestDataBatch>() {
                /**
                 *  use parcel to create DataRequest
                 * @param in -- obj only read  in parcel
                 *
                 */
                @Override
                public IdsRequestDataBatch createFromParcel(Parcel in) {
                    return new IdsRequestDataBatch(in);
                }

                /**
                 * use new array
                 *
                 * @param size int
                 * @return IdsRequestDataBatch[]
                 */
                @Override
                public IdsRequestDataBatch[] newArray(int size) {
                    return new IdsRequestDataBatch[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each element is written with its class name, so the reader must be able to load every
        // element's class.
        dest.writeList(mIdsRequestDataList);
    }
}
