/*
 * Tokenizer that treats '|' and any whitespace as separators, so each token is a run of other
 * characters.
 */
package unnamed;

import org.apache.lucene.analysis.util.CharTokenizer;

class PipeTokenizer extends CharTokenizer {
    private String pipeStr = "|";
    private int pipeChar = Character.codePointAt(pipeStr, 0);

    @Override
    protected boolean isTokenChar(int c) {
        return c != pipeChar && !Character.isWhitespace(c);
    }
}
