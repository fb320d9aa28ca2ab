// Stands in for the Flutter engine: io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter.
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterLifecycleAdapter {
    public static Lifecycle getActivityLifecycle(ActivityPluginBinding activityPluginBinding) {
        // Casts straight to Lifecycle, while Flutter first unwraps a HiddenLifecycleReference.
        return (Lifecycle) activityPluginBinding.getLifecycle();
    }
}
