package com.lorvetra.fancade;

import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: Robolectric stands in for the device and this class does the host's
 * part. It launches Fancade, runs the main looper for about three seconds, then, given -Dhang=MS,
 * holds the main thread that long, and prints whether the process was killed. It asserts nothing.
 * Run: mvn -q test -Dtest=FancadeLauncher [-Dhang=5000]
 */
@RunWith(RobolectricTestRunner.class)
public class FancadeLauncher {

    @Test
    public void launch() throws InterruptedException {
        ShadowLog.stream = System.out;

        ActivityController<Fancade> controller = Robolectric.buildActivity(Fancade.class).setup();

        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        long hang = Long.getLong("hang", 0);

        if (hang > 0) {
            System.out.println("holding the main thread for " + hang + "ms");
            SystemClock.sleep(hang);

            FancadeTest.waitUntilKilled();
        }

        System.out.println("process killed: " + ShadowProcess.wasKilled(Process.myPid()));

        controller.destroy();
    }
}
