// Stand-in for androidx.lifecycle.ViewModel (lifecycle-viewmodel, served only as an AAR).
package androidx.lifecycle;

/**
 * A model that outlives its screen; onCleared is where it lets go of what it holds.
 */
public abstract class ViewModel {
    protected void onCleared() {
    }
}
