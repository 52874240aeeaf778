/*
 * Fetches the search authority configuration from the server and caches its JSON in the
 * search_common_config preferences. fetchSearchCommonConfig builds a one-entry switch list and
 * calls requestSearchCommonConfig. That call blocks on the network and returns null on failure.
 * The body is read as a string and passed to saveSearchAuthorityConfig. When the return code is 0,
 * that method stores the searchAuthorityConfig object under searchAuthorityItemJson; when it is
 * not 0, it stores an empty string.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.nb.searchmanager.utils.AppVersionUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * 搜索公共配置管理类
 *
 */
public class SearchCommonConfigManager {
    /**
     * 搜索授权配置类型数据
     */
    private static List<TypeSwitch> buildSearchTypeSwitches() {
        // The capacity of 1 matches the single switch added below. Its type and version are sent
        // unchanged.
        List<TypeSwitch> typeSwitches = new ArrayList<>(1);
        TypeSwitch typeSwitch = new TypeSwitch();
        typeSwitch.setType(1);
        typeSwitch.setVersion("1");
        typeSwitches.add(typeSwitch);
        return typeSwitches;
    }

    /**
     * 获取云端权限配置项，存入缓存
     *
     */
    public static void fetchSearchCommonConfig(Context context) {
        // The whole request runs on the calling thread, because this class has no threading of its
        // own.
        List<TypeSwitch> typeSwitchList = buildSearchTypeSwitches();
        if (CollectionUtils2.isEmpty(typeSwitchList)) {
            DSLog.et("SearchCommonConfig", "getSearchCommonConfig typeSwitchList isEmptyList");
            return;
        }
        long commonStart = System.currentTimeMillis();
        Response<ResponseBody> response = requestSearchCommonConfig(context, typeSwitchList);
        DSLog.it("SearchCommonConfig",
                "SearchCommonConfigRsp request duration: " + (System.currentTimeMillis() - commonStart) + " ms");
        // A null response or null body leaves the cached config unchanged.
        if (response == null || response.body() == null) {
            return;
        }
        try {
            // An empty body also leaves the cache unchanged. An IOException while reading the body
            // is logged.
            String searchCommonConfigJson = response.body().string();
            if (!searchCommonConfigJson.isEmpty()) {
                saveSearchAuthorityConfig(context, searchCommonConfigJson);
            }
        } catch (IOException e) {
            DSLog.et("SearchCommonConfig", "getSearchCommonConfig failed, " + e.getMessage());
        }
    }

    public static Response<ResponseBody> requestSearchCommonConfig(Context context,
        List<TypeSwitch> typeSwitchList) {
        // Builds the request like the common config request, but also sends the app version name
        // and calls getSearchCommonConfig. Returns null when no api is available or the call
        // throws.
        SearchApi api = NetClientManager.getInstance(context).getApi();
        long startTime = System.currentTimeMillis();
        String version = UUID.randomUUID().toString();
        Response<ResponseBody> searchCommonConfigResponse = null;
        if (api != null) {
            CommonConfigReq req = new CommonConfigReq();
            req.setTypeSwitches(typeSwitchList);
            req.setConfigVersion(version);
            req.setApkVersion(AppVersionUtils.getVersionName(context));
            String jsonReq = req.toJsonObj().toString();
            RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonReq);
            try {
                searchCommonConfigResponse = api.getSearchCommonConfig(version, requestBody).execute();
            } catch (Exception e) {
                DSLog.et("SearchCommonConfig", "getSearchCommonConfig Exception");
            }
        }
        long endTime = System.currentTimeMillis();
        DSLog.it("SearchCommonConfig",
                "getSearchCommonConfigRsp finish. cost:" + (endTime - startTime) + "ms" + "");
        return searchCommonConfigResponse;
    }

    /**
     * 处理响应公共权限配置的返回信息
     *
     * @param jsonRspStr 云端返回的公共权限配置json字符串
     */
    public static void saveSearchAuthorityConfig(Context context, String jsonRspStr) {
        // This object only holds the code and description for the check below; it is never
        // returned.
        SearchCommonConfigResponse commonConfigRsp = new SearchCommonConfigResponse();
        SharedPreferences sp =
                context.getSharedPreferences("search_common_config", Activity.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        try {
            JSONObject jsonObject = new JSONObject(jsonRspStr);
            // A missing rtnCode throws JSONException before any write, so the cache keeps its
            // previous value.
            commonConfigRsp.setRtnCode(jsonObject.getInt("rtnCode"));
            if (jsonObject.has("rtnDesc")) {
                commonConfigRsp.setRtnDesc(jsonObject.getString("rtnDesc"));
            }
            // Example: rtnCode 1 stores an empty string under the key and returns. rtnCode 0
            // without searchAuthorityConfig stores nothing, so the previous value remains.
            if (commonConfigRsp.getRtnCode() != 0) {
                editor.putString("searchAuthorityItemJson", "");
                editor.commit();
                return;
            }
            if (jsonObject.has("searchAuthorityConfig")) {
                JSONObject commonConfig = jsonObject.getJSONObject("searchAuthorityConfig");
                // Only the searchAuthorityConfig object's compact JSON text is stored, not the
                // whole response.
                editor.putString("searchAuthorityItemJson", commonConfig.toString());
                editor.commit();
            }
        } catch (JSONException e) {
            DSLog.et("SearchCommonConfig", "jsonToResponse JSONException:" + e.getMessage());
        }
    }
}
