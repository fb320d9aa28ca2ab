package soundfont.reader;

import audio.FloatSamples;

/** Leaves the buffer as it is: no resampling, whatever the playback rate. */
public class PassThroughEffect implements Voice.BufferEffect {

    @Override
    public FloatSamples process(FloatSamples buffer, double playbackRate) {
        return buffer;
    }
}
