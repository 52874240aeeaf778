/*
 * Builds and runs calendar searches. A hit must match the query text, be visible ("visible" = "1")
 * and belong to the current user. The text can match as a slop query over the given fields, as the
 * same query with dots turned into spaces, or as a prefix wildcard on three fields. buildQuery
 * also sets userSort by comparing the index version with two config values. getSort, called
 * through getTopGroups, and groupSearch then read userSort, so buildQuery has to run first in
 * every search.
 */
package unnamed;

import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.grouping.GroupDocs;
import org.apache.lucene.search.grouping.TopGroups;
import org.apache.lucene.util.BytesRef;

/**
 * Ranks either by relevance with a title bonus or by a custom time comparator, depending on
 * userSort.
 */
public class CalendarSearchEngine extends AbstractIndexSearch {

    // 日程搜索增加排序算法，默认按相关度排序
    private boolean userSort = true;

    /**
     * 搜索字段（suggest_text_1, suggest_text_2, description）
     * @param queryFields 准备检索的字段
     * @param analyzer 分词器
     * @param boosts 不同字段权重，suggest_text_1:100, suggest_text_2:1, description:1
     * @param str 查询关键词，查询关键词
     * @return 搜索条件，booleanQuery
     */
    @Override
    protected BooleanQuery buildQuery(String[] queryFields, Analyzer analyzer, Map<String, Float> boosts, String str) {
        // If a step below throws, the query is built from only the clauses added so far; with no
        // clauses, an empty BooleanQuery matches nothing.
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        try {
            MultiFieldQueryBuilder multiFieldQueryBuilder = new MultiFieldQueryBuilder(queryFields, analyzer, boosts);
            // 构造slop查询，搜索结果(suggest_text_1,suggest_text_2,description)按不同字段分词查询
            BooleanQuery multiFieldQuery = multiFieldQueryBuilder.buildSlopQuery(str);
            BooleanQuery.Builder titleBuilder = new BooleanQuery.Builder();
            titleBuilder.add(multiFieldQuery, BooleanClause.Occur.SHOULD);
            // 查询词含"."时，将点替换为空格后再匹配一次
            if (str.contains(".")) {
                // For example "3.15" is also searched as "3 15".
                String irregularQuery = str.replaceAll("\\.", " ");
                multiFieldQuery = multiFieldQueryBuilder.buildSlopQuery(irregularQuery);
                titleBuilder.add(multiFieldQuery, BooleanClause.Occur.SHOULD);
            }
            // 前缀通配符查询，匹配以查询词开头的任意字符串
            String wildcardStr = str + "*";
            BooleanQuery.Builder builder3 = new BooleanQuery.Builder();
            builder3.add(new WildcardQuery(new Term("suggest_text_1", wildcardStr)), BooleanClause.Occur.SHOULD);
            builder3.add(new WildcardQuery(new Term("suggest_text_2", wildcardStr)), BooleanClause.Occur.SHOULD);
            builder3.add(new WildcardQuery(new Term("description", wildcardStr)), BooleanClause.Occur.SHOULD);
            // 返回并集结果
            titleBuilder.add(builder3.build(), BooleanClause.Occur.SHOULD);
            BooleanQuery titleQuery = titleBuilder.build();
            // 查询并集为主权重*0.5
            builder.add(new BoostQuery(titleQuery, 0.5F), BooleanClause.Occur.MUST);
            // 查询条件 visible:1
            builder.add(new TermQuery(new Term("visible", "1")), BooleanClause.Occur.MUST);
            // Each search is limited to the current user's documents through the "userId" term.
            int userId = UserUtils.getCurrentUserId();
            // 查询条件 userId:"user"+当前用户ID
            TermQuery userQuery = new TermQuery(new Term("userId", "user" + userId));
            // 查询权重为权限*0.5
            builder.add(new BoostQuery(userQuery, 0.5F), BooleanClause.Occur.MUST);
        } catch (Exception e) {
            DSLog.et("CalendarIndexSearchManagerService", " buildQuery ParseException: %s", e.getMessage());
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Example: index version 3 and ConfigCenter value 3 make configFlag true, so userSort is
        // false and results sort by the custom comparator. If both config values differ from 3,
        // userSort stays true and ranking uses relevance.
        int luceneVersion = GlobalSearchManager.getInstance(ServiceHolder.getContext()).getLuceneVersion(
                "calendar");
        int newVersion = ConfigCenter.loadConfigs().getInt("calendar", 0);
        boolean configFlag = newVersion == luceneVersion;
        newVersion = ConfigManager.loadConfigs().getInt("calendar", 0);
        boolean managerFlag = newVersion == luceneVersion;
        userSort = (!configFlag) && (!managerFlag);
        DSLog.it("CalendarIndexSearchManagerService", "buildQuery query update time: %s",
                System.currentTimeMillis() - currentTimeMillis);
        return builder.build();
    }

    @Override
    protected Map<String, Float> getFieldBoosts() {
        Map<String, Float> boosts = new HashMap<>();
        // The title weighs 100 against 1 for the other two fields, so title matches dominate the
        // relevance score.
        boosts.put("suggest_text_1", 100.0F);
        boosts.put("suggest_text_2", 1.0F);
        boosts.put("description", 1.0F);
        return boosts;
    }

    /**
     *
     * @param pkg 包名
     * @param str 查询关键词
     * @param queryFields 准备检索的字段
     * @param attributes 搜索请求属性
     * @return documents
     */
    @Override
    protected ArrayList<Document> groupSearch(String pkg, String str, String[] queryFields,
                                              List<Attributes> attributes) {
        final long startTime = System.currentTimeMillis();
        ArrayList<Document> docs = new ArrayList<>();
        String realWords = DeviceNameUtils.anonymize(str);
        try {
            Map<String, Float> boosts = getFieldBoosts();
            // buildQuery runs before getTopGroups, so getSort sees the userSort value for this
            // query.
            BooleanQuery query = buildQuery(queryFields, AnalyzerProvider.createAnalyzerForType(pkg), boosts, str);
            TopGroups<BytesRef> result = getTopGroups(pkg, query);
            if (result == null) {
                DSLog.it("CalendarIndexSearchManagerService", "groupSearch, pkgName: %s, query: %s," +
                                                 " number of recalled documents: %s, latency: %s ms", pkg, realWords,
                        docs.size(), System.currentTimeMillis() - startTime);
                return docs;
            }
            ArrayList<Document> highlightedDocs = new ArrayList<>();
            ArrayList<Document> nonHighlightedDocs = new ArrayList<>();
            DSLog.it("CalendarIndexSearchManagerService", "groupSearch, isUserSort: %s", userSort);
            if (userSort) {
                // 标题含查询词的日程加分，得分超过100的排在前面，两部分各自按时间排序
                for (GroupDocs eachGroup : result.groups) {
                    for (ScoreDoc scoreDoc : eachGroup.scoreDocs) {
                        Document doc = indexSearcher.doc(scoreDoc.doc);
                        float docScore = scoreDoc.score;
                        // Titles containing the query text get 0.5 more: a score of 99.8 becomes
                        // 100.3 and moves the document into the first list.
                        if (doc.getField("suggest_text_1").stringValue().contains(str)) {
                            docScore += 0.5F;
                        }
                        doc.add(new FloatPoint("score", docScore));
                        // Documents scoring over 100 come first; each list is sorted by time
                        // separately, then the two are joined.
                        if (docScore > 100.0F) {
                            highlightedDocs.add(doc);
                        } else {
                            nonHighlightedDocs.add(doc);
                        }
                    }
                }
                sortByTime(highlightedDocs);
                sortByTime(nonHighlightedDocs);
                docs.addAll(highlightedDocs);
                docs.addAll(nonHighlightedDocs);
            } else {
                // In this branch getTopGroups already applied the comparator sort, so group order
                // is kept as returned.
                for (GroupDocs eachGroup : result.groups) {
                    for (ScoreDoc scoreDoc : eachGroup.scoreDocs) {
                        Document doc = indexSearcher.doc(scoreDoc.doc);
                        doc.add(new FloatPoint("score", scoreDoc.score));
                        docs.add(doc);
                    }
                }
            }
        } catch (RuntimeException | IOException e) {
            DSLog.et("CalendarIndexSearchManagerService", "search has Exception, errMsg: %s", e.getMessage());
        }
        DSLog.it("CalendarIndexSearchManagerService", "groupSearch, pkgName: %s, query: %s," +
                                         " number of recalled documents: %s, latency: %s ms", pkg, realWords,
            docs.size(), System.currentTimeMillis() - startTime);
        return docs;
    }

    @Override
    protected Sort getSort(String pkg) {
        // Relevance sort when userSort is set; otherwise it sorts on the package's sort field with
        // a comparator built from the current time.
        if (userSort) return new Sort(SortField.FIELD_SCORE);
        final long startTime = System.currentTimeMillis();
        return new Sort(new SortField(getSortFieldName(pkg), new DistanceComparatorSource(startTime, true)));
    }
}
