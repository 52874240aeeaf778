/*
 * Builds a search request as a string-keyed map and encodes it as UTF-8 JSON bytes. The Builder
 * gathers six values, and build passes it to the constructor, which copies every value into the
 * map through fillFrom. Int fields that were never set go out as 0.
 */
package com.huawei.nb.searchmanager.distribute.model;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonRequest {
    private Map<String, Object> params = new HashMap<>();

    protected JsonRequest(Builder builder) {
        fillFrom(builder);
    }

    /**
     * Puts all six keys each time it is called, so calling it again with another builder
     * overwrites every earlier value.
     */
    public void fillFrom(Builder builder) {
        params.put("searchType", builder.searchType);
        params.put("queryType", builder.queryType);
        params.put("keywords", builder.keywords);
        params.put("start", builder.start);
        params.put("querySize", builder.querySize);
        params.put("reqId", builder.reqId);
    }

    /**
     * Each call builds a new JSON string from the current map, so it reflects any later fillFrom
     * call.
     */
    public byte[] toBytes() {
        String jsonString = new JSONObject(params).toString();
        return jsonString.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Setters return the same builder so calls can be chained; unset values keep Java defaults, 0
     * for ints and null for strings.
     */
    public static class Builder {
        private int searchType;
        private int queryType;
        private String keywords;
        private int start;
        private int querySize;
        private String reqId;

        public JsonRequest build() {
            return new JsonRequest(this);
        }

        public Builder setSearchType(int searchType) {
            this.searchType = searchType;
            return this;
        }

        public Builder setQueryType(int queryType) {
            this.queryType = queryType;
            return this;
        }

        public Builder setKeywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder setStart(int start) {
            this.start = start;
            return this;
        }

        public Builder setQuerySize(int querySize) {
            this.querySize = querySize;
            return this;
        }

        public Builder setReqId(String reqId) {
            this.reqId = reqId;
            return this;
        }
    }
}
