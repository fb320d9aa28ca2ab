// Stands in for androidx.work.WorkInfo (WorkManager, served only as an AAR): a snapshot of one work
// request's state, as WorkManager.getWorkInfosForUniqueWork answers it.
package androidx.work;

public final class WorkInfo {
    private final State state;
    private final Constraints constraints;

    WorkInfo(State state, Constraints constraints) {
        this.state = state;
        this.constraints = constraints;
    }

    public State getState() {
        return state;
    }

    public Constraints getConstraints() {
        return constraints;
    }

    public enum State {
        /** Waiting to run: queued, or waiting out a retry's backoff. */
        ENQUEUED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        /** Queued behind unfinished work it was appended to. */
        BLOCKED,
        CANCELLED;

        public boolean isFinished() {
            return this == SUCCEEDED || this == FAILED || this == CANCELLED;
        }
    }
}
