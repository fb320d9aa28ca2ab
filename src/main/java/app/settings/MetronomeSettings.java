package app.settings;

import android.os.Handler;
import android.os.Looper;
import app.metronome.AudioPlaybackSession;
import app.metronome.BeatClock;
import app.metronome.ListenerHub;
import app.metronome.MetronomeEngine;
import app.metronome.PlaybackSession;
import app.metronome.TapTempo;
import app.sound.PlaybackConfig;
import app.sound.SoundKit;
import audio.AudioTrackSink;
import audio.BufferedAudioSink;
import audio.ItemListener;

/**
 * The engine as the app runs it: playback through an AudioTrack and tap timing on the main
 * thread. Starts at 120 BPM in 4/4, at full volume.
 */
public class MetronomeSettings extends MetronomeEngine implements AudioPlaybackSession.EngineSource {
    private final Handler handler;
    private final SoundKit kit;

    public MetronomeSettings(SoundKit kit, PlaybackConfig config, int instrumentIndex) {
        this(kit, config, instrumentIndex, new Handler(Looper.getMainLooper()));
    }

    private MetronomeSettings(SoundKit kit, PlaybackConfig config, int instrumentIndex, Handler handler) {
        super(kit, config, 300, 120, 1, 100, 4, 1, instrumentIndex, new HandlerTimer(handler));
        this.handler = handler;
        this.kit = kit;
    }

    @Override
    protected PlaybackSession createSession(BeatClock clock, SoundKit kit, ListenerHub beatListeners, boolean countIn) {
        return new AudioPlaybackSession(clock, kit, beatListeners, this, getPosition(), countIn);
    }

    @Override
    public BufferedAudioSink createSink(ItemListener listener) {
        return kit.isStereo() ? AudioTrackSink.createStereo(kit.getSampleRate(), listener) : AudioTrackSink.createMono(kit.getSampleRate(), listener);
    }

    /** Called on the render thread when the track has run out. */
    @Override
    public void onStopped() {
        handler.post(this::stopPlayback);
    }

    /** Delays are in milliseconds; start() ends a pending wait at once. */
    private static class HandlerTimer extends TapTempo.Timer {
        private final Handler handler;
        private Runnable pending;

        HandlerTimer(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void schedule(long delayMs, TapTempo.TimerCallback callback) {
            if (pending != null)
                handler.removeCallbacks(pending);
            pending = new Runnable() {
                @Override
                public void run() {
                    pending = null;
                    callback.onTick();
                }
            };
            handler.postDelayed(pending, delayMs);
        }

        @Override
        public void start() {
            Runnable run = pending;
            if (run != null) {
                handler.removeCallbacks(run);
                run.run();
            }
        }

        @Override
        public boolean isRunning() {
            return pending != null;
        }
    }
}
