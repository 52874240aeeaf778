/*
 * Holds the device power state that gates background index work and answers, through several
 * boolean checks, whether building an index or a depth search may run now. One process-wide
 * instance is created lazily under instanceLock. Its constructor reads three system properties
 * once and seeds the screen and charging flags from PowerManager and BatteryManager. Battery
 * temperature and percent keep their defaults until outside code pushes updates through the
 * setters. The checks compare these fields with FileUtils3.getBatteryTempLimit(1) and, in most
 * cases, with the thermal flag kept by SearchSwitchManager, logging through DSLog why a request
 * was refused.
 */
package unnamed;

import android.content.Context;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.huawei.nb.searchmanager.utils.ReflectionUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

/**
 * IndexBuildController
 */
public final class IndexBuildController {
    private static final String TAG = "RemoteSearchController";

    /**
     * instanceLock guards only the creation of the single instance; stateLock guards the screen,
     * charging, temperature and percent fields inside their accessors.
     */
    private static final Object instanceLock = new Object();
    private static final Object stateLock = new Object();
    private static IndexBuildController instance;

    /**
     * The constructor replaces the screenOn and charging defaults. batteryTemp 0 and batteryPct
     * 100 stay until the setters run, so the temperature and percent checks pass before the first
     * update.
     */
    private boolean screenOn = true;
    private boolean charging = false;
    private float batteryTemp = 0;
    private float batteryPct = 100;
    /**
     * These three values are read once in the constructor and never change afterwards.
     */
    private final boolean globalSearchEnabled;
    private final boolean isolatedStorage;
    private final boolean chinaRegion;

    private IndexBuildController(Context context) {
        this.globalSearchEnabled = ReflectionUtils.getSystemProperty("ro.config.hw_globalSearch", true);
        this.isolatedStorage = ReflectionUtils.getSystemProperty("persist.sys.isolated_storage", false);
        // A missing region property falls back to CN, and the comparison ignores case, so both cn
        // and CN mark the China region.
        this.chinaRegion = "CN".equalsIgnoreCase(ReflectionUtils.getSystemProperty("ro.product.locale.region", "CN"));
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing system service counts as screen off and not charging, rather than making
        // construction fail.
        screenOn = powerManager != null && powerManager.isInteractive();
        charging = batteryManager != null && batteryManager.isCharging();
    }

