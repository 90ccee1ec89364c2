/*
 * Builds watchdogs directly against a Fancade subclass that keeps the snapshot instead of logging
 * it, and checks the snapshot's fields, the thread rules, start and stop, and the summary text.
 * startThreads sets up three daemon threads whose names hit the prefixes, stall holds the main
 * thread past the threshold and polls for the snapshot, and stopThreads releases the threads,
 * stops the watchdog and resets Fancade's static states so they do not carry into the next test.
 */
package com.lorvetra.fancade;

import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watchdog as the Builder sets it up: its snapshot, its thread rules, its start and summary. */
@RunWith(RobolectricTestRunner.class)
public class UiStallWatchdogTest {

    /** A Fancade that keeps the snapshot it is given. */
    static class KeepingFancade extends Fancade {
        /**
         * Volatile so the polling loop in stall sees a value set by the watchdog, which may call
         * this from its monitor thread.
         */
        volatile UiStallWatchdog.StallSnapshot snapshot;

        @Override
        public void analytics_ui_stall_kill(UiStallWatchdog.StallSnapshot snapshot) {
            this.snapshot = snapshot;
        }
    }

    /**
     * Keeps worker-skip and other waiting until stopThreads counts it down.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile boolean spinning = true;
    private long spins;
    private final String mainName = Looper.getMainLooper().getThread().getName();
    private final KeepingFancade fancade = new KeepingFancade();
    private UiStallWatchdog watchdog;

    @Before
    public void startThreads() {
        // Spins, so that its top frame is this file's code, with a line number.
        startThread("worker-spin", new Runnable() {
            @Override
            public void run() {
                while (spinning) {
                    spins++;
                }
            }
        });

        // worker-skip matches both the include and an exclude prefix, other matches neither.
        for (String name : Arrays.asList("worker-skip", "other")) {
            startThread(name, new Runnable() {
                @Override
                public void run() {
                    try {
                        done.await();
                    } catch (InterruptedException ignored) {}
                }
            });
        }
    }

    @After
    public void stopThreads() {
        spinning = false;
        done.countDown();

        if (watchdog != null) {
            watchdog.stop();
        }

        // adLoading has no setter and stays 0, so only these four are reset.
        Fancade.adsIniting = 0;
        Fancade.adjustInited = 0;
        Fancade.playServicesInitializing = 0;
        Fancade.adShowing = 0;
    }

    @Test
    public void aStallSnapshotHoldsWhatTheBuilderAsksFor() throws InterruptedException {
        Fancade.adsIniting = 1;
        Fancade.adjustInited = 2;
        Fancade.playServicesInitializing = 3;
        Fancade.adShowing = 4;

        // With collectAllThreads off, only the main thread and names under worker- are expected,
        // and the exclude prefix removes worker-skip though it also matches the include.
        UiStallWatchdog.StallSnapshot snapshot = stall(new UiStallWatchdog.Builder()
                .collectAllThreads(false)
                .includeThreadNamePrefix("worker-")
                .excludeThreadNamePrefix("worker-skip")
                .topFramesPerThread(0)
                .screenTagProvider(new UiStallWatchdog.Builder.ScreenTagProvider() {
                    @Override
                    public String getCurrentScreenTag() {
                        return "level-3";
                    }
                }));

        // The builder sets no threshold, so 4000 is the default the snapshot reports.
        assertEquals(4000, snapshot.thresholdMs);
        assertTrue(snapshot.javaUsedBytes > 0 && snapshot.javaUsedBytes <= snapshot.javaMaxBytes);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 0L), Arrays.asList(snapshot.adsInitializing,
                snapshot.adjustInitialized, snapshot.playServicesInitializing, snapshot.adShowing,
                snapshot.adLoading));
        assertEquals("level-3", snapshot.screenTag);

        // Only the main thread and the included names; topFramesPerThread(0) still gives a frame.
        assertEquals(new HashSet<>(Arrays.asList(mainName, "worker-spin")), snapshot.threads.keySet());
        assertEquals(1, snapshot.threads.get(mainName).stackTop.size());
        // The pattern accepts any anonymous class index and line number, so the frame need not be
        // pinned to one position in this file.
        String frame = snapshot.threads.get("worker-spin").stackTop.get(0);
        assertTrue(frame, frame.matches("com\\.lorvetra\\.fancade\\.UiStallWatchdogTest\\$\\d+"
                + "\\.run\\(UiStallWatchdogTest\\.java:\\d+\\)"));
    }

    @Test
    public void threadRules() throws InterruptedException {
        // The main thread is kept though an exclude prefix matches it; an exclude prefix skips a
        // thread though collectAllThreads keeps the rest, included or not.
        UiStallWatchdog.StallSnapshot snapshot = stall(new UiStallWatchdog.Builder()
                .includeThreadNamePrefix("worker-")
                .excludeThreadNamePrefix(mainName)
                .excludeThreadNamePrefix("worker-skip"));

        assertTrue(snapshot.threads.keySet().containsAll(
                Arrays.asList(mainName, "worker-spin", "other", "UiStallWatchdog-Monitor")));
        assertFalse(snapshot.threads.containsKey("worker-skip"));
        watchdog.stop();

        // Without collectAllThreads and with no include prefix, all threads are kept.
        snapshot = stall(new UiStallWatchdog.Builder().collectAllThreads(false));

        assertTrue(snapshot.threads.keySet().containsAll(
                Arrays.asList(mainName, "worker-spin", "worker-skip", "other")));
    }

    @Test
    public void aThrowingScreenTagProviderGivesNoTagAndTheStallIsStillReported()
            throws InterruptedException {
        UiStallWatchdog.StallSnapshot snapshot = stall(new UiStallWatchdog.Builder()
                .screenTagProvider(new UiStallWatchdog.Builder.ScreenTagProvider() {
                    @Override
                    public String getCurrentScreenTag() {
                        throw new IllegalStateException("no screen");
                    }
                }));

        // The tag falls back to null instead of the exception ending the report, and the kill
        // still follows.
        assertNull(snapshot.screenTag);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aWatchdogStartedLaterThanBuiltReportsNothing() throws InterruptedException {
        // The main looper's clock moves 5000ms between build and start; the test expects the stall
        // time to count from start, not from build.
        watchdog = new UiStallWatchdog.Builder().pingIntervalMs(50).build(fancade);
        SystemClock.sleep(5000);

        watchdog.start();

        // Then 1000ms of looper clock in 100ms steps, far under the 4000ms threshold, with real
        // sleeps so the monitor runs between them.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        assertNull(fancade.snapshot);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void startRunsOnce() {
        // Two starts give one monitor thread, and a start after stop gives none, so a stopped
        // watchdog is not restarted.
        watchdog = new UiStallWatchdog.Builder().build(fancade);

        watchdog.start();
        watchdog.start();
        assertEquals(1, FancadeTest.monitorThreads().size());

        watchdog.stop();
        watchdog.start();
        assertEquals(0, FancadeTest.monitorThreads().size());
    }

    @Test
    public void theSummaryShowsFiveThreadsWholeMegabytesAndTheScreenWhenSet() {
        Map<String, UiStallWatchdog.ThreadSnapshot> threads = new LinkedHashMap<>();

        // Seven threads in insertion order, two more than the summary lists, hence the …+2 more.
        for (int i = 1; i <= 7; i++) {
            threads.put("thread-" + i, new UiStallWatchdog.ThreadSnapshot(i, "thread-" + i,
                    Thread.State.WAITING, Collections.singletonList("a.B.c(B.java:1)")));
        }

        String summary = summary(threads, null);

        // The limit of -1 keeps trailing empty parts, so the part count minus one is the number of
        // thread names.
        assertEquals(5, summary.split("thread-", -1).length - 1);
        assertTrue(summary, summary.contains("top=a.B.c(B.java:1) …+2 more]"));
        // 1572864 bytes is 1.5 × 1048576, shown as 1MB, so megabytes are cut to whole numbers;
        // 104857600 is exactly 100MB.
        assertTrue(summary, summary.contains("javaUsed=1MB/100MB"));
        assertFalse(summary, summary.contains("screen="));
        assertTrue(summary(threads, "menu").contains(", screen='menu'"));
    }

    private static String summary(Map<String, UiStallWatchdog.ThreadSnapshot> threads,
                                  String screenTag) {
        // Only threshold 4000, used 1572864 and max 104857600 matter to the assertions; the other
        // zeros fill fields the summary test does not check.
        return new UiStallWatchdog.StallSnapshot(0, 4000, 1572864, 104857600, 0, 0, 0, 0, 0, 0,
                threads, screenTag).toString();
    }

    /**
     * Starts a watchdog built by the builder, holds the main thread past its threshold and waits,
     * up to five seconds, for the snapshot handed to analytics.
     */
    private UiStallWatchdog.StallSnapshot stall(UiStallWatchdog.Builder builder)
            throws InterruptedException {
        // Cleared because threadRules calls stall twice with the same fancade.
        fancade.snapshot = null;
        // Sets a 50ms ping interval on every builder passed in, overriding any the caller set.
        watchdog = builder.pingIntervalMs(50).build(fancade);
        watchdog.start();

        // 5000ms of main-thread clock, 1000ms past the 4000ms threshold.
        SystemClock.sleep(5000);

        for (int i = 0; i < 50 && fancade.snapshot == null; i++) {
            Thread.sleep(100);
        }

        return fancade.snapshot;
    }

    private static void startThread(String name, Runnable runnable) {
        Thread t = new Thread(runnable, name);
        // Daemon, so a thread that outlives its test cannot keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }
}
