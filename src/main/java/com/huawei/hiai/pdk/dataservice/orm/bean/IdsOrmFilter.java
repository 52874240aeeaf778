/*
 * Holds one query condition and moves it through a Parcel: an operator type, a column name, an
 * operator, and a value together with the Class recorded for that value. The only constructors are
 * a private no-argument one and the Parcel constructor. writeToParcel and the Parcel constructor
 * handle the five fields in the same order. The Class is written before the value so the reader
 * can use its loader to rebuild the value.
 */
package com.huawei.hiai.pdk.dataservice.orm.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hiai.pdk.dataservice.orm.bean.operator.IdsOperator;
import com.huawei.hiai.pdk.dataservice.orm.bean.operator.IdsOperatorType;

import java.io.Serializable;

/**
 * IdsOrmFilter
 *
 * @param <T> value type
 */
public class IdsOrmFilter<T> implements Parcelable {
    public static final Parcelable.Creator<IdsOrmFilter> CREATOR = new Parcelable.Creator<IdsOrmFilter>() {
        @Override
        public IdsOrmFilter createFromParcel(Parcel in) {
            return new IdsOrmFilter(in);
        }

        @Override
        public IdsOrmFilter[] newArray(int size) {
            return new IdsOrmFilter[size];
        }
    };

    private static final String TAG = IdsOrmFilter.class.getSimpleName();
    private IdsOperatorType idsOperatorType;

    private String column;

    private IdsOperator operator;

    private Class valueType;

    private T value;

    private IdsOrmFilter() {

    }



    protected IdsOrmFilter(Parcel in) {
        idsOperatorType = in.readParcelable(IdsOperatorType.class.getClassLoader());
        column = in.readString();
        operator = in.readParcelable(IdsOperator.class.getClassLoader());
        // Class is Serializable, so the value's type is stored as a serialized Class. If anything
        // else comes back, including null, the filter's own class is used so that a loader is
        // still available for the next read.
        Serializable serializableSave = in.readSerializable();
        if (serializableSave instanceof Class) {
            valueType = (Class) serializableSave;
        } else {
            // 缺省为当前类
            valueType = getClass();
        }
        // Uses the loader of the recorded type so that a value of an app class can be resolved. A
        // null value leaves the field null, and the cast to T is unchecked.
        Object object = in.readValue(valueType.getClassLoader());
        if (object != null) {
            value = (T) object;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(idsOperatorType, flags);
        dest.writeString(column);
        dest.writeParcelable(operator, flags);
        // Must come before writeValue, because the reader needs this Class to choose the loader
        // for the value.
        dest.writeSerializable(valueType);
        dest.writeValue(value);
    }


    /**
     * toString
     *
     * @return String
     */
    @Override
    public String toString() {
        return "IdsOrmFilter{" + "idsOperatorType=" + idsOperatorType + ", column='" + column + '\'' + ", operator="
                + operator + ", valueType=" + valueType + ", value="
                + value + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
