/*
 * Counts how often each '|'-separated value of each configured field occurs among a query's hits,
 * and turns those counts into Recommendation lists. search builds one GroupCollectorManager per
 * field and runs them all through a MultiCollectorManager, so a single pass over the hits fills
 * every field's counts. All collectors that a manager creates share the same concurrent count map
 * and document map, so collectors on separate index slices add into one tally and reduce can
 * return a single collector. An optional query tag keeps only values containing it. Per-field
 * SearchOptions turn on attaching one sample document to each value.
 */
package unnamed;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiCollectorManager;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.grouping.GroupSelector;
import org.apache.lucene.search.grouping.TermGroupSelector;
import org.apache.lucene.util.BytesRef;

public class MultiGroupSearch {
    /**
     * Field names to group by; one collector manager is built per entry, in this order.
     */
    private final List<String> keywords;
    // fields whose group values are matched case-insensitively
    private final List<String> ignoreCaseFields;

    /**
     * keywords is copied into a new list; ignoreCaseFields is kept as given and is only checked
     * with contains.
     */
    MultiGroupSearch(List<String> keywords, List<String> ignoreCaseFields) {
        this.keywords = new ArrayList<>(keywords.size());
        for (String keyword : keywords) {
            this.keywords.add(keyword); // field name array
        }
        this.ignoreCaseFields = ignoreCaseFields;
    }

    public List<Recommendation> search(IndexSearcher searcher, Query query, String queryTag, int count,
                                       Map<String, SearchOptions> configMap) throws IOException {
        final int classes = keywords.size();
        final List<GroupCollectorManager> collectors = new ArrayList<>(classes);
        for (int classId = 0; classId < classes; ++classId) {
            final String key = keywords.get(classId);
            // Each field gets a fresh map so counts of different fields never mix. It becomes the
            // countMap shared by every collector of that manager.
            ConcurrentHashMap<String, Integer> groupCountMap = new ConcurrentHashMap<>();
            boolean ignoreCase = ignoreCaseFields.contains(key);
            // A field missing from configMap gets null options, which turns off sample-document
            // capture and thumbnails for that field.
            collectors.add(new GroupCollectorManager(key, count, queryTag, groupCountMap,
                    configMap.getOrDefault(key, null), ignoreCase));
        }

        // 统计各个分类中词的使用率
        Object[] objects = searcher.search(query, new MultiCollectorManager(collectors.toArray(
                new GroupCollectorManager[classes])));
        // MultiCollectorManager returns one reduced result per manager, in the order the managers
        // were passed. The instanceof check keeps only GroupCollector results.
        List<GroupCollector> collectorList = new ArrayList<>(objects.length);
        for (Object o : objects) {
            if (o instanceof GroupCollector) {
                collectorList.add((GroupCollector) o);
            }
        }

        // 返回每个分类的搜索结果
        List<Recommendation> result = new ArrayList<>();
        // Results are appended field by field, so the list is grouped by field in keywords order.
        for (GroupCollector gc : collectorList) {
            result.addAll(gc.toRecommendations(searcher));
        }

        return result;
    }

    /**
     * Each collector it creates shares countMap and groupDocMap, so the merged counts live in
     * those maps rather than inside any single collector.
     */
    private static class GroupCollectorManager implements CollectorManager<GroupCollector, GroupCollector> {
        private String field;
        private int limit;
        private String filter;
        private ConcurrentHashMap<String, Integer> groupDocMap = new ConcurrentHashMap<>();
        /**
         * This is the map passed in from search and handed to every collector.
         */
        private ConcurrentHashMap<String, Integer> countMap;
        private SearchOptions searchOptions;
        private boolean ignoreCase;
        private final Map<String, Integer> groupCountMap = new ConcurrentHashMap<>();

        @Override
        public GroupCollector newCollector() throws IOException {
            return createCollector();
        }

        @Override
        public GroupCollector reduce(Collection<GroupCollector> collectors) throws IOException {
            return mergeResults(collectors);
        }

