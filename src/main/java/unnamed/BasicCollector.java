/*
 * Gathers segmented words into one list kept sorted by start offset, and by end offset among
 * tokens that share a start. Each word has its leading and trailing separators trimmed and its
 * commas removed, and a span that is already present is dropped. collect hands its own list to
 * addToken, and getTokens returns that same live list, so a caller that clears it also empties the
 * collector. fillGaps does nothing here.
 */
package unnamed;

import java.util.LinkedList;

public class BasicCollector implements TokenCollector {
    private LinkedList<SegToken> result = new LinkedList<SegToken>();

    @Override
    public void collect(String word, int offset, int length) {
        addToken(result, word, offset, length);
    }

    public void addToken(LinkedList<SegToken> tokenList, String word, int offset, int length) {
        // start and end are absolute offsets that narrow the span [offset, offset+length) past
        // separators at both ends.
        int start = CjkCharUtils.skipLeadingSeparators(word, offset, length);
        int end = CjkCharUtils.trimTrailingSeparators(word, offset, length);
        // A word made only of separators leaves an empty or inverted span and is not stored.
        if (start >= end) {
            return;
        }
        String tempWord = CjkCharUtils.substringWithoutCommas(word, start - offset,
                end - offset);
        // make result
        SegToken newToken = new SegToken();
        newToken.setText(tempWord);
        newToken.setOffset(start, end);

        if (tokenList.isEmpty()) {
            tokenList.addLast(newToken);
            return;
        }
        // Scans from the tail because new words mostly arrive in order. For example, with
        // [0-2],[2-4] and a new 2-3: at [2-4] the starts match but 4 is not below 3, so the scan
        // moves on; at [0-2] 0 < 2, so it inserts at index 1, giving [0-2],[2-3],[2-4].
        for (int loopIndex = tokenList.size() - 1; loopIndex >= 0; loopIndex--) {
            SegToken temp = tokenList.get(loopIndex);
            if (temp.startOffset() < start) {
                tokenList.add(loopIndex + 1, newToken);
                return;
            } else if (temp.startOffset() == start) {
                // The same span is already stored, so the duplicate is dropped.
                if (temp.endOffset() == end) {
                    return;
                } else if (temp.endOffset() < end) {
                    tokenList.add(loopIndex + 1, newToken);
                    return;
                }
            }
        }
        // No stored token starts before the new one, so it goes to the head.
        tokenList.add(0, newToken);
    }

    @Override
    public LinkedList<SegToken> getTokens() {
        return result;
    }

    @Override
    public void fillGaps(CharScanner charSegment, int loopIndex) {
    }
}
