package unnamed;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Logs failed requests with an anonymised URL and rethrows the same IOException.
 */
public class ResponseHandlerInterceptor implements add {
    @Override
    public adk a(add.a chain) throws IOException {
        adi request = chain.a();
        String sourceRequestUrl = URLDecoder.decode(request.a().f().toString(),
                StandardCharsets.UTF_8.name());
        adk response;
        try {
            // Only IOException is caught; other exceptions pass through without being logged.
            response = chain.a(request);
        } catch (IOException e) {
            DSLog.et("ResposeHandlerInterceptor",
                    "HTTP REQUEST FAILED, url:" + DeviceNameUtils.anonymize(sourceRequestUrl) + " msg:"
                            + e.getMessage());
            throw e;
        }
        return response;
    }
}
