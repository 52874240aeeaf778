/*
 * Keeps IndexBuildController informed of screen, charging and battery state. The constructor
 * registers for screen, dream, charging and battery broadcasts. It then reads the current
 * interactive and charging state, so the controller has values before any broadcast. Each
 * broadcast is handed to a SafeThread running processIntent, which checks the intent and action.
 * dispatchAction then maps the action onto controller setters.
 */
package com.huawei.nb.searchmanager.observer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import unnamed.IndexBuildController;
import unnamed.SafeThread;
import unnamed.ThermalCallback;

public class RemoteSearchTrackerReceiver extends BroadcastReceiver {

    /**
     * Last screen and charging values pushed to IndexBuildController; each change is followed by
     * the matching setter call.
     */
    private boolean screenOn = true;

    private boolean charging = false;

    private Context context = null;

    private ThermalCallback tracker = null;

    public RemoteSearchTrackerReceiver(Context context) {
        this.context = context;

        // 注册屏幕和充电事件广播，无权限要求
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_DREAMING_STARTED);
        intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        intentFilter.addAction(BatteryManager.ACTION_CHARGING);
        intentFilter.addAction(BatteryManager.ACTION_DISCHARGING);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        this.context.registerReceiver(this, intentFilter);

        // 获取当前状态，以免错过
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        PowerManager packageIndexer = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A missing PowerManager or BatteryManager counts as screen off or not charging.
        screenOn = packageIndexer != null && packageIndexer.isInteractive();
        IndexBuildController.getInstance(this.context).setScreenOn(screenOn);

        charging = (batteryManager != null) && batteryManager.isCharging();
        IndexBuildController.getInstance(this.context).setCharging(charging);

        tracker = ThermalCallback.getInstance();
        tracker.setThermalLevel(1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is processed inside a submitted SafeThread, after which shutdown(500L) is
        // called on it.
        SafeThread safeThread = new SafeThread("RemoteSearchTrackThread", () -> processIntent(intent));

        safeThread.submit();
        safeThread.shutdown(500L);
    }

    private void processIntent(Intent intent) {
        if (intent == null) {
            DSLog.et("RemoteSearchTrackerReceiver", "onReceive() intent is null.");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            DSLog.et("RemoteSearchTrackerReceiver", "onReceive() action is null.");
            return;
        }

        // Any Throwable from dispatching is logged, not rethrown.
        try {
            dispatchAction(action, intent);
        } catch (Throwable t) {
            DSLog.et("RemoteSearchTrackerReceiver", "refreshStatus Exception Msg: %s" + t.getMessage());
        }
    }

    private void dispatchAction(String action, Intent intent) {
        switch (action) {
            case Intent.ACTION_BATTERY_CHANGED:
                // The temperature extra is in tenths of a degree Celsius, so 325 becomes 32.5; a
                // missing extra gives 0.
                int temperature = intent.getIntExtra("temperature", 0);
                float temp = temperature / 10.0f;
                IndexBuildController.getInstance(context).setBatteryTemp(temp);
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                // Percentage from level and scale; for example, level 45 with scale 100 gives
                // 45.0, and level 3 with scale 4 gives 75.0.
                float percent = (float) (level * 100) / scale;
                IndexBuildController.getInstance(context).setBatteryPct(percent);
                int chargingStatus = intent.getIntExtra("status", -1);
                // Battery broadcasts can only turn charging on, for status charging or full; only
                // ACTION_DISCHARGING turns it off.
                if (chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING
                        || chargingStatus == BatteryManager.BATTERY_STATUS_FULL) {
                    charging = true;
                    IndexBuildController.getInstance(context).setCharging(charging);
                }
                break;
            // The end of a dream counts as screen on, and the start of a dream as screen off.
            case Intent.ACTION_SCREEN_ON:
            case Intent.ACTION_DREAMING_STOPPED:
                screenOn = true;
                IndexBuildController.getInstance(context).setScreenOn(screenOn);
                break;
            case Intent.ACTION_SCREEN_OFF:
            case Intent.ACTION_DREAMING_STARTED:
                screenOn = false;
                IndexBuildController.getInstance(context).setScreenOn(screenOn);
                break;
            case BatteryManager.ACTION_CHARGING:
                charging = true;
                IndexBuildController.getInstance(context).setCharging(charging);
                break;
            case BatteryManager.ACTION_DISCHARGING:
                charging = false;
                IndexBuildController.getInstance(context).setCharging(charging);
                break;
            default:
                break;
        }
    }
}
