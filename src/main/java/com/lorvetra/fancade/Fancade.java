package com.lorvetra.fancade;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's main activity. It starts a UiStallWatchdog when created and stops it when destroyed,
 * names the current screen for its snapshots, and holds the states that the snapshots read.
 */
public class Fancade extends Activity implements UiStallWatchdog.Builder.ScreenTagProvider {

    /**
     * States of the ad, Adjust and Play services code, read by UiStallWatchdog's snapshot. That
     * code, which sets them, is not part of this project.
     */
    public static long adsIniting = 0;
    public static long adjustInited = 0;
    public static long playServicesInitializing = 0;
    public static long adShowing = 0;
    private static long adLoading = 0;

    public boolean analytics_enabled = true;

    private UiStallWatchdog uiStallWatchdog;

    public static long adLoading() {
        return adLoading;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiStallWatchdog = new UiStallWatchdog.Builder()
                .screenTagProvider(this)
                .build(this);
        uiStallWatchdog.start();
    }

    @Override
    protected void onDestroy() {
        uiStallWatchdog.stop();

        super.onDestroy();
    }

    @Override
    public String getCurrentScreenTag() {
        CharSequence title = getTitle();
        return title != null ? title.toString() : null;
    }

    public void analytics_ui_stall_kill(UiStallWatchdog.StallSnapshot snapshot) {
        // The Android log stands in for the analytics service, which is not part of this project.
        Log.v("Fancade", "ui_stall_kill: " + snapshot
                + " adsInitializing=" + snapshot.adsInitializing
                + " adjustInitialized=" + snapshot.adjustInitialized
                + " playServicesInitializing=" + snapshot.playServicesInitializing
                + " adShowing=" + snapshot.adShowing
                + " adLoading=" + snapshot.adLoading);
    }
}
