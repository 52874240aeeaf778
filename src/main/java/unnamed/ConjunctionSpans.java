/*
 * Combines two or more sub-spans into spans that match every document containing all of them,
 * without checking their distance. A conjunction over the sub-spans drives document iteration. On
 * each document reached, PositionAligner moves each sub-span to its first start position not
 * already taken by an earlier one. matches2 always accepts after aligning, and collect then reads
 * the aligned sub-spans.
 */
package unnamed;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.search.ConjunctionDISI;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.search.spans.SpanCollector;
import org.apache.lucene.search.spans.Spans;

public class ConjunctionSpans extends Spans {

    final Spans[] subSpans;

    final DocIdSetIterator conjunction;


    /**
     * Fewer than two sub-spans are rejected; the array keeps list order, which both collect and
     * the aligner follow.
     */
    ConjunctionSpans(List<Spans> subSpanList) {
        if (subSpanList.size() < 2) {
            throw new IllegalArgumentException("Less than 2 subSpans.size():" + subSpanList.size());
        }
        this.subSpans = subSpanList.toArray(new Spans[0]);
        this.conjunction = ConjunctionDISI.intersectSpans(subSpanList);


        this.positionAligner = new PositionAligner();
    }

    @Override
    public void collect(SpanCollector collector) throws IOException {
        for (Spans span : subSpans) {
            span.collect(collector);
        }
    }

    @Override
    public int startPosition() {
        return 0;
    }

    @Override
    public int endPosition() {
        return 0;
    }

    @Override
    public int width() {
        return 0;
    }

    @Override
    public float positionsCost() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int docID() {
        return conjunction.docID();
    }

    @Override
    public int nextDoc() throws IOException {
        int doc = conjunction.nextDoc();
        if (doc != NO_MORE_DOCS) {
            // The conjunction only positions the document; nextMatch then aligns positions on it.
            return nextMatch();
        }
        return NO_MORE_DOCS;
    }

    @Override
    public int advance(int target) throws IOException {
        int doc = conjunction.advance(target);
        if (doc != NO_MORE_DOCS) {
            return nextMatch();
        }
        return NO_MORE_DOCS;
    }

    /**
     * Since matches2 always returns true, this returns the conjunction's current document without
     * moving further.
     */
    int nextMatch() throws IOException {
        for (; ; ) {
            if (matches2()) {
                return docID();
            }
            if (conjunction.nextDoc() == NO_MORE_DOCS) {
                return NO_MORE_DOCS;
            }
        }
    }

    @Override
    public int nextStartPosition() throws IOException {
        return 0;
    }


    boolean matches2() throws IOException {
        positionAligner.align();
        return true;
    }


    @Override
    public TwoPhaseIterator asTwoPhaseIterator() {
        // Sums each sub-span's two-phase match cost, or its positions cost when it has no
        // two-phase form; candidate documents are verified through matches2.
        float totalMatchCost = 0;
        // Compute the matchCost as the total matchCost/positionsCost of the sub-clauses.
        for (Spans spans : subSpans) {
            TwoPhaseIterator subIterator = spans.asTwoPhaseIterator();
            totalMatchCost += subIterator != null ? subIterator.matchCost() : spans.positionsCost();
        }
        final float matchCost = totalMatchCost;

        return new TwoPhaseIterator(conjunction) {
            @Override
            public boolean matches() throws IOException {
                return matches2();
            }

            @Override
            public float matchCost() {
                return matchCost;
            }
        };
    }

    @Override
    public long cost() {
        return conjunction.cost();
    }


    private final PositionAligner positionAligner;

    private class PositionAligner {
        private final Set<Integer> positions = new TreeSet<>();

        /**
         * Expects every sub-span to be unpositioned on the current document, as the asserts check.
         * If the first starts at 3 and the second also at 3, the second advances, say to 5, giving
         * {3, 5}. If a sub-span runs out of positions, alignment stops and later sub-spans are
         * left unpositioned.
         */
        void align() throws IOException {
            positions.clear();
            for (Spans spans : subSpans) {
                assert spans.startPosition() == -1;
                spans.nextStartPosition();
                assert spans.startPosition() != NO_MORE_POSITIONS;

                // advance until this span starts at a position not yet taken
                while (!positions.add(spans.startPosition())) {
                    spans.nextStartPosition();
                    if (spans.startPosition() == NO_MORE_POSITIONS) {
                        return;
                    }
                }
            }

        }
    }
}
