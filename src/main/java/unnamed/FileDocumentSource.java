/*
 * Builds the query, field weights, grouping and ordering for the file index. The query is a
 * phrase-with-slop match over both name fields and the content, limited to documents tagged with
 * the current user or with the tag of user id -1. Results are sorted in descending order by a long
 * field chosen per package.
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
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;

/**
 * Searcher of the "file" index: name, base name and content, the current user's files and the
 * files of all users, newest first.
 */
public class FileDocumentSource extends AbstractIndexSearch {
    private static final String[] SEARCH_FIELDS = new String[]{"suggest_text_1", "filename", "content"};

    @Override
    protected BooleanQuery buildQuery(String[] queryFields, Analyzer analyzer, Map<String, Float> boosts, String str) {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        try {
            // The fixed SEARCH_FIELDS are used in place of the queryFields argument.
            MultiFieldQueryBuilder parser = new MultiFieldQueryBuilder(SEARCH_FIELDS, analyzer, boosts);
            builder.add(parser.buildSlopQuery(str), BooleanClause.Occur.MUST);
            BooleanQuery.Builder userBuilder = new BooleanQuery.Builder();
            userBuilder.add(new TermQuery(new Term("userId", UserUtils.getUserTag(UserUtils.getCurrentUserId()))),
                    BooleanClause.Occur.SHOULD);
            // Both user clauses are SHOULD inside one MUST group, so a document needs at least one
            // of the two tags.
            userBuilder.add(new TermQuery(new Term("userId", UserUtils.getUserTag(-1))), BooleanClause.Occur.SHOULD);
            builder.add(userBuilder.build(), BooleanClause.Occur.MUST);
        } catch (Exception e) {
            // On a failure, the clauses added so far are still built and returned.
            DSLog.et("FileIndexSearchManagerService", "buildQuery has exception, errMsg: %s", e.getMessage());
        }
        return builder.build();
    }

    @Override
    protected Map<String, Float> getFieldBoosts() {
        Map<String, Float> boosts = new HashMap<>();
        // A match in either name field weighs 100 times one in the content, so files named after
        // the query outrank files that only mention it.
        boosts.put("suggest_text_1", 100.0f);
        boosts.put("filename", 100.0f);
        boosts.put("content", 1.0f);
        return boosts;
    }

    @Override
    protected ArrayList<Document> groupSearch(String pkg, String str, String[] queryFields,
                                              List<Attributes> attributes) {
        // Like buildQuery, this searches SEARCH_FIELDS whatever fields are given, and it ignores
        // the attributes.
        return executeGroupSearch(pkg, str, SEARCH_FIELDS, "content", "content");
    }

    @Override
    protected Sort getSort(String pkg) {
        // The true flag reverses the natural order, so the largest values of the sort field come
        // first.
        return new Sort(new SortField(getSortFieldName(pkg), SortField.Type.LONG, true));
    }
}
