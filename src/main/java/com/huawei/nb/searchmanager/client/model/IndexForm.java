/*
 * Describes one field of an index schema and carries it three ways: as constructor arguments, as a
 * JSON object whose keys match the field names, and as a Parcelable. toJsonObj and fromJsonObj
 * form a round trip. equals and hashCode compare all five fields, so two forms with the same
 * settings are interchangeable.
 */
package com.huawei.nb.searchmanager.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * One field of an index's schema: its name, how it is indexed (analyzed, noAnalyzed, sorted,
 * sortedNoAnalyzed, no, long, integer, float, double, and the NoNorms variants), and whether it is
 * the primary key, stored and searched.
 */
public class IndexForm implements Parcelable {
    public static final Creator<IndexForm> CREATOR = new Creator<IndexForm>() {
        @Override
        public IndexForm createFromParcel(Parcel in) {
            return new IndexForm(in);
        }

        @Override
        public IndexForm[] newArray(int size) {
            return new IndexForm[size];
        }
    };

    private String indexFieldName;
    private String indexType;
    private boolean isPrimaryKey;
    private boolean isStore;
    private boolean isSearch;

    /**
     * Leaves both strings null and all three flags false until fromJsonObj sets them.
     */
    public IndexForm() {
    }

    public IndexForm(String indexFieldName, String indexType, boolean isPrimaryKey, boolean isStore,
            boolean isSearch) {
        this.indexFieldName = indexFieldName;
        this.indexType = indexType;
        this.isPrimaryKey = isPrimaryKey;
        this.isStore = isStore;
        this.isSearch = isSearch;
    }

    /**
     * Reads the two strings and then the three flags as ints, in the order writeToParcel writes
     * them; any nonzero int gives true.
     */
    protected IndexForm(Parcel in) {
        indexFieldName = in.readString();
        indexType = in.readString();
        isPrimaryKey = in.readInt() != 0;
        isStore = in.readInt() != 0;
        isSearch = in.readInt() != 0;
    }

    public String getIndexFieldName() {
        return indexFieldName;
    }

    public String getIndexType() {
        return indexType;
    }

    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    public boolean isStore() {
        return isStore;
    }

    public boolean isSearch() {
        return isSearch;
    }

    public JSONObject toJsonObj() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("indexFieldName", indexFieldName);
            jsonObject.put("indexType", indexType);
            jsonObject.put("isPrimaryKey", isPrimaryKey);
            jsonObject.put("isStore", isStore);
            jsonObject.put("isSearch", isSearch);
        } catch (JSONException e) {
            // put with a non-null key cannot fail
        }
        return jsonObject;
    }

    /**
     * Overwrites all five fields from the JSON and returns this instance for chaining. A missing
     * key gives null for the two strings and false for the three flags, so
     * {"indexFieldName":"title"} yields a field that is not the key, not stored, not searched and
     * has no type.
     */
    public IndexForm fromJsonObj(JSONObject jsonObject) {
        indexFieldName = jsonObject.optString("indexFieldName", null);
        indexType = jsonObject.optString("indexType", null);
        isPrimaryKey = jsonObject.optBoolean("isPrimaryKey");
        isStore = jsonObject.optBoolean("isStore");
        isSearch = jsonObject.optBoolean("isSearch");
        return this;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IndexForm)) {
            return false;
        }
        IndexForm form = (IndexForm) other;
        // Objects.equals makes two null names, or two null types, equal, which matches how
        // Objects.hash treats null in hashCode.
        return isPrimaryKey == form.isPrimaryKey && isStore == form.isStore && isSearch == form.isSearch
                && Objects.equals(indexFieldName, form.indexFieldName) && Objects.equals(indexType, form.indexType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(indexFieldName, indexType, isPrimaryKey, isStore, isSearch);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(indexFieldName);
        dest.writeString(indexType);
        dest.writeInt(isPrimaryKey ? 1 : 0);
        dest.writeInt(isStore ? 1 : 0);
        dest.writeInt(isSearch ? 1 : 0);
    }
}
