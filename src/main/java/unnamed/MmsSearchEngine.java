/*
 * Supplies the message-index hooks of AbstractIndexSearch: the query, the field weights, the
 * grouping call and the sort order. buildQuery matches the text loosely against suggest_text_1 and
 * suggest_text_3, and also as an exact phrase on address when the text is only digits. Results are
 * ordered by a long field, newest or largest first.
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
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

/**
 * Mms index searcher
 */
public class MmsSearchEngine extends AbstractIndexSearch {
    @Override
    protected BooleanQuery buildQuery(String[] fields, Analyzer analyzer, Map<String, Float> boosts, String queryText) {
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        try {
            BooleanQuery.Builder addressQueryBuilder = new BooleanQuery.Builder();

            // Spaces are removed only for the digit test and the address phrase, so "138 00" is
            // treated as the number "13800"; the slop query below still gets the original text.
            String str = queryText.replaceAll(" ", "");
            // The pattern needs at least one digit, so an empty or all-space query never adds the
            // address clause.
            if (str.matches("[0-9]+")) {
                // digits only: also match the address
                addressQueryBuilder.add(new QueryParser("address", analyzer)
                        .createPhraseQuery("address", str), BooleanClause.Occur.SHOULD);
            }

            String[] mmsFieldsToQuery = new String[] {
                "suggest_text_1", "suggest_text_3"
            };
            MultiFieldQueryBuilder multiFieldQueryBuilder = new MultiFieldQueryBuilder(mmsFieldsToQuery, analyzer, boosts);
            // Weights come from the boosts map: suggest_text_1 (100) is wrapped in a BoostQuery,
            // while suggest_text_3 (1.0) is added plain.
            addressQueryBuilder.add(multiFieldQueryBuilder.buildSlopQuery(queryText), BooleanClause.Occur.SHOULD);

            // The inner group holds only SHOULD clauses, so at least one of them must match for a
            // document to be returned.
            finalQuery.add(addressQueryBuilder.build(), BooleanClause.Occur.MUST);
        } catch (Exception e) {
            // On any failure the builder may still be empty, and an empty BooleanQuery matches no
            // documents.
            DSLog.et("MmsIndexSearchManagerService", "IndexSearchEngine, searchMms has ParseException, errMsg: %s",
                    e.getMessage());
        }
        return finalQuery.build();
    }

    @Override
    protected Map<String, Float> getFieldBoosts() {
        Map<String, Float> boosts = new HashMap<>();
        boosts.put("suggest_text_1", 100.0f);
        boosts.put("suggest_text_3", 1.0f);
        boosts.put("address", 100.0f);
        boosts.put("title", 1.0f);
        return boosts;
    }

    @Override
    protected ArrayList<Document> groupSearch(String calledPkg, String queryText,
            String[] queryFields, List<Attributes> allAttributes) {
        // Groups on suggest_text_3 with "content" as the second name, and ignores the passed
        // attributes.
        return executeGroupSearch(calledPkg, queryText, queryFields,
                "suggest_text_3", "content");
    }

    @Override
    protected Sort getSort(String queryText) {
        // The true flag reverses the order, so the largest long values come first.
        return new Sort(new SortField(getSortFieldName(queryText),
                SortField.Type.LONG, true));
    }
}
