package soundfont.reader;

import java.util.ArrayList;
import java.util.List;

public class Instrument {
    private final String name;
    private final int zoneStart;
    int zoneEnd;
    final List<ZoneBag> zones = new ArrayList<ZoneBag>();

    Instrument(String name, int zoneStart) {
        this.name = name;
        this.zoneStart = zoneStart;
    }

    int getZoneStart() {
        return zoneStart;
    }

    void addZone(ZoneBag zone) {
        zones.add(zone);
    }
}
