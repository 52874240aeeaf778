/*
 * Empty base type that bounds the generic list conversions in record classes.
 */
package com.huawei.nb.database.bean;

public class DataBaseObject {
}
