/*
 * Builds and runs email searches. A hit must match the query text and belong to the current user.
 * The text can match as a phrase in any of the four address fields or as a slop query over three
 * text fields boosted by 100. Results go through the shared executeGroupSearch, which highlights
 * suggest_text_3 into a "content" field. Groups are ordered by the numeric sort field, largest
 * first.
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
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;

public class EmailIndexSearch extends AbstractIndexSearch {
    /**
     * Runs str through the analyzer and builds a phrase query limited to one field.
     */
    private Query buildPhraseQuery(String queryField, Analyzer analyzer, String str) {
        QueryParser queryParser = new QueryParser(queryField, analyzer);
        return queryParser.createPhraseQuery(queryField, str);
    }

    /**
     *
     * @param queryFields 准备检索的字段
     * @param analyzer 分词器
     * @param boosts 不同字段权重，suggest_text_1:50, suggest_text_2:50, suggest_text_3:1, fromList:1, toList:1, ccList:1, bccList:1
     * @param str 查询关键词
     * @return query
     */
    @Override
    protected BooleanQuery buildQuery(String[] queryFields, Analyzer analyzer, Map<String, Float> boosts, String str) {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        try {
            /* 邮件Query类型说明：
                addrQuery1：对邮件的地址字段（fromList、toList、ccList、bccList）做短语查询
                contentQuery：对suggest_text_1、suggest_text_2、suggest_text_3做slop查询，权重*100
             */
            BooleanQuery.Builder titleBuilder = new BooleanQuery.Builder();
            // Each address field adds a SHOULD clause, so a phrase match in any one of them
            // satisfies the text part.
            Query addrQuery1 = buildPhraseQuery("fromList", analyzer, str);
            titleBuilder.add(addrQuery1, BooleanClause.Occur.SHOULD);
            addrQuery1 = buildPhraseQuery("toList", analyzer, str);
            titleBuilder.add(addrQuery1, BooleanClause.Occur.SHOULD);
            addrQuery1 = buildPhraseQuery("ccList", analyzer, str);
            titleBuilder.add(addrQuery1, BooleanClause.Occur.SHOULD);
            addrQuery1 = buildPhraseQuery("bccList", analyzer, str);
            titleBuilder.add(addrQuery1, BooleanClause.Occur.SHOULD);
            String[] fields = new String[]{"suggest_text_1", "suggest_text_2", "suggest_text_3"};
            MultiFieldQueryBuilder multiFieldQueryBuilder = new MultiFieldQueryBuilder(fields, analyzer, boosts);
            Query contentQuery = multiFieldQueryBuilder.buildSlopQuery(str);
            // The text-field match weighs 100 times as much as an address phrase match.
            titleBuilder.add(new BoostQuery(contentQuery, 100.0F), BooleanClause.Occur.SHOULD);
            BooleanQuery titleQuery = titleBuilder.build();
            // Both the text part and the user clause are MUST, so a hit needs a text match and the
            // current user's "userId" term.
            builder.add(new BoostQuery(titleQuery, 0.5F), BooleanClause.Occur.MUST);
            int userId = UserUtils.getCurrentUserId();
            // 查询权重为权限*0.5
            TermQuery userQuery = new TermQuery(new Term("userId", "user" + userId));
            builder.add(new BoostQuery(userQuery, 0.5F), BooleanClause.Occur.MUST);
        } catch (Exception e) {
            DSLog.et("EmailIndexSearchManagerService", "searchEmail query has ParseException,errMsg: %s",
                    e.getMessage());
        }
        return builder.build();
    }

    @Override
    protected Map<String, Float> getFieldBoosts() {
        Map<String, Float> boosts = new HashMap<>();
        boosts.put("suggest_text_1", 50.0F);
        boosts.put("suggest_text_2", 50.0F);
        boosts.put("suggest_text_3", 1.0F);
        boosts.put("fromList", 1.0F);
        boosts.put("toList", 1.0F);
        boosts.put("ccList", 1.0F);
        boosts.put("bccList", 1.0F);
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
        // The highlight field and the output field have different names, so suggest_text_3 stays
        // on the document next to the new "content" field.
        return executeGroupSearch(pkg, str, queryFields, "suggest_text_3", "content");
    }

    /**
     * 按排序字段的Long值降序排序
     * @param pkg 包名
     * @return 排序sort
     */
    @Override
    protected Sort getSort(String pkg) {
        // Sorts by the long value of the package's sort field, largest first: values 5 and 9 come
        // out as 9, then 5.
        return new Sort(new SortField(getSortFieldName(pkg), SortField.Type.LONG, true));
    }
}
