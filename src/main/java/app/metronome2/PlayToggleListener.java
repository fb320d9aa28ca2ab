/*
 * Callback that MetronomeController runs when TOGGLE_PLAYING stops a session with a true flag.
 */
package app.metronome2;

public abstract class PlayToggleListener {

    public abstract void onToggle();
}
