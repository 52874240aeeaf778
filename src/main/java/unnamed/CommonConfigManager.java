/*
 * Fetches the common system-parameter configuration from the server and hands the parsed result to
 * SysParamUtil for saving. fetchCommonConfig builds a one-entry type switch list and wraps the
 * blocking request in an RxJava Observable. No scheduler is applied, so the Observable is created
 * and subscribed on the calling thread. The emitter runs requestCommonConfig, reads the body as a
 * string and parses it with parseCommonConfigRsp. The observer saves only when the return code is
 * 0, and disposes its subscription on error or completion. getLocaleTag is a separate helper that
 * builds a language-country tag.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Emitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * 公共配置管理类。包含请求和配置保存
 *
 */
public class CommonConfigManager {
    // 默认的配置类型开关列表
    private static List<TypeSwitch> defaultTypeSwitches() {
        // The capacity of 1 matches the single switch added below. Its type and version values are
        // sent unchanged in the request.
        List<TypeSwitch> typeSwitches = new ArrayList<>(1);
        TypeSwitch typeSwitch = new TypeSwitch();
        typeSwitch.setType(9);
        typeSwitch.setVersion("1");
        typeSwitches.add(typeSwitch);
        return typeSwitches;
    }

    public static void fetchCommonConfig(Context context, boolean isEnhanceEnable) {
        List<TypeSwitch> typeSwitchList = defaultTypeSwitches();
        // defaultTypeSwitches always returns one entry here. The guard stops an empty list from
        // producing a request.
        if (CollectionUtils2.isEmpty(typeSwitchList)) {
            DSLog.et("CommonConfig", "getCommonConfig typeSwitchList isEmptyList");
            return;
        }
        // Without subscribeOn, the network call inside emitCommonConfig runs synchronously on the
        // thread that calls fetchCommonConfig. A Throwable thrown there, for example while reading
        // the body, is delivered to onError.
        Observable.<ConfigHolder>create(emitter -> emitCommonConfig(context, typeSwitchList, emitter)).subscribe(
            new Observer<ConfigHolder>() {
                // Kept from onSubscribe so that onError and onComplete can dispose it. The
                // isDisposed check avoids disposing it a second time.
                private Disposable disposable;

                @Override
                public void onSubscribe(Disposable d) {
                    disposable = d;
                }

                @Override
                public void onNext(ConfigHolder configHolder) {
                    handleCommonConfigRsp(configHolder, context, isEnhanceEnable);
                }

                @Override
                public void onError(Throwable throwable) {
                    DSLog.et("CommonConfig", "onError:" + throwable.getMessage());
                    if (disposable != null && !disposable.isDisposed()) {
                        disposable.dispose();
                    }
                }

                @Override
                public void onComplete() {
                    if (disposable != null && !disposable.isDisposed()) {
                        disposable.dispose();
                    }
                }
            });
    }

    /**
     * Emits at most one parsed ConfigHolder and then completes. A null response or null body
     * returns before either call, so no item is emitted. An empty body string skips onNext but
     * still calls onComplete.
     */
    private static void emitCommonConfig(Context context, List<TypeSwitch> switches, Emitter emitter)
        throws Throwable {
        long commonStart = System.currentTimeMillis();
        Response<ResponseBody> response = CommonConfigManager.requestCommonConfig(context, switches);
        DSLog.it("CommonConfig",
            "CommonConfig request duration: " + (System.currentTimeMillis() - commonStart) + " ms");
        if (response == null || response.body() == null) {
            return;
        }
        // string() consumes the body, so the body is read only once, here.
        String commonConfigJson = response.body().string();
        if (!commonConfigJson.isEmpty()) {
            emitter.onNext(parseCommonConfigRsp(commonConfigJson));
        }
        emitter.onComplete();
    }

