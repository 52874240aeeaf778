/*
 * Maps each encoding index that EncodingDetector returns to a Java charset name for decoding and a
 * label for logging, both read from two arrays at the same index.
 */
package unnamed;

/**
 * The text encodings that EncodingDetector tells apart, by index: the Java charset names and the
 * names that are logged.
 */
public final class CharsetTable {
    public static final int GB18030 = 2;
    public static final int UTF8 = 6;
    public static final int UNICODE = 9;
    public static final int ASCII = 22;

    public static final String[] CHARSETS = {
        "GB2312", "GBK", "GB18030", "HZ", "Big5", "x-EUC-TW", "UTF-8", "UTF-8", "UTF-8", "UTF-16",
        "UTF-16", "UTF-16", "ISO-2022-CN", "ISO-2022-CN", "ISO-2022-CN", "EUC-KR", "x-windows-949",
        "ISO-2022-KR", "x-Johab", "Shift_JIS", "EUC-JP", "ISO-2022-JP", "US-ASCII", "ISO-8859-1"
    };

    /**
     * Parallel to CHARSETS, with 24 entries in each; index 23 decodes as ISO-8859-1 but logs as
     * OTHER, and the three UTF-8 and three UTF-16 entries each share one charset.
     */
    public static final String[] CHARSET_NAMES = {
        "GB-2312", "GBK", "GB18030", "HZ", "Big5", "CNS 11643", "UTF-8", "UTF-8 (Trad)", "UTF-8 (Simp)",
        "Unicode", "Unicode (Trad)", "Unicode (Simp)", "ISO 2022-CN", "ISO 2022-CN-CNS", "ISO 2022-CN-GB",
        "EUC-KR", "CP949", "ISO 2022-KR", "Johab", "Shift-JIS", "EUC-JP", "ISO 2022-JP", "ASCII", "OTHER"
    };

    private CharsetTable() {
    }
}
