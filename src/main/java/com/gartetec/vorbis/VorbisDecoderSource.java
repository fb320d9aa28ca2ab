/*
 * After SoundFontParser reports the loaded data, fills in each sample header. Headers flagged as
 * Ogg Vorbis get their range of the shared sample bytes decoded by one OggVorbisDecoder. All other
 * headers receive the sample array as it is.
 */
package com.gartetec.vorbis;

import soundfont.reader.SampleHeader;
import soundfont.reader.SoundFontData;
import soundfont.reader.SoundFontParser;

public class VorbisDecoderSource extends SoundFontParser {
    final OggVorbisDecoder decoder;

    public VorbisDecoderSource(){
        decoder = new OggVorbisDecoder();
    }

    private void decodeInto(SampleHeader header, byte [] samples){
        // The header's start and end bound the compressed bytes handed to the single decoder
        // shared across all samples.
        header.loadSamples(decoder.decode(samples, header.getStart(), header.getEnd()));
    }

    @Override
    protected void onLoaded(SoundFontData data) {
        byte [] samples = data.getSampleData();
        for (int i = 0; i < data.getSampleCount(); ++i){
            SampleHeader header = data.getSampleHeader(i);
            // Sample type flag 0x10 marks Ogg Vorbis compressed samples
            if ((header.getSampleType() & 0x10) > 0){
                decodeInto(header, samples);
            }
            else {
                // Uncompressed headers get the whole array; their start and end are not applied
                // here.
                header.setSamples(samples);
            }
        }
    }
}
