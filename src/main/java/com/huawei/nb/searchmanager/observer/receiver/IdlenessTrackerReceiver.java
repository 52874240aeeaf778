/*
 * Infers when the device is idle from screen, dream, battery, charging and Wi-Fi broadcasts, and
 * in those idle windows starts background index, download, migration and cache tasks through
 * GlobalSearchManager. Every broadcast is reposted onto the shared IdleMessageHandler, so state
 * updates, alarm handling and task launches run in arrival order through that handler rather than
 * on the broadcast thread. Turning the screen off arms up to seven inexact alarms whose private
 * broadcasts come back to this same receiver, and turning it on cancels them. When an alarm
 * broadcast arrives, its task runs only if the last computed idle flag holds, and several tasks
 * also wait a configured number of days since their last recorded run. Callers construct it, call
 * start() to load config and build the alarm intents, then call registerReceivers().
 */
package com.huawei.nb.searchmanager.observer.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.huawei.nb.searchmanager.observer.IdleMessageHandler;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.secure.android.common.intent.SafeIntent;

import java.text.ParseException;
import java.util.Map;

import unnamed.ConfigManager;
import unnamed.FileUtils3;
import unnamed.GallerySearchCommon;
import unnamed.SearchSwitchManager;
import unnamed.RecursiveFileObserverManager;
import unnamed.SafeRunnable;
import unnamed.SearchUtils;
import unnamed.TimeUtils;

/**
 * Tracks the device screen and battery state to infer idleness.
 *
 */
public class IdlenessTrackerReceiver extends BroadcastReceiver {
    private static final String TAG = "IdlenessTrackerReceiver";
    /**
     * Carries all posted work and also the delayed message codes 4 and 5 that this class schedules
     * and removes.
     */
    private final IdleMessageHandler handler;
    private final Context context;
    /**
     * One alarm broadcast per idle action, built in loadConfigAndIntents, so each is null until
     * the posted initIdleState has run. All use request code 0, but their actions differ, which is
     * enough for Android to keep them as separate PendingIntents.
     */
    private PendingIntent triggerIdleIntent;
    private PendingIntent intentIdleIntent;
    private PendingIntent fullDiskFileIdleIntent;
    private PendingIntent poissonIndexIdleIntent;
    private PendingIntent migrationIdleIntent;
    private PendingIntent hiaiUpdateAllIdleIntent;
    private PendingIntent clearCacheIdleIntent;
    /**
     * The thresholds below are millisecond delays added to SystemClock.elapsedRealtime(). For
     * example, the idleThreshold default of 1800000 arms the trigger alarm 30 minutes after the
     * screen goes off.
     */
    private int fullDiskFileIndexThreshold;
    private int idleThreshold;
    private int intentIdleThreshold;
    private int idleTriggerRepeatThreshold;
    private int poissonIdleThreshold;
    /**
     * Width of each alarm's delivery window in milliseconds. The default of 300000 lets a
     * 30-minute alarm land anywhere from 30 to 35 minutes after screen-off. It is read only at
     * initialization, unlike the thresholds, which are re-read on every screen-off.
     */
    private int windowSlop;
    /**
     * Battery percentage at or below which an unplugged, overheated battery counts as unhealthy;
     * the default is 15.
     */
    private int batteryWarningLevel;
    private int migrateIdleThreshold;
    private int hiaiUpdateAllThreshold;
    private int fusionSearchClearCacheTime;
    /**
     * Seeded from the system in the constructor and kept current by broadcasts; each change is
     * mirrored into SearchSwitchManager.
     */
    private boolean screenOn = true;
    private boolean charging = false;
    /**
     * Starts false, so idle cannot become true until the first battery-changed broadcast has been
     * handled.
     */
    private boolean batteryHealthy = false;
    private float batteryTemperature = 0f;
    /**
     * Recomputed at the end of every dispatched broadcast, so alarm tasks see the value left by
     * the previous broadcast.
     */
    private boolean idle = false;
    private boolean wifiEnabled = false;

    /**
     * When true, the next screen-off arms the idle alarms. It is cleared after arming and set
     * again on screen-on, so repeated screen-off or dream-start broadcasts do not re-arm while
     * alarms are pending.
     */
    private boolean idleAlarmsScheduled = true;


    /**
     * Runs on the caller's thread and only samples the current interactive and charging state. A
     * missing PowerManager or BatteryManager leaves screenOn or charging false.
     */
    public IdlenessTrackerReceiver(IdleMessageHandler handler, Context context) {
        this.handler = handler;
        this.context = context;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        screenOn = pm != null && pm.isInteractive();
        SearchSwitchManager.getInstance().setScreenOn(screenOn);

        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        charging = batteryManager != null && batteryManager.isCharging();
        SearchSwitchManager.getInstance().setCharging(charging);
    }

