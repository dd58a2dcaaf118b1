/*
 * Calls a toggle on the main thread now and every 500 ms after, until stop removes the
 * self-reposting tick from the handler.
 */
package com.vallalor.nfsongs2020;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every half second on the main thread between start and stop.
 */
final class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    void start() {
        // Dropping a pending tick first keeps one chain running, so a second start does not double
        // the blink rate.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
