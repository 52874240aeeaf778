package com.huawei.hiai.pdk.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * System Properties Util.
 */
public class SystemPropertiesUtil {

    /**
     * System properties util
     *
     * @param key          key item value
     * @param defaultValue default value
     * @return get the value by key
     */
    public static String getProp(String key, String defaultValue) {
        String ret = null;
        try {
            // android.os.SystemProperties is a hidden platform class, so it is reached by
            // reflection; get(String, String) is static.
            Object result = Reflect.Builder.on("android.os.SystemProperties")
                    .create()
                    .call("get", String.class, String.class)
                    .invoke(key, defaultValue);
            // A non-String result returns the default at once.
            if (result instanceof String) {
                ret = (String) result;
            } else {
                HiAILog.e("SystemPropertiesUtil", "it's not instanceof String");
                return defaultValue;
            }
        } catch (Exception e) {
            Log.e("SystemPropertiesUtil", "getPropError");
        }

        // An empty property value is treated as unset, and so is any reflection failure; both give
        // the default.
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }
        return defaultValue;
    }

    /**
     * Judge isDebugOn
     *
     * @return result the result of is debugOn
     */
    public static boolean isDebugOn() {
        String debugOnFlag = SystemPropertiesUtil.getProp("persist.sys.huawei.debug.on", "0");
        HiAILog.i("SystemPropertiesUtil", "debugOnFlag is:" + debugOnFlag);
        // Only the exact value "1" counts; an unset property falls back to "0", which is off.
        return "1".equals(debugOnFlag);
    }

    /**
     * Judge isBeta
     *
     * @return result the result of isBeta
     */
    public static boolean isBetaType() {
        String logUserType = SystemPropertiesUtil.getProp("ro.logsystem.usertype", "1");
        HiAILog.i("SystemPropertiesUtil", "logUserType is:" + logUserType);
        // Only "3" or "5" count as beta; an unset property falls back to "1", which is not beta.
        return ("3".equals(logUserType) || "5".equals(logUserType));
    }
}
