package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import app.metronome.BeatState;
import app.metronome.EngineFactory;
import app.metronome.Pattern;
import app.metronome.PatternTrack;
import app.metronome.Player;
import app.sound.DortaVoSource;
import app.sound.PlaybackConfig;
import app.sound.SoundKit;
import audio.FloatSamples;
import com.gartetec.vorbis.VorbisDecoderSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MetronomeSettingsTest {
    /** Frames per beat at 120 BPM and 44100 Hz. */
    private static final int BEAT = 22050;

    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private final List<Integer> writes = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener capture = (track, data, format) -> {
        synchronized (pcm) {
            writes.add(data.length);
            pcm.write(data, 0, data.length);
        }
    };
    private final List<Player.TransportState> transport = new ArrayList<>();
    private SoundKit kit;
    private MetronomeSettings engine;

    @Before
    public void build() throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        DortaVoSource source = new DortaVoSource(VorbisDecoderSource::new, assets.open("flutter_assets/assets/sounds.sf2"), assets.open("flutter_assets/assets/drums.sf3"));
        kit = new SoundKit(source);
        engine = new MetronomeSettings(kit, PlaybackConfig.PRESETS[6], 3);
        engine.addListener(new Player.PlayerListener() {
            @Override public void onReset() { }
            @Override public void onBeatsPerBarChanged(int beatsPerBar) { }
            @Override public void onMaxTempoChanged(int maxTempo) { }
            @Override public void onTempoChanged(float tempo) { }
            @Override public void onVolumeChanged(float volume) { }
            @Override public void onLoadingChanged(boolean pending) { }
            @Override public void onTransportChanged(Player.TransportState state) { transport.add(state); }
            @Override public void onPatternChanged(Pattern newPattern, Player.PlaybackMode mode) { }
        });
        ShadowAudioTrack.addAudioDataListener(capture);
    }

    @After
    public void removeCapture() {
        ShadowAudioTrack.removeAudioDataListener(capture);
    }

    /** Plays the engine's pattern for a bar and returns the frames after the sink's silent lead-in. */
    private short[] playBar() throws InterruptedException {
        engine.startWith(new PatternTrack(engine.getPattern(), null, null));
        for (int i = 0; i < 1000 && pcm.size() < 2 * 5 * BEAT; ++i)
            Thread.sleep(10);
        engine.stopPlayback();
        synchronized (pcm) {
            short[] frames = new short[pcm.size() / 2];
            ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frames);
            int lead = writes.get(0) / 2;
            assertTrue(frames.length >= lead + 4 * BEAT);
            return java.util.Arrays.copyOfRange(frames, lead, frames.length);
        }
    }

    private static void assertSounds(FloatSamples click, short[] frames, int start) {
        for (int i = 0; i < click.getFrames(); ++i)
            assertEquals("frame " + (start + i), click.get(i, 0) * 32768, frames[start + i], 1);
    }

    private static void assertSilent(short[] frames, int from, int to) {
        for (int i = from; i < to; ++i)
            assertEquals("frame " + i, 0, frames[i]);
    }

    @Test
    public void playsTheBeatClickOnEveryBeat() throws InterruptedException {
        assertEquals(120, engine.getTempo(), 0);
        short[] frames = playBar();
        FloatSamples click = kit.getBuffer(1);
        for (int beat = 0; beat < 4; ++beat) {
            assertSounds(click, frames, beat * BEAT);
            assertSilent(frames, beat * BEAT + click.getFrames(), (beat + 1) * BEAT);
        }
        assertEquals(List.of(Player.TransportState.PLAY, Player.TransportState.STOP), transport);
    }

    @Test
    public void playsTheKitsDrumsInDrumsMode() throws InterruptedException {
        engine.setPattern(EngineFactory.create("42;C,,z[D,,^F,,]z", 4, 1));
        assertEquals(Player.PlaybackMode.drums, engine.getMode());
        short[] frames = playBar();
        FloatSamples bassDrum = kit.getBuffer(0);
        assertSounds(bassDrum, frames, 0);
        assertSilent(frames, bassDrum.getFrames(), 2 * BEAT);
        assertTrue(frames[2 * BEAT + 100] != 0);
    }

    @Test
    public void aFinishedTimerStopsPlayback() throws InterruptedException {
        BeatState timer = new BeatState();
        timer.setBeats(1, true);
        engine.startWith(new PatternTrack(engine.getPattern(), null, timer));
        for (int i = 0; i < 1000 && transport.size() < 2; ++i) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of(Player.TransportState.PLAY, Player.TransportState.STOP), transport);
        assertFalse(engine.isSessionActive());
    }
}
