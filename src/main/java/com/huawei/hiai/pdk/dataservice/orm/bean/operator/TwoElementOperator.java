package com.huawei.hiai.pdk.dataservice.orm.bean.operator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * the enum of logic operator between two select element
 */
public enum TwoElementOperator implements IdsOperator {
    /**
     * error
     * */
    ERROR(-1, "ERROR"),

    /**
     * equal
     * */
    EQUAL(0, "=?"),

    /**
     * not equal
     * */
    NOT_EQUAL(1, "<>?"),

    /**
     * equal or great than
     * */
    GREATER_OR_EQUAL(2, ">=?"),

    /**
     * equal or small than
     * */
    SMALLER_OR_EQUAL(3, "<=?"),

    /**
     * great than
     * */
    GREATER_THAN(4, ">?"),

    /**
     * small than
     * */
    SMALLER_THAN(5, "<?");

    /**
     * Each fragment ends with a "?" placeholder, so the compared value is bound as a selection
     * argument rather than written into the SQL text. Only the id is sent over a Parcel.
     */
    private final int operatorId;
    private final String sqlOperator;

    TwoElementOperator(int operatorId, String sqlOperator) {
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
        // Ids 0 to 5 map to the comparison operators. Any other value, -1 included, gives ERROR.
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
        // The id alone is enough to rebuild the constant on the reading side.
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
    public static final Parcelable.Creator<TwoElementOperator> CREATOR =
            new Parcelable.Creator<TwoElementOperator>() {

        // Never returns null: an unknown id in the Parcel becomes ERROR.
        public TwoElementOperator createFromParcel(Parcel in) {
            IdsOperator operator = getEnumById(in.readInt());
            if (operator instanceof TwoElementOperator) {
                return (TwoElementOperator) operator;
            }
            return ERROR;
        }

        public TwoElementOperator[] newArray(int size) {
            return new TwoElementOperator[size];
        }
    };
}
