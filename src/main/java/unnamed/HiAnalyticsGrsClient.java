/*
 * Resolves the analytics service's ROOT URL through GrsApi and keeps it, with the time it was
 * saved, in the Grs_Request_Info preferences. updateGrsUrl asks asynchronously, and on success the
 * URL is saved. On error code -5 a blocking lookup either saves the URL or clears the stored URL
 * and time. Both the save path and the clear path end with BaseReporterManager.refreshBaseUrl.
 * Other error codes change nothing. getSavedUrl reads the stored value back.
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
 * hiAnalytics grs请求
 *
 */
public class HiAnalyticsGrsClient {
    public static boolean isInit;

    /**
     * Holder idiom: class initialization creates the instance once, on the first getInstance call,
     * and the JVM makes that creation thread-safe.
     */
    private static class SingletonHolder{
        private static final HiAnalyticsGrsClient instance = new HiAnalyticsGrsClient();
    }

    public static HiAnalyticsGrsClient getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 异步获取hianalytics的grs url并保存
     */
    public void updateGrsUrl(Context context) {
        String serviceName = "com.huawei.cloud.hianalytics";
        String key = "ROOT";
        DSLog.i("HSSHiAnalyticsGrsClient", "updateGrsUrl key " + key + " service name " + serviceName);
        GrsApi.ayncGetGrsUrl(serviceName, key, new IQueryUrlCallBack() {
            @Override
            public void onCallBackSuccess(String value) {
                onUrlResolved(value, context);
            }

            @Override
            public void onCallBackFail(int errorCode) {
                // Only error code -5 leads to the synchronous lookup. Any other failure leaves the
                // saved URL and time unchanged and skips the refresh.
                if (errorCode == -5) {
                    resolveGrsUrl(serviceName, key, context);
                }
            }
        });
    }

    /**
     * 可以在子线程中调用
     * 翻译url，并保存url
     *
     * @param serviceName serviceName
     * @param key 名称
     * @param context 上下文
     */
    private void resolveGrsUrl(String serviceName, String key, Context context) {
        // synGetGrsUrl blocks until it returns. A null or empty result clears the cached URL and
        // time instead of saving.
        String url = GrsApi.synGetGrsUrl(serviceName, key);
        if (!TextUtils.isEmpty(url)) {
            onUrlResolved(url, context);
        } else {
            onUrlUnavailable(context);
        }
    }

    private void onUrlUnavailable(Context context) {
        clearUrlCache(context);
        BaseReporterManager.refreshBaseUrl(context);
    }

    /**
     * Resets the URL to an empty string and the time to 0. commit() completes the write before
     * onUrlUnavailable calls refreshBaseUrl.
     */
    private void clearUrlCache(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Grs_Request_Info",
            Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("grsUrlAnalytics", "");
        editor.putLong("lastTimeAnalyticsGrsSuccess", 0L);
        editor.commit();
    }

    /**
     * The URL is saved before refreshBaseUrl is called.
     */
    private void onUrlResolved(String url, Context context) {
        DSLog.it("HSSHiAnalyticsGrsClient", "successCall url:" + DeviceNameUtils.anonymize(url));
        // 更新GrsUrl并保存
        saveUrl(context, url);
        BaseReporterManager.refreshBaseUrl(context);
    }

    /**
     * 保存最新grs返回的url,和更新grs的时间,每次重新获取都需要更新记录该时间
     *
     * @param context 上下文
     * @param url url
     */
    public void saveUrl(Context context, String url) {
        // Uses the wall-clock time in milliseconds, so every successful resolution moves the
        // stored time forward.
        long currentTimeMills = System.currentTimeMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            "Grs_Request_Info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("grsUrlAnalytics", url);
        // The success time is written under "lastTimeAnalyticsGrsSuccess",
        // which is the key clearUrlCache resets.
        editor.putLong("lastTimeAnalyticsGrsSuccess", currentTimeMills);
        editor.commit();
    }

    /**
     * 获取保存的url
     * 在使用的过程中可能被更新
     *
     * @param context 上下文
     * @return 保存的url
     */
    public synchronized String getSavedUrl(Context context) {
        // The lock is the singleton instance, and no other method here takes it. Returns an empty
        // string when nothing is stored or after a clear.
        SharedPreferences sharedPreferences = context.getSharedPreferences("Grs_Request_Info",
            Activity.MODE_PRIVATE);
        String url = sharedPreferences.getString("grsUrlAnalytics", "");
        return url;
    }
}
