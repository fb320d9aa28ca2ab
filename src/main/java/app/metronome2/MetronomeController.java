/*
 * Translates protobuf commands into calls on a MetronomeEngine and mirrors engine changes back to
 * one client. The constructor registers a beat listener that forwards each beat through onSound,
 * and a PlayerListener that resends engine state on tempo, transport, pattern, multiplier,
 * loading, max tempo and volume changes and reports onStopped on reset. handleCommand is the
 * single entry point: it switches on the command type and parses the payload bytes into the
 * message type that command expects. Starting playback picks a DrumTrack for setlist JSON, a
 * PrefetchTrack for preset-list JSON, or a PatternTrack from createPlayer. The timer and exercise
 * settings objects are handed to those tracks and later rewritten in place by update commands.
 */
package app.metronome2;

import app.metronome.BarPattern;
import app.metronome.BeatState;
import app.metronome.ClockConfig;
import app.metronome.DrumTrack;
import app.metronome.KitLibrary;
import app.metronome.MetronomeEngine;
import app.metronome.Options;
import app.metronome.Pattern;
import app.metronome.PatternFactory;
import app.metronome.PatternTrack;
import app.metronome.Player;
import app.metronome.PrefetchTrack;
import app.metronome.SpeedTrainer;
import app.metronome.TimingSettings;

import app.sound.PlaybackConfig;
import app.playback.StartOptions;
import app.sound.SoundPlayer;

import app.settings.SettingsProto;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Applies SettingsProto commands to a MetronomeEngine and reports state back through
 * ClientCallbacks as METRONOME_STATE or MIXER_SETTINGS messages. While a setlist or preset list
 * plays, SET_BPM and INCREMENT_BPM are ignored. resetPlayback and an idle TOGGLE_PLAYING clear both
 * fields.
 */
public class MetronomeController {

    private final MetronomeEngine metronome;
    private final SpeedTrainer.Listener pulseSource;
    /**
     * One BeatState handed to every DrumTrack and PrefetchTrack, and to PatternTracks while the
     * speed trainer is on; UPDATE_TIMER_SETTINGS rewrites it without replacing it.
     */
    private final BeatState timerSettings = new BeatState();
    /**
     * Handed to every SpeedTrainer; UPDATE_EXERCISE_SETTINGS rewrites its timing windows and
     * bar-skipping options.
     */
    private final ClockConfig exerciseSettings = new ClockConfig();
    private final ClientCallbacks callbacks;
    private final SoundPlayer soundPlayer;
    private final PlayToggleListener toggleListener;

    /**
     * The DrumTrack started from setlist JSON, or null; kept so SET_SONG_REPEAT_MODE can change
     * its loop flag while it plays.
     */
    private DrumTrack songPlayer;
    /**
     * Outlives sessions and is passed to each new DrumTrack, so repeat mode can be chosen before
     * playback starts.
     */
    private boolean songRepeat;
    /**
     * Read only when createPlayer builds a track, so a change affects the next TOGGLE_PLAYING or
     * TAP_TEMPO start, not a running track.
     */
    private boolean speedTrainerEnabled = true;
    /**
     * Set by LOAD_SOUND_CONFIG. While true, SET_VOLUME is ignored and the volume percent stays pinned
     * to 100.
     */
    private boolean volumeLocked = false;
    /**
     * The PrefetchTrack started from preset-list JSON, or null; SET_SETLIST_POSITION acts only
     * while it is set.
     */
    private PrefetchTrack setlistPlayer;

    /**
     * onState carries a MetronomeConfig holding a mode tag and a serialized payload, onSound
     * carries one message per beat, onPulse comes from speed trainers and onStopped from an engine
     * reset.
     */
    public interface ClientCallbacks {
        void onState(SettingsProto.MetronomeConfig config);
        void onPulse();
        void onSound(SettingsProto.Limits limits);
        void onStopped();
    }

