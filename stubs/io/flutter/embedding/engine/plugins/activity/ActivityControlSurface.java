// Stands in for the Flutter engine: io.flutter.embedding.engine.plugins.activity.ActivityControlSurface,
// through which the host activity attaches an engine's plugins and forwards its callbacks.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

public interface ActivityControlSurface {
    void attachToActivity(Activity activity, Lifecycle lifecycle);

    void detachFromActivity();

    void onNewIntent(Intent intent);

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
