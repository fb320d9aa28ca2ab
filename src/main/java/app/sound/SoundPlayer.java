package app.sound;

import app.settings.MetronomeSettings;
import audio.BufferedAudioSink;
import audio.FloatSamples;
import audio.Pump;

/**
 * Plays a single voice of the kit at once, outside the running playback, at the engine's volume
 * and the voice's mixer gain.
 */
public class SoundPlayer {
    /** Runs a task after a delay in milliseconds, replacing a pending run of the same task. */
    public interface Scheduler {
        void schedule(Runnable task, long delayMs);
    }

    /** Creates a sink with no item listener. */
    public interface SinkFactory {
        BufferedAudioSink create(boolean stereo);
    }

    /** How long a sink stays open after its click has been written. */
    private static final long RELEASE_DELAY_MS = 1000;

    private final SoundKit kit;
    private final MetronomeSettings settings;
    private final SinkFactory factory;
    private final Scheduler scheduler;

    public SoundPlayer(SoundKit kit, MetronomeSettings settings, SinkFactory factory, Scheduler scheduler) {
        this.kit = kit;
        this.settings = settings;
        this.factory = factory;
        this.scheduler = scheduler;
    }

    public void play(int voice) {
        FloatSamples source = kit.getBuffer(voice);
        if (source == null)
            return;
        FloatSamples click = FloatSamples.copyOf(source);
        click.scale(settings.getMixer().getLinearGain(voice) * settings.getVolumePercent() / 100);
        BufferedAudioSink sink = factory.create(kit.isStereo());
        FloatSamples chunk = FloatSamples.create((int) sink.getBufferSize(), click.getChannels());
        int[] written = {0};
        // the sink's writes block while its buffer is full
        new Thread(() -> new Pump(sink).pump(buffer -> {
            int frames = Math.min((int) sink.getBufferSize(), click.getFrames() - written[0]);
            if (frames <= 0)
                return false;
            chunk.setFrames(frames);
            chunk.copyFrom(click, written[0], 0, frames);
            buffer.fillFrom(chunk);
            written[0] += frames;
            return true;
        })).start();
        scheduler.schedule(() -> sink.stop(false), click.getFrames() * 1000L / kit.getSampleRate() + RELEASE_DELAY_MS);
    }
}
