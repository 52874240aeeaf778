/*
 * Two static helpers for numeric strings: an ASCII digit check, and an int parse that returns a
 * caller's default instead of throwing.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.regex.Pattern;

/**
 * 关于数字计算的工具类
 */
public class NumberUtils {
    private static final String TAG = "Numerical";

    /**
     * 判断字符串是否数字
     *
     * @param str 字符串
     * @return 判断结果
     */
    public static boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // Only the ASCII digits 0 to 9 are allowed, with no sign or point: "007" gives true and
        // "-1" gives false.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * 字符串转换int
     *
     * @param numStr 数字类型的字符串
     * @param defValue 默认值
     * @return 转换int的值或者默认值
     */
    public static int parseIntOrDefault(String numStr, int defValue) {
        if (TextUtils.isEmpty(numStr)) {
            return defValue;
        }
        try {
            // "-5" gives -5. " 5" and "2147483648", which overflows int, both give defValue.
            return Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            DSLog.et(TAG, "NumberFormatException fail to parse number");
        } catch (Exception e) { // 捕获解析异常，保证默认值能够返回，另增加日志
            DSLog.et(TAG, "Exception fail to parse number");
        }
        return defValue;
    }
}
