// Stands in for androidx.work.WorkInfo (WorkManager, served only as an AAR): a snapshot of one work
// request's state, as WorkManager.getWorkInfosForUniqueWork answers it.
package androidx.work;

import java.util.Set;
import java.util.UUID;

public final class WorkInfo {
    private final UUID id;
    private final State state;
    private final Set<String> tags;
    private final Constraints constraints;

    WorkInfo(UUID id, State state, Set<String> tags, Constraints constraints) {
        this.id = id;
        this.state = state;
        this.tags = tags;
        this.constraints = constraints;
    }

    public UUID getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    public Set<String> getTags() {
        return tags;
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
