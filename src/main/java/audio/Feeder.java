package audio;

/**
 * Hands queued items to the listener on its own thread once the clock comes within lead frames of
 * each item's time.
 */
public class Feeder {

    private final FeederThread feederThread;

    public Feeder(ItemListener sink, PositionClock clock, int rate) {
        this.feederThread = new FeederThread(sink, clock, rate);
    }

    public void enqueue(long frame, Object item) {
        feederThread.enqueue(frame, item);
    }

    public void stop() {
        feederThread.requestStop();
    }

    public void start() {
        feederThread.start();
    }

    public static abstract class PositionClock {

        public abstract long getPosition();

    }

    /**
     * Ring of 10 slots where readIndex == writeIndex means empty; it doubles when a tenth item
     * would fill it. Slots and indexes change under the lock.
     */
    private static class FeederThread extends Thread {

        private final Object lock;
        private long[] times;
        private Object[] items;
        private int readIndex;
        private int writeIndex;
        private volatile boolean stopRequested;
        private final ItemListener sink;
        private final PositionClock clock;
        private final int rate;
        private final int lead;

        FeederThread(ItemListener sink, PositionClock clock, int rate) {
            this.lock = new Object();
            this.times = new long[10];
            this.items = new Object[10];
            this.readIndex = 0;
            this.writeIndex = 0;
            this.stopRequested = false;
            this.sink = sink;
            this.clock = clock;
            this.rate = rate;
            // At 44100 Hz this is 441 frames.
            this.lead = rate / 100; // 10ms of audio
        }

        void enqueue(long time, Object item) {
            synchronized (lock) {
                if ((writeIndex + 1) % times.length == readIndex) {
                    // Full: the pending items move, in order, to the start of a ring twice as long.
                    long[] newTimes = new long[times.length * 2];
                    Object[] newItems = new Object[times.length * 2];
                    for (int i = 0; i < times.length - 1; i++) {
                        newTimes[i] = times[(readIndex + i) % times.length];
                        newItems[i] = items[(readIndex + i) % times.length];
                    }
                    readIndex = 0;
                    writeIndex = times.length - 1;
                    times = newTimes;
                    items = newItems;
                }
                // Slots are filled before the notify so the woken runner sees the new entry.
                times[writeIndex] = time;
                items[writeIndex] = item;
                writeIndex = (writeIndex + 1) % times.length;
                lock.notify();
            }
        }

        void requestStop() {
            stopRequested = true;
            // The interrupt ends any wait so the stop flag is checked at once.
            interrupt();
        }

        @Override
        public void run() {
            while(!stopRequested) {
                if(readIndex == writeIndex) {
                    // If there's nothing in the queue, wait until something is enqueued
                    try {
                        synchronized (lock) {
                            // checked again under the lock, so an item enqueued since is not missed
                            if(readIndex == writeIndex) {
                                lock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        // It's OK to carry on here - we check immediately
                    }
                }
                long position = clock.getPosition();
                // -1 means the clock has no marker yet.
                if(position == -1) {
                    // Time isn't running yet. Unlikely to be 5ms before it does so
                    try {
                        synchronized (lock) {
                            lock.wait(5);
                        }
                    }
                    catch(InterruptedException e) {
                        // It's OK to carry on here - we check immediately
                    }
                }
                else {
                    long time;
                    Object item;
                    synchronized (lock) {
                        time = times[readIndex];
                        // A wait can end by interrupt or timeout with the queue still empty.
                        if(readIndex == writeIndex) {
                            continue;
                        }
                        item = items[readIndex];
                    }
                    if (position > time - lead) {
                        // We've reached or passed the start of the next sound, play it immediately
                        sink.accept(position, item);
                        synchronized (lock) {
                            readIndex = (readIndex + 1) % times.length;
                        }
                    } else {
                        // Some time to wait: capped at 500ms, and only waited for if more than 30ms away
                        double timeMs = Math.min(500, 1000 * ((double)(time - position)) / rate);
                        if (timeMs > 30) {
                            try {
                                synchronized (lock) {
                                    lock.wait((long) timeMs - 10);
                                }
                            }
                            catch(InterruptedException e) {
                                // It's OK to carry on here - we check immediately
                            }
                        }
                    }
                }
            }
        }

    }
    
}
