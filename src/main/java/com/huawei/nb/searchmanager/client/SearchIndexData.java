/*
 * Holds one attribute-index record as a string-to-string map plus a status flag, and moves it
 * between processes as a Parcelable. Callers fill the record through the live map that getFieldMap
 * returns.
 */
package com.huawei.nb.searchmanager.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A record of the attribute index as field values by name; in a write's answer, whether the
 * write of the record succeeded.
 */
public class SearchIndexData implements Parcelable {
    public static final Creator<SearchIndexData> CREATOR = new Creator<SearchIndexData>() {
        @Override
        public SearchIndexData createFromParcel(Parcel in) {
            SearchIndexData data = new SearchIndexData();
            // Reads into the map the instance already holds, which lets the field stay final. The
            // map must be read before the status int because writeToParcel writes it first.
            in.readMap(data.fieldMap, SearchIndexData.class.getClassLoader());
            data.status = in.readInt() != 0;
            return data;
        }

        @Override
        public SearchIndexData[] newArray(int size) {
            return new SearchIndexData[size];
        }
    };

    private final Map<String, String> fieldMap = new HashMap<>();
    private boolean status;

    /**
     * Returns the record's own map, not a copy, so changes made through it are what writeToParcel
     * sends.
     */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(fieldMap);
        dest.writeInt(status ? 1 : 0);
    }
}
