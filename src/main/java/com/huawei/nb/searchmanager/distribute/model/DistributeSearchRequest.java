/*
 * Carries a paged search request across the binder as a Parcel: four strings followed by the start
 * and limit ints. CREATOR hands unmarshalling to the Parcel constructor, which must read in the
 * order writeToParcel writes. The getters then serve the receiving side, and getDescription gives
 * a log line.
 */
package com.huawei.nb.searchmanager.distribute.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search request sent to a peer device: the package to search, the caller, the request
 * id that the answer echoes, the query and the page.
 */
public class DistributeSearchRequest implements Parcelable {
    public static final Creator<DistributeSearchRequest> CREATOR = new Creator<DistributeSearchRequest>() {
        @Override
        public DistributeSearchRequest createFromParcel(Parcel in) {
            return new DistributeSearchRequest(in);
        }

        @Override
        public DistributeSearchRequest[] newArray(int size) {
            return new DistributeSearchRequest[size];
        }
    };

    private String packageName;
    private String callingPkgName;
    private String seq;
    private String query;
    private int start;
    private int limit;

    /**
     * Values are stored as given; no range check is applied to start or limit here.
     */
    public DistributeSearchRequest(String packageName, String callingPkgName, String seq, String query, int start, int limit) {
        this.packageName = packageName;
        this.callingPkgName = callingPkgName;
        this.seq = seq;
        this.query = query;
        this.start = start;
        this.limit = limit;
    }

    /**
     * Start is read before limit, matching the write order. Because both are ints, swapping either
     * pair of calls would silently exchange the two values instead of failing.
     */
    protected DistributeSearchRequest(Parcel in) {
        packageName = in.readString();
        callingPkgName = in.readString();
        seq = in.readString();
        query = in.readString();
        start = in.readInt();
        limit = in.readInt();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getQuery() {
        return query;
    }

    public int getStart() {
        return start;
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
     * Shows both page values but not the request id: start 20 and limit 10 end the line with
     * "query: q, start: 20, limit: 10".
     */
    public String getDescription() {
        return "packageName: " + packageName + ", callingPkgName: " + callingPkgName + ", query: " + query + ", start: " + start + ", limit: " + limit;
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
        dest.writeInt(start);
        dest.writeInt(limit);
    }
}
