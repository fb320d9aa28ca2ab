/*
 * Runs scheduled tasks after a delay on an Android Handler, keeping at most one pending run per
 * task.
 */
package app.metronome3;

import app.sound.SoundPlayer;

import android.os.Handler;

public class HandlerScheduler implements SoundPlayer.Scheduler {
    private Handler handler;

    public HandlerScheduler() {
        // The no-argument Handler binds to the looper of the thread that constructs this
        // scheduler.
        handler = new Handler();
    }

    // Replaces any pending run of the same task.
    @Override
    public void schedule(final Runnable runnable, final long delayMs) {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delayMs);
    }
}
