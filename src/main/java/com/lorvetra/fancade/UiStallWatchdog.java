/*
 * Detects main-thread stalls by pairing a heartbeat runnable on the main looper with a daemon
 * monitor thread; both share the lastHeartbeatAt timestamp and wake every pingIntervalMs. When the
 * stamp is older than thresholdMs, the monitor captures a StallSnapshot (heap figures, Fancade
 * flags, filtered thread stacks, optional screen tag), passes it to analytics if enabled, and
 * kills the process. Instances come only from Builder. start() runs once per instance, so calling
 * it again, even after stop(), returns at once.
 */
package com.lorvetra.fancade;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class UiStallWatchdog {

    private final Fancade fancade;
    private final long thresholdMs;
    /**
     * Used both as the heartbeat repost delay and as the monitor's sleep, so a stall is noticed
     * between thresholdMs and thresholdMs plus one interval after the last heartbeat.
     */
    private final long pingIntervalMs;
    private final boolean collectAllThreads;
    private final int topFramesPerThread;
    private final Set<String> includePrefixes;
    private final Set<String> excludePrefixes;
    private final Builder.ScreenTagProvider screenTagProvider;

    /**
     * Bound to the main looper so the heartbeat only runs when the UI thread is free to process
     * messages.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Starts at construction time, not zero, and start() stamps it again. Until the heartbeat
     * posted by start() first runs, checks compare against the start, so a gap between build and
     * start reports no stall.
     */
    private final AtomicLong lastHeartbeatAt
            = new AtomicLong(SystemClock.uptimeMillis());

    /**
     * Loop condition of the monitor thread, cleared by stop().
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * One-shot guard: never reset, so start() never restarts a stopped watchdog.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    private Thread monitorThread;

    private UiStallWatchdog(
            Fancade fancade,
            long thresholdMs,
            long pingIntervalMs,
            int topFramesPerThread,
            boolean collectAllThreads,
            Set<String> includePrefixes,
            Set<String> excludePrefixes,
            Builder.ScreenTagProvider screenTagProvider
    ) {
        this.fancade = fancade;
        this.thresholdMs = thresholdMs;
        this.pingIntervalMs = pingIntervalMs;
        this.topFramesPerThread = topFramesPerThread;
        this.collectAllThreads = collectAllThreads;
        // Copies the builder's sets so prefixes added to the builder later do not change this
        // watchdog.
        this.includePrefixes = new HashSet<>(includePrefixes);
        this.excludePrefixes = new HashSet<>(excludePrefixes);
        this.screenTagProvider = screenTagProvider;
    }

    public void start() {
        // compareAndSet lets only one of several concurrent callers go on to post the heartbeat
        // and spawn the monitor.
        if (!started.compareAndSet(false, true)) {
            return;
        }

        running.set(true);
        lastHeartbeatAt.set(SystemClock.uptimeMillis());

        main.post(heartbeatRunnable);

        monitorThread = new Thread(monitorLoop, "UiStallWatchdog-Monitor");
        // Daemon, so the monitor alone does not keep the process alive.
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    public void stop() {
        // Clearing running first makes the monitor exit after its current sleep, but only once
        // that sleep ends.
        running.set(false);
        main.removeCallbacks(heartbeatRunnable);

        Thread t = monitorThread;

        if (t != null) {
            try {
                // Waits at most 1500 ms; with a ping interval longer than that, stop() can return
                // while the monitor is still sleeping. An interrupt here is swallowed.
                t.join(1500);
            } catch (InterruptedException ignored) {}
        }
    }

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            lastHeartbeatAt.set(SystemClock.uptimeMillis());
            // Reposts itself; while the main thread is blocked this runnable cannot run, so the
            // stamp ages and the monitor sees the gap.
            main.postDelayed(this, pingIntervalMs);
        }
    };

    private final Runnable monitorLoop = new Runnable() {
        @Override
        public void run() {
            while (running.get()) {
                long now = SystemClock.uptimeMillis();

                // Strictly greater: with threshold 4000 and a stamp at 10000, now=14000 passes and
                // now=14001 reports.
                if (now - lastHeartbeatAt.get() > thresholdMs) {

                    reportStall(now);
                }

                try {
                    // Interruption is swallowed; the loop simply re-checks running.
                    Thread.sleep(pingIntervalMs);
                } catch (InterruptedException ignored) {}
            }
        }
    };

    private void reportStall(long now) {
        Log.v("Fancade", "Stall detected, closing...");
        // The snapshot is taken and sent before the kill, on the monitor thread, so the analytics
        // call must finish synchronously to be delivered.
        StallSnapshot snapshot = captureSnapshot(now);

        if (fancade.analytics_enabled)
            fancade.analytics_ui_stall_kill(snapshot);

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private StallSnapshot captureSnapshot(long detectedAt) {

        Runtime rt = Runtime.getRuntime();
        long javaTotal = rt.totalMemory();
        long javaFree = rt.freeMemory();
        // Used heap is allocated minus free within the current Java heap, not within javaMax.
        long javaUsed = javaTotal - javaFree;
        long javaMax = rt.maxMemory();

        // Holds -1 when the native heap size cannot be read.
        long nativeUsed = safeGetNativeHeapAllocatedSize();

        Map<String, ThreadSnapshot> threads = new HashMap<>();
        Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();

        // Compared by identity so the main thread is recognised whatever its name, and
        // shouldSkipThread always keeps it.
        Thread main = Looper.getMainLooper().getThread();

        for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {

            Thread t = e.getKey();

            String name = t.getName();
            boolean isMain = (t == main);

            if (!shouldSkipThread(name, isMain)) {

                List<String> top = toTopFrames(e.getValue(), topFramesPerThread);

                // Keyed by thread name, so threads sharing a name overwrite each other and only
                // one survives.
                threads.put(name, new ThreadSnapshot(
                        t.getId(),
                        name,
                        t.getState(),
                        top
                ));
            }
        }

        // The provider runs on the monitor thread, not the UI thread; any throw yields a null tag.
        String screenTag = screenTagProvider != null ? safeScreenTag() : null;

        return new StallSnapshot(
                detectedAt,
                thresholdMs,
                javaUsed,
                javaMax,
                nativeUsed,
                Fancade.adsIniting,
                Fancade.adjustInited,
                Fancade.playServicesInitializing,
                Fancade.adShowing,
                Fancade.adLoading(),
                Collections.unmodifiableMap(threads),
                screenTag
        );
    }

    /**
     * Order matters: main is always kept, an exclude prefix beats everything, then
     * collectAllThreads or an empty include set keeps the rest. Example with collectAll false,
     * include {"GL"}, exclude {"GLThread-bg"}: "GLThread-bg1" skipped, "GLThread 5" kept, "pool-1"
     * skipped.
     */
    private boolean shouldSkipThread(String name, boolean isMain) {
        if (isMain) {
            return false;
        }

        for (String p : excludePrefixes) {
            if (name.startsWith(p)) {
                return true;
            }
        }

        if (collectAllThreads) {
            return false;
        }

        if (includePrefixes.isEmpty()) {
            return false;
        }

        for (String p : includePrefixes) {
            if (name.startsWith(p)) {
                return false;
            }
        }

        return true;
    }

    private static List<String> toTopFrames(
            StackTraceElement[] stack,
            int topFrames
    ) {
        // At least one frame is asked for but never more than exist: topFrames 0 gives 1,
        // topFrames 40 on a 3-frame stack gives 3, an empty stack gives 0.
        int limit = Math.min(stack.length, Math.max(1, topFrames));
        List<String> out = new ArrayList<>(limit);

        for (int i = 0; i < limit; i++) {
            out.add(formatFrame(stack[i]));
        }

        return out;
    }

    private static String formatFrame(StackTraceElement f) {
        String file = f.getFileName();
        int line = f.getLineNumber();

        // Produces e.g. "com.x.Foo.bar(Foo.java:12)"; a negative line number, which marks an
        // unknown or native line, is dropped, giving "com.x.Foo.bar(Foo.java)".
        return f.getClassName() + "."
                + f.getMethodName()
                + "("
                + (file != null ? file : "Unknown")
                + (line >= 0 ? ":" + line : "")
                + ")";
    }

    private static long safeGetNativeHeapAllocatedSize() {

        try {
            // Any Throwable, not just exceptions, is turned into -1 so snapshot capture cannot
            // fail here.
            return Debug.getNativeHeapAllocatedSize();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private String safeScreenTag() {
        try {
            return screenTagProvider.getCurrentScreenTag();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Immutable record handed to analytics; the Fancade flag values are copied in as longs at
     * capture time.
     */
    public static final class StallSnapshot {

        public final long detectedUptimeMs;
        public final long thresholdMs;

        public final long javaUsedBytes;
        public final long javaMaxBytes;
        public final long nativeUsedBytes;

        public final long adsInitializing;
        public final long adjustInitialized;
        public final long playServicesInitializing;
        public final long adShowing;
        public final long adLoading;

        public final Map<String, ThreadSnapshot> threads;

        public final String screenTag;

        StallSnapshot(
                long detectedUptimeMs,
                long thresholdMs,
                long javaUsedBytes,
                long javaMaxBytes,
                long nativeUsedBytes,
                long adsInitializing,
                long adjustInitialized,
                long playServicesInitializing,
                long adShowing,
                long adLoading,
                Map<String, ThreadSnapshot> threads,
                String screenTag) {

            this.detectedUptimeMs = detectedUptimeMs;
            this.thresholdMs = thresholdMs;
            this.javaUsedBytes = javaUsedBytes;
            this.javaMaxBytes = javaMaxBytes;
            this.nativeUsedBytes = nativeUsedBytes;
            this.adsInitializing = adsInitializing;
            this.adjustInitialized = adjustInitialized;
            this.playServicesInitializing = playServicesInitializing;
            this.adShowing = adShowing;
            this.adLoading = adLoading;
            this.threads = threads;
            this.screenTag = screenTag;
        }

        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder("UiStallWatchdog.StallSnapshot{");
            // Integer division truncates: 1.5 MB prints as 1MB, and a nativeUsed of -1 prints as
            // 0MB.
            ret.append("detectedUptimeMs=").append(detectedUptimeMs)
                    .append(", thresholdMs=").append(thresholdMs).append("ms")
                    .append(", javaUsed=").append(javaUsedBytes / 1048576).append("MB/")
                    .append(javaMaxBytes / 1048576).append("MB")
                    .append(", nativeUsed=").append(nativeUsedBytes / 1048576).append("MB");

            if (screenTag != null) {
                ret.append(", screen='").append(screenTag).append("'");
            }

            ret.append(", threads=[");

            int count = 0;
            int shown = 0;

            // Iteration follows the map's order, so which threads appear first is not defined.
            for (Map.Entry<String, ThreadSnapshot> e : threads.entrySet()) {

                if (count++ > 0) {
                    ret.append(", ");
                }

                ret.append(e.getKey());

                ThreadSnapshot t = e.getValue();

                if (!t.stackTop.isEmpty()) {
                    ret.append(" top=").append(t.stackTop.get(0));
                }

                shown++;

                // With 8 threads, after the fifth entry " …+3 more" is appended and the loop
                // stops; with exactly 5 no suffix appears.
                if (shown >= 5 && shown < threads.size()) {
                    ret.append(" …+" + (threads.size() - shown) + " more");
                    break;
                }
            }

            ret.append("]}");
            return ret.toString();
        }
    }

    /**
     * Per-thread record whose stackTop is innermost-first, at most topFramesPerThread entries.
     */
    public static final class ThreadSnapshot {

        public final long id;
        public final String name;
        public final Thread.State state;
        public final List<String> stackTop;

        ThreadSnapshot(
                long id,
                String name,
                Thread.State state,
                List<String> stackTop) {

            this.id = id;
            this.name = name;
            this.state = state;
            this.stackTop = stackTop;
        }
    }

    public static final class Builder {

        /**
         * Defaults: stall after 4000 ms, check every 500 ms, 40 frames per thread, all
         * non-excluded threads.
         */
        private long thresholdMs = 4000;
        private long pingIntervalMs = 500;
        private int topFramesPerThread = 40;
        private boolean collectAllThreads = true;

        private final Set<String> includeThreadNamePrefixes = new HashSet<>();
        private final Set<String> excludeThreadNamePrefixes = new HashSet<>();

        private ScreenTagProvider screenTagProvider = null;

        public Builder thresholdMs(
                long thresholdMs) {

            this.thresholdMs = thresholdMs;
            return this;
        }

        public Builder pingIntervalMs(
                long pingIntervalMs) {

            this.pingIntervalMs = pingIntervalMs;
            return this;
        }

        public Builder topFramesPerThread(
                int topFramesPerThread) {

            this.topFramesPerThread = topFramesPerThread;
            return this;
        }

        public Builder collectAllThreads(
                boolean collectAllThreads) {

            this.collectAllThreads = collectAllThreads;
            return this;
        }

        public Builder includeThreadNamePrefix(
                String prefix) {

            includeThreadNamePrefixes.add(prefix);
            return this;
        }

        public Builder excludeThreadNamePrefix(
                String prefix) {

            excludeThreadNamePrefixes.add(prefix);
            return this;
        }

        public Builder screenTagProvider(
                ScreenTagProvider provider) {

            this.screenTagProvider = provider;
            return this;
        }

        /**
         * The builder's prefix sets are copied by the constructor, so the builder can be reused
         * for further watchdogs.
         */
        public UiStallWatchdog build(
                Fancade fancade) {

            return new UiStallWatchdog(
                    fancade,
                    thresholdMs,
                    pingIntervalMs,
                    topFramesPerThread,
                    collectAllThreads,
                    includeThreadNamePrefixes,
                    excludeThreadNamePrefixes,
                    screenTagProvider
            );
        }

        /**
         * Called from the monitor thread during a stall, so it must not need the blocked UI
         * thread.
         */
        public interface ScreenTagProvider {
            String getCurrentScreenTag();
        }
    }
}
