// Stands in for androidx.work.NetworkType (WorkManager, served only as an AAR): the network kinds a
// work request can require.
package androidx.work;

public enum NetworkType {
    NOT_REQUIRED,
    CONNECTED,
    UNMETERED
}
