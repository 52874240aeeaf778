package com.huawei.nb.searchmanager.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import unnamed.SearchSwitchManager;

/**
 * Starts the program as Android would: the remote process's RemoteSearchService, then
 * SearchService with its initialize() run, both bound by their intents and reached across a
 * process boundary; the caller is the system search app, installed as a system app and running
 * in this process beside the service's own package.
 */
final class ProgramStart {
    static final String CALLER = "com.huawei.search";

    static SearchService service;

    /**
     * One instance per service class, as Android keeps one per component. It is cleared on each
     * start.
     */
    private static final Map<Class<? extends Service>, Service> STARTED = new HashMap<>();

    private ProgramStart() {
    }

    /**
     * Starts the program; the other callers are system apps running in this process as well.
     */
    static ISearchServiceCall start(String... otherCallers) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // bindService reaches onServiceConnected at once instead of through a posted message.
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        STARTED.clear();
        List<String> packages = new ArrayList<>(Arrays.asList(app.getPackageName(), CALLER));
        packages.addAll(Arrays.asList(otherCallers));
        // The first entry is the service's own package, so only the callers are installed as
        // system apps.
        for (String pkg : packages.subList(1, packages.size())) {
            PackageInfo caller = new PackageInfo();
            caller.packageName = pkg;
            caller.applicationInfo = new ApplicationInfo();
            caller.applicationInfo.packageName = pkg;
            caller.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            shadowOf(app.getPackageManager()).installPackage(caller);
        }
        // One process, with this test's pid, lists all packages, so every caller appears to run
        // here.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(),
                        packages.toArray(new String[0]))));

        // The remote service is made bindable before SearchService starts, so it can bind to it at
        // creation.
        RemoteSearchService remote = Robolectric.buildService(RemoteSearchService.class).create().get();
        Intent remoteIntent = new Intent().setClassName(app.getPackageName(), RemoteSearchService.class.getName());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(remoteIntent, remoteIntent.getComponent(),
                acrossProcesses(remote.onBind(remoteIntent)));
        service = Robolectric.buildService(SearchService.class).create().startCommand(0, 0).get();
        Intent appIntent = new Intent().setClassName(app.getPackageName(), SearchService.class.getName()).setType("APP");
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(appIntent, appIntent.getComponent(),
                service.onBind(appIntent));
        // Waits up to 30 s for indexing to begin, idling the looper every 50 ms. Passing the
        // deadline does not fail; startup goes on.
        long deadline = System.currentTimeMillis() + 30000;
        while (!SearchSwitchManager.getInstance().isIndexing() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // the guarder's startup check of the index files is done before the first call
        CountDownLatch checked = new CountDownLatch(1);
        // The posted task runs after the guarder's earlier work. A ten-second timeout ends the
        // wait without failing.
        ServiceHolder.getIndexServiceGuarder().post(checked::countDown);
        checked.await(10, TimeUnit.SECONDS);
        // Runs the services started during startup.
        startServices();
        // The caller gets a marshalling proxy, never the service object itself.
        return ISearchServiceCall.Stub.asInterface(acrossProcesses(service.onBind(appIntent)));
    }

    /**
     * The binder as another process sees it: each call is marshalled through parcels, so shared
     * memory and file descriptors reach the other side as their own copies.
     */
    static IBinder acrossProcesses(IBinder target) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // With no local interface, asInterface builds a proxy, so every call goes through
                // transact.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Turns the user's search switch on through the binder, as the search app does, and waits
     * until the service has taken it.
     */
    static void switchOn(ISearchServiceCall call) throws Exception {
        call.setSearchSwitch(CALLER, true, CALLER);
        // Polls up to 100 × 50 ms = 5 s. The extra sleep then lets the switch's follow-up work be
        // queued.
        for (int i = 0; i < 100 && !call.isEnable(0, CALLER); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        startServices();
    }

    /**
     * The device as it goes idle: on a charging battery at 30 degrees, then with the screen off.
     */
    static void idleDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Temperature is in tenths of a degree: 300 is 30.0 °C. Level 80 on AC, charging.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Waits up to ten seconds for the condition, idling the main looper meanwhile; whether it
     * came true.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 100 × 100 ms = 10 s. The condition is checked once more after the last wait.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Creates and starts each service that the program asked to start, once, as Android would.
     */
    static void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the queue, including services started while earlier ones were handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service started = STARTED.get(type);
            // Created only once; each further intent reaches the same instance, always with start
            // id 1.
            if (started == null) {
                started = Robolectric.buildService(type, intent).create().get();
                STARTED.put(type, started);
            }
            started.onStartCommand(intent, 0, 1);
        }
        ShadowLooper.idleMainLooper();
    }
}
