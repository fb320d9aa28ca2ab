/*
 * Builds a MetronomeSettings engine over a SoundKit loaded from the app's sound font assets. The
 * PCM it writes to AudioTrack is decoded as little-endian 16-bit samples and compared frame by
 * frame with the kit's click buffers. The first write is treated as the sink's silent lead-in and
 * cut off, using the write lengths recorded alongside the bytes. A listener records transport
 * changes so tests can check the PLAY, PAUSE and STOP sequence. Tests cover plain beat clicks,
 * drum mode where a closed hi-hat cuts off an open one, and a tap-tempo count-in on Robolectric's
 * clock.
 */
package app.settings;

import static app.metronome.Player.TransportState.PAUSE;
import static app.metronome.Player.TransportState.PLAY;
import static app.metronome.Player.TransportState.STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import app.metronome.Pattern;
import app.metronome.PatternFactory;
import app.metronome.PatternTrack;
import app.metronome.Player;
import app.sound.SoundFontSource;
import app.sound.PlaybackConfig;
import app.sound.SoundKit;
import audio.FloatSamples;
import com.gartetec.vorbis.VorbisDecoderSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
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

    /**
     * Every byte written to any AudioTrack, in order. The stream is also the lock that both the
     * listener and frames use.
     */
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    /**
     * The byte length of each write. The first entry sizes the lead-in that playBar drops.
     */
    private final List<Integer> writes = new ArrayList<>();
    /**
     * Set once any written byte is non-zero. It is volatile because the listener sets it while the
     * test polls it.
     */
    private volatile boolean sounded;
    private final ShadowAudioTrack.OnAudioDataWrittenListener capture = (track, data, format) -> {
        synchronized (pcm) {
            writes.add(data.length);
            pcm.write(data, 0, data.length);
        }
        for (byte b : data)
            sounded |= b != 0;
    };
    private final List<Player.TransportState> transport = new ArrayList<>();
    private SoundKit kit;
    private MetronomeSettings engine;

    @Before
    public void build() throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        SoundFontSource source = new SoundFontSource(VorbisDecoderSource::new, assets.open("flutter_assets/assets/sounds.sf2"), assets.open("flutter_assets/assets/drums.sf3"));
        kit = new SoundKit(source);
        engine = new MetronomeSettings(kit, PlaybackConfig.PRESETS[6], 3);
        engine.addListener(new Player.PlayerListener() {
            @Override public void onReset() { }
            @Override public void onVolumePercentChanged(int volumePercent) { }
            @Override public void onMaxTempoChanged(int maxTempo) { }
            @Override public void onTempoChanged(float tempo) { }
            @Override public void onTempoMultiplierChanged(float multiplier) { }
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

    private short[] frames() {
        synchronized (pcm) {
            // Two bytes per 16-bit sample; an odd trailing byte would be left out.
            short[] frames = new short[pcm.size() / 2];
            ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frames);
            return frames;
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 polls 10 ms apart, about ten seconds, and then a failure if the condition is
        // still false. Unlike the plugin test's helper, this one does not idle the looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Plays the engine's pattern for a bar and returns the frames after the sink's silent lead-in. */
    private short[] playBar() throws InterruptedException {
        engine.startWith(new PatternTrack(engine.getPattern(), null, null));
        // Waits for the lead-in plus four beats. Dividing writes.get(0) by 2 turns its bytes into
        // samples, and the outer 2 turns samples back into bytes. At 120 BPM that is 4 × 22050 =
        // 88200 samples after the lead-in.
        await(() -> pcm.size() >= 2 * (writes.get(0) / 2 + 4 * BEAT));
        engine.stopPlayback();
        short[] frames = frames();
        // Drops the lead-in so that index 0 is the start of the first beat.
        return Arrays.copyOfRange(frames, writes.get(0) / 2, frames.length);
    }

    private static void assertSounds(FloatSamples click, short[] frames, int start) {
        // Each sample must equal the click's float value times 32768, within 1. For example, 0.5
        // must read as 16384.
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
            // Beat n's click starts at n × 22050, and everything from its end up to the next beat
            // must be zero.
            assertSounds(click, frames, beat * BEAT);
            assertSilent(frames, beat * BEAT + click.getFrames(), (beat + 1) * BEAT);
        }
        assertEquals(List.of(PLAY, STOP), transport);
    }

    @Test
    public void playsTheKitsDrumsInDrumsMode() throws InterruptedException {
        // At 240 BPM (half a BEAT a beat) the open hi-hat still rings when the closed one cuts it
        // off a beat later: the kit's exclusive class.
        engine.setTempo(240);
        engine.setPattern(PatternFactory.create("42;^A,,^F,,zz", 4, 1));
        assertEquals(Player.PlaybackMode.drums, engine.getMode());
        short[] frames = playBar();
        FloatSamples closedHat = kit.getBuffer(5);
        // Something is already sounding at frame 100 of the first beat.
        assertTrue(frames[100] != 0);
        // At 240 BPM the second beat starts at BEAT / 2 = 11025. An exact match with the closed
        // hat alone shows that no open-hat tail is mixed in.
        assertSounds(closedHat, frames, BEAT / 2);
        // Silence then runs to 2 × BEAT = 44100, the end of the four-beat bar, which covers both
        // empty beats.
        assertSilent(frames, BEAT / 2 + closedHat.getFrames(), 2 * BEAT);
    }

    /** Taps as TAP_TEMPO gives them, on Robolectric's clock (app.metronome's System.nanoTime is its). */
    @Test
    @Config(instrumentedPackages = "app.metronome")
    public void tapsStartACountInThatSoundsFromTheFourthTap() throws InterruptedException {
        PatternTrack track = new PatternTrack(engine.getPattern(), null, null);
        // A lone tap's session waits for more taps and stops when the run times out.
        engine.start(track);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Even the lone tap reports PLAY and then STOP.
        assertEquals(List.of(PLAY, STOP), transport);

        // Three taps 300 ms apart on the looper's clock.
        for (int tap = 0; tap < 3; ++tap) {
            engine.start(track);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        int size = pcm.size();
        // Two beats' worth of bytes at 120 BPM (2 bytes × 2 × 22050) must be written while the
        // output stays silent, so the count-in after three taps makes no sound.
        await(() -> pcm.size() >= size + 2 * 2 * BEAT);
        assertFalse(sounded);
        engine.start(track);
        // The fourth tap sets the tempo from the 300 ms spacing: 60000 / 300 = 200 BPM.
        assertEquals(200, engine.getTempo(), 0);
        await(() -> sounded);
        // The run times out, but a sounding session plays on until paused.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        engine.togglePause();
        assertEquals(PAUSE, engine.getTransportState());
        engine.stopPlayback();
        // The lone tap's PLAY and STOP, followed by the tapped session's PLAY, its PAUSE and the
        // final STOP.
        assertEquals(List.of(PLAY, STOP, PLAY, PAUSE, STOP), transport);
    }
}
