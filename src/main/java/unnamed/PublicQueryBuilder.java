/*
 * Turns a JSON search request into Lucene query and sort objects for one collection type. The
 * constructor loads the type's index forms, an analyzer and a build-mode switch. parse then fills
 * instance maps from the request: query keyword and fields, filters, range bounds, condition
 * groups, sort order, weights, advance queries and device ids. buildQuery and buildSort read those
 * maps together with the index forms. parse must run before either build call, and it only adds to
 * the maps, so a second parse merges into the earlier state.
 */
package unnamed;

import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.AutomatonQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.automaton.Automaton;
import org.apache.lucene.util.automaton.CompiledAutomaton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索查询构建器
 *
 * 【功能说明】
 * 将来自调用方的JSON格式查询条件解析为内部查询参数（parse），
 * 再转换为Lucene可执行的BooleanQuery查询对象（buildQuery）及排序条件（buildSort）。
 */
public class PublicQueryBuilder {

    private static final String TAG = "PublicQueryBuilder";

    /**
     * Fallback analyzer for buildQuery when its analyzer argument is null; built in the
     * constructor from the collection type and its index forms.
     */
    private Analyzer analyzer;

    /**
     * Operator set on every QueryParser in buildFieldQuery, so a keyword that analyzes into
     * several terms, such as "red car", requires all of them in that field.
     */
    private QueryParser.Operator defaultOperator = QueryParser.Operator.AND;

    /**
     * Field lists by role. "fieldList" holds the main keyword's fields, filled by parse or, when
     * absent, by buildQuery with the type's default fields. "groupFieldList" holds the request's
     * group field names.
     */
    private Map<String, List<String>> fieldLists = new HashMap<>();

    /**
     * Request strings: "query" is the keyword escaped for QueryParser, "srcQuery" is the trimmed
     * raw keyword, and every other top-level scalar value is stored under its own key.
     */
    private Map<String, String> queryParams = new HashMap<>();

    /**
     * Field name to a two-element list [lower, upper]; parse stores an entry only when both bounds
     * are non-empty.
     */
    private Map<String, List<String>> rangeFilters = new HashMap<>();

    /**
     * Filter value (the JSON key) to the fields it may match; each entry becomes one required
     * clause whose fields are alternatives.
     */
    private Map<String, List<String>> filters = new HashMap<>();

    /**
     * One map per filterCondition object, field to accepted values; groups are ANDed, while fields
     * inside a group and values inside a field are ORed.
     */
    private List<Map<String, List<String>>> filterConditions = new ArrayList<>();

    /**
     * Sort field to "ASC" or "DESC", kept in the order the JSON iterator yielded them; that order
     * sets sort priority in buildSort.
     */
    private Map<String, String> orderBys = new LinkedHashMap<>();

    /**
     * Per-field weights from the request, exposed through getWeights; buildQuery takes its boosts
     * from its own fieldBoosts argument instead.
     */
    private Map<String, Float> weights = new HashMap<>();

    /**
     * Names from resultFieldList, with empty strings dropped and duplicates collapsed by the set.
     */
    private Set<String> resultFields = new HashSet<>();

    /**
     * Advance keyword to its field list; buildAdvanceQueries uses this map only when it holds
     * exactly one entry.
     */
    private Map<String, List<String>> advanceQueries = new HashMap<>();

    /**
     * Per-field group search options parsed from groupSearchProperties; package-visible and also
     * returned by the public getter.
     */
    Map<String, SearchOptions> groupSearchProperties = new HashMap<>();

    /**
     * Collection type given to the constructor. buildKeywordQuery and buildFieldQuery branch on
     * it, while buildQuery takes a separate type argument for default fields.
     */
    private String type;

    /**
     * Field that device ids are matched against; set together with deviceIds from the first key of
     * deviceIdList.
     */
    private String deviceIdKey;

    /**
     * Index forms keyed by field name, non-null after construction; drives isAnalyzedField, range
     * query types and sort types.
     */
    private Map<String, IndexForm> indexForms;

    /**
     * Device ids, each matched as an exact term on deviceIdKey.
     */
    private List<String> deviceIds;

    /**
     * The value 1 selects the automaton-based wildcard path in buildKeywordQuery and
     * buildFilterQuery; any other value builds plain WildcardQuery objects. The constructor reads
     * it from configuration, defaulting to 1.
     */
    private int buildMethod = 1;

    /**
     * 构造函数
     *
     * 【在系统中的作用】
     * 初始化查询构建器，加载该类型对应的索引表单并创建对应分析器。
     * 分析器决定了查询词的分词和文本匹配方式。
     *
     * @param type 集合名称（如 "thirdDonationApp"）
     */
    public PublicQueryBuilder(String type) {
        // forms may be null; the branch below then leaves indexForms empty, so later lookups
        // return null rather than throwing.
        List<IndexForm> forms = IndexFormManager.getIndexForms(type);

        this.type = type;
        // 根据集合类型创建对应的分析器
        this.analyzer = AnalyzerProvider.createAnalyzer(type, forms);

        // 将索引表单列表转为Map，key为字段名，value为表单信息（方便后续查询字段类型）
        if (forms != null) {
            // Forms that are null or have a null field name are skipped; when two forms share a
            // field name, the later one replaces the earlier.
            this.indexForms = new HashMap<>(forms.size());
            for (IndexForm f : forms) {
                if (f != null && f.getIndexFieldName() != null) {
                    this.indexForms.put(f.getIndexFieldName(), f);
                }
            }
        } else {
            // An empty map makes every isAnalyzedField lookup false. It also makes buildRangeQuery
            // skip every field except expirationDateTimeStamp.
            this.indexForms = new HashMap<>(0);
        }

        // 构建方式开关：1=新构建方式（支持Automaton缓存），其他值=旧构建方式（纯通配符）
        buildMethod = ConfigCenter.loadConfigs().getInt("group.search.use_new_buildmethod", 1);
    }

    /**
     * Returns the live map, so changes made by the caller alter this builder's state.
     */
    public Map<String, Float> getWeights() {
        return weights;
    }

    public Set<String> getResultFields() {
        return resultFields;
    }

    /**
     * key is "fieldList" or "groupFieldList"; the result is null when that list was never set.
     * After buildQuery, "fieldList" also holds any default fields it filled in.
     */
    public List<String> getFields(String key) {
        return fieldLists.get(key);
    }

    /**
     * Returns null for absent keys; "query" is the escaped form and "srcQuery" the raw trimmed
     * keyword.
     */
    public String getQueryParam(String key) {
        return queryParams.get(key);
    }

