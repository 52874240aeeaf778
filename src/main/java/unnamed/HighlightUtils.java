package unnamed;

import android.text.TextUtils;
import android.util.Pair;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Helpers that build highlight snippets and merge two <em>-tagged versions of the same text.
 */
public class HighlightUtils {

    private static final Pattern EM_TAG_PATTERN = Pattern.compile("<em>.*?</em>");

    // length of "<em>" plus "</em>"
    private static final int EM_TAG_LENGTH = 9;

    /**
     * highlight fields with query result
     *
     * @param content        text used to create the analyzer and the highlighter
     * @param docIds         query result doc ids
     * @param query          query
     * @param fields         fields to highlight
     * @param indexSearcher  indexSearcher
     * @param maxPassageSize the max number of passages for each field
     * @return highlight query result, the map key is field and value is highlight result
     */
    public static Map<String, String[]> highlightFields(String content, int[] docIds, Query query, String[] fields,
            IndexSearcher indexSearcher, int maxPassageSize) {
        // Returns null when the highlight switch is off or the query is null; callers must handle
        // a null map.
        if (!ConfigCenter.loadConfigs().getBoolean("highlight.switch", true)) {
            return null;
        }
        Map<String, String[]> summaryMap = new HashMap<>();
        if (query == null) {
            return null;
        }
        try {
            int[] maxPassageSizes = new int[fields.length];
            Arrays.fill(maxPassageSizes, maxPassageSize);
            SummaryHighlighter summaryHighlighter =
                    new SummaryHighlighter(indexSearcher, AnalyzerProvider.createAnalyzer(content, null), content);
            // One below Integer.MAX_VALUE, so the length limit never cuts the summary.
            summaryHighlighter.setMaxLength(Integer.MAX_VALUE - 1);
            summaryHighlighter.setMaxNoHighlightPassages(0); // Skip results with no valid passages.
            summaryMap = summaryHighlighter.highlightFields(fields, query, docIds, maxPassageSizes);
        } catch (RuntimeException | IOException e) {
            // On failure, the method logs the error and returns an empty map rather than null.
            DSLog.et("HighlightUtils", "getSummary has Exception, errMsg: %s", e.getMessage());
        }
        return summaryMap;
    }

    /**
     * build highlighted StringField result by index for Document
     *
     * @param summaryMap       highlight query result
     * @param summaryFieldName field name in highlight result
     * @param docFieldName     field name in Document
     * @param index            index in highlight result
     * @return highlighted StringField result for building Document
     */
    public static StringField buildSummaryField(Map<String, String[]> summaryMap, String summaryFieldName,
            String docFieldName, int index) {
        if (summaryMap == null || summaryMap.get(summaryFieldName) == null) {
            return new StringField(docFieldName, "", Field.Store.YES);
        }
        // The index must be within the array stored for this field, or an index exception is
        // thrown.
        String highlightedField = Objects.requireNonNull(summaryMap.get(summaryFieldName))[index];
        highlightedField = highlightedField == null ? "" : highlightedField;
        return new StringField(docFieldName, highlightedField, Field.Store.YES);
    }

