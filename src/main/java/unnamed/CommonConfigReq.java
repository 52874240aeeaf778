/*
 * Builds the JSON body of a common-config request. Each instance captures the locale tag, the
 * upper-cased device model and the app version when it is created. Callers then set the type
 * switches and call toJsonObj to serialize everything.
 */
package unnamed;

import android.os.Build;

import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.AppVersionUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonConfigReq {

    private String configVersion;
    private String language;
    private String deviceName;
    private String apkVersion;
    private List<TypeSwitch> typeSwitches;

    {
        // This instance initializer runs for every new object before any setter, so these three
        // fields are filled without a constructor.
        language = CommonConfigManager.getLocaleTag();
        // Locale.ROOT keeps the upper-casing independent of the device language.
        deviceName = Build.MODEL.toUpperCase(Locale.ROOT);
        apkVersion = AppVersionUtils.getVersionName(ServiceHolder.getContext());
    }

    public JSONObject toJsonObj() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("language", getLanguage());
            jsonObject.put("deviceName", getDeviceName());
            jsonObject.put("apkVersion", getApkVersion());
            JSONArray jsonArray = new JSONArray();
            // typeSwitches must be set before this call, and each element is written through its
            // own toJson.
            for (int i = 0; i < getTypeSwitches().size(); i++) {
                jsonArray.put(getTypeSwitches().get(i).toJson());
            }
            jsonObject.put("typeSwitch", jsonArray);
        } catch (JSONException e) {
            DSLog.et("CommonConfigReq", "toJsonObj err:" + e.getMessage());
        }
        return jsonObject;
    }

    public List<TypeSwitch> getTypeSwitches() {
        return typeSwitches;
    }

    public void setTypeSwitches(List<TypeSwitch> typeSwitches) {
        this.typeSwitches = typeSwitches;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public String getLanguage() {
        return language;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getApkVersion() {
        return apkVersion;
    }

    public void setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
    }
}
