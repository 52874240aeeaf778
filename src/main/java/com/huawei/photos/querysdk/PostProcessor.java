/*
 * Merges tag search hits and vector search hits into one ordered list of IndexData. Each hit is
 * stamped with "is_hit_semantic" (0 for tag, 1 for vector) and indexed by its "d_id" in
 * insertion-ordered maps, with tag hits split by whether "d_match_fields" names a tag field. If
 * one list is empty, the other is returned as given. Otherwise the maps are drained in a fixed
 * priority order, and a shared set of emitted ids keeps each d_id to one place.
 */
package com.huawei.photos.querysdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.HiAiLogger;

public class PostProcessor {
    public List<IndexData> process(Map<String, List<IndexData>> indexDataMap, OutputParameter outputParameter) {
        if (indexDataMap == null || indexDataMap.size() == 0 || outputParameter == null) {
            HiAiLogger.logVerboseAlt("QuerySdk:PostProcess:", "map == null || map.size() == 0 || outputParameter == null");
            return new ArrayList();
        }
        List<IndexData> resIndexList = new ArrayList();
        // Both keys must map to lists, because fillKeyMaps and the size logs below dereference
        // them before any emptiness check.
        List<IndexData> tagList = (List) indexDataMap.get("tag_result");
        List<IndexData> vectorList = (List) indexDataMap.get("vector_result");
        Map<String, IndexData> tagAdvanceMap = new LinkedHashMap();
        Map<String, IndexData> tagMap = new LinkedHashMap();
        Map<String, IndexData> vectorMap = new LinkedHashMap();
        fillKeyMaps(tagList, tagAdvanceMap, tagMap, 0);
        fillKeyMaps(vectorList, null, vectorMap, 1);
        HiAiLogger.logDebug("QuerySdk:PostProcess:", "postProcess tagList size = " + tagList.size());
        HiAiLogger.logDebug("QuerySdk:PostProcess:", "postProcess vectorList size = " + vectorList.size());
        if (tagList.isEmpty() && vectorList.isEmpty()) {
            HiAiLogger.logVerbose("QuerySdk:PostProcess:", "tagList == null && vectorList == null");
            return resIndexList;
        }
        if (tagList.isEmpty()) {
            HiAiLogger.logVerbose("QuerySdk:PostProcess:", "tagList == null");
            // This branch and the next return the raw list, which keeps its order and any repeated
            // d_id.
            resIndexList.addAll(vectorList);
            return resIndexList;
        } else if (vectorList.isEmpty()) {
            HiAiLogger.logVerbose("QuerySdk:PostProcess:", "vectorList == null");
            resIndexList.addAll(tagList);
            return resIndexList;
        } else {
            // Reorders the caller's tag list in place so tag-field matches come first; the merged
            // result is built from the maps, not from this list.
            sortTagFirst(tagList);
            HiAiLogger.logVerbose("QuerySdk:PostProcess:", "postProcess tagAdvanceMap size = " + tagAdvanceMap.size() + ",  tagMap size = " + tagMap.size() + ",  vectorMap size = " + vectorMap.size());
            // These are live key views, so removing an id from them below also removes the entry
            // from its map.
            Set<String> tagAdvanceIdSet = tagAdvanceMap.keySet();
            Set<String> vectorIdSet = vectorMap.keySet();
            Set<String> repeatKeySet = new HashSet();
            // Hits found by both tag and vector search come first
            for (String id : vectorIdSet) {
                if (tagAdvanceIdSet.contains(id)) {
                    resIndexList.add((IndexData) vectorMap.get(id));
                    repeatKeySet.add(id);
                }
            }
            if (!repeatKeySet.isEmpty()) {
                for (String id : repeatKeySet) {
                    tagAdvanceIdSet.remove(id);
                    vectorIdSet.remove(id);
                }
            }
            // The remaining order is tag-field hits without a vector match, then vector-only hits,
            // then other tag hits not already emitted. Example: tag A (tag field), B (other), C
            // (tag field) and vector C, D, B give C, A, D, B, with B and C as the vector copies.
            moveEntries(resIndexList, tagAdvanceMap, repeatKeySet);
            moveEntries(resIndexList, vectorMap, repeatKeySet);
            // Drops tag entries whose id was already emitted from tag-field or vector hits, so a
            // vector copy wins over an other-field tag copy.
            if (!repeatKeySet.isEmpty()) {
                for (String id : repeatKeySet) {
                    tagMap.remove(id);
                }
            }
            moveEntries(resIndexList, tagMap, repeatKeySet);
            HiAiLogger.logVerbose("QuerySdk:PostProcess:", "postProcess tagAdvanceMap size = " + tagAdvanceMap.size() + ",  tagMap size = " + tagMap.size() + ",  vectorMap size = " + vectorMap.size() + ",  resIndexList size = " + resIndexList.size() + ",  repeatKeySet size = " + repeatKeySet.size());
            return resIndexList;
        }
    }

    // Entries matched on tag fields go to the first map when it is given, all others to the second
    private void fillKeyMaps(List<IndexData> indexDataList, Map<String, IndexData> tagMap, Map<String, IndexData> tagAdvanceMap, int isHitSemantic) {
        HiAiLogger.logVerbose("QuerySdk:PostProcess:", "postProcess getKeyMap");
        // A repeated d_id replaces the earlier entry but keeps its position in the LinkedHashMap.
        if (!indexDataList.isEmpty()) {
            for (IndexData d : indexDataList) {
                d.putInteger("is_hit_semantic", Integer.valueOf(isHitSemantic));
                String did = d.getValueAsString("d_id");
                String matchFields = d.getValueAsString("d_match_fields");
                HiAiLogger.logDebug("QuerySdk:PostProcess:", "getKeyMap matchFields = " + matchFields + " , isHitSematic = " + isHitSemantic);
                // A null first map sends every entry to the second map, as the vector call does.
                if (tagMap == null || TextUtils.isEmpty(matchFields) || !(matchFields.contains("d_tag_name") || matchFields.contains("d_tag_type") || matchFields.contains("d_tag_video_semantic"))) {
                    tagAdvanceMap.put(did, d);
                } else {
                    tagMap.put(did, d);
                }
            }
        }
    }

    /**
     * A stable partition that uses the same predicate as fillKeyMaps.
     */
    private void sortTagFirst(List<IndexData> indexDataList) {
        HiAiLogger.logVerbose("QuerySdk:PostProcess:", "postProcess getTagList");
        List<IndexData> tagList = new ArrayList();
        List<IndexData> advanceTagList = new ArrayList();
        for (IndexData d : indexDataList) {
            String matchFields = d.getValueAsString("d_match_fields");
            HiAiLogger.logDebug("QuerySdk:PostProcess:", "getKeyMap matchFields = " + matchFields);
            if (TextUtils.isEmpty(matchFields) || !(matchFields.contains("d_tag_name") || matchFields.contains("d_tag_type") || matchFields.contains("d_tag_video_semantic"))) {
                advanceTagList.add(d);
            } else {
                tagList.add(d);
            }
        }
        indexDataList.clear();
        indexDataList.addAll(tagList);
        indexDataList.addAll(advanceTagList);
    }

    /**
     * Appends every value in key order and records its id; the map itself is left unchanged.
     */
    private void moveEntries(List<IndexData> indexTagList, Map<String, IndexData> tagAdvanceMap, Set<String> repeatKeySet) {
        if (!tagAdvanceMap.isEmpty()) {
            for (String id : tagAdvanceMap.keySet()) {
                indexTagList.add((IndexData) tagAdvanceMap.get(id));
                repeatKeySet.add(id);
            }
        }
    }
}
