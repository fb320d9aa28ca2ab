package soundfont.reader;

import java.util.ArrayList;

/**
 * What a parser reads from one bank. Each record list keeps its terminal record (EOP, EOI, EOS
 * and the last bag and generator), which the counts leave out.
 */
public class SoundFontData {
    String riffId;
    long riffSize;
    long infoSize;
    float version;
    ArrayList<ZoneBag> presetBags;
    ArrayList<Generator> presetGenerators;
    ArrayList<Instrument> instruments;
    ArrayList<ZoneBag> instrumentBags;
    ArrayList<Generator> instrumentGenerators;
    ArrayList<SampleHeader> sampleHeaders;
    private final ArrayList<PresetHeader> presets = new ArrayList<PresetHeader>();
    private byte[] sampleData;

    void addPreset(PresetHeader header) {
        presets.add(header);
    }

    public int getPresetCount() {
        return presets.size() - 1;
    }

    public PresetHeader getPreset(int i) {
        return presets.get(i);
    }

    /** @return the preset with this bank and preset number, or null */
    public PresetHeader findPreset(int bank, int presetNumber) {
        for (int i = 0; i < getPresetCount(); i++) {
            PresetHeader header = presets.get(i);
            if (header.getBank() == bank && header.getPresetNumber() == presetNumber) {
                return header;
            }
        }
        return null;
    }

    void setSampleData(byte[] sampleData) {
        this.sampleData = sampleData;
    }

    public byte[] getSampleData() {
        return sampleData;
    }

    public int getSampleCount() {
        return sampleHeaders.size() - 1;
    }

    public SampleHeader getSampleHeader(int i) {
        return sampleHeaders.get(i);
    }
}
