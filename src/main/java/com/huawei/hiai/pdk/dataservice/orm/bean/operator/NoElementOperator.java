package com.huawei.hiai.pdk.dataservice.orm.bean.operator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * the enum of logic operator between different select element
 */
public enum NoElementOperator implements IdsOperator {
    /**
     * error
     * */
    ERROR(-1, " ERROR"),

    /**
     * logic operator AND
     * */
    AND(0, " AND"),

    /**
     * logic operator OR
     * */
    OR(1, " OR");

    /**
     * The id is the only thing put on a Parcel, so ids must stay unique and unchanged; the leading
     * space in the SQL fragment lets it be appended straight after a preceding clause.
     */
    private final int operatorId;
    private final String sqlOperator;

    NoElementOperator(int operatorId, String sqlOperator) {
        this.operatorId = operatorId;
        this.sqlOperator = sqlOperator;
    }

    /**
     * get the enum by the int id
     *
     * @param id the int id
     * @return the operator
     * */
    public static IdsOperator getEnumById(int id) {
        // Linear scan over three values. An unknown id falls through to ERROR instead of throwing.
        for (IdsOperator operator : values()) {
            if (operator.getOperatorId() == id) {
                return operator;
            }
        }
        return ERROR;
    }

    /**
     * this method write the id to the parcel
     * @param dest the parcel will write
     * @param flags the flags, mostly 0 or PARCELABLE_WRITE_RETURN_VALUE
     * */
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is sent; the receiver rebuilds the constant through getEnumById.
        dest.writeInt(this.getOperatorId());
    }

    /**
     * describe the special objects of the parcelable content
     * @return the content description
     * */
    public int describeContents() {
        return 0;
    }

    /**
     * get the int id of enum type
     * @return the int id of enum type
     * */
    @Override
    public int getOperatorId() {
        return operatorId;
    }

    /**
     * get the sql fragment of the operator
     *
     * @return the string of sql
     * */
    public String getSqlOperator() {
        return sqlOperator;
    }

    /**
    * the creator of the parcelable
    * */
    public static final Parcelable.Creator<NoElementOperator> CREATOR = new Parcelable.Creator<NoElementOperator>() {
        public NoElementOperator createFromParcel(Parcel in) {
            // An id not found yields ERROR, so a corrupt or newer id never makes this return null.
            IdsOperator operator = getEnumById(in.readInt());
            if (operator instanceof NoElementOperator) {
                return (NoElementOperator) operator;
            }
            return ERROR;
        }

        public NoElementOperator[] newArray(int size) {
            return new NoElementOperator[size];
        }
    };
}