    public MetronomeController(MetronomeEngine metronome, SoundPlayer soundPlayer, PlayToggleListener toggleListener, ClientCallbacks callback) {
        this.callbacks = callback;
        this.metronome = metronome;
        this.soundPlayer = soundPlayer;
        // Built once, so every SpeedTrainer from createPlayer reports pulses to the same callback.
        pulseSource = callback::onPulse;
        this.toggleListener = toggleListener;

        // onBeat is static, so the lambda passes the constructor parameters to it rather than
        // reading fields.
        metronome.addBeatListener((accented, bar, beat, tick) -> onBeat(callback, metronome, accented, bar, beat, tick));
        metronome.addListener(new Player.PlayerListener() {
            @Override
            public void onReset() {
                callback.onStopped();
            }

            @Override
            public void onTempoChanged(float tempo) {
                sendMetronome();
            }

            @Override
            public void onTransportChanged(Player.TransportState state) {
                sendMetronome();
            }

            @Override
            public void onPatternChanged(Pattern state, Player.PlaybackMode mode) {
                sendMetronome();
                sendMixer(mode);
            }

            @Override
            public void onTempoMultiplierChanged(float multiplier) {
                sendMetronome();
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                sendMetronome();
            }

            @Override
            public void onMaxTempoChanged(int value) {
                sendMetronome();
            }

            @Override
            public void onVolumePercentChanged(int value) {
                sendMetronome();
            }
        });

        // Pushes the mixer for the engine's current mode once, before any command arrives.
        sendMixer(metronome.getMode());
    }

    /**
     * Copies the thirteen profile fields positionally, so their order must match the
     * PlaybackConfig constructor.
     */
    private PlaybackConfig toSoundConfig(SettingsProto.Profile op) {
        return new PlaybackConfig(op.getTempo(), op.getBeatsPerBar(), op.getBeatUnit(), op.getClicksPerBeat(), op.getSwing(), op.getVolume(), op.getPan(), op.getMuteMask(), op.getLoopCount(), op.getFadeMs(), op.getStartOffset(), op.getEndOffset(), op.getRepeatCount());
    }

    private PatternTrack createPlayer() {
        // With the speed trainer off there is no SpeedTrainer, and the track gets a fresh BeatState,
        // so timerSettings do not reach it. The pattern is read at call time.
        return new PatternTrack(metronome.getPattern(), speedTrainerEnabled ? new SpeedTrainer(metronome, exerciseSettings, pulseSource) : null, speedTrainerEnabled ? timerSettings : new BeatState());
    }

    private void applyBarSkipping(Options op, SettingsProto.Reading message) {
        op.setFromPreset(message.getCount(), message.getWidth(), message.getHeight(), message.getRatio(), message.getOffset(), message.getScale(), message.getLevel());
        op.setEnabled(message.getEnabled());
    }

    /**
     * Maps the generic field names onto the window: valueOne to repeats, flagSix to forward,
     * valueTwo to targetTempo, valueThree to tempoStep, valueFive to limit, flagFour to enabled.
     * Only these six fields are read.
     */
    private void copyWindow(TimingSettings.TimingWindow op, SettingsProto.Settings message) {
        op.repeats = message.getValueOne();
        op.forward = message.getFlagSix();
        op.targetTempo = message.getValueTwo();
        op.tempoStep = message.getValueThree();
        op.limit = message.getValueFive();
        op.setEnabled(message.getFlagFour());
    }

    /**
     * The first message of the pair fills the early window and the second the late one.
     */
    private void applyWindows(TimingSettings op, SettingsProto.PairMessage message) {
       copyWindow(op.getEarlyWindow(), message.getFirst());
       copyWindow(op.getLateWindow(), message.getSecond());
    }

    /**
     * Case-sensitive on the first letter: 'E' gives 2, 'M' gives 0, and any other character,
     * including lowercase 'e', gives 1.
     */
    private int toBeatType(char label) {
        switch (label) {
            case 'E': {
                return 2;
            }

            case 'M': {
                return 0;
            }

            default: {
                return 1;
            }
        }
    }

    private SettingsProto.PlaybackState toPlaybackState(Player.TransportState state) {
        switch (state) {
            case STOP: {
                return SettingsProto.PlaybackState.STATE_STOP;
            }

            case PLAY: {
                return SettingsProto.PlaybackState.STATE_PLAY;
            }

            case PAUSE: {
                return SettingsProto.PlaybackState.STATE_PAUSE;
            }
        }

        return null;
    }

