/*
 * Receives thermal-level notifications as a Binder callback and turns them into
 * SearchSwitchManager's throttled flag. The singleton is created under double-checked locking,
 * linked to the named system service's death notification, and registered with the SDK under
 * callback id 3034. Transaction code 1 carries an int level. That level is compared with a
 * threshold derived from mThermalLevel, using the strict variant when the system property equals
 * 8.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.iaware.IAwareSdkEx;
import com.huawei.android.os.ServiceManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

public class ThermalCallback extends Binder implements IBinder.DeathRecipient {

    /**
     * Must be volatile so that double-checked locking never publishes a partly constructed
     * instance to another thread.
     */
    private static volatile ThermalCallback instance;

    private IBinder mIBinder;

    private int mThermalLevel;

    /**
     * The property is read once, when the singleton is constructed.
     */
    private boolean mStrictThermal = SystemPropertiesEx.getInt("hw_mc.thermal.bg_ctrl_type_for_photos", 0) == 8;

    public static ThermalCallback getInstance() {
        if (instance == null) {
            synchronized (ThermalCallback.class) {
                if (instance == null) {
                    long startTime = System.currentTimeMillis();
                    instance = new ThermalCallback();
                    instance.connectService();
                    IAwareSdkEx.registerCallback(3034, "com.huawei.searchservice", instance);
                    DSLog.it("ThermalCallback", "mThermalCallback init cost:" + (System.currentTimeMillis() - startTime));
                }
            }
        } else {
            DSLog.it("ThermalCallback", "mThermalCallback isRegisted");
        }
        return instance;
    }

    public void setThermalLevel(int thermalLevel) {
        mThermalLevel = thermalLevel;
    }

    /**
     * Does nothing while a binder is held; binderDied clears the binder, so a later call can
     * connect again.
     */
    public void connectService() {
        if (mIBinder != null) {
            return;
        }
        try {
            mIBinder = ServiceManagerEx.getService("IAwareSdkService");
            if (mIBinder != null) {
                mIBinder.linkToDeath(this, 0);
            } else {
                DSLog.et("ThermalCallback", "failed to get IAwareSdkService.");
            }
        } catch (RemoteException e) {
            DSLog.et("ThermalCallback", "RemoteException: " + e.getMessage());
        }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Any other code falls back to the default Binder handling.
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        // Parcel.enforceInterface throws SecurityException when the caller's interface token does
        // not match.
        data.enforceInterface("com.huawei.iaware.sdk.ThermalCallback");
        dispatchThermalLevel(data.readInt());
        reply.writeNoException();
        return true;
    }

    private void dispatchThermalLevel(int thermalLevel) {
        DSLog.it("ThermalCallback", "Thermal notify level : " + thermalLevel);
        // The threshold comes from the stored mThermalLevel, not from the notified level. For
        // example, with a threshold of 3, a notified 5 sets throttling and a notified 3 clears it.
        int level = FileUtils3.getThermalDefaultLevel(mThermalLevel);
        DSLog.it("ThermalCallback", "level threshold is :" + level);
        if (mStrictThermal) {
            level = FileUtils3.getCvStrictThermalLevel(mThermalLevel);
            DSLog.it("ThermalCallback", "CvStrictThermalType level threshold is :" + level);
        }
        if (thermalLevel <= level) {
            SearchSwitchManager.getInstance().setThermalThrottled(false);
        } else {
            SearchSwitchManager.getInstance().setThermalThrottled(true);
        }
    }

    @Override
    public void binderDied() {
        mIBinder = null;
        DSLog.it("ThermalCallback", "IAwareSdkService died.");
    }
}
