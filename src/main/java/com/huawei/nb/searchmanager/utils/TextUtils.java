/*
 * Null-tolerant string helpers for emptiness, content equality and parsing a long.
 */
package com.huawei.nb.searchmanager.utils;

/**
 * Text helpers of the service.
 */
public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean equals(CharSequence first, CharSequence second) {
        if (first == second) {
            return true;
        }
        // A length mismatch ends the check before any toString copy is made.
        if (first == null || second == null || first.length() != second.length()) {
            return false;
        }
        // contentEquals compares characters, so a String and a StringBuilder holding the same text
        // are equal.
        return first.toString().contentEquals(second);
    }

    /**
     * Returns -1 for text that is not a number.
     */
    public static long convertString2Long(String text) {
        try {
            // Trimming lets " 42 " parse to 42; null text throws NullPointerException, which is
            // caught and gives -1.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1L;
        }
    }
}