    /**
     * Queues initialization on the handler. Broadcast work is queued on the same handler, so
     * calling this before registerReceivers() puts config loading and intent creation ahead of any
     * dispatch.
     */
    public void start() {
        handler.post(new SafeRunnable("IdlenessThread", () -> IdlenessTrackerReceiver.this.initIdleState()));
    }

    private void initIdleState() {
        // The config store is initialized before the first threshold read in loadConfigAndIntents.
        ConfigManager.loadConfigs().init();
        loadConfigAndIntents();
    }

    /**
     * Loads thresholds and builds the alarm PendingIntents, then refreshes the charging and Wi-Fi
     * state. The battery warning level and windowSlop are set only here.
     */
    private void loadConfigAndIntents() {
        ConfigManager configManager = ConfigManager.loadConfigs();
        batteryWarningLevel = configManager.getInt("battery.warning.level", 15);

        idleThreshold = configManager.getInt("idleThreshold", 1800000);
        intentIdleThreshold = configManager.getInt("intentIdleThreshold", 600000);
        poissonIdleThreshold = configManager.getInt("poissonIdleThreshold", 600000);
        fullDiskFileIndexThreshold = configManager.getInt("fullDiskFileIndexThreshold", 900000);
        migrateIdleThreshold = configManager.getInt("migrate.idle.threshold", 4260000);
        fusionSearchClearCacheTime = configManager.getInt("fusion.search.clear.cache.time", 300000);
        hiaiUpdateAllThreshold = configManager.getInt("hiai.ids.update.all.task.threshold", 1200000);
        windowSlop = configManager.getInt("windowSlop", 300000);

        Intent triggerIntent = new Intent("com.huawei.nb.search.triggeridle");
        Intent intentIdle = new Intent("com.huawei.nb.search.intentidle");
        Intent poissonIndexIdle = new Intent("com.huawei.nb.search.poissonindexidle");
        Intent fullDiskFileIdle = new Intent("com.huawei.nb.search.fulldisk.file");
        Intent migrationIdle = new Intent("com.huawei.nb.search.index.migration.idle");
        Intent hiaiUpdateAllIdle = new Intent("com.huawei.nb.search.hiai.update.all.idle");
        Intent clearCacheIdle = new Intent("com.huawei.nb.search.fusion.search.clear.cache.file.idle");
        try {
            // Restricting each intent to this package and to runtime-registered receivers means
            // only receivers registered dynamically in this app, such as this one, get the alarm
            // broadcasts.
            triggerIntent.setPackage(context.getPackageName()).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intentIdle.setPackage(context.getPackageName()).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            poissonIndexIdle.setPackage(context.getPackageName()).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            fullDiskFileIdle.setPackage(context.getPackageName()).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            migrationIdle.setPackage(context.getPackageName()).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            hiaiUpdateAllIdle.setPackage(context.getPackageName()).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            clearCacheIdle.setPackage(context.getPackageName()).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        } catch (IllegalArgumentException e) {
            DSLog.et(TAG, "setPackage Exception Msg: %s" + e.getMessage());
        }
        triggerIdleIntent = PendingIntent.getBroadcast(context, 0, triggerIntent, 0);
        intentIdleIntent = PendingIntent.getBroadcast(context, 0, intentIdle, 0);
        poissonIndexIdleIntent = PendingIntent.getBroadcast(context, 0, poissonIndexIdle, 0);
        fullDiskFileIdleIntent = PendingIntent.getBroadcast(context, 0, fullDiskFileIdle, 0);
        migrationIdleIntent = PendingIntent.getBroadcast(context, 0, migrationIdle, 0);
        hiaiUpdateAllIdleIntent = PendingIntent.getBroadcast(context, 0, hiaiUpdateAllIdle, 0);
        clearCacheIdleIntent = PendingIntent.getBroadcast(context, 0, clearCacheIdle, 0);

        /* Get the initial charging state and wifi enable state */
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Charging was already read in the constructor; it is read again so it reflects the state
        // at the time the handler actually runs.
        if (batteryManager != null) {
            charging = batteryManager.isCharging();
            SearchSwitchManager.getInstance().setCharging(charging);
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // isWifiEnabled reports whether the radio is on, not whether a network is connected;
        // checkAndDownloadFile gates on this flag.
        if (wifiManager != null) {
            wifiEnabled = wifiManager.isWifiEnabled();
        }
    }

    /**
     * System broadcasts come in through the first registration. The seven idle actions come
     * through a second one that only accepts senders holding the index-search permission. Both
     * route to onReceive.
     */
    public void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        // Battery-changed is a sticky broadcast, so registering delivers the current battery state
        // right away, which lets batteryHealthy become true.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(BatteryManager.ACTION_CHARGING);
        filter.addAction(BatteryManager.ACTION_DISCHARGING);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(this, filter);

        IntentFilter searchFilter = new IntentFilter();
        searchFilter.addAction("com.huawei.nb.search.triggeridle");
        searchFilter.addAction("com.huawei.nb.search.intentidle");
        searchFilter.addAction("com.huawei.nb.search.poissonindexidle");
        searchFilter.addAction("com.huawei.nb.search.fulldisk.file");
        searchFilter.addAction("com.huawei.nb.search.index.migration.idle");
        searchFilter.addAction("com.huawei.nb.search.hiai.update.all.idle");
        searchFilter.addAction("com.huawei.nb.search.fusion.search.clear.cache.file.idle");
        context.registerReceiver(this, searchFilter, "com.huawei.indexsearch.permission.INDEX_SEARCH_RECEIVER", null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // No state is touched on the broadcast thread; the intent is posted to the handler so all
        // state changes happen in order there.
        handler.post(new SafeRunnable("IdlenessThread", () -> IdlenessTrackerReceiver.this.dispatchIntent(intent)));
    }

    /**
     * The order matters. State is updated first, then the alarm task for this action runs against
     * the idle flag computed on the previous broadcast, and only then is idle recomputed. Any
     * throwable from these steps is logged and swallowed, so one failing task does not stop later
     * dispatches.
     */
    private void dispatchIntent(Intent intent) {
        if (intent == null) {
            DSLog.et(TAG, "onReceive() " + "intent is null.");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            DSLog.et(TAG, "onReceive() " + "action is null.");
            return;
        }

        try {
            updateStateForAction(intent, action);
            runIdleTask(action);
            updateIdleState();
        } catch (Throwable throwable) {
            DSLog.et(TAG, "onReceive do idle task error:" + throwable.getMessage());
        }
    }

    /**
     * Maps system actions to state changes and alarm arming. The alarm actions fall through to
     * default here and are handled by runIdleTask.
     */
    private void updateStateForAction(Intent intent, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        /* Gather intent data on state change */
        DSLog.it(TAG, "[ACTION]:" + action);
        switch (action) {
            case Intent.ACTION_SCREEN_ON:
            case Intent.ACTION_DREAMING_STOPPED:
                screenOn = true;
                SearchSwitchManager.getInstance().setScreenOn(screenOn);
                // Cancels every idle alarm, including poisson and hiai even when they were not
                // armed, and re-enables arming for the next screen-off.
                if (alarmManager != null) {
                    /* Screen has just been turned on! */
                    alarmManager.cancel(triggerIdleIntent);
                    alarmManager.cancel(intentIdleIntent);
                    alarmManager.cancel(fullDiskFileIdleIntent);
                    alarmManager.cancel(poissonIndexIdleIntent);
                    alarmManager.cancel(migrationIdleIntent);
                    alarmManager.cancel(hiaiUpdateAllIdleIntent);
                    alarmManager.cancel(clearCacheIdleIntent);
                    DSLog.it(TAG, "SCREEN_ON cancel idle alarm, waiting time info: triggerIdle-" + idleThreshold
                            + " intentIdle-" + intentIdleThreshold + " fullDiskIdle-" + fullDiskFileIndexThreshold
                            + " migrateIdle-" + migrateIdleThreshold + ",mFusionSearchClearCacheTime:" + fusionSearchClearCacheTime);
                    idleAlarmsScheduled = true;
                }
                break;

            case Intent.ACTION_SCREEN_OFF:
            case Intent.ACTION_DREAMING_STARTED:
                screenOn = false;
                SearchSwitchManager.getInstance().setScreenOn(screenOn);
                // Thresholds are re-read on each screen-off so config changes take effect at the
                // next arming; windowSlop is not re-read.
                ConfigManager configManager = ConfigManager.loadConfigs();
                idleThreshold = configManager.getInt("idleThreshold", 1800000);
                intentIdleThreshold = configManager.getInt("intentIdleThreshold", 600000);
                poissonIdleThreshold = configManager.getInt("poissonIdleThreshold", 600000);
                fullDiskFileIndexThreshold = configManager.getInt("fullDiskFileIndexThreshold", 900000);
                migrateIdleThreshold = configManager.getInt("migrate.idle.threshold", 4260000);
                hiaiUpdateAllThreshold = configManager.getInt("hiai.ids.update.all.task.threshold", 1200000);
                fusionSearchClearCacheTime = configManager.getInt("fusion.search.clear.cache.time", 300000);
                // Each alarm is an ELAPSED_REALTIME non-wakeup window alarm: it fires within
                // windowSlop after its threshold, or later if the device is asleep then. With the
                // defaults, screen-off at time T gives clear-cache at T+5 min, intent and poisson
                // at T+10, full disk at T+15, hiai at T+20, trigger at T+30 and migration at T+71,
                // each with a 5-minute window.
                if (alarmManager != null && idleAlarmsScheduled) {
                    /* Screen has just turned off! */
                    alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                            + idleThreshold, windowSlop, triggerIdleIntent);
                    alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                            + intentIdleThreshold, windowSlop, intentIdleIntent);
                    // The poisson alarm is armed only when both gallery flags are on at
                    // screen-off.
                    if (GallerySearchCommon.isGallerySearchEnabled() && GallerySearchCommon.isPoissonIdleTaskEnabled()) {
                        alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME,
                                SystemClock.elapsedRealtime() + poissonIdleThreshold,
                                windowSlop, poissonIndexIdleIntent);
                        DSLog.it(TAG, "SCREEN_OFF start idle alarm, waiting time info: poissonIndex-" + poissonIdleThreshold);
                    }
                    // The hiai alarm is armed unless this switch is set to false; a missing key
                    // counts as true.
                    if (configManager.getBoolean("hiai.ids.update.all.task.switchlocal", true)) {
                        alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME,
                                SystemClock.elapsedRealtime() + hiaiUpdateAllThreshold, windowSlop,
                                hiaiUpdateAllIdleIntent);
                        DSLog.it(TAG, "SCREEN_OFF start idle alarm, waiting time info: HiaiIdsUpdateAll-" + hiaiUpdateAllThreshold);
                    }
                    alarmManager.setWindow(
                            AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + fullDiskFileIndexThreshold,
                            windowSlop, fullDiskFileIdleIntent);
                    alarmManager.setWindow(
                            AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + migrateIdleThreshold,
                            windowSlop, migrationIdleIntent);
                    alarmManager.setWindow(
                            AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + fusionSearchClearCacheTime,
                            windowSlop, clearCacheIdleIntent);