    /**
     * getInstance
     *
     * @param context Context
     * @return IndexBuildController
     */
    public static IndexBuildController getInstance(Context context) {
        // The context is used only on the first call; later calls return the existing instance and
        // ignore their argument.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new IndexBuildController(context);
            }
            return instance;
        }
    }

    /**
     * isCharging
     *
     * @return boolean
     */
    public boolean isCharging() {
        synchronized (stateLock) {
            return this.charging;
        }
    }

    /**
     * setCharging
     *
     * @param charging boolean
     */
    public void setCharging(boolean charging) {
        synchronized (stateLock) {
            this.charging = charging;
        }
    }

    /**
     * isScreenOn
     *
     * @return boolean
     */
    private boolean isScreenOn() {
        synchronized (stateLock) {
            return this.screenOn;
        }
    }

    /**
     * setScreenOn
     *
     * @param screenOn boolean
     */
    public void setScreenOn(boolean screenOn) {
        synchronized (stateLock) {
            this.screenOn = screenOn;
        }
    }

    /**
     * setBatteryTemp
     *
     * @param batteryTemp float
     */
    public void setBatteryTemp(float batteryTemp) {
        synchronized (stateLock) {
            this.batteryTemp = batteryTemp;
        }
    }

    /**
     * setBatteryPct
     *
     * @param batteryPct float
     */
    public void setBatteryPct(float batteryPct) {
        synchronized (stateLock) {
            this.batteryPct = batteryPct;
        }
    }

    /**
     * isAllowBuildIndex
     *
     * @param isNeedIdleIndex boolean
     * @return boolean
     */
    public boolean isAllowBuildIndex(boolean isNeedIdleIndex) {
        // The global search property is checked first, so when it is off no request is allowed,
        // idle or not.
        if (!this.globalSearchEnabled) {
            DSLog.it(TAG, "not allow build index, isAllowGlobalSearch: false.");
            return false;
        }
        // Requests that do not need idle indexing skip every power and thermal check.
        if (!isNeedIdleIndex) {
            DSLog.it(TAG, "allow build index, isNeedIdleIndex: false.");
            return true;
        }

        // Idle builds need all four conditions: charging, screen off, temperature at or below the
        // limit, and no thermal throttling. A temperature exactly equal to the limit passes
        // because the test is <=.
        if (isCharging() && !isScreenOn() && batteryTemp <= FileUtils3.getBatteryTempLimit(1)
                && !SearchSwitchManager.getInstance().isThermalThrottled()) {
            return true;
        }

        DSLog.it(TAG, "not allow build index, isCharging:%b, isScreenOn:%b, mBatteryTemp:%f, isThermal:%b",
                isCharging(), isScreenOn(), batteryTemp, SearchSwitchManager.getInstance().isThermalThrottled());
        return false;
    }

    /**
     * isAllowDepthSearch
     *
     * @param idleBuild boolean
     * @return boolean
     */
    public boolean isAllowDepthSearch(boolean idleBuild) {
        // idleBuild only decides whether the state is logged; the returned value does not depend
        // on it.
        if (idleBuild) {
            DSLog.it(TAG, "isAllowDepthSearch allow build index, mBatteryTemp:%f, isThermal:%b", batteryTemp,
                    SearchSwitchManager.getInstance().isThermalThrottled());
        }

        // Unlike the build checks, charging and screen state play no part in this result.
        return batteryTemp <= FileUtils3.getBatteryTempLimit(1)
                && !SearchSwitchManager.getInstance().isThermalThrottled();
    }

    /**
     * isAllowBuildIndexWithoutDelay
     *
     * @return boolean
     */
    public boolean isAllowBuildIndexWithoutDelay() {
        // Screen state is not considered here, so an index may build without delay while the
        // device is in use. It only needs to be charging, at or below the temperature limit, at 15
        // percent or more, and not throttled.
        if (!isCharging()) {
            DSLog.it(TAG, "not allow build index with out delay,isCharging is:" + charging);
            return false;
        }

        if (batteryTemp > FileUtils3.getBatteryTempLimit(1)) {
            DSLog.it(TAG, "not allow build index with out delay,mBatteryTemp is:" + batteryTemp);
            return false;
        }

        // A reading of 15.0 percent still passes; 14.9 is refused.
        if (batteryPct < 15.0F) {
            DSLog.it(TAG, "not allow build index with out delay,mBatteryPct is:" + batteryPct);
            return false;
        }

        if (SearchSwitchManager.getInstance().isThermalThrottled()) {
            DSLog.it(TAG, "not allow build index with out delay,isThermal");
            return false;
        }
        DSLog.it(TAG, "allow build index with out delay");
        return true;
    }

    /**
     * isAllowBuildPoissonIndex
     *
     * @return boolean
     */
    public boolean isAllowBuildPoissonIndex() {
        // Uses the same charging, temperature and 15 percent rules as the no-delay check, adds a
        // screen-off requirement, and does not consult the SearchSwitchManager thermal flag.
        if (!isCharging()) {
            DSLog.it(TAG, "not allow build index,isCharging is:" + charging);
            return false;
        }

        if (isScreenOn()) {
            DSLog.it(TAG, "not allow build index,isScreenOn is:" + this.screenOn);
            return false;
        }

        if (batteryTemp > FileUtils3.getBatteryTempLimit(1)) {
            DSLog.it(TAG, "not allow build index,mBatteryTemp is:" + batteryTemp);
            return false;
        }

        if (batteryPct < 15.0F) {
            DSLog.it(TAG, "not allow build index,mBatteryPct is:" + batteryPct);
            return false;
        }
        DSLog.it(TAG, "isAllowBuildPoissonIndex true");
        return true;
    }

    public boolean isGlobalSearchEnabled() {
        return this.globalSearchEnabled;
    }

    public boolean isChinaRegion() {
        return this.chinaRegion;
    }
}
