/*
 * Renders one note from a loaded sample. `loadSample` decodes the sample and records its loop
 * offsets and base pitch, and the setters configure the envelopes, filter, tuning and loop mode.
 * `render` turns the key number and duration into a playback rate and a frame count. It fills the
 * reused `outputBuffer` by copying sample frames, looping if asked, and passes the result with the
 * rate through the `BufferEffect`. It then scales by the volume envelope, fades an audible tail
 * and runs the low-pass filter driven by the modulation envelope. `reset` restores the per-note
 * defaults, and `render` fails if no sample has been loaded since the last `reset`.
 */
package soundfont.reader;

import audio.EqualTemperament;
import audio.FloatSamples;
import audio.Pitch;
import audio.Tuning;
import soundfont.reader.SoundFontInstrument.VoiceControl;
import soundfont.reader.SoundFontInstrument.VoiceControl.LoopMode;

public class Voice implements VoiceControl {
    /**
     * Fixed equal temperament at A=440, used only to get the frequency of the root key.
     */
    private static final Tuning concertPitch = new EqualTemperament(440.0);
    /**
     * Holds the whole decoded sample and is refilled by each `loadSample`.
     */
    private final FloatSamples sampleBuffer = FloatSamples.mono(0);
    private final Envelope volumeEnvelope = new Envelope();
    private final Envelope modulationEnvelope = new Envelope();
    private final LowPassFilter filter = new LowPassFilter();
    private long sampleRate;
    private int loopStartOffset;
    private int loopEndOffset;
    private Pitch basePitch;
    private LoopMode loopMode;
    private double semitonesPerKey;
    private int sampleDelay;
    private int fadeLength;
    private int loopDelay;
    private int rootKey;
    private int pitchOffset;
    private long outputSampleRate;
    /**
     * Reused by every render with a positive duration, so a later render overwrites the frames of
     * an earlier one.
     */
    private final FloatSamples outputBuffer = FloatSamples.mono(0);
    private BufferEffect effect = new PassThroughEffect();

    public Voice(long outputSampleRate) {
        this.outputSampleRate = outputSampleRate;
        // Fade length in output frames; `reset` does not change it.
        this.fadeLength = 250;
        reset();
    }

    private void renderWithLoop(int numSamples) {
        if (loopMode == LoopMode.loop_normal) {
            renderLooped(numSamples);
        } else if (loopMode == LoopMode.loop_and_release) {
            renderLoopAndRelease(numSamples);
        } else { // no_loop
            renderNoLoop(numSamples);
        }
    }

    private void renderLoopAndRelease(int numSamples) {
        // currently the same as loop_normal
        renderLooped(numSamples);
    }

    /**
     * Never loops, so the result is at most the sample's length; a sample shorter than the request
     * gives a shorter buffer, which `hasTail` takes into account.
     */
    private void renderNoLoop(int numSamples) {
        int srcSize = sampleBuffer.getFrames();
        int diff = Math.min(srcSize, numSamples);
        outputBuffer.setFrames(diff);
        outputBuffer.copyFrom(sampleBuffer, 0, 0, diff);
    }

    /**
     * Copies the frames before the loop start once, then repeats the loop segment `[start, end)`
     * until `numSamples` frames are filled. Example: start 100, end 300, request 750 copies 100
     * frames, leaving 650, which is 3 whole repeats at 100, 300 and 500 plus 50 frames at 700. The
     * loop end must be past the loop start, or the division below fails.
     */
    private void renderLooped(int numSamples) {
        outputBuffer.setFrames(numSamples);
        int start = loopStartOffset + sampleDelay;
        int end = loopEndOffset + loopDelay;
        int diff = Math.min(start, numSamples);
        outputBuffer.copyFrom(sampleBuffer, 0, 0, diff);
        numSamples -= start;
        // If the request ends before the loop start, the straight copy already covers it.
        if (numSamples <= 0) return;
        int loopLength = end - start;
        int repeats = numSamples / loopLength;
        for (int i = 0; i < repeats; i++) {
            outputBuffer.copyFrom(sampleBuffer, start, i * loopLength + start, loopLength);
        }
        outputBuffer.copyFrom(sampleBuffer, start, repeats * loopLength + start, numSamples - repeats * loopLength);
    }

