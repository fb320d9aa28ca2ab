/*
 * Holds two fixed integer resource identifiers as compile-time constants.
 */
package app.metronome3;

public abstract class ResourceIds {
    public static final int messageResId = 2131623994;
    public static final int titleResId = 2131623997;
}
