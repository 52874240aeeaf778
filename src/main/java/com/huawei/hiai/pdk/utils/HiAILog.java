package com.huawei.hiai.pdk.utils;

import android.util.Log;

/**
 * Define common implementation in ts log print.
 */
public class HiAILog {
    /**
     * Every tag is prefixed, so "AppUtil" logs as "HiAI_AppUtil".
     */
    private static final String PREFIX_TAG = "HiAI_";
    private static boolean isConditionCheckTrace = false;

    private static boolean isDLogCanPrint = false;
    private static boolean isVLogCanPrint = false;

    static {
        // Debug and verbose output need both the debug flag and a beta user type. This runs once
        // at class load, so later property changes have no effect. SystemPropertiesUtil calls i
        // and e while this initializer runs, and that works only because those two read no flag.
        if (SystemPropertiesUtil.isDebugOn() && SystemPropertiesUtil.isBetaType()) {
            isDLogCanPrint = true;
            isVLogCanPrint = true;
        }
    }

    /**
     * The Verbose log print.
     *
     * @param tag  tag of log.
     * @param msg  msg to print.
     * @return The Verbose log printed.
     */
    public static int v(String tag, String msg) {
        if (isVLogCanPrint) {
            return Log.v(PREFIX_TAG + tag, msg);
        }
        // A suppressed log returns -1 instead of a count from Log.
        return -1;
    }

    /**
     * The Debug log print.
     *
     * @param tag  tag of log.
     * @param msg  msg to print.
     * @return The Debug log printed.
     */
    public static int d(String tag, String msg) {
        if (isDLogCanPrint) {
            return Log.d(PREFIX_TAG + tag, msg);
        }
        return -1;
    }

    /**
     * The Info log print.
     *
     * @param tag  tag of log.
     * @param msg  msg to print.
     * @return The Info log printed.
     */
    public static int i(String tag, String msg) {
        // Info, warn and error always print, whatever the flags.
        return Log.i(PREFIX_TAG + tag, msg);
    }

    /**
     * The Warn log print.
     *
     * @param tag  tag of log.
     * @param msg  msg to print.
     * @return The Warn log printed.
     */
    public static int w(String tag, String msg) {
        return Log.w(PREFIX_TAG + tag, msg);
    }

    /**
     * The Error log print.
     *
     * @param tag  tag of log.
     * @param msg  msg to print.
     * @return The Error log printed.
     */
    public static int e(String tag, String msg) {
        return Log.e(PREFIX_TAG + tag, msg);
    }
}
