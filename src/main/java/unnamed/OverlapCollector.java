/*
 * Keeps collected tokens sorted by start offset. A new token is dropped when it falls inside an
 * existing one or starts strictly inside one. Stored tokens that start at the same place, or that
 * the new token fully covers, are removed as the scan moves from the tail toward the head.
 * Example: [0-2],[2-4] plus 2-5 removes [2-4] because it shares the start, then inserts after
 * [0-2], giving [0-2],[2-5].
 */
package unnamed;

import java.util.LinkedList;

public class OverlapCollector implements TokenCollector {
    private LinkedList<SegToken> result = new LinkedList<SegToken>();

    @Override
    public void collect(String word, int offset, int length) {
        int start = CjkCharUtils.skipLeadingSeparators(word, offset, length);
        int end = CjkCharUtils.trimTrailingSeparators(word, offset, length);
        if (start >= end) {
            return;
        }
        String innerWord = CjkCharUtils.substringWithoutCommas(word, start - offset,
                end - offset);
        SegToken newResult = createToken(innerWord, start, end);
        if (result.isEmpty()) {
            result.addLast(newResult);
            return;
        }
        int iterIndex = result.size() - 1;
        for (; iterIndex >= 0; --iterIndex) {
            SegToken lResult = result.get(iterIndex);
            int lStart = lResult.startOffset();
            int lEnd = lResult.endOffset();
            if (start >= lStart && end <= lEnd) {
                return;
            }
            if (start > lStart && start < lEnd) {
                return;
            }
            if (start > lStart) {
                result.add(iterIndex + 1, newResult);
                return;
            }
            // The new token starts earlier but ends before this one ends, so this token is kept
            // and the scan goes on.
            if (start != lStart && end < lEnd) {
                continue;
            }
            // Either same start with a longer new token or a span the new token fully covers, so
            // the stored token gives way.
            result.remove(iterIndex);
        }
        result.add(0, newResult);
    }

    @Override
    public void fillGaps(CharScanner charSegment, int loopIndex) {
    }

    @Override
    public LinkedList<SegToken> getTokens() {
        return result;
    }

    private SegToken createToken(String word, int start, int end) {
        SegToken token = new SegToken();
        token.setText(word);
        token.setOffset(start, end);
        return token;
    }
}