    /**
     * Sends the switch list and a new random UUID as the config version. The UUID goes both into
     * the JSON body and as the first argument of getCommonConfig. execute() blocks until the
     * response arrives. The method returns null when getApi() returns null or the call throws, so
     * callers must null-check the result.
     */
    public static Response<ResponseBody> requestCommonConfig(Context context,
        List<TypeSwitch> typeSwitchList) {
        SearchApi api = NetClientManager.getInstance(context).getApi();
        long startTime = System.currentTimeMillis();
        String version = UUID.randomUUID().toString();
        Response<ResponseBody> commonConfigResponse = null;
        if (api != null) {
            CommonConfigReq req = new CommonConfigReq();
            req.setTypeSwitches(typeSwitchList);
            req.setConfigVersion(version);
            String jsonReq = req.toJsonObj().toString();
            RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonReq);
            try {
                commonConfigResponse = api.getCommonConfig(version, requestBody).execute();
            } catch (Exception e) {
                DSLog.et("CommonConfig", "getCommonConfig Exception");
            }
        }
        // The duration is logged whether or not a request was actually made.
        long endTime = System.currentTimeMillis();
        DSLog.it("CommonConfig",
            "getCommonConfigRsp finish. cost:" + (endTime - startTime) + "ms" + "");
        return commonConfigResponse;
    }

    /**
     * Saving happens only when the return code is 0. Other codes are logged, with the description
     * passed through DeviceNameUtils.anonymize first.
     */
    private static void handleCommonConfigRsp(ConfigHolder commonConfigRsp, Context context,
        boolean isEnhanceEnable) {
        if (commonConfigRsp == null) {
            DSLog.et("CommonConfig", "commonConfigRsp is null");
            return;
        }
        if (commonConfigRsp.getRtnCode() == 0) {
            SysParamUtil.saveSysParamConfig(commonConfigRsp, context, isEnhanceEnable);
        } else {
            DSLog.et("CommonConfig",
                "commonConfigRsp fail, RtnCode:" + commonConfigRsp.getRtnCode() + " msg:"
                    + DeviceNameUtils.anonymize(commonConfigRsp.getRtnDesc()));
        }
    }

    /**
     * Builds a tag from the default locale: the language, a hyphen, then the country lowercased
     * with Locale.ROOT. For example, language en and country US give en-us. An empty country gives
     * en-, with a trailing hyphen.
     */
    public static String getLocaleTag() {
        StringBuilder sb = new StringBuilder(10);
        Locale mLocal = Locale.getDefault();
        sb.append(mLocal.getLanguage()).append('-').append(mLocal.getCountry().toLowerCase(Locale.ROOT));
        return sb.toString();
    }

    /**
     * 解析公共配置
     *
     * @param jsonRspStr 公共配置
     */
    public static ConfigHolder parseCommonConfigRsp(String jsonRspStr) {
        ConfigHolder commonConfigRsp = new ConfigHolder();
        try {
            JSONObject jsonObject = new JSONObject(jsonRspStr);
            commonConfigRsp.setRtnCode(jsonObject.getInt("rtnCode"));
            if (jsonObject.has("rtnDesc")) {
                commonConfigRsp.setRtnDesc(jsonObject.getString("rtnDesc"));
            }
            // A sysParamRes object without a sysParam array still attaches a SysParamRes, but its
            // list stays null.
            if (jsonObject.has("sysParamRes")) {
                SysParamRes sysParamRes = new SysParamRes();
                JSONObject sysParamResObject = jsonObject.getJSONObject("sysParamRes");
                if (sysParamResObject.has("sysParam")) {
                    List<SysParam> sysParams = new ArrayList<>();
                    JSONArray sysParamsArray = sysParamResObject.getJSONArray("sysParam");
                    int length = sysParamsArray.length();
                    // A failure on any entry, such as a missing name, aborts the loop before
                    // setSysParams and setConfig run. The whole sysParamRes is therefore dropped,
                    // not just the bad entry.
                    for (int i = 0; i < length; i++) {
                        JSONObject object = sysParamsArray.getJSONObject(i);
                        SysParam sysParam = new SysParam();
                        sysParam.setName(object.getString("name"));
                        sysParam.setValue(object.getString("value"));
                        sysParams.add(sysParam);
                    }
                    sysParamRes.setSysParams(sysParams);
                }
                commonConfigRsp.setConfig(sysParamRes);
            }
        } catch (JSONException e) {
            DSLog.et("CommonConfig", "jsonToResponse JSONException:" + e.getMessage());
        }
        return commonConfigRsp;
    }
}
