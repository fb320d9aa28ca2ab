// Stands in for the Flutter engine: io.flutter.embedding.engine.loader.FlutterLoader. The app
// bundle (the Flutter assets) is the "flutter_assets" folder of the app's assets.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
