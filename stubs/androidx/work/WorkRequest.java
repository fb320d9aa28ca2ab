// Stands in for androidx.work.WorkRequest (WorkManager, served only as an AAR): a worker class with
// its input, constraints, tags and initial delay, as its Builder sets them.
package androidx.work;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class WorkRequest {
    final Class<? extends ListenableWorker> workerClass;
    final Constraints constraints;
    final Set<String> tags;
    final long initialDelayMillis;
    final Data inputData;

    WorkRequest(Builder<?, ?> builder) {
        workerClass = builder.workerClass;
        constraints = builder.constraints;
        tags = new HashSet<>(builder.tags);
        initialDelayMillis = builder.initialDelayMillis;
        inputData = builder.inputData;
    }

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> workerClass;
        Constraints constraints = Constraints.NONE;
        final Set<String> tags = new HashSet<>();
        long initialDelayMillis;
        Data inputData = new Data.Builder().build();

        /**
         * Unlike WorkManager, whose Builder constructor also adds the worker class's name as a
         * tag, this stub's Builder starts with no tags.
         */
        Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public final B setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return getThis();
        }

        public final B addTag(String tag) {
            tags.add(tag);
            return getThis();
        }

        public B setInitialDelay(long duration, TimeUnit timeUnit) {
            initialDelayMillis = timeUnit.toMillis(duration);
            return getThis();
        }

        public final B setInputData(Data inputData) {
            this.inputData = inputData;
            return getThis();
        }

        public final W build() {
            return buildInternal();
        }

        abstract B getThis();

        abstract W buildInternal();
    }
}
