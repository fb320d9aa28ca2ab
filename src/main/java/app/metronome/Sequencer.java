/*
 * Renders one buffer per fill call. It walks the clock's steps across the frames, sets note-on and
 * note-off times on SampleVoice effects, mixes them through the EffectChain and Limiter, and
 * reports the frame position of each subdivision-0 step to the callback. A small state machine
 * gates rendering, changed by ready and togglePause. handleEvent later turns reported positions
 * into latency updates and beat notifications.
 */
package app.metronome;

import audio.FloatSamples;

/**
 * Event sequencer. Uses the clock to track time and render samples into the output buffer.
 * The output is sent to the callback with position (and time) of every event.
 */
public class Sequencer {
    public interface SequencerCallback {
        void accept(long position, Object event);
    }

    public interface SequencerSource {
        boolean isStereo();
        ChannelMixer getMixer();
        int getVoiceIndex(int tone, int occurrence);
        boolean isGainApplied();
        FloatSamples getBuffer(int tone);
        int getSlotCount(int tone);
        public int getSampleRate();
    }

    enum State {
        WAITING,
        READY, // waiting for sequencer to start sneding events
        RENDERING, // generating audio
        PAUSED, // don't change position
        UNPAUSING;  // changing back to RENDERING after latency compensation delay
    }
    private final EventPool eventPool = new EventPool(10);
    private long sampleCount = 0;
    private SampleVoice[] voices;
    private final SequencerCallback callback;
    private final EffectChain buffers;
    private final BeatClock output;
    private final Limiter mixer;
    private State state;
    private long pausedSamples = 0;
    private final SequencerSource source;
    final ListenerHub listener;

    /**
     * @param paused start in the WAITING state instead of RENDERING
     */
    public Sequencer(BeatClock clock, ListenerHub listener,
                     SequencerCallback callback, SequencerSource source, boolean paused) {
        this.callback = callback;
        this.listener = listener;
        this.state = paused ? State.WAITING : State.RENDERING;
        this.buffers = new EffectChain();
        this.output = clock;
        this.source = source;
        this.mixer = new Limiter(source.getSampleRate());
        this.voices = new SampleVoice[20];
        for (int i = 0; i < voices.length; ++i) {
            voices[i] = new SampleVoice(source, i);
            buffers.addEffect(voices[i]);
        }
    }

    public void fill(FloatSamples samples) {
        int totalTones = output.getTrackCount();
        // Grows the voice array by doubling once per call. nVoices caps playback at the array
        // size, so tracks beyond even the doubled size stay silent for this buffer.
        if (totalTones > voices.length) {
            int oldCount = voices.length;
            int newCount = oldCount * 2;
            SampleVoice[] oldVoices = voices;
            voices = new SampleVoice[newCount];
            System.arraycopy(oldVoices, 0, voices, 0, oldVoices.length);
            for (int i = oldCount; i < newCount; ++i) {
                voices[i] = new SampleVoice(source, i);
                buffers.addEffect(voices[i]);
            }
        }
        int nVoices = Math.min(voices.length, totalTones);
        // Silencing first means the early return below hands back a silent buffer.
        samples.silence(0, samples.getFrames());
        // PAUSED and WAITING output silence, yet their frames still advance sampleCount and
        // pausedSamples, and the callback gets the position with a null event.
        if (state == State.PAUSED || state == State.WAITING) {
            sampleCount += samples.getFrames();
            pausedSamples += samples.getFrames();
            callback.accept(sampleCount, null);
            return;
        } else if (state == State.READY) {
            // READY and UNPAUSING both resume rendering, and differ only in the skip flag passed
            // to the clock.
            output.setSkipNext(true);
            state = State.RENDERING;
        } else if (state == State.UNPAUSING) {
            output.setSkipNext(false);
            state = State.RENDERING;
        }
        // i is the frame offset inside this buffer. The loop moves only by what advance returns,
        // so it ends when the clock has consumed the remaining frames or reports finished.
        for (int i = 0; i < samples.getFrames();) {
            if (isFinished())
                break;
            Clicker.TickState step = output.getCurrentStep();
            if (step != null) {
                for (int voice = 0; voice < nVoices; ++voice) {
                    if (!output.isSoundEnabled(voice))
                        continue;
                    // Each enabled track starts its own voice at frame i and stops every voice
                    // that getVoiceIndex maps from its slots; a negative index means no voice.
                    voices[voice].addOnTime(i);
                    double n = source.getSlotCount(voice);
                    for (int id = 0; id < n; ++id) {
                        int index = source.getVoiceIndex(voice, id);
                        if (index >= 0) {
                            voices[index].addOffTime(i);
                        }
                    }
                }
                if (step.getSubdivision() == 0) {
                    Object event = eventPool.obtain(step);
                    // Events come from a pool of ten, so the callback must finish with one before
                    // ten more are obtained. The position is absolute, since sampleCount does not
                    // yet include this buffer.
                    callback.accept(sampleCount + i, event);
                }
            }
            i += output.advance(samples.getFrames() - i);
        }
        boolean run = buffers.process(source.getMixer(), source.isGainApplied(), samples, nVoices);
        sampleCount += samples.getFrames();
        if (run) {
            // Volume percent becomes a gain, so 80 gives 0.8. When nothing ran, the limiter decays
            // instead and the buffer is silenced again.
            mixer.process(samples, output.getVolumePercent()/100f);
        } else {
            mixer.decay(samples.getFrames());
            samples.silence(0, samples.getFrames());
        }
    }

    public long getPosition() {
        return output.getElapsedMs();
    }

    public boolean isFinished() {
        return output.isSequencerFinished();
    }

    public boolean isPaused() { return state == State.PAUSED; }

    public boolean isStereo() { return source.isStereo(); }

    public boolean isWaiting() { return state == State.WAITING; }

    public void ready() {
        if (state == State.WAITING)
            state = State.READY;
    }

    public void handleEvent(long position, Object event) {
        // Pairs the current time with the rendered position, with paused and waiting frames
        // removed. A non-null event must be a pooled Event, whose bar and beat are already
        // one-based.
        output.setLatency(System.nanoTime(), position - pausedSamples);
        if (event != null) {
            Event data = (Event) event;
            listener.onBeat(data.active, data.bar, data.beat, data.tickDurationMs);
        }
    }

    public void togglePause() {
        // Only PAUSED and RENDERING toggle; WAITING, READY and UNPAUSING are left as they are.
        if (state == State.PAUSED)
            state = State.UNPAUSING;
        else if (state == State.RENDERING)
            state = State.PAUSED;
    }
}
