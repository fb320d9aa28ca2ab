/*
 * Offers one static factory that wraps any given Executor in a SerialExecutor.
 */
package app.concurrent;

import java.util.concurrent.Executor;

public abstract class SerialExecutors {

    public static Executor serialize(Executor executor) {
        return new SerialExecutor(executor);
    }
}
