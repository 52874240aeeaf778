/*
 * Stand-in for the analytics SDK's debug switch; the stand-in has no log of its own.
 */
package com.huawei.hianalytics.util;

import android.content.Context;

public class HiAnalyticTools {
    public static void enableLog(Context context) {
    }
}
