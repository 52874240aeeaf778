/*
 * Static helpers that turn string lists into comma-joined, single-quoted or "?" placeholder text,
 * split text back into lists, cap string length and close a cursor that may be null. The methods
 * share no state. splitByComma and joinNonEmptyWithComma only fix the separator for the general
 * splitString and joinNonEmpty. The joiners differ on an empty list: joinWithComma and
 * quoteAndJoin return a single space, while joinNonEmpty returns an empty string.
 */
package unnamed;

import android.database.Cursor;

import com.huawei.nb.searchmanager.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 数据库工具类
 */
public final class DbUtils {
    /**
     *  接收参数为游标，关闭该游标
     */
    public static void closeCursor(Cursor cursor) {
        // A null cursor is skipped, so this can run in a finally block whatever the query
        // returned.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 接收参数为列表，将列表中的字符串拼成字符串，每个仅用英文逗号隔开
     */
    public static String joinWithComma(List<String> sList) {
        String combineContent = "";
        // Example: ["a"] gives "a" and ["a","b","c"] gives "a,b,c". Items are appended as they
        // are, so an empty item still leaves its comma, as in "a,,c". A null list throws at
        // size().
        if (sList.size() == 1) {
            combineContent += sList.get(0);
        } else if (sList.size() > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sList.size() - 1;
                i++) {
                sb.append(sList.get(i)).append(",");
            }
            sb.append(sList.get(sList.size() - 1));
            combineContent = sb.toString();
        } else {
            // An empty list yields a single space, not an empty string.
            combineContent = " ";
        }

        return combineContent;
    }

    /**
     * 接收参数为列表，将列表中的字符串用单引号括起来，每个之间用英文逗号隔开
     */
    public static String quoteAndJoin(List<String> sList) {
        String combineContent = "";
        if (sList.size() == 1) {
            // Example: ["a"] gives "'a'" and ["a","b"] gives "'a','b'". The loop writes every item
            // but the last with a trailing comma, and the last item is closed without one.
            combineContent = combineContent + "'" + sList.get(0) + "'";
        } else if (sList.size() > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sList.size() - 1;
                i++) {
                sb.append("'").append(sList.get(i)).append("'").append(",");
            }
            sb.append("'").append(sList.get(sList.size() - 1))
                    .append("'");
            combineContent = sb.toString();
        } else {
            // As in joinWithComma, an empty list gives a single space.
            combineContent = " ";
        }

        return combineContent;
    }

    /**
     * 按照指定字符分割字符串
     */
    public static List<String> splitString(String source, String splitRegex) {
        if (!TextUtils.isEmpty(source)) {
            // String.split takes a regular expression, so a separator such as "." or "|" must be
            // escaped by the caller. Trailing empty pieces are dropped: "a,b,," gives [a, b],
            // while "a,,b" keeps the empty middle piece.
            String[] sourceStrArray = source.split(splitRegex);
            List<String> sblist = new ArrayList<>();
            Collections.addAll(sblist, sourceStrArray);
            return sblist;
        }
        // An empty source gives null rather than an empty list, so callers must check for null.
        return null;
    }

    /**
     * 按照英文逗号分割字符串
     */
    public static List<String> splitByComma(String source) {
        return splitString(source, ",");
    }

    /**
     * 将列表拼成字符串，
     * joinString为连接符，每个字符串为提取其非空值
     */
    public static String joinNonEmpty(List<String> sList, String joinString) {
        List<String> stringList = new ArrayList<>();
        if ((sList != null) && !sList.isEmpty()) {
            // Items rejected by the isEmpty check are skipped before joining. Example: ["a", "",
            // "b"] with "|" gives "a|b", and a list of only empty items gives "".
            sList.forEach(((item) -> addIfNotEmpty(stringList, item)));
            return String.join(joinString, stringList);
        }
        // A null or empty list gives "", unlike the single space returned by joinWithComma.
        return "";
    }

    /**
     * 非空添加
     */
    private static void addIfNotEmpty(List<String> list, String neededToAdd) {
        if (!TextUtils.isEmpty(neededToAdd)) {
            list.add(neededToAdd);
        }
    }

    /**
     * 用英文逗号拼接列表中的字符串，非空添加
     */
    public static String joinNonEmptyWithComma(List<String> sList) {
        return joinNonEmpty(sList, ",");
    }

    /**
     * 拼接方式为：?,?,?,?......,?
     */
    public static String sqlPlaceholders(int placeholderCount) {
        StringBuilder placeholders = new StringBuilder();
        // Example: 3 gives "?,?,?", 1 gives "?", and 0 or a negative count gives "".
        for (int i = 0; i < placeholderCount; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        return placeholders.toString();
    }

    /**
     * 字符串截取，长度上限为4096
     */
    public static String truncateTo4096(String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        if (input.length() > 4096) {
            // The length is counted in UTF-16 chars, so a 5000-char input keeps chars 0 to 4095.
            return input.substring(0, 4096);
        }
        return input;
    }

    /**
     * 字符串长度限制，尺寸由sizeValue决定
     */
    public static String truncateText(String input, int sizeValue) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        // A negative sizeValue with non-empty input makes substring throw
        // StringIndexOutOfBoundsException.
        if (input.length() > sizeValue) {
            return input.substring(0, sizeValue);
        }
        return input;
    }
}
