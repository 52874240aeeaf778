/*
 * Builds, validates and sends standard data requests, or answers a support check locally. A caller
 * first sets caller and requestId on a blank request, then calls fileInfo(), which returns a new
 * typed request carrying only those two values plus a method name, size limit and entity class;
 * payload lists must be set after that call. execute runs the subclass checkParams, which first
 * applies the base checks and then checks its own list. It then packs the request through
 * assembleStandardData and hands it to IdsCallHelper.callIds. CheckRequest instead answers from an
 * app meta-data flag without calling the provider.
 */
package com.huawei.hiai.pdk.dataservice.standard;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hiai.pdk.dataservice.standard.call.IdsCallHelper;
import com.huawei.hiai.pdk.dataservice.standard.call.StandardData;
import com.huawei.hiai.pdk.dataservice.standard.fileinfo.entity.FileInfo;
import com.huawei.hiai.pdk.dataservice.standard.fileinfo.option.FileInfoOption;
import com.huawei.hiai.pdk.utils.AppUtil;
import com.huawei.hiai.pdk.utils.HiAILog;

import java.util.List;
import java.util.Optional;

/**
 * ids client
 *
 */
public class IdsClient {
    private static final String TAG = "IdsClient";

    /**
     * base request
     *
     */
    public abstract static class BaseRequest<T extends Entity, R extends BaseRequest<T, R>> {
        // Will be limited by size limit not equal to 0
        protected int sizeLimit = 0;
        /**
         * Sent as the provider call's method name (StandardData.getMethod in callIds), so it
         * selects the operation on the other side.
         */
        protected String method;
        /**
         * Together with requestId, must be non-empty or checkParams rejects the request.
         */
        protected String caller;
        protected String requestId;
        /**
         * Entity class given to callIds so the response list is parsed into this concrete type
         * rather than the generic bound.
         */
        protected Class<T> requestClass;

        protected BaseRequest() {
        }

        // construct method of copy
        protected BaseRequest(BaseRequest request) {
            // Only the identity values carry over; method, sizeLimit, requestClass and any payload
            // list start at their defaults on the new request.
            this.requestId = request.requestId;
            this.caller = request.caller;
        }

        /**
         * Each subclass returns this, so the shared setters return the concrete request type and
         * chains keep access to subclass methods such as options or inputData.
         */
        protected abstract R self();

        public R requestId(String val) {
            requestId = val;
            return self();
        }

        public R caller(String val) {
            caller = val;
            return self();
        }

        /**
         * Protected setters below are called by the fileInfo() factories to fix the operation, its
         * cap and the response type.
         */
        protected R method(String val) {
            method = val;
            return self();
        }

        protected R sizeLimit(int val) {
            sizeLimit = val;
            return self();
        }

        protected R requestClass(Class<T> val) {
            requestClass = val;
            return self();
        }

        /**
         * Base checks shared by all request types; subclasses call this first and return false at
         * once if it fails.
         */
        protected boolean checkParams(Context context) {
            if (context == null || TextUtils.isEmpty(self().caller) || TextUtils.isEmpty(self().requestId)) {
                HiAILog.e(TAG, "checkBaseParams failed: context or caller or requestId is empty");
                return false;
            }
            return true;
        }

        /**
         * Invalid parameters are reported as a response with code -2, never as an exception.
         */
        protected IdsResponse<T> execute(Context context) {
            if (!checkParams(context)) {
                HiAILog.e(TAG, "checkParams failed");
                return new IdsResponse<>(-2, "the params is invalid");
            }

            Optional<IdsResponse<T>> opt =
                    IdsCallHelper.callIds(IdsClient.assembleStandardData(self()), requestClass, context);
            // An empty result from callIds (bad URI, no provider client, exception, or a missing
            // or empty reply) becomes null here, not an error code.
            return opt.orElse(null);
        }
    }

