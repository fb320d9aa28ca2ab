package app.metronome;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The SoundLibrary class implements a library of sounds or samples. The class stores the sounds in a list, and it allows you to add and check for the existence of
 * sounds in the library. The class has the following methods:
 * 
 * <ul>
 * <li>add(Sound): adds a sound to the library if it doesn't already exist, </li>
 * <li>contains(Sound): returns true if the library already contains a sound with the same label,</li>
 * <li>get(int): returns the sound at the specified index in the library,</li>
 * <li>setFilter(String): stores a filter string.</li>
 * </ul>
 * 
 *
 */
public class SoundLibrary
{
	private final List sounds = new ArrayList();
	private Long lastId = null;
	private String filter = null;
	private String name;

	public SoundLibrary(String name)
	{
		this.name = name;
	}

	public void add(Sound sound)
	{
		// Duplicate labels are dropped; sounds with a null label, such as unlabelled samples, are
		// always added.
		if (!contains(sound))
		{
			sounds.add(sound);
		}
	}

	public boolean contains(Sound sound)
	{
		if (sound.getLabel() == null) { return false; }
		String key = sound.getLabel();

		for (Iterator it = sounds.iterator(); it.hasNext();)
		{
			Sound element = (Sound) it.next();

			// Labels are compared with equals, so the match is case-sensitive.
			if (key.equals(element.getLabel()))
			{
				return true;
			}
		}

		return false;
	}
	
	public Sound get(int index)
	{
		// ArrayList throws IndexOutOfBoundsException outside 0..size-1.
		return (Sound) sounds.get(index);
	}
	
	public void setFilter(String filter)
	{
		this.filter = filter;
	}

}
