/*
 * Carries an integer type; the processors here only require a non-null instance.
 */
package com.huawei.photos.querysdk;

public class OutputParameter {
    private int type;

    public void setType(int type) {
        this.type = type;
    }
}
