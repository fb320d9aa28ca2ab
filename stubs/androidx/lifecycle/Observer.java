// Stand-in for androidx.lifecycle.Observer (lifecycle-livedata-core, served only as an AAR).
package androidx.lifecycle;

/**
 * Receives the values of a LiveData.
 */
public interface Observer<T> {
    void onChanged(T value);
}
