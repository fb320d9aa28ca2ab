/*
 * Plays one click through SoundPlayer into a Robolectric AudioTrack and checks the PCM written: a
 * lead of the sink's buffer size in frames, then the click's samples as 16-bit values. It then
 * checks the sink's playback position once the main looper has run. A second test drives Feeder
 * alone with a fixed clock and checks that queued items are handed on in order.
 */
package app.sound;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetManager;
import app.metronome3.HandlerScheduler;
import app.settings.MetronomeSettings;
import audio.AudioTrackSink;
import audio.Feeder;
import audio.FloatSamples;
import com.gartetec.vorbis.VorbisDecoderSource;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SoundPlayerTest {
    @Test
    public void playWritesTheVoicesClickAndReleasesTheSink() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        SoundKit kit = new SoundKit(new SoundFontSource(VorbisDecoderSource::new, assets.open("flutter_assets/assets/sounds.sf2"), assets.open("flutter_assets/assets/drums.sf3")));
        MetronomeSettings settings = new MetronomeSettings(kit, PlaybackConfig.PRESETS[6], 3);
        // A one-element array lets the lambda hand back the sink it creates; the stereo flag is
        // ignored and a mono sink is made.
        AudioTrackSink[] sink = new AudioTrackSink[1];
        SoundPlayer player = new SoundPlayer(kit, settings, stereo -> sink[0] = AudioTrackSink.createMono(kit.getSampleRate(), null), new HandlerScheduler());
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Audio is written off the test thread, so both these writes and the later read lock pcm.
        ShadowAudioTrack.OnAudioDataWrittenListener capture = (track, data, format) -> {
            synchronized (pcm) {
                pcm.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(capture);
        FloatSamples click = kit.getBuffer(0);
        player.play(0);
        int lead = (int) sink[0].getBufferSize();
        // Waits up to 10 s (1000 × 10 ms) for two bytes per mono 16-bit frame of lead plus click.
        for (int i = 0; i < 1000 && pcm.size() < 2 * (lead + click.getFrames()); ++i)
            Thread.sleep(10);
        ShadowAudioTrack.removeAudioDataListener(capture);

        short[] frames = new short[pcm.size() / 2];
        synchronized (pcm) {
            ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frames);
        }
        // With a lead of L frames and a click of C frames, exactly L + C shorts must arrive;
        // nothing further is written after the click.
        assertEquals(lead + click.getFrames(), frames.length);
        for (int i = 0; i < click.getFrames(); ++i)
            assertEquals("frame " + i, click.get(i, 0) * 32768, frames[lead + i], 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Long.MIN_VALUE, sink[0].getPlaybackPosition());
    }

    @Test
    public void feederHandsOnTenQueuedItemsInOrder() throws Exception {
        List<Object> handed = Collections.synchronizedList(new ArrayList<>());
        Feeder feeder = new Feeder((time, item) -> handed.add(item), new Feeder.PositionClock() {
            @Override
            public long getPosition() {
                // The clock stays at 44100, past every enqueue time from 0 to 9, so all ten items
                // are due as soon as the feeder starts.
                return 44100;
            }
        }, 44100);
        List<Object> queued = new ArrayList<>();
        for (int i = 0; i < 10; ++i) {
            queued.add(i);
            feeder.enqueue(i, i);
        }
        feeder.start();
        for (int i = 0; i < 500 && handed.size() < 10; ++i)
            Thread.sleep(10);
        feeder.stop();
        assertEquals(queued, handed);
    }
}
