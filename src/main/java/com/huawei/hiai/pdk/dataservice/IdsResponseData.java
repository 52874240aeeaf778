/*
 * Carries one response unit across a Parcel: a data type string, a result code, a description and
 * a list of IdsMainData.IdsDataValues entries. The public constructor leaves the list empty. The
 * Parcel constructor reads the fields back in exactly the order writeToParcel writes them.
 */
package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * IDS的数据传送数据单元，用于应答对象
 *
 */
public class IdsResponseData implements Parcelable {
    private static final String TAG = IdsResponseData.class.getSimpleName();
    /**
     * Rebuilds instances through the protected Parcel constructor; newArray only allocates an
     * array of the requested size with every slot null.
     */
    public static final Parcelable.Creator<IdsResponseData> CREATOR = new Parcelable.Creator<IdsResponseData>() {
        @Override
        public IdsResponseData createFromParcel(Parcel in) {
            return new IdsResponseData(in);
        }

        @Override
        public IdsResponseData[] newArray(int size) {
            return new IdsResponseData[size];
        }
    };
    /**
     * 数据类型
     */
    private String mDataType;

    /**
     * 错误码
     */
    private int mRetCode;

    /**
     * 错误信息描述
     */
    private String mDescription;

    private List<IdsMainData.IdsDataValues> mIdsDataValues = new ArrayList<>();


    /**
     * constructor
     */
    public IdsResponseData() {
    }

    protected IdsResponseData(Parcel in) {
        mDataType = in.readString();
        mRetCode = in.readInt();
        mDescription = in.readString();
        // Reads the list written by writeTypedList, so each element is rebuilt with the
        // IdsDataValues creator rather than a class loader; this read must stay last to match the
        // write order.
        mIdsDataValues = in.createTypedArrayList(IdsMainData.IdsDataValues.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDataType);
        dest.writeInt(mRetCode);
        dest.writeString(mDescription);
        dest.writeTypedList(mIdsDataValues);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
