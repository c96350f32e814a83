/*
 * Static helpers that play, loop or stop sound effects looked up by prototype id, allow vibration
 * only while audio channel 1 is enabled, and map a movement delta to a direction code.
 */
package net.brinevio.evac;

import mojo.Application;
import mojo.Platform;
import mojo.Prototype;
import mojo.Utf8Codec;

/**
 *  Sound effects by id, and vibration
 * 
 */
public final class Sounds
{
	private static mojo.Audio soundBank;
	private static int cycleIndex;

	public static Utf8Codec pool
		= new Utf8Codec(64);

	public static void initBank()
	{
		soundBank = Application.audio;
		soundBank.init(0x20100);
	}

	public static void playNext()
	{
		// Cycles through three consecutive note sounds.
		SoundEffect note
			= (SoundEffect) Prototype.lookup((cycleIndex++ % 3) + 83);
		// Successive calls look up ids 83, 84, 85, then 83 again, and so on.
		note.play();
	}

	public static void setLooping(int soundId)
	{
		SoundEffect sound
			= (SoundEffect) Prototype.lookup(soundId);
		sound.setLooping(true);
	}

	public static void playRandom(int soundId, int count)
	{
		SoundEffect sound
			= (SoundEffect) Prototype.lookup(
				RandomUtil.randomUpTo(3) + soundId);
		sound.play();
	}

	public static void play(int soundId)
	{
		SoundEffect sound
			= (SoundEffect) Prototype.lookup(soundId);
		sound.play();
	}

	public static void stop(int soundId)
	{
		SoundEffect sound
			= (SoundEffect) Prototype.lookup(soundId);
		// Stopping works by resetting the effect.
		sound.reset();
	}

	public static void vibrate(int ms)
	{
		// Vibrates only while audio channel 1 is enabled.
		if (Application.audio.isEnabled(1))
		{
			Platform.vibrate(ms);
		}
	}

	public static int directionOf(int curX, int curY)
	{
		// Horizontal movement is checked first: for (-3, 5) the result is 0, and only a zero delta
		// on both axes gives -1.
		if (curX < 0)
		{
			return 0;
		}
		if (curX > 0)
		{
			return 1;
		}
		if (curY < 0)
		{
			return 2;
		}
		if (curY > 0)
		{
			return 3;
		}
		return -1;
	}
}
