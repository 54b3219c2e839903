/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.sound.Sound). Playing belongs to the
 * phone's sound hardware, which the emulator does not have: this keeps the sound's data, gain and
 * state, and a play only marks it as playing until stop.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int SOUND_PLAYING = 0;

	public static final int SOUND_STOPPED = 1;

	private byte[] data;

	private int gain = 255;

	private int state;

	public Sound( byte[] data, int type )
	{
		init( data, type );
	}

	public void init( byte[] data, int type )
	{
		this.data = data;
		state = SOUND_STOPPED;
	}

	public void setGain( int gain )
	{
		this.gain = gain < 0 ? 0 : gain > 255 ? 255 : gain;
	}

	public void play( int loop )
	{
		if ( data != null )
			state = SOUND_PLAYING;
	}

	public void stop()
	{
		if ( state == SOUND_PLAYING )
			state = SOUND_STOPPED;
	}

	public int getState()
	{
		return state;
	}
}
