package app.metronome;

import audio.FloatSamples;
import util.LongQueue;

/**
 * Post-processing effect to add samples to the input mix at scheduled times.
 * 
 */
class SampleVoice implements Effect {

	// The ordered list of sample playback positions to schedule.
	LongQueue onTimes = new LongQueue(16);
	/**
	 * Both queues hold frame offsets within the next buffer passed to apply. apply empties them at
	 * the end, so events must be queued just before that call.
	 */
	LongQueue offTimes = new LongQueue(16);

    // The audio samples used for the metronome click.
    private final Sequencer.SequencerSource factory;
    
    // The index of the sample channel.
    private final int channel;
    
    // Audio samples being played at the moment.
    private FloatSamples currentSample;
    
    // Playback position within the current sample.
	private int sampleOffset;
	
    /**
     * Constructor.
     */
    public SampleVoice(Sequencer.SequencerSource factory, int channel) {
    	this.factory = factory;
    	this.channel = channel;
    }
    
    /**
     * Mix the scheduled samples into the buffer.
     */
    public boolean apply(FloatSamples samples) {
    	boolean changed = false;
    	long frames = samples.getFrames();
    	for (int time = 0; time < samples.getFrames();) {
    		// Detect the next click scheduled for the current buffer.
    		int advance = samples.getFrames() - time;
    		boolean stopping = false;
    		if (!onTimes.isEmpty() || !offTimes.isEmpty()) {
    			long nextTime = Long.MAX_VALUE;
    			if (!onTimes.isEmpty())
    				nextTime = onTimes.peek();
    			if (!offTimes.isEmpty()) {
    				long offTime = offTimes.peek();
    				// On an equal on and off time, the off entry is dropped and the on is
    				// processed.
    				if (offTime < nextTime) {
	    				nextTime = offTime;
	    				stopping = true;
    				} else if (offTime == nextTime)
    					// Remove the previous time matching this scheduled off time.
    					offTimes.remove();
    			} 
    			// Events at or past the buffer end let the segment run to the end of the buffer.
    			advance = (int) (nextTime < frames ? nextTime - time : samples.getFrames() - time);
    		}
    		
    		// Mix all the current clicks to the audio, until the next event.
    		if (currentSample != null) {
    			// Copies only the frames the sample has left. The rest of the segment is silenced.
    			int count = Math.min(advance, currentSample.getFrames() - sampleOffset);
    			changed |= count > 0;
				samples.copyFrom(currentSample, sampleOffset, time, count);
    			sampleOffset += count;
    			if (sampleOffset >= currentSample.getFrames())
    				currentSample = null;
    			samples.silence(time + count, advance - count);
    		}
    		else
    			samples.silence(time, advance);    		
    		
    		// Process the next event (on or off) in the transport.
    		if (advance < samples.getFrames() - time) {
	    		// An off event cuts the sample. An on event replaces any playing sample with a
	    		// fresh one from the factory.
	    		if (stopping) {
	    			offTimes.remove();
					currentSample = null;
	    		}
	    		else {
					onTimes.remove();
					currentSample = factory.getBuffer(channel);
	    		}
				// Both event kinds restart playback at the first sample frame.
				sampleOffset = 0;
    		}
    		
    		time += advance;
    	}
    	
    	// Remove any events that haven't yet been processed because they got shifted past the end of the current buffer.
    	while (!onTimes.isEmpty())
    		onTimes.remove();
    	while (!offTimes.isEmpty())
    		offTimes.remove();
    	// True only if sample frames were written into the buffer.
    	return changed;
    }

    /**
     * Add a note off event in the specified timeline position.
     */
	public void addOffTime(long time) {
		offTimes.add(time);
	}

    /**
     * Add a note on event in the specified timeline position.
     */
	public void addOnTime(long time) {
		onTimes.add(time);
	}
}
