/*
 * Runs faceted grouping over a Lucene index. A TermGroupSelector per configured field reads each
 * matching document's term, and custom collectors count how often each value occurs. searchGroups
 * splits pipe-separated values, applies an optional substring filter and returns the most frequent
 * values per field, optionally with a sample document. searchAllGroups ranks unfiltered values by
 * count with one cover document each. searchTimeline counts whole values of the first field and
 * orders them descending. Selectors are built once in the constructor and shared by every
 * collector made for that field within a search.
 */
package unnamed;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.grouping.GroupSelector;
import org.apache.lucene.search.grouping.TermGroupSelector;
import org.apache.lucene.util.BytesRef;

public class GroupingSearcher {
    /**
     * Keeps the order of the sort fields; the first one is the field searchTimeline groups by.
     */
    private final List<String> groupFields = new ArrayList<>();
    private final Map<String, GroupSelector<BytesRef>> groupSelectors = new HashMap<>();
    private final List<String> lowerCaseFields;

    /**
     * lowerCaseSortFields names the fields whose filter matching ignores case. It is kept by
     * reference and must be non-null, because searchGroups calls contains on it.
     */
    GroupingSearcher(List<String> sortFields, List<String> lowerCaseSortFields) {
        for (String sortField : sortFields) {
            groupFields.add(sortField);
            groupSelectors.put(sortField, new TermGroupSelector(sortField));
        }
        this.lowerCaseFields = lowerCaseSortFields;
    }

    /**
     * search top [limit] groups for every field group.
     */
    public List<Recommendation> searchGroups(IndexSearcher searcher, Query query, String filterKey, int limit, Map<String, SearchOptions> optionsMap) throws IOException {
        // One GroupCollector per field. MultiCollector runs them all in a single pass, so the
        // query is executed only once.
        List<GroupCollector> collectors = new ArrayList<>();
        for (String groupField : groupFields) {
            GroupSelector<BytesRef> selector = groupSelectors.get(groupField);
            boolean ignoreCase = lowerCaseFields.contains(groupField);
            // optionsMap must be non-null. A field with no entry gets null options, which turns
            // off document loading for that field.
            collectors.add(new GroupCollector(selector, groupField, filterKey, limit, optionsMap.getOrDefault(groupField, null), ignoreCase));
        }
        Collector multiCollector;
        multiCollector = MultiCollector.wrap(collectors);
        if (multiCollector == null) {
            return Collections.emptyList();
        }
        // After this call the collectors hold their counts. collectRecommendations then reads
        // documents by index-wide doc id through the same searcher.
        searcher.search(query, multiCollector);
        List<Recommendation> result = new ArrayList<>();
        // Results are concatenated in field order; each field's part has already been cut by the
        // rules in collectRecommendations.
        for (GroupCollector collector : collectors) {
            List<Recommendation> recommendations = collector.collectRecommendations(searcher);
            result.addAll(recommendations);
        }
        return result;
    }

    /**
     * group by the first group field, sorted by group value descending
     */
    public List<Recommendation> searchTimeline(IndexSearcher searcher, Query query) throws IOException {
        // With no sort fields, get(0) throws IndexOutOfBoundsException.
        String mainGroupField = groupFields.get(0);
        GroupSelector<BytesRef> selector = groupSelectors.get(mainGroupField);
        TimelineCollector collector = new TimelineCollector(selector, mainGroupField);
        // TimelineCollector does not split on '|', so a value like "a|b" counts as one group.
        searcher.search(query, collector);
        return collector.collectRecommendations();
    }

    /**
     * ignoreFilterLimit caps how many values per field get a cover document. The returned map has
     * one entry per field, keyed by field name.
     */
    public Map<String, List<Recommendation>> searchAllGroups(IndexSearcher searcher, Query query, int ignoreFilterLimit) throws IOException {
        List<AllGroupsCollector> collectors = new ArrayList<>(groupFields.size());
        for (String groupField : groupFields) {
            GroupSelector<BytesRef> selector = groupSelectors.get(groupField);
            collectors.add(new AllGroupsCollector(selector, groupField, ignoreFilterLimit));
        }
        Collector multiCollector;
        multiCollector = MultiCollector.wrap(collectors);
        if (multiCollector == null) {
            return new HashMap<>(0);
        }
        searcher.search(query, multiCollector);
        Map<String, List<Recommendation>> result = new HashMap<>(collectors.size());
        for (AllGroupsCollector collector : collectors) {
            String field = collector.getGroupField();
            // Entries are ordered by count, descending. Each value maps to the last document
            // collected for it.
            LinkedHashMap<String, Document> features = collector.getCoverDocs(searcher);
            List<Recommendation> recommendations = new ArrayList<>(features.size());
            for (Map.Entry<String, Document> entry : features.entrySet()) {
                String value = entry.getKey();
                Document document = entry.getValue();
                IndexData indexData = IndexDataMapper.toIndexData(document);
                List<IndexData> indexDatas = new ArrayList<>(1);
                indexDatas.add(indexData);
                // Counts every matching document that holds the value, since AllGroupsCollector
                // applies no filter.
                int count = collector.getCount(value);
                Recommendation recommendation = new Recommendation(field, value, indexDatas, count);
                recommendations.add(recommendation);
            }
            result.put(field, recommendations);
        }
        return result;
    }

