/*
 * Packs an ORM request into a Parcel: a version number defaulting to 1, the Class of the payload,
 * a Parcelable payload, an optional IdsSelect query and an extension string. writeToParcel and
 * readFromParcel handle these five fields in the same order. The class is written before the
 * payload so the reader can take the payload's loader from it.
 */
package com.huawei.hiai.pdk.dataservice.orm.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * ORM 请求
 *
 * @param <T> 泛型T
 */
public class IdsOrmRequest<T extends Parcelable> implements Parcelable {
    public static final Parcelable.Creator<IdsOrmRequest> CREATOR = new Parcelable.Creator<IdsOrmRequest>() {
        @Override
        public IdsOrmRequest createFromParcel(Parcel in) {
            return new IdsOrmRequest(in);
        }

        @Override
        public IdsOrmRequest[] newArray(int size) {
            return new IdsOrmRequest[size];
        }
    };

    /**
     * 版本号
     */
    private int version = 1;

    /**
     * 类类型
     */
    private Class classType;

    /**
     * value
     */
    private T value;

    /**
     * idsSelect
     */
    private IdsSelect<T> idsSelect;

    /**
     * 扩展字段
     */
    private String extendedField = null;


    /**
     * idsOrmRequest
     */
    public IdsOrmRequest() {
    }

    protected IdsOrmRequest(Parcel in) {
        // Delegates to readFromParcel so that all decoding lives in one method.
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeSerializable(classType);
        dest.writeValue(value);
        // writeValue stores the IdsSelect as a tagged Parcelable, or as a null marker. readValue,
        // called at the same position on the read side, turns it back into an IdsSelect through
        // its CREATOR.
        dest.writeValue(idsSelect);
        dest.writeString(extendedField);
    }

    private void readFromParcel(Parcel in) {
        version = in.readInt();
        // When the stored entry is missing or is not a Class, this request's own class is used,
        // but only to supply a class loader for the payload read that follows.
        Serializable serializable = in.readSerializable();
        if (serializable instanceof Class) {
            classType = (Class) serializable;
        } else {
            // 缺省为当前类
            classType = getClass();
        }

        Object object = in.readValue(classType.getClassLoader());
        if (object != null) {
            this.value = (T) object;
        }

        // Anything that is not an IdsSelect, including null, leaves idsSelect unchanged, so it
        // stays null on a freshly read instance.
        Object objIdsSelect = in.readValue(IdsSelect.class.getClassLoader());
        if (objIdsSelect instanceof IdsSelect) {
            this.idsSelect = (IdsSelect) objIdsSelect;
        }

        extendedField = in.readString();
    }

    /**
     * toString
     *
     * @return String
     */
    @Override
    public String toString() {
        return "IdsOrmRequest{" + "version=" + version + ", classType=" + classType + ", value=" + value
                + ", idsSelect=" + idsSelect + ", extendedField='"
                + extendedField + '\'' + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
