/*
 * Process-wide holder of the OkHttp client and the Retrofit SearchApi for the search cloud
 * service. All state is static. The first getInstance call stores the context and builds the
 * client. Every call refreshes the search and analytics server URLs from GRS when they are empty
 * or GrsUtil reports that an update is due. A client that cannot be built leaves the API null,
 * which callers such as HttpHelper check.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class NetClientManager {
    private static NetClientManager instance;
    /**
     * Set only by the first getInstance call; later contexts are used only for the GRS update
     * check.
     */
    private static Context context;
    private static String baseUrl = "";
    private static OkHttpClient httpClient;
    private static SearchApi api;
    /**
     * Ends with "/", as Retrofit requires of a base URL, and the endpoint paths in SearchApi
     * resolve under it.
     */
    private static String apiPath = "/search/rest/v1/";
    private static String hiAnalyticUrl = "";

    private NetClientManager() {
        // Runs after context is assigned in getInstance, because createHttpClient reads that
        // static field.
        httpClient = createHttpClient();
    }

    public static synchronized NetClientManager getInstance(Context context1) {
        if (instance == null) {
            context = context1;
            instance = new NetClientManager();
        }

        // Each call refreshes again while a URL is empty, so a lookup that came back empty is
        // retried on the next getInstance.
        if (TextUtils.isEmpty(baseUrl) || GrsUtil.isGrsUpdateNeeded(context1)) {
            updateSearchServer();
        }

        if (TextUtils.isEmpty(hiAnalyticUrl) || GrsUtil.isGrsUpdateNeeded(context1)) {
            refreshHiAnalyticsServer();
        }

        return instance;
    }

    public static boolean isDebugMode() {
        return false;
    }

    private static void updateSearchServer() {
        if (httpClient == null) {
            // httpClient has not been initialized, so it can not be used. Ignore this http request.
            return;
        }
        try {
            if (isDebugMode()) {
                // isDebugMode always returns false, so the GRS branch is the one taken.
                baseUrl = context.getResources().getString(ResourceIds.StringIds.debug_search_url);
            } else {
                SearchCloudGrsClient.updateSearchCloudGrsUrl(context);
                // Retry up to 3 times while the value is empty.
                int tryTimes = 0;
                // The assignment inside the condition re-reads the saved URL on each pass: at most
                // three reads, with a 200 ms sleep after each empty one (about 600 ms in total)
                // and no sleep on the main thread.
                while (tryTimes < 3
                        && TextUtils.isEmpty(baseUrl = SearchCloudGrsClient.getSavedSearchCloudUrl(context))) {
                    DSLog.et("SearchHubNetHandler", "base url is empty");
                    if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                        Thread.sleep(200);
                    }
                    tryTimes++;
                }
            }
            if (TextUtils.isEmpty(baseUrl)) {
                DSLog.wt("SearchHubNetHandler", "updateSearchSeverRequest baseUrl is empty");
                return;
            }
            String url = baseUrl + apiPath;
            // A new SearchApi replaces the old one only here; on an empty URL or an exception the
            // previous api is kept.
            api = new Retrofit.Builder().client(httpClient).baseUrl(url).build().create(SearchApi.class);
        } catch (Exception e) {
            DSLog.et("SearchHubNetHandler", "updateSearchSeverRequest Exception" + e.getMessage());
        }
    }

    private static void refreshHiAnalyticsServer() {
        if (httpClient == null) {
            return;
        }

        try {
            if (isDebugMode()) {
                hiAnalyticUrl = context.getResources().getString(ResourceIds.StringIds.debug_hianalytics_url);
                // In debug mode the resource URL is also stored through saveUrl.
                HiAnalyticsGrsClient.getInstance().saveUrl(context, hiAnalyticUrl);
            } else {
                HiAnalyticsGrsClient.getInstance().updateGrsUrl(context);
                // Retry up to 3 times while the value is empty.
                int tryTimes = 0;
                while (tryTimes < 3
                        && TextUtils.isEmpty(
                        hiAnalyticUrl = HiAnalyticsGrsClient.getInstance().getSavedUrl(context))) {
                    DSLog.et("SearchHubNetHandler", "sHiAnalyticUrl is empty");
                    if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                        Thread.sleep(200);
                    }
                    tryTimes++;
                }
            }

            if (TextUtils.isEmpty(hiAnalyticUrl)) {
                DSLog.wt(
                        "SearchHubNetHandler", "refreshHiAnalyticsServerRequest sHiAnalyticUrl is empty");
            }
        } catch (Exception e) {
            DSLog.et(
                    "SearchHubNetHandler", "refreshHiAnalyticsServerRequest Exception" + e.getMessage());
        }
    }

    public static boolean hasBaseUrl() {
        return !TextUtils.isEmpty(baseUrl);
    }

    public static OkHttpClient createHttpClient() {
        SSLSocketFactory factory = SearchSslSocketFactory.getInstance(context);
        SearchX509TrustManager searchX509TrustManager = null;
        try {
            searchX509TrustManager = new SearchX509TrustManager(context);
        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e1) {
            DSLog.et("SearchHubNetHandler", "trustManager IOException" + e1.getMessage());
        }

        // Returning null here makes both refresh methods return early, which leaves api null.
        if (factory == null || searchX509TrustManager == null) {
            return null;
        }
        // The logging interceptor is added first, so it wraps ResponseHandlerInterceptor, and each
        // of its retries passes through that second interceptor again. The connect timeout is 100
        // s, and the read and write timeouts are 200 s each.
        return new OkHttpClient.Builder()
                .sslSocketFactory(factory, searchX509TrustManager)
                .hostnameVerifier(new SearchHostnameVerifier())
                .dns(new DnkeeperDns())
                .connectTimeout(100L, TimeUnit.SECONDS)
                .readTimeout(200L, TimeUnit.SECONDS)
                .writeTimeout(200L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new HttpLoggerInterceptor())
                .addInterceptor(new ResponseHandlerInterceptor())
                .build();
    }

    public SearchApi getApi() {
        return api;
    }
}
