/*
 * OkHttp interceptor that retries failed calls and logs the final URL. An exception in the chain
 * becomes a null response, and null or non-2xx results are retried after a one-second pause.
 * Textual bodies are read into a string and swapped for a fresh body holding the same text.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

public class HttpLoggerInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String sourceRequestUrl = URLDecoder.decode(request.url().uri().toString(),
                StandardCharsets.UTF_8.name());
        Response response = executeRequest(chain, request, sourceRequestUrl);
        int retryCount = 0;
        // Because the check is retryCount <= 3, there are up to four retries, five attempts in
        // all; a response still unsuccessful after that is returned as is.
        while ((response == null || !response.isSuccessful()) && retryCount <= 3) {
            DSLog.et("HttpLoggerInterceptor",
                    "intercept Request is not successful, retry:" + retryCount);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            retryCount++;
            if (response != null) {
                // Each discarded response is closed before the next attempt so its connection is
                // released.
                response.close();
            }
            response = executeRequest(chain, request, sourceRequestUrl);
        }
        // If every attempt returned null, the failure is reported as an I/O error.
        if (response == null) {
            throw new IOException("HTTP request failed after retries");
        }
        // The copy shares the same body object as response, so reading it below reads the original
        // body.
        Response buffered = response.newBuilder().build();
        ResponseBody responseBody = buffered.body();

        boolean logBody =
                HttpHeaders.hasBody(buffered) && responseBody != null && isTextualBody(responseBody.contentType());
        // Re-create textual bodies from their string content.
        if (logBody) {
            // string() consumes the body, which is why a new body with the same text replaces it
            // in the returned response.
            String responseStr = responseBody.string();
            ResponseBody newResponseBody = ResponseBody.create(responseBody.contentType(), responseStr);
            response = response.newBuilder().body(newResponseBody).build();
        }

        // logs url
        String realRequestUrl = buffered.request().url().toString();
        // When the decoded source URL differs in any way from the final request URL, both are
        // logged.
        boolean isRedirected = !sourceRequestUrl.equals(realRequestUrl);
        String nodeUrl = "realRequestUrl:" + realRequestUrl;
        String tag = isRedirected
                ? "sourceUrl:" + sourceRequestUrl + ", realRequestUrl:" + realRequestUrl
                : nodeUrl;
        DSLog.dt("HttpLoggerInterceptor", "HTTP REQUEST END, " + tag);
        return response;
    }

    private Response executeRequest(Interceptor.Chain chain, Request request, String url) {
        Response response = null;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            DSLog.et("HttpLoggerInterceptor",
                    "HTTP REQUEST FAILED, url:" + DeviceNameUtils.anonymize(url) + " msg:" + e.getMessage());
        }
        return response;
    }

    private static boolean isTextualBody(MediaType mediaType) {
        if (mediaType == null) {
            return false;
        }
        if (mediaType.type().equals("text")) {
            return true;
        }
        // For "application/json" the subtype "json" matches, while "image/png" matches nothing and
        // returns false.
        final String mediaTypeStr = mediaType.subtype().toLowerCase(Locale.getDefault());
        if (mediaTypeStr.contains("x-www-form-urlencoded")
                || mediaTypeStr.contains("json")
                || mediaTypeStr.contains("xml")
                || mediaTypeStr.contains("html")) {
            return true;
        }
        return false;
    }
}
