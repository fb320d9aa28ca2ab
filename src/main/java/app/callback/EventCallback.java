package app.callback;

import android.os.Bundle;

/**
 * Receives named events with their parameters.
 */
public interface EventCallback {
    void onEvent(String name, Bundle params);
}
