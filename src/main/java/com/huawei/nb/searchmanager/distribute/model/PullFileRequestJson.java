/*
 * Builds a pull-file request as a string-keyed map and encodes it as UTF-8 JSON bytes. The Builder
 * gathers six values, and the constructor copies them all into the map through the private
 * fillFrom, which runs only once. DistributeSearchSender sets only localPath, remotePath and
 * reqId, so searchType and port go out as 0 and ip keeps its unset value.
 */
package com.huawei.nb.searchmanager.distribute.model;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PullFileRequestJson {
    private Map<String, Object> params = new HashMap<>();

    protected PullFileRequestJson(Builder builder) {
        fillFrom(builder);
    }

    /**
     * Each call builds a new JSON string from the map, which was filled once at construction.
     */
    public byte[] toBytes() {
        String jsonString = new JSONObject(params).toString();
        return jsonString.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The map keys here are the field names the receiver reads, so renaming one changes the
     * message format.
     */
    private void fillFrom(Builder builder) {
        params.put("searchType", builder.searchType);
        params.put("localPath", builder.localPath);
        params.put("remotePath", builder.remotePath);
        params.put("reqId", builder.reqId);
        params.put("ip", builder.ip);
        params.put("port", builder.port);
    }

    /**
     * Setters return the same builder so calls can be chained; build can be called more than once,
     * and each request copies the builder's values at that moment.
     */
    public static class Builder {
        private int searchType;
        private String localPath;
        private String remotePath;
        private String reqId;
        private String ip;
        private int port;

        public Builder setSearchType(int searchType) {
            this.searchType = searchType;
            return this;
        }

        public Builder setLocalPath(String localPath) {
            this.localPath = localPath;
            return this;
        }

        public Builder setRemotePath(String remotePath) {
            this.remotePath = remotePath;
            return this;
        }

        public Builder setReqId(String reqId) {
            this.reqId = reqId;
            return this;
        }

        public Builder setIp(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public PullFileRequestJson build() {
            return new PullFileRequestJson(this);
        }
    }
}
