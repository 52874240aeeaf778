/*
 * Sends a StandardData request to the content provider and turns the reply Bundle into an
 * IdsResponse. The request is serialized to JSON under "ids_standard_request" and passed to
 * ContentProviderClient.call, with the data's method as the call name. The reply is read from
 * "ids_standard_response" and parsed against IdsResponse parameterized by the given entity class.
 * Every failure path yields an empty Optional, never an exception.
 */
package com.huawei.hiai.pdk.dataservice.standard.call;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.huawei.hiai.pdk.dataservice.standard.Entity;
import com.huawei.hiai.pdk.dataservice.standard.IdsResponse;
import com.huawei.hiai.pdk.dataservice.standard.Option;
import com.huawei.hiai.pdk.dataservice.util.SecurityUtil;
import com.huawei.hiai.pdk.utils.GsonUtil;
import com.huawei.hiai.pdk.utils.HiAILog;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import com.google.gson.reflect.TypeToken;

/**
 * ids call helper
 *
 */
public class IdsCallHelper {
    private static final String TAG = "IdsCallHelper";

    /**
     * 处理Ids调用以及data/option序列化
     *
     * @param data standard data
     * @param clazz clazz
     * @param context context
     * @param <T> entity
     * @param <R> option
     * @return IdsResponse<T>
     */
    public static <T extends Entity, R extends Option> Optional<IdsResponse<T>> callIds(final StandardData<T, R> data,
        Class clazz, Context context) {
        Uri uri = Uri.parse("content://com.huawei.provider.hiaiengine");
        // The fixed provider URI must pass SecurityUtil's check before any client is acquired.
        if (!SecurityUtil.isUriValid(uri, context)) {
            HiAILog.e(TAG, "check url failed");
            return Optional.empty();
        }
        // try-with-resources closes the client on every path out of the block, including the early
        // return and exceptions.
        try (ContentProviderClient contentProviderClient = context.getContentResolver()
            .acquireUnstableContentProviderClient(Objects.requireNonNull(uri.getAuthority()))) {
            if (contentProviderClient == null) {
                HiAILog.e(TAG, "contentProviderClient is null");
                return Optional.empty();
            }
            Bundle bundle = new Bundle();
            // The anonymous TypeToken keeps the generic StandardData type, so Gson serializes the
            // list elements by their declared element types.
            bundle.putString("ids_standard_request",
                GsonUtil.getGson().toJson(data, new TypeToken<StandardData<T, R>>() {}.getType()));
            Bundle response = contentProviderClient.call(data.getMethod(), null, bundle);
            // Example: with FileInfo.class this yields IdsResponse<FileInfo>, so responseList
            // elements come back as FileInfo objects.
            Type type = TypeToken.getParameterized(IdsResponse.class, clazz).getType();
            return parseResponse(response, type);
        } catch (Exception e) {
            // Any exception from the provider call or JSON handling is logged without its detail
            // and ends in the empty result below.
            HiAILog.e(TAG, "call provider exception");
        }
        return Optional.empty();
    }

    /**
     * 解析IdsResponse
     *
     * @param response response
     * @param type type
     * @param <T> entity
     * @return IdsResponse<T>
     */
    public static <T extends Entity> Optional<IdsResponse<T>> parseResponse(Bundle response, Type type) {
        if (response == null) {
            HiAILog.e(TAG, "response is null");
            return Optional.empty();
        }
        // Sets this library's class loader on the reply Bundle before any value is read from it.
        response.setClassLoader(IdsCallHelper.class.getClassLoader());
        IdsResponse<T> idsResponse =
                GsonUtil.getGson().fromJson(response.getString("ids_standard_response"), type);
        return Optional.ofNullable(idsResponse);
    }
}
