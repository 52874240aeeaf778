/*
 * Searches a shared index that can hold documents from many packages. groupSearch builds a
 * per-field query and returns the top-scored hits, each with an added score field. It uses the
 * inherited indexSearcher, which must already be open. openSearcher and searchByPackage each open
 * the package's directory, reader and searcher themselves. Both list every document whose
 * contentType is content or application, searchByPackage with an optional package filter and a
 * limit, and both close those resources on every path. maxDocNumFor reads a per-package cap from a
 * "pkg:num,pkg:num" setting.
 */
package unnamed;

import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * Search documents
 */
public class PublicSearchEngine extends AbstractIndexSearch {
    private int resultSize;

    public PublicSearchEngine() {
        // Read once per instance; this caps how many hits groupSearch returns.
        resultSize = ConfigCenter.loadConfigs().getInt("search.result.size", 10);
    }

    public ArrayList<Document> searchDocuments(String calledPkg, String queryText, String[] queryFields, List<Attributes> allAttributes) {
        return executeSearch(calledPkg, queryText, queryFields, allAttributes);
    }

    private boolean hasAnalyzedField(String customField, List<Attributes> allAttributes) {
        // With no attribute information, every field is treated as analyzed.
        if (allAttributes == null || allAttributes.isEmpty()) {
            return true;
        }
        for (Attributes att : allAttributes) {
            if (att == null) {
                continue;
            }
            final String indexFieldName = att.getIndexFieldName();
            // A field counts as analyzed only if an attribute with exactly that index name has the
            // status "analyzed"; a field with no matching attribute counts as not analyzed.
            if (!TextUtils.isEmpty(indexFieldName) && indexFieldName.equals(customField)
                    && "analyzed".equals(att.getIndexStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null if parsing fails on the attribute path; groupSearch checks for this.
     */
    private Query buildFieldQuery(String queryText, String[] queryFields, List<Attributes> allAttributes) {
        Query query = null;
        Analyzer analyzer = AnalyzerConfig.createPrimaryAnalyzer();
        try {
            if (allAttributes == null || allAttributes.isEmpty()) {
                MultiFieldQueryBuilder parser = new MultiFieldQueryBuilder(queryFields, analyzer, null);
                // Without attributes, each field needs all analyzed terms (phrase with unlimited
                // slop), and a match in any field counts; no weights apply.
                query = parser.buildAndQuery(queryText);
            } else {
                // Construct a query expression for each field and add it to the BooleanQuery
                BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
                for (String field : queryFields) {
                    if (TextUtils.isEmpty(field)) {
                        continue;
                    }
                    if (!hasAnalyzedField(field, allAttributes)) {
                        // The whole query text becomes one exact term, so "Blue Car" matches only
                        // a field indexed with exactly "Blue Car".
                        TermQuery termQuery = new TermQuery(new Term(field, queryText));
                        finalQuery.add(termQuery, BooleanClause.Occur.SHOULD);
                    } else {
                        QueryParser parser = new QueryParser(field, analyzer);
                        // AND means every parsed term must appear in this field, while the field
                        // clauses themselves remain SHOULD.
                        parser.setDefaultOperator(QueryParser.Operator.AND);
                        finalQuery.add(parser.parse(queryText), BooleanClause.Occur.SHOULD);
                    }
                }
                query = finalQuery.build();
            }
        } catch (ParseException e) {
            DSLog.et("PublicIndexSearchManagerService", "search has ParseException, errMsg: %s", e.getMessage());
        }
        return query;
    }

    @Override
    protected ArrayList<Document> groupSearch(String calledPkg, String queryText, String[] queryFields, List<Attributes> allAttributes) {
        ArrayList<Document> docs = new ArrayList<>();
        try {
            final Query query = buildFieldQuery(queryText, queryFields, allAttributes);
            if (query == null) {
                // A null result here, unlike an empty list, tells the caller that the query could
                // not be built.
                return null;
            }
            // Takes at most resultSize hits, in relevance order.
            ScoreDoc[] hits = indexSearcher.search(query, resultSize).scoreDocs;
            for (ScoreDoc hit : hits) {
                Document doc = indexSearcher.doc(hit.doc);
                // The hit score is attached to the loaded document so it travels with the result.
                doc.add(new FloatPoint("score", hit.score));
                docs.add(doc);
            }
        } catch (CorruptIndexException e) {
            DSLog.et("PublicIndexSearchManagerService", "search has CorruptIndexException, errMsg: %s", e.getMessage());
        } catch (LockObtainFailedException e) {
            DSLog.et("PublicIndexSearchManagerService", "search has LockObtainFailedException, errMsg: %s", e.getMessage());
        } catch (IOException e) {
            DSLog.et("PublicIndexSearchManagerService", "search has IOException, errMsg: %s", e.getMessage());
        }
        return docs;
    }

    @Override
    protected BooleanQuery buildQuery(String[] fields, Analyzer analyzer, Map<String, Float> boosts, String queryText) {
        // Returns null; groupSearch in this class builds its own query through buildFieldQuery.
        return null;
    }

    @Override
    protected Map<String, Float> getFieldBoosts() {
        return null;
    }

    @Override
    protected Sort getSort(String queryText) {
        return null;
    }

    public List<IndexData> openSearcher(
            String calledPkg){
        List<IndexData> indexDataList = new ArrayList<>();
        try {
            if (!openDirectory(calledPkg)) {
                return indexDataList;
            }
            indexReader = DirectoryReader.open(directory);
            indexSearcher = new IndexSearcher(indexReader);
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            TermQuery content = new TermQuery(new Term("contentType", "content"));
            TermQuery application = new TermQuery(new Term("contentType", "application"));
            builder.add(content, BooleanClause.Occur.SHOULD);
            builder.add(application, BooleanClause.Occur.SHOULD);
            BooleanQuery bq = builder.build();

            // The count runs first because Lucene rejects a hit count of zero, and a count of zero
            // returns early.
            int total = indexSearcher.count(bq);
            if (total == 0) {
                return indexDataList;
            }
            // Asking for exactly total hits fetches every matching document in one pass.
            ScoreDoc[] hits = indexSearcher.search(bq, total).scoreDocs;
            for (ScoreDoc scoreDoc : hits) {
                Document doc = indexSearcher.doc(scoreDoc.doc);
                indexDataList.add(IndexDataMapper.toIndexData(doc));
            }
        } catch (RuntimeException | IOException e) {
            DSLog.et("PublicIndexSearchManagerService", "searchContentBy pkgName has RuntimeException, errMsg: %s", e.getMessage());
        } finally {
            // Runs on every exit, including the early returns, so the reader opened above is
            // always released.
            closeResources();
        }
        return indexDataList;
    }

    public List<IndexData> searchByPackage(String calledPkg, int limit, String pkgName) {
        List<IndexData> indexDataList = new ArrayList<>();
        try {
            if (!openDirectory(calledPkg)) {
                return indexDataList;
            }
            indexReader = DirectoryReader.open(directory);
            indexSearcher = new IndexSearcher(indexReader);
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            TermQuery content = new TermQuery(new Term("contentType", "content"));
            TermQuery application = new TermQuery(new Term("contentType", "application"));
            builder.add(content, BooleanClause.Occur.SHOULD);
            // search both content and application info
            builder.add(application, BooleanClause.Occur.SHOULD);
            // With a MUST clause present, SHOULD clauses become optional; setting the minimum to 1
            // keeps the content-or-application filter in force alongside the package match.
            if (calledPkg.equals("thirdDonationApp")) {
                TermQuery term = new TermQuery(new Term("pkgName", pkgName));
                builder.add(term, BooleanClause.Occur.MUST);
                builder.setMinimumNumberShouldMatch(1);
            }

            // The false flag gives ascending order, so documents with the earliest expiration
            // timestamp come first, up to limit of them.
            Sort sort = new Sort(new SortField("expirationDateTimeStamp", SortField.Type.LONG, false));
            BooleanQuery bq = builder.build();
            ScoreDoc[] hits = indexSearcher.search(bq, limit, sort).scoreDocs;
            for (ScoreDoc scoreDoc : hits) {
                Document doc = indexSearcher.doc(scoreDoc.doc);
                indexDataList.add(IndexDataMapper.toIndexData(doc));
            }
        } catch (RuntimeException | IOException e) {
            DSLog.et("PublicIndexSearchManagerService", "searchContentBy pkgName has RuntimeException, errMsg: %s", e.getMessage());
        } finally {
            closeResources();
        }
        return indexDataList;
    }

    public static int maxDocNumFor(String pkg, int docType) {
        // Expected format is "pkg:num,pkg:num"; for example "a:100,b:50" gives 50 for pkg "b".
        String pkgDocNum = FileUtils3.getMaxDonationNumForPkg(docType);
        // no per-package config, return default
        if ("".equals(pkgDocNum)) {
            return 2000;
        }
        String[] pkgDocNumString = pkgDocNum.split(",");
        for (String pkgNum : pkgDocNumString) {
            String[] pkgAndDocNum = pkgNum.split(":");
            if (pkgAndDocNum.length != 2) {
                // Entries that do not split into exactly a name and a number, such as "a" or
                // "a:1:2", are skipped.
                continue;
            }

            // The first entry that matches and has a numeric count wins; a non-numeric count skips
            // the entry.
            if (NumberUtils.isNumeric(pkgAndDocNum[1]) && pkg.equals(pkgAndDocNum[0])) {
                DSLog.it("PublicIndexSearchManagerService", "maxDocNum for pkg: %s is %s:",
                         pkg, pkgAndDocNum[1]);
                return Integer.parseInt(pkgAndDocNum[1]);
            }
        }

        // Also returned when no entry matches the package.
        return 2000;
    }
}
