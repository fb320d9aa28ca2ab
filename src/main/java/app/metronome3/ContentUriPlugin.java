/*
 * Reads text from content URIs delivered by the launching intent or later intents and hands that
 * text to a MetronomePlugin. The plugin is created when the engine attaches, before any activity
 * exists. The activity arrives later through the attach and reattach callbacks, and each change is
 * passed on to the plugin. The activity field is also needed by readUri, which uses its content
 * resolver to open the stream. The whole body is read into memory and decoded as UTF-8 before
 * delivery.
 */
package app.metronome3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentUriPlugin implements FlutterPlugin, ActivityAware, PluginRegistry.NewIntentListener {
    private Activity activity;
    private MetronomePlugin plugin;

    /**
     * Returns true only when the URI has the content scheme and its text could be read; otherwise
     * it returns false and nothing is delivered.
     */
    private boolean handleIntent(final Intent intent) {
        final Uri uri = intent.getData();
        if (uri != null && "content".equals(uri.getScheme())) {
            final String content = this.readUri(uri);
            if (content != null) {
                plugin.deliverImportUri(content);
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes only after every byte is collected, so a multi-byte UTF-8 character split across two
     * 1024-byte chunks still decodes intact; a 2500-byte body is read as 1024, 1024 and 452 bytes,
     * then -1 ends the loop.
     */
    private String readStream(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int read = 0;
        while (read != -1) {
            read = inputStream.read(buffer);
            if (read > 0) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
        }
        return byteArrayOutputStream.toString("UTF-8");
    }

    /**
     * Returns null when the resolver gives no stream or reading throws. The stream is closed
     * either way.
     */
    private String readUri(final Uri uri) {
        try (final InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                return this.readStream(inputStream);
            }
            return null;
        }
        catch (IOException ex) {
            return null;
        }
    }

    @Override
    public void onAttachedToActivity(final ActivityPluginBinding binding) {
        binding.addOnNewIntentListener(this);
        // The activity is stored before the launch intent is read because readUri needs its
        // content resolver; this runs on each full attach.
        this.handleIntent((this.activity = binding.getActivity()).getIntent());
        if (plugin != null) {
            plugin.setActivity(this.activity);
        }
    }

    @Override
    public void onAttachedToEngine(final FlutterPlugin.FlutterPluginBinding binding) {
        try {
            (plugin = new MetronomePlugin(binding)).setActivity(activity);
        }
        catch (IOException cause) {
            throw new RuntimeException(cause);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
        if (plugin != null) {
            plugin.setActivity(null);
        }
    }

    /**
     * Only this class's reference is cleared, so the plugin keeps its previous activity until a
     * reattach supplies the new one.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onDetachedFromEngine(final FlutterPlugin.FlutterPluginBinding binding) {
    }

    @Override
    public boolean onNewIntent(final Intent intent) {
        // A false result leaves the intent for other listeners.
        return intent != null && this.handleIntent(intent);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(final ActivityPluginBinding binding) {
        // Unlike a full attach, the current intent is not read again here.
        binding.addOnNewIntentListener(this);
        this.activity = binding.getActivity();
        if (plugin != null) {
            plugin.setActivity(this.activity);
        }
    }
}
