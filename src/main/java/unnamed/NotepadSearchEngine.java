/*
 * Supplies the notepad-index hooks of AbstractIndexSearch: the query, the field weights, the
 * grouping fields and the sort. The query needs a text match, a visible flag of "1" and a userId
 * term for the current user. The text can match through slop phrase queries on three fields, a
 * rerun with dots treated as spaces, a substring wildcard on suggest_text_4, or a prefix wildcard
 * on attachment_details.
 */
package unnamed;

import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Searcher of Notepad infos
 */
public class NotepadSearchEngine extends AbstractIndexSearch {
    @Override
    protected BooleanQuery buildQuery(String[] fields, Analyzer analyzer, Map<String, Float> boosts, String queryText) {
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        try {
            // Only suggest_text_1 carries a weight other than 1.0 among these fields, so it is the
            // only one wrapped in a BoostQuery.
            MultiFieldQueryBuilder parser = new MultiFieldQueryBuilder(
                    new String[]{"suggest_text_1", "suggest_text_2", "attachment_details"}, analyzer, boosts);
            BooleanQuery parseQuery = parser.buildSlopQuery(queryText);
            BooleanQuery.Builder contentQueryBuilder = new BooleanQuery.Builder();
            contentQueryBuilder.add(parseQuery, BooleanClause.Occur.SHOULD);

            // also search with dots replaced by spaces, e.g. "word1.word2"
            if (queryText.contains(".")) {
                // buildSlopFieldQuery splits only on spaces, so the dotted form becomes separate
                // parts that must each match, instead of a single token.
                BooleanQuery parseEveryWordQuery = parser.buildSlopQuery(queryText.replaceAll("\\.", " "));
                contentQueryBuilder.add(parseEveryWordQuery, BooleanClause.Occur.SHOULD);
            }

            // substring match on suggest_text_4, prefix match on attachments
            Term wildcardQueryTerm = new Term("suggest_text_4", "*" + queryText + "*");
            // The raw query text is used as the term, without analysis, so * or ? typed by the
            // user also act as wildcards.
            WildcardQuery wildcardQuery = new WildcardQuery(wildcardQueryTerm);
            contentQueryBuilder.add(wildcardQuery, BooleanClause.Occur.SHOULD);
            Term wildcardQueryAppTerm = new Term("attachment_details", queryText + "*");
            WildcardQuery appWildcardQuery = new WildcardQuery(wildcardQueryAppTerm);
            contentQueryBuilder.add(appWildcardQuery, BooleanClause.Occur.SHOULD);

            // The text alternatives are SHOULD clauses inside one required group, so at least one
            // must match.
            finalQuery.add(contentQueryBuilder.build(), BooleanClause.Occur.MUST);
            finalQuery.add(new TermQuery(new Term("visible", "1")), BooleanClause.Occur.MUST);
            int userId = UserUtils.getCurrentUserId();
            // For example, user id 10 gives the term "user10", so only documents indexed for the
            // current user match.
            TermQuery allowedUserId = new TermQuery(new Term("userId", "user" + userId));
            // The clause is still required; the 0.5 weight only halves its share of the score.
            BoostQuery userIdBoostQuery = new BoostQuery(allowedUserId, 0.5f);
            finalQuery.add(userIdBoostQuery, BooleanClause.Occur.MUST);
        } catch (Exception e) {
            // If a step fails, the clauses added before it are kept, so the query may lack the
            // visibility or user filter.
            DSLog.et("NotepadIndexSearchManagerService", "buildQuery ParseException, errMsg: %s", e.getMessage());
        }
        return finalQuery.build();
    }

    @Override
    protected Map<String, Float> getFieldBoosts() {
        Map<String, Float> boosts = new HashMap<>();
        boosts.put("suggest_text_1", 100.0f);
        boosts.put("suggest_text_2", 1.0f);
        boosts.put("suggest_text_4", 100.0f);
        boosts.put("attachment_details", 1.0f);
        return boosts;
    }

    @Override
    protected ArrayList<Document> groupSearch(String calledPkg, String queryText,
            String[] queryFields, List<Attributes> allAttributes) {
        // Searches four fields, ignores the passed fields and attributes, and passes
        // suggest_text_2 for both field-name arguments.
        return executeGroupSearch(
                calledPkg, queryText,
                new String[]{"suggest_text_1",
                        "suggest_text_2",
                        "suggest_text_4",
                        "attachment_details"},
                "suggest_text_2", "suggest_text_2");
    }

    @Override
    protected Sort getSort(String queryText) {
        // Sorts on a long field in descending order.
        return new Sort(new SortField(getSortFieldName(queryText),
                SortField.Type.LONG, true));
    }
}
