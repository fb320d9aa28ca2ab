package util;

import java.util.Arrays;

/**
 * A first-in first-out queue of longs that grows as needed.
 */
public class LongQueue {
    private long[] values;
    private int head;
    private int size;

    public LongQueue(int capacity) {
        values = new long[Math.max(1, capacity)];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public long peek() {
        return values[head];
    }

    public void remove() {
        head = (head + 1) % values.length;
        --size;
    }

    public void add(long value) {
        if (size == values.length) {
            long[] grown = Arrays.copyOf(values, values.length * 2);
            // the wrapped part moves up behind the old end
            System.arraycopy(values, 0, grown, values.length, head);
            values = grown;
        }
        values[(head + size) % values.length] = value;
        ++size;
    }
}
