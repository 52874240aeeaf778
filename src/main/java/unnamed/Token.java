package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of words of one part of speech in a query, as the NLU analysis groups them: nouns joined
 * by a conjunction form one token.
 */
public class Token {
    /**
     * Never empty: the constructor adds the first word, and addWord appends in order.
     */
    private final List<String> words = new ArrayList<>();

    private final String type;

    public Token(String word, String type) {
        this.words.add(word);
        this.type = type;
    }

    public void addWord(String word) {
        words.add(word);
    }

    public String getType() {
        return type;
    }

    public List<String> getWords() {
        // The live list is returned, so a change made by the caller changes the token.
        return words;
    }

    /**
     * The words written together, as Chinese text is.
     */
    public String getText() {
        // No separator: ["上海", "北京"] gives "上海北京".
        return String.join("", words);
    }
}
