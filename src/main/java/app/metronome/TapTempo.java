/*
 * Turns a sequence of taps into a tempo. tap decides whether a tap continues the current run,
 * restarts it from the previous tap, or starts a new run, and updateTempo reports the tempo and a
 * smoothed interval to the listener. Each tap also schedules the injected Timer, whose callback
 * forwards to the listener's onTick. The run state lives in runStartNanos, lastTapNanos and
 * tapCount, and every listener call checks for null.
 */
package app.metronome;

public class TapTempo {
    private static final double MIN_VARIATION_NS = 140000000.0d;
    private static final double TOLERANCE_SCALE = 0.9d;
    private static final double TEMPO_TIMEOUT_NS = 5.0E9d;
    private final TapListener listener;
    private final Timer timer;
    private final TimeSmoother smoother = new TimeSmoother(MIN_VARIATION_NS, TOLERANCE_SCALE);
    private final TimerCallback tick = new TimerCallback() {
        @Override
        public void onTick() {
            TapTempo.this.notifyTick();
        }
    };
    private long runStartNanos = -1;
    private int tapCount = 0;
    private long lastTapNanos = -1;

    public abstract static class Timer {
        public abstract void schedule(long delayMs, TimerCallback callback);

        public abstract void start();

        public abstract boolean isRunning();
    }

    public TapTempo(Timer timer, TapListener listener) {
        this.timer = timer;
        this.listener = listener;
    }

    public void start() {
        this.timer.start();
    }

    public void tap() {
        long now = System.nanoTime();
        if (this.tapCount > 0) {
            // runStartNanos holds the time of the run's first tap, so this is the mean gap.
            // For example, a first tap at 0 and a third tap at 1.0e9 with tapCount 2 give 0.5e9
            // ns.
            long avgIntervalNanos = (now - this.runStartNanos) / this.tapCount;
            long sinceLastTapNanos = now - this.lastTapNanos;
            // A tap within 140 ms of the mean gap, and within 5 s of the last tap, continues the
            // run.
            if (sinceLastTapNanos < TEMPO_TIMEOUT_NS && Math.abs(sinceLastTapNanos - avgIntervalNanos) < MIN_VARIATION_NS) {
                updateTempo(now, avgIntervalNanos);
                return;
            } else if (this.tapCount == 2 && now - this.lastTapNanos < TEMPO_TIMEOUT_NS) {
                this.runStartNanos = this.lastTapNanos;
                this.smoother.reset(this.lastTapNanos);
                this.tapCount = 1;
                updateTempo(now, sinceLastTapNanos);
                return;
            }
        }
        // A first tap, a gap of 5 s or more, or a mismatch after three or more taps starts a fresh
        // run and schedules the timer 2 s ahead.
        this.tapCount = 1;
        this.lastTapNanos = now;
        this.runStartNanos = now;
        this.smoother.reset(this.lastTapNanos);
        this.timer.schedule(2000, this.tick);
        if (this.listener != null) {
            this.listener.onReset();
        }
    }

    private void updateTempo(long now, long interval) {
        this.tapCount++;
        this.lastTapNanos = now;
        long smoothed = this.smoother.smooth(now, interval);
        // The interval is in nanoseconds, so timeout is in milliseconds. The tick is scheduled one
        // interval plus up to 500 ms ahead: a 500 ms gap gives 1000 ms and a 1200 ms gap gives
        // 1700 ms.
        double timeout = 1.0d * interval * 1.0E-6d;
        this.timer.schedule((long) (Math.min(timeout, 500.0d) + timeout), this.tick);
        // 60e9 ns per minute divided by the interval gives beats per minute, so 500,000,000 ns
        // gives 120.
        int tempo = (int) (6.0E10d / interval);
        if (this.listener != null && (tempo > 0 || this.tapCount >= 3)) {
            this.listener.onTempo(tempo, smoothed, this.tapCount);
            this.listener.onReset();
        }
    }

    void notifyTick() {
        if (this.listener != null) {
            this.listener.onTick();
        }
    }

    public boolean isRunning() {
        return this.timer.isRunning();
    }

    public interface TapListener {
        void onTick();

        void onTempo(int tempo, long smoothed, int tapCount);

        void onReset();
    }

    public abstract static class TimerCallback {
        public abstract void onTick();
    }
}
