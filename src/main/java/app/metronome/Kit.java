package app.metronome;

import java.util.ArrayList;
import java.util.List;

/**
 * The Kit class is a subclass of Sound and represents a sequence of Sample objects that are played in order.
 * The Kit class has a List of segments, where each segment contains a Sample and an integer count to determine the number of times the sample should be played.
 * The slotIndices list keeps track of which segment each slot is associated with.
 * 
 * The class includes methods to add a segment, get the total number of slots in the kit, get a sample at a specific index (taking into account the number of 
 * times each sample should be played), and setting the label of the kit.
 * 
 * The Slot class is a helper class within Kit that represents a sample and the number of times it should be played.
 */
public class Kit extends Sound
{
	public static class Slot
    {
    	public final Sample sample;
    	public final int count;
		public final long timestamp; // wall-clock microseconds plus a System.nanoTime() component

		public Slot(Sample sample, int count)
    	{
			this.sample = sample;
			this.count = count;
			this.timestamp = System.currentTimeMillis() * 1000 + System.nanoTime() / 1000;
    	}
    }

	private final List slotIndices;
	private final List segments;
	private String label;

	public Kit(String name)
	{
		super(name);
		this.slotIndices = new ArrayList();
		this.segments = new ArrayList();
	}

	@Override
	public void accept(SoundVisitor visitor)
	{
		visitor.visitKit(this);
	}

	@Override
	public String getLabel()
	{
		// Returns the label from setLabel, not the constructor name; it is null until setLabel is
		// called.
		return label;
	}

	/**
	 * Each segment adds count slots pointing at it; counts 2 and 1 give slots [0,0,1], and a count
	 * of 0 adds no slot.
	 */
	public void addSegment(Slot segment)
	{
		this.segments.add(segment);

		for (int i = 0; i < segment.count; i++)
		{
			this.slotIndices.add(this.segments.size() - 1);
		}
	}

	public int getSlotCount()
	{
		return this.slotIndices.size();
	}

	public Sample getSample(int index)
	{
		// Indices at or past the slot count return null; DrumTrack relies on this to detect the
		// end.
		if (index >= this.slotIndices.size())
		{
			return null;
		}

		int segmentIndex = 0;

		// Negative indices map to the first segment, and ArrayList.get throws when the kit has no
		// segments.
		if (index < 0)
		{
			segmentIndex = 0;
		}
		else
		{
			segmentIndex = (Integer) slotIndices.get(index % this.slotIndices.size());
		}

		Slot segment = (Slot) this.segments.get(segmentIndex);
		return segment.sample;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
}