    /** precondition: loadSample has been called with the sample to play */
    private FloatSamples renderNote(Pitch bentPitch, long durationMillis) {
        // A null base pitch means no sample has been loaded since `reset`.
        if (basePitch == null) {
            throw new RuntimeException("sampleBaseNote was null (midi number: " + bentPitch.toMidi() + ", " + sampleRate + ")");
        }
        // -1 means no root key override, so the sample's own base pitch is used.
        int rootKey = this.rootKey == -1 ? basePitch.toMidi() : this.rootKey;
        double playbackRate = computePlaybackRate(rootKey, bentPitch);
        FloatSamples outputBuffer = applyEffect(durationMillis, playbackRate);
        applyVolumeEnvelope(outputBuffer);
        // A duration of -1 skips the fade entirely, and so does a buffer whose last frames are
        // already silent.
        if (durationMillis != -1 && hasTail(outputBuffer, durationMillis)) {
            fadeOut(outputBuffer);
        }
        // Filtering runs last, after the envelope and the fade, using the modulation envelope's
        // state.
        filter.process(modulationEnvelope, outputBuffer, outputSampleRate);
        return outputBuffer;
    }

    private FloatSamples selectSource(long durationMillis, double playbackRate) {
        FloatSamples samples;
        if (durationMillis > 0) {
            // The duration is divided by the playback rate before it becomes a frame count; 44100
            // Hz, 500 ms and rate 2 give 11025 frames.
            int numSamples = (int) ((outputSampleRate * (durationMillis / playbackRate)) / 1000.0);
            renderWithLoop(numSamples);
            samples = outputBuffer;
        } else {
            // A duration of zero or less uses the whole decoded sample with no looping or
            // truncation.
            samples = sampleBuffer;
        }
        return samples;
    }

    private FloatSamples applyEffect(long durationMillis, double playbackRate) {
        FloatSamples buffer = selectSource(durationMillis, playbackRate);
        return effect.process(buffer, playbackRate);
    }

    /**
     * Checks for nonzero frames in a window at the end of the buffer. The window is 24 frames
     * minus the amount the buffer falls short of the requested length. Example: at 44100 Hz and
     * 1000 ms, a 44090-frame buffer gets a 14-frame window. If the buffer is 24 or more frames
     * short, the window is empty and the result is false.
     */
    private boolean hasTail(FloatSamples buffer, long durationMillis) {
        int requiredLength = (int) ((outputSampleRate * durationMillis) / 1000.0);
        int lastFrames = 24;
        int maxUnnoticedFrames = lastFrames - (requiredLength - buffer.getFrames());
        for (int i = Math.max(0, buffer.getFrames() - maxUnnoticedFrames); i < buffer.getFrames(); i++) {
            if (buffer.get(i, 0) != 0) {
                return true;
            }
        }
        return false;
    }

    private double computePlaybackRate(int rootKey, Pitch bentPitch) {
        // This works out to `100 * (semitonesPerKey - 1) * (key - rootKey)`. With 0.5 semitones
        // per key, key 72 and root 60, the key is moved by -600 cents; the default of 1 adds
        // nothing.
        double cents = 100 * (rootKey + (bentPitch.toMidi() - rootKey) * semitonesPerKey - bentPitch.toMidi());
        double basePitchFrequency = concertPitch.frequencyOf(rootKey);
        double sampleFreq = Pitch.frequency(bentPitch, pitchOffset + cents);
        // The result is the output/sample rate ratio divided by the target/root frequency ratio.
        // With equal rates and a target one octave above the root, it is 0.5.
        return (double) outputSampleRate / sampleRate / (sampleFreq / basePitchFrequency);
    }

    /**
     * Linear fade over the last `min(fadeLength, frames)` frames that ends in silence. With 4
     * frames the scales are 0.75, 0.5, 0.25 and 0.
     */
    private void fadeOut(FloatSamples sampleBuffer) {
        int startFade = Math.min(fadeLength, sampleBuffer.getFrames());
        for (int i = 0; i < startFade; i++) {
            int ci = sampleBuffer.getFrames() - startFade + i;
            float currSample = sampleBuffer.get(ci, 0);
            double scale = (startFade - i - 1.0) / (startFade);
            sampleBuffer.set(ci, 0, (float) (currSample * scale));
        }
    }

    /** applies the state of the volume envelope to sampleBuffer */
    private void applyVolumeEnvelope(FloatSamples sampleBuffer) {
        int numSamples = sampleBuffer.getFrames();
        for (int i = 0; i < numSamples; i++) {
            // Envelope time in seconds, taken from the frame index at the output rate.
            double t = (1.0 * i) / outputSampleRate;
            double envAmplitude = volumeEnvelope.gainAt(t);
            float sample;
            if (envAmplitude == 0) {
                sample = 0;
            } else if (envAmplitude == 1) {
                // Unity gain leaves the frame untouched, so the multiply and write are skipped.
                continue; // no need to write the sample
            } else {
                sample = (float) (sampleBuffer.get(i, 0) * envAmplitude);
            }
            sampleBuffer.set(i, 0, sample);
        }
    }

