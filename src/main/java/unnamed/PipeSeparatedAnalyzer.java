/*
 * Lucene analyzer that splits text with PipeTokenizer and lowercases each token, so "Foo|Bar baz"
 * gives "foo", "bar" and "baz".
 */
package unnamed;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Splits text on '|' and whitespace, then lowercases the tokens
 *
 */
public class PipeSeparatedAnalyzer extends Analyzer {
    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        // The same chain is built for every field, and fieldName is not used.
        final Tokenizer tokenizer = new PipeTokenizer();
        final TokenStream lowercaseFilter = new LowerCaseFilter(tokenizer);
        return new TokenStreamComponents(tokenizer, lowercaseFilter);
    }
}
