/*
 * Runs a Runnable over and over on the main looper's Handler. The wrapper posts itself again after
 * each run, so the repeats go on until stop() takes the pending post out of the queue.
 */
package com.mivorio.dev746621.app1058929;

import android.os.Handler;
import android.os.Looper;

// Runs a Runnable on the main thread every half second, from start() until stop().
final class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkHelper(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removing first stops a second start() from queuing a second chain of ticks running at
        // the same time.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