    @Override
    public void setModulationDelay(double timecents) {
        modulationEnvelope.setDelay(timecents);
    }

    @Override
    public void setCutoffHz(double hz) {
        filter.setCutoffHz(hz);
    }

    @Override
    public void setModulationAttack(double timecents) {
        modulationEnvelope.setAttack(timecents);
    }

    @Override
    public void setVolumeDelay(double timecents) {
        volumeEnvelope.setDelay(timecents);
    }

    @Override
    public void setVolumeHold(double timecents) {
        volumeEnvelope.setHold(timecents);
    }

    @Override
    public FloatSamples render(Pitch pitch, long durationMillis) {
        return renderNote(pitch, durationMillis);
    }

    @Override
    public void setResonance(double dB) {
        filter.setResonance(dB);
    }

    @Override
    public void setFilterSlope(int n) {
        filter.setSlope(n);
    }

    @Override
    public void setSampleDelay(int sampleDelay) {
        this.sampleDelay = sampleDelay;
    }

    @Override
    public void loadSample(SampleHeader header) {
        header.writeTo(sampleBuffer);
        sampleRate = header.getSampleRate();
        loopStartOffset = (int) (header.getStartLoop() - header.getStart());
        loopEndOffset = (int) (header.getEndLoop() - header.getStart());
        basePitch = header.getBasePitch();
    }

    @Override
    public void setVelocity(int velocity) {
        if (velocity < 127) {
            // A velocity below 127 adds `40 * log10(127 / v)` dB, taking v as at least 1. Velocity
            // 64 gives about 11.9 dB. Velocity 127 or higher changes neither the envelope scale
            // nor the cutoff.
            double target = 127.0 / Math.max(1, velocity);
            target = target * target;
            double attenuation = AudioMath.amplitudeToDecibels(target);
            volumeEnvelope.setScale(attenuation);
            if (filter.hasCutoff()) {
                // Lowers the current cutoff by up to 2400 cents, scaled linearly by the velocity
                // shortfall; velocity 0 divides the cutoff by 4. The shift is applied to whatever
                // cutoff is already set, so the cutoff must be set before this is called, and a
                // second call lowers it again.
                setCutoffHz(AudioMath.absoluteCentsToHz(AudioMath.hzToAbsoluteCents(filter.cutoffHz) + (127d - velocity) * -2400d / 127d));
            }
        }
    }

    @Override
    public void setModulationDecay(double timecents) {
        modulationEnvelope.setDecay(timecents);
    }

    @Override
    public void setRootKey(int rootKey) {
        this.rootKey = rootKey;
    }

    @Override
    public void setVolumeDecay(double timecents) {
        volumeEnvelope.setDecay(timecents);
    }

    @Override
    public void setLoopMode(LoopMode loopMode) {
        this.loopMode = loopMode;
    }

    @Override
    public void setVolumeRelease(double timecents) {
        volumeEnvelope.setRelease(timecents);
    }

    @Override
    public void setModulationHold(double timecents) {
        modulationEnvelope.setHold(timecents);
    }

    @Override
    public void setVolumeSustain(double cB) {
        volumeEnvelope.setSustain(cB);
    }

    @Override
    public void reset() {
        // Per-note defaults: -1 means use the sample's pitch, and 1 semitone per key gives normal
        // keyboard tracking. The buffers, the effect and `fadeLength` are kept.
        rootKey = -1;
        pitchOffset = 0;
        loopMode = LoopMode.no_loop;
        semitonesPerKey = 1;
        sampleRate = 0;
        loopStartOffset = 0;
        loopEndOffset = 0;
        basePitch = null;
        sampleDelay = 0;
        loopDelay = 0;
        filter.reset();
        volumeEnvelope.reset();
        modulationEnvelope.reset();
    }

    @Override
    public void setPitchOffset(int pitchOffset) {
        this.pitchOffset = pitchOffset;
    }

    @Override
    public void setVolumeAttack(double timecents) {
        volumeEnvelope.setAttack(timecents);
    }

    @Override
    public void setModulationSustain(double cB) {
        modulationEnvelope.setSustain(cB);
    }

    @Override
    public void setScaleTuning(int cents) {
        // Converts cents per key to semitones per key; 100 gives 1 and 50 gives 0.5.
        semitonesPerKey = cents / 100.0;
    }

    @Override
    public void setLoopDelay(int loopDelay) {
        this.loopDelay = loopDelay;
    }

    /**
     * Takes the selected frames and the playback rate and returns the buffer that the envelope,
     * fade and filter then modify.
     */
    public interface BufferEffect {
        FloatSamples process(FloatSamples buffer, double playbackRate);
    }
}
