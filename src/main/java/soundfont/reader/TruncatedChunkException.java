package soundfont.reader;

import java.io.IOException;

public class TruncatedChunkException extends IOException {

    public TruncatedChunkException() {
        super("chunk ends before its declared length");
    }
}
