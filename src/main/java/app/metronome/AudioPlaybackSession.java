package app.metronome;

import audio.AudioSink;
import audio.BufferedAudioSink;
import audio.FloatSamples;
import audio.ItemListener;
import audio.PcmBuffer;

/**
 * Back-end player class to feed the sound stream of Sequencer to audio sink
 */
public class AudioPlaybackSession extends PlaybackSession {
    public interface EngineSource {
        BufferedAudioSink createSink(ItemListener eventHandler);
        void onStopped();
    }

    /**
     * Pulls audio from the Sequencer into the sink on its own thread until stopped or finished,
     * then renders a fading tail.
     */
    class RenderThread extends Thread {
        private BufferedAudioSink sink;
        private final EngineSource engine;

        RenderThread(BufferedAudioSink sink, EngineSource engine) {
            this.engine = engine;
            this.sink = sink;
        }

        public void setOffset(long position) {
            AudioSink current = sink;
            if (current != null)
                current.setOffset(position);
        }

        @Override
        public void run() {
            // The buffer has two channels when the source is runnable, otherwise one.
            PcmBuffer audio = PcmBuffer.create((int) sink.getBufferSize(),
                sequencer.isStereo() ? 2 : 1);
            FloatSamples samples = FloatSamples.create(audio.getFrames(),
                                                       audio.getChannels());
            while (playing & !sequencer.isFinished()) {
                sequencer.fill(samples);
                audio.fillFrom(samples);
                sink.write(audio);
            }
            // stop() and onStopped run before the tail, so isPlaying is already false while the
            // tail renders.
            if (sequencer.isFinished()) {
                AudioPlaybackSession.this.stop();
                engine.onStopped();
            }
            // render trailing clicks before stop
            long sampleRate = sink.getSampleRate();
            // The tail is 4000 ms after the sequence ends and 50 ms after stop(). For example, 50
            // ms at 48000 Hz is 2400 samples, which is 3 buffers of 1024 frames.
            long fadeLengthSamples = (sequencer.isFinished()? 4000 : 50)
                                     * sampleRate / 1000;
            int nBuffers = (int) Math.ceil(fadeLengthSamples * 1.0/samples.getFrames());
            // Across the whole tail the gain falls to exp(-9.226), about 1e-4, roughly -80 dB.
            float decayRate = (float) Math.exp(-9.226f / (samples.getFrames() * nBuffers));
            float gain = 1;
            for (int i = 0; i < nBuffers; ++i) {
                sequencer.fill(samples);
                int frames = samples.getFrames();
                int channels = samples.getChannels();
                for (int f = 0; f < frames; ++f) {
                    gain *= decayRate;
                    for (int ch = 0; ch < channels; ++ch) {
                        samples.set(f, ch, gain * samples.get(f, ch));
                    }
                }
                audio.fillFrom(samples);
                sink.write(audio);
            }
            sink.stop(true);
            // Clearing the sink makes later setOffset calls do nothing.
            this.sink = null;
        }
    }

    private volatile boolean playing = true;
    private final Sequencer sequencer;
    private final BeatClock output;
    private final RenderThread renderer;

    private void onSequencerEvent(long position, Object data) {
        sequencer.handleEvent(position, data);
    }

    public AudioPlaybackSession(BeatClock output, Sequencer.SequencerSource source,
                                ListenerHub listener, EngineSource engine,
                                final long offset, boolean countIn) {
        // The sink reports each queued event back here. Sequencer.handleEvent then updates latency
        // and notifies beat listeners.
        BufferedAudioSink sink = engine.createSink((position, data) -> {
            AudioPlaybackSession.this.onSequencerEvent(position, data);
        });
        sink.setOffset(offset);
        this.renderer = new RenderThread(sink, engine);
        this.sequencer = new Sequencer(output, listener,
                (position, data) -> sink.enqueue(position, data), source,
                countIn);
        this.output = output;
        // The thread is started last because run() uses sequencer and the sink.
        this.renderer.start();
    }

    @Override
    public void setStartTime(long nanoTime) {
        output.setStartTime(nanoTime);
    }

    @Override
    public void stop() { playing = false; }

    @Override
    public long getPosition() { return sequencer.getPosition(); }

    @Override
    public boolean isPaused() {
        // True only in the PAUSED state.
        return sequencer.isPaused();
    }

    @Override
    public boolean isWaiting() {
        return sequencer.isWaiting();
    }

    @Override
    public boolean isPlaying() {
        return this.playing;
    }

    @Override
    public void ready() {
        // This only moves a WAITING sequencer to READY.
        sequencer.ready();
    }

    @Override
    public void setLatencyMs(long ms) {
        this.renderer.setOffset(ms);
    }

    @Override
    public void togglePause() {
        // This toggles the sequencer between RENDERING and PAUSED.
        sequencer.togglePause();
    }
}
