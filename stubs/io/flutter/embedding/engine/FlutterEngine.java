// Stands in for the Flutter engine: io.flutter.embedding.engine.FlutterEngine. It runs no Dart. On
// construction it registers the app's plugins through io.flutter.plugins.GeneratedPluginRegistrant,
// found by reflection as Flutter does, and attaches them to itself.
package io.flutter.embedding.engine;

import android.content.Context;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterEngine {
    private static final String TAG = "FlutterEngine";
    private static final List<FlutterEngine> createdEngines = new CopyOnWriteArrayList<>();
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterEngineConnectionRegistry pluginRegistry;

    public FlutterEngine(Context context) {
        FlutterPlugin.FlutterAssets flutterAssets =
                name -> FlutterInjector.instance().flutterLoader().findAppBundlePath() + "/" + name;
        pluginRegistry = new FlutterEngineConnectionRegistry(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor, flutterAssets));
        createdEngines.add(this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, this);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Tried to automatically register plugins with FlutterEngine (" + this
                    + ") but could not find or invoke the GeneratedPluginRegistrant.", e);
        }
    }

    /**
     * Stand-in only: every engine made in this process, oldest first, so that tests reach engines
     * the app makes itself (such as FlutterFcmHelper's background engine).
     */
    public static List<FlutterEngine> createdEngines() {
        return createdEngines;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return pluginRegistry;
    }

    /**
     * Detaches the plugins from the activity and from this engine.
     */
    public void destroy() {
        pluginRegistry.destroy();
    }
}