    /**
     * Merge two field result to one Document StringField
     *
     * @param contentHighlightedField highlighted field result, its text without em labels is the merge base
     * @param embeddingHighlightedField highlighted field result
     * @param docFieldName field name in Document
     * @return merged highlighted StringField, remove duplicate em label pairs for merging
     */
    public static StringField mergeHighlightedFields(StringField contentHighlightedField,
            StringField embeddingHighlightedField, String docFieldName) {
        String embeddingHighlightedResult = embeddingHighlightedField.stringValue();
        String contentHighlightedResult = contentHighlightedField.stringValue();
        if (TextUtils.isEmpty(contentHighlightedResult) && TextUtils.isEmpty(embeddingHighlightedResult)) {
            return new StringField(docFieldName, "", Field.Store.YES);
        }
        if (TextUtils.isEmpty(contentHighlightedResult)) {
            return new StringField(docFieldName, embeddingHighlightedResult, Field.Store.YES);
        }
        if (TextUtils.isEmpty(embeddingHighlightedResult)) {
            return new StringField(docFieldName, contentHighlightedResult, Field.Store.YES);
        }
        // Unless merging is turned on in the config, the embedding result wins when both results
        // are non-empty.
        if (!ConfigCenter.loadConfigs().getBoolean("highlight.merge", false)) {
            return new StringField(docFieldName, embeddingHighlightedResult, Field.Store.YES);
        }
        // remove em labels for substring
        String originContent = contentHighlightedResult.replaceAll("<em>", "").replaceAll("</em>", "");
        // collect start and end pair for highlight text in origin summary
        Set<Pair<Integer, Integer>> spans = new HashSet<>();
        collectHighlightSpans(spans, contentHighlightedResult);
        collectHighlightSpans(spans, embeddingHighlightedResult);
        List<Pair<Integer, Integer>> mergedSpans = mergeOverlappingSpans(spans);
        StringBuilder builder = new StringBuilder();
        try {
            int lastEnd = 0;
            // Spans are sorted and do not overlap, so lastEnd never exceeds span.first.
            for (Pair<Integer, Integer> span : mergedSpans) {
                builder.append(originContent, lastEnd, span.first);
                builder.append("<em>");
                builder.append(originContent, span.first, span.second);
                builder.append("</em>");
                lastEnd = span.second;
            }
            // append suffix
            builder.append(originContent, lastEnd, originContent.length());
        } catch (Exception e) {
            DSLog.et("HighlightUtils", "mergeHighlightedSnippet has exception, errMsg: %s", e.getMessage());
            // highlight function disabled if get exception
            return new StringField(docFieldName, "", Field.Store.YES);
        }
        return new StringField(docFieldName, builder.toString(), Field.Store.YES);
    }

    /**
     * collect start end for highlight text contain em label
     *
     * @param spans     output result collect
     * @param highlight highlighted field result
     */
    private static void collectHighlightSpans(Set<Pair<Integer, Integer>> spans, String highlight) {
        // collect em label highlighted field result
        Matcher emLabelMatcher = EM_TAG_PATTERN.matcher(highlight);
        // record total em label length for recovering origin start end offset
        int removedEmLabelSize = 0;
        while (emLabelMatcher.find()) {
            spans.add(new Pair<>(emLabelMatcher.start() - removedEmLabelSize,
                    emLabelMatcher.end() - removedEmLabelSize - EM_TAG_LENGTH));
            removedEmLabelSize += EM_TAG_LENGTH;
        }
    }

    /**
     * merge overlap start end for highlight text
     *
     * @param spans highlight offset collect
     * @return merged highlight offset by start end
     */
    public static List<Pair<Integer, Integer>> mergeOverlappingSpans(Set<Pair<Integer, Integer>> spans) {
        // Null or empty input gives an immutable empty list.
        if (CollectionUtils2.isEmpty(spans)) {
            return Collections.emptyList();
        }
        List<Pair<Integer, Integer>> spanList = new ArrayList<>(spans);
        // sort offset by start
        spanList.sort(Comparator.comparingInt(HighlightUtils::startOf));
        List<Pair<Integer, Integer>> merged = new ArrayList<>();
        for (Pair<Integer, Integer> span : spanList) {
            // merge overlap span
            if (merged.size() == 0 || merged.get(merged.size() - 1).second < span.first) {
                merged.add(new Pair<>(span.first, span.second));
            } else {
                int lastIndex = merged.size() - 1;
                int startPos = merged.get(lastIndex).first;
                int endPos = merged.get(lastIndex).second;
                merged.remove(lastIndex);
                merged.add(new Pair<>(startPos, Math.max(span.second, endPos)));
            }
        }
        return merged;
    }

    private static int startOf(Pair<Integer, Integer> pair) {
        return pair.first;
    }

}
