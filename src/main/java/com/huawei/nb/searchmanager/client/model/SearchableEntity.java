/*
 * Describes how an app that keeps an index is shown and opened from search results. It carries
 * that description three ways: as constructor arguments, as a JSON object keyed by field name, and
 * as a Parcelable. The JSON and parcel forms each hold all eight fields, so either can rebuild the
 * same set of values.
 */
package com.huawei.nb.searchmanager.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How an app that keeps an index is shown and opened from search results.
 */
public class SearchableEntity implements Parcelable {
    public static final Creator<SearchableEntity> CREATOR = new Creator<SearchableEntity>() {
        @Override
        public SearchableEntity createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the reads follow the order of
            // the constructor's parameters. That is also the order writeToParcel writes: five
            // strings, the flag as an int, the minSdkVersion int, then the version string.
            // Reordering the parameters without reordering writeToParcel would mix up the fields.
            return new SearchableEntity(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt() != 0, in.readInt(), in.readString());
        }

        @Override
        public SearchableEntity[] newArray(int size) {
            return new SearchableEntity[size];
        }
    };

    private String packageName;
    private String name;
    private String iconPath;
    private String intentAction;
    private String activityName;
    private boolean allowGoToAppSearch;
    private int minSdkVersion;
    private String version;

    public SearchableEntity() {
    }

    public SearchableEntity(String packageName, String name, String iconPath, String intentAction,
            String activityName, boolean allowGoToAppSearch, int minSdkVersion, String version) {
        this.packageName = packageName;
        this.name = name;
        this.iconPath = iconPath;
        this.intentAction = intentAction;
        this.activityName = activityName;
        this.allowGoToAppSearch = allowGoToAppSearch;
        this.minSdkVersion = minSdkVersion;
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public JSONObject toJsonObj() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("packageName", packageName);
            jsonObject.put("name", name);
            jsonObject.put("iconPath", iconPath);
            jsonObject.put("intentAction", intentAction);
            jsonObject.put("activityName", activityName);
            jsonObject.put("allowGoToAppSearch", allowGoToAppSearch);
            jsonObject.put("minSdkVersion", minSdkVersion);
            jsonObject.put("version", version);
        } catch (JSONException e) {
            // put with a non-null key cannot fail
        }
        return jsonObject;
    }

    /**
     * Overwrites every field and returns this instance. Missing keys give null strings, false for
     * allowGoToAppSearch and 0 for minSdkVersion, so an empty object clears the entity.
     */
    public SearchableEntity fromJsonObj(JSONObject jsonObject) {
        packageName = jsonObject.optString("packageName", null);
        name = jsonObject.optString("name", null);
        iconPath = jsonObject.optString("iconPath", null);
        intentAction = jsonObject.optString("intentAction", null);
        activityName = jsonObject.optString("activityName", null);
        allowGoToAppSearch = jsonObject.optBoolean("allowGoToAppSearch");
        minSdkVersion = jsonObject.optInt("minSdkVersion");
        version = jsonObject.optString("version", null);
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(name);
        dest.writeString(iconPath);
        dest.writeString(intentAction);
        dest.writeString(activityName);
        // The flag travels as an int, 1 for true and 0 for false; createFromParcel treats any
        // nonzero int as true.
        dest.writeInt(allowGoToAppSearch ? 1 : 0);
        dest.writeInt(minSdkVersion);
        dest.writeString(version);
    }
}
