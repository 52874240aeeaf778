/*
 * Parcelable holding request options: encryption mode, TTL, page limit, next cursor and an
 * extension JSON string, written and read as one flat sequence of primitives and a string.
 */
package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IdsControls
 */
public class IdsControls implements Parcelable {
    /**
     * creator
     */
    public static final Creator<IdsControls> CREATOR = new Parcelable.Creator<IdsControls>() {
        /**
         * function
         * @param in Parcel
         * @return IdsControls
         */
        @Override
        public IdsControls createFromParcel(Parcel in) {
            return new IdsControls(in);
        }
        @Override
        public IdsControls[] newArray(int size) {
            return new IdsControls[size];
        }
    };

    // Encrypted mode,encrypt/unEncrypt
    private int mEncryptedMode;

    // Time cycle, TTL
    private long mTtl = 0;

    // mLimit for each page
    private int mLimit;

    // mNextCursor
    private int mNextCursor;

    // ExtensionJson
    private String mExtensionJson;

    /**
     * Fields are read in exactly the order writeToParcel writes them (int, long, int, int,
     * string); a change to one method must be made in the other, or every later field is misread.
     */
    protected IdsControls(Parcel in) {
        mEncryptedMode = in.readInt();
        // The 0 initializer on mTtl is overwritten here whenever the object is built from a
        // Parcel.
        mTtl = in.readLong();
        mLimit = in.readInt();
        mNextCursor = in.readInt();
        mExtensionJson = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mEncryptedMode);
        dest.writeLong(mTtl);
        dest.writeInt(mLimit);
        dest.writeInt(mNextCursor);
        dest.writeString(mExtensionJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
