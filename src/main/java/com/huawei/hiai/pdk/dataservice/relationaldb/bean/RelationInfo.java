package com.huawei.hiai.pdk.dataservice.relationaldb.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * the relationship of two select element, when query data
 */
public class RelationInfo implements Parcelable {
    /**
     * mValue is an Object so any type Parcel.writeValue supports can be sent. An unsupported type
     * makes writeValue throw at write time.
     */
    private String mFieldName;
    private Object mValue;
    private String mRelation;

    protected RelationInfo(Parcel in) {
        this.mFieldName = in.readString();
        // Uses this class's loader so that Parcelable values defined in this library can be
        // rebuilt; the read order matches writeToParcel.
        this.mValue = in.readValue(getClass().getClassLoader());
        this.mRelation = in.readString();
    }

    /**
     * this method write the fields to the parcel
     * @param dest the parcel will write
     * @param flags the flags, mostly 0 or PARCELABLE_WRITE_RETURN_VALUE
     * */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is name, value, relation, and the constructor reads back in the same order.
        dest.writeString(mFieldName);
        dest.writeValue(mValue);
        dest.writeString(mRelation);
    }

    /**
     * describe the special objects of the parcelable content
     * @return the content description
     * */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
    * the creator of the parcelable
    * */
    public static final Creator<RelationInfo> CREATOR = new Creator<RelationInfo>() {
        @Override
        public RelationInfo createFromParcel(Parcel in) {
            return new RelationInfo(in);
        }

        @Override
        public RelationInfo[] newArray(int size) {
            return new RelationInfo[size];
        }
    };
}
