/*
 * A Parcelable pair of two strings that can be passed across a Parcel and read back through
 * CREATOR. writeToParcel writes firstValue and then secondValue, and the Parcel constructor reads
 * them back in that same order.
 */
package com.huawei.nb.searchmanager.distribute.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DistributeSearchResponse implements Parcelable {
    private String secondValue;
    private String firstValue;

    public DistributeSearchResponse(String firstValue, String secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; swapping either order would swap the
     * two values.
     */
    protected DistributeSearchResponse(Parcel in) {
        firstValue = in.readString();
        secondValue = in.readString();
    }

    /**
     * Rebuilds a response from a Parcel through the protected constructor, and creates typed
     * arrays of the requested size.
     */
    public static final Creator<DistributeSearchResponse> CREATOR = new Creator<DistributeSearchResponse>() {
        @Override
        public DistributeSearchResponse createFromParcel(Parcel in) {
            return new DistributeSearchResponse(in);
        }

        @Override
        public DistributeSearchResponse[] newArray(int size) {
            return new DistributeSearchResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstValue);
        dest.writeString(secondValue);
    }

    public String getFirstValue() {
        return firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }
}
