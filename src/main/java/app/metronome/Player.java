/*
 * Player adds the writable side, tempo, multiplier and pattern, to the read-only PlayerState, and
 * declares the callback types and enums used to report beats, transport state and playback mode.
 */
package app.metronome;

public interface Player extends PlayerState
{
    /**
     * Receives each scheduled beat with its bar, beat and tick duration.
     */
    static interface BeatListener
    {
        public void onBeat(boolean soundOn, int bar, int beat, long tickDurationMs);
    }

    static enum TransportState
    {
        STOP,
        PLAY,
        PAUSE;
    }

    static enum PlaybackMode
    {
        metronome,
        advanced,
        drums,
    }

    static interface PlayerListener
    {
        void onReset();

        void onVolumePercentChanged(int volumePercent);

        void onMaxTempoChanged(int maxTempo);

        void onTempoChanged(float tempo);

        void onTempoMultiplierChanged(float multiplier);

        void onLoadingChanged(boolean pending);

        void onTransportChanged(TransportState state);

        /**
         * Called with the engine's active pattern and current mode after any pattern edit or
         * replacement.
         */
        void onPatternChanged(Pattern newPattern, PlaybackMode mode);
    }

    void setTempoMultiplier(float multiplier);

    void setTempo(float tempo);

    void setPattern(Pattern newPattern);
}
