/*
 * A span-near query whose weight builds one sub-weight per clause. It collects term states only
 * when scores are needed. Its scorer replaces unordered near spans with ConjunctionSpans, so an
 * unordered match needs only all clauses in the document. Ordered spans are scored as returned.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermStates;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LeafSimScorer;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.spans.NearSpansUnordered;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanScorer;
import org.apache.lucene.search.spans.SpanWeight;
import org.apache.lucene.search.spans.Spans;

public class SpanNearScoringQuery extends SpanNearQuery {
    public SpanNearScoringQuery(SpanQuery[] clausesIn, int slop, boolean inOrder) {
        super(clausesIn, slop, inOrder);
    }

    @Override
    public SpanWeight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
        List<SpanWeight> subWeights = new ArrayList<>();
        for (SpanQuery subClause : clauses) {
            subWeights.add(subClause.createWeight(searcher, scoreMode, boost));
        }
        // Term states are gathered only when the score mode needs scores; otherwise null is
        // passed.
        return new SpanNearScoringWeight(subWeights, searcher, scoreMode.needsScores() ? getTermStates(subWeights) : null, boost);
    }


    public class SpanNearScoringWeight extends SpanNearWeight {
        public SpanNearScoringWeight(List<SpanWeight> subWeights, IndexSearcher searcher, Map<Term, TermStates> terms, float boost) throws IOException {
            super(subWeights, searcher, terms, boost);
        }

        @Override
        public SpanScorer scorer(LeafReaderContext context) throws IOException {
            // Null spans mean no match in this segment, so no scorer is built.
            Spans spans = getSpans(context, Postings.POSITIONS);
            if (spans == null) {
                return null;
            }

            LeafSimScorer docScorer = getSimScorer(context);

            Spans wrappedSpans = spans;
            // Only NearSpansUnordered is rewrapped, using its sub-spans; other span types fall
            // through unchanged.
            if (spans instanceof NearSpansUnordered) {
                wrappedSpans = new ConjunctionSpans(Arrays.asList(((NearSpansUnordered) spans).getSubSpans()));
                return new SpanScorer(this, wrappedSpans, docScorer);
            }
            return new SpanScorer(this, wrappedSpans, docScorer);
        }

    }
}