    /**
     * Counts each filtered, split group value. When options are enabled, it also remembers one
     * index-wide doc id per value, so a representative document can be attached later.
     */
    private static class GroupCollector extends SimpleCollector {
        /**
         * 分组字段
         */
        private final String groupField;

        /**
         * 分组键值和数量的映射
         */
        private final Map<String, Integer> groupCounts = new HashMap<>();

        /**
         * Maps a value to the doc id of the last document collected for it. It is filled only when
         * options are enabled. Keys are the whole term plus each kept, possibly lowercased, piece.
         */
        private Map<String, Integer> docIds = new HashMap<>();

        private final GroupSelector<BytesRef> selector;

        private final int limit;
        private final String filter;
        /**
         * True for any non-null filter, including an empty one. Every string contains the empty
         * string, so an empty filter lets all values through.
         */
        private final boolean hasFilter;

        private final boolean ignoreCase;

        private SearchOptions options;

        private int docBase;

        GroupCollector(GroupSelector<BytesRef> selector, String groupField, String filter, int limit, SearchOptions options, boolean ignoreCase) {
            this.selector = selector;
            this.groupField = groupField;
            this.hasFilter = filter != null;
            this.ignoreCase = ignoreCase;
            // Lowercased with Locale.ROOT, the same way splitValues lowercases values, so the
            // contains check compares like with like.
            this.filter = (ignoreCase && filter != null) ? filter.toLowerCase(Locale.ROOT) : filter;
            this.limit = limit;
            this.options = options;
        }

        @Override
        protected void doSetNextReader(LeafReaderContext context) throws IOException {
            selector.setNextReader(context);
            // docBase turns segment-local doc ids into the index-wide ids that IndexSearcher.doc
            // expects.
            docBase = context.docBase;
        }

        @Override
        public void collect(int doc) throws IOException {
            // advanceTo must come before currentValue. Documents without the field give null and
            // are not counted.
            selector.advanceTo(doc);
            BytesRef groupValue = selector.currentValue();
            if (groupValue == null) {
                return;
            }
            if (options != null && options.isEnabled()) {
                docIds.put(groupValue.utf8ToString(), docBase + doc);
            }
            List<String> values = splitValues(groupValue);
            for (String value : values) {
                if (options != null && options.isEnabled()) {
                    docIds.put(value, docBase + doc);
                }
                // Adds 1 per kept piece, so "a|a" counts a twice. With ignoreCase on, "Foo" and
                // "foo" merge into one lowercased group.
                groupCounts.merge(value, 1, Integer::sum);
            }
        }

        public List<Recommendation> collectRecommendations(IndexSearcher searcher) {
            List<Recommendation> recommendations = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : groupCounts.entrySet()) {
                String value = entry.getKey();
                Integer count = entry.getValue();
                Recommendation recommendation = new Recommendation(groupField, value, null, count);
                recommendations.add(recommendation);
            }
            DSLog.it("MultiGroupingSearch", "groupSearch groupField: " + groupField + ", total group: " + recommendations.size());
            // With ten groups or fewer, all of them are returned in HashMap order and limit is
            // ignored. With more, they are sorted by count, descending, and cut to limit.
            if (recommendations.size() <= 10) {
                loadDocuments(searcher, recommendations);
                // 所有分组值作为推荐结果
                return recommendations;
            } else {
                // 对list依照出现的次数降序排列
                Collections.sort(recommendations, (o1, o2) -> compareByCount(o1, o2));
                int size = recommendations.size();
                // Example: 25 groups with limit 5 return the five most frequent; with limit 40,
                // all 25 are returned.
                int subSize = limit < size ? limit : size;
                // 加载分组对应的文档
                List<Recommendation> subList = new ArrayList<>(subSize);
                // Loads documents over the whole sorted list in order, so the options quota goes
                // to the most frequent values first.
                loadDocuments(searcher, recommendations);
                for (int i = 0; i < subSize; i ++) {
                    subList.add(recommendations.get(i));
                }
                return subList;
            }
        }

