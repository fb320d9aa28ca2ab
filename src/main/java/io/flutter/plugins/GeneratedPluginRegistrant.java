package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with each FlutterEngine, which finds this class by reflection.
 * (The Flutter tool normally generates it.)
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.callelia.backend.CalleliaBackendPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin com.callelia.backend.CalleliaBackendPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new app.metronome3.ContentUriPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin app.metronome3.ContentUriPlugin", e);
        }
    }
}
