package com.mivorio.dev341420.app706021;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread, from start() until stop().
 */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Runs the task now and every 500 ms after; a running blinker starts over. */
    public void start() {
        stop();
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
