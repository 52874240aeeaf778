/*
 * Keeps one process's search configuration as string key/value pairs in an in-memory map backed by
 * UniqueSearchConfig rows in the database. init fills the map once: first with rows whose names
 * are in FileUtils3.LAST_TIME_SET, from either process, then with this process's own rows. Typed
 * getters parse the cached strings and fall back to a default. setConfig writes to both the map
 * and the database, and can broadcast a refresh action so the other process reloads. Subclasses
 * must set processType in their constructor, because every per-process query filters on it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.UniqueSearchConfig;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseSearchConfig {

    private static final String TAG = "BaseSearchConfig";

    /**
     * These values are stored in the process column of UniqueSearchConfig rows; PROCESS_TYPE_LOCAL
     * also picks the "local" key suffix in initFeedbackLog.
     */
    protected static final int PROCESS_TYPE_LOCAL = 0;

    protected static final int PROCESS_TYPE_REMOTE = 1;

    /**
     * Serializes init so that concurrent callers load the database only once; the getters read
     * configCache without taking this lock.
     */
    private final Object lock = new Object();

    /**
     * Values are kept as the strings stored in the database, and each typed getter parses them
     * again on every read.
     */
    private final Map<String, String> configCache = new ConcurrentHashMap<>();

    /**
     * Set only from the result of loadDbConfigToCache, so a failed load leaves it false and the
     * next init tries again.
     */
    private boolean initialized = false;

    /**
     * 0: local process, 1: remote process
     */
    protected int processType = -1;

    /**
     * Captured once at construction; if it is null, sendRefreshBroadcast only logs an error and
     * sends nothing.
     */
    private final Context context = ServiceHolder.getContext();

    public void init() {
        synchronized (lock) {
            // Taken before the early return, but it is logged only after a full load, so the
            // logged cost covers just the database load.
            long curTime = System.currentTimeMillis();
            if (initialized) {
                return;
            }
            DSLog.it(TAG, "SearchConfig module init, processType: %s", processType);
            // Cleared before loading so that keys removed from the database since an earlier load,
            // for example before reset, do not linger.
            configCache.clear();
            initialized = loadDbConfigToCache();
            if (!initialized) {
                DSLog.et(TAG, "SearchConfig module init failed, processType: %s", processType);
            }
            DSLog.it(TAG, "SearchConfig module init finish time cost: %d ms, processType: %s", System.currentTimeMillis() - curTime, processType);
        }
    }

    /**
     * feedback log init
     */
    public void initFeedbackLog() {
        String processStr = (processType == PROCESS_TYPE_LOCAL) ? "local" : "remote";
        // The process name is appended with no separator, so the remote process reads the key
        // "feedback.log.switchremote".
        boolean feedbackSwitch = getBoolean("feedback.log.switch" + processStr, true);
        boolean localSwitch = getBoolean("feedback.log.local.process.switch", false);
        // The local process sets up feedback logs only when feedback.log.local.process.switch is
        // true; the remote process ignores that switch.
        if (processStr.equals("local") && !localSwitch) {
            return;
        }
        if (feedbackSwitch) {
            // With no stored values this gives 921600-byte files and 13 files.
            int fileSize = getInt("feedback.log.file.size" + processStr, 921600);
            int totalFiles = getInt("feedback.log.file.num" + processStr, 13);
            DSLog.initFeedbackPrint(fileSize, totalFiles);
        }
    }

    public List<UniqueSearchConfig> getConfigs() {
        return queryConfigsByProcess(processType);
    }

    public String getString(String key, String defValue) {
        // No parsing happens here, and a missing key yields defValue.
        return configCache.getOrDefault(key, defValue);
    }

    public int getInt(String key, int defValue) {
        try {
            String valueStr = configCache.get(key);
            // Text that is not a valid int, such as "12a" or "3000000000", throws
            // NumberFormatException, and defValue is returned.
            return valueStr == null ? defValue : Integer.parseInt(valueStr);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLong(String key, long defValue) {
        try {
            String valueStr = configCache.get(key);
            // Same fallback as getInt: a missing key or text that is not a long gives defValue.
            return valueStr == null ? defValue : Long.parseLong(valueStr);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public double getDouble(String key, double defValue) {
        try {
            String valueStr = configCache.get(key);
            // Text such as "1e3" parses to 1000.0; text that is not a number gives defValue.
            return valueStr == null ? defValue : Double.parseDouble(valueStr);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        String valueStr = configCache.get(key);
        // Boolean.parseBoolean never throws. Only "true", in any letter case, gives true, so any
        // other stored text reads as false rather than as defValue.
        return valueStr == null ? defValue : Boolean.parseBoolean(valueStr);
    }

    public void reset() {
        DSLog.it(TAG, "reset search config, processType: %s", processType);
        // Clearing the flag makes init reload from the database instead of returning early.
        initialized = false;
        init();
    }

    public void setString(String key, String value) {
        // Changes the cache only; unlike setConfig, nothing is written to the database.
        configCache.put(key, value);
    }

    private void removeConfig(String key) {
        configCache.remove(key);
    }

    /**
     * set and save config to database
     *
     * @param key key
     * @param value value
     * @param noticeOther notice other process to change config parameters
     */
    public <T> void setConfig(String key, T value, boolean noticeOther) {

        // String.valueOf turns a null value into the text "null", and that text is what gets
        // cached and stored.
        String valueStr = String.valueOf(value);
        // The cache is updated before the database, so getters see the new value even if the
        // insert or update fails.
        setString(key, valueStr);
        QueryBuilder queryBuilder = new QueryBuilder(UniqueSearchConfig.class.getSimpleName());
        // Matches only this process's rows, so one name can hold different values for the local
        // and remote processes.
        queryBuilder.whereEquals("name", key).and().whereEquals("process", processType);
        List<UniqueSearchConfig> uniqueConfigs = queryUniqueConfigs(queryBuilder);

        // When no row exists, a new one is inserted; otherwise every matching row gets the new
        // value and they are updated together.
        if (uniqueConfigs.isEmpty()) {
            UniqueSearchConfig uniqueSearchConfig = new UniqueSearchConfig();
            uniqueSearchConfig.setName(key);
            uniqueSearchConfig.setValue(valueStr);
            uniqueSearchConfig.setProcess(processType);

            List<UniqueSearchConfig> configs = new ArrayList<>();
            configs.add(uniqueSearchConfig);
            DSLog.it(TAG, "UniqueSearchConfig insert: %s, insert success: %s, processType: %s", key, DatabaseProxy.getInstance().insertAll(configs,
                UniqueSearchConfig.class), processType);
        } else {
            for (UniqueSearchConfig uniqueSearchConfig : uniqueConfigs) {
                uniqueSearchConfig.setValue(valueStr);
            }

            DSLog.it(TAG, "UniqueSearchConfig update: %s, update success: %s, processType: %s", key, DatabaseProxy.getInstance().updateAll(uniqueConfigs,
                UniqueSearchConfig.class), processType);
        }

        // Remote changes to keys in ADAPT_FILE_OBSERVER_SWITCH_PARAM_KEY_SET are sent to the local
        // process. Changes to keys in LAST_TIME_SET are sent to whichever process did not make the
        // change.
        if (noticeOther) {
            if (processType == PROCESS_TYPE_REMOTE && FileUtils3.ADAPT_FILE_OBSERVER_SWITCH_PARAM_KEY_SET.contains(key)) {
                DSLog.it(TAG, "notify local process to synchronize the config cache");
                sendRefreshBroadcast(context, "main_refresh_cache_action");
            }
            if (FileUtils3.LAST_TIME_SET.contains(key)) {
                if (processType == PROCESS_TYPE_REMOTE) {
                    DSLog.it(TAG, "notify local process to synchronize the config cache");
                    sendRefreshBroadcast(context, "main_refresh_cache_action");
                } else if (processType == PROCESS_TYPE_LOCAL) {
                    DSLog.it(TAG, "notify remote process to synchronize the config cache");
                    sendRefreshBroadcast(context, "remote_refresh_cache_action");
                }
            }
        }
    }

    /**
     * set and save config to database
     *
     * @param key key
     * @param value value
     */
    public <T> void setConfig(String key, T value) {
        // Defaults to notifying the other process.
        setConfig(key, value, true);
    }

    public boolean loadDbConfigToCache() {
        List<UniqueSearchConfig> configs = getConfigs();
        List<UniqueSearchConfig> watchedConfigs = queryWatchedConfigs();
        // Returning false leaves init's flag false, so an empty table is tried again on the next
        // init.
        if (configs.isEmpty() && watchedConfigs.isEmpty()) {
            return false;
        }
        // Watched rows are applied first so that this process's own rows, applied next, win when
        // both have the same name.
        watchedConfigs.forEach(this::restoreConfig);
        configs.forEach(this::applyConfig);
        return true;
    }

    private void restoreConfig(UniqueSearchConfig searchConfig) {
        setString(searchConfig.getName(), searchConfig.getValue());
    }

    private void applyConfig(UniqueSearchConfig searchConfig) {
        setString(searchConfig.getName(), searchConfig.getValue());
    }

    /**
     * remove config item
     *
     * @param key key
     */
    public void removeConfigItem(String key) {
        removeConfig(key);
        // Deletes only this process's rows; a row with the same name belonging to the other
        // process stays.
        deleteConfig(key, processType);
        DSLog.it(TAG, "removeConfigItem key: %s, processType: %s", key, processType);
    }

    /**
     * delete configs from DB
     *
     * @param key key
     * @param processType processType
     */
    public static void deleteConfig(String key, int processType) {
        QueryBuilder queryBuilder = new QueryBuilder(UniqueSearchConfig.class.getSimpleName());
        queryBuilder.whereEquals("name", key).and().whereEquals("process", processType);
        List<UniqueSearchConfig> uniqueConfigs = queryUniqueConfigs(queryBuilder);

        if (uniqueConfigs.isEmpty()) {
            DSLog.it(TAG, "UniqueSearchConfig delete: %s, src list is empty, processType: %s", key, processType);
        } else {
            DatabaseProxy.getInstance().deleteAll(uniqueConfigs, UniqueSearchConfig.class);
            DSLog.it(TAG, "UniqueSearchConfig update: %s, delete size: %s, processType: %s", key, uniqueConfigs.size(), processType);
        }
    }

    /**
     * query configs by key
     *
     * @param key config key
     * @return config object
     */
    public static List<UniqueSearchConfig> queryConfigs(String key) {
        QueryBuilder queryBuilder = new QueryBuilder(UniqueSearchConfig.class.getSimpleName());
        // No process filter is applied, so rows from both processes are returned.
        queryBuilder.whereEquals("name", key);
        return queryUniqueConfigs(queryBuilder);
    }

    /**
     * query configs whose name is one of the last time keys
     *
     * @return config object
     */
    private static List<UniqueSearchConfig> queryWatchedConfigs() {
        QueryBuilder queryBuilder = new QueryBuilder(UniqueSearchConfig.class.getSimpleName());

        // Chains the names as name = a OR name = b OR name = c, adding or() only between terms; no
        // process filter is applied.
        Iterator<String> iterator = FileUtils3.LAST_TIME_SET.iterator();
        while (iterator.hasNext()) {
            queryBuilder.whereEquals("name", iterator.next());
            if (iterator.hasNext()) {
                queryBuilder.or();
            }
        }
        return queryUniqueConfigs(queryBuilder);
    }

    private List<UniqueSearchConfig> queryConfigsByProcess(int processType) {
        QueryBuilder queryBuilder = new QueryBuilder(UniqueSearchConfig.class.getSimpleName());
        queryBuilder.whereEquals("process", processType);
        return queryUniqueConfigs(queryBuilder);
    }

    private static List<UniqueSearchConfig> queryUniqueConfigs(QueryBuilder queryBuilder) {
        return DatabaseProxy.getInstance().queryList(queryBuilder, UniqueSearchConfig.class);
    }

    private void sendRefreshBroadcast(Context context, String action) {
        if (context != null) {
            DSLog.it(TAG, "send broadcast %s", action);
            Intent intent = new Intent();
            intent.setAction(action);
            // Limits delivery to that package, and sendBroadcast's second argument requires
            // receivers to hold that permission.
            intent.setPackage("com.huawei.searchservice");
            context.sendBroadcast(intent, "com.huawei.searchservice.permission.SEARCH_SERVICE_RECEIVER");
        } else {
            DSLog.et(TAG, "context is null, please check");
        }
    }
}
