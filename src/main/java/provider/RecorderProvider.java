package provider;

import android.content.Context;

import audio.Recorder;

/**
 * Makes the Recorder a recording service owns.
 */
public final class RecorderProvider {
    private RecorderProvider() {
    }

    public static Recorder obtain(Context context) {
        return new Recorder(context.getApplicationContext());
    }
}
