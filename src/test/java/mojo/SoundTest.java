/*
 * Drives the sound layer under Robolectric and reads the results back from the shadows. Effects
 * opened with Util.open play through the shadowed SoundPool. Music from Platform.createPlayer
 * plays through a shadowed MediaPlayer. The checks read loop counts, volumes and stream ids. Every
 * test relies on setUp having set Platform.context and run Application.audio.init. The second play
 * in a test picks up a setting changed after the first, so volume and looping are taken at each
 * play. The last two tests go through Start, so the game's own music and menu clicks reach the
 * same pool and player.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.List;

import net.brinevio.evac.EvacGame;
import net.brinevio.evac.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** Sounds opened from the assets: effects in the pool, the music player. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
	@Before
	public void setUp()
	{
		// Each test starts from this context and a fresh audio init; the pool the tests shadow is
		// Application.audio.pool as it stands after init.
		Platform.context = RuntimeEnvironment.getApplication();
		Application.audio.init(0x20100);
		// Robolectric's MediaPlayer needs media info for a data source before it can prepare; this
		// provider answers every source with a 1000 ms clip and no preparation delay, so music
		// players start without real files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void effectPlaysOnceLoopsWhenSetAndStopsAtTheSoundSetting()
	{
		String path = Platform.resource(83);
		Sound s = Util.open(1, path);
		ShadowSoundPool pool = shadowOf(Application.audio.pool);

		// Sound setting 30 becomes a left volume of 0.3 on this first playback, the setting over
		// 100, with loop 0 since looping is still off.
		Platform.setSetting(1, 30);
		s.play();
		assertTrue(pool.wasPathPlayed(path));
		// A nonzero stream id marks the effect as playing; stop and stopAll set it back to 0,
		// which the later checks rely on.
		assertTrue(s.stream != 0);
		s.setLooping(true);
		// Looping and the setting both change between plays: the second playback carries loop -1,
		// SoundPool's repeat-forever value, and volume 0.7.
		Platform.setSetting(1, 70);
		s.play();

		List<ShadowSoundPool.Playback> played = pool.getPathPlaybacks(path);
		assertEquals(2, played.size());
		assertEquals(0, played.get(0).loop);
		assertEquals(0.3f, played.get(0).leftVolume, 0.001f);
		assertEquals(-1, played.get(1).loop);
		assertEquals(0.7f, played.get(1).rightVolume, 0.001f);

		s.stop();
		assertEquals(0, s.stream);
	}

	@Test
	public void stopAllStopsTheLoops()
	{
		// Two looping effects at once; stopAll has to clear both stream ids, not only the one
		// played last.
		Sound a = Util.open(1, Platform.resource(86));
		Sound b = Util.open(1, Platform.resource(87));
		a.setLooping(true);
		b.setLooping(true);
		a.play();
		b.play();
		Application.audio.stopAll();
		assertEquals(0, a.stream);
		assertEquals(0, b.stream);
	}

	@Test
	public void musicLoopsAtTheMusicSettingAndStops()
	{
		// Music uses a MediaPlayer instead of the pool, and setting 0 drives its volume: 40 gives
		// 0.4 on the player.
		Sound m = Platform.createPlayer(0, Application.assetName(0));
		m.setLooping(true);
		Platform.setSetting(0, 40);
		m.play();
		assertTrue(m.player.isPlaying());
		assertTrue(m.player.isLooping());
		assertEquals(0.4f, shadowOf(m.player).getLeftVolume(), 0.001f);

		Platform.setSetting(0, 100);
		// Playing again while already playing still applies the new setting, so 100 becomes full
		// volume 1.0.
		m.play();
		assertEquals(1f, shadowOf(m.player).getLeftVolume(), 0.001f);

		m.stop();
		assertFalse(m.player.isPlaying());
	}

	@Test
	public void theGameMusicFollowsItsSettingAndPausesWithTheApp()
	{
		// The game's music slot 0 is already playing and looping when the Start constructor
		// returns.
		Start s = new Start();
		MediaPlayer music = Application.audio.music.get(0).player;
		assertTrue(music.isPlaying());
		assertTrue(music.isLooping());
		s.pause();
		assertFalse(music.isPlaying());
		s.resume();
		assertTrue(music.isPlaying());

		// Music setting 0 followed by refreshMusic stops the player instead of leaving it playing
		// at zero volume.
		Platform.setSetting(0, 0);
		EvacGame.instance.refreshMusic();
		assertFalse(music.isPlaying());
	}

	@Test
	public void menuActionsClickThroughTheThreeNotes()
	{
		Start s = new Start().frames(5);
		ShadowSoundPool pool = shadowOf(Application.audio.pool);
		// SCORES from the main menu by keys, and back, three times
		for (int i = 0; i < 3; i++) s.key(4).key(4).key(7).back();
		// Each of the three assets 83 to 85 must have played exactly once, so three clicks cycle
		// through them instead of repeating one.
		for (int id = 83; id <= 85; id++)
		{
			// The pool records the path of the copy in the cache directory, so the expected path
			// is built from getCacheDir and the asset name.
			String path = new java.io.File(Platform.context.getCacheDir(), Application.assetName(id)).getPath();
			assertEquals(1, pool.getPathPlaybacks(path).size());
		}
	}
}