        private GroupCollectorManager(String field, int limit, String filter,
                                      ConcurrentHashMap<String, Integer> init, SearchOptions searchOptions,
                                      boolean ignoreCase) {
            this.field = field;
            this.limit = limit;
            this.filter = filter;
            this.countMap = init;
            this.searchOptions = searchOptions;
            this.ignoreCase = ignoreCase;
        }

        public GroupCollector createCollector() throws IOException {
            return new GroupCollector(new TermGroupSelector(this.field), this.field,
                    this.limit, this.filter, this.countMap, searchOptions, this.groupDocMap, this.ignoreCase);
        }

        /**
         * Returns the first collector, or null for an empty collection. Because all collectors
         * share their maps, the one returned reports the combined counts.
         */
        public GroupCollector mergeResults(Collection<GroupCollector> collectors) throws IOException {
            GroupCollector groupCollector = null;
            for (GroupCollector collector : collectors) {
                groupCollector = collector;
                break;
            }
            return groupCollector;
        }
    }

    /**
     * Reads each matching document's group value through the TermGroupSelector and tallies the
     * split parts of that value.
     */
    private static class GroupCollector extends SimpleCollector {
        /**
         * Start of the current segment's ids. Adding it to a per-segment doc id gives the
         * searcher-wide id that searcher.doc expects.
         */
        private int docBase;
        private Map<String, Integer> groupDocMap = new ConcurrentHashMap<>();
        private final GroupSelector<BytesRef> groupSelector;
        private final String groupField;
        private final int limit;
        /**
         * When true, only parts containing the tag are counted; when false, every non-empty part
         * is counted.
         */
        private final boolean hasQuery;
        private final boolean ignoreCase;
        private final String queryLower;
        private ConcurrentHashMap<String, Integer> groupCountMap;
        private SearchOptions searchOptions;

        GroupCollector(GroupSelector<BytesRef> groupSelector, String groupField, int limit,
                       String query, ConcurrentHashMap<String, Integer> groupCountMap, SearchOptions searchOptions,
                       ConcurrentHashMap<String, Integer> groupDocMap, boolean ignoreCase) {
            this.groupSelector = groupSelector;
            this.groupField = groupField;
            this.limit = limit;
            this.hasQuery = query != null;
            this.ignoreCase = ignoreCase;
            // The tag is lower-cased once here (ROOT locale), and only for ignore-case fields.
            // Matching parts are lower-cased the same way, so tag "Be" matches "beach".
            this.queryLower = ignoreCase && (query != null) ? query.toLowerCase(Locale.ROOT) : query;
            this.groupCountMap = groupCountMap;
            this.searchOptions = searchOptions;
            this.groupDocMap = groupDocMap;
        }

        @Override
        protected void doSetNextReader(LeafReaderContext readerContext) throws IOException {
            groupSelector.setNextReader(readerContext);
            docBase = readerContext.docBase;
        }

        @Override
        public void collect(int docId) throws IOException {
            final int doc = docId;
            // Documents with no value for the field are skipped.
            groupSelector.advanceTo(doc);
            BytesRef value = groupSelector.currentValue();
            if (value == null) {
                return;
            }
            // With options enabled, the whole unsplit value and each of its parts map to this
            // document's global id. A later document overwrites an earlier one, so the last
            // document collected represents the group.
            if (searchOptions != null && searchOptions.isEnabled()) {
                groupDocMap.put(value.utf8ToString(), docBase + doc);
            }
            List<String> groups = splitValues(value);
            for (String group : groups) {
                if (searchOptions != null && searchOptions.isEnabled()) {
                    groupDocMap.put(group, docBase + doc);
                }
                // Each kept part adds 1, even when it repeats within one value. Example:
                // "Beach|Sea||beach" with tag "be" on an ignore-case field yields "beach" twice,
                // adding 2 to its count; "Sea" fails the tag and the empty part is dropped.
                groupCountMap.merge(group, 1, (a, b) -> Integer.sum(a, b));
            }
        }

