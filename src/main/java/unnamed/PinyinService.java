package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits pinyin (syllables separated by spaces) into its full form and its abbreviation: "wei xin"
 * gives "wei xin" and "wx". A single syllable, such as letters typed as they are, is its own
 * abbreviation.
 */
public class PinyinService {
    private final List<String> pinyin = new ArrayList<>();

    private final List<String> abbrPinyin = new ArrayList<>();

    /**
     * Each call replaces the previous result; blank text leaves both lists empty, otherwise each
     * list holds exactly one entry.
     */
    public void parse(String text) {
        pinyin.clear();
        abbrPinyin.clear();
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        // Trimmed first, so the split never yields an empty leading syllable and charAt(0) always
        // has a character.
        String[] syllables = trimmed.split("\\s+");
        StringBuilder abbreviation = new StringBuilder();
        for (String syllable : syllables) {
            abbreviation.append(syllable.charAt(0));
        }
        pinyin.add(trimmed);
        abbrPinyin.add(syllables.length > 1 ? abbreviation.toString() : trimmed);
    }

    public List<String> getPinyin() {
        return pinyin;
    }

    public List<String> getAbbrPinyin() {
        return abbrPinyin;
    }
}
