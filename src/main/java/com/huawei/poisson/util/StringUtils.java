/*
 * Null-tolerant string helpers: isEmpty treats null like an empty string, and getNotNullString
 * maps null to EMPTY_STRING.
 */
package com.huawei.poisson.util;

public class StringUtils {
    public static String EMPTY_STRING = "";

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static String getNotNullString(String string) {
        if (string == null) {
            return StringUtils.EMPTY_STRING;
        }
        return string;
    }
}
