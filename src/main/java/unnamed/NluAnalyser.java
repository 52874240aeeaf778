/*
 * Turns a tagged word sequence into typed tokens and derives a query text and keywords from them.
 * The constructor maps each part-of-speech tag to a word class, folds nouns joined by a
 * conjunction into one token, and drops later noun tokens whose text repeats. It then counts
 * tokens and groups them by class; this order matters because the counts must see the merged,
 * deduplicated tokens. getReplacedQueryText and extractKeywords only read that state. Null arrays
 * leave the state empty, so the query text and the keyword list come out empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * NLU Analyser
 */
public class NluAnalyser {
    // 词性标签到词类的映射
    private static final Map<String, String> posTagMap;
    // 纯媒体类表达
    private static final Set<String> mediaWords;
    // 连接词
    private static final Set<String> conjunctions;
    // token列表
    private final List<Token> tokens = new LinkedList<>();
    // 各词类的数量
    private final Map<String, Integer> posCounts = new HashMap<>();
    // 按词类分组的token
    private final Map<String, LinkedList<Token>> tokensByPos = new HashMap<>();
    // 词性标注列表
    String[] posTags;
    // 词列表
    String[] words;

    /**
     * Constructor
     *
     * @param p part-of-speech tags
     * @param w words
     */
    public NluAnalyser(String[] p, String[] w) {
        this.posTags = p;
        this.words = w;
        if (p == null || w == null) {
            HiAiLogger.logVerboseAlt("QuerySdk:NLUAnalyser:", "query == null");
            return;
        }
        buildTokens();
        mergeNouns();
        indexTokens();
    }

    private void buildTokens() {
        boolean conjunctionFlag = false;
        // Each word is read with the tag at the same index, so posTags must be at least as long as
        // words.
        for (int i = 0; i < this.words.length; ++i) {
            String word = words[i];
            String posTag = posTags[i];
            String type;
            // A media word becomes none_noun whatever its tag, so its token never has type noun;
            // an unmapped tag becomes other.
            if (mediaWords.contains(word)) {
                type = "none_noun";
            } else {
                type = posTagMap.get(posTag);
                if (type == null) {
                    type = "other";
                }
            }
            // Example: A 和 B, with A and B tagged n. A becomes a noun token. 和 gets its own token
            // and, since the previous tag maps to noun, sets the flag. B is a noun, so the 和 token
            // is removed and B is added to A's token, leaving one noun token holding both words.
            if (conjunctionFlag && "noun".equals(type)) {
                this.tokens.remove(this.tokens.size() - 1);
                this
                    .tokens
                    .get(this.tokens.size() - 1)
                    .addWord(word);
            } else {
                Token t = new Token(word, type);
                this.tokens.add(t);
            }
            if (conjunctions.contains(word)) {
                // The flag rests on the previous word's tag, not on its token type, and a
                // conjunction after a non-noun leaves the flag as it was.
                if ((i > 0) && ("noun".equals(posTagMap.get(posTags[i - 1])))) {
                    conjunctionFlag = true;
                }
            } else {
                conjunctionFlag = false;
            }
        }
    }

    private void indexTokens() {
        for (Token token : tokens) {
            String posTag = token.getType();
            this.posCounts.put(posTag, this.posCounts.getOrDefault(posTag, 0) + 1);
            LinkedList<Token> temp =
                this.tokensByPos.getOrDefault(posTag, new LinkedList<>());
            temp.add(token);
            this.tokensByPos.put(posTag, temp);
        }
    }

    /**
     * Keeps every non-noun token and the first noun token for each text, in order; two separate
     * noun tokens with the same text leave one.
     */
    private void mergeNouns() {
        Set<String> m = new HashSet<>();
        List<Token> l = new LinkedList<>();
        for (Token t : tokens) {
            if (!"noun".equals(t.getType())) {
                l.add(t);
                continue;
            }

            String w = t.getText();
            if (m.contains(w)) {
                continue;
            } else {
                m.add(w);
            }
            l.add(t);
        }
        tokens.clear();
        tokens.addAll(l);
    }

    /**
     * Get queryText
     *
     * @return query text
     */
    public String getQueryText() {
        return getReplacedQueryText(null);
    }

