package com.huawei.nb.searchmanager.distribute.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to a peer device for the most frequent values of a field: the package to search,
 * the caller, the request id that the answer echoes, the field and the number of values.
 */
public class DistributeTopFieldsRequest implements Parcelable {
    public static final Creator<DistributeTopFieldsRequest> CREATOR = new Creator<DistributeTopFieldsRequest>() {
        @Override
        public DistributeTopFieldsRequest createFromParcel(Parcel in) {
            return new DistributeTopFieldsRequest(in);
        }

        @Override
        public DistributeTopFieldsRequest[] newArray(int size) {
            return new DistributeTopFieldsRequest[size];
        }
    };

    private String packageName;
    private String callingPkgName;
    private String seq;
    private String fieldName;
    /**
     * The number of values asked for, carried as given; it is not range-checked here.
     */
    private int limit;

    public DistributeTopFieldsRequest(String packageName, String callingPkgName, String seq, String fieldName, int limit) {
        this.packageName = packageName;
        this.callingPkgName = callingPkgName;
        this.seq = seq;
        this.fieldName = fieldName;
        this.limit = limit;
    }

    /**
     * Reads in exactly the order writeToParcel writes: four strings, then the limit. Any change
     * must be made on both sides together.
     */
    protected DistributeTopFieldsRequest(Parcel in) {
        packageName = in.readString();
        callingPkgName = in.readString();
        seq = in.readString();
        fieldName = in.readString();
        limit = in.readInt();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * The request id, which the peer echoes in its answer.
     */
    public String getDeviceId() {
        return seq;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the wire layout the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(callingPkgName);
        dest.writeString(seq);
        dest.writeString(fieldName);
        dest.writeInt(limit);
    }
}
