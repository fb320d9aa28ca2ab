/*
 * Asks a SampleFiller to fill a mono buffer sized from the sink, writing each result, until it
 * returns false or stop is called.
 */
package audio;

public class Pump {

	private final AudioSink sink;
	private final PcmBuffer buffer;

	private volatile boolean running = false;

	public Pump(BufferedAudioSink sink) {
		this.sink = sink;
		buffer = PcmBuffer.mono((int)sink.getBufferSize());
	}

	public void pump(SampleFiller sampleFiller) {
		running = true;
		while(running) {
			if(sampleFiller.fill(buffer)) {
				sink.write(buffer);
			}
			else {
				running = false;
			}
		}
	}

	public void stop() {
		running = false;
	}

}
