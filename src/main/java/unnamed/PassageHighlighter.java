/*
 * Builds highlight passages for one field by walking match offsets in order and growing a passage
 * around each new match with the break iterator. Each match is recorded on the current passage.
 * pushPassage offers finished passages to a queue until it holds maxPassages, then resets and
 * reuses the passage object instead. The loop stops once the queue is full or a match starts past
 * the content. The kept passages are returned sorted by start offset.
 */
package unnamed;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.apache.lucene.search.uhighlight.FieldHighlighter;
import org.apache.lucene.search.uhighlight.FieldOffsetStrategy;
import org.apache.lucene.search.uhighlight.OffsetsEnum;
import org.apache.lucene.search.uhighlight.Passage;
import org.apache.lucene.search.uhighlight.PassageFormatter;
import org.apache.lucene.search.uhighlight.PassageScorer;
import org.apache.lucene.util.BytesRef;

public class PassageHighlighter extends FieldHighlighter {
    public PassageHighlighter(String field, FieldOffsetStrategy fieldOffsetStrategy, BreakIterator breakIterator,
            PassageScorer passageScorer, int maxPassages, int maxNoHighlightPassages,
            PassageFormatter passageFormatter) {
        super(field, fieldOffsetStrategy, breakIterator, passageScorer, maxPassages, maxNoHighlightPassages,
                passageFormatter);
    }

    @Override
    protected Passage[] highlightOffsetsEnums(OffsetsEnum offsetsEnums) throws IOException {
        int contentLength = this.breakIterator.getText().getEndIndex();
        // With no match positions at all, no passage is built.
        if (!offsetsEnums.nextPosition()) {
            return new Passage[0];
        }

        // Orders by lower score first, then by earlier start, with the initial capacity capped at
        // 64. pushPassage never polls, so this order does not decide which passages are kept.
        PriorityQueue<Passage> passageQueue = new PriorityQueue<>(Math.min(64, this.maxPassages + 1),
                (left, right) -> {
                    if (left.getScore() < right.getScore()) {
                        return -1;
                    } else if (left.getScore() > right.getScore()) {
                        return 1;
                    } else {
                        return left.getStartOffset() - right.getStartOffset();
                    }
                });
        Passage currentPassage = new Passage();
        // Each new passage starts no earlier than this value, so passages never overlap.
        int lastPassageEnd = 0;
        do {
            int startOffset = offsetsEnums.startOffset();
            if (startOffset == -1) {
                throw new IllegalArgumentException(
                        "field '" + this.field + "' was indexed without offsets, cannot highlight");
            }

            int endOffset = offsetsEnums.endOffset();
            // skip matches that straddle the end of the content
            if (startOffset < contentLength && endOffset > contentLength) {
                // Inside the do-while, continue jumps to the nextPosition check, so the straddling
                // match is dropped.
                continue;
            }

            // A fresh passage has start -1, so the first match always opens a passage. Later
            // matches that fall inside the current passage only add to it.
            if (startOffset >= currentPassage.getEndOffset()) {
                currentPassage = this.pushPassage(passageQueue, currentPassage);
                if (passageQueue.size() == this.maxPassages) {
                    break;
                }

                if (startOffset >= contentLength) {
                    break;
                }

                // For example, a match at 10..20 gives tempPoint 15. If preceding(15) is 0 and
                // lastPassageEnd is 5, the start becomes 5. If following(15) is 40 and
                // contentLength is 100, the end becomes 40. The clamps keep the whole match inside
                // the passage.
                int tempPoint = (endOffset - startOffset) / 2 + startOffset;
                int newPosition = Math.max(startOffset + 1, tempPoint);
                currentPassage.setStartOffset(Math.min(startOffset,
                        Math.max(this.breakIterator.preceding(newPosition), lastPassageEnd)));
                newPosition = Math.min(endOffset - 1, tempPoint);
                lastPassageEnd = Math.max(endOffset,
                        Math.min(this.breakIterator.following(newPosition), contentLength));
                currentPassage.setEndOffset(lastPassageEnd);
            }

            BytesRef term = offsetsEnums.getTerm();
            assert term != null;
            currentPassage.addMatch(startOffset, endOffset, term, offsetsEnums.freq());
        } while (offsetsEnums.nextPosition());

        // Flushes the last passage. If the loop broke on a full queue, this is an unused passage
        // with start -1, which is returned unchanged.
        this.pushPassage(passageQueue, currentPassage);
        Passage[] resultPassages = new Passage[passageQueue.size()];
        passageQueue.toArray(resultPassages);
        // The caller receives passages in text order.
        Arrays.sort(resultPassages, Comparator.comparingInt(Passage::getStartOffset));
        return resultPassages;
    }

    private Passage pushPassage(PriorityQueue<Passage> passageQueue, Passage passage) {
        // An unused passage is handed back to be filled.
        if (passage.getStartOffset() == -1) {
            return passage;
        } else {
            if (passageQueue.size() >= this.maxPassages) {
                // With the queue full, the passage's matches are discarded and the same object is
                // reused.
                passage.reset();
            } else {
                passageQueue.offer(passage);
                passage = new Passage();
            }

            return passage;
        }
    }
}
