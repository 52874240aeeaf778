/*
 * Holds the state of one on-device search request: the keyword and index group, the Lucene query
 * and sort, and paging data such as score documents and an offset. initialize sets every field in
 * one call and derives total from the offset and the number of score documents. The single setters
 * change only their own field and, apart from setTotal, leave total as it was. Most accessors are
 * package-private, so requests are built and read within this package.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;

/**
 * Search Request on device
 */
public class SearchRequest {
    private String keyword;

    private String indexGroup;

    private int maxResults;

    private Query query;

    private Sort sort;

    private Map<String, Long> dateMap;

    private Map<Integer, ScoreDoc> scoreDocMap;

    private ScoreDoc[] scoreDocs;

    private int offset;

    /**
     * Computed only in initialize or set through setTotal. setScoreDocs and setOffset do not
     * update it.
     */
    private int total;

    private Set<String> excludedIds;

    /**
     * Package-private; every field stays null or zero until initialize or the setters run.
     */
    SearchRequest() {
    }

    String getKeyword() {
        return keyword;
    }

    void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    String getIndexGroup() {
        return indexGroup;
    }

    void setIndexGroup(String indexGroup) {
        this.indexGroup = indexGroup;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    Query getQuery() {
        return query;
    }

    void setQuery(Query query) {
        this.query = query;
    }

    Sort getSort() {
        return sort;
    }

    void setSort(Sort sort) {
        this.sort = sort;
    }

    ScoreDoc[] getScoreDocs() {
        return scoreDocs;
    }

    void setScoreDocs(ScoreDoc[] scoreDocs) {
        this.scoreDocs = scoreDocs;
    }

    int getOffset() {
        return offset;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    int getTotal() {
        return total;
    }

    void setTotal(int total) {
        this.total = total;
    }

    Map<String, Long> getDateMap() {
        return dateMap;
    }

    void setDateMap(Map<String, Long> dateMap) {
        this.dateMap = dateMap;
    }

    Map<Integer, ScoreDoc> getScoreDocMap() {
        return scoreDocMap;
    }

    void setScoreDocMap(Map<Integer, ScoreDoc> scoreDocMap) {
        this.scoreDocMap = scoreDocMap;
    }

    Set<String> getExcludedIds() {
        return excludedIds;
    }

    void setExcludedIds(Set<String> excludedIds) {
        this.excludedIds = excludedIds;
    }

    /**
     * initialize searching
     *
     * @param keyword keyword
     * @param indexGroup indexGroup
     * @param maxResult maxResult
     * @param query query
     * @param sort sort
     * @param dateMap dateMap
     * @param scoreDocMap scoreDocMap
     * @param scoreDocs scoreDocs
     * @param offset offset
     * @param excludeIds excludeIds
     */
    void initialize(String keyword, String indexGroup, int maxResult, Query query, Sort sort,
            Map<String, Long> dateMap, Map<Integer, ScoreDoc> scoreDocMap, ScoreDoc[] scoreDocs,
            int offset, Set<String> excludeIds) {
        // The maps, the set and the array are stored by reference, so later changes the caller
        // makes to them show through the getters.
        this.keyword = keyword;
        this.indexGroup = indexGroup;
        this.maxResults = maxResult;
        this.query = query;
        this.sort = sort;
        this.dateMap = dateMap;
        this.scoreDocMap = scoreDocMap;
        this.scoreDocs = scoreDocs;
        this.offset = offset;
        this.excludedIds = excludeIds;

        // A null scoreDocs gives total 0 whatever the offset. Otherwise offset 20 with 10 score
        // documents gives total 30.
        if (scoreDocs == null) {
            total = 0;
        } else {
            total = offset + scoreDocs.length;
        }
    }
}
