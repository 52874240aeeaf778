/*
 * Helpers used before resolving the search cloud base URL through GrsApi. isGrsUpdateNeeded
 * decides whether a new GRS initialization is due, based on the user switch, a cloud config flag,
 * the last success time and NetClientManager. getAlternativeServiceRegion picks a country code
 * from the product region, the SIM and the locale. isNetworkAvailable checks connectivity, and
 * initGrs initializes GrsApi with the chosen region. The last success time is read from the
 * Grs_Request_Info preferences, which SearchCloudGrsClient writes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.huawei.hms.framework.network.grs.GrsApi;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.ReflectionUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Locale;

/**
 * Grs 工具类
 *
 */
public class GrsUtil {
    /**
     * grsSdkInit 初始化
     *
     * @param context 上下文
     * @param serviceRegion 服务地
     * @return 初始化是否成功
     */
    public static boolean initGrs(final Context context, String serviceRegion) {
        // Any Exception thrown while building the info or calling GrsApi.grsSdkInit is caught and
        // reported as false. Callers therefore stop on a boolean result instead of handling an
        // exception.
        try {
            GrsBaseInfo grsBaseInfo = buildGrsBaseInfo(serviceRegion);
            GrsApi.grsSdkInit(context, grsBaseInfo);
            return true;
        } catch (Exception e) {
            DSLog.et("GrsUtil", "init Grs exception:" + e.getMessage());
            return false;
        }
    }

    /**
     * 不更新，如果以下几个因素任意满足则不更新grs
     * 1.云开关关闭
     * 2.总开关关闭
     * 3.上次grs更新时间与当前间隔不超过一天，且已有baseUrl
     *
     * @param context 上下文
     * @return 是否需要更新grs
     */
    public static boolean isGrsUpdateNeeded(Context context) {
        if (!SearchSwitchManager.getInstance().isCurrentUserSwitchOn()) {
            DSLog.it("GrsUtil", "InitGrs is not allowed to start in switch off status.");
            return false;
        }
        // The flag defaults to true when it is absent from the loaded configs.
        boolean isSearchCloudOn = ConfigCenter.loadConfigs()
            .getBoolean("hisearch.switch.on", true);
        if (!isSearchCloudOn) {
            DSLog.et("GrsUtil", "InitGrs is not allowed to start in HiSearchSwitchOn off status.");
            return false;
        }
        // 获取grs最后成功时间
        SharedPreferences sharedPreferences = context.getSharedPreferences("Grs_Request_Info",
            Activity.MODE_PRIVATE);
        // The stored time defaults to 0 when it was never written. On first use the difference is
        // therefore the whole current epoch time, and an update is reported as needed.
        long grsLastSuccessTime = sharedPreferences.getLong("lastTimeSearchCloudGrsSuccess", 0L);
        long currentTime = System.currentTimeMillis();
        // 如果当前距离上次成功请求超过一天，或者没有baseUrl，则需要请求
        if (currentTime - grsLastSuccessTime > 86400000L
            || !NetClientManager.hasBaseUrl()) {
            DSLog.it("GrsUtil", "start grs init time, currentTime=" + currentTime);
            return true;
        }
        return false;
    }

    /**
     * An empty or null region leaves the country unset on GrsBaseInfo.
     */
    private static GrsBaseInfo buildGrsBaseInfo(String serviceRegion) {
        GrsBaseInfo grsBaseInfo = new GrsBaseInfo();
        grsBaseInfo.setAppName("HwSearchService");
        if (!TextUtils.isEmpty(serviceRegion)) {
            grsBaseInfo.setSerCountry(serviceRegion);
        }
        return grsBaseInfo;
    }

    /**
     * 网络是否可用
     *
     * @param context 上下文
     * @return 网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context is reported as no network instead of throwing.
        if (context == null) {
            return false;
        }
        Object objectService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkActive = false;
        if (objectService instanceof ConnectivityManager) {
            ConnectivityManager connectivityManager = (ConnectivityManager) objectService;
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network yields false; otherwise NetworkInfo.isAvailable decides.
            if (networkInfo != null) {
                isNetworkActive = networkInfo.isAvailable();
            }
        }
        DSLog.it("GrsUtil", "isNetworkAvailable isAvailable = " + isNetworkActive);
        return isNetworkActive;
    }

    /**
     * 获取备用的归属国信息:
     * 如果grs取不到url或者获取grs失败，则用备用的归属国继续获取
     * 1.判断是否中国地区获取grs，是则用cn
     * 2.判断sim卡地区，是则用sim卡地区
     * 3.否则用系统语言设置中的国家
     *
     * @param context 上下文
     * @return 归属国信息;
     */
    public static String getAlternativeServiceRegion(Context context) {
        // Examples: product region CN with locale country CN returns CN without reading the SIM.
        // Product region CN with locale GB and SIM de returns DE. With no SIM country the locale
        // country is returned, and that may itself be empty.
        String serviceRegion = getProductRegion();
        String localeCountry = java.util.Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH);
        DSLog.it("GrsUtil",
            "getAlternativeServiceRegion dispatchRegion: " + DeviceNameUtils.anonymize(serviceRegion) +
                ", country: " + DeviceNameUtils.anonymize(localeCountry));
        // 产品区域和系统国家都为中国时强制使用cn
        if ("CN".equals(serviceRegion) && "CN".equals(localeCountry)) {
            return "CN";
        }
        // 先判断sim卡地区
        String simCountryRegion = getSimCountry(context);
        // getSimCountry returns an empty string when the telephony service is not a
        // TelephonyManager. In that case the locale country is used.
        if (!simCountryRegion.equals("")) {
            return simCountryRegion;
        } else {
            return localeCountry;
        }
    }

    private static String getProductRegion() {
        // Passes an empty string as the second argument. The result is only compared against CN
        // above.
        String productLocalRegion = ReflectionUtils.getSystemProperty(
            "ro.product.locale.region", "");
        return productLocalRegion;
    }

    private static String getSimCountry(Context context) {
        String simCountryRegion = "";
        Object objectService = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (objectService instanceof TelephonyManager) {
            TelephonyManager telephonyManager = (TelephonyManager) objectService;
            DSLog.it("GrsUtil", "getSimCountryIso: " +
                DeviceNameUtils.anonymize(telephonyManager.getSimCountryIso()));
            // The ISO code is uppercased with Locale.ENGLISH, so it matches the uppercased locale
            // country format.
            simCountryRegion = telephonyManager.getSimCountryIso().toUpperCase(Locale.ENGLISH);
        }
        return simCountryRegion;
    }
}
