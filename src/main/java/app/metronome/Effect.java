/*
 * A sound source that fills the given buffer and returns whether EffectChain should mix it in.
 */
package app.metronome;

import audio.FloatSamples;

interface Effect
{
	boolean apply(FloatSamples audio);
}