        /**
         * Builds one Recommendation per counted value with its count; the order follows the map's
         * iteration.
         */
        List<Recommendation> toRecommendations(IndexSearcher searcher) {
            List<Recommendation> groups = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : groupCountMap.entrySet()) {
                String value = entry.getKey();
                Recommendation rec = new Recommendation(groupField,
                        value, null, entry.getValue());
                groups.add(rec);
            }

            DSLog.it("ParallelMultiGroupingSearch", "groupField: " + groupField + ", total count: " + groups.size());
            // Ten or fewer groups are all returned, unsorted and without applying limit.
            if (groups.size() <= 10) {
                fillThumbnails(searcher, groups);
                return groups;
            }

            // Keep the most frequent groups, up to the limit
            Collections.sort(groups, (a, b) -> compareByCount(a, b));
            // Example: 15 groups with limit 5 keep the 5 highest counts; a limit above the group
            // count keeps every group.
            int clipLimit = limit <  groups.size() ? limit : groups.size();
            final List<Recommendation> data = new ArrayList<>();
            // This runs over the full sorted list, so the options' own thumbnail limit is spent
            // starting from the most frequent groups.
            fillThumbnails(searcher, groups);
            for (int i = 0; i < clipLimit; ++i) {
                data.add(groups.get(i));
            }
            return data;
        }

        private static int compareByCount(Recommendation a, Recommendation b) {
            // The arguments are swapped, so larger counts sort first.
            return Long.compare(b.getCount(), a.getCount());
        }

        // 获取缩略图索引数据
        private void fillThumbnails(IndexSearcher searcher, List<Recommendation> recommendations) {
            long start = System.currentTimeMillis();
            if ((searchOptions == null) || (!searchOptions.isEnabled())) {
                return;
            }
            // A limit of -1 means no cap; any other value caps how many recommendations get a
            // document. Groups with no stored document are skipped and don't count toward the cap.
            final int LIMIT = searchOptions.getLimit();
            int count = 0;
            for (Recommendation rec : recommendations) {
                if (LIMIT != -1 && count >= LIMIT) {
                    break;
                }
                String value = rec.getValue();
                if (!groupDocMap.containsKey(value)) {
                    continue;
                }

                int docId = groupDocMap.get(value);
                try {
                    // docId is the global id stored in collect. A read failure is logged and
                    // leaves that recommendation without data, but it still counts toward the cap.
                    IndexData data = IndexDataMapper.toIndexData(searcher.doc(docId));
                    List<IndexData> items = new ArrayList<>(1);
                    items.add(data);
                    rec.setIndexDataList(items);
                } catch (Exception e) {
                    DSLog.et("ParallelMultiGroupingSearch", "read a document has IOException: " + e.getMessage());
                }
                ++count;
            }
            DSLog.it("ParallelMultiGroupingSearch", "groupSearch getThumbnails cost: " + (System.currentTimeMillis() - start)
                    + " count:" + count);
        }

        /**
         * Splits on a literal '|' and drops empty parts. When a tag is set, ignore-case fields
         * return the lower-cased part, so case variants merge into one count.
         */
        private List<String> splitValues(BytesRef value) {
            String simplified = value.utf8ToString();
            String[] array = simplified.split("\\|");
            List<String> keywords = new ArrayList<>();
            for (String val : array) {
                if (TextUtils.isEmpty(val)) {
                    continue;
                }
                if (!hasQuery) {
                    keywords.add(val);
                    continue;
                }

                String temp = val;
                if (ignoreCase) {
                    temp = temp.toLowerCase(Locale.ROOT);
                }
                if (temp.contains(queryLower)) {
                    keywords.add(temp);
                }
            }
            return keywords;
        }

        @Override
        public ScoreMode scoreMode() {
            // Only group values are needed, so Lucene can skip computing scores.
            return ScoreMode.COMPLETE_NO_SCORES;
        }
    }
}
