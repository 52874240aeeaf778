/*
 * Searches a per-package Lucene index on disk and returns matching documents with a "score" value
 * attached to each. searchIndex goes through executeSearch, which opens the directory, reader and
 * searcher, then sends the query text either to a local wildcard search or to the subclass's
 * groupSearch, and always closes the reader and directory at the end. Subclasses supply the query,
 * field boosts, sort order and groupSearch, and can reuse executeGroupSearch, getTopGroups and
 * getHighlights. Those helpers read the indexSearcher field, so they only work while executeSearch
 * holds it open. The reader, searcher, directory and sort field name are instance fields that each
 * call overwrites.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.grouping.GroupDocs;
import org.apache.lucene.search.grouping.GroupingSearch;
import org.apache.lucene.search.grouping.TopGroups;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;

/**
 * Base for the package-specific engines; subclasses decide how a query is built and ranked, this
 * class owns opening, grouping and closing.
 */
public abstract class AbstractIndexSearch implements DocumentSearcher {
    protected IndexReader indexReader = null;

    protected IndexSearcher indexSearcher = null;

    protected Directory directory = null;

    /**
     * Set by executeSearch before any search runs and read by the sortByTime comparator; it is
     * empty for packages with no known time field.
     */
    private String sortFieldName = null;

    /**
     * Groups hits by the "_id" field, so documents that share an _id collapse into one group. The
     * constructor limits each group to its single best document and asks for max scores.
     * getTopGroups changes the group sort on this shared object, and later searches on the same
     * instance, wildcard ones included, keep that sort.
     */
    private GroupingSearch groupingSearch = new GroupingSearch("_id");

    public AbstractIndexSearch() {
        groupingSearch.setIncludeMaxScore(true);
        groupingSearch.setGroupDocsLimit(1);
    }

    @Override
    public ArrayList<Document> searchIndex(String pkg, String str, String[] queryFields) {
        // Passes null attributes, so subclasses must cope with a null list here.
        ArrayList<Document> docs = executeSearch(pkg, str, queryFields, null);
        return docs;
    }

    /**
     * Returns null for empty text or package, an unopenable index, or an exception; otherwise a
     * list that may be empty.
     */
    protected ArrayList<Document> executeSearch(String pkg, String str, String[] queryFields,
                                                List<Attributes> attributes) {
        try {
            if (TextUtils.isEmpty(str) || TextUtils.isEmpty(pkg)) {
                return null;
            }
            ArrayList<Document> docs = null;
            // Trims the text and escapes query-parser syntax, so "a+b" becomes "a\+b" and is
            // matched as literal text.
            String realWords = QueryParser.escape(str.trim());
            // The searcher has to be open first, because both search paths below read
            // indexSearcher.
            if (!openSearcher(pkg)) return null;

            // Must be set before searching, since wildcardSearch and subclasses call sortByTime,
            // which reads it.
            sortFieldName = getSortFieldName(pkg);
            // Text with special script goes to wildcard matching with its case unchanged; all
            // other text is lowercased with a fixed locale so the result does not depend on the
            // device language.
            if (SearchUtils.containsSpecialScript(realWords)) {
                DSLog.it("AbstractIndexSearchManagerService", "go to wildcard search");
                docs = wildcardSearch(realWords, queryFields);
            } else {
                realWords = realWords.toLowerCase(Locale.ENGLISH);
                docs = groupSearch(pkg, realWords, queryFields, attributes);
            }
            return docs;
        } catch (IOException e) {
            DSLog.et("AbstractIndexSearchManagerService", "executeSearch has IOException, pkgName: %s ,error:%s", pkg,
                    e.getMessage());
            return null;
        } catch (RuntimeException e) {
            DSLog.et("AbstractIndexSearchManagerService", "executeSearch has runtime exception, pkgName: %s ,error:%s",
                    pkg, e.getMessage());
        } finally {
            // Runs after every return above, including the early null returns.
            closeResources();
        }
        return null;
    }

    /**
     * Opens in order directory, reader, searcher; the searcher uses IndexSimilarity for scoring.
     * An IOException from the reader propagates to executeSearch, which logs it and returns null.
     */
    private boolean openSearcher(String pkg) throws IOException {
        if (!openDirectory(pkg)) return false;
        indexReader = DirectoryReader.open(directory);
        indexSearcher = new IndexSearcher(indexReader);
        indexSearcher.setSimilarity(new IndexSimilarity());
        return true;
    }

