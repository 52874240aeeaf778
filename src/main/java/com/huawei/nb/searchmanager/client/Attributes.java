/*
 * Carries one field of an attribute-index record between processes as a Parcelable: four strings
 * and a primary-key flag. createFromParcel reads back exactly what writeToParcel writes, in the
 * same order, so the two must change together.
 */
package com.huawei.nb.searchmanager.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One field of a record in the attribute index: its name and value, how it is indexed and
 * stored, and whether it is the record's key.
 */
public class Attributes implements Parcelable {
    /**
     * Rebuilds an instance by reading the fields in the order writeToParcel writes them. A Parcel
     * holds no field names, so reading one out of order would shift every later value into the
     * wrong field.
     */
    public static final Creator<Attributes> CREATOR = new Creator<Attributes>() {
        @Override
        public Attributes createFromParcel(Parcel in) {
            Attributes attributes = new Attributes();
            attributes.indexFieldName = in.readString();
            attributes.indexFieldValue = in.readString();
            attributes.indexStatus = in.readString();
            attributes.storeStatus = in.readString();
            // The flag crosses the parcel as an int, 1 for true and 0 for false, and any nonzero
            // value reads back as true.
            attributes.primaryKey = in.readInt() != 0;
            return attributes;
        }

        @Override
        public Attributes[] newArray(int size) {
            return new Attributes[size];
        }
    };

    private String indexFieldName;
    private String indexFieldValue;
    private String indexStatus;
    private String storeStatus;
    private boolean primaryKey;

    public String getIndexFieldName() {
        return indexFieldName;
    }

    public void setIndexFieldName(String indexFieldName) {
        this.indexFieldName = indexFieldName;
    }

    public String getIndexFieldValue() {
        return indexFieldValue;
    }

    public void setIndexFieldValue(String indexFieldValue) {
        this.indexFieldValue = indexFieldValue;
    }

    public String getIndexStatus() {
        return indexStatus;
    }

    public void setIndexStatus(String indexStatus) {
        this.indexStatus = indexStatus;
    }

    public String getStoreStatus() {
        return storeStatus;
    }

    public void setStoreStatus(String storeStatus) {
        this.storeStatus = storeStatus;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(indexFieldName);
        dest.writeString(indexFieldValue);
        dest.writeString(indexStatus);
        dest.writeString(storeStatus);
        dest.writeInt(primaryKey ? 1 : 0);
    }
}
