/*
 * Decides whether an app's signature is accepted by comparing it with certificate fingerprints
 * fetched over HTTPS for the app id and cached in the SearchSignatureItem table. verifySignature
 * reads the cached row: with none it fetches and inserts, with a different signature or an expired
 * entry it fetches and overwrites, otherwise it accepts without network access. The fetch runs on
 * a throwaway single-thread executor with an overall timeout, and fetchOAuthFromServer builds an
 * OkHttp client with the service's own TLS socket factory, trust manager, hostname verifier and
 * DNS resolver. The timeouts, the retry interval and the base URL come from ConfigCenter.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchSignatureItem;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.searchservice.R;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OAuthSignatureChecker {

    private static final String SEARCH_SIGNATURE = "SearchSignature";

    /**
     * Set only on the first getInstance call, from config with a string resource as fallback;
     * later contexts do not change it.
     */
    private static String baseUrl;

    /**
     * The four config values are read once when the class loads, all in milliseconds.
     */
    private static final Long connectTimeout = ConfigCenter.loadConfigs().
        getLong("OAUTH_CONNECT_TIMEOUT", 3000L);

    private static final Long readTimeout = ConfigCenter.loadConfigs().
        getLong("OAUTH_READ_TIMEOUT", 3000L);

    private static final Long oauthTimeout = ConfigCenter.loadConfigs().
        getLong("OAUTH_TIMEOUT", 4000L);

    /**
     * Minimum time since a row's last update before a mismatching signature may trigger another
     * fetch.
     */
    private static final Long minRequestInterval = ConfigCenter.loadConfigs().
        getLong("OAUTH_MIN_REQUEST_INTERVAL", 1000L);

    private static final Object lock = new Object();

    private static OAuthSignatureChecker instance = null;

    public static OAuthSignatureChecker getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                baseUrl = ConfigCenter.loadConfigs().
                    getString("OAUTH_BASE_URL",
                        context.getResources().getString(R.string.oauth_base_url));
                instance = new OAuthSignatureChecker();
            }
            return instance;
        }
    }

    /**
     * Returns true only when a cached matching entry is still valid or a fresh fetch matches;
     * empty input, failed fetches and mismatches all give false.
     */
    public boolean verifySignature(String appId, String signature, Context context) {
        if (TextUtils.isEmpty(appId)) {
            DSLog.et(SEARCH_SIGNATURE, "appId is empty");
            return false;
        }
        if (TextUtils.isEmpty(signature)) {
            DSLog.et(SEARCH_SIGNATURE, "signature is empty");
            return false;
        }

        QueryBuilder queryCondition = new QueryBuilder(SearchSignatureItem.class.getSimpleName());
        queryCondition.whereEquals("appId", appId);

        List<SearchSignatureItem> oAuthInfoList = DatabaseProxy.getInstance()
                .queryList(queryCondition, SearchSignatureItem.class);

        // Only the first row is consulted if several rows share the appId.
        if (oAuthInfoList.isEmpty()) {
            DSLog.it(SEARCH_SIGNATURE, "appId does not exist, add and check signature");
            return addAndCheckSignature(appId, signature, context);
        } else if (!oAuthInfoList.get(0).getSignature().equals(signature)){
            // With the 1000 ms default, a row updated at t=5000 allows a refetch only after
            // t=6000; earlier mismatches fail without network access.
            if (oAuthInfoList.get(0).getLastUpdateTime() + minRequestInterval < System.currentTimeMillis()) {
                DSLog.it(SEARCH_SIGNATURE, "signatures do not match, update and check signature");
                return updateAndCheckSignature(oAuthInfoList.get(0).getId(), appId, signature, context);
            } else {
                DSLog.it(SEARCH_SIGNATURE, "update and check signature too frequently");
                return false;
            }
        } else if (oAuthInfoList.get(0).getLastUpdateTime() + oAuthInfoList.get(0).getExpireTime()
                < System.currentTimeMillis()) {
            // Expiry is lastUpdateTime plus expireTime in milliseconds; a row updated at 10,000
            // with expireTime 3,600,000 expires after 3,610,000.
            DSLog.it(SEARCH_SIGNATURE, "cached signature expires, update and check signature");
            return updateAndCheckSignature(oAuthInfoList.get(0).getId(), appId, signature, context);
        }
        DSLog.it(SEARCH_SIGNATURE, "authentication passes");
        return true;
    }

    // Add signature to local database and then check signature
    private boolean addAndCheckSignature(String appId, String signature, Context context) {
        // Each outcome inserts one row stamped with the current time, which verifySignature later
        // uses for its interval and expiry checks.
        OAuthResponse oAuthResponse = requestOAuth(appId, context);
        List<SearchSignatureItem> oAuthInfoList = new ArrayList<>();

        if (oAuthResponse == null) {
            oAuthInfoList.add(new SearchSignatureItem(
                    appId, System.currentTimeMillis()));
            DatabaseProxy.getInstance().insertAll(oAuthInfoList, SearchSignatureItem.class);
            DSLog.et(SEARCH_SIGNATURE, "addAndCheckSignature fails, requestOAuth returns null");
            return false;
        }
        // The match ignores case and accepts either fingerprint the server returned.
        if (!oAuthResponse.certFingerprint.equalsIgnoreCase(signature) &&
                !oAuthResponse.certFingerprintExtra.equalsIgnoreCase(signature)) {
            // On a mismatch the server's primary fingerprint is cached, not the caller's
            // signature, so a later call with that fingerprint matches locally until expiry.
            oAuthInfoList.add(new SearchSignatureItem(
                    appId, oAuthResponse.certFingerprint,
                    System.currentTimeMillis(), oAuthResponse.expireTime));
            DatabaseProxy.getInstance().insertAll(oAuthInfoList, SearchSignatureItem.class);
            DSLog.et(SEARCH_SIGNATURE, "addAndCheckSignature fails, signatures do not match");
            return false;
        }
        // On success the caller's signature is stored, which may be the extra fingerprint rather
        // than the primary one.
        oAuthInfoList.add(new SearchSignatureItem(
                appId, signature,
                System.currentTimeMillis(), oAuthResponse.expireTime));
        DatabaseProxy.getInstance().insertAll(oAuthInfoList, SearchSignatureItem.class);
        DSLog.it(SEARCH_SIGNATURE, "addAndCheckSignature succeeds");
        return true;
    }

    // Update signature in local database and then check signature
    private boolean updateAndCheckSignature(Integer signatureId,
                                            String appId, String signature, Context context) {
        // Same three outcomes as addAndCheckSignature, but the existing row is overwritten through
        // its id instead of a new row being inserted.
        OAuthResponse oAuthResponse = requestOAuth(appId,context);
        List<SearchSignatureItem> itemsToAdd = new ArrayList<>();

        if (oAuthResponse == null) {
            itemsToAdd.add(new SearchSignatureItem(
                    appId, System.currentTimeMillis()));
            itemsToAdd.get(0).setId(signatureId);
            DatabaseProxy.getInstance().updateAll(itemsToAdd, SearchSignatureItem.class);
            DSLog.et(SEARCH_SIGNATURE, "updateAndCheckSignature fails, requestOAuth returns null");
            return false;
        }
        if (!oAuthResponse.certFingerprint.equalsIgnoreCase(signature) &&
                !oAuthResponse.certFingerprintExtra.equalsIgnoreCase(signature)) {
            itemsToAdd.add(new SearchSignatureItem(
                    appId, oAuthResponse.certFingerprint,
                    System.currentTimeMillis(), oAuthResponse.expireTime));
            itemsToAdd.get(0).setId(signatureId);
            DatabaseProxy.getInstance().updateAll(itemsToAdd, SearchSignatureItem.class);
            DSLog.et(SEARCH_SIGNATURE, "updateAndCheckSignature fails, signatures do not match");
            return false;
        }
        itemsToAdd.add(new SearchSignatureItem(
                appId, signature,
                System.currentTimeMillis(), oAuthResponse.expireTime));
        itemsToAdd.get(0).setId(signatureId);
        DatabaseProxy.getInstance().updateAll(itemsToAdd, SearchSignatureItem.class);
        DSLog.it(SEARCH_SIGNATURE, "updateAndCheckSignature succeeds");
        return true;
    }

    // Asynchronous request authentication interface
    private OAuthResponse requestOAuth(final String appId, final Context context) {
        // A new executor per request, shut down before returning whatever the outcome.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<OAuthResponse> future;
        OAuthResponse oAuthResponse = null;
        if (executorService == null) {
            DSLog.et(SEARCH_SIGNATURE, "fails to init new single thread executor");
            return null;
        }

        future = executorService.submit(new Callable<OAuthResponse>() {
            @Override
            public OAuthResponse call() throws Exception {
                return fetchOAuthFromServer(appId, context);
            }
        });
        try {
            if (future != null) {
                // Waits at most oauthTimeout (4000 ms by default) while the call itself allows
                // 3000 ms to connect plus 3000 ms to read, so a slow server can end in
                // TimeoutException here.
                oAuthResponse = future.get(oauthTimeout, TimeUnit.MILLISECONDS);
            }
        } catch (ExecutionException | InterruptedException | TimeoutException exception) {
            DSLog.et(SEARCH_SIGNATURE, "asyncRequestOAuth fails, reason: %s", exception.getMessage());
            if ((exception instanceof TimeoutException)
                    && future != null) {
                // Only a timeout cancels the task, with interruption; execution errors and
                // interrupts just leave the result null.
                future.cancel(true);
            }
        }
        executorService.shutdown();
        return oAuthResponse;
    }

    // Request authentication interface from the server
    private OAuthResponse fetchOAuthFromServer(String appId, Context context) {
        SSLSocketFactory sslSocketFactory;
        SearchX509TrustManager mX509TrustManager;
        String response = null;
        OAuthResponse oAuthResponse;
        // The appId is appended unencoded, so characters outside the isValidUrl pattern make the
        // URL invalid and the method returns null without a request.
        String url = baseUrl + appId;

        if (!isValidUrl(url)) {
            return null;
        }

        sslSocketFactory = SearchSslSocketFactory.getInstance(context);

        try {
            mX509TrustManager = new SearchX509TrustManager(context);
        } catch (IOException | NoSuchAlgorithmException | CertificateException |
                KeyStoreException e) {
            DSLog.et(SEARCH_SIGNATURE, "trustManager IOException" + e.getMessage());
            mX509TrustManager = null;
        }
        // Without both a socket factory and a trust manager no request is made.
        if (sslSocketFactory == null || mX509TrustManager == null) {
            return null;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, mX509TrustManager)
                .hostnameVerifier(new SearchHostnameVerifier())
                .dns(new DnkeeperDns())
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder().url(url).build();

        // try-with-resources closes the response after the body has been read fully into a string.
        try (Response responseBody = client.newCall(request).execute()) {
            if (responseBody.body() != null) {
                response = responseBody.body().string();
            }
        } catch (IOException e) {
            DSLog.et(SEARCH_SIGNATURE, "OkHttp request IOException: %s, appId: %s",
                    e.getMessage(), appId);
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // All three keys are required; getString or getLong throws JSONException when one is
            // missing, and the method then returns null.
            String certFingerprint = jsonObject.getString("certFingerprint");
            String certFingerprintExtra = jsonObject.getString("certFingerprintExtra");
            // The server sends seconds and the cache stores milliseconds, so 3600 becomes
            // 3,600,000.
            Long expireTime = jsonObject.getLong("expireTime") * 1000L;
            oAuthResponse = new OAuthResponse(certFingerprint, certFingerprintExtra, expireTime);
        } catch (JSONException e) {
            DSLog.et(SEARCH_SIGNATURE, "requestOAuth fails, JSONException: %s, appId: %s",
                    e.getMessage(), appId);
            return null;
        }
        DSLog.it(SEARCH_SIGNATURE, "oAuthResponse, certFingerprint: %s, "
                        + "certFingerprintExtra: %s, expireTime: %s",
                DeviceNameUtils.anonymize(oAuthResponse.certFingerprint),
                oAuthResponse.certFingerprintExtra, oAuthResponse.expireTime);
        return oAuthResponse;
    }

    private boolean isValidUrl(String url) {
        // match urls that contain letters, English periods or slashes
        return url.matches("^https?://[\\w\\-]+(\\.[\\w\\-]+)+[/\\w\\-\\./?%&=]*$");
    }

    /**
     * Holder for one parsed server reply, with expireTime already in milliseconds.
     */
    static class OAuthResponse {
        String certFingerprint;
        String certFingerprintExtra;
        Long expireTime;

        public OAuthResponse(String certFingerprint,
                             String certFingerprintExtra,
                             Long expireTime) {
            this.certFingerprint = certFingerprint;
            this.certFingerprintExtra = certFingerprintExtra;
            this.expireTime = expireTime;
        }
    }
}
