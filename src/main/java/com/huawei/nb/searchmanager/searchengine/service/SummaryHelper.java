/*
 * Adds highlighted summary fields to Lucene result documents for two package kinds, "file" and
 * "com.huawei.filemanager". appendSummaries chooses the fields and summary size by package name.
 * getSummary asks HighlightUtils for a map of string arrays. applySummaries then reads that map at
 * each document's list position. docList and docIds must line up index by index, because position
 * i picks the summary for the i-th document. Any other package gets its list back unchanged.
 */
package com.huawei.nb.searchmanager.searchengine.service;

import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

import unnamed.HighlightUtils;
import unnamed.IndexDataMapper;

public class SummaryHelper {
    /**
     * Copies the boxed ids into an int array for highlightFields. A RuntimeException is logged and
     * an empty map is returned, so the caller still goes on to build fields from that map.
     */
    private static Map<String, String[]> getSummary(List<Integer> documents, Query queryStr, String APP_FILE, String[] summary, IndexSearcher indexSearcher, int summarySize) {
        Map<String,String[]> emptyMap = new HashMap<>();
        try {
            int[] docIds = new int[documents.size()];
            for (int i = 0; i < documents.size(); i++) {
                docIds[i] = documents.get(i);
            }
            emptyMap = HighlightUtils.highlightFields(APP_FILE, docIds, queryStr, summary, indexSearcher, summarySize);
        } catch (RuntimeException runtimeException) {
            DSLog.et("SummaryService", "getSummary has Exception, errMsg: %s", runtimeException.getMessage());
        }
        return emptyMap;
    }

    public static List<Document> appendSummaries(IndexInfo indexInfo, IndexSearcher indexSearcher, Query queryStr, List<Document> docList, List<Integer> docIds) {
        String filterPkg = indexInfo.getPkgName();
        List<Document> docsWithFirstSummary = docList;
        if ("file".equals(filterPkg)) {
            // The "com.huawei.search" caller gets a summary size of 1; every other caller gets 20.
            int summarySize = "com.huawei.search".equals(indexInfo.getCallingPkgName()) ? 1 : 20;
            Map<String, String[]> summaryMap = getSummary(docIds, queryStr, "file", new String[]{"content", "suggest_text_1_full", "suggest_text_1"}, indexSearcher, summarySize);
            docsWithFirstSummary = applySummaries(docsWithFirstSummary, summaryMap, filterPkg);
        }
        // The package name can match only one of the two constants, so at most one branch runs
        // even without an else.
        if ("com.huawei.filemanager".equals(filterPkg)) {
            Map<String, String[]> summaryMap2 = getSummary(docIds, queryStr, "com.huawei.filemanager", new String[]{"title", "raw_title"}, indexSearcher, 20);
            return applySummaries(docsWithFirstSummary, summaryMap2, filterPkg);
        }
        return docsWithFirstSummary;
    }

    /**
     * The Document objects are changed in place, so the caller's documents change too. Other types
     * return docList itself rather than a copy.
     */
    public static List<Document> applySummaries(List<Document> docList, Map<String, String[]> summaryMap, String type) {
        List<Document> docWithSummaries = new ArrayList<>(docList.size());
        int i = 0;
        if ("file".equals(type)) {
            HashSet<String> hashSet = new HashSet<>();
            for (Document doc : docList) {
                IndexableField pathField = doc.getField("_data");
                // Skip documents without a path and duplicates of an already seen path; i stays the
                // document's position, which the summaries follow
                if (pathField != null && IndexDataMapper.addUniqueKeyword(hashSet, pathField.stringValue())) {
                    // The stored content is removed first so that the summary replaces it rather
                    // than sitting beside it.
                    doc.removeField("content");
                    doc.add(HighlightUtils.buildSummaryField(summaryMap, "content", "content", i));
                    doc.add(HighlightUtils.mergeHighlightedFields(HighlightUtils.buildSummaryField(summaryMap, "suggest_text_1", "suggest_text_1", i), HighlightUtils.buildSummaryField(summaryMap, "suggest_text_1_full", "suggest_text_1_full", i), "h_title"));
                    docWithSummaries.add(doc);
                }
                // i grows for skipped documents too: with paths a, a, b, the second a is dropped
                // and b reads its summaries at index 2.
                i++;
            }
        } else if ("com.huawei.filemanager".equals(type)) {
            for (Document doc2 : docList) {
                // Unlike the file branch, this one keeps every document, duplicates and documents
                // without a path included.
                doc2.add(HighlightUtils.mergeHighlightedFields(HighlightUtils.buildSummaryField(summaryMap, "title", "title", i), HighlightUtils.buildSummaryField(summaryMap, "raw_title", "raw_title", i), "h_title"));
                i++;
                docWithSummaries.add(doc2);
            }
        } else {
            return docList;
        }
        return docWithSummaries;
    }
}
