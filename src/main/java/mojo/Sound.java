/*
 * Wraps one asset either as a prepared MediaPlayer, registered in the audio music list, or as a
 * sample loaded into the shared pool. play uses the volume its setting holds at the moment of the
 * call.
 */
package mojo;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A sound opened from an asset (Util.open). Kind 0 is music: a MediaPlayer at the music setting (0).
 * Other kinds are effects: a sample in the Audio pool at the sound setting (1). Settings run 0..100.
 */
public class Sound
{
	MediaPlayer player;
	int sample;
	int stream;
	boolean looping;

	Sound(int kind, String path)
	{
		// Non-zero kinds load a sample and leave player null, which is how the other methods tell
		// effects from music.
		if (kind != 0)
		{
			sample = Application.audio.load(this, path);
			return;
		}
		try
		{
			player = new MediaPlayer();
			player.setDataSource(path);
			player.prepare();
			Application.audio.music.add(this);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public void setLooping(boolean on)
	{
		looping = on;
		if (player != null) player.setLooping(on);
	}

	/** Starts the sound at the volume its setting gives now. A loop restarts rather than doubling. */
	public void play()
	{
		if (player != null)
		{
			// A setting of 50 gives volume 0.5 on both channels; a track that is already playing
			// only takes the new volume.
			float v = Platform.getSetting(0) / 100f;
			player.setVolume(v, v);
			if (!player.isPlaying()) player.start();
			return;
		}
		if (looping) stop();
		float v = Platform.getSetting(1) / 100f;
		// The returned stream is kept for stop; the loop argument is -1 for a looping sound and 0
		// otherwise.
		stream = Application.audio.pool.play(sample, v, v, 1, looping ? -1 : 0, 1f);
	}

	public void stop()
	{
		if (player != null)
		{
			if (player.isPlaying()) player.pause();
		}
		else if (stream != 0)
		{
			Application.audio.pool.stop(stream);
			// Clearing the stream makes a second stop call do nothing.
			stream = 0;
		}
	}
}
