/*
 * Parcelable carrying the identifiers of an entity request: request id, calling uid, uid, owner
 * id, device id and a numeric type. Its one constructor reads from a Parcel and is what CREATOR
 * calls when unparceling.
 */
package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IdsEntitiesMetadata
 */
public class IdsEntitiesMetadata implements Parcelable {
    //uniquely identifies a request
    private String mRequestId;

    //callingUid
    private String mCallingUid;

    //uid
    private String mUid;

    //ownerId
    private String mOwnerId;

    //dev_fake_id
    private String mDevFakeId;

    //data type
    private int mType;

    /**
     * use parcel create
     * @param in Parcel
     */
    protected IdsEntitiesMetadata(Parcel in) {
        // Five strings then an int, matching writeToParcel field for field; the two methods must
        // change together.
        mRequestId = in.readString();
        mCallingUid = in.readString();
        mUid = in.readString();
        mOwnerId = in.readString();
        mDevFakeId = in.readString();
        mType = in.readInt();
    }

    /**
     * CREATOR is what the framework uses to rebuild instances from a Parcel, and newArray serves
     * typed array reads.
     */
    public static final Creator<IdsEntitiesMetadata> CREATOR = new Creator<IdsEntitiesMetadata>() {
        /**
         * create by parcel
         * @param in Parcel
         * @return IdsEntitiesMetadata
         */
        @Override
        public IdsEntitiesMetadata createFromParcel(Parcel in) {
            return new IdsEntitiesMetadata(in);
        }

        @Override
        public IdsEntitiesMetadata[] newArray(int size) {
            return new IdsEntitiesMetadata[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRequestId);
        dest.writeString(mCallingUid);
        dest.writeString(mUid);
        dest.writeString(mOwnerId);
        dest.writeString(mDevFakeId);
        dest.writeInt(mType);
    }

    @Override
    public String toString() {
        // Prints every field, ids included, with string values in single quotes; a null field
        // shows as null.
        return "IdsEntitiesMetadata{" + "mRequestId='" + mRequestId + '\'' + ", mCallingUid='" + mCallingUid + '\''
                + ", mUid='" + mUid + '\'' + ", mOwnerId='" + mOwnerId + '\'' + ", mDevFakeId='" + mDevFakeId + '\''
                + ", mType=" + mType + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
