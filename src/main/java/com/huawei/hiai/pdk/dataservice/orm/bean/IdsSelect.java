/*
 * Describes a query over a bean type: the bean Class, three lists of IdsOrmFilter for conditions,
 * sort order and grouping, plus a limit and an offset. Its only constructor reads from a Parcel,
 * so every list field is final and is created during unparceling. writeToParcel writes the class,
 * then the three lists, then limit before offset, and the constructor reads in that same order.
 * IdsOrmRequest carries an instance of this class through writeValue.
 */
package com.huawei.hiai.pdk.dataservice.orm.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件
 *
 * @param <BeanClass> BeanClass
 */
public final class IdsSelect<BeanClass> implements Parcelable {


    public static final Parcelable.Creator<IdsSelect> CREATOR = new Parcelable.Creator<IdsSelect>() {
        @Override
        public IdsSelect createFromParcel(Parcel in) {
            return new IdsSelect(in);
        }

        @Override
        public IdsSelect[] newArray(int size) {
            return new IdsSelect[size];
        }
    };
    private static final String TAG = IdsSelect.class.getSimpleName();
    private final Class<BeanClass> mBeanClass;
    /**
     * 查询限制条件
     */
    private final List<IdsOrmFilter> mIdsOrmFilterList;
    /**
     * 排序条件
     */
    private final List<IdsOrmFilter> mSortingOrderFilterList;
    /**
     * 分组条件
     */
    private final List<IdsOrmFilter> mGroupByFilterList;
    /**
     * 位置偏移
     */
    private int mOffset;
    /**
     * 查询数量上限
     */
    private int mLimit;

    /**
     * 构造函数
     */
    private IdsSelect(Parcel in) {
        // A missing or non-Class entry leaves mBeanClass null instead of failing; the final field
        // is assigned exactly once on each branch.
        Serializable serializableBeanClass = in.readSerializable();
        if (serializableBeanClass instanceof Class) {
            this.mBeanClass = (Class) serializableBeanClass;
        } else {
            this.mBeanClass = null;
        }
        this.mIdsOrmFilterList = new ArrayList<>();
        // Each list is created empty first because readList appends into an existing list.
        // Elements are resolved with IdsOrmFilter's loader, which can find that class's CREATOR.
        in.readList(this.mIdsOrmFilterList, IdsOrmFilter.class.getClassLoader());
        this.mSortingOrderFilterList = new ArrayList<>();
        in.readList(this.mSortingOrderFilterList, IdsOrmFilter.class.getClassLoader());
        this.mGroupByFilterList = new ArrayList<>();
        in.readList(this.mGroupByFilterList, IdsOrmFilter.class.getClassLoader());

        // Limit is read before offset to mirror writeToParcel, even though the fields are declared
        // the other way round. Changing the order on only one side would swap the two values.
        this.mLimit = in.readInt();
        this.mOffset = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.mBeanClass);
        dest.writeList(this.mIdsOrmFilterList);
        dest.writeList(this.mSortingOrderFilterList);
        dest.writeList(this.mGroupByFilterList);

        // For example, limit 20 and offset 40 are written as 20 then 40 and are read back into
        // mLimit and mOffset in that order.
        dest.writeInt(this.mLimit);
        dest.writeInt(this.mOffset);

    }

    /**
     * toString
     *
     * @return String
     */
    @Override
    public String toString() {
        return "IdsSelect{" + "mDataClass=" + mBeanClass + ", mIdsOrmFilterList=" + mIdsOrmFilterList
                + ", mSortingOrderFilterList=" + mSortingOrderFilterList
                + ", mGroupByFilterList=" + mGroupByFilterList + ", mOffset=" + mOffset + ", mLimit=" + mLimit + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
