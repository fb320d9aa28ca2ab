package audio;

import java.util.Locale;

/**
 * Tells audio files apart from other files by their name's extension.
 */
public final class AudioFiles {
    private static final String[] EXTENSIONS = {
            ".m4a", ".aac", ".mp3", ".ogg", ".opus", ".wav", ".flac", ".3gp", ".amr"
    };

    private AudioFiles() {
    }

    public static boolean isAudioFile(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
