/*
 * Plays 16-bit PCM through an Android AudioTrack in streaming mode and estimates the current
 * playback frame, so a Feeder thread can release enqueued items on time. The constructor starts
 * the track, arms a notification marker and then writes a block of silence that ends at that
 * marker. Each marker callback records a wall-clock time and frame position, and the next
 * writeFrames re-arms a marker five seconds later. getPlaybackPosition extrapolates from the
 * latest marker. The lock and playing flag keep writes and marker changes off a track that stop
 * has released.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioTrackSink extends BufferedAudioSink {

    /**
     * Cleared by stop under lock; while false, writes and marker updates are skipped and
     * getPlaybackPosition returns Long.MIN_VALUE.
     */
    protected Boolean playing;

    private final AudioTrack track;
    private final int startOffset;
    private final int bufferSize;
    private final int sampleRate;
    private final Feeder feeder;

    private final Object lock = new Object();

    private final PcmBuffer.ByteSink byteSink = new PcmBuffer.ByteSink() {
        @Override
        public void consume(byte[] buffer, int offset, int length) {
            track.write(buffer, offset, length);
        }
    };

    private long framesWritten;
    /**
     * Multiplied by 1E06 in getPlaybackPosition before being taken from a nanosecond span, so it
     * acts as milliseconds.
     */
    private long positionOffset;

    private final int markerStep;

    private int markerPosition; // -1 if no marker yet
    private long markerNanos; // -1 if no marker yet
    private boolean markerPending;

    private long headSnapshot;

    private final double framesPerNano;

    private AudioTrackSink(int sampleRate, ItemListener sink, boolean stereo) {
        framesWritten = 0;

        this.sampleRate = sampleRate;

        // At least 8000 bytes, even where the platform minimum is smaller.
        int minSize = Math.max(8000, AudioTrack.getMinBufferSize(sampleRate, stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        if(track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            track.release();
            throw new RuntimeException("Failed to initialise audio");
        }

        // Bytes to frames: 16-bit samples take 2 bytes per channel, so 8000 bytes gives 4000 mono
        // frames or 2000 stereo frames.
        bufferSize = minSize / (stereo ? 4 : 2);

        track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                // Under the sink's monitor, so getPlaybackPosition never pairs a new time with an old position.
                synchronized (AudioTrackSink.this) {
                    markerNanos = System.nanoTime();
                    // The first marker sits at the end of the silent lead-in; each later one is
                    // markerStep frames further on.
                    markerPosition = markerPosition == -1 ? startOffset : markerPosition + markerStep;
                    markerPending = true;
                }
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
        });

        headSnapshot = track.getPlaybackHeadPosition();

        playing = true;

        track.play();

        // The silence written below is bufferSize frames long, so the first marker fires when it
        // has played and real audio begins.
        startOffset = bufferSize;
        setNotificationMarker(startOffset);

        byte[] silentBuffer = new byte[(stereo ? 4: 2) * startOffset]; // Silent initial buffer
        track.write(silentBuffer, 0, silentBuffer.length);

        // Five seconds of frames: 44100 Hz gives 220500.
        markerStep = (int)(sampleRate * 5000000000L / 1000000000L); // Get the marker every 5 seconds

        // At 44100 Hz this is 0.0000441 frames per nanosecond.
        framesPerNano = getSampleRate() / 1000000000.0;

        // Until the first marker, getPlaybackPosition returns -1, which the Feeder treats as time
        // not yet running.
        markerPosition = -1;
        markerNanos = -1;
        markerPending = false;

        feeder = new Feeder(sink, new Feeder.PositionClock() {
            @Override
            public long getPosition() {
                return getPlaybackPosition();
            }
        }, sampleRate);

        feeder.start();
    }

    public static AudioTrackSink createMono(int sampleRate, ItemListener sink) {
        return new AudioTrackSink(sampleRate, sink, false);
    }

    public static AudioTrackSink createStereo(int sampleRate, ItemListener sink) {
        return new AudioTrackSink(sampleRate, sink, true);
    }

    private boolean isHeadFresh() {
        // Marker times older than 10 seconds count as stale, which is two marker steps.
        return System.nanoTime() - markerNanos <= 10000000000l;
    }

    /**
     * Checked under lock so that no marker is set on a track that stop has released.
     */
    private void setNotificationMarker(int position) {
        synchronized (lock) {
            if (playing) {
                track.setNotificationMarkerPosition(position);
            }
        }
    }

    @Override
    public void enqueue(long frame, Object item) {
        feeder.enqueue(frame, item);
    }

    @Override
    public long getSampleRate() {
        return sampleRate;
    }

    @Override
    public void setOffset(long offset) {
        positionOffset = offset;
    }

    @Override
    public void stop(boolean discard) {
        feeder.stop();
        synchronized (lock) {
            playing = false;
            // With discard, pause and flush drop audio still queued in the track before it is
            // stopped and released.
            if (discard) {
                track.pause();
                track.flush();
            }
            track.stop();
            track.release();
        }
    }

    @Override
    public void writeFrames(PcmBuffer pcmBuffer, int offset, int length) {
        // A marker reached since the last write is re-armed here, markerStep frames after the
        // position just recorded.
        if(markerPending) {
            setNotificationMarker(markerPosition + markerStep);
            markerPending = false;
        }
        synchronized (lock) {
            if(playing) {
                // writeTo returns the frame count, not bytes.
                framesWritten += pcmBuffer.writeTo(byteSink, offset, length);
            }
        }
    }

    @Override
    public long getBufferSize() {
        return bufferSize;
    }

    /**
     * Returns Long.MIN_VALUE once stopped or if the track throws, -1 before the first marker, and
     * otherwise an estimate of the frame of real audio now playing.
     */
    public synchronized long getPlaybackPosition() {
        if (!playing) {
            return Long.MIN_VALUE;
        }
        if (markerPosition == -1) {
            return -1;
        }
        try {
            if (isHeadFresh()) {
                // Time since the last marker, less positionOffset, converted to frames past
                // markerPosition and then reduced by the lead-in. For example, at 44100 Hz with
                // startOffset 4000, a marker at 4000 reached one second ago and offset 0 give
                // 44100 + 4000 - 4000 = 44100.
                return (long)((System.nanoTime() - (positionOffset * 1E06) - markerNanos) * framesPerNano) + markerPosition - startOffset;
            }
            else {
                System.out.println("!!Using getPlaybackHeadPosition!!");
                // A stale marker falls back to the track's head position, shifted by the same
                // lead-in.
                return track.getPlaybackHeadPosition() - startOffset;
            }
        } catch (IllegalStateException ise) {
            return Long.MIN_VALUE;
        }
    }

}
