/*
 * Static character tests and small helpers for tokenizing mixed CJK and Latin text: script-block
 * checks, word and punctuation classes, numeral and date-unit checks, and helpers that trim '.'
 * and ',' around number runs. normalizeChar is the one mapping; it lowercases ASCII letters and
 * folds fullwidth forms to halfwidth.
 */
package unnamed;

public class CjkCharUtils {
    /**
     * A flat list scanned linearly by isChineseNumeral; it also holds the ASCII digits '0' to '9'.
     */
    private static final char[] CHINESE_NUMERALS = new char[] { '0', 0x96f6, 0x3007, '1', 0x4e00, 0x58f9,
        '2', 0x4e8c, 0x4e24, 0x4fe9, 0x8cb3, '3', 0x4e09, 0x53c1, '4', 0x56db, 0x8086, '5', 0x4e94, 0x4f0d, '6',
        0x516d, 0x9646, '7', 0x67d2, 0x4e03, '8', 0x634c, 0x516b, '9', 0x4e5d, 0x7396, 0x5341, 0x4ec0, 0x767e,
        0x4f70, 0x5343, 0x4edf, 0x4e07, 0x842c, 0x4ebf, 0x5104 };

    public static char normalizeChar(char ch) {
        // Lowercasing runs before width folding; e.g. fullwidth 0xFF41 becomes 0x61 'a', and
        // 0x3000 becomes a space.
        return toHalfWidth(toLowerAscii(ch));
    }

    public static boolean isCjkCharacter(char ch) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
        // Besides whole blocks, a few single code units are accepted by value; block membership is
        // looked up per UTF-16 unit, not per code point.
        return isCjkBlock(ub) || isKanaBlock(ub) || isHangulBlock(ub) || (ch == 0x3007) || (ch == 0xD86A) ||
            (ch == 0xDE58) || (ch == 0xD86D) || (ch == 0xDDAF);
    }

    /**
     * Includes the halfwidth and fullwidth forms block, so fullwidth Latin letters and punctuation
     * also count as CJK here.
     */
    private static boolean isCjkBlock(Character.UnicodeBlock ub) {
        return (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
            ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
            ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
            ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS);
    }

    private static boolean isHangulBlock(Character.UnicodeBlock ub) {
        return (ub == Character.UnicodeBlock.HANGUL_SYLLABLES ||
            ub == Character.UnicodeBlock.HANGUL_JAMO ||
            ub == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO);
    }

    private static boolean isKanaBlock(Character.UnicodeBlock ub) {
        return (ub == Character.UnicodeBlock.HIRAGANA ||
            ub == Character.UnicodeBlock.KATAKANA ||
            ub == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS);
    }

    public static boolean isChineseNumeral(char ch) {
        for (char c : CHINESE_NUMERALS) {
            if (c == ch) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWordChar(char ch) {
        // && binds before ||, so this is true in three cases: any char from 0x80 to 0x4DFF that
        // both isCjkCharacter and isPunctuation reject, an apostrophe, or an ASCII letter. ASCII
        // digits are not word chars.
        if (isNonAsciiBeforeCjk(ch) && !isHangulOrPunctuation(ch) || (ch == '\'') || isLatinLetter(ch)) {
            return true;
        }

        return false;
    }

    private static boolean isHangulOrPunctuation(char ch) {
        // True for anything isCjkCharacter accepts, including ideographs, kana and Hangul, and for
        // the listed punctuation.
        return (isCjkCharacter(ch) || isPunctuation(ch));
    }

    public static boolean isDateUnit(String dateUnit) {
        return ("年".equals(dateUnit)) || ("月".equals(dateUnit)) || ("日".equals(dateUnit)) || ("号".equals(dateUnit));
    }

    public static int skipLeadingSeparators(String sourceNumber, int startOffset, int sourceLength) {
        int i = startOffset;
        // i is an absolute position while sourceNumber starts at startOffset, hence charAt(i -
        // startOffset); e.g. ".,12" at startOffset 5 with sourceLength 9 returns 7.
        while (i < sourceLength &&
            ((sourceNumber.charAt(i - startOffset) == '.') || (sourceNumber.charAt(i - startOffset) == ','))) {
            i++;
        }
        return i;
    }

    public static int trimTrailingSeparators(String sourceNumber, int startOffset, int switchDigit) {
        int i = switchDigit;
        // Walks back from the absolute end switchDigit, never below startOffset; e.g. "12.," at
        // startOffset 5 with switchDigit 9 returns 7.
        while (i > startOffset &&
            ((sourceNumber.charAt(i - startOffset - 1) == '.') || (sourceNumber.charAt(i - startOffset - 1) == ',')
            )) {
            i--;
        }
        return i;
    }

    public static String substringWithoutCommas(String buffer, int start, int end) {
        // start and end index buffer directly; e.g. "1,234.5" over its full range gives "1234.5".
        return buffer.substring(start, end).replace(",", "");
    }

    public static boolean isDigitOrSeparator(char ch) {
        return (ch >= '0' && ch <= '9') || ch == '.' || ch == ',';
    }

    public static boolean isLatinLetter(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    public static boolean isByteOrderMark(char ch) {
        return ((ch == '\uFEFF') || (ch == '\uFFFE'));
    }

    public static boolean isPunctuation(char ch) {
        switch (ch) {
            case 0x00B7: // '·'
            case 0x00D7: // '×'
            case 0x2014: // '—'
            case 0x2018: // '‘'
            case 0x2019: // '’'
            case 0x201C: // '“'
            case 0x201D: // '”'
            case 0x2026: // '…'
            case 0x3001: // '、'
            case 0x3002: // '。'
            case 0x300A: // '《'
            case 0x300B: // '》'
            case 0x300E: // '『'
            case 0x300F: // '』'
            case 0x3010: // '【'
            case 0x3011: // '】'
            case 0xFF01: // '！'
            case 0xFF08: // '（'
            case 0xFF09: // '）'
            case 0xFF0C: // '，'
            case 0xFF1A: // '：'
            case 0xFF1B: // '；'
            case 0xFF1F: // '？'
                return true;
            default:
                return false;
        }
    }

    public static boolean isNonAsciiBeforeCjk(char ch) {
        return (ch >= 0x0080) && (ch < 0x4E00);
    }

    private static char toLowerAscii(char c) {
        if (c >= 'A' && c <= 'Z') {
            c += 'a' - 'A';
        }
        return c;
    }

    private static char toHalfWidth(char c) {
        if (c > 0xFF00 && c < 0xFF5F) {
            // Maps 0xFF01..0xFF5E onto 0x21..0x7E by subtracting 0xFEE0.
            c -= 0xfee0;
        } else if (c == 0x3000) {
            c = 0x0020;
        }
        return c;
    }
}