    /**
     * Converts each element with optString and drops empty results, so missing or empty entries
     * disappear; ["a", "", "b"] gives [a, b].
     */
    private static List<String> parseStringList(JSONArray jsonArray) {
        int len = jsonArray.length();
        List<String> fields = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            String value = jsonArray.optString(i);
            if (!TextUtils.isEmpty(value)) {
                fields.add(value);
            }
        }
        return fields;
    }

    /**
     * Reads only the first key the iterator returns. If that value is not an array, deviceIdKey
     * stays unset and buildQuery adds no device clause.
     */
    private void parseDeviceIds(JSONObject json) {
        Iterator<String> it = json.keys();
        if (it.hasNext()) {
            String key = it.next();
            JSONArray js = json.optJSONArray(key);
            if (js != null) {
                this.deviceIdKey = key;
                this.deviceIds = parseStringList(js);
            }
        }
    }

    /**
     * The keyword is the JSON key itself and its value is the field list; only the first key is
     * read. The keyword is still stored when the value is not an array, and buildQuery then falls
     * back to default fields.
     */
    private void parseQuery(JSONObject json) {
        Iterator<String> it = json.keys();
        if (it.hasNext()) {
            String key = it.next();
            JSONArray js = json.optJSONArray(key);
            if (js != null) {
                List<String> fields = parseStringList(js);
                fieldLists.put("fieldList", fields);
            }
            // Escaping makes QueryParser read operators and special characters literally. The same
            // escaped text later becomes the wildcard pattern, where Lucene's WildcardQuery also
            // treats a backslash as an escape.
            String escapeQuery = QueryParser.escape(key.trim());
            queryParams.put("query", escapeQuery);
            queryParams.put("srcQuery", key.trim());
        }
    }

    /**
     * Every key is read, but a key whose value is not an array is ignored. A filter value repeated
     * by a later parse call replaces the earlier field list.
     */
    private void parseFilters(JSONObject json) {
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONArray js = json.optJSONArray(key);
            if (js != null) {
                filters.put(key, parseStringList(js));
            }
        }
    }

    /**
     * All objects in the array are flattened into one map, so a keyword that appears in two
     * objects keeps only the later field list.
     */
    private void parseAdvanceQueries(JSONArray jsonArray) {
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject queryJson = jsonArray.optJSONObject(i);
            if (queryJson != null) {
                Iterator<String> keys = queryJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray values = queryJson.optJSONArray(key);
                    if (values == null) {
                        continue;
                    }
                    advanceQueries.put(key, parseStringList(values));
                }
            }
        }
    }

    /**
     * Unlike advance queries, each object stays its own group. Objects with no array values are
     * dropped, so no empty group is built.
     */
    private void parseFilterConditions(JSONArray jsonArray) {
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject queryJson = jsonArray.optJSONObject(i);
            if (queryJson != null) {
                Iterator<String> keys = queryJson.keys();
                Map<String, List<String>> queryConditions = new LinkedHashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray values = queryJson.optJSONArray(key);
                    if (values == null) {
                        continue;
                    }
                    queryConditions.put(key, parseStringList(values));
                }

                if (!queryConditions.isEmpty()) {
                    filterConditions.add(queryConditions);
                }
            }
        }
    }

    /**
     * Only the exact strings "DESC" and "ASC" pass; values such as "desc" are logged in anonymized
     * form and skipped.
     */
    private void parseOrderBys(JSONObject json) {
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            String type = json.optString(key);
            if (!"DESC".equals(type) && !"ASC".equals(type)) {
                DSLog.et(TAG, "illegal orderBy type: %s", DeviceNameUtils.anonymize(type));
                continue;
            }
            orderBys.put(key, type);
        }
    }

    /**
     * optDouble yields NaN for missing or non-numeric values, and those are skipped. Numbers are
     * narrowed to float, so 1.5 stays 1.5.
     */
    private void parseWeights(JSONObject json) {
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            double value = json.optDouble(key);
            if (!Double.isNaN(value)) {
                weights.put(key, (float) value);
            }
        }
    }

    /**
     * 【核心】解析JSON格式的查询条件，填充内部查询参数
     *
     * 【在系统中的作用】
     * 这是查询流程的第一步，将调用方传入的JSON查询条件解析为结构化的查询参数。
     * 后续buildQuery()和buildSort()将基于这些解析结果构建实际查询。
     *
     * 【JSON格式说明】
     * {
     *   "deviceIdList": {"字段名": ["设备ID1", "设备ID2", ...]},
     *   "query": {"关键词": ["要搜索的字段名1", "字段名2", ...]},
     *   "filter": {"过滤值": ["字段名1", "字段名2", ...]},
     *   "字段名": {"lower": "下界", "upper": "上界"},  // 范围过滤
     *   "orderBy": {"字段名": "ASC"或"DESC"},
     *   "weight": {"字段名": 权重},
     *   "advanceQuery": [{"关键词": ["字段名1", "字段名2"]}],  // 高级查询（字段超过25个时忽略）
     *   "filterCondition": [{"字段名": ["值1"]}, {"字段名": ["值2"]}],  // 过滤条件组（组间AND关系）
     *   "resultFieldList": ["字段名1", ...]
     * }
     *
     * @param query JSON格式的查询条件
     * @return 是否解析成功
     */
    public boolean parse(String query) {
        // Malformed JSON makes the JSONObject constructor throw JSONException, which is logged
        // below and turned into a false result.
        try {
            JSONObject params = new JSONObject(query);

            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Dispatch is by value type first: objects hold named sections or range bounds,
                // arrays hold lists, and anything else is a scalar parameter.
                Object value = params.get(key);
                if (value instanceof JSONObject) {
                    JSONObject obj = (JSONObject) value;
                    if ("deviceIdList".equals(key)) {
                        parseDeviceIds(obj);
                    } else if ("query".equals(key)) {
                        parseQuery(obj);
                    } else if ("filter".equals(key)) {
                        parseFilters(obj);
                    } else if ("orderBy".equals(key)) {
                        parseOrderBys(obj);
                    } else if ("weight".equals(key)) {
                        parseWeights(obj);
                    } else if ("groupSearchProperties".equals(key)) {
                        // 解析分组搜索的个性化参数（是否需要照片及照片数量）
                        parseGroupSearchProperties(obj);
                    } else if ("VectorFilterCondition".equals(key)) {
                        // VectorFilterCondition is recognised and ignored here so that it is not
                        // taken for a range filter.
                        continue;
                    } else {
                        // Any other object key is treated as a range filter on the field of that
                        // name. For example, "price": {"lower":"10","upper":"20"} stores price →
                        // [10, 20], while a missing bound drops the entry.
                        String lower = obj.optString("lower");
                        String upper = obj.optString("upper");
                        if (!lower.isEmpty() && !upper.isEmpty()) {
                            rangeFilters.put(key, Arrays.asList(lower, upper));
                        }
                    }
                } else if (value instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) value;
                    if ("groupFieldList".equals(key)) {
                        List<String> fields = parseStringList(jsonArray);
                        fieldLists.put(key, fields);
                    } else if ("filterCondition".equals(key)) {
                        // 解析过滤条件组
                        parseFilterConditions(jsonArray);
                    } else if ("advanceQuery".equals(key)) {
                        parseAdvanceQueries(jsonArray);
                    } else if ("resultFieldList".equals(key)) {
                        parseResultFields(jsonArray);
                    } else if ("tag".equals(key)) {
                        // tag, tokenList and _IsQueryMatchField arrays are accepted without
                        // effect; only other arrays produce the unsupported-parameter log.
                        continue;
                    } else if ("tokenList".equals(key)) {
                        // Ignore
                    } else if ("_IsQueryMatchField".equals(key)) { // ignore
                    } else {
                        DSLog.et(TAG, "JSONArray Parameter not support: "
                                + DeviceNameUtils.anonymize(jsonArray.toString()));
                    }
                } else {
                    // Numbers and booleans are stored in their string form; an empty string is not
                    // stored.
                    String stringValue = params.optString(key);
                    if (!TextUtils.isEmpty(stringValue)) {
                        queryParams.put(key, stringValue);
                    }
                }
            }
        } catch (JSONException e) {
            DSLog.et(TAG, "throw JSONException " + e.getMessage());
            return false;
        }

        // recommendationLimit is always removed from the stored parameters, even when the request
        // supplied it as a scalar.
        queryParams.remove("recommendationLimit");
        return true;
    }

    /**
     * 解析返回字段列表
     *
     * 【在系统中的作用】
     * 指定查询结果需要返回的字段。
     */
    private void parseResultFields(JSONArray jsonArray) {
        // Adds to the existing set without clearing it, so repeated parse calls accumulate result
        // fields.
        for (int i = 0; i < jsonArray.length(); i++) {
            if (!TextUtils.isEmpty(jsonArray.optString(i))) {
                resultFields.add(jsonArray.optString(i));
            }
        }
    }

    /**
     * 【核心】构建Lucene查询对象
     *
     * 【在系统中的作用】
     * 将解析后的查询参数转换为Lucene的BooleanQuery。
     *
     * 查询结构：
     * BooleanQuery (外层)
     *   ├── 设备ID查询 (MUST) - deviceIdList中任一设备ID的精确匹配
     *   ├── 关键词查询 (MUST) - 对query关键词的多字段搜索
     *   ├── 过滤查询 (MUST) - filter条件的匹配
     *   ├── 范围查询 (MUST) - 范围过滤
     *   └── 过滤条件组查询 (MUST) - filterCondition条件
     * 若存在高级查询（advanceQuery），上述查询与每个高级查询以SHOULD组合。
     *
     * @param type 集合名称，未指定搜索字段时用于获取默认搜索字段
     * @param analyzer 分析器，为null时使用构造时创建的分析器
     * @param fieldBoosts 字段权重Map，key=字段名，value=权重倍数
     * @param usePhraseSearch 关键词查询是否对thirdDonationApp类型使用专用精确查询
     * @param useExactQuery 是否对每个字段使用精确查询（V2方式）构建关键词查询
     * @return 构建好的BooleanQuery，未获取到搜索字段或解析失败时返回null
     */
    public BooleanQuery buildQuery(String type, Analyzer analyzer, Map<String, Float> fieldBoosts, boolean usePhraseSearch, boolean useExactQuery) {
        // The timings taken through this method are used only for the summary log at the end.
        long totalTime = System.currentTimeMillis();
        Analyzer currentAnalyzer = analyzer != null ? analyzer : this.analyzer;

        // 最外层BooleanQuery，所有子查询都作为MUST子句添加
        BooleanQuery.Builder topBooleanQueryBuilder = new BooleanQuery.Builder();

        // 构建设备ID过滤查询（精确匹配）
        long deviceTime = System.currentTimeMillis();
        BooleanQuery.Builder deviceBuilder = null;
        BooleanQuery deviceQuery = null;
        try {
            // The device clause requires at least one listed id: SHOULD inside, MUST outside. For
            // example, ids [d1, d2] on key "devId" match documents whose devId term is d1 or d2.
            if (!TextUtils.isEmpty(deviceIdKey) && this.deviceIds != null && !this.deviceIds.isEmpty()) {
                deviceBuilder = new BooleanQuery.Builder();
                for (String deviceId : deviceIds) {
                    if (!TextUtils.isEmpty(deviceId)) {
                        Term term = new Term(deviceIdKey, deviceId);
                        TermQuery termQuery = new TermQuery(term);
                        deviceBuilder.add(termQuery, BooleanClause.Occur.SHOULD);
                    }
                }
                deviceQuery = deviceBuilder.build();
                topBooleanQueryBuilder.add(deviceQuery, BooleanClause.Occur.MUST);
            }
            long deviceTimeCost = System.currentTimeMillis() - deviceTime;
            long queryTime = System.currentTimeMillis();

            // 【核心】构建关键词查询
            String queryString = queryParams.get("query");
            // The keyword clause is added only when parse stored a non-empty "query"; without it,
            // the result consists of the other clauses alone.
            if (!TextUtils.isEmpty(queryString)) {
                List<String> fields = fieldLists.get("fieldList");
                // With no field list from the request, the type argument's default field names are
                // used and stored back into fieldLists. getFields("fieldList") then returns them,
                // and a repeat call skips the lookup.
                if (fields == null || fields.isEmpty()) {
                    // 无指定字段时，使用该集合类型的默认搜索字段列表
                    fields = IndexFormManager.getFieldNames(type);
                    if (fields == null || fields.isEmpty()) {
                        DSLog.et(TAG, "get search fields null");
                        // Returning null here means the caller gets no query at all, not a query
                        // that lacks the keyword clause.
                        return null;
                    }
                    fieldLists.put("fieldList", fields);
                }

                // Construct multi-fields keyword query
                BooleanQuery query;
                // useExactQuery takes precedence over usePhraseSearch, and the V2 path applies no
                // boosts.
                if (useExactQuery) {
                    // 每个字段使用精确查询
                    query = buildKeywordQueryV2(queryString, fields, currentAnalyzer);
                } else {
                    // 构建关键词多字段查询（普通匹配 + 通配符匹配）
                    query = buildKeywordQuery(queryString, fields, currentAnalyzer, fieldBoosts, usePhraseSearch);
                }
                topBooleanQueryBuilder.add(query, BooleanClause.Occur.MUST);
            }

            long queryTimeCost = System.currentTimeMillis() - queryTime;
            long filterTime = System.currentTimeMillis();

            // 构建过滤查询（filter字段）
            if (!filters.isEmpty()) {
                // Filters, ranges and filter conditions each become one MUST clause, so each must
                // match together with the keyword and device clauses.
                BooleanQuery filter = buildFilterQuery(currentAnalyzer);
                topBooleanQueryBuilder.add(filter, BooleanClause.Occur.MUST);
            }
            long filterTimeCost = System.currentTimeMillis() - filterTime;
            long rangeTime = System.currentTimeMillis();

            // 构建范围过滤查询（数值范围、字符串范围）
            if (!rangeFilters.isEmpty()) {
                topBooleanQueryBuilder.add(buildRangeQuery(), BooleanClause.Occur.MUST);
            }
            long rangeTimeCost = System.currentTimeMillis() - rangeTime;
            long extendTime = System.currentTimeMillis();

            // 构建过滤条件组查询（组间AND关系）
            BooleanQuery extendFilterQuery = null;
            if (!filterConditions.isEmpty()) {
                // Kept in a local so that the same condition query can also be attached to each
                // advance query.
                extendFilterQuery = buildFilterConditionQuery(currentAnalyzer);
                topBooleanQueryBuilder.add(extendFilterQuery, BooleanClause.Occur.MUST);
            }
            long extendTimeCost = System.currentTimeMillis() - extendTime;

            // Built before the advance step because, when advance queries exist, it becomes one
            // SHOULD alternative.
            BooleanQuery topBooleanQuery = topBooleanQueryBuilder.build();

            long buildAdvanceQueryTime = System.currentTimeMillis();

            // 构建高级查询（advanceQuery，OR关系，每个高级查询内含AND条件）
            List<BooleanQuery> advanceQueries = buildAdvanceQueries(currentAnalyzer, deviceBuilder, extendFilterQuery);
            if (advanceQueries != null && advanceQueries.size() > 0) {
                // With advance queries the result becomes an OR, so a document matches if it
                // satisfies the whole main query or any one advance query. For example: (devices
                // AND keyword AND filter) OR (advance keyword AND devices AND conditions).
                topBooleanQueryBuilder = new BooleanQuery.Builder();
                topBooleanQueryBuilder.add(topBooleanQuery, BooleanClause.Occur.SHOULD);
                for (BooleanQuery singleAdvanceQuery : advanceQueries) {
                    topBooleanQueryBuilder.add(singleAdvanceQuery, BooleanClause.Occur.SHOULD);
                }
                topBooleanQuery = topBooleanQueryBuilder.build();
            }
            DSLog.it("PublicQueryBuilder", "built query total cost:%s device:%s keyword:%s filter:%s, " +
                            "range:%s, condition:%s buildAdvanceQueryTime:%s advanceSize:%s",
                    System.currentTimeMillis() - totalTime, deviceTimeCost, queryTimeCost,
                    filterTimeCost, rangeTimeCost, extendTimeCost,
                    System.currentTimeMillis() - buildAdvanceQueryTime, advanceQueries.size());
            return topBooleanQuery;
        } catch (ParseException e) {
            // A ParseException from QueryParser in the keyword, filter or condition steps aborts
            // the build with null. Advance queries catch their own exceptions.
            DSLog.et(TAG, "parse query exception: " + e.getMessage());
            return null;
        }
    }

    private List<BooleanQuery> buildAdvanceQueries(Analyzer analyzer, BooleanQuery.Builder deviceBuilder,
                                BooleanQuery extendFilterQuery) {
        List<BooleanQuery> advanceQueries = new ArrayList<>();
        // More than one advance keyword disables the feature for the whole request; with exactly
        // one, its entry is turned into an alternative.
        if (this.advanceQueries != null && !this.advanceQueries.isEmpty()
            && this.advanceQueries.size() <= 1) {
            this.advanceQueries.forEach((key, fields) ->
            {
                addAdvanceQuery(analyzer, deviceBuilder, extendFilterQuery, advanceQueries, key, fields);
            });
        }

        return advanceQueries;
    }

    private void addAdvanceQuery(Analyzer analyzer, BooleanQuery.Builder deviceBuilder,
                                BooleanQuery extendFilterQuery, List queries, String key, List fields) {
            BooleanQuery booleanQuery = null;
            // Field lists longer than 25 are skipped without a log, and the alternative is simply
            // absent.
            if (fields.size() > 25) {
                return;
            }
            try {
                // Reuses the main keyword path with no boosts and no phrase search. The key
                // arrives unescaped, so QueryParser syntax in it is interpreted, and a syntax
                // error drops this alternative after logging.
                booleanQuery = buildKeywordQuery(key, fields, analyzer,
                    new HashMap<>(), false);
            } catch (ParseException e) {
                DSLog.et("PublicQueryBuilder", "buildAdvanceQuery exception: " + e.getMessage());
            }
            if (booleanQuery != null) {
                // Each alternative requires its keyword plus, when present, the device and
                // condition constraints. deviceBuilder.build() makes a new query from the shared
                // builder's clauses on each call.
                BooleanQuery.Builder singleQueryBuilder = new BooleanQuery.Builder();
                singleQueryBuilder.add(booleanQuery, BooleanClause.Occur.MUST);
                if (deviceBuilder != null) {
                    singleQueryBuilder.add(deviceBuilder.build(), BooleanClause.Occur.MUST);
                }
                if (extendFilterQuery != null) {
                    singleQueryBuilder.add(extendFilterQuery, BooleanClause.Occur.MUST);
                }
                queries.add(singleQueryBuilder.build());
            }
    }

    /**
     * 【核心】构建关键词多字段查询
     *
     * 【在系统中的作用】
     * 对每个搜索字段构建：
     * 1. 普通匹配查询（QueryParser解析，file类型的部分字段使用专用查询）
     * 2. 通配符匹配（WildcardQuery，*keyword*格式，用于部分匹配）
     *    或thirdDonationApp类型的专用精确查询
     *
     * 【双查询模式】
     * - buildMethod==1（新构建）：通配符查询复用缓存的Automaton
     * - 其他（旧构建）：普通WildcardQuery
     *
     * 【权重提升机制】
     * 根据fieldBoosts对指定字段进行BoostQuery权重增强。
     *
     * @param usePhraseSearch 为thirdDonationApp类型时是否使用专用精确查询代替通配符查询
     */
    private BooleanQuery buildKeywordQuery(String queryStr, List<String> fields,
                                            Analyzer analyzer, Map<String, Float> fieldBoosts,
                                            boolean usePhraseSearch)
            throws ParseException {
        BooleanQuery.Builder keyWordQueryBuilder = new BooleanQuery.Builder();
        // Boosts wrap only the parsed field query, never the wildcard or exact alternatives.
        boolean hasBoost = fieldBoosts != null && !fieldBoosts.isEmpty();

        // queryTime sums only the construction time of the wildcard or exact pieces for the log.
        // useActualMethod records whether every wildcard went through the automaton path.
        long queryTime = 0;
        boolean useActualMethod = true;
        if (buildMethod == 1) {
            // These caches live for one call and are keyed by the pattern text, not the field,
            // since the automaton depends only on the pattern. Fields that share a pattern reuse
            // one automaton.
            Map<String, CompiledAutomaton> automatonMap = new HashMap<>();
            Map<String, Automaton> automatonMapNoCompile = new HashMap<>();
            MultiFieldQueryBuilder multiFieldQueryBuilder = null;
            // Exact queries for thirdDonationApp need the donation token fields, so the helper is
            // created once per call and only for that type.
            if ("thirdDonationApp".equals(this.type)) {
                multiFieldQueryBuilder = new MultiFieldQueryBuilder(DonationUtils.getDonationTokenFields(),
                    analyzer, null);
            }

            // 遍历每个搜索字段构建查询条件
            for (String field : fields) {
                String keyWord = queryStr;
                // Analyzed fields get a lower-cased keyword to match their index terms; other
                // fields keep the request's case. For example, "Trip" becomes "trip" for an
                // analyzed title but stays "Trip" for a keyword field.
                if (isAnalyzedField(field)) {
                    keyWord = queryStr.toLowerCase(Locale.ROOT);
                }

                // 普通查询（基于QueryParser解析）
                Query fieldQuery = buildFieldQuery(field, analyzer, keyWord);
                if (hasBoost) {
                    // 应用权重提升
                    Float boost = fieldBoosts.get(field);
                    // A boost within 0.000001 of 1.0 is skipped because wrapping would not change
                    // scores; 1.0 adds nothing, while 2.0 wraps the query.
                    if (boost != null && Math.abs(boost.floatValue() - 1.0f) > 0.000001f) {
                        fieldQuery = new BoostQuery(fieldQuery, boost);
                    }
                }
                // Every piece is SHOULD, so one field's parsed or wildcard match is enough to
                // satisfy the keyword clause.
                keyWordQueryBuilder.add(fieldQuery, BooleanClause.Occur.SHOULD);

                long singleQueryCost = System.currentTimeMillis();

                // The exact query replaces the wildcard only when the migration switch, the
                // caller's flag and the type all agree and the helper exists. The field is mapped
                // through donationFieldMap before use.
                if (FileUtils3.isDonationMigrateV2Enabled(1)
                    && usePhraseSearch && "thirdDonationApp".equals(this.type)
                    && multiFieldQueryBuilder != null) {
                    // thirdDonationApp类型使用专用精确查询
                    Query phraseQuery = multiFieldQueryBuilder.buildExactQuery(queryStr, DonationUtils
                                        .donationFieldMap.get(field));
                    keyWordQueryBuilder.add(phraseQuery, BooleanClause.Occur.SHOULD);
                } else {
                    // 通配符查询（*关键词*格式，实现部分匹配，如搜索"游"可匹配"旅游"）
                    String wildcardKey = "*" + keyWord + "*";
                    Term wildcardTerm = new Term(field, wildcardKey);

                    Automaton tempAutomaton;
                    CompiledAutomaton compiledAutomaton;
                    if (!automatonMapNoCompile.containsKey(wildcardKey)) {
                        // Automaton缓存未命中，创建新的自动机
                        tempAutomaton = WildcardQuery.toAutomaton(wildcardTerm);
                        compiledAutomaton = new CompiledAutomaton(tempAutomaton, null,
                            true, 10000, false);
                        // 缓存自动机及其编译结果
                        automatonMapNoCompile.put(wildcardKey, tempAutomaton);
                        automatonMap.put(wildcardKey, compiledAutomaton);
                    } else {
                        // 复用已缓存的自动机
                        tempAutomaton = automatonMapNoCompile.get(wildcardKey);
                        compiledAutomaton = automatonMap.getOrDefault(wildcardKey, null);
                    }

                    // A null in either cache slot also clears useActualMethod, so the log shows
                    // that this call was not served by automata alone.
                    if (tempAutomaton == null || compiledAutomaton == null) {
                        // Automaton不可用，降级使用普通WildcardQuery
                        Query wildcardQuery = buildWildcardQuery(field, wildcardKey);
                        keyWordQueryBuilder.add(wildcardQuery, BooleanClause.Occur.SHOULD);
                        useActualMethod = false;
                    } else {
                        // 使用已构建的Automaton创建通配符查询
                        Query automatonQuery = buildAutomatonQuery(wildcardTerm, tempAutomaton, compiledAutomaton);
                        keyWordQueryBuilder.add(automatonQuery, BooleanClause.Occur.SHOULD);
                    }
                }

                queryTime += System.currentTimeMillis() - singleQueryCost;
            }
        } else {
            // Older path: the same parsed query and boost rules, but a new WildcardQuery per field
            // and no caching.
            for (String field : fields) {
                String keyWord = queryStr;
                if (isAnalyzedField(field)) {
                    keyWord = queryStr.toLowerCase(Locale.ROOT);
                }
                Query fieldQuery = buildFieldQuery(field, analyzer, keyWord);
                if (hasBoost) {
                    Float boost = fieldBoosts.get(field);
                    if (boost != null && Math.abs(boost.floatValue() - 1.0f) > 0.000001f) {
                        fieldQuery = new BoostQuery(fieldQuery, boost);
                    }
                }
                keyWordQueryBuilder.add(fieldQuery, BooleanClause.Occur.SHOULD);

                long singleQueryCost = System.currentTimeMillis();
                // 通配符匹配，*关键词*匹配
                Query queryKeyWordWildcard = buildWildcardQuery(field, "*" + keyWord + "*");
                keyWordQueryBuilder.add(queryKeyWordWildcard, BooleanClause.Occur.SHOULD);
                queryTime += System.currentTimeMillis() - singleQueryCost;
            }
            useActualMethod = false;
        }

        DSLog.it("PublicQueryBuilder", "built query buildKeyWordQuery wildcard cost:%s" +
                        " fieldSize:%s method:%s useActualMethod:%s",
                queryTime, fields.size(), buildMethod, useActualMethod);
        return keyWordQueryBuilder.build();
    }

    /**
     * Lower-cases the keyword for every field whatever its index type and ORs one exact query per
     * field; it adds no boosts and no wildcard pieces.
     */
    private BooleanQuery buildKeywordQueryV2(String queryStr, List<String> fields, Analyzer analyzer) throws ParseException {
        BooleanQuery.Builder keywordBuilder = new BooleanQuery.Builder();
        MultiFieldQueryBuilder multiFieldQueryBuilder = new MultiFieldQueryBuilder(
            fields.toArray(new String[0]), analyzer, null);

        long queryTime = 0;
        // The timer wraps the whole loop, so the logged cost is a total, not a per-field figure.
        long singleQueryCost = System.currentTimeMillis();
        for (String field : fields) {
            Query query = multiFieldQueryBuilder.buildExactQuery(queryStr.toLowerCase(Locale.ROOT), field);
            keywordBuilder.add(query, BooleanClause.Occur.SHOULD);
        }
        queryTime += System.currentTimeMillis() - singleQueryCost;

        DSLog.it("PublicQueryBuilder", "built query buildKeyWordQueryV2 wildcard cost:%s fieldSize:%s ",
                 queryTime, fields.size());
        return keywordBuilder.build();
    }

    /**
     * For the file type, three text fields use the helper's slop, phrase and exact builders. Every
     * other case parses the text with QueryParser on that field, using the AND default operator.
     */
    private Query buildFieldQuery(String field, Analyzer analyzer, String queryStr) throws ParseException {
        if ("file".equals(type)) {
            // file类型的content、suggest_text_1、suggest_text_1_full字段使用专用查询方式
            MultiFieldQueryBuilder multiFieldQueryBuilder = new MultiFieldQueryBuilder(
                new String[]{"content", "suggest_text_1", "suggest_text_1_full"}, analyzer, null);
            if ("content".equals(field)) {
                DSLog.it(TAG, "built query use StandardAnalyzer for field:%s", field);
                return multiFieldQueryBuilder.buildSlopFieldQuery(queryStr, "content");
            } else if ("suggest_text_1".equals(field)) {
                return multiFieldQueryBuilder.createPhraseQuery(queryStr, "suggest_text_1");
            } else if ("suggest_text_1_full".equals(field)) {
                return multiFieldQueryBuilder.buildExactQuery(queryStr, "suggest_text_1_full");
            }
        }
        QueryParser q = new QueryParser(field, analyzer);
        q.setDefaultOperator(defaultOperator);
        return q.parse(queryStr);
    }

    /**
     * Plain wildcard query; the library turns the pattern into an automaton itself.
     */
    private Query buildWildcardQuery(String field, String keyword) {
        return new WildcardQuery(new Term(field, keyword));
    }

    /**
     * The term's field decides which index field the prepared automaton is run against.
     */
    private Query buildAutomatonQuery(Term term, Automaton automaton, CompiledAutomaton compiledAutomaton) {
        return new AutomatonQuery(term, automaton);
    }

    /**
     * Only analyzed, analyzedNoNorms and sorted count. An unknown field or any other type, such as
     * long or sortedNoAnalyzed, is treated as not analyzed, so its text keeps its case.
     */
    private boolean isAnalyzedField(String field) {
        IndexForm indexForm = indexForms.get(field);
        if (indexForm == null) {
            return false;
        }
        String indexType = indexForm.getIndexType();
        return "analyzed".equals(indexType) || "analyzedNoNorms".equals(indexType) || "sorted".equals(indexType);
    }

    /**
     * Lists the index-form fields that pass isAnalyzedField, in the map's iteration order.
     */
    public List<String> getAnalyzedFields() {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, IndexForm> entry : indexForms.entrySet()) {
            if (isAnalyzedField(entry.getKey())) {
                fields.add(entry.getKey());
            }
        }
        return fields;
    }

    /**
     * 构建过滤查询
     *
     * 【在系统中的作用】
     * filter的key为过滤值，value为要匹配的字段列表：
     * - key形如"*值*"：对每个字段构建普通查询和通配符查询
     * - 其他：分词字段使用QueryParser.escape + buildFieldQuery，其他字段使用TermQuery精确匹配
     *
     * 【过滤条件示例】
     * filter: {"旅游": ["eventType", "title"]}
     * → 查询 = (eventType=旅游 OR title=旅游)，多个过滤值之间为AND关系
     */
    private BooleanQuery buildFilterQuery(Analyzer analyzer) throws ParseException {
        BooleanQuery.Builder filterBuilder = new BooleanQuery.Builder();
        long queryTime = 0;
        long disposeSize = 0;
        boolean useActualMethod = true;
        boolean isWildcard = false;
        for (Map.Entry<String, List<String>> entry : filters.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            BooleanQuery.Builder bq = new BooleanQuery.Builder();

            // Only a key longer than one character that starts and ends with an asterisk takes
            // this branch. "*" alone is matched literally, and "**" leaves an empty inner keyword.
            if (key.length() > 1 && key.startsWith("*") && key.endsWith("*")) {
                isWildcard = true;
                String singleKey = key.substring(1, key.length() - 1);
                // The inner text is escaped before both uses, so special characters stay literal
                // in QueryParser and in the wildcard pattern.
                singleKey = QueryParser.escape(singleKey);
                if (buildMethod == 1) {
                    // As in buildKeywordQuery, the automaton cache is created per filter key and
                    // shared across that key's fields.
                    Map<String, CompiledAutomaton> automatonMap = new HashMap<>();
                    Map<String, Automaton> automatonMapNoCompile = new HashMap<>();
                    for (String value : values) {
                        String keyWord = singleKey;
                        if (isAnalyzedField(value)) {
                            keyWord = singleKey.toLowerCase(Locale.ROOT);
                        }
                        Query phraseQuery = buildFieldQuery(value, analyzer, keyWord);
                        bq.add(phraseQuery, BooleanClause.Occur.SHOULD);

                        long singleQueryCost = System.currentTimeMillis();
                        String wildcardKey = "*" + keyWord + "*";
                        Term wildcardTerm = new Term(value, wildcardKey);
                        Automaton tempAutomaton;
                        CompiledAutomaton compiledAutomaton;
                        if (!automatonMapNoCompile.containsKey(wildcardKey)) {
                            tempAutomaton = WildcardQuery.toAutomaton(wildcardTerm);
                            compiledAutomaton = new CompiledAutomaton(tempAutomaton, null,
                                true, 10000, false);
                            // 缓存自动机及其编译结果
                            automatonMapNoCompile.put(wildcardKey, tempAutomaton);
                            automatonMap.put(wildcardKey, compiledAutomaton);
                        } else {
                            tempAutomaton = automatonMapNoCompile.get(wildcardKey);
                            compiledAutomaton = automatonMap.getOrDefault(wildcardKey, null);
                        }

                        Query wildcardQuery;
                        if (tempAutomaton == null || compiledAutomaton == null) {
                            // 通配符匹配，*关键词*匹配
                            wildcardQuery = buildWildcardQuery(value, wildcardKey);
                            bq.add(wildcardQuery, BooleanClause.Occur.SHOULD);
                            useActualMethod = false;
                        } else {
                            wildcardQuery = buildAutomatonQuery(wildcardTerm, tempAutomaton, compiledAutomaton);
                            bq.add(wildcardQuery, BooleanClause.Occur.SHOULD);
                        }
                        queryTime += System.currentTimeMillis() - singleQueryCost;
                        disposeSize++;
                    }
                } else {
                    for (String value : values) {
                        String keyWord = singleKey;
                        if (isAnalyzedField(value)) {
                            keyWord = singleKey.toLowerCase(Locale.ROOT);
                        }
                        Query query = buildFieldQuery(value, analyzer, keyWord);
                        bq.add(query, BooleanClause.Occur.SHOULD);

                        long singleQueryCost = System.currentTimeMillis();
                        Query queryKeyWordWildcard = buildWildcardQuery(value, "*" + keyWord + "*");
                        bq.add(queryKeyWordWildcard, BooleanClause.Occur.SHOULD);
                        queryTime += System.currentTimeMillis() - singleQueryCost;
                        disposeSize++;
                    }
                    // Marks the call as not using automata, for the log.
                    useActualMethod = false;
                }
            } else {
                // Non-wildcard keys: analyzed fields get the lower-cased, escaped key parsed by
                // QueryParser, and other fields need the exact term. For example, {"Travel":
                // ["eventType", "title"]} with only title analyzed gives title:travel OR the
                // eventType term "Travel".
                for (String value : values) {
                    String keyWord = key;
                    boolean isAnalyzedField = isAnalyzedField(value);
                    if (isAnalyzedField) {
                        keyWord = keyWord.toLowerCase(Locale.ROOT);
                    }
                    long singleQueryCost = System.currentTimeMillis();
                    if (isAnalyzedField) {
                        keyWord = QueryParser.escape(keyWord);
                        Query query = buildFieldQuery(value, analyzer, keyWord);
                        bq.add(query, BooleanClause.Occur.SHOULD);
                    } else {
                        Term term = new Term(value, keyWord);
                        TermQuery termQuery = new TermQuery(term);
                        bq.add(termQuery, BooleanClause.Occur.SHOULD);
                    }
                    queryTime += System.currentTimeMillis() - singleQueryCost;
                    disposeSize++;
                }
            }
            // Each filter key is a MUST group, so two keys must both match, while each key may
            // match any of its fields.
            filterBuilder.add(bq.build(), BooleanClause.Occur.MUST);
        }
        DSLog.it("PublicQueryBuilder", "built query buildFilterQuery wildcard cost:%s filterMap:%s" +
                " isWildcard:%s disposeSize:%s useActualMethod:%s",
            queryTime, filters.size(), isWildcard, disposeSize, useActualMethod);
        return filterBuilder.build();
    }

    /**
     * Builds one MUST clause per condition group; inside a group each field is a SHOULD
     * alternative, and so is each value inside a field. For example,
     * [{"a":["x"],"b":["y"]},{"c":["z"]}] gives (a:x OR b:y) AND c:z.
     */
    private BooleanQuery buildFilterConditionQuery(Analyzer analyzer) throws ParseException {
        BooleanQuery.Builder filterBuilder = new BooleanQuery.Builder();
        long queryTime = 0;
        long disposeSize = 0;
        boolean isWildcard = false;
        for (Map<String, List<String>> filterMap: filterConditions) {
            BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
            for (Map.Entry<String, List<String>> entry : filterMap.entrySet()) {
                String key = entry.getKey();
                boolean isAnalyzedField = isAnalyzedField(key);
                List<String> values = entry.getValue();
                BooleanQuery.Builder bq = new BooleanQuery.Builder();
                for (String value : values) {
                    // Asterisk-wrapped values get both a plain WildcardQuery and a parsed query on
                    // the inner text. This method never uses the automaton path, whatever
                    // buildMethod is.
                    if (value.length() > 1 && value.startsWith("*") && value.endsWith("*")) {
                        isWildcard = true;
                        value = QueryParser.escape(value.substring(1, value.length() - 1));
                        if (isAnalyzedField) {
                            value = value.toLowerCase(Locale.ROOT);
                        }
                        long singleQueryCost = System.currentTimeMillis();
                        Query queryKeyWordWildcard = buildWildcardQuery(key, "*" + value + "*");
                        bq.add(queryKeyWordWildcard, BooleanClause.Occur.SHOULD);
                        queryTime += System.currentTimeMillis() - singleQueryCost;
                        Query query = buildFieldQuery(key, analyzer, value);
                        bq.add(query, BooleanClause.Occur.SHOULD);
                    } else {
                        // Plain values are escaped, lower-cased for analyzed fields and parsed
                        // with QueryParser even on non-analyzed fields, unlike the exact terms
                        // that buildFilterQuery uses.
                        value = QueryParser.escape(value);
                        if (isAnalyzedField) {
                            value = value.toLowerCase(Locale.ROOT);
                        }
                        long singleQueryCost = System.currentTimeMillis();
                        bq.add(buildFieldQuery(key, analyzer, value), BooleanClause.Occur.SHOULD);
                        queryTime += System.currentTimeMillis() - singleQueryCost;
                    }
                    disposeSize++;
                }
                queryBuilder.add(bq.build(), BooleanClause.Occur.SHOULD);
            }
            filterBuilder.add(queryBuilder.build(), BooleanClause.Occur.MUST);
        }
        DSLog.it("PublicQueryBuilder", "built query buildFilterConditionQuery wildcard cost:%s filterMap:%s" +
                " isWildcard:%s disposeSize:%s",
            queryTime, filterConditions.size(), isWildcard, disposeSize);
        return filterBuilder.build();
    }

    /**
     * Each range becomes a MUST point or term range query chosen by the field's index type. Fields
     * absent from the index forms, unsupported types and unparsable bounds add nothing.
     */
    private BooleanQuery buildRangeQuery() {
        BooleanQuery.Builder rangeBuilder = new BooleanQuery.Builder();
        for (Map.Entry<String, List<String>> entry : rangeFilters.entrySet()) {
            String key = entry.getKey();
            String lower = entry.getValue().get(0);
            String upper = entry.getValue().get(1);
            String indexStatus;
            IndexForm indexForm = indexForms.get(key);
            // expirationDateTimeStamp is always ranged as long, even without an index form.
            if (key.equals("expirationDateTimeStamp")) {
                indexStatus = "long";
            } else if (indexForm == null) {
                // 请求中的field在indexForms中不存在
                continue;
            } else {
                indexStatus = indexForm.getIndexType();
            }
            try {
                // Point range bounds are inclusive. For example, a long field with lower "10" and
                // upper "20" yields LongPoint.newRangeQuery(field, 10, 20).
                if ("long".equals(indexStatus)) {
                    long lowerValue = TextUtils.isEmpty(lower) ? Long.MIN_VALUE : Long.parseLong(lower);
                    long upperValue = TextUtils.isEmpty(upper) ? Long.MAX_VALUE : Long.parseLong(upper);
                    rangeBuilder.add(LongPoint.newRangeQuery(key, lowerValue, upperValue), BooleanClause.Occur.MUST);
                } else if ("integer".equals(indexStatus)) {
                    int lowerValue = TextUtils.isEmpty(lower) ? Integer.MIN_VALUE : Integer.parseInt(lower);
                    int upperValue = TextUtils.isEmpty(upper) ? Integer.MAX_VALUE : Integer.parseInt(upper);
                    rangeBuilder.add(IntPoint.newRangeQuery(key, lowerValue, upperValue), BooleanClause.Occur.MUST);
                } else if ("float".equals(indexStatus)) {
                    float lowerValue = TextUtils.isEmpty(lower) ? Float.MIN_VALUE : Float.parseFloat(lower);
                    float upperValue = TextUtils.isEmpty(upper) ? Float.MAX_VALUE : Float.parseFloat(upper);
                    rangeBuilder.add(FloatPoint.newRangeQuery(key, lowerValue, upperValue), BooleanClause.Occur.MUST);
                } else if ("double".equals(indexStatus)) {
                    double lowerValue = TextUtils.isEmpty(lower) ? Double.MIN_VALUE : Double.parseDouble(lower);
                    double upperValue = TextUtils.isEmpty(upper) ? Double.MAX_VALUE : Double.parseDouble(upper);
                    rangeBuilder.add(DoublePoint.newRangeQuery(key, lowerValue, upperValue), BooleanClause.Occur.MUST);
                } else if ("sorted".equals(indexStatus) || "sortedNoAnalyzed".equals(indexStatus)) {
                    // String ranges compare terms and include both bounds.
                    rangeBuilder.add(TermRangeQuery.newStringRange(key, lower, upper, true, true),
                        BooleanClause.Occur.MUST);
                } else {
                    DSLog.et(TAG, "invalid indexStatus: " + indexStatus);
                }
            } catch (NumberFormatException e) {
                // A bad number drops only that field's range; the loop goes on with the other
                // fields.
                DSLog.et(TAG, "parse to %s exception: %s", indexStatus, e.getMessage());
            }
        }
        return rangeBuilder.build();
    }

    /**
     * Maps each orderBy entry to a SortField in stored order, so a later entry only breaks ties
     * left by earlier ones.
     */
    Sort buildSort() {
        List<SortField> sortFields = new ArrayList<>(orderBys.size());

        for (Map.Entry<String, String> entry : orderBys.entrySet()) {
            String field = entry.getKey();
            String direction = entry.getValue();
            // Special case, relevance sort by score
            if ("relevance".equals(field)) {
                // relevance sorts by score, and the requested direction is not applied to it.
                sortFields.add(SortField.FIELD_SCORE);
                continue;
            }
            IndexForm indexForm = indexForms.get(field);
            if (indexForm == null) {
                DSLog.it(TAG, "order field %s is not found in IndexForm List", field);
                continue;
            }
            String indexStatus = indexForm.getIndexType();
            // Anything other than "DESC" sorts ascending, which for parsed input means "ASC".
            boolean isDesc = direction.equals("DESC");
            if ("sorted".equals(indexStatus) || "sortedNoAnalyzed".equals(indexStatus)) {
                sortFields.add(new SortField(field, SortField.Type.STRING, isDesc));
            } else if ("long".equals(indexStatus)) {
                sortFields.add(new SortField(field, SortField.Type.LONG, isDesc));
            } else if ("integer".equals(indexStatus)) {
                sortFields.add(new SortField(field, SortField.Type.INT, isDesc));
            } else {
                // Other index types, for example float and double, are logged and left out of the
                // sort.
                DSLog.it(TAG, "IndexStatus of " + field + " does not support sort");
            }
        }

        // With no usable sort field the default Sort is returned, which orders by relevance score.
        if (sortFields.isEmpty()) {
            return new Sort();
        }

        SortField[] sortArray = new SortField[sortFields.size()];
        return new Sort(sortFields.toArray(sortArray));
    }

    public Map<String, SearchOptions> getGroupSearchProperties() {
        return groupSearchProperties;
    }

    /**
     * Each key whose value is an object gets options from isNeedPhotos (default false) and
     * needPhotoCount (default 2). Non-object values are skipped, and an exception from the setters
     * skips only that field.
     */
    private void parseGroupSearchProperties(JSONObject jsonObject) {
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String field = iterator.next();
            JSONObject keyJson = jsonObject.optJSONObject(field);
            if (keyJson == null) {
                continue;
            }
            SearchOptions groupSearchProperty = new SearchOptions();
            try {
                groupSearchProperty.setEnabled(keyJson.optBoolean("isNeedPhotos", false));
                groupSearchProperty.setLimit(keyJson.optInt("needPhotoCount", 2));
                groupSearchProperties.put(field, groupSearchProperty);
            } catch (Exception e) {
                DSLog.et(TAG, "praseGroupSearchProperties fail, field:" + field);
            }
        }
    }

    /**
     * Returns the live list of condition groups parsed so far.
     */
    public List<Map<String, List<String>>> getFilterConditions() {
        return filterConditions;
    }
}
