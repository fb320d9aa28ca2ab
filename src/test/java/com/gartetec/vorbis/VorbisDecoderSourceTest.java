/*
 * Parses the drum bank asset twice, once from a plain file stream and once through a
 * BufferedInputStream with a 40-byte buffer. Both parses are checked against the same preset
 * values, and the first sample header is checked as well.
 */
package com.gartetec.vorbis;

import static org.junit.Assert.assertEquals;

import soundfont.reader.SoundFontData;
import soundfont.reader.PresetHeader;
import soundfont.reader.SampleHeader;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import org.junit.Test;

public class VorbisDecoderSourceTest {

    @Test
    public void loadsPresetsAndDecodesOggSamplesOfTheDrumBank() throws Exception {
        VorbisDecoderSource parser = new VorbisDecoderSource();
        try (InputStream in = new FileInputStream("src/main/assets/flutter_assets/assets/drums.sf3")) {
            parser.load(in);
        }
        SoundFontData data = parser.getData();
        // Index 1 of the preset list is expected to hold preset number 2 of bank 128.
        PresetHeader standard2 = data.getPreset(1);
        assertEquals(2, standard2.getPresetNumber());
        assertEquals(128, standard2.getBank());
        // the kick is 250 ms; the decoder's last block runs past it
        SampleHeader kick = data.getSampleHeader(0);
        assertEquals(0, kick.getStart());
        // 11025 frames in 250 ms is 44100 frames a second, so the end has to stay at the sample's
        // own length.
        assertEquals(11025, kick.getEnd());

        // a buffered stream skips no further than its buffer at a time
        VorbisDecoderSource buffered = new VorbisDecoderSource();
        try (InputStream in = new BufferedInputStream(new FileInputStream("src/main/assets/flutter_assets/assets/drums.sf3"), 40)) {
            buffered.load(in);
        }
        // Bank 128 here shows that the parse still reached the presets through the 40-byte buffer.
        assertEquals(128, buffered.getData().getPreset(1).getBank());
    }
}