    /**
     * Adds one Tempo entry per mixer channel in channel order, so list index equals channel index,
     * which UPDATE_MIXER_SETTINGS relies on when reading entries back. ClickMode is picked by
     * position from PlaybackMode's ordinal, so both enums must list their modes in the same order.
     */
    private SettingsProto.Header toMixerProto(Player.PlaybackMode mode) {
        var mixer = metronome.getMixerFor(mode);
        var builder = SettingsProto.Header.newBuilder()
                .setMode(SettingsProto.ClickMode.values()[mode.ordinal()])
                .setEnabled(metronome.isKitReady());

        for ( int idx = 0; idx < mixer.getChannelCount(); idx++ ) {
            builder.addTempos(
                    SettingsProto.Tempo.newBuilder()
                            .setDecibels(mixer.getDecibels(idx))
                            .setSoloed(mixer.isSoloed(idx))
                            .setMuted(mixer.isMuted(idx))
            );
        }

        return builder.build();
    }

    /**
     * Proto field names differ from what they carry: offset gets beats per bar, length gets
     * subdivisions per beat, volume gets the tempo multiplier and beatsPerBar gets the volume
     * percent. Tempo is rounded, so 120.6 is sent as 121.
     */
    private SettingsProto.Settings2 toMetronomeProto(Pattern pattern) {
        return SettingsProto.Settings2.newBuilder()
                .setTempo(Math.round(metronome.getTempo()))
                .setOffset(pattern.getBeatsPerBar())
                .setLength(pattern.getSubdivisionsPerBeat())
                .setState(toPlaybackState(metronome.getTransportState()))
                .setVolume(metronome.getTempoMultiplier())
                .setName(pattern.getName())
                .setBeatsPerBar(metronome.getVolumePercent())
                .setMaxTempo(metronome.getMaxTempo())
                .setSchedulerRunning(metronome.isSchedulerRunning())
                .build();
    }

    /**
     * The bar index goes into setBeat and the beat index into setBar; tick and playback time are
     * cast to int, keeping only their low 32 bits.
     */
    private static void onBeat(ClientCallbacks callback, MetronomeEngine metronome, boolean accented, int bar, int beat, long tick) {
        callback.onSound(
                SettingsProto.Limits.newBuilder()
                            .setAccented(accented)
                            .setBeat(bar)
                            .setBar(beat)
                            .setTick((int)tick)
                            .setPlaybackTime((int)metronome.getPlaybackTime())
                            .build()
            );
    }

    /**
     * Reads priority as the tempo, value as the pattern label, and maxLength and minLength as
     * beats per bar and clicks per beat, matching the order PatternFactory.create takes.
     */
    private void loadPreset(SettingsProto.Tag op) {
        // The BPM multiplier goes back to 1 before the new tempo is applied.
        metronome.setTempoMultiplier(1.f);
        metronome.setTempo(op.getPriority());

        var pattern = PatternFactory.create(op.getValue(), op.getMaxLength(), op.getMinLength());

        // Because instanceof binds tighter than ^ and ^ tighter than &&, playback stops only while
        // a session is active and exactly one of the old and new patterns is a BarPattern;
        // swapping like for like keeps playing.
        if ( metronome.isSessionActive() && metronome.getPattern() instanceof BarPattern ^ pattern instanceof BarPattern) {
            metronome.stopPlayback();
        }
 
        metronome.setPattern(pattern);
    }

    /**
     * Mixer and metronome messages share one envelope, so the client tells them apart only by the
     * mode tag.
     */
    private void sendMixer(Player.PlaybackMode mode) {
        callbacks.onState(
            SettingsProto.MetronomeConfig.newBuilder()
                    .setMode(SettingsProto.MetronomeMode.MIXER_SETTINGS)
                    .setPayload(toMixerProto(mode).toByteString())
                    .build());
    }

    private void sendMetronome() {
        callbacks.onState(
                SettingsProto.MetronomeConfig.newBuilder()
                        .setMode(SettingsProto.MetronomeMode.METRONOME_STATE)
                        .setPayload(toMetronomeProto(metronome.getPattern()).toByteString())
                        .build());
    }

