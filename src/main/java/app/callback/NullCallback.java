package app.callback;

import android.os.Bundle;

import app.core.Component;

public class NullCallback implements EventCallback {
    /**
     * The component argument is ignored.
     */
    public NullCallback(Component component) {
    }

    // Not supported: always fails with a NullPointerException.
    @Override
    public void onEvent(String name, Bundle params) {
        throw null;
    }
}
