/*
 * Keeps one process-wide analytics instance pointed at a collection URL read from
 * HiAnalyticsGrsClient. refreshBaseUrl polls for the saved URL, then refreshInstance builds an
 * operational and a maintenance config from it. It then creates or refreshes the instance under
 * the "report_tag" tag and attaches device language and region as common properties. The URL and
 * the instance live in static fields, exposed by getBaseUrl and getHiAnalyticsInstance.
 * getHiAnalyticsInstance returns null until a refresh finds a non-empty URL and a non-null service
 * context.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.hianalytics.process.HiAnalyticsConfig;
import com.huawei.hianalytics.process.HiAnalyticsInstance;
import com.huawei.hianalytics.process.HiAnalyticsManager;
import com.huawei.hianalytics.util.HiAnalyticTools;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BaseReporterManager {
    private static final String TAG = "BaseReporterManager";

    /**
     * Holds whatever the latest attempt in refreshBaseUrl returned, which may be empty; both
     * configs copy it as their collection URL.
     */
    private static String sBaseUrl = "";

    private static HiAnalyticsInstance hiAnalyticsInstance;

    public static HiAnalyticsInstance getHiAnalyticsInstance() {
        return hiAnalyticsInstance;
    }

    public static void refreshBaseUrl(Context context) {
        try {
            int count = 0;
            // Makes up to three attempts. Off the main thread each empty result waits 200 ms,
            // including the third, so a worker blocks about 600 ms at most; on the main thread the
            // retries run back to back.
            while (count < 3) {
                sBaseUrl = HiAnalyticsGrsClient.getInstance().getSavedUrl(context);
                if (!TextUtils.isEmpty(sBaseUrl)) {
                    break;
                }
                count++;
                DSLog.et(TAG, "base url is empty");
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    Thread.sleep(200);
                }
            }
            // Runs even when every attempt came back empty; refreshInstance then only logs a
            // warning and leaves any existing instance as it was.
            refreshInstance();
            DSLog.it(TAG, "refreshBaseUrl success");
        } catch (Exception e) {
            DSLog.et(TAG, "init HiAnalyticsConf error");
        }
    }

    /**
     * Synchronized so that two refreshes cannot build and assign the shared instance at the same
     * time.
     */
    private static synchronized void refreshInstance() {
        if (TextUtils.isEmpty(sBaseUrl)) {
            DSLog.wt(TAG, "setBuilder sBaseUrl is empty");
            return;
        }
        HiAnalyticsConfig operConf = buildOperConfig();
        HiAnalyticsConfig maintConf = buildMaintConfig();
        Context context = ServiceHolder.getContext();
        // Without a service context the configs built above are discarded and no instance is
        // created or refreshed.
        if (context == null) {
            return;
        }
        // An instance already held here, or a tag the SDK reports as initialised, is updated
        // through refresh; create is used only when neither exists, and the tag must stay the same
        // in all three places.
        if ((hiAnalyticsInstance != null)
                        || (HiAnalyticsManager.getInitFlag("report_tag"))) {
            hiAnalyticsInstance =
                            new HiAnalyticsInstance.Builder(context)
                                            .setOperConf(operConf)
                                            .setMaintConf(maintConf)
                                            .refresh("report_tag");
        } else {
            hiAnalyticsInstance =
                            new HiAnalyticsInstance.Builder(context)
                                            .setOperConf(operConf)
                                            .setMaintConf(maintConf)
                                            .create("report_tag");
        }
        // Runs after the assignment so the language and region properties land on the instance
        // just built or refreshed.
        setCommonProps();
        if (NetClientManager.isDebugMode()) {
            HiAnalyticTools.enableLog(context);
        }
    }

    /**
     * build oper configs for report
     *
     * @return oper config
     */
    private static HiAnalyticsConfig buildOperConfig() {
        // Same URL and channel as the maintenance config; the only difference is that UDID
        // collection is enabled here.
        return new HiAnalyticsConfig.Builder()
                        .setCollectURL(sBaseUrl)
                        .setChannel("001")
                        .setEnableUDID(true)
                        .setEnableUUID(true)
                        .build();
    }

    /**
     * build maint configs for report
     *
     * @return maint config
     */
    private static HiAnalyticsConfig buildMaintConfig() {
        return new HiAnalyticsConfig.Builder()
                        .setCollectURL(sBaseUrl)
                        .setChannel("001")
                        .setEnableUDID(false)
                        .setEnableUUID(true)
                        .build();
    }

    private static void setCommonProps() {
        Map<String, String> prop = new HashMap<>();
        // Read from the default locale at refresh time, so a later locale change shows up only
        // after the next refresh.
        prop.put("devicelanguage", Locale.getDefault().getLanguage());
        prop.put("deviceregion", Locale.getDefault().getCountry());
        hiAnalyticsInstance.setCommonProp(0, prop);
    }

    public static String getBaseUrl() {
        return sBaseUrl;
    }
}
