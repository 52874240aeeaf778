package unnamed;

import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.uhighlight.DefaultPassageFormatter;
import org.apache.lucene.search.uhighlight.FieldHighlighter;
import org.apache.lucene.search.uhighlight.FieldOffsetStrategy;
import org.apache.lucene.search.uhighlight.UHComponents;
import org.apache.lucene.search.uhighlight.UnifiedHighlighter;

/**
 * Summaries of a bank's documents: matches wrapped in em tags, passages built by
 * PassageHighlighter and scored by ExpOffsetPassageScorer, offsets read term by term from the
 * postings where the index holds them.
 */
public class SummaryHighlighter extends UnifiedHighlighter {
    /**
     * The analyzer is the bank's, chosen by the caller; the bank itself changes nothing here.
     */
    public SummaryHighlighter(IndexSearcher indexSearcher, Analyzer analyzer, String bank) {
        super(indexSearcher, analyzer);
        // The false turns off escaping of the text, so only the em tags are added around matches.
        setFormatter(new DefaultPassageFormatter("<em>", "</em>", "...", false));
    }

    @Override
    protected FieldHighlighter getFieldHighlighter(String field, Query query, Set<Term> allTerms, int maxPassages) {
        UHComponents components = getHighlightComponents(field, query, allTerms);
        OffsetSource offsetSource = getOptimizedOffsetSource(components);
        // Only offsets taken from the postings get the term-by-term strategy; every other offset
        // source keeps the highlighter's default strategy.
        FieldOffsetStrategy strategy = offsetSource == OffsetSource.POSTINGS
                ? new TermOffsetsStrategy(components) : getOffsetStrategy(offsetSource, components);
        // The scorer replaces the default passage scoring; the passage limits and the formatter
        // still come from the highlighter's per-field settings.
        return new PassageHighlighter(field, strategy, getBreakIterator(field), new ExpOffsetPassageScorer(),
                maxPassages, getMaxNoHighlightPassages(field), getFormatter(field));
    }
}