    /**
     * Dropping both track references lets SET_BPM and INCREMENT_BPM through again and keeps
     * SET_SETLIST_POSITION and SET_SONG_REPEAT_MODE from reaching a finished track.
     */
    private void resetPlayback() {
        metronome.stopPlayback();
        metronome.setTempoMultiplier(1.f);
        songPlayer = null;
        setlistPlayer = null;
    }

    private void updateExercise(SettingsProto.LabeledRecord message) {
        // Mutates the shared ClockConfig in place, and every SpeedTrainer built by createPlayer
        // holds that same object.
        applyWindows(exerciseSettings.timing, message.getValueMessage());
        applyBarSkipping(exerciseSettings.barSettings, message.getMetadataMessage());
    }

    /**
     * secondFlag only chooses the order: when true setPeriod runs before setBeats, otherwise
     * after; both calls get the same values and firstFlag either way.
     */
    private void updateTimer(SettingsProto.Response message) {
        if (message.getSecondFlag()) {
            timerSettings.setPeriod(message.getSecondValue(), message.getFirstFlag());
            timerSettings.setBeats(message.getFirstValue(), message.getFirstFlag());
        } else {
            timerSettings.setBeats(message.getFirstValue(), message.getFirstFlag());
            timerSettings.setPeriod(message.getSecondValue(), message.getFirstFlag());
        }

        timerSettings.setLevel(message.getThirdValue());
        timerSettings.setEnabled(message.getThirdFlag());
        timerSettings.setMuted(message.getFourthFlag());
    }

