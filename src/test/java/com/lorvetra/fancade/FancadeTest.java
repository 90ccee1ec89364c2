/*
 * Checks the watchdog that Fancade's onCreate starts, with the activity launched through
 * Robolectric before each test and destroyed after. The monitor thread works in real time while
 * the main looper runs on Robolectric's clock, so tests pair clock moves with real sleeps and poll
 * with waitUntilKilled. The static helpers are also used by UiStallWatchdogTest and
 * FancadeLauncher.
 */
package com.lorvetra.fancade;

import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as Android launches it: the watchdog that Fancade starts, and what it does. */
@RunWith(RobolectricTestRunner.class)
public class FancadeTest {

    private ActivityController<Fancade> controller;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(Fancade.class).setup();
    }

    @After
    public void destroy() {
        // destroyingTheActivityEndsTheMonitorThread destroys the activity itself, and this check
        // keeps it from being destroyed a second time.
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
    }

    @Test
    public void launchStartsTheMonitorThread() {
        List<Thread> monitors = monitorThreads();
        assertEquals(1, monitors.size());
        assertTrue(monitors.get(0).isDaemon());
    }

    @Test
    public void aRunningMainLooperIsNeverReported() throws InterruptedException {
        // 6000ms of the main looper's clock, past the 4000ms threshold, in steps the monitor sees.
        for (int i = 0; i < 24; i++) {
            // idleFor moves the looper's clock and runs what is due, while the real sleep gives
            // the monitor thread time to see each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }

        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(logged("Stall detected"));
    }

    @Test
    public void aBlockedMainThreadIsReportedAndKilled() throws InterruptedException {
        // Holds the main thread for 5000ms of its clock, 1000ms past the threshold, without
        // running the looper.
        SystemClock.sleep(5000);

        assertTrue(waitUntilKilled());
        assertTrue(logged("Stall detected, closing..."));
        assertTrue(logged("ui_stall_kill: "));
        assertTrue(logged("thresholdMs=4000ms"));
    }

    @Test
    public void withAnalyticsDisabledTheKillSendsNoEvent() throws InterruptedException {
        controller.get().analytics_enabled = false;

        SystemClock.sleep(5000);

        assertTrue(waitUntilKilled());
        // The kill still happens; only the analytics line, which Fancade logs under its own tag,
        // is missing.
        assertFalse(logged("ui_stall_kill"));
    }

    @Test
    public void destroyingTheActivityEndsTheMonitorThread() throws InterruptedException {
        Thread monitor = monitorThreads().get(0);

        controller.destroy();

        monitor.join(3000);
        assertFalse(monitor.isAlive());
    }

    static List<Thread> monitorThreads() {
        List<Thread> ret = new ArrayList<>();

        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matched by name, so UiStallWatchdogTest can count watchdogs it builds itself.
            if (t.getName().equals("UiStallWatchdog-Monitor") && t.isAlive()) {
                ret.add(t);
            }
        }

        return ret;
    }

    /** The monitor thread works in real time: polls for up to five seconds. */
    static boolean waitUntilKilled() throws InterruptedException {
        // Stops as soon as the kill is seen; 50 polls of 100ms each.
        for (int i = 0; i < 50 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            Thread.sleep(100);
        }

        return ShadowProcess.wasKilled(Process.myPid());
    }

    static boolean logged(String text) {
        // Reads only the Fancade tag, under which both the watchdog's stall message and the
        // analytics line are expected.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fancade")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }

        return false;
    }
}
