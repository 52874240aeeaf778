/*
 * Scores highlight passages as e to the minus start offset, so earlier passages always rank
 * higher.
 */
package unnamed;

import org.apache.lucene.search.uhighlight.Passage;
import org.apache.lucene.search.uhighlight.PassageScorer;

public class ExpOffsetPassageScorer extends PassageScorer {
    ExpOffsetPassageScorer() {
    }

    @Override
    public float score(Passage passage, int contentLength) {
        return (float) (Math.exp(-passage.getStartOffset()));
    }
}
