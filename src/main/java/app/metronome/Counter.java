/*
 * Counts in three nested levels: increment advances subCount, every max subCounts advance count,
 * and every limit counts advance value. With max 2 and limit 3, six increments raise value by one.
 * reset clears the counters but keeps max and limit.
 */
package app.metronome;

class Counter {
    private int max;
    private int limit;
    private int count;
    private int value;
    private int subCount;

    Counter(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public int getCount() {
        return this.count;
    }

    public int getMax() {
        return this.max;
    }

    public void increment() {
        this.subCount += 1;
        if (this.subCount >= this.max)
        {
            this.count += 1;
            this.subCount = 0;
            if (this.count >= this.limit)
            {
                this.count = 0;
                ++this.value;
            }
        }
    }

    public void reset() {
        this.value = 0;
        this.count = 0;
        this.subCount = 0;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setMax(int max) {
        // A new max is taken only on a group boundary, so a group in progress finishes with its
        // old size.
        if (this.subCount != 0)
            return;
        if (this.max != max) {
            this.max = max;
        }
    }

    public int getSubCount() {
        return this.subCount;
    }
}
