/*
 * Downloads a file through the shared Retrofit API and stores it under the search service data
 * directory. The whole body is read into memory and parent folders are created as needed. The
 * method reports success as a boolean instead of throwing.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

public class HttpHelper {
    public static boolean downloadFile(String url, String relativePath, Context context) {
        SearchApi api = NetClientManager.getInstance(context).getApi();
        // A null API means NetClientManager has no client or base URL yet, so nothing is
        // requested.
        if (api == null) {
            return false;
        }
        long startTime = System.currentTimeMillis();
        try {
            Call<ResponseBody> call = api.getByUrl(url);
            Response<ResponseBody> res = call.execute();
            // Retrofit gives a null body for non-2xx responses, so those also take the else
            // branch.
            if (res != null && res.body() != null) {
                byte[] bytes = res.body().bytes();
                // For relativePath "a/b.bin" the target is the data dir plus "/a/b.bin", and
                // folder "a" is created if it is missing.
                String target = FileUtils3.getSearchServiceDataDir() + File.separator + relativePath;
                File targetFile = new File(target);
                File parentFile = targetFile.getParentFile();
                if (!parentFile.exists() && !parentFile.mkdirs()) {
                    DSLog.et("HttpHelper", "file directory create failed!"
                            + DeviceNameUtils.anonymize(parentFile.getPath()));
                    return false;
                }
                try (FileOutputStream fosSOS = new FileOutputStream(target)) {
                    fosSOS.write(bytes, 0, bytes.length);
                }
            } else {
                DSLog.it("HttpHelper", "response is null or body is null");
                return false;
            }
        } catch (IOException e) {
            DSLog.et("HttpHelper", "getObsFileStr: exception " + e.getMessage());
            return false;
        }
        long costTime = System.currentTimeMillis() - startTime;
        DSLog.it("HttpHelper", "finish download file " + relativePath + ", cost " + costTime);
        return true;
    }
}
