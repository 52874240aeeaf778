/*
 * Holds one group of a group search, made up of its field, value, record count and an optional
 * record list, and moves it between processes as a Parcelable.
 */
package com.huawei.nb.searchmanager.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One group of a group search: the grouped field, its value, how many records hold it and,
 * where asked for, those records.
 */
public class Recommendation implements Parcelable {
    public static final Creator<Recommendation> CREATOR = new Creator<Recommendation>() {
        @Override
        public Recommendation createFromParcel(Parcel in) {
            return new Recommendation(in);
        }

        @Override
        public Recommendation[] newArray(int size) {
            return new Recommendation[size];
        }
    };

    private final String field;
    private final String value;
    private List<IndexData> indexDataList;
    private final int count;

    /**
     * The count is passed separately, so nothing ties it to the size of the list, which may also
     * be null.
     */
    public Recommendation(String field, String value, List<IndexData> indexDataList, int count) {
        this.field = field;
        this.value = value;
        this.indexDataList = indexDataList;
        this.count = count;
    }

    protected Recommendation(Parcel in) {
        field = in.readString();
        value = in.readString();
        // The list is read between the two strings and the count, matching writeToParcel; a list
        // written as null is read back as null.
        indexDataList = in.createTypedArrayList(IndexData.CREATOR);
        count = in.readInt();
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    public void setIndexDataList(List<IndexData> indexDataList) {
        this.indexDataList = indexDataList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(field);
        dest.writeString(value);
        dest.writeTypedList(indexDataList);
        dest.writeInt(count);
    }
}
