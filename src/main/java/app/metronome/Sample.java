/*
 * A Sound holding a fixed tempo and pattern, visited through visitSample.
 */
package app.metronome;

public class Sample extends Sound
{
	private final Pattern pattern;
	private final float tempo;
	private Long timestamp = null;
	private String label = null;
	
	public Sample(String name, float tempo, Pattern pattern)
	{
		super(name);
		this.tempo = tempo;
		this.pattern = pattern;
	}
	
	@Override
	public void accept(SoundVisitor visitor)
	{
		visitor.visitSample(this);
	}
	
	/**
	 * Returns the label from setLabel, not the constructor name; it is null until setLabel is
	 * called.
	 */
	@Override
	public String getLabel()
	{
		return this.label;
	}
	
	public Pattern getPattern()
	{
		return this.pattern;
	}
	
	public float getTempo()
	{
		return this.tempo;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
}
