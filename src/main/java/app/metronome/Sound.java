package app.metronome;

/**
 * 
 * The Sound class is an abstract class that represents a sound that can be played by the metronome. The abstract method accept(SoundVisitor) allows the sound
 * to be visited by a SoundVisitor, and getLabel() returns its label.
 * 
 * The Sample class represents a single sample and calls the visitSample method of the SoundVisitor object; the Kit class represents a sequence of samples and
 * calls the visitKit method.
 * 
 */
public abstract class Sound
{
	/**
	 * Double dispatch: Sample calls visitSample and Kit calls visitKit.
	 */
	public interface SoundVisitor
	{
		void visitSample(Sample sound);

		void visitKit(Kit sound);
	}

	/**
	 * Stored here, but getLabel is abstract, and Sample and Kit return their own fields instead.
	 */
	private String name;

    Sound(String name)
    {
        this.name = name;
    }

    public abstract String getLabel();

    public abstract void accept(SoundVisitor visitor);
}