    /**
     * ids query class
     *
     * @param <T> entity type
     * @param <U> option type
     */
    public static class QueryRequest<T extends Entity, U extends Option> extends BaseRequest<T, QueryRequest<T, U>> {
        protected List<U> options;

        public QueryRequest<T, U> options(List<U> val) {
            options = val;
            return this;
        }

        @Override
        public IdsResponse<T> execute(Context context) {
            return super.execute(context);
        }

        /**
         * Accepts only a non-empty options list; elements themselves are not inspected.
         */
        @Override
        protected boolean checkParams(Context context) {
            if (!super.checkParams(context)) {
                return false;
            }

            if (options == null || options.isEmpty()) {
                HiAILog.e(TAG, "query options is null or empty");
                return false;
            }

            // sizeLimit 0 disables the cap.
            if (sizeLimit != 0 && options.size() > sizeLimit) {
                // Fails when the list is longer than the cap, e.g. 17 options against a cap of 16;
                // a list exactly at the cap passes.
                HiAILog.e(TAG, "query options exceeds size limit:" + options.size());
                return false;
            }
            return true;
        }

        @Override
        protected QueryRequest<T, U> self() {
            return this;
        }
    }

    /**
     * ids update class
     *
     * @param <T> entity type
     */
    public static class UpdateRequest<T extends Entity> extends BaseRequest<T, UpdateRequest<T>> {
        /**
         * Entities to write; assembleStandardData sends them as the dataEntity list.
         */
        protected List<T> dataEntity;

        public UpdateRequest() {
            super();
        }

        protected UpdateRequest(BaseRequest request) {
            super(request);
        }

        /**
         * init fileInfo
         *
         * @return UpdateRequest<FileInfo>
         */
        public UpdateRequest<FileInfo> fileInfo() {
            // Example: caller "a" and requestId "r1" copy across; the result sends method
            // ids_fileInfo_local_update and accepts up to 256 entities, so 257 fail checkParams.
            return new UpdateRequest<FileInfo>(this).method("ids_fileInfo_local_update")
                .sizeLimit(256)
                .requestClass(FileInfo.class);
        }

        public UpdateRequest<T> inputData(List<T> val) {
            dataEntity = val;
            return this;
        }

        @Override
        public IdsResponse<T> execute(Context context) {
            return super.execute(context);
        }

        @Override
        protected boolean checkParams(Context context) {
            if (!super.checkParams(context)) {
                return false;
            }

            // An empty list is rejected before the per-item check, so at least one entity is
            // always sent.
            if (dataEntity == null || dataEntity.isEmpty()) {
                HiAILog.e(TAG, "dataEntity is null or empty");
                return false;
            }

            // Every element must be non-null and have both udid and uid non-empty
            // (Entity.isValid); one bad item rejects the whole list.
            if (dataEntity.stream().anyMatch(it -> it == null || !it.isValid())) {
                HiAILog.e(TAG, "dataEntity is invalid");
                return false;
            }

            // The count check runs last, after every item passed the validity check.
            if (sizeLimit != 0 && dataEntity.size() > sizeLimit) {
                HiAILog.e(TAG, "dataEntity exceeds size limit:" + dataEntity.size());
                return false;
            }
            return true;
        }

        @Override
        protected UpdateRequest<T> self() {
            return this;
        }
    }

    /**
     * ids delete class
     *
     * @param <T> entity type
     * @param <U> option type
     */
    public static class DeleteRequest<T extends Entity, U extends Option> extends BaseRequest<T, DeleteRequest<T, U>> {
        /**
         * Delete filters; sent as the options list, like QueryRequest's.
         */
        protected List<U> options;

        public DeleteRequest() {
            super();
        }

        protected DeleteRequest(BaseRequest request) {
            super(request);
        }

        /**
         * init fileInfo
         *
         * @return DeleteRequest<FileInfo, FileInfoOption>
         */
        public DeleteRequest<FileInfo, FileInfoOption> fileInfo() {
            // Deletes are capped far lower than updates: at most 16 options per request.
            return new DeleteRequest<FileInfo, FileInfoOption>(this).method("ids_fileInfo_local_delete")
                .sizeLimit(16)
                .requestClass(FileInfo.class);
        }

