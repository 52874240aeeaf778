/*
 * Collector contract: add word spans, expose the live token list, and post-process it from an
 * index.
 */
package unnamed;

import java.util.LinkedList;

public interface TokenCollector {
    LinkedList<SegToken> getTokens();

    void collect(String word, int offset, int length);

    void fillGaps(CharScanner charSegment, int loopIndex);
}
