/*
 * Repeats a task on the main thread: the wrapper runs the task and then reposts itself with the
 * current intervalMillis, as long as running is still set.
 */
package com.pelvitix.mclan.elyna.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis while running. Start it by posting runnable
 * to handler and setting running; stop it by removing runnable and clearing running.
 */
public class PeriodicTask {

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Runs the task, then posts itself again after intervalMillis while running. */
    public final Runnable runnable;
    /**
     * Read at each repost, so a changed interval applies from the next delay.
     */
    public long intervalMillis = 500L;
    public volatile boolean running;

    public PeriodicTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    task.run();
                }
                // Checked after the task has run, so a task that clears running ends the loop
                // without needing removeCallbacks.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
