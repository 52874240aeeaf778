/*
 * Works like BasicCollector for sorted, de-duplicated insertion, but into its own list, and adds
 * fillGaps. fillGaps rebuilds the tokens from loopIndex onward into a sequence with no overlaps.
 * Stored tokens are kept where they start at or after the running position, and each uncovered
 * position up to the furthest end gets a one-char token taken from the scanner. Tokens that start
 * before that position, and one-char CJK tokens, are dropped.
 */
package unnamed;

import java.util.LinkedList;

public class SingleCharFillCollector extends BasicCollector {
    /**
     * Hides BasicCollector's list; every method here works on this one.
     */
    private LinkedList<SegToken> result = new LinkedList<SegToken>();

    @Override
    public void collect(String word, int offset, int length) {
        super.addToken(result, word, offset, length);
    }

    @Override
    public LinkedList<SegToken> getTokens() {
        return result;
    }

    @Override
    public void fillGaps(CharScanner charSegment, int loopIndex) {
        // No tokens were added since loopIndex, so there is nothing to fill.
        if (loopIndex == result.size()) {
            return;
        }
        LinkedList<SegToken> singleCharToken = new LinkedList<SegToken>();
        int startOffset = 0;
        // The cursor starts at the first new token, or past the previous token's end if that end
        // is further on, so covered chars are not filled again.
        if (loopIndex == 0) {
            startOffset = result.get(loopIndex).startOffset();
        } else {
            startOffset = Math.max(result.get(loopIndex).startOffset(),
                    result.get(loopIndex - 1).endOffset());
        }
        // endOffset grows to the furthest end in the loop so that trailing positions are filled.
        int endOffset = result.getLast().endOffset();
        for (int i1 = loopIndex; i1 < result.size(); i1++) {
            SegToken seg = result.get(i1);
            if (endOffset <= seg.endOffset()) {
                endOffset = seg.endOffset();
            }
            if (seg.endOffset() - seg.startOffset() == 1
                    && CjkCharUtils.isCjkCharacter(seg.getText().charAt(0))) {
                // ignore single cjk char .
                continue;
            }
            // Example: [0-2],[1-3],[4-6] from index 0: [0-2] is kept and the cursor moves to 2;
            // [1-3] starts before 2 and is dropped; positions 2 and 3 are filled; [4-6] is kept.
            if (seg.startOffset() == startOffset) {
                startOffset = seg.endOffset();
                singleCharToken.add(seg);
            } else if (seg.startOffset() > startOffset) {
                // fill token ahead this
                while (startOffset < seg.startOffset()) {
                    // Subtracting the scanner's offset turns the absolute position into a buffer
                    // index.
                    String fillword = charSegment.substring(startOffset - charSegment.getOffset(),
                            1);
                    // The pre-increment moves the cursor and supplies the end offset in one step.
                    addSingleChar(singleCharToken, fillword, startOffset, ++startOffset);
                }
                singleCharToken.add(seg);
                startOffset = seg.endOffset();
            }
        }
        while (startOffset < endOffset) {
            String fillword = charSegment.substring(startOffset - charSegment.getOffset(), 1);
            addSingleChar(singleCharToken, fillword, startOffset, ++startOffset);
        }
        // Replaces the tail from loopIndex and leaves earlier tokens untouched.
        result.subList(loopIndex, result.size()).clear();
        result.addAll(loopIndex, singleCharToken);
    }

    @SuppressWarnings("unchecked")
    private void addSingleChar(LinkedList linkedList, String word, int startCharOffset,
            int endCharOffset) {
        SegToken seg = new SegToken();
        seg.setText(word);
        seg.setOffset(startCharOffset, endCharOffset);
        linkedList.add(seg);
    }
}
