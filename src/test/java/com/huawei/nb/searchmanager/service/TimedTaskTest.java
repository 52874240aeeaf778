package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The search app's own tasks: the service wakes the app's component on a period, or once the
 * device is idle, by binding it.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedTaskTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The shadow alarm manager lets the test read and fire scheduled alarms without real time
     * passing.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** The component of the search app that a task wakes, bound as Android binds it. */
    private Intent component(String name) {
        Intent intent = new Intent().setComponent(new ComponentName(ProgramStart.CALLER, name));
        // Registering a component and binder for this intent makes Robolectric's bindService
        // connect to it. Every bind the service makes then appears in the bound connections.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new Binder());
        return intent;
    }

    private int bound() {
        // Connections add up over the whole test, so checks compare against a count taken just
        // before.
        return shadowOf(app).getBoundServiceConnections().size();
    }

    private void fireNextAlarm() throws Exception {
        // Alarms are scheduled off the test thread, so this waits for one to appear before firing
        // it.
        assertTrue(ProgramStart.await(() -> alarms.peekNextScheduledAlarm() != null));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void periodAndEventTasksWakeTheAppsComponent() throws Exception {
        ISearchServiceCall call = ProgramStart.start();
        Intent sync = component("com.huawei.search.SyncService");
        // a period of one second, bound for one second each time, needing neither wifi nor battery
        int periodTask = call.addTask(sync, 0, 1, 1, false, false, ProgramStart.CALLER);
        assertTrue(periodTask >= 0);
        assertEquals(periodTask, call.checkTask(sync, ProgramStart.CALLER));
        // A second task for the same component is refused with -1.
        assertEquals(-1, call.addTask(sync, 0, 1, 1, false, false, ProgramStart.CALLER));
        // A task added by a caller other than the search app is also refused.
        assertEquals(-1, call.addTask(component("com.example.Other"), 0, 1, 1, false, false, "com.example.app"));

        int before = bound();
        fireNextAlarm();
        assertTrue(ProgramStart.await(() -> bound() == before + 1));
        // once unbound, the next run is set a period later
        assertTrue(ProgramStart.await(() -> shadowOf(app).getUnboundServiceConnections().size() == 1));
        // The next run must be scheduled for a time later than now.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        assertTrue(next.getTriggerAtMs() > SystemClock.elapsedRealtime());
        assertTrue(call.deleteTask(periodTask, ProgramStart.CALLER));
        assertEquals(-1, call.checkTask(sync, ProgramStart.CALLER));
        // Deleting a task a second time returns false, and once it is gone checkTask gives -1.
        assertFalse(call.deleteTask(periodTask, ProgramStart.CALLER));

        // an event task runs when the screen is off on a charging battery, then is done
        Intent index = component("com.huawei.search.IndexService");
        int eventTask = call.addTask(index, 1, 1, 1, false, false, ProgramStart.CALLER);
        assertEquals(eventTask, call.checkTask(index, ProgramStart.CALLER));
        // the task thread has registered it before the screen goes off
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        ProgramStart.idleDevice();
        ShadowLooper.idleMainLooper();
        int beforeEvent = bound();
        fireNextAlarm();
        assertTrue(ProgramStart.await(() -> bound() == beforeEvent + 1));
        // An event task runs once. After its bind, checkTask should turn to -1. An exception while
        // checking counts as not yet.
        assertTrue(ProgramStart.await(() -> {
            try {
                return call.checkTask(index, ProgramStart.CALLER) == -1;
            } catch (Exception e) {
                return false;
            }
        }));
    }
}
