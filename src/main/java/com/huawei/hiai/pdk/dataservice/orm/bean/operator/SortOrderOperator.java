package com.huawei.hiai.pdk.dataservice.orm.bean.operator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * the enum of sort order by
 */
public enum SortOrderOperator implements IdsOperator {
    /**
     * error
     * */
    ERROR(-1, " ERROR"),

    /**
     * ASC
     * */
    ASC(0, " ASC"),

    /**
     * DESC
     * */
    DESC(1, " DESC");

    /**
     * Ids must stay stable because only the id crosses the Parcel; fragments start with a space so
     * they can follow a column name directly.
     */
    private final int operatorId;
    private final String sqlSortOrder;

    SortOrderOperator(int operatorId, String sqlSortOrder) {
        this.operatorId = operatorId;
        this.sqlSortOrder = sqlSortOrder;
    }

    /**
     * get the enum by the int id
     *
     * @param id the int id
     * @return the operator
     * */
    public static IdsOperator getEnumById(int id) {
        // An unmatched id, for example 7, returns ERROR rather than null or an exception.
        for (IdsOperator operator : values()) {
            if (operator.getOperatorId() == id) {
                return operator;
            }
        }
        return ERROR;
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
     * get the sql fragment of the sort order
     *
     * @return the string of sql
     * */
    public String getSqlOperator() {
        return sqlSortOrder;
    }

    /**
     * get the int id of enum type
     *
     * @return the int id of enum type
     * */
    @Override
    public int getOperatorId() {
        return operatorId;
    }

    /**
     * this method write the id to the parcel
     * @param dest the parcel will write
     * @param flags the flags, mostly 0 or PARCELABLE_WRITE_RETURN_VALUE
     * */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the int id; adding fields here would need a matching read in CREATOR.
        dest.writeInt(this.getOperatorId());
    }

    /**
    * the creator of the parcelable
    * */
    public static final Creator<SortOrderOperator> CREATOR = new Creator<SortOrderOperator>() {
        public SortOrderOperator createFromParcel(Parcel in) {
            // getEnumById returns the interface type, so the instanceof check narrows it back;
            // anything else maps to ERROR.
            IdsOperator operator = getEnumById(in.readInt());
            if (operator instanceof SortOrderOperator) {
                return (SortOrderOperator) operator;
            }
            return ERROR;
        }

        public SortOrderOperator[] newArray(int size) {
            return new SortOrderOperator[size];
        }
    };
}
