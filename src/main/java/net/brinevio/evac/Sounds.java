package net.brinevio.evac;

import mojo.Application;
import mojo.Platform;
import mojo.Prototype;
import mojo.Utf8Codec;

/**
 *  Sound canvas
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
		ScrollingAnimation note
			= (ScrollingAnimation) Prototype.lookup((cycleIndex++ % 3) + 83);
		// Ids run 83, 84, 85, 83, ... as cycleIndex counts 0, 1, 2, 3.
		note.updateScroll();
	}

	public static void activate(int soundId)
	{
		ScrollingAnimation sound
			= (ScrollingAnimation) Prototype.lookup(soundId);
		sound.setActive(true);
	}

	public static void playRandom(int soundId, int count)
	{
		ScrollingAnimation sound
			= (ScrollingAnimation) Prototype.lookup(
				RandomUtil.randomUpTo(3) + soundId);
		sound.updateScroll();
	}

	public static void deactivate(int soundId)
	{
		ScrollingAnimation sound
			= (ScrollingAnimation) Prototype.lookup(soundId);
		sound.updateScroll();
	}

	public static void stop(int soundId)
	{
		ScrollingAnimation sound
			= (ScrollingAnimation) Prototype.lookup(soundId);
		sound.reset();
	}

	public static void playSound(int soundId)
	{
		// Plays only while audio channel 1 is enabled.
		if (Application.audio.isEnabled(1))
		{
			Platform.playSound(soundId);
		}
	}

	/**
	 * X wins over Y: 0 for negative X, 1 for positive X, 2 for negative Y, 3 for positive Y, -1
	 * for (0, 0). For example, (-3, 5) gives 0.
	 */
	public static int signOf(int curX, int curY)
	{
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
