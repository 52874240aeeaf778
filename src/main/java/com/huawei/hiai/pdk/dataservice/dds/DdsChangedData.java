/*
 * Describes a data-change notification as three lists of key/value Entry pairs: inserted, updated
 * and deleted. The outer object writes the three lists with writeTypedList and reads them back in
 * the same order with Entry.CREATOR. Each Entry in turn writes and reads its key, then its value.
 * Both classes also provide toString output that lists every field.
 */
package com.huawei.hiai.pdk.dataservice.dds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据变化通知结构
 *
 */
public class DdsChangedData implements Parcelable {
    public static final Parcelable.Creator<DdsChangedData> CREATOR = new Parcelable.Creator<DdsChangedData>() {
        @Override
        public DdsChangedData createFromParcel(Parcel source) {
            return new DdsChangedData(source);
        }

        @Override
        public DdsChangedData[] newArray(int size) {
            return new DdsChangedData[size];
        }
    };

    /**
     * 新增数据
     */
    private List<Entry> insertedData = new ArrayList<Entry>();

    /**
     * 更新数据
     */
    private List<Entry> updatedData = new ArrayList<Entry>();

    /**
     * 删除数据
     */
    private List<Entry> deletedData = new ArrayList<Entry>();

    public DdsChangedData() {
    }

    /**
     * The three reads must follow the insert, update, delete order used by writeToParcel. Because
     * all three lists share one element type, swapping any pair would silently put entries in the
     * wrong list.
     */
    protected DdsChangedData(Parcel in) {
        this.insertedData = in.createTypedArrayList(Entry.CREATOR);
        this.updatedData = in.createTypedArrayList(Entry.CREATOR);
        this.deletedData = in.createTypedArrayList(Entry.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes a length before the elements and writes a null list as length -1,
        // which createTypedArrayList reads back as null.
        dest.writeTypedList(insertedData);
        dest.writeTypedList(updatedData);
        dest.writeTypedList(deletedData);
    }

    @Override
    public String toString() {
        return "DdsChangedData{" +
                "insertedData=" + insertedData +
                ", updatedData=" + updatedData +
                ", deletedData=" + deletedData +
                '}';
    }

    /**
     * A single changed record made of a key string and a value string; either may be null, since
     * writeString and readString carry null.
     */
    public static class Entry implements Parcelable {
        public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {
            @Override
            public Entry createFromParcel(Parcel source) {
                return new Entry(source);
            }

            @Override
            public Entry[] newArray(int size) {
                return new Entry[size];
            }
        };

        public Entry() {
        }

        /**
         * Reads key, then value, which must match the order in writeToParcel.
         */
        protected Entry(Parcel in) {
            this.key = in.readString();
            this.value = in.readString();
        }

        private String key;
        private String value;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.key);
            dest.writeString(this.value);
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
