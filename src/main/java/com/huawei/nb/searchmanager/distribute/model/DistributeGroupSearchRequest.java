/*
 * Carries a group search request across the binder as a Parcel. CREATOR hands unmarshalling to the
 * Parcel constructor, which reads back the four strings and one int in the order writeToParcel
 * writes them. Getters give the receiving side the package, query, limit and request id, and
 * getDescription builds a log line.
 */
package com.huawei.nb.searchmanager.distribute.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group search request sent to a peer device: the package to search, the caller, the
 * request id that the answer echoes, the query and the number of groups.
 */
public class DistributeGroupSearchRequest implements Parcelable {
    public static final Creator<DistributeGroupSearchRequest> CREATOR = new Creator<DistributeGroupSearchRequest>() {
        @Override
        public DistributeGroupSearchRequest createFromParcel(Parcel in) {
            return new DistributeGroupSearchRequest(in);
        }

        @Override
        public DistributeGroupSearchRequest[] newArray(int size) {
            return new DistributeGroupSearchRequest[size];
        }
    };

    private String packageName;
    private String callingPkgName;
    private String seq;
    private String query;
    private int limit;

    public DistributeGroupSearchRequest(String packageName, String callingPkgName, String seq, String query, int limit) {
        this.packageName = packageName;
        this.callingPkgName = callingPkgName;
        this.seq = seq;
        this.query = query;
        this.limit = limit;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field on only one side would shift every later value, so both methods must change together.
     */
    protected DistributeGroupSearchRequest(Parcel in) {
        packageName = in.readString();
        callingPkgName = in.readString();
        seq = in.readString();
        query = in.readString();
        limit = in.readInt();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getQuery() {
        return query;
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

    /**
     * Leaves the request id out. For example, package a, caller b, query q and limit 5 give
     * "packageName: a, callingPkgName: b, query: q, limit: 5".
     */
    public String getDescription() {
        return "packageName: " + packageName + ", callingPkgName: " + callingPkgName + ", query: " + query + ", limit: " + limit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(callingPkgName);
        dest.writeString(seq);
        dest.writeString(query);
        dest.writeInt(limit);
    }
}
