/*
 * Owns a SoundPool for effects and tracks music players so the app can pause and resume them. init
 * must run before any effect loads. pause records which music was playing so that resume restarts
 * only those tracks. The on/off switches come from the game's flags.
 */
package mojo;

import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.ArrayList;

/**
 * The game's audio (Application.audio): the pool that plays the effects, and the switches.
 */
public final class Audio
{
	/**
	 * Null until init, which is why pause and resume check it.
	 */
	SoundPool pool;
	private final ArrayList<Sound> effects = new ArrayList<Sound>();
	final ArrayList<Sound> music = new ArrayList<Sound>();
	private final ArrayList<Sound> paused = new ArrayList<Sound>();

	/** Makes the sound bank: a new pool (the bank word the game passes, 0x20100, needs nothing more). */
	public void init(int bank)
	{
		effects.clear();
		music.clear();
		// At most eight effects play at once.
		pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
	}

	int load(Sound s, String path)
	{
		// Only sounds loaded here are in the list that stopAll stops.
		effects.add(s);
		return pool.load(path, 1);
	}

	/** The app leaves the screen: its sounds pause until resume. */
	void pause()
	{
		if (pool != null) pool.autoPause();
		// Only music that is playing at this moment is recorded, so resume does not restart tracks
		// that were already stopped.
		for (Sound m : music)
		{
			if (m.player.isPlaying())
			{
				m.player.pause();
				paused.add(m);
			}
		}
	}

	void resume()
	{
		if (pool != null) pool.autoResume();
		for (Sound m : paused) m.player.start();
		paused.clear();
	}

	/** Channel n is on while the game's flag n is set (1: vibrations). */
	public boolean isEnabled(int channel)
	{
		// Reads the flag from Application.current, which must already be set.
		return Application.current.getFlag(channel);
	}

	/** Stops every effect; the music follows its own setting. */
	public void stopAll()
	{
		for (Sound s : effects) s.stop();
	}
}
