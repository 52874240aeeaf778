/*
 * Keeps collected tokens ordered by start offset, preferring longer words over fragments. Scanning
 * from the tail, the first stored token that fits one of the branch conditions decides the
 * outcome: the new token replaces it, goes right after it, goes right before it, or is dropped as
 * already covered. Replacement happens in the three upcast cases marked in the code. If no branch
 * places the token, it goes to the head.
 */
package unnamed;

import java.util.LinkedList;

public class ScoredCollector implements TokenCollector {
    private LinkedList<SegToken> result = new LinkedList<SegToken>();

    @Override
    public void collect(String word, int offset, int length) {
        int start = CjkCharUtils.skipLeadingSeparators(word, offset, length);
        int end = CjkCharUtils.trimTrailingSeparators(word, offset, length);
        if (start >= end) {
            return;
        }
        String tempWord = CjkCharUtils.substringWithoutCommas(word, start - offset,
                end - offset);
        SegToken newToken = new SegToken();
        newToken.setText(tempWord);
        newToken.setOffset(start, end);
        if (result.isEmpty()) {
            result.addLast(newToken);
            return;
        }
        for (int loopStart = result.size() - 1; loopStart >= 0; loopStart--) {
            SegToken listToken = result.get(loopStart);
            // The stored token starts no later and ends earlier than the new one. Example: ["a"
            // 0-1] plus 0-3 is a single char with the same start, so 0-3 replaces it.
            if (listToken.startOffset() <= start && listToken.endOffset() < end) {
                if (listToken.getText().length() == 1 && listToken.startOffset() == start) {
                    // listSeg.wordLen == 1 && listSeg.start == start : short-word upcast
                    result.remove(loopStart);
                    result.add(loopStart, newToken);
                    return;
                }
                if (loopStart >= 1) {
                    SegToken preListSeg = result.get(loopStart - 1);
                    if (listToken.startOffset() == (preListSeg.endOffset() - 1)
                            && listToken.endOffset() == (start + 1)) {
                        // listSeg.start = (pre.end - 1) && listSeg.end = (start + 1) :
                        // list-isolate-word upcast
                        result.remove(loopStart);
                        result.add(loopStart, newToken);
                        return;
                    }
                }
                // Otherwise the new, further-reaching token goes right after this one.
                result.add(loopStart + 1, newToken);
                return;
            } else if (listToken.startOffset() < start && listToken.endOffset() <= end) {
                if (loopStart >= 1) {
                    SegToken preListSeg = result.get(loopStart - 1);
                    if (listToken.startOffset() == preListSeg.startOffset()
                            && listToken.endOffset() == end) {
                        // listSeg.start == pre.start && listSeg.end == end : combine-word upcast
                        result.remove(loopStart);
                        result.add(loopStart, newToken);
                        return;
                    }
                }
                result.add(loopStart + 1, newToken);
                return;
            } else if (listToken.endOffset() <= start) {
                // neither contain each other
                result.add(loopStart + 1, newToken);
                return;
            } else if (listToken.startOffset() >= end) {
                if (loopStart - 1 >= 0 && start > result.get(loopStart - 1).startOffset()) {
                    result.add(loopStart, newToken);
                    return;
                }
            }
            if (listToken.startOffset() <= start && listToken.endOffset() >= end) {
                // already covered by an existing token
                return;
            }
        }
        result.add(0, newToken);
    }

    @Override
    public void fillGaps(CharScanner charSegment, int loopIndex) {
    }

    @Override
    public LinkedList<SegToken> getTokens() {
        return result;
    }
}
