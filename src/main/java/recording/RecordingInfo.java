package recording;

import java.util.UUID;

/**
 * What a recording is made for: the account, the session, the song (null when there is none) and
 * its title.
 */
public class RecordingInfo {
    public final String accountId;
    public final UUID sessionId;
    public final UUID songId;
    public final String title;

    public RecordingInfo(String accountId, UUID sessionId, UUID songId, String title) {
        this.accountId = accountId;
        this.sessionId = sessionId;
        this.songId = songId;
        this.title = title;
    }
}
