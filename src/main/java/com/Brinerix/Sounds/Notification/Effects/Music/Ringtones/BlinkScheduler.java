/*
 * Repeats a task every 500 ms on the looper of the thread that built it. The runnable runs the
 * task and posts itself again only while scheduled is true. reset removes any pending post and
 * clears the flag, so nothing runs after it.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/**
 * Runs a task every interval while scheduled. The screen posts runnable once and sets scheduled;
 * the runnable posts itself again until reset clears the flag.
 */
public class BlinkScheduler {
    final Handler handler = new Handler();
    final int interval = 500;
    boolean scheduled;
    final Runnable runnable;

    public BlinkScheduler(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (scheduled) {
                    task.run();
                    // Reposting this same instance is what lets reset's removeCallbacks(runnable)
                    // find and drop the pending post.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void reset() {
        handler.removeCallbacks(runnable);
        scheduled = false;
    }
}