        private static int compareByCount(Recommendation o1, Recommendation o2) {
            // Arguments are swapped so the list sorts by count, largest first.
            return Long.compare(o2.getCount(), o1.getCount());
        }

        /**
         * Does nothing unless options are enabled. Otherwise it loads at most options.getLimit()
         * documents (-1 means no cap) and attaches each one as a one-element IndexData list.
         * Values with no recorded doc id are skipped and use none of the quota.
         */
        private void loadDocuments(IndexSearcher searcher, List<Recommendation> recommendationList) {
            long before = System.currentTimeMillis();
            int loadThumbCount = 0;
            if (options != null && options.isEnabled()) {
                // This local shadows the group-count field: it is the document quota from options.
                int limit = options.getLimit();
                for (Recommendation recommendation: recommendationList) {
                    if (limit != -1 && loadThumbCount >= limit) {
                        break;
                    }
                    String value = recommendation.getValue();
                    if (!docIds.containsKey(value)) {
                        continue;
                    }
                    int docId = docIds.get(value);
                    try {
                        Document document = searcher.doc(docId);
                        IndexData indexData = IndexDataMapper.toIndexData(document);
                        List<IndexData> indexDatas = new ArrayList<>(1);
                        indexDatas.add(indexData);
                        recommendation.setIndexDataList(indexDatas);
                    } catch (Exception e) {
                        DSLog.et("MultiGroupingSearch", "read a document has IOException: " + e.getMessage());
                    } finally {
                        // In finally, so a document that fails to load still uses up one slot of
                        // the quota.
                        loadThumbCount++;
                    }
                }
                long delta = System.currentTimeMillis() - before;
                DSLog.it("MultiGroupingSearch", "groupSearch getThumbnails cost: " + delta + " count:" + loadThumbCount);
            }
        }

