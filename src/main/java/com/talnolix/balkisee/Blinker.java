/*
 * Repeats a callback on the main looper: start posts a runnable that reschedules itself, and stop
 * clears the flag and removes any pending post.
 */
package com.talnolix.balkisee;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread from start() until stop(), for example to blink the
 * current time while playback is paused.
 */
final class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Re-posts itself, so ticks continue every interval until stop removes the pending
            // runnable.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Does nothing while already running. */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
