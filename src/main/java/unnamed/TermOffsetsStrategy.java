/*
 * Gives the unified highlighter one offsets enum per query term that occurs in the target
 * document. Terms are looked up in the field's terms index and their postings are advanced to that
 * document. Each enum then reports only the term's first occurrence.
 */
package unnamed;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.uhighlight.OffsetsEnum;
import org.apache.lucene.search.uhighlight.PostingsOffsetStrategy;
import org.apache.lucene.search.uhighlight.UHComponents;
import org.apache.lucene.util.BytesRef;

public class TermOffsetsStrategy extends PostingsOffsetStrategy {

    public TermOffsetsStrategy(UHComponents components) {
        super(components);
    }

    @Override
    protected void createOffsetsEnumsForTerms(BytesRef[] sourceTerms, Terms termsIndex, int doc, List<OffsetsEnum> results) throws IOException {
        TermsEnum termsEnum = termsIndex.iterator();
        for (BytesRef term : sourceTerms) {
            // Terms absent from this segment's field are skipped.
            if (termsEnum.seekExact(term)) {
                PostingsEnum postings = termsEnum.postings(null, PostingsEnum.OFFSETS);
                // Null postings when offsets are requested means the field has no stored offsets,
                // which aborts highlighting with an exception.
                if (postings == null) {
                    throw new IllegalArgumentException("field '" + getField() + "' was indexed without offsets, cannot highlight");
                }
                // advance lands exactly on doc only if the term occurs there; otherwise the term
                // is left out.
                if (doc == postings.advance(doc)) {
                    results.add(new TermOffsetsEnum(term, postings));
                }
            }
        }
    }

    public static class TermOffsetsEnum extends OffsetsEnum {

        private final PostingsEnum postings;
        private int remainingPositions = -1;
        private final int frequency;
        private final BytesRef term;

        public TermOffsetsEnum(BytesRef term, PostingsEnum postings) throws IOException {
            this.term = Objects.requireNonNull(term);
            this.postings = Objects.requireNonNull(postings);
            // only a single position is reported per term
            frequency = 1;
            remainingPositions = 1;
        }

        @Override
        public boolean nextPosition() throws IOException {
            // The first call moves the postings to the term's first position and later calls
            // return false. So the offsets always describe that first occurrence.
            if (remainingPositions > 0) {
                --remainingPositions;
                postings.nextPosition(); // ignore result
                return true;
            } else {
                return false;
            }
        }

        @Override
        public BytesRef getTerm() throws IOException {
            return term;
        }

        @Override
        public int startOffset() throws IOException {
            // Valid only after nextPosition has returned true.
            return postings.startOffset();
        }

        @Override
        public int endOffset() throws IOException {
            return postings.endOffset();
        }

        @Override
        public int freq() throws IOException {
            return frequency;
        }

    }
}
