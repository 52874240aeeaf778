/*
 * Holds one search hit as a string-keyed map of values and moves it between processes as a
 * Parcelable. The whole map is written with Parcel.writeMap, and CREATOR's parcel constructor
 * reads it back into the field's own map. getValues and setValues give callers the live map
 * itself. putInteger skips empty keys and null values, and only logs them.
 */
package com.huawei.photos.querysdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import unnamed.HiAiLogger;

public class IndexData implements Parcelable {
    public static final Creator<IndexData> CREATOR = new Creator<IndexData>() {
        @Override
        public IndexData createFromParcel(Parcel parcel) {
            return newIndexData(parcel);
        }

        private IndexData newIndexData(Parcel parcel) {
            return new IndexData(parcel);
        }

        @Override
        public IndexData[] newArray(int size) {
            return newIndexDataArray(size);
        }

        private IndexData[] newIndexDataArray(int size) {
            return new IndexData[size];
        }
    };
    private Map<String, Object> values = new HashMap();

    public IndexData() {
    }

    /**
     * The field initializer has already created the map by the time readFromParcel fills it.
     */
    protected IndexData(Parcel in) {
        readFromParcel(in);
    }

    public Map<String, Object> getValues() {
        return this.values;
    }

    public void setValues(Map<String, Object> values) {
        if (values == null) {
            values = new HashMap();
        }
        this.values = values;
    }

    public void putInteger(String key, Integer value) {
        if (TextUtils.isEmpty(key) || value == null) {
            HiAiLogger.logVerboseAlt("IndexData", "null Integer value cannot put in IndexData");
        } else {
            this.values.put(key, value);
        }
    }

    public String getValueAsString(String key) {
        Object value = this.values.get(key);
        // Returns null both for an absent key and for a key mapped to null.
        return value != null ? value.toString() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(this.values);
    }

    private void readFromParcel(Parcel in) {
        in.readMap(this.values, null);
    }
}
