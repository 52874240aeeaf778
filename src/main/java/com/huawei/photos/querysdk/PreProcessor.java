/*
 * Rewrites a query JSON string into the JSON passed on to search, picking one of several shapes
 * from how the query key parses. A QueryUtil built from the input carries all the state: it reads
 * the key, initializes filters and parses the key. Each exit serializes through toQueryJson with
 * the key plus either the key again or the vector query content. Several branches first set
 * "searchType" to 0 or add an advance or base domain query. JSONException from the helpers
 * propagates to the caller.
 */
package com.huawei.photos.querysdk;

import android.text.TextUtils;

import org.json.JSONException;

import unnamed.AssetWordLists;
import unnamed.HiAiLogger;
import unnamed.QueryUtil;
import unnamed.TimeQueryParser;

public class PreProcessor {
    public String preProcess(String queryJson, OutputParameter outputParameter) throws JSONException {
        // Empty input or a null parameter returns the input unchanged, without any parsing.
        if (TextUtils.isEmpty(queryJson) || outputParameter == null) {
            HiAiLogger.logVerboseAlt("QuerySdk:PreProcess:", "queryJson == null || outputParameter == null");
            return queryJson;
        }
        QueryUtil queryBuilder = new QueryUtil(queryJson);
        String queryNew = queryBuilder.getQueryKey();
        if (TextUtils.isEmpty(queryNew)) {
            HiAiLogger.logDebug("QuerySdk:PreProcess:", "TextUtils.isEmpty(queryNew)");
            return queryBuilder.toQueryJson(queryNew, queryNew);
        }
        queryBuilder.initFilter();
        TimeQueryParser parser = queryBuilder.parseQuery(queryNew);
        if (parser.isBlocked()) {
            queryBuilder.put("searchType", Integer.valueOf(0));
            HiAiLogger.logDebug("QuerySdk:PreProcess:", "nluTimeLocality Blocklist = true");
            return queryBuilder.toQueryJson(queryNew, queryNew);
        }
        queryBuilder.finishQuery(queryNew, queryNew, parser);
        queryBuilder.putPeopleAndRelationship(parser);
        String content = queryBuilder.getVectorQuery();
        if (TextUtils.isEmpty(content) && (parser.hasOnlyLocation() || parser.hasOnlyEntities())) {
            HiAiLogger.logVerbose("QuerySdk:PreProcess:", "content = null & locality = true | person = true");
            queryBuilder.put("searchType", Integer.valueOf(0));
            // If putBaseDomainQuery returns false, control falls to the next check, where the
            // still-empty content takes the advance-query path.
            if (queryBuilder.putBaseDomainQuery(queryNew)) {
                return queryBuilder.toQueryJson(queryNew, content);
            }
        }
        if (TextUtils.isEmpty(content)) {
            queryBuilder.putAdvanceQuery(queryNew, queryNew);
            HiAiLogger.logVerbose("QuerySdk:PreProcess:", "queryNew content = null");
            return queryBuilder.toQueryJson(queryNew, queryNew);
        } else if (queryBuilder.matchesEmptyPattern(content)) {
            boolean isDeleteQuery = parser.hasAnyInfo();
            boolean label = AssetWordLists.isAdvanceQueryName(content);
            boolean isSynonyms = parser.isChanged();
            // searchType is set to 0 for a listed name even when the synonym or plain branch below
            // produces the result.
            if (label) {
                HiAiLogger.logVerbose("QuerySdk:PreProcess:", "label = true");
                queryBuilder.put("searchType", Integer.valueOf(0));
            }
            if (isDeleteQuery && label) {
                HiAiLogger.logVerbose("QuerySdk:PreProcess:", "isDeleteQuery = true, label = true");
                queryBuilder.putAdvanceQuery(queryNew, content);
                return queryBuilder.toQueryJson(queryNew, content);
            } else if (isDeleteQuery && !label) {
                HiAiLogger.logVerbose("QuerySdk:PreProcess:", "isDeleteQuery = true, label = false");
                queryBuilder.replaceQueryKey(queryNew);
                return queryBuilder.toQueryJson(queryNew, content);
            } else if (isSynonyms) {
                HiAiLogger.logVerbose("QuerySdk:PreProcess:", "isSynonyms = true");
                queryBuilder.putAdvanceQuery(queryNew, content);
                return queryBuilder.toQueryJson(queryNew, content);
            } else {
                // Reached with no parsed info and no synonym change; a listed name will only have
                // set searchType to 0.
                return queryBuilder.toQueryJson(queryNew, content);
            }
        } else {
            // Content that does not match the pattern always gets searchType 0 and an advance
            // query.
            queryBuilder.put("searchType", Integer.valueOf(0));
            queryBuilder.putAdvanceQuery(queryNew, content);
            HiAiLogger.logVerbose("QuerySdk:PreProcess:", "queryNew matches = true");
            return queryBuilder.toQueryJson(queryNew, content);
        }
    }
}
