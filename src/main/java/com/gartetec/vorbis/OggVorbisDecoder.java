/*
 * Decodes an Ogg Vorbis byte range in one pass. The whole range is copied into the sync state's
 * buffer, pages are pulled out and fed to a stream state, and packets go first to the three-header
 * setup and then to synthesis. Each decoded sample of channel 0 is rounded, clamped and written as
 * two little-endian bytes into a growing array. The result is cut to the last granule position
 * seen, and too few or malformed headers throw IllegalArgumentException.
 */
package com.gartetec.vorbis;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;
import java.util.Arrays;

/**
 * Decodes one Ogg Vorbis stream to 16-bit little-endian PCM of its first channel.
 */
public class OggVorbisDecoder {

    /**
     * @param samples the bytes holding the stream
     * @param start the stream's first byte
     * @param end the byte after the stream
     * @return the PCM, cut at the stream's last granule position (its length in frames)
     */
    public byte[] decode(byte[] samples, long start, long end) {
        SyncState sync = new SyncState();
        StreamState stream = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        DspState dsp = new DspState();
        Block block = new Block(dsp);
        info.init();
        comment.init();
        // start and end are used as int offsets into samples, so the range must lie within the
        // array.
        int length = (int) (end - start);
        int offset = sync.buffer(length);
        System.arraycopy(samples, (int) start, sync.data, offset, length);
        sync.wrote(length);

        byte[] pcmBytes = new byte[4096];
        int frames = 0;
        // -1 means no page carried a granule position, and then no trimming happens at the end.
        long lastGranule = -1;
        int headers = 0;
        // pcm and index are filled by synthesis_pcmout: pcm[0] gets one float array per channel,
        // and index gives each channel's first unread sample in it.
        float[][][] pcm = new float[1][][];
        int[] index = null;
        while (sync.pageout(page) == 1) {
            // The stream state takes its serial number from the current page until the first
            // header packet has been read.
            if (headers == 0) {
                stream.init(page.serialno());
            }
            stream.pagein(page);
            // A page whose granule position is negative ends no packet; the last non-negative
            // value is the stream's length in frames.
            if (page.granulepos() >= 0) {
                lastGranule = page.granulepos();
            }
            while (stream.packetout(packet) == 1) {
                // The identification, comment and setup headers come first, and synthesis can only
                // be set up after all three.
                if (headers < 3) {
                    if (info.synthesis_headerin(comment, packet) < 0) {
                        throw new IllegalArgumentException("not an Ogg Vorbis stream");
                    }
                    if (++headers == 3) {
                        dsp.synthesis_init(info);
                        block.init(dsp);
                        // One read offset per channel, which synthesis_pcmout writes.
                        index = new int[info.channels];
                    }
                    continue;
                }
                // A packet that fails block synthesis adds nothing, but the loop below still
                // drains frames left by earlier blocks.
                if (block.synthesis(packet) == 0) {
                    dsp.synthesis_blockin(block);
                }
                int n;
                while ((n = dsp.synthesis_pcmout(pcm, index)) > 0) {
                    // For example, with 4096 bytes (2048 frames), frames at 2000 and n at 256,
                    // 4512 bytes are needed, so the array grows to 8192; the max covers an n
                    // larger than the current size.
                    if ((frames + n) * 2 > pcmBytes.length) {
                        pcmBytes = Arrays.copyOf(pcmBytes, Math.max(pcmBytes.length * 2, (frames + n) * 2));
                    }
                    for (int i = 0; i < n; i++) {
                        // A sample of 0.5 becomes round(16383.5) = 16384.
                        int value = Math.round(pcm[0][0][index[0] + i] * 32767);
                        // Floats beyond ±1 are clamped: 1.2 gives 39320, which becomes 32767.
                        value = Math.max(-32768, Math.min(32767, value));
                        // The low byte comes first: 16384 is written as 0x00, then 0x40.
                        pcmBytes[frames * 2] = (byte) value;
                        pcmBytes[frames * 2 + 1] = (byte) (value >> 8);
                        frames++;
                    }
                    // Marks the n frames as consumed, so the next synthesis_pcmout returns only
                    // newer frames.
                    dsp.synthesis_read(n);
                }
            }
        }
        if (headers < 3) {
            throw new IllegalArgumentException("Ogg Vorbis stream without its headers");
        }
        block.clear();
        dsp.clear();
        stream.clear();
        info.clear();
        sync.clear();
        // The last block can decode past the stream's end: a granule of 48000 with 48200 frames
        // decoded gives 96000 bytes. A granule above frames leaves frames as it is.
        if (lastGranule >= 0 && lastGranule < frames) {
            frames = (int) lastGranule;
        }
        return Arrays.copyOf(pcmBytes, frames * 2);
    }
}
