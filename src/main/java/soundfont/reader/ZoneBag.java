package soundfont.reader;

import java.util.ArrayList;
import java.util.List;

/**
 * A preset or instrument zone: the generators from startIndex up to endIndex.
 */
public class ZoneBag {
    final int startIndex;
    int endIndex;
    final List<Generator> generators = new ArrayList<Generator>();
    /** The instrument a preset zone plays; null for instrument zones and a preset's global zone. */
    Instrument instrument;

    ZoneBag(int startIndex) {
        this.startIndex = startIndex;
    }

    int getGeneratorStart() {
        return startIndex;
    }

    int getGeneratorEnd() {
        return endIndex;
    }
}
