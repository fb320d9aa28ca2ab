// Stands in for the Flutter engine: io.flutter.embedding.engine.plugins.PluginRegistry, through
// which GeneratedPluginRegistrant adds the plugins to an engine.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