    /**
     * Get Replaced QueryText
     *
     * @param replaceDict 替换字典
     * @return queryText
     */
    public String getReplacedQueryText(Map<String, String> replaceDict) {
        StringBuilder s = new StringBuilder();
        for (Token token : tokens) {
            String word = token.getText();
            if (replaceDict != null) {
                word = replaceDict.getOrDefault(word, word);
            }
            s.append(word);
        }
        // A result equal to a single media word, after replacement, returns an empty string.
        if (mediaWords.contains(s.toString())) {
            return "";
        }
        return s.toString();
    }

    /**
     * Extract keyword
     *
     * @return the list of keyword
     */
    public ArrayList<String> extractKeywords() {
        ArrayList<String> keywords = new ArrayList<>();

        if (posCounts.getOrDefault("noun", null) == null) {
            return keywords;
        }
        // With exactly one de token, the first noun token after it gives the keywords; for tags a,
        // ude1, n that is the noun's words. If no noun follows, the checks below run.
        if (posCounts.getOrDefault("de", 0) == 1) {
            boolean needNoun = false;
            for (Token token : tokens) {
                if (needNoun && "noun".equals(token.getType())) {
                    keywords.addAll(token.getWords());
                    return keywords;
                }
                if ("de".equals(token.getType())) {
                    needNoun = true;
                }
            }
        }
        // Several classes with two or more noun tokens give no keywords.
        if (posCounts.size() > 1) {
            if (posCounts.getOrDefault("noun", 0) > 1) {
                HiAiLogger.logDebug("QuerySdk:NLUAnalyser:",
                    "Contains multiple parts of speech and contains more "
                            + "than two nouns.");
                return keywords;
            }
        } else if (posCounts.size() == 1) {
            // A query that is a single one-word noun token gives no keywords; a single merged
            // token such as A 和 B passes and returns both words.
            if ((posCounts.getOrDefault("noun", 0) == 1)
                    && (tokensByPos
                    .getOrDefault("noun", new LinkedList<>())
                    .getLast()
                    .getWords()
                    .size()
                    == 1)) {
                HiAiLogger.logDebug("QuerySdk:NLUAnalyser:",
                    "There's only one part of speech and only one noun.");
                return keywords;
            }
        }
        // More than two nouns reach this check only when every token is a noun, since mixed
        // classes with more than one noun returned above.
        if (posCounts.getOrDefault("noun", 0) > 2) {
            HiAiLogger.logDebug("QuerySdk:NLUAnalyser:", "More than two nouns");
            return keywords;
        }
        LinkedList<Token> nounTokens =
            tokensByPos.getOrDefault("noun", new LinkedList<>());
        // Otherwise the last noun token's words are the keywords; for tags v, n that is the single
        // noun.
        keywords.addAll(nounTokens.get(nounTokens.size() - 1).getWords());
        return keywords;
    }

    /**
     * Get words
     *
     * @return the list of words
     */
    public String[] getWords() {
        return words;
    }

    static {
        // Tags not listed here map to nothing and become other in buildTokens.
        posTagMap = new HashMap<String, String>() {
            {
                put("a", "adjective");
                put("ad", "adjective");
                put("an", "adjective");
                put("ude1", "de");
                put("n", "noun");
                put("ne", "noun");
                put("nr", "noun");
                put("ns", "noun");
                put("vn", "noun");
                put("mq", "number");
                put("m", "number");
                put("f", "position");
                put("r", "pronoun");
                put("rg", "pronoun");
                put("rr", "pronoun");
                put("rz", "pronoun");
                put("p", "preposition");
                put("w", "punctuation");
                put("x", "punctuation");
                put("t", "time");
                put("v", "verb");
                put("vd", "verb");
                put("vf", "verb");
                put("vshi", "verb");
                put("vyou", "verb");
                put("uzhe", "zhe");
            }
        };
        mediaWords = new HashSet<String>() {
            {
                add("视频");
                add("影像");
                add("录像");
                add("录影");
                add("影片");
                add("录像片");
                add("照片");
                add("相片");
                add("图片");
                add("图");
                add("图像");
                add("插画");
                add("画面");
            }
        };
        // Besides the three words, a comma also acts as a conjunction for noun merging.
        conjunctions = new HashSet<String>() {
            {
                add("和");
                add("且");
                add("与");
                add(",");
            }
        };
    }
}