        /**
         * Splits on a literal '|', escaped because split takes a regex, and drops empty pieces.
         * With a filter, it keeps only pieces that contain it, lowercased first when ignoreCase is
         * set. Example: "Work||Home" with filter "wo" and ignoreCase gives ["work"].
         */
        private List<String> splitValues(BytesRef groupValue) {
            String[] values = groupValue.utf8ToString().split("\\|");
            List<String> result = new ArrayList<>();
            for (String value: values) {
                if (!TextUtils.isEmpty(value)) {
                    // 如果不满足过滤表达式的条件，不进行有效结果返回
                    if (!hasFilter) {
                        result.add(value);
                    } else {
                        if (ignoreCase) {
                            value = value.toLowerCase(Locale.ROOT);
                        }
                        if (value.contains(filter)) {
                            result.add(value);
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public ScoreMode scoreMode() {
            // Only counting is done, so Lucene need not compute scores.
            return ScoreMode.COMPLETE_NO_SCORES;
        }
    }

    /**
     * Counts every non-empty piece of the split value with no filter, and keeps the last doc id
     * seen for each piece as its cover document.
     */
    private static class AllGroupsCollector extends SimpleCollector {

        private final String groupField;

        private final Map<String, Integer> groupCounts = new HashMap<>();

        private final Map<String, Integer> groupDocIds = new HashMap<>();

        private final GroupSelector<BytesRef> selector;

        /**
         * The most values per field that getCoverDocs returns.
         */
        private final int limit;

        private int docBase;

        AllGroupsCollector(GroupSelector<BytesRef> selector, String groupField, int maxFilterLimit) {
            this.selector = selector;
            this.groupField = groupField;
            this.limit = maxFilterLimit;
        }

        @Override
        protected void doSetNextReader(LeafReaderContext context) throws IOException {
            selector.setNextReader(context);
            docBase = context.docBase;
        }

        @Override
        public void collect(int doc) throws IOException {
            selector.advanceTo(doc);
            BytesRef groupValue = selector.currentValue();
            if (groupValue == null) {
                return;
            }
            List<String> values = splitValues(groupValue);
            for (String value : values) {
                groupCounts.merge(value, 1, Integer::sum);
                // Overwritten on each hit, so the cover document is the last one collected for the
                // value.
                groupDocIds.put(value, docBase + doc);
            }
        }

        public String getGroupField() {
            return groupField;
        }

        /**
         * Returns 0 for a value that was never collected.
         */
        public int getCount(String value) {
            Integer integer = groupCounts.get(value);
            if (integer == null) {
                return 0;
            } else {
                return integer;
            }
        }

        /**
         * @return java.util.LinkedHashMap<String, Document> key是分组字段值，value是最后收集到的分组字段值为key的doc
         */
        public LinkedHashMap<String, Document> getCoverDocs(IndexSearcher searcher) {
            DSLog.it("AllGroupsWithOneDocCollector", "getCoverData groupField: " + groupField + ", total group: " + groupCounts.size());
            // 对list依照出现的次数降序排列
            List<Map.Entry<String, Integer>> list = new ArrayList<>(groupCounts.entrySet());
            // Collections.sort is stable, so values with equal counts keep their HashMap iteration
            // order.
            Collections.sort(list, (o1, o2) -> compareByCount(o1, o2));
            int size = list.size();
            // A limit larger than the number of groups returns all of them.
            int subSize = limit < size ? limit : size;
            LinkedHashMap<String, Document> subMap = new LinkedHashMap<>(subSize);
            for (int i = 0; i < subSize; i++) {
                Map.Entry<String, Integer> entry = list.get(i);
                String groupValue = entry.getKey();
                int docId = groupDocIds.get(groupValue);
                try {
                    Document document = searcher.doc(docId);
                    subMap.put(groupValue, document);
                } catch (IOException e) {
                    DSLog.et("AllGroupsWithOneDocCollector", "read a document has IOException: " + e.getMessage());
                }
            }
            return subMap;
        }

        private static int compareByCount(Map.Entry o1, Map.Entry o2) {
            // The entries are raw Map.Entry, so the Integer counts are cast before comparing,
            // largest first.
            return Integer.compare((int) o2.getValue(), (int) o1.getValue());
        }

        private List<String> splitValues(BytesRef groupValue) {
            String[] values = groupValue.utf8ToString().split("\\|");
            List<String> result = new ArrayList<>();
            for (String value: values) {
                if (!TextUtils.isEmpty(value)) {
                    result.add(value);
                }
            }
            return result;
        }

        @Override
        public ScoreMode scoreMode() {
            return ScoreMode.COMPLETE_NO_SCORES;
        }
    }

    /**
     * Counts whole term values of one field without splitting or filtering. It never loads
     * documents, so it does not track docBase.
     */
    private static class TimelineCollector extends SimpleCollector {
        /**
         * 分组字段
         */
        private final String groupField;

        /**
         * 分组键值和数量的映射
         */
        private final Map<String, Integer> groupCounts = new HashMap<>();

        private final GroupSelector<BytesRef> selector;

        public TimelineCollector(GroupSelector<BytesRef> selector, String groupField) {
            this.selector = selector;
            this.groupField = groupField;
        }

        @Override
        protected void doSetNextReader(LeafReaderContext context) throws IOException {
            selector.setNextReader(context);
        }

        @Override
        public void collect(int doc) throws IOException {
            selector.advanceTo(doc);
            BytesRef groupValue = selector.currentValue();
            if (groupValue == null) {
                return;
            }
            String value = groupValue.utf8ToString();
            // Empty values are counted here and dropped only when the recommendations are built.
            groupCounts.merge(value, 1, Integer::sum);
        }

        public List<Recommendation> collectRecommendations() {
            List<Recommendation> recommendations = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : groupCounts.entrySet()) {
                String value = entry.getKey();
                Integer count = entry.getValue();
                if (!TextUtils.isEmpty(value)) {
                    Recommendation recommendation = new Recommendation(groupField, value, null, count);
                    recommendations.add(recommendation);
                }
            }
            DSLog.it("MultiGroupingSearch", "groupTimeline field: " + groupField + ", total group: " + recommendations.size());
            // sort by group value descending
            Collections.sort(recommendations, (o1, o2) -> compareByValue(o1, o2));
            return recommendations;
        }

        private static int compareByValue(Recommendation o1, Recommendation o2) {
            return o2.getValue().compareTo(o1.getValue());
        }

        @Override
        public ScoreMode scoreMode() {
            return ScoreMode.COMPLETE_NO_SCORES;
        }
    }
}
