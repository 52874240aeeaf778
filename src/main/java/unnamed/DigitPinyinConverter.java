package unnamed;

/**
 * Pinyin of a query, and the search token made of it: the syllables joined, so that "wei xin"
 * searches as "weixin", as the intent index holds the pinyin of its names.
 */
public class DigitPinyinConverter extends PinyinConverter {
    public String toSearchToken(String pinyin) {
        // Only spaces are removed; any other separator stays in the token.
        return pinyin.replace(" ", "");
    }
}
