/*
 * Uses Lucene's classic TF-IDF scoring unchanged, with no overrides of its own.
 */
package unnamed;

import org.apache.lucene.search.similarities.ClassicSimilarity;

public class IndexSimilarity extends ClassicSimilarity {
}
