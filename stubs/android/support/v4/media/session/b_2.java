// Stand-in for a minified helper of an outside library (the support library's media session
// package), called as b_2.a(listener) by app.metronome.BeatState before it throws.
package android.support.v4.media.session;

import java.util.Objects;

public final class b_2 {
    private b_2() {
    }

    public static void a(Object value) {
        Objects.requireNonNull(value);
    }
}
