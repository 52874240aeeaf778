/*
 * Holds one indexed record as a map from field name to a value of any type, and converts it to and
 * from JSON and Parcel form. The put overloads accept only strings, numbers and booleans, but
 * fromJsonObject and setValues can bring in other types. The typed getters convert on each read,
 * so a value stored as text can still be read as a number.
 */
package com.huawei.nb.searchmanager.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * One indexed record: field values by field name. The typed getters convert as ContentValues
 * does and give null for a missing or unconvertible value.
 */
public class IndexData implements Parcelable {
    public static final Creator<IndexData> CREATOR = new Creator<IndexData>() {
        @Override
        public IndexData createFromParcel(Parcel in) {
            return new IndexData(in);
        }

        @Override
        public IndexData[] newArray(int size) {
            return new IndexData[size];
        }
    };

    /**
     * Never null, because setValues swaps a null for an empty map; every method here relies on
     * that.
     */
    private Map<String, Object> values = new HashMap<>();

    public IndexData() {
    }

    protected IndexData(Parcel in) {
        in.readMap(values, IndexData.class.getClassLoader());
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * A non-null map is kept itself, not copied, so the caller's later changes to it show in this
     * record.
     */
    public void setValues(Map<String, Object> values) {
        this.values = values == null ? new HashMap<>() : values;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Integer value) {
        values.put(key, value);
    }

    public void put(String key, Long value) {
        values.put(key, value);
    }

    public void put(String key, Float value) {
        values.put(key, value);
    }

    public void put(String key, Double value) {
        values.put(key, value);
    }

    public void put(String key, Boolean value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public String getAsString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public Long getAsLong(String key) {
        Object value = values.get(key);
        try {
            // A Number is converted directly; anything else goes through its string form. A
            // missing key gives the string "null", which fails to parse, so the result is null. A
            // Boolean likewise gives null, while the string "42" gives 42.
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Integer getAsInteger(String key) {
        Object value = values.get(key);
        try {
            // A Long of 5000000000 becomes 705032704 here, because intValue keeps only the low 32
            // bits; getAsLong keeps it whole.
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Float getAsFloat(String key) {
        Object value = values.get(key);
        try {
            return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Double getAsDouble(String key) {
        Object value = values.get(key);
        try {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String toJson() {
        return new JSONObject(values).toString();
    }

    /**
     * On text that is not a JSON object, this returns the record unchanged instead of throwing.
     */
    public IndexData fromJson(String json) {
        try {
            return fromJsonObject(new JSONObject(json));
        } catch (JSONException e) {
            return this;
        }
    }

    /**
     * Merges into the current values rather than replacing them: keys already present but absent
     * from the JSON stay, and JSON null becomes a Java null entry.
     */
    public IndexData fromJsonObject(JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.opt(key);
            values.put(key, value == JSONObject.NULL ? null : value);
        }
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IndexData && Objects.equals(values, ((IndexData) other).values);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(values);
    }
}
