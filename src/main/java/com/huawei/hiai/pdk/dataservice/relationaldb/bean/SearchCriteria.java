package com.huawei.hiai.pdk.dataservice.relationaldb.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * the relationship of data, it include all selection element,
 * the operator of select, the sort sequence and the result list
 */
public class SearchCriteria implements Parcelable {

    /**
     * Lists are sent with writeList and read back with readArrayList, so their element types must
     * be ones Parcel can write as values. RelationInfo qualifies as a Parcelable.
     */
    private List<String> mSelectColumn;
    private String mOrderBy;
    private String mDescBy;
    private int mLimit = 0;
    private int mStartRow = 0;
    private List<RelationInfo> mRelationInfoList;
    private List<Boolean> mAndList;

    /**
     * Read order must equal write order: columns, order-by, desc-by, relation list, and-list,
     * limit, start row.
     */
    protected SearchCriteria(Parcel in) {
        this.mSelectColumn = in.createStringArrayList();
        this.mOrderBy = in.readString();
        this.mDescBy = in.readString();
        // A class loader is needed so the RelationInfo elements can be recreated, since they are
        // Parcelables from this library.
        this.mRelationInfoList = in.readArrayList(getClass().getClassLoader());
        this.mAndList = in.readArrayList(getClass().getClassLoader());
        this.mLimit = in.readInt();
        this.mStartRow = in.readInt();
    }

    /**
     * this method write the criteria to the parcel
     * @param dest the parcel will write
     * @param flags the flags, mostly 0 or PARCELABLE_WRITE_RETURN_VALUE
     * */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mSelectColumn);
        dest.writeString(mOrderBy);
        dest.writeString(mDescBy);
        // writeList accepts a null list, and the matching readArrayList then returns null.
        dest.writeList(mRelationInfoList);
        dest.writeList(mAndList);
        dest.writeInt(mLimit);
        dest.writeInt(mStartRow);
    }

    /**
     * describe the special objects of the parcelable content
     * @return the content description
     * */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
    * the creator of the parcelable
    * */
    public static final Creator<SearchCriteria> CREATOR = new Creator<SearchCriteria>() {
        @Override
        public SearchCriteria createFromParcel(Parcel in) {
            return new SearchCriteria(in);
        }

        @Override
        public SearchCriteria[] newArray(int size) {
            return new SearchCriteria[size];
        }
    };

    public SearchCriteria() {
    }
}