                    DSLog.it(TAG, "SCREEN_OFF start idle alarm, waiting time info: triggerIdle-" + idleThreshold
                            + " intentIdle-" + intentIdleThreshold + " fullDiskIdle-" + fullDiskFileIndexThreshold
                            + " migrateIdle-" + migrateIdleThreshold + ",mFusionSearchClearCacheTime:"
                            + fusionSearchClearCacheTime);
                    idleAlarmsScheduled = false; // only set again when the screen turns on
                }
                break;

            case Intent.ACTION_BATTERY_CHANGED:
                // Extras are read through SafeIntent with 0 as the default, so a missing plugged
                // value counts as unplugged.
                SafeIntent safeIntent = new SafeIntent(intent);
                int level = safeIntent.getIntExtra("level", 0);
                int plugged = safeIntent.getIntExtra("plugged", 0);
                // The temperature extra is in tenths of a degree Celsius, so 385 becomes 38.5.
                batteryTemperature = safeIntent.getIntExtra("temperature", 0)
                        / 10.0F;
                // Any plug type sets charging, but this branch never clears it. Charging becomes
                // false only through the discharging broadcast.
                if (plugged == BatteryManager.BATTERY_PLUGGED_AC
                        || plugged == BatteryManager.BATTERY_PLUGGED_USB
                        || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    charging = true;
                    SearchSwitchManager.getInstance().setCharging(charging);
                }
                int maxTemperature = FileUtils3.getBatteryTempLimit(0);
                // The battery is unhealthy only when all three conditions hold: unplugged, level
                // at or below batteryWarningLevel, and temperature above the limit. For example,
                // unplugged at level 10 and 45.0 degrees against a limit of, say, 43 is unhealthy,
                // while the same values at level 20 stay healthy.
                if (plugged == 0 && level <= batteryWarningLevel && batteryTemperature > maxTemperature) {
                    batteryHealthy = false;
                } else {
                    batteryHealthy = true;
                }
                // The temperature is forwarded on every battery broadcast, whatever the health
                // outcome.
                SearchSwitchManager.getInstance().setBatteryTemp(batteryTemperature);
                break;

            case BatteryManager.ACTION_CHARGING:
                charging = true;
                SearchSwitchManager.getInstance().setCharging(charging);
                DSLog.it(TAG, "receive ACTION_CHARGING broadcast, charging is true");
                break;

            case BatteryManager.ACTION_DISCHARGING:
                charging = false;
                SearchSwitchManager.getInstance().setCharging(charging);
                DSLog.it(TAG, "receive ACTION_DISCHARGING broadcast, charging is false");
                break;

            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                // Check state when wifi status changed
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    wifiEnabled = wifiManager.isWifiEnabled();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the task for an alarm action only when the idle flag is set; non-alarm actions match no
     * case. The trigger case is the only one that re-arms its own alarm, and it does so whether or
     * not idle held.
     */
    private void runIdleTask(String action) {
        DSLog.it(TAG, "start idle task:" + action + ",isIdle:" + this.idle);
        switch (action) {
            case "com.huawei.nb.search.triggeridle":
                if (idle) {
                    /* Resync when trigger idle */
                    DSLog.it(TAG, "start idle task INDEX_SEARCH_TRIGGER_IDLE");
                    checkSyncThirdAppIndex();
                    // Queues message 4 ten seconds out. updateIdleState removes it if the device
                    // stops being idle before it is delivered.
                    scheduleIdleMessage(4);
                }
                /*
                 * start the TRIGGER_IDLE alarm again while the screen stays off.
                 * */
                startTriggerIdleRepeatAlarm();
                break;

            case "com.huawei.nb.search.intentidle":
                if (idle) {
                    /* Resync when intent trigger idle */
                    DSLog.it(TAG, "start idle task INDEX_SEARCH_INTENT_IDLE");
                    checkAndDownloadFile();
                    checkAndSyncIndexFromDb();
                    // Message 5 is queued after the download check and DB sync have been started,
                    // and it is dropped the same way as message 4.
                    scheduleIdleMessage(5);
                }
                break;

            case "com.huawei.nb.search.poissonindexidle":
                if (idle) {
                    DSLog.it(TAG, "start idle task INDEX_SEARCH_POISSON_INDEX_IDLE");
                    checkSyncPoissonIndex();
                }
                break;
            case "com.huawei.nb.search.fulldisk.file":
                if (idle) {
                    DSLog.it(TAG, "start idle task INDEX_SEARCH_FULLDISK_FILE_IDLE");
                    // When this switch is on (the default is true), directory priority collection
                    // and the one-shot observer reset run before the full-disk index and clear
                    // tasks.
                    if (ConfigManager.loadConfigs().getBoolean("dpi.handler.switch.new", true)) {
                        checkSyncDirectoryPriority();
                        checkUpdateRecursiveFileObserver();
                    }
                    checkSyncFullDiskFileIndex();
                    syncFileIndexTask();
                }
                break;
            case "com.huawei.nb.search.index.migration.idle":
                if (idle) {
                    DSLog.it(TAG, "start idle task INDEX_MIGRATION_IDLE");
                    checkSyncIndex();
                }
                break;
            case "com.huawei.nb.search.hiai.update.all.idle":
                if (idle) {
                    DSLog.it(TAG, "start idle task HIAI_IDS_UPDATE_ALL_IDLE");
                    buildHiaiIdsUpdateAllTask();
                }
                break;
            case "com.huawei.nb.search.fusion.search.clear.cache.file.idle":
                if (idle) {
                    DSLog.it(TAG, "start idle task FUSION_SEARCH_CLEAR_CACHE_FILE_IDLE");
                    checkClearCacheFile();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requires Wi-Fi enabled and the current user's switch on. The first call only records a
     * timestamp; later calls download once at least index.download.interval.day days (default 1)
     * have passed, then record the new date.
     */
    private void checkAndDownloadFile() {
        /* Switch check */
        if (!wifiEnabled) {
            DSLog.it(TAG, "checkAndDownloadFile not in wifi status "
                    + "not allow to download file.");
            return;
        }
        if (!SearchSwitchManager.getInstance().isCurrentUserSwitchOn()) {
            DSLog.et(TAG, "checkAndDownloadFile not in switch on status "
                    + "not allow to download file.");
            return;
        }
        DSLog.it(TAG, "checkAndDownloadFile start");
        String currentDate = "";
        int differentDay = 0;
        ConfigManager configManager = ConfigManager.loadConfigs();
        String lastDownloadTime = configManager.getString("last.download.file.time", "-1");
        if ("-1".equals(lastDownloadTime)) {
            configManager.setConfig("last.download.file.time", TimeUtils.currentTimestamp());
        } else {
            currentDate = TimeUtils.currentTimestamp();
            try {
                // If parsing fails, differentDay stays 0, so the download then runs only when the
                // configured interval is 0 or less.
                differentDay = TimeUtils.daysBetween(lastDownloadTime, currentDate);
            } catch (ParseException e) {
                DSLog.et(TAG, "ParseException! lastDownloadTime: %s, currentDate: %s, errMsg: %s",
                        lastDownloadTime, currentDate, e.getMessage());
            }
            // For example, a last download two days ago with an interval of 1 gives 2 >= 1, so it
            // downloads; a download the same day gives 0 and is skipped.
            if (differentDay >= configManager.getInt("index.download.interval.day", 1)) {
                /* Times check */
                DSLog.it(TAG, "download file interval: %s, allow to download file.", differentDay);
                GlobalSearchManager.getInstance(this.context)
                        .executeDownloadFile(false, wifiEnabled);
                configManager.setConfig("last.download.file.time", currentDate);
            } else {
                DSLog.it(TAG, "download file interval: %s, not allow to download file.", differentDay);
            }
        }
    }

    /**
     * Runs migration plus full-disk indexing once index.sync.interval.day days (default 7) have
     * passed. The first call only records a timestamp, and a parse failure leaves the day count at
     * 0.
     */
    private void checkSyncIndex() {
        String currentDate = "";
        int differentDay = 0;
        ConfigManager configManager = ConfigManager.loadConfigs();
        String lastSyncIndexTime = configManager.getString("last.sync.index.time", "-1");
        if ("-1".equals(lastSyncIndexTime)) {
            configManager.setConfig("last.sync.index.time", TimeUtils.currentTimestamp());
        } else {
            currentDate = TimeUtils.currentTimestamp();
            try {
                differentDay = TimeUtils.daysBetween(lastSyncIndexTime, currentDate);
            } catch (ParseException e) {
                DSLog.et(TAG, "checkSyncIndex ParseException! lastSyncIndexTime: %s, currentTime: %s, errMsg: %s",
                        lastSyncIndexTime, System.currentTimeMillis(), e.getMessage());
            }
            if (differentDay >= configManager.getInt("index.sync.interval.day", 7)) {
                DSLog.it(TAG, "sync index interval: %s, allow to sync index.", differentDay);
                GlobalSearchManager.getInstance(this.context).migrateIndex(false);
                GlobalSearchManager.getInstance(this.context).executeFullDiskIndex();
                // The date is stored under the full-disk key that checkSyncFullDiskFileIndex
                // reads, so a run here also pushes back the next full-disk run by that check's
                // interval.
                configManager.setConfig("last.full.disk.file.index.time", currentDate);
            } else {
                DSLog.it(TAG, "sync index interval: %s, not allow to sync index.", differentDay);
            }
        }
    }

    /**
     * Each returned name that is a syncable index name gets its specific index task with its
     * mapped value. Every other entry is written straight into config, keyed by that name.
     */
    private void checkAndSyncIndexFromDb() {
        DSLog.it(TAG, "checkAndSyncIndexFromDb");
        Map<String, Integer> updataluceneNames = GlobalSearchManager.getInstance(context)
                .checkAndSyncIndexFromDb();
        // An empty map ends here, with nothing started or written.
        if (updataluceneNames.size() == 0) {
            DSLog.it(TAG, "checkAndSyncIndexFromDb updataluceneNames is null");
            return;
        }

        ConfigManager configManager = ConfigManager.loadConfigs();
        for (Map.Entry<String, Integer> entry : updataluceneNames.entrySet()) {
            if (SearchUtils.isSyncableIndexName(entry.getKey())) {
                GlobalSearchManager.getInstance(context).executeSpecificIndexTask(false,
                    entry.getKey(), entry.getValue());
            } else {
                configManager.setConfig(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Follows the same day-interval pattern as the download check, keyed on the third-app
     * timestamp with a default of 1 day. The first call only records the time.
     */
    private void checkSyncThirdAppIndex() {
        String currentDate = "";
        int differentDay = 0;
        ConfigManager configManager = ConfigManager.loadConfigs();
        String lastSyncIndexTime = configManager.getString("last.sync.thirdApp.index.time", "-1");
        if ("-1".equals(lastSyncIndexTime)) {
            configManager.setConfig("last.sync.thirdApp.index.time", TimeUtils.currentTimestamp());
        } else {
            currentDate = TimeUtils.currentTimestamp();
            try {
                differentDay = TimeUtils.daysBetween(lastSyncIndexTime, currentDate);
            } catch (ParseException e) {
                DSLog.et(TAG, "checkSyncIndex ParseException! lastSyncIndexTime: %s, currentTime: %s, errMsg: %s",
                        lastSyncIndexTime, System.currentTimeMillis(), e.getMessage());
            }
            if (differentDay >= configManager.getInt("index.sync.thirdApp.day", 1)) {
                DSLog.it(TAG, "sync third app index interval: %s, allow to sync index.", differentDay);
                GlobalSearchManager.getInstance(this.context).executeThirdAppIndex();
                configManager.setConfig("last.sync.thirdApp.index.time", currentDate);
            } else {
                DSLog.it(TAG, "sync third app index interval: %s, not allow to sync index.", differentDay);
            }
        }
    }

    /**
     * Unlike the download check, a missing timestamp runs the collection at once. This method
     * never writes the timestamp it reads.
     */
    private void checkSyncDirectoryPriority() {
        DSLog.it(TAG, "check and sync directory priority info start");
        String curDate = "";
        int diffDay = 0;
        ConfigManager configManager = ConfigManager.loadConfigs();
        String lastCollectTime = configManager.getString("last.directory.priority.info.collect.time", "-1");
        if ("-1".equals(lastCollectTime)) {
            GlobalSearchManager.getInstance(this.context).executeSharedFileIndex();
        } else {
            curDate = TimeUtils.currentTimestamp();
            try {
                diffDay = TimeUtils.daysBetween(lastCollectTime, curDate);
            } catch (ParseException e) {
                DSLog.et(TAG, "ParseException! lastCollectTime: %s, currentDate: %s, errMsg: %s",
                        lastCollectTime, curDate, e.getMessage());
            }
            if (diffDay >= configManager.getInt("directory.priority.info.collect.interval.day", 1)) {
                GlobalSearchManager.getInstance(this.context).executeSharedFileIndex();
            } else {
                DSLog.it(TAG, "sync interval: %s, not allow to sync directory priority info.", diffDay);
            }
        }
    }

    /**
     * This is a one-shot reset: when the switch is on, all recursive observers are stopped and the
     * switch is turned off. Later full-disk alarms skip it until the switch is set to true again.
     */
    private void checkUpdateRecursiveFileObserver() {
        boolean adaptFileObserverSwitch = ConfigManager.loadConfigs().getBoolean("adapt.file.observer.switch",
                false);
        if (!adaptFileObserverSwitch) {
            return;
        }
        DSLog.it(TAG, "check and update recursive file observer start");
        RecursiveFileObserverManager.getInstance().stopAllObservers();
        ConfigManager.loadConfigs().setConfig("adapt.file.observer.switch", Boolean.valueOf(false));
        DSLog.it(TAG, "check and update recursive file observer end");
    }

    /**
     * A missing timestamp runs the index at once; otherwise it runs after
     * full.disk.file.index.interval.day days (default 1). This method does not write the
     * timestamp; checkSyncIndex does.
     */
    private void checkSyncFullDiskFileIndex() {
        DSLog.it(TAG, "check and sync full disk file index start");
        String curDate = "";
        int diffDay = 0;
        ConfigManager configManager = ConfigManager.loadConfigs();
        String lastSyncTime = configManager.getString("last.full.disk.file.index.time", "-1");
        if ("-1".equals(lastSyncTime)) {
            GlobalSearchManager.getInstance(this.context).executeFullDiskIndex();
        } else {
            curDate = TimeUtils.currentTimestamp();
            try {
                diffDay = TimeUtils.daysBetween(lastSyncTime, curDate);
            } catch (ParseException e) {
                DSLog.et(TAG, "ParseException! lastSyncTime: %s, currentDate: %s, errMsg: %s",
                        lastSyncTime, curDate, e.getMessage());
            }
            if (diffDay >= configManager.getInt("full.disk.file.index.interval.day", 1)) {
                DSLog.it(TAG, "sync index interval: %s, allow to sync full disk file index.", diffDay);
                GlobalSearchManager.getInstance(this.context).executeFullDiskIndex();
            } else {
                DSLog.it(TAG, "sync index interval: %s, not allow to sync full disk file index.", diffDay);
            }
        }
    }

    /**
     * Starts the full-disk clear task on every idle full-disk alarm, with no interval check.
     */
    private void syncFileIndexTask() {
        GlobalSearchManager.getInstance(context).executeFullDiskClearTask();
    }

    /**
     * No interval check: runs on every poisson alarm that finds the device idle.
     */
    private void checkSyncPoissonIndex() {
        DSLog.it(TAG, "check and sync poisson index start");
        GlobalSearchManager.getInstance(context).executeGalleryPoissonTask();
    }

    /**
     * No interval check: runs on every hiai alarm that finds the device idle.
     */
    private void buildHiaiIdsUpdateAllTask() {
        DSLog.it(TAG, "buildHiaiIdsUpdateAllTask start");
        GlobalSearchManager.getInstance(context).executeIndexTask17();
    }

    /**
     * Same shape as the full-disk check, using clear.cache.interval.day (default 1). A missing
     * timestamp clears at once, and this method does not write one.
     */
    private void checkClearCacheFile() {
        String currentDate = "";
        int differentDay = 0;
        ConfigManager configManager = ConfigManager.loadConfigs();
        String lastClearCacheTime = configManager.getString("last.clear.cache.time", "-1");
        if ("-1".equals(lastClearCacheTime)) {
            DSLog.it(TAG, "buildlearCacheFileTask start VALUE default");
            GlobalSearchManager.getInstance(this.context).executeClearFileIndexTask();
        } else {
            currentDate = TimeUtils.currentTimestamp();
            try {
                differentDay = TimeUtils.daysBetween(lastClearCacheTime, currentDate);
            } catch (ParseException e) {
                DSLog.et(TAG, "buildlearCacheFileTask ParseException! "
                                + "lastClearCacheTime: %s, currentTime: %s, errMsg: %s",
                        lastClearCacheTime, System.currentTimeMillis(), e.getMessage());
            }
            if (differentDay >= configManager.getInt("clear.cache.interval.day", 1)) {
                DSLog.it(TAG, "buildlearCacheFileTask start");
                GlobalSearchManager.getInstance(this.context).executeClearFileIndexTask();
            } else {
                DSLog.it(TAG, "buildlearCacheFileTask "
                        + "sync index interval: %s, not allow to sync index.", differentDay);
            }
        }
    }


    /**
     * Sends the code after 10 seconds unless one is already pending, so repeated alarms within
     * that delay queue at most one message per code.
     */
    private void scheduleIdleMessage(int message) {
        if (!handler.hasMessages(message)) {
            handler.sendEmptyMessageDelayed(message,
                    10000L); // 10 seconds
        }
    }

    /**
     * Idle means screen off, charging, a healthy battery and no thermal throttling. For example,
     * screen off and charging with batteryHealthy still false gives false. When not idle, pending
     * messages 4 and 5 are dropped, which cancels work from the trigger and intent alarms that has
     * not yet been delivered.
     */
    private void updateIdleState() {
        idle = !screenOn && charging && batteryHealthy && !SearchSwitchManager.getInstance().isThermalThrottled();
        DSLog.it(TAG,
            "idleStateChanged,mScreenOn:%s_mCharging:%s_mBatteryHealthy:%s_isIdle:%s,_mBatteryTemp:%f_isThermal:%b",
            screenOn, charging, batteryHealthy, idle, batteryTemperature,
            SearchSwitchManager.getInstance().isThermalThrottled());
        if (!idle) {
            if (handler.hasMessages(5)) {
                handler.removeMessages(5);
            }
            if (handler.hasMessages(4)) {
                handler.removeMessages(4);
            }
        }
    }

    /**
     * Re-arms only the trigger alarm, and only while the screen is off, using
     * idleTriggerRepeatThreshold (default 600000, 10 minutes) read fresh each time. For example, a
     * trigger at T+30 min brings the next one at about T+40, then T+50, until screen-on cancels
     * it.
     */
    private void startTriggerIdleRepeatAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (!screenOn && alarmManager != null) {
            /* Get the value of interval of trigger Alarm that repeated */
            ConfigManager configManager = ConfigManager.loadConfigs();
            idleTriggerRepeatThreshold = configManager.getInt("idleTriggerRepeatThreshold", 600000);
            // Cancelling before setting leaves exactly one pending trigger alarm.
            alarmManager.cancel(triggerIdleIntent);
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                    + idleTriggerRepeatThreshold, windowSlop, triggerIdleIntent);
            DSLog.it(TAG, "start INDEX_SEARCH_TRIGGER_IDLE repeat alarm after %s millisecond with slop %s",
                    idleTriggerRepeatThreshold, windowSlop);
        }
    }
}
