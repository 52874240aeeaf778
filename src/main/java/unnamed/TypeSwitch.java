/*
 * One requested configuration type with its version, serialized by toJson as an object with type
 * and version keys. CommonConfigManager and SearchCommonConfigManager each send one in their
 * request.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共配置请求类
 *
 */
public class TypeSwitch {
    private int type;

    private String version;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * A null version leaves the version key out, because org.json put with a null value removes
     * the mapping. A put failure is logged, and the partly built object is returned.
     */
    public JSONObject toJson() {
        JSONObject responseObj = new JSONObject();
        try {
            responseObj.put("type", getType());
            responseObj.put("version", getVersion());
        } catch (JSONException e) {
            DSLog.et("TypeSwitch", "toJsonObj err:" + e.getMessage());
        }
        return responseObj;
    }
}
