package tokens;

import observable.ValueSource;

/**
 * Hands out subscription tokens; each one is new and equal only to itself.
 */
public final class TokenFactory {
    private TokenFactory() {
    }

    public static ValueSource.Token newToken() {
        return new ValueSource.Token();
    }
}
