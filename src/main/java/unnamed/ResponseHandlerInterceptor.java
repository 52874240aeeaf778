/*
 * Interceptor that logs a failed call with its decoded, anonymized URL and rethrows the
 * IOException unchanged.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ResponseHandlerInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String sourceRequestUrl = URLDecoder.decode(request.url().uri().toString(),
                StandardCharsets.UTF_8.name());
        Response response;
        try {
            // Only IOException is handled here; a successful or non-2xx response passes back
            // untouched.
            response = chain.proceed(request);
        } catch (IOException e) {
            DSLog.et("ResposeHandlerInterceptor",
                    "HTTP REQUEST FAILED, url:" + DeviceNameUtils.anonymize(sourceRequestUrl) + " msg:"
                            + e.getMessage());
            // Rethrowing lets HttpLoggerInterceptor's executeRequest catch the failure, turn it
            // into a null response and retry.
            throw e;
        }
        return response;
    }
}