    /**
     * A payload that does not parse as the expected message throws InvalidProtocolBufferException
     * to the caller before any state changes; command types without a case do nothing.
     */
    public void handleCommand(SettingsProto.Command command) throws InvalidProtocolBufferException {
        switch (command.getCommand()) {
            case TOGGLE_PLAYING: {
                if (metronome.isSessionActive()) {
                    // The BoolValue flag, or a Setting's enabled flag when it is null, decides
                    // whether toggleListener is told; the stop below happens either way.
                    var flag = SettingsProto.BoolValue.parseFrom(command.getPayload().toByteArray());
                    var result = flag == null || flag.getValue();

                    if ( flag == null ) {
                        var setting = SettingsProto.Setting.parseFrom(command.getPayload().toByteArray());
                        result = setting == null || setting.getEnabled();
                    }

                    if ( result ) {
                        toggleListener.onToggle();
                    }

                    // toggling a running session always stops it
                    resetPlayback();
                    break;
                }

                // Tries the Setting's label as setlist JSON first, then as preset-list JSON, then
                // falls back to the current pattern. For example, a label with "title" and
                // "presets" but no "sections" fails parseSetlist and starts a PrefetchTrack, and
                // text that is not JSON fails both and starts a plain PatternTrack.
                songPlayer = null;
                setlistPlayer = null;
                var message = SettingsProto.Setting.parseFrom(command.getPayload().toByteArray());
                var setlist = JsonParsers.parseSetlist(message.getLabel());

                if (setlist != null) {
                    var limit = message.getLimit();
                    // The current songRepeat value is passed in, so a repeat mode set while idle
                    // applies from the first bar.
                    songPlayer = new DrumTrack(metronome, timerSettings, setlist, limit, songRepeat);
                    metronome.startWith(songPlayer);
                    break;
                }

                var presets = JsonParsers.parsePresets(message.getLabel());

                if (presets != null) {
                    var limit = message.getLimit();
                    setlistPlayer = new PrefetchTrack(metronome, timerSettings, presets, limit);
                    metronome.startWith(setlistPlayer);
                    break;
                }

                metronome.startWith(createPlayer());
                break;
            }

            case STOP_PLAYING: {
                // When idle this is a no-op, so the track references are not cleared here.
                if (!metronome.isSessionActive()) {
                    break;
                }

                resetPlayback();
                break;
            }


            case SET_BPM: {
                if (metronome.isSessionActive() && (songPlayer != null || setlistPlayer != null)) {
                    break;
                }

                var message = SettingsProto.IntValue.parseFrom(command.getPayload().toByteArray());
                metronome.setTempo(message.getValue());
                break;
            }

            case INCREMENT_BPM: {
                if (metronome.isSessionActive() && (songPlayer != null || setlistPlayer != null)) {
                    break;
                }

                var message = SettingsProto.IntValue.parseFrom(command.getPayload().toByteArray());
                // Adds to the current tempo, so a payload of -5 takes 120 to 115.
                metronome.setTempo(metronome.getTempo() + message.getValue());
                break;
            }

            case SET_BEATS_PER_BAR: {
                var message = SettingsProto.IntValue.parseFrom(command.getPayload().toByteArray());
                // setPatternSize takes the beats per bar and the subdivisions per beat. This
                // replaces the beats per bar and keeps the subdivisions per beat; SET_CLICKS_PER_BEAT does the reverse.
                metronome.setPatternSize(message.getValue(), metronome.getPattern().getSubdivisionsPerBeat());
                break;
            }

            case SET_CLICKS_PER_BEAT: {
                var message = SettingsProto.IntValue.parseFrom(command.getPayload().toByteArray());
                metronome.setPatternSize(metronome.getPattern().getBeatsPerBar(), message.getValue());
                break;
            }

            case SET_BPM_MULTIPLIER: {
                var message = SettingsProto.FloatValue.parseFrom(command.getPayload().toByteArray());
                // The multiplier is stored through setTempoMultiplier. loadPreset and resetPlayback reset
                // it to 1.
                metronome.setTempoMultiplier(message.getValue());
                break;
            }

            case SET_BEAT_TYPE: {
                var message = SettingsProto.Label.parseFrom(command.getPayload().toByteArray());
                // count selects the step and the first letter of name selects its type through
                // toBeatType.
                metronome.setMetronomeStep(message.getCount(), toBeatType(message.getName().charAt(0)));
                break;
            }

            case SET_MAXIMUM_BPM: {
                var message = SettingsProto.IntValue.parseFrom(command.getPayload().toByteArray());
                metronome.setMaxTempo(message.getValue());
                break;
            }

            case UPDATE_TIMER_SETTINGS: {
                var message = SettingsProto.Response.parseFrom(command.getPayload().toByteArray());
                updateTimer(message);
                break;
            }

            case UPDATE_EXERCISE_SETTINGS: {
                var message = SettingsProto.LabeledRecord.parseFrom(command.getPayload().toByteArray());
                updateExercise(message);
                break;
            }

            case LOAD_PRESET: {
                var message = SettingsProto.Tag.parseFrom(command.getPayload().toByteArray());
                loadPreset(message);
                break;
            }

            case SET_SONG_REPEAT_MODE: {
                var message = SettingsProto.BoolValue.parseFrom(command.getPayload().toByteArray());
                // Stored even with no song loaded, and applied at once to a running DrumTrack.
                songRepeat = message.getValue();

                if (songPlayer != null) {
                    songPlayer.setLoop(songRepeat);
                }

                break;
            }

            case SET_SPEED_TRAINER_AND_TIMER_ENABLED: {
                var message = SettingsProto.BoolValue.parseFrom(command.getPayload().toByteArray());
                // Only tracks built later by createPlayer see the new value.
                speedTrainerEnabled = message.getValue();
                break;
            }

            case SET_SETLIST_POSITION: {
                var message = SettingsProto.IntValue.parseFrom(command.getPayload().toByteArray());

                if ( setlistPlayer != null ) {
                    // Ignored unless a preset-list session started a PrefetchTrack.
                    setlistPlayer.loadSound(message.getValue());
                }

                break;
            }

            case ENABLE_TICK: {
                var message = SettingsProto.BeatPattern.parseFrom(command.getPayload().toByteArray());
                metronome.setEditableStep(message.getTempo(), message.getBeatsPerBar(), message.getBeatUnit(), message.getAccented());
                break;
            }

            case ACTIVATE_KIT: {
                var message = SettingsProto.IntValue.parseFrom(command.getPayload().toByteArray());
                // Looks the kit up by its numeric code in the shared KitLibrary.
                metronome.setInstrument(KitLibrary.getInstance().findByCode(message.getValue()));
                break;
            }

            case LOAD_SOUND_CONFIG: {
                var message = SettingsProto.Request.parseFrom(command.getPayload().toByteArray());
                var profile = toSoundConfig(message.getDetails());
                volumeLocked = message.getFlag();

                // The same lock flag goes into StartOptions, and afterwards pins the volume at
                // 100.
                metronome.applyConfig(profile, new StartOptions(volumeLocked), message.getLevel().getNumber());

                if ( volumeLocked ) {
                    metronome.setVolumePercent(100);
                }

                sendMixer(metronome.getMode());
                break;
            }

            case SET_AUDIO_LATENCY_ADJUSTMENT: {
                var message = SettingsProto.IntValue.parseFrom(command.getPayload().toByteArray());
                metronome.setPosition(message.getValue());
                break;
            }

            case SET_VOLUME: {
                if ( volumeLocked ) {
                    break;
                }

                var message = SettingsProto.IntValue.parseFrom(command.getPayload().toByteArray());
                // An unchanged value skips setVolumePercent, so the engine sees no change.
                if ( message.getValue() != metronome.getVolumePercent() ) {
                    metronome.setVolumePercent(message.getValue());
                }
                break;
            }

            case PAUSE_PLAYING: {
                metronome.togglePause();
                break;
            }

            case TAP_TEMPO: {
                // Starts a new PatternTrack through start rather than startWith and leaves
                // songPlayer and setlistPlayer unchanged.
                metronome.start(createPlayer());
                break;
            }

            case SET_START_FROM_TAP_TEMPO: {
                var flag = SettingsProto.BoolValue.parseFrom(command.getPayload().toByteArray());
                var result = ( flag == null || flag.getValue() );
                metronome.setAutoStart(result);
                break;
            }

            case PLAY_VOICE: {
                var message = SettingsProto.IntValue.parseFrom(command.getPayload().toByteArray());

                if ( message != null ) {
                    soundPlayer.play(message.getValue());
                }

                break;
            }

            case SET_CHANNEL_GAIN_DB: {
                var message = SettingsProto.NumberMessage.parseFrom(command.getPayload().toByteArray());
                // The channel commands edit the mixer from getMixer and then resend the mixer for
                // the current mode.
                metronome.getMixer().setDecibels(message.getChannel(), message.getValue());
                sendMixer(metronome.getMode());
                break;
            }

            case SET_CHANNEL_MUTE: {
                var message = SettingsProto.FlagMessage.parseFrom(command.getPayload().toByteArray());
                metronome.getMixer().setMuted(message.getChannel(), message.getValue());
                sendMixer(metronome.getMode());
                break;
            }

            case SET_CHANNEL_SOLO: {
                var message = SettingsProto.FlagMessage.parseFrom(command.getPayload().toByteArray());
                metronome.getMixer().setSoloed(message.getChannel(), message.getValue());
                sendMixer(metronome.getMode());
                break;
            }

            case RESET_ALL_CHANNELS: {
                metronome.getMixer().reset();
                sendMixer(metronome.getMode());
                break;
            }

            case UPDATE_MIXER_SETTINGS: {
                var message = SettingsProto.Header.parseFrom(command.getPayload().toByteArray());
                // DRUMS selects the drums mixer and any other ClickMode the advanced one. Entry i
                // sets channel i, so a message with 3 entries updates channels 0 to 2 and leaves
                // the rest as they were.
                var mixer = metronome.getMixerFor(message.getMode() == SettingsProto.ClickMode.DRUMS ? Player.PlaybackMode.drums : Player.PlaybackMode.advanced);

                for (int idx = 0; idx < message.getTemposCount(); idx++) {
                    var item = message.getTempos(idx);
                    mixer.setDecibels(idx, item.getDecibels());
                    mixer.setMuted(idx, item.getMuted());
                    mixer.setSoloed(idx, item.getSoloed());
                }

                sendMixer(metronome.getMode());

                break;
            }
        }
    }
}
