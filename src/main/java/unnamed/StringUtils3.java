/*
 * Regex helpers for whole-string matching, an all-letters-or-all-digits check, and trimming
 * punctuation from either end of a string. Both trimmers test one char at a time against the
 * shared PUNCTUATION_PATTERN.
 */
package unnamed;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 字符串操作工具
 */
public class StringUtils3 {
    /**
     * One character class of ASCII punctuation from \p{Punct} plus several non-ASCII symbols
     * written as escapes. The trimmers apply it with find() to single-char strings.
     */
    private static final Pattern PUNCTUATION_PATTERN =
            Pattern.compile("([\\p{Punct}$~\uff5e\uff1d=+\uff0b<>||\u00a5^\u00d7])");

    /**
     * 匹配字符串模式
     *
     * @param content 字符串
     * @param regex 正则表达式
     * @return 匹配结果
     */
    public static boolean matchesRegex(String content, String regex) {
        // A null or empty content gives false before any compiling. The regex is compiled again on
        // every call.
        return TextUtils.isEmpty(content) ? false
                : Pattern.compile(regex).matcher(content).matches();
    }

    /**
     * 是否是全数字或者全字母
     *
     * @param input 字符串
     * @return 结果
     */
    public static boolean isAlphaOrNumeric(String input) {
        // The check is ASCII only: "abc" and "123" give true, while "a1" and "é" give false. The
        // empty string never reaches "[0-9]*", because matchesRegex rejects it first.
        return matchesRegex(input, "[a-zA-Z]+") || matchesRegex(input,
                "[0-9]*");
    }

    /**
     * 切除前导标点
     *
     * @param inputStr 字符串
     * @return 结果
     */
    public static String trimLeadingPunctuation(String inputStr) {
        // Example: "..abc!" gives "abc!". A string made only of punctuation, such as "!!", is
        // returned unchanged rather than empty, and a null input throws.
        for (int index = 0; index < inputStr.length(); index++) {
            char matchChar = inputStr.charAt(index);
            // 匹配到不是符号获取子字符串进行返回
            if (!PUNCTUATION_PATTERN.matcher(String.valueOf(matchChar)).find()) {
                return inputStr.substring(index);
            }
        }
        return inputStr;
    }

    /**
     * 切除尾部标点
     *
     * @param inputStr 字符串
     * @return 结果
     */
    public static String trimTrailingPunctuation(String inputStr) {
        // Example: "abc!!" gives "abc", and "!!" is returned unchanged.
        for (int index = inputStr.length() - 1; index >= 0; index--) {
            char character = inputStr.charAt(index);
            // 匹配到不是符号获取子字符串进行返回
            if (!PUNCTUATION_PATTERN.matcher(String.valueOf(character)).find()) {
                return inputStr.substring(0, index + 1);
            }
        }
        return inputStr;
    }
}
