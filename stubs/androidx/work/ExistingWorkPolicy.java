// Stands in for androidx.work.ExistingWorkPolicy (WorkManager, served only as an AAR): what
// WorkManager.enqueueUniqueWork does with unfinished work already queued under the same name.
package androidx.work;

public enum ExistingWorkPolicy {
    /** Cancels and drops the unfinished work, then queues the new one. */
    REPLACE,
    /** Queues the new work behind the last one of the name; it runs once that one succeeded. */
    APPEND
}
