package com.huawei.hiai.pdk.dataservice.orm.bean.operator;

import android.os.Parcelable;

/**
 * the interface of operator
 */
public interface IdsOperator extends Parcelable {
    /**
     * get the int id of enum type
     *
     * @return the int id
     * */
    int getOperatorId();
}
