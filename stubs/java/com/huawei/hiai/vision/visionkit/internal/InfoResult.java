/*
 * Stand-in for a legacy vision service result: a JSON string.
 */
package com.huawei.hiai.vision.visionkit.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class InfoResult implements Parcelable {
    public static final Creator<InfoResult> CREATOR = new Creator<InfoResult>() {
        @Override
        public InfoResult createFromParcel(Parcel in) {
            return new InfoResult(in.readString());
        }

        @Override
        public InfoResult[] newArray(int size) {
            return new InfoResult[size];
        }
    };

    private final String result;

    public InfoResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(result);
    }
}
