// Stand-in for androidx.lifecycle.AndroidViewModel (lifecycle-viewmodel, served only as an AAR).
package androidx.lifecycle;

import android.app.Application;

/**
 * A ViewModel that knows its Application.
 */
public class AndroidViewModel extends ViewModel {
    private final Application application;

    public AndroidViewModel(Application application) {
        this.application = application;
    }

    @SuppressWarnings("unchecked")
    public <T extends Application> T getApplication() {
        return (T) application;
    }
}
