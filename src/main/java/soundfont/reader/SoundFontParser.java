/*
 * Reads a SoundFont 2 RIFF stream front to back into the one SoundFontData held in data. It reads
 * the RIFF header, then the INFO list (keeping only its size and version), then the raw smpl
 * bytes, then the pdta sub-chunks. Each step expects the stream to sit just after the previous
 * step, and each tag is checked with checkTag, so the chunks must come in this order. Fixed-size
 * pdta records go through readChunkRecords with one RecordDecoder per chunk type. After parsing,
 * onLoaded hands the data to the subclass, and resolveReferences turns the flat index lists into
 * preset, instrument and bag zones with their generators.
 */
package soundfont.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class SoundFontParser {

    /**
     * Single result object that every read method fills in; getData and onLoaded expose this same
     * instance.
     */
    SoundFontData data = new SoundFontData();

    /**
     * Turns one fixed-size record into an object. readChunkRecords reuses one buffer for every
     * record, so decode must copy values out rather than keep the array.
     */
    private interface RecordDecoder<T> {
        T decode(byte[] bytes);
    }

    /**
     * Names fill the first 20 bytes of a record and are zero-padded; the string stops at the first
     * zero byte, or takes all 20 bytes when there is none.
     */
    private static String readName(byte[] bytes) {
        int i = 0;
        while (i < 20 && bytes[i] != 0) {
            i++;
        }
        return new String(bytes, 0, i);
    }

    private void readPdtaChunk(InputStream in) throws IOException {
        byte[] b = new byte[4];
        in.read(b, 0, 4);
        ByteReader.checkTag("LIST", b, 4);
        in.read(b, 0, 4); // list length
        in.read(b, 0, 4);
        ByteReader.checkTag("pdta", b, 4);
        readPresetHeaders(in);
        readPresetBags(in);
        // Modulator records are not kept; skipChunk checks the tag and passes over the payload.
        skipChunk(in, "pmod");
        readPresetGenerators(in);
        readInstruments(in);
        readInstrumentBags(in);
        skipChunk(in, "imod");
        readInstrumentGenerators(in);
        readSampleHeaders(in);
    }

    private void readInstrumentBags(InputStream in) throws IOException {
        data.instrumentBags = readChunkRecords(in, "ibag", 4, new RecordDecoder<ZoneBag>() {
            @Override
            public ZoneBag decode(byte[] bytes) {
                int startIndex = ByteReader.readUint16(bytes, 0);
                return new ZoneBag(startIndex);
            }
        });
    }

    private void readInstrumentGenerators(InputStream in) throws IOException {
        data.instrumentGenerators = readChunkRecords(in, "igen", 4, new RecordDecoder<Generator>() {
            @Override
            public Generator decode(byte[] b) {
                int index = ByteReader.readUint16(b, 0);
                int amount = ByteReader.readUint16(b, 2);
                // The first field is used as an ordinal into GeneratorType, so a value at or past
                // the number of constants throws ArrayIndexOutOfBoundsException; the amount stays
                // as the raw unsigned 16-bit value, 0 to 65535.
                return new Generator(Generator.GeneratorType.values()[index], amount);
            }
        });
    }

    private void readInstruments(InputStream in) throws IOException {
        data.instruments = readChunkRecords(in, "inst", 22, new RecordDecoder<Instrument>() {
            @Override
            public Instrument decode(byte[] bytes) {
                String name = readName(bytes);
                // Bytes 20-21 hold the index of the instrument's first zone in ibag;
                // resolveReferences uses it as the start of the instrument's zone range.
                int firstZone = ByteReader.readUint16(bytes, 20);
                return new Instrument(name, firstZone);
            }
        });
    }

    private void readPresetBags(InputStream in) throws IOException {
        data.presetBags = readChunkRecords(in, "pbag", 4, new RecordDecoder<ZoneBag>() {
            @Override
            public ZoneBag decode(byte[] bytes) {
                int startIndex = ByteReader.readUint16(bytes, 0);
                return new ZoneBag(startIndex);
            }
        });
    }

    private void readPresetGenerators(InputStream in) throws IOException {
        data.presetGenerators = readChunkRecords(in, "pgen", 4, new RecordDecoder<Generator>() {
            @Override
            public Generator decode(byte[] b) {
                int index = ByteReader.readUint16(b, 0);
                int amount = ByteReader.readUint16(b, 2);
                return new Generator(Generator.GeneratorType.values()[index], amount);
            }
        });
    }

    private void readPresetHeaders(InputStream inputStream) throws IOException {
        ArrayList<PresetHeader> headers = readChunkRecords(inputStream, "phdr", 38, new RecordDecoder<PresetHeader>() {
            @Override
            public PresetHeader decode(byte[] bytes) {
                String name = readName(bytes);
                // The preset number sits at offset 20, the bank at 22 and the first bag index at
                // 24; bytes 26 to 37 are not read.
                int firstBag = ByteReader.readUint16(bytes, 24);
                int bank = ByteReader.readUint16(bytes, 22);
                int presetNumber = ByteReader.readUint16(bytes, 20);
                return new PresetHeader(name, presetNumber, bank, firstBag);
            }
        });
        for (PresetHeader header : headers) {
            data.addPreset(header);
        }
    }

    /**
     * Reads the tag and the 32-bit payload size, then as many whole records as fit. Example: a
     * phdr size of 380 with 38-byte records gives numRecords 9, and the loop runs i = 0..9,
     * decoding 10 records. Every recordSize used here is at least 4, so the tag and size reads fit
     * in the buffer.
     */
    private ArrayList readChunkRecords(InputStream inputStream, String header, int recordSize, RecordDecoder decoder) throws IOException {
        byte[] b = new byte[recordSize];
        inputStream.read(b, 0, 4);
        ByteReader.checkTag(header, b, 4);
        inputStream.read(b, 0, 4); // payload size
        long size = ByteReader.readUint32(b, 0);
        int numRecords = (int) (size / recordSize) - 1;
        ArrayList list = new ArrayList();
        for (int i = 0; i <= numRecords; i++) {
            inputStream.read(b, 0, recordSize);
            list.add(decoder.decode(b));
        }
        return list;
    }

    private void readSampleHeaders(InputStream in) throws IOException {
        data.sampleHeaders = readChunkRecords(in, "shdr", 46, new RecordDecoder<SampleHeader>() {
            @Override
            public SampleHeader decode(byte[] bytes) {
                String name = readName(bytes);
                long start = ByteReader.readUint32(bytes, 20);
                long end = ByteReader.readUint32(bytes, 24);
                long startLoop = ByteReader.readUint32(bytes, 28);
                long endLoop = ByteReader.readUint32(bytes, 32);
                long sampleRate = ByteReader.readUint32(bytes, 36);
                // Bytes 40 and 41 are read as unsigned values from 0 to 255; bytes 42-43 are not
                // decoded.
                int pitch = bytes[40] & 0xff;
                int pitchCorrection = bytes[41] & 0xff;
                int sampleType = ByteReader.readUint16(bytes, 44);
                return new SampleHeader(name, start, end, startLoop, endLoop, sampleRate, pitch, pitchCorrection, sampleType);
            }
        });
    }

    static void skipChunk(InputStream in, String tag) throws IOException {
        byte[] b = new byte[4];
        in.read(b, 0, 4);
        // A null tag skips whatever chunk comes next without checking its name.
        if (tag != null) {
            ByteReader.checkTag(tag, b, 4);
        }
        in.read(b, 0, 4); // chunk length
        long chunkLength = ByteReader.readUint32(b, 0);
        long skipped = 0;
        long lastSkip;
        // InputStream.skip may skip fewer bytes than asked, so it is repeated until the whole
        // length is passed or a call skips nothing. In the second case skipped stays short, which
        // raises TruncatedChunkException.
        do {
            lastSkip = in.skip(chunkLength - skipped);
            skipped += lastSkip;
        } while (lastSkip > 0 && skipped < chunkLength);

        if (skipped < chunkLength) {
            throw new TruncatedChunkException();
        }
    }

    public void load(InputStream in) throws IOException {
        loadSoundFont(in, true);
    }

    public void loadSoundFont(InputStream in, boolean discardSampleData) throws IOException {
        readRiffHeader(in);
        readInfoChunk(in);
        readSampleData(in);
        readPdtaChunk(in);
        // onLoaded runs before the sample bytes are dropped, so the subclass still sees them. It
        // also runs before resolveReferences, so zones, generators and instrument links are not
        // yet filled in at that point.
        onLoaded(data);
        if (discardSampleData) {
            data.setSampleData(null);
        }
        resolveReferences();
    }

    protected abstract void onLoaded(SoundFontData data);

    public SoundFontData getData() {
        return data;
    }

    /**
     * Each preset, bag and instrument stores only its start index, and its end is the next entry's
     * start. Each pass therefore walks the list pairwise, and the final entry only marks the end
     * of the one before it.
     */
    void resolveReferences() {
        PresetHeader prev = null;
        // Runs to getPresetCount inclusive, so the header at that index supplies zoneEnd for the
        // last counted preset.
        for (int i = 0; i <= data.getPresetCount(); i++) {
            PresetHeader header = data.getPreset(i);
            if (prev != null) {
                prev.zoneEnd = header.zoneStart;
            }
            prev = header;
        }

        ZoneBag prevBag = null;
        for (ZoneBag bag : data.presetBags) {
            if (prevBag != null) {
                // With bag starts 0, 3 and 5, the first two bags get endIndex 3 and 5; the last
                // bag is never given an end or generators.
                prevBag.endIndex = bag.startIndex;
                for (int i = prevBag.getGeneratorStart(); i < prevBag.getGeneratorEnd(); i++) {
                    prevBag.generators.add(data.presetGenerators.get(i));
                }
            }
            prevBag = bag;
        }
        // Only presets below getPresetCount get zones, taken from presetBags from zoneStart up to
        // but not including zoneEnd.
        for (int i = 0; i < data.getPresetCount(); i++) {
            PresetHeader header = data.getPreset(i);
            for (int j = header.zoneStart; j < header.zoneEnd; j++) {
                header.addZone(data.presetBags.get(j));
            }
        }
        prevBag = null;
        for (ZoneBag bag : data.instrumentBags) {
            if (prevBag != null) {
                prevBag.endIndex = bag.startIndex;
                for (int i = prevBag.getGeneratorStart(); i < prevBag.getGeneratorEnd(); i++) {
                    prevBag.generators.add(data.instrumentGenerators.get(i));
                }
            }
            prevBag = bag;
        }
        // Instrument zone ranges come from consecutive instruments' zone starts in the same way;
        // the last instrument adds no zones.
        Instrument prevInst = null;
        for (Instrument inst : data.instruments) {
            if (prevInst != null) {
                prevInst.zoneEnd = inst.getZoneStart();
                for (int i = prevInst.getZoneStart(); i < prevInst.zoneEnd; i++) {
                    prevInst.addZone(data.instrumentBags.get(i));
                }
            }
            prevInst = inst;
        }
        // Placed last so that the instrument list passed to resolveInstruments already has its
        // zones and generators attached; like the first loop, it includes index getPresetCount.
        for (int i = 0; i <= data.getPresetCount(); i++) {
            PresetHeader header = data.getPreset(i);
            header.resolveInstruments(data.instruments);
        }
    }

    void readRiffHeader(InputStream in) throws IOException {
        byte[] b = new byte[4];
        in.read(b, 0, 4);
        ByteReader.checkTag("RIFF", b, 4);
        // Keeps the id and the declared size of the sfbk form; the size is not compared with the
        // stream.
        data.riffId = new String(b, 0, 4);
        in.read(b, 0, 4); // sfbk chunk length
        data.riffSize = ByteReader.readUint32(b, 0);
        in.read(b, 0, 4);
        ByteReader.checkTag("sfbk", b, 4);
    }

    void readInfoChunk(InputStream in) throws IOException {
        byte[] b = new byte[4];
        in.read(b, 0, 4);
        ByteReader.checkTag("LIST", b, 4);
        in.read(b, 0, 4); // list length
        data.infoSize = ByteReader.readUint32(b, 0);
        in.read(b, 0, 4);
        ByteReader.checkTag("INFO", b, 4);
        in.read(b, 0, 4);
        ByteReader.checkTag("ifil", b, 4);
        in.read(b, 0, 4);
        in.read(b, 0, 4);
        int majorVersion = ByteReader.readUint16(b, 0);
        int minorVersion = ByteReader.readUint16(b, 2);
        // The minor version is divided by 10 and added to the major version: major 2 and minor 1
        // give 2.1.
        data.version = majorVersion + minorVersion / 10f;

        // infoSize counts from the INFO tag, and 16 bytes of it are already consumed: the INFO
        // tag, the ifil tag, the ifil length and the version. The remaining sub-chunks are
        // skipped. Example: an infoSize of 100 leaves 84 bytes to skip.
        long toSkip = data.infoSize - 16;
        long lastSkip;
        do {
            lastSkip = in.skip(toSkip);
            toSkip -= lastSkip;
        } while (lastSkip > 0 && toSkip > 0);
        if (toSkip > 0) {
            throw new TruncatedChunkException();
        }
    }


    void readSampleData(InputStream in) throws IOException {
        byte[] b = new byte[4];
        in.read(b, 0, 4);
        ByteReader.checkTag("LIST", b, 4);
        in.read(b, 0, 4); // list length
        in.read(b, 0, 4);
        ByteReader.checkTag("sdta", b, 4);
        in.read(b, 0, 4);
        ByteReader.checkTag("smpl", b, 4);
        in.read(b, 0, 4);
        long declaredLength = ByteReader.readUint32(b, 0);
        // readUint32 returns a long up to 4294967295; a length above Integer.MAX_VALUE cannot size
        // a byte array, so it is rejected here.
        if (declaredLength < 0 || declaredLength > Integer.MAX_VALUE) {
            throw new IOException("Invalid sample data length: " + declaredLength);
        }
        int sampleDataLength = (int) declaredLength;
        // The initial capacity is capped at 64 KiB so a large declared length does not allocate up
        // front; the stream grows as bytes actually arrive.
        ByteArrayOutputStream sampleData = new ByteArrayOutputStream(Math.min(sampleDataLength, 1 << 16));
        byte[] buffer = new byte[8192];
        // a single read may return fewer bytes than requested
        int totalRead = 0;
        while (totalRead < sampleDataLength) {
            int count = in.read(buffer, 0, Math.min(buffer.length, sampleDataLength - totalRead));
            // End of stream stops the copy without an error, so the stored sample data can be
            // shorter than declaredLength.
            if (count < 0) {
                break;
            }
            sampleData.write(buffer, 0, count);
            totalRead += count;
        }
        // loadSoundFont may replace this with null after onLoaded when discardSampleData is true.
        data.setSampleData(sampleData.toByteArray());
    }
}
