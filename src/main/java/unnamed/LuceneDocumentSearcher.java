/*
 * Runs a per-package Lucene search that combines fuzzy text matching with pinyin forms of the
 * query. searchDocuments checks its arguments, opens the package's index into the directory field,
 * and escapes and screens the query. searchIndex then builds the query, collects up to resultSize
 * hits and closes both the reader and the directory. Each search therefore reopens the directory.
 * Hits must match the current user's id and, unless the business type is "-1", that business type.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class LuceneDocumentSearcher implements IntentDocumentSearcher {
    private Directory directory = null;

    /**
     * Upper limit on hits per search, read from the config key intent.search.result.size with 20
     * as the default.
     */
    private int resultSize =
            ConfigCenter.loadConfigs().getInt("intent.search.result.size", 20);

    /**
     * Returns false if the resolved index path is null, missing or reports length 0, or if opening
     * it throws. On success, directory holds the open FSDirectory.
     */
    private boolean openDirectory(String pkgName) {
        try {
            File file =
                    FileUtils3.ensureDirectory(
                            FileUtils3.getDataDir().getCanonicalPath(),
                            FileUtils3.getPackageIndexPath(pkgName));
            if (file == null || !file.exists() || file.length() == 0) {
                return false;
            }
            directory = FSDirectory.open(Paths.get(file.toURI()));
        } catch (RuntimeException | IOException e) {
            DSLog.et("IntentSearchManagerService", "openDir has Exception: %s.", e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public ArrayList<Document> searchDocuments(
            String pkgName, String query, String[] keyArr, String businessType) {
        // An empty package name or query ends the search with null before any index is touched.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(query)) {
            DSLog.et("IntentSearchManagerService", "search pkgName or query string is null, return.");
            return null;
        }

        if (!openDirectory(pkgName)) {
            closeDirectory();
            return null;
        }

        // The trimmed query is escaped so that Lucene query-syntax characters are matched
        // literally instead of being parsed as operators.
        String words = QueryParser.escape(query.trim());

        if (SearchUtils.containsSpecialScript(words)) {
            return null;
        }

        return searchIndex(words, keyArr, businessType);
    }

    private ArrayList<Document> searchIndex(String words, String[] keyArr, String businessType) {
        ArrayList<Document> queryDoc = new ArrayList<>();
        String myword = words.toLowerCase(Locale.ENGLISH);
        // Must have a definite business type value, otherwise do not send it to the search engine.
        ArrayList<String> businessTypeArray =
                new ArrayList<>(Arrays.asList("-1", "0", "1", "2"));
        IndexReader indexReader = null;
        try {
            // An unsupported business type returns an empty list, not null, unlike the argument
            // checks in searchDocuments.
            if (!businessTypeArray.contains(businessType)) {
                DSLog.et("IntentSearchManagerService", "unsupported businessType.");
                return queryDoc;
            }
            BooleanQuery bQuery = buildQuery(myword, keyArr, businessType);
            indexReader = DirectoryReader.open(directory);
            IndexSearcher searcher = new IndexSearcher(indexReader);
            ScoreDoc[] scoreDocs = searcher.search(bQuery, resultSize).scoreDocs;
            // Lucene returns hits ordered by score, so the list holds at most resultSize
            // documents, highest score first.
            for (ScoreDoc scoreDoc : scoreDocs) {
                queryDoc.add(searcher.doc(scoreDoc.doc));
            }
        } catch (IOException e) {
            // An IOException ends collection early, and any documents already added are still
            // returned.
            DSLog.et("IntentSearchManagerService", "search has IOException: no segments* file found.");
        } finally {
            if (indexReader != null) {
                try {
                    indexReader.close();
                } catch (IOException ioException) {
                    DSLog.et(
                            "IntentSearchManagerService",
                            "IndexReader close error: %s.",
                            ioException.getMessage());
                }
            }
            // Closes the directory opened by openDirectory, so each search releases its index
            // whether it succeeded or failed.
            closeDirectory();
        }

        return queryDoc;
    }

    private void closeDirectory() {
        if (directory != null) {
            try {
                directory.close();
            } catch (IOException e) {
                DSLog.et(
                        "IntentSearchManagerService",
                        "Directory close IOException: %s.",
                        e.getMessage());
            }
        }
    }

    /**
     * Builds the query (intent clauses) AND userId:user<id>, plus businessType:<type> when the
     * type is not "-1". The intent clauses are all optional: a fuzzy multi-field query on the
     * search token of the pinyin-converted word, boosted by 8; one fuzzy query for each full
     * pinyin reading; and, for each abbreviated pinyin, an exact term match on any field in
     * keyArr. A fuzzy clause whose build throws is logged and left out. For example, businessType
     * "1" adds a third required clause, while "-1" omits it and matches any type.
     */
    private BooleanQuery buildQuery(String myWord, String[] keyArr, String businessType) {
        DigitPinyinConverter converter = new DigitPinyinConverter();
        String getNumberPy = converter.toPinyin(myWord);
        String str = converter.toSearchToken(getNumberPy);
        String searchStr = QueryParser.escape(str);
        BooleanQuery.Builder bQueryBuilder = new BooleanQuery.Builder();
        MultiFieldQueryBuilder multiFieldQueryBuilder =
                new MultiFieldQueryBuilder(keyArr, AnalyzerConfig.createDefaultNGramAnalyzer(), null);
        try {
            BooleanQuery fQuery = multiFieldQueryBuilder.buildFuzzyQuery(searchStr);
            bQueryBuilder.add(new BoostQuery(fQuery, 8), BooleanClause.Occur.SHOULD);
        } catch (Exception e) {
            DSLog.et("IntentSearchManagerService", "getQuery build query Exception: %s.", e.getMessage());
        }
        PinyinService pinyinService = new PinyinService();
        pinyinService.parse(getNumberPy);
        List<String> pinyinList = pinyinService.getPinyin();
        for (String allShortPinyin : pinyinList) {
            try {
                String fullStr = converter.toSearchToken(allShortPinyin);
                bQueryBuilder.add(
                        multiFieldQueryBuilder.buildFuzzyQuery(fullStr), BooleanClause.Occur.SHOULD);
            } catch (Exception e) {
                DSLog.et(
                        "IntentSearchManagerService",
                        "getQuery build query Exception: %s.",
                        e.getMessage());
            }
        }
        List<String> abbrevationPinyin = pinyinService.getAbbrPinyin();
        for (String shortPinyin : abbrevationPinyin) {
            BooleanQuery.Builder tQueryBuilder = new BooleanQuery.Builder();
            for (String key : keyArr) {
                tQueryBuilder.add(new TermQuery(new Term(key, shortPinyin)), BooleanClause.Occur.SHOULD);
            }
            bQueryBuilder.add(tQueryBuilder.build(), BooleanClause.Occur.SHOULD);
        }
        BooleanQuery intentQuery = bQueryBuilder.build();
        BooleanQuery.Builder booleanBuilder = new BooleanQuery.Builder();
        booleanBuilder.add(intentQuery, BooleanClause.Occur.MUST);
        // add user id
        TermQuery intIndexQuery =
                new TermQuery((new Term("userId", "user" + UserUtils.getCurrentUserId())));
        // The user clause is required, but its 0.5 boost gives it less weight in the score than
        // the intent clauses.
        booleanBuilder.add(new BoostQuery(intIndexQuery, 0.5f), BooleanClause.Occur.MUST);

        if (!"-1".equals(businessType)) {
            booleanBuilder.add(
                    new TermQuery(new Term("businessType", businessType)),
                    BooleanClause.Occur.MUST);
        }
        return booleanBuilder.build();
    }
}
