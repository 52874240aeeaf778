/*
 * Holds one hit of the intent search as eight strings and moves it between processes as a
 * Parcelable. Of these fields, only the name has a getter. createFromParcel and writeToParcel walk
 * the fields in the same fixed order: id, userId, name, the four text slots, then businessType.
 */
package com.huawei.nb.searchmanager.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One hit of the intent (apps, settings, contacts) search.
 */
public class SearchIntentItem implements Parcelable {
    public static final Creator<SearchIntentItem> CREATOR = new Creator<SearchIntentItem>() {
        @Override
        public SearchIntentItem createFromParcel(Parcel in) {
            // A Parcel keeps no field names, so each readString must sit at the same position as
            // its matching writeString. A new field has to go at the same place in both methods,
            // or every later field shifts.
            SearchIntentItem item = new SearchIntentItem();
            item.id = in.readString();
            item.userId = in.readString();
            item.name = in.readString();
            item.text1 = in.readString();
            item.text2 = in.readString();
            item.text3 = in.readString();
            item.text4 = in.readString();
            item.businessType = in.readString();
            return item;
        }

        @Override
        public SearchIntentItem[] newArray(int size) {
            return new SearchIntentItem[size];
        }
    };

    private String id;
    private String userId;
    private String name;
    private String text1;
    private String text2;
    private String text3;
    private String text4;
    private String businessType;

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public void setText4(String text4) {
        this.text4 = text4;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null strings are allowed: writeString records a null and readString returns it, so unset
     * fields stay null across the process boundary.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(text1);
        dest.writeString(text2);
        dest.writeString(text3);
        dest.writeString(text4);
        dest.writeString(businessType);
    }
}
