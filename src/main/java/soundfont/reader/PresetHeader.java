package soundfont.reader;

import java.util.ArrayList;
import java.util.List;

public class PresetHeader {
    private final String name;
    private final int presetNumber;
    private final int bank;
    final int zoneStart;
    int zoneEnd;
    final List<ZoneBag> zones = new ArrayList<ZoneBag>();

    PresetHeader(String name, int presetNumber, int bank, int zoneStart) {
        this.name = name;
        this.presetNumber = presetNumber;
        this.bank = bank;
        this.zoneStart = zoneStart;
    }

    public int getPresetNumber() {
        return presetNumber;
    }

    public int getBank() {
        return bank;
    }

    void addZone(ZoneBag zone) {
        zones.add(zone);
    }

    /** Links each zone to the instrument its instrument generator names. */
    void resolveInstruments(ArrayList<Instrument> instruments) {
        for (ZoneBag zone : zones) {
            for (Generator gen : zone.generators) {
                if (gen.type == Generator.GeneratorType.instrument) {
                    zone.instrument = instruments.get(gen.amount);
                }
            }
        }
    }
}
