package com.huawei.nb.searchmanager.distribute.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to a peer device for the hit count of a query: the package to search, the
 * caller, the request id that the answer echoes and the query.
 */
public class DistributeSearchCountRequest implements Parcelable {
    public static final Creator<DistributeSearchCountRequest> CREATOR = new Creator<DistributeSearchCountRequest>() {
        @Override
        public DistributeSearchCountRequest createFromParcel(Parcel in) {
            return new DistributeSearchCountRequest(in);
        }

        @Override
        public DistributeSearchCountRequest[] newArray(int size) {
            return new DistributeSearchCountRequest[size];
        }
    };

    private String packageName;
    private String callingPkgName;
    private String seq;
    private String query;

    public DistributeSearchCountRequest(String packageName, String callingPkgName, String seq, String query) {
        this.packageName = packageName;
        this.callingPkgName = callingPkgName;
        this.seq = seq;
        this.query = query;
    }

    /**
     * Reads in exactly the order writeToParcel writes: package, caller, request id, query. Any
     * change must be made on both sides together.
     */
    protected DistributeSearchCountRequest(Parcel in) {
        packageName = in.readString();
        callingPkgName = in.readString();
        seq = in.readString();
        query = in.readString();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getQuery() {
        return query;
    }

    /**
     * The request id, which the peer echoes in its answer.
     */
    public String getDeviceId() {
        return seq;
    }

    /**
     * For logs. The request id is left out.
     */
    public String getDescription() {
        return "packageName: " + packageName + ", callingPkgName: " + callingPkgName + ", query: " + query;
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
        dest.writeString(query);
    }
}
