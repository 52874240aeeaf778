/*
 * Maps a type string to an IntentSearchApi: only "intent" gives a new IntentSearchManager. Empty
 * input returns null at once, and any other value is logged and also gives null.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

public class IntentSearchManagerFactory {
    public static IntentSearchApi create(String type) {
        IntentSearchApi intentSearchApi = null;
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        if ("intent".equals(type)) {
            intentSearchApi = new IntentSearchManager();
        } else {
            DSLog.et("IntentSearchManagerFactory", "IntentSearchManagerFactory illegal pkgname");
        }

        return intentSearchApi;
    }
}
