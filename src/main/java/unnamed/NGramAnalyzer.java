/*
 * Lucene analyzer that cuts text into character n-grams of one fixed size, 2 by default, and
 * lowercases them. For example, "AbC" gives "ab" and "bc".
 */
package unnamed;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.ngram.NGramTokenizer;

/**
 * Splits text into lowercased n-grams
 *
 */
public class NGramAnalyzer extends Analyzer {
    private int minGram = 2;
    private int maxGram = 2;

    NGramAnalyzer() {}

    /**
     * Sets the minimum and maximum to the same value, so only grams of exactly that length are
     * made.
     */
    NGramAnalyzer(int gram) {
        this.minGram = gram;
        this.maxGram = gram;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        final Tokenizer tokenizer = new NGramTokenizer(minGram, maxGram);
        final TokenStream lowercaseFilter = new LowerCaseFilter(tokenizer);
        return new TokenStreamComponents(tokenizer, lowercaseFilter);
    }
}
