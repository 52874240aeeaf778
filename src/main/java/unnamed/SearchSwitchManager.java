/*
 * Keeps the process-wide switches and device state that decide whether search may access a
 * package's data and whether idle indexing or background tasks may run. The single instance is
 * created under instanceLock, and its constructor reads three system properties and seeds
 * userSwitchMap from the SearchIndexSwitch table. After that, per-user switches (a missing entry
 * means off) and per-uid app switches (a missing entry means on) live only in memory and change
 * through the set and remove methods. checkAccess combines region, user 0's switch and the
 * caller's switch. The two power gates compare charging, screen, battery temperature and the
 * thermal flag, which IndexBuildController also reads.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchIndexSwitch;
import com.huawei.nb.searchmanager.utils.ReflectionUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SearchSwitchManager
 */
public final class SearchSwitchManager {
    private static final String TAG = "SearchController";

    private static final Object instanceLock = new Object();
    private static SearchSwitchManager instance;

    private boolean privacyAccepted = false;
    /**
     * Defaults of screen off, charging, temperature 0 and no throttling mean the power gates pass
     * until the setters report otherwise.
     */
    private boolean screenOn = false;
    private boolean charging = true;
    private boolean idleIndexing = false;
    private boolean taskRunning = false;
    private boolean indexing = false;
    private boolean thermalThrottled = false;
    private boolean serviceBusy = false;
    private boolean locked = false;
    /**
     * appSwitchMap is keyed by uid, and userSwitchMap by user id.
     */
    private HashMap<Integer, Boolean> appSwitchMap = new HashMap<>();
    private HashMap<Integer, Boolean> userSwitchMap = new HashMap<>();
    private float batteryTemp = 0;

    private final boolean globalSearchEnabled;
    private final boolean isolatedStorage;
    private final boolean chinaRegion;

    private SearchSwitchManager() {
        this.globalSearchEnabled = ReflectionUtils.getSystemProperty("ro.config.hw_globalSearch", true);
        this.isolatedStorage = ReflectionUtils.getSystemProperty("persist.sys.isolated_storage", false);
        this.chinaRegion = "CN".equalsIgnoreCase(ReflectionUtils.getSystemProperty("ro.product.locale.region", "CN"));
        // The database query inside runs during the first getInstance call, while instanceLock is
        // held.
        initUserSwitchMap();

    }

