// Stands in for the Flutter engine: its registry of an engine's plugins, which attaches them to
// the engine and to the host activity and forwards the activity's callbacks to their listeners.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class FlutterEngineConnectionRegistry implements PluginRegistry, ActivityControlSurface {
    private static final String TAG = "FlutterEngineCxnRegstry";
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private Binding activityBinding;

    FlutterEngineConnectionRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    @Override
    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine.");
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        // Only ActivityAware plugins are handled. Flutter's registry also attaches ServiceAware,
        // BroadcastReceiverAware and ContentProviderAware plugins to their components, which this
        // stub never does.
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    @Override
    public void attachToActivity(Activity activity, Lifecycle lifecycle) {
        if (activityBinding != null) {
            detachFromActivity();
        }
        activityBinding = new Binding(activity, lifecycle);
        for (var plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    @Override
    public void detachFromActivity() {
        // Flutter logs an error and notifies no plugin when no activity is attached. This stub
        // calls onDetachedFromActivity on each ActivityAware plugin even then.
        for (var plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (activityBinding != null) {
            for (var listener : new ArrayList<>(activityBinding.newIntentListeners)) {
                listener.onNewIntent(intent);
            }
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        var handled = false;
        if (activityBinding != null) {
            for (var listener : new ArrayList<>(activityBinding.permissionsResultListeners)) {
                handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
            }
        }
        return handled;
    }

    void destroy() {
        if (activityBinding != null) {
            detachFromActivity();
        }
        for (var plugin : plugins.values()) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    private static final class Binding implements ActivityPluginBinding {
        private final Activity activity;
        private final Lifecycle lifecycle;
        private final Set<RequestPermissionsResultListener> permissionsResultListeners = new HashSet<>();
        private final Set<NewIntentListener> newIntentListeners = new HashSet<>();

        Binding(Activity activity, Lifecycle lifecycle) {
            this.activity = activity;
            this.lifecycle = lifecycle;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public Object getLifecycle() {
            // Returns the Lifecycle itself, where Flutter's binding returns a
            // HiddenLifecycleReference wrapping it.
            return lifecycle;
        }

        @Override
        public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionsResultListeners.add(listener);
        }

        @Override
        public void addOnNewIntentListener(NewIntentListener listener) {
            newIntentListeners.add(listener);
        }
    }
}
