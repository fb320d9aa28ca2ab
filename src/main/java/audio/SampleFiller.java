package audio;

/**
 * Supplies audio to Pump: fill writes into the buffer and returns false to end pumping.
 */
public interface SampleFiller {

    boolean fill(PcmBuffer buffer);

}