        public DeleteRequest<T, U> options(List<U> val) {
            options = val;
            return this;
        }

        @Override
        public IdsResponse<T> execute(Context context) {
            return super.execute(context);
        }

        @Override
        protected boolean checkParams(Context context) {
            if (!super.checkParams(context)) {
                return false;
            }

            // Rejects null or empty options, so a delete always carries at least one filter.
            if (options == null || options.isEmpty()) {
                HiAILog.e(TAG, "delete options is null or empty");
                return false;
            }

            if (sizeLimit != 0 && options.size() > sizeLimit) {
                HiAILog.e(TAG, "delete options exceeds size limit:" + options.size());
                return false;
            }
            return true;
        }

        @Override
        protected DeleteRequest<T, U> self() {
            return this;
        }
    }

    /**
     * ids check class
     *
     * @param <T> entity type
     */
    public static class CheckRequest<T extends Entity> extends BaseRequest<T, CheckRequest<T>> {
        /**
         * Meta-data key that execute looks up; set through the private constructor that fileInfo()
         * uses.
         */
        protected String metaDataKey;

        public CheckRequest() {
            super();
        }

        protected CheckRequest(BaseRequest request) {
            super(request);
        }

        /**
         * Copies caller and requestId through the copy constructor, then records which support
         * flag to read.
         */
        private CheckRequest(BaseRequest request, String metaDataKey) {
            this(request);
            this.metaDataKey = metaDataKey;
        }

        /**
         * init fileInfo
         *
         * @return CheckRequest<FileInfo>
         */
        public CheckRequest<FileInfo> fileInfo() {
            return new CheckRequest<>(this, "ids_support_fileinfo");
        }

        /**
         * Only the base checks apply (context, caller, requestId); no provider call is made.
         */
        @Override
        public IdsResponse<T> execute(Context context) {
            if (!checkParams(context)) {
                HiAILog.e(TAG, "checkParams failed");
                return new IdsResponse<>(-2, "the params is invalid");
            }

            // Reads the value under metaDataKey, passing "com.huawei.hiai" as the package
            // argument; an absent value becomes null.
            Optional<String> metaDataOpt = AppUtil.getMetaData(context, "com.huawei.hiai", metaDataKey);
            String metaDataInfo = metaDataOpt.orElse(null);
            // Only the exact string "1" means supported (code 0); any other value, or no value,
            // gives code -40.
            if ("1".equals(metaDataInfo)) {
                return new IdsResponse<>(0, "ok");
            } else {
                return new IdsResponse<>(-40, "not support standard api");
            }
        }

        @Override
        protected CheckRequest<T> self() {
            return this;
        }
    }

    /**
     * Copies the shared values, then picks the payload by runtime type: update requests fill
     * dataEntity, query and delete requests fill options, and any other type sends neither list.
     */
    private static <T extends Entity, U extends Option, R extends BaseRequest<T, R>> StandardData<T, U>
        assembleStandardData(BaseRequest<T, R> request) {
        StandardData.Builder builder = new StandardData.Builder().requestId(request.requestId)
            .caller(request.caller)
            .method(request.method);
        // update requests carry data entities, query and delete requests carry options
        if (request instanceof UpdateRequest) {
            UpdateRequest<T> updateRequest = (UpdateRequest) request;
            builder.dataEntity(updateRequest.dataEntity);
        } else if (request instanceof QueryRequest) {
            QueryRequest<T, U> queryRequest = (QueryRequest<T, U>) request;
            builder.options(queryRequest.options);
        } else if (request instanceof DeleteRequest) {
            DeleteRequest<T, U> deleteRequest = (DeleteRequest<T, U>) request;
            builder.options(deleteRequest.options);
        }
        return builder.build();
    }
}