    protected boolean openDirectory(String pkgName) {
        // Telephony provider names are stored under the "message" index; replace works on any
        // occurrence, so "com.android.providers.telephony.temp" becomes "message.temp".
        if (pkgName.contains("com.android.providers.telephony")) {
            pkgName = pkgName.replace("com.android.providers.telephony", "message");
        }
        try {
            // The index folder is located from the canonical data directory and a path derived
            // from the package name.
            File indexDir = FileUtils3.ensureDirectory(
                    FileUtils3.getDataDir().getCanonicalPath(), FileUtils3.getPackageIndexPath(pkgName));
            // 索引文件不存在或者索引文件大小为0时，不打开索引
            if (indexDir == null || !indexDir.exists() || indexDir.length() == 0) {
                return false;
            }
            // Stored in the field so closeResources can close it after the search.
            directory = FSDirectory.open(Paths.get(indexDir.toURI()));
            return true;
        } catch (RuntimeException e) {
            DSLog.et("AbstractIndexSearchManagerService", "openDir has RuntimeException, packageName: %s", pkgName);
        } catch (IOException e) {
            DSLog.et("AbstractIndexSearchManagerService", "openDir has IOException, packageName: %s", pkgName);
        }
        return false;
    }

    /**
     * Must return a query for the given fields; the analyzer and boost map come from the caller.
     */
    protected abstract BooleanQuery buildQuery(String[] queryFields, Analyzer analyzer, Map<String, Float> boosts,
                                               String str);

    /**
     * Receives lowercased, escaped text and runs while indexSearcher is open.
     */
    protected abstract ArrayList<Document> groupSearch(String pkg, String str, String[] queryFields,
                                                       List<Attributes> attributes);

    protected abstract Map<String, Float> getFieldBoosts();

