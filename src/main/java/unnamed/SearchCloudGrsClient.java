/*
 * Refreshes the search cloud ROOT URL from GrsApi and stores it, with a timestamp, in
 * Grs_Request_Info. GrsUtil reads those same preferences to decide whether a refresh is due.
 * updateSearchCloudGrsUrl initializes GrsApi only when GrsUtil reports that an update is needed,
 * and returns early if that step is blocked or fails. Otherwise it asks for the URL asynchronously
 * and saves it if it starts with http. Error code -5 triggers a blocking lookup that either saves
 * or clears the URL. getSavedSearchCloudUrl reads the stored URL.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.huawei.hms.framework.network.grs.GrsApi;
import com.huawei.hms.framework.network.grs.IQueryUrlCallBack;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

/**
 * Search cloud的grs请求
 *
 */
public class SearchCloudGrsClient {
    public static void updateSearchCloudGrsUrl(Context context) {
        if (context == null) {
            DSLog.et("SearchCloudGrsClient", "isInitGrsSuccess context is null");
            return;
        }
        // 除关闭开关之外，其他条件下只要GRS过期就会进行初始化
        if (GrsUtil.isGrsUpdateNeeded(context)) {
            // 获取备用的归属国
            String serviceRegion = GrsUtil.getAlternativeServiceRegion(context);
            DSLog.it("SearchCloudGrsClient", "serviceRegion:" + DeviceNameUtils.anonymize(serviceRegion));
            // 网络不可用并且没有归属国时，不进行初始化
            if (!GrsUtil.isNetworkAvailable(context) && TextUtils.isEmpty(serviceRegion)) {
                DSLog.et("SearchCloudGrsClient", "isInitGrsSuccess network unavailable");
                return;
            }
            // 当前需要请求grs
            boolean isInitSuccess = GrsUtil.initGrs(context, serviceRegion);
            // A failed initialization returns here, so no lookup runs and the stored URL and time
            // stay as they were.
            if (!isInitSuccess) {
                DSLog.et("SearchCloudGrsClient", "init GRS failed");
                return;
            }
        }
        String serviceName = "com.huawei.cloud.HiSearch";
        String key = "ROOT";
        GrsApi.ayncGetGrsUrl(serviceName, key, new IQueryUrlCallBack() {
            @Override
            public void onCallBackSuccess(String url) {
                // Success values that are empty or do not start with http are dropped, without
                // logging and without clearing the stored URL.
                if (isValidHttpUrl(url)) {
                    saveSearchCloudUrl(url, context);
                }
            }

            @Override
            public void onCallBackFail(int errorCode) {
                DSLog.et("SearchCloudGrsClient", "onCallBackFail " + errorCode);
                // Only -5 leads to the blocking lookup; other codes are just logged.
                if (errorCode == -5) {
                    resolveGrsUrl(serviceName, key, context);
                }
            }
        });
    }

    private static boolean isValidHttpUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("http");
    }

    /**
     * 可以在子线程中调用
     * 翻译url，并保存url
     *
     * @param serviceName serviceName
     * @param key 名称
     * @param context 上下文
     */
    private static void resolveGrsUrl(String serviceName, String key,
        Context context) {
        // This path checks only that the result is non-empty, not the http prefix.
        String url = GrsApi.synGetGrsUrl(serviceName, key);
        if (!TextUtils.isEmpty(url)) {
            saveSearchCloudUrl(url, context);
        } else {
            clearSearchCloudUrl(context);
        }
    }

    /**
     * Clears the URL but stamps the current time as the last success. For the next day, the time
     * check in GrsUtil.isGrsUpdateNeeded alone will not request an update, so that method then
     * relies on NetClientManager.hasBaseUrl.
     */
    private static void clearSearchCloudUrl(Context context) {
        long currentTimeMills = System.currentTimeMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Grs_Request_Info",
            Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("grsUrlSearchCloud", "");
        // 更新获取grs的时间
        editor.putLong("lastTimeSearchCloudGrsSuccess", currentTimeMills);
        editor.commit();
    }

    /**
     * 保存最新grs返回的url,和更新grs的时间,每次重新获取都需要更新记录该时间
     *
     * @param url url
     * @param context 上下文
     */
    private static void saveSearchCloudUrl(String url, Context context) {
        // The URL and the time are written in one editor and committed together.
        DSLog.it("SearchCloudGrsClient", "successCall url:" + DeviceNameUtils.anonymize(url));
        long currentTimeMills = System.currentTimeMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Grs_Request_Info",
            Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("grsUrlSearchCloud", url);
        editor.putLong("lastTimeSearchCloudGrsSuccess", currentTimeMills);
        editor.commit();
    }

    /**
     * 获取保存的url
     * 在使用的过程中可能被更新
     *
     * @param context 上下文
     * @return 保存的url
     */
    public static synchronized String getSavedSearchCloudUrl(Context context) {
        // static synchronized locks on the class, but the writers above do not take that lock.
        // Returns an empty string when nothing is stored or after a clear.
        SharedPreferences sharedPreferences = context.getSharedPreferences("Grs_Request_Info",
            Activity.MODE_PRIVATE);
        String url = sharedPreferences.getString("grsUrlSearchCloud", "");
        return url;
    }
}