    /**
     * getInstance
     *
     * @return instance
     */
    public static SearchSwitchManager getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new SearchSwitchManager();
            }
            return instance;
        }
    }

    private void initUserSwitchMap() {
        int currentUserId = UserUtils.getCurrentUserId();
        // Query db for init.
        QueryBuilder condition = new QueryBuilder(SearchIndexSwitch.class.getSimpleName());
        // No condition is added beyond the table name.
        List<SearchIndexSwitch> querySwitchList = DatabaseProxy.getInstance().queryList(condition,
                                                  SearchIndexSwitch.class);

        // If DB doesn't have any data, set the current user's switch to false.
        if (querySwitchList.isEmpty()) {
            // The default is kept only in memory; nothing is written to the table.
            setUserSwitch(currentUserId, false);
        } else {
            DSLog.it(TAG, "No need to init SearchIndexSwitch DB, init SearchController userSwitchMap");
            for (SearchIndexSwitch searchIndexSwitch : querySwitchList) {
                // If several rows share a user id, the last one read wins.
                setUserSwitch(searchIndexSwitch.getUserId(), searchIndexSwitch.getSwitchOn());
            }
        }
    }

    /**
     * Check the current user's switch value in the user switch cache table.
     *
     * @return true is user switch on
     */
    public boolean isCurrentUserSwitchOn() {
        int currentUserId = UserUtils.getCurrentUserId();
        Boolean value = userSwitchMap.get(currentUserId);
        // A user with no entry counts as switched off.
        return value == null ? false : value;
    }

    /**
     * isUserSwitchOn
     *
     * @param userId int
     * @return boolean
     */
    public boolean isUserSwitchOn(int userId) {
        Boolean value = userSwitchMap.get(userId);
        return value == null ? false : value;
    }

    /**
     * checkAccess
     *
     * @param context Context
     * @param pkgName String
     * @param userId int
     * @return boolean
     */
    public boolean checkAccess(Context context, String pkgName, int userId) {
        // Package names are first mapped with PkgNameUtils.packageToIndexName, so the comparisons
        // below use the mapped name.
        String pkg = PkgNameUtils.packageToIndexName(pkgName);
        // Outside the China region, message and telephony data are refused before any switch is
        // looked at.
        if (("message".equals(pkg)
                || "com.android.providers.telephony".equals(pkg))
                && !isChinaRegion()) {
            return false;
        }
        // with user 0's switch on, every user follows its own switch
        if (isUserSwitchOn(0)) {
            if (!isUserSwitchOn(userId)) {
                return false;
            }
        } else {
            // message/telephony are checked against all users instead of the user switch
            if ("message".equals(pkg)
                    || "com.android.providers.telephony".equals(pkg)) {
                // A true result here means refusal. With user 0 off, access is granted only if
                // some other user whose switch is on is not SMS-restricted. For example, user 10
                // switched on and unrestricted grants access even when userId's own switch is off,
                // while having no enabled user at all refuses it.
                if (checkAllUsersPermission(context)) {
                    return false;
                }
            } else {
                if (!isUserSwitchOn(userId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * setUserSwitch
     *
     * @param userId int
     * @param isEnabled boolean
     */
    public void setUserSwitch(int userId, boolean isEnabled) {
        // Changes only the in-memory map; the SearchIndexSwitch table is not updated here.
        userSwitchMap.put(userId, isEnabled);
    }

    /**
     * Remove the switch value of a user.
     *
     * @param userId int
     */
    public void removeUserSwitch(int userId) {
        // Once the entry is dropped, the user reads as switched off.
        if (userSwitchMap.get(userId) != null) {
            userSwitchMap.remove(userId);
        }
    }

    /**
     * Check every user whose switch is on: false if one of them is user 0 or fails the SMS check.
     *
     * @param context Context
     * @return true or false
     */
    public boolean checkAllUsersPermission(Context context) {
        // With no entries, or no switch that is on, the loop finds nothing and the method returns
        // true.
        Set<Map.Entry<Integer, Boolean>> entries = userSwitchMap.entrySet();
        for (Map.Entry<Integer, Boolean> entry : entries) {
            Boolean enabledSwitch = entry.getValue();
            if (enabledSwitch != null && enabledSwitch) {
                int userId = entry.getKey();
                if (userId == 0) {
                    return false;
                }
                if (!UserUtils.isSmsRestricted(context, userId)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * isAppSwitchOn
     *
     * @param uid int
     * @return boolean
     */
    public boolean isAppSwitchOn(int uid) {
        Boolean isSwitchOn = appSwitchMap.get(uid);
        // An explicit false is the only way to switch an app off; unknown uids count as on.
        return (isSwitchOn == null) || isSwitchOn;
    }

    /**
     * setAppSwitch
     *
     * @param uid int
     * @param isAppSwitchOn boolean
     */
    public void setAppSwitch(int uid, boolean isAppSwitchOn) {
        this.appSwitchMap.put(uid, isAppSwitchOn);
    }

    /**
     * removeAppSwitch
     *
     * @param uid int
     */
    public void removeAppSwitch(int uid) {
        if (this.appSwitchMap.get(uid) != null) {
            this.appSwitchMap.remove(uid);
        }
    }

    /**
     * isIdleIndexing
     *
     * @return boolean
     */
    public boolean isIdleIndexing() {
        return idleIndexing;
    }

    public void setIdleIndexing(boolean idleIndexing) {
        this.idleIndexing = idleIndexing;
    }

    public boolean isTaskRunning() {
        return taskRunning;
    }

    public void setTaskRunning(boolean taskRunning) {
        this.taskRunning = taskRunning;
    }

    public boolean isIndexing() {
        return indexing;
    }

    public void setIndexing(boolean indexing) {
        this.indexing = indexing;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isServiceBusy() {
        return serviceBusy;
    }

    public void setServiceBusy(boolean serviceBusy) {
        this.serviceBusy = serviceBusy;
    }

    public boolean isPrivacyAccepted() {
        return privacyAccepted;
    }

    public void setScreenOn(boolean screenOn) {
        this.screenOn = screenOn;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    /**
     * isAllowBuildIndex
     *
     * @param idleBuild boolean
     * @return boolean
     */
    public boolean isAllowBuildIndex(boolean idleBuild) {
        // Same order as in IndexBuildController: global search off refuses everything, then
        // non-idle builds pass at once.
        if (!this.globalSearchEnabled) {
            DSLog.it(TAG, "not allow build index, isAllowGlobalSearch: false.");
            return false;
        }
        if (!idleBuild) {
            DSLog.it(TAG, "allow build index, isNeedIdleIndex: false.");
            return true;
        }

        // Idle builds need charging, screen off, temperature at or below the limit looked up with
        // argument 0, and no thermal throttling. These are this class's own fields, not
        // IndexBuildController's.
        if (charging && !screenOn && batteryTemp <= FileUtils3.getBatteryTempLimit(0)
                && !thermalThrottled) {
            DSLog.it(TAG, "allow build index, isCharging: %s, isScreenOn: %s, "
                    + "mBatteryTemp: %f, isThermal: %b",
                    this.charging,
                    this.screenOn,
                    this.batteryTemp,
                    this.thermalThrottled);
            return true;
        }

        DSLog.it(TAG, "not allow build index, isCharging:%b, isScreenOn:%b, mBatteryTemp:%f, isThermal:%b",
                this.charging,
                this.screenOn,
                this.batteryTemp,
                this.thermalThrottled);
        return false;
    }

    /**
     * isAllowExecuteTask
     *
     * @return boolean
     */
    public boolean isAllowExecuteTask() {
        // Applies the same four conditions as idle builds, without the global search check or the
        // non-idle shortcut.
        if (charging && !screenOn && batteryTemp <= FileUtils3.getBatteryTempLimit(0)
                && !thermalThrottled) {
            DSLog.it(TAG, "allow execute task, isCharging: %s, isScreenOn: %s, "
                            + "mBatteryTemp: %f, isThermal: %b",
                    this.charging,
                    this.screenOn,
                    this.batteryTemp,
                    this.thermalThrottled);
            return true;
        }

        DSLog.it(TAG, "not allow execute task, isCharging:%b, isScreenOn:%b, mBatteryTemp:%f, isThermal:%b",
                this.charging,
                this.screenOn,
                this.batteryTemp,
                this.thermalThrottled);
        return false;
    }

    public boolean isGlobalSearchEnabled() {
        return this.globalSearchEnabled;
    }

    /**
     * hasAnyUserSwitchOn
     *
     * @return boolean
     */
    public boolean hasAnyUserSwitchOn() {
        // Returns at the first switch that is on; an empty map gives false.
        Iterator<Map.Entry<Integer, Boolean>> iterator = userSwitchMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Boolean value = iterator.next().getValue();
            if (value != null && value) {
                return true;
            }
        }
        return false;
    }

    public boolean isChinaRegion() {
        return this.chinaRegion;
    }

    /**
     * IndexBuildController reads this flag in its build and depth-search checks.
     */
    public boolean isThermalThrottled() {
        return thermalThrottled;
    }

    public synchronized void setThermalThrottled(boolean thermalThrottled) {
        this.thermalThrottled = thermalThrottled;
    }

    public void setBatteryTemp(float batteryTemp) {
        this.batteryTemp = batteryTemp;
    }
}