    /**
     * Sorts in place, newest first, by the long value of the sortFieldName field: values 300, 100,
     * 200 end up as 300, 200, 100. A missing or non-numeric field ends the sort with an exception
     * that is logged, not rethrown.
     */
    protected void sortByTime(final List<Document> list) {
        try {
            Collections.sort(list, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByTime((Document) o1, (Document) o2);
                }

                public int compareByTime(Document first, Document second) {
                    // Returning -1 when the first value is larger is what makes the order
                    // descending.
                    if (Long.parseLong(first.getField(sortFieldName).stringValue())
                            > Long.parseLong(second.getField(sortFieldName).stringValue())) {
                        return -1;
                    } else if (Long.parseLong(first.getField(sortFieldName).stringValue())
                            < Long.parseLong(second.getField(sortFieldName).stringValue())) {
                        return 1;
                    }
                    return 0;
                }
            });
        } catch (NumberFormatException e) {
            DSLog.et("AbstractIndexSearchManagerService", "sortByTime NumberFormatException, errMsg: %s.",
                    e.getMessage());
        } catch (RuntimeException e) {
            DSLog.et("AbstractIndexSearchManagerService", "sortByTime Exception, errMsg: %s.", e.getMessage());
        }
    }

    /**
     * Removes every ".temp" occurrence, so "calendar.temp" maps like "calendar". File results sort
     * by "timestamp"; email, telephony, message and calendar by "suggest_text_4"; notepad by
     * "suggest_text_3"; anything else gets an empty name.
     */
    protected String getSortFieldName(String pkgName) {
        if (pkgName.endsWith(".temp")) {
            pkgName = pkgName.replace(".temp", "");
        }
        switch (pkgName) {
            case "file":
                return "timestamp";
            case "email":
            case "com.android.providers.telephony":
            case "message":
            case "calendar":
                return "suggest_text_4";
            case "notepad":
                return "suggest_text_3";
            default:
                return "";
        }
    }

    /**
     * Wraps the text in wildcards on both sides, so "abc" becomes "*abc*" and matches any term
     * containing it. Each field is a SHOULD clause, so a match in any one field is enough. Results
     * are then re-sorted by time, so the final order ignores score.
     */
    private ArrayList<Document> wildcardSearch(String str, String[] queryFields) {
        ArrayList<Document> docs = new ArrayList<>();
        String key = "*" + str + "*";
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        for (String field : queryFields) {
            builder.add(new WildcardQuery(new Term(field, key)), BooleanClause.Occur.SHOULD);
        }
        BooleanQuery booleanQuery = builder.build();
        try {
            // Takes groups from offset 0 up to the configured size, with one document per group.
            TopGroups<BytesRef> result = groupingSearch.search(indexSearcher, booleanQuery, 0, getGroupSearchSize());
            // A null result is treated as no hits and gives an empty list.
            if (result == null) {
                return docs;
            }
            for (GroupDocs eachGroup : result.groups) {
                for (ScoreDoc scoreDoc : eachGroup.scoreDocs) {
                    Document doc = indexSearcher.doc(scoreDoc.doc);
                    // The score is added only to the in-memory Document so callers can read it; it
                    // is not written back to the index.
                    doc.add(new FloatPoint("score", scoreDoc.score));
                    docs.add(doc);
                }
            }
        } catch (IOException e) {
            DSLog.et("AbstractIndexSearchManagerService", "getSearchedDocuments has IOException, errMsg: %s",
                    e.getMessage());
        }
        // Still runs after an IOException, sorting whatever was collected.
        sortByTime(docs);
        return docs;
    }

    private int getGroupSearchSize() {
        // Maximum number of groups returned, read from config with a default of 10.
        return ConfigCenter.loadConfigs().getInt("group.search.result.size", 10);
    }

    /**
     * Each close has its own try so a failure closing the reader does not stop the directory from
     * being closed.
     */
    protected void closeResources() {
        if (indexReader != null) {
            try {
                indexReader.close();
            } catch (RuntimeException | IOException e) {
                DSLog.et("AbstractIndexSearchManagerService", "IndexReader close error, errMsg: %s", e.getMessage());
            }
        }
        if (directory != null) {
            try {
                directory.close();
            } catch (RuntimeException | IOException e) {
                DSLog.et("AbstractIndexSearchManagerService", "Directory close error, errMsg: %s", e.getMessage());
            }
        }
    }

    /**
     * Returns null when the query is null or the subclass gives no sort. Otherwise it sets the
     * sort on the shared groupingSearch and returns up to the configured number of groups.
     */
    protected TopGroups<BytesRef> getTopGroups(String pkg, Query query) {
        TopGroups<BytesRef> result = null;
        if (query == null) {
            return null;
        }
        try {
            Sort sort = getSort(pkg);
            // sort为空，不进行检索
            if (sort == null) return null;
            groupingSearch.setGroupSort(sort);
            result = groupingSearch.search(indexSearcher, query, 0, getGroupSearchSize());
        } catch (IOException e) {
            DSLog.et("AbstractIndexSearchManagerService", "getTopGroups has IOException, errMsg: %s", e.getMessage());
        }
        return result;
    }

    protected Map<String, String[]> getHighlights(String pkg, int[] docIds, Query query, String[] fields) {
        // Highlights the given documents with the searcher that executeSearch opened.
        return HighlightUtils.highlightFields(pkg, docIds, query, fields, indexSearcher, 20);
    }

    protected abstract Sort getSort(String pkg);

    /**
     * Shared group search for subclasses: builds the query with the package analyzer and boosts,
     * gets the top groups, and for each hit adds its score and an outputCategory field holding the
     * first highlight fragment of highlightField. An exception stops the loop, but documents
     * already collected are still returned.
     */
    protected ArrayList<Document> executeGroupSearch(String pkg, String str, String[] queryFields,
                                                     String highlightField, String outputCategory) {
        final long startTime = System.currentTimeMillis();
        ArrayList<Document> docs = new ArrayList<>();
        // The anonymized text is used only in log lines; the query itself is built from the raw
        // str.
        String realWords = DeviceNameUtils.anonymize(str);
        try {
            Map<String, Float> boosts = getFieldBoosts();
            Query query = buildQuery(queryFields, AnalyzerProvider.createAnalyzerForType(pkg), boosts, str);
            TopGroups<BytesRef> result = getTopGroups(pkg, query);
            if (result == null) {
                DSLog.it("AbstractIndexSearchManagerService", "executeGroupSearch, pkgName: %s, query: %s," +
                                                              " number of recalled documents: %s, latency: %s ms",
                        pkg, realWords, 0, System.currentTimeMillis() - startTime);
                return docs;
            }
            for (GroupDocs eachGroup : result.groups) {
                for (ScoreDoc scoreDoc : eachGroup.scoreDocs) {
                    Document doc = indexSearcher.doc(scoreDoc.doc);
                    doc.add(new FloatPoint("score", scoreDoc.score));
                    Map<String, String[]> highlights = getHighlights(pkg, new int[] {scoreDoc.doc}, query,
                            new String[] {highlightField});
                    // 高亮字段与输出字段相同时，先移除原字段
                    if (TextUtils.equals(highlightField, outputCategory)) {
                        doc.removeField(highlightField);
                    }
                    // With no highlight the output field is still added with an empty value, so
                    // every returned document carries outputCategory.
                    if ((highlights == null) || (highlights.get(highlightField) == null)) {
                        doc.add(new StringField(outputCategory, "", Field.Store.YES));
                    } else {
                        // Only the first highlight fragment is kept as the summary.
                        String summary = Objects.requireNonNull(highlights.get(highlightField))[0];
                        if (summary == null) {
                            summary = "";
                        }
                        doc.add(new StringField(outputCategory, summary, Field.Store.YES));
                    }
                    docs.add(doc);
                }
            }
        } catch (RuntimeException | IOException e) {
            DSLog.et("AbstractIndexSearchManagerService", " IndexSearchEngine, search has Exception, errMsg: %s",
                    e.getMessage());
        }
        // Logs the anonymized query, result count and elapsed milliseconds.
        DSLog.it("AbstractIndexSearchManagerService", "executeGroupSearch, pkgName: %s, query: %s," +
                                    " number of recalled documents: %s, latency: %s ms", pkg, realWords,
            docs.size(), System.currentTimeMillis() - startTime);
        return docs;
    }
}
