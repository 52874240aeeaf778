/*
 * Wraps several IdsResponseData items, together with an overall result code and description, so
 * they travel as one Parcel. Reading and writing mirror each other field by field. The list goes
 * through the generic writeList/readArrayList pair rather than the typed-list calls.
 */
package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * IDS的服务层端的数据传输通道在返送应答通知时请使用此类进行数据封装
 *
 */
public class IdsResponseDataBatch implements Parcelable {
    private static final String TAG = IdsRequestDataBatch.class.getSimpleName();
    public static final Parcelable.Creator<IdsResponseDataBatch> CREATOR =
            new Parcelable.Creator<IdsResponseDataBatch>() {

                @Override
                public IdsResponseDataBatch createFromParcel(Parcel in) {
                    return new IdsResponseDataBatch(in);
                }

                @Override
                public IdsResponseDataBatch[] newArray(int size) {
                    return new IdsResponseDataBatch[size];
                }
            };
    private int mRetCode;
    private String mDescription;
    private List<IdsResponseData> mIdsResponseDataList = new ArrayList<>();


    /**
     * 构造函数
     */
    public IdsResponseDataBatch() {
    }

    protected IdsResponseDataBatch(Parcel in) {
        mRetCode = in.readInt();
        mDescription = in.readString();
        // readArrayList resolves each element's class name with this class's loader, which also
        // loads IdsResponseData from the same package; the result replaces the initial empty list.
        mIdsResponseDataList = in.readArrayList(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRetCode);
        dest.writeString(mDescription);
        // writeList tags each element with its type, so the read side can rebuild IdsResponseData
        // without being given a creator.
        dest.writeList(mIdsResponseDataList);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
