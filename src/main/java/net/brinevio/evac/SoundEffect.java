/*
 * Loads a sound whose resource id comes from the data and plays it through a throttle keyed on
 * EvacGame.ticks. reset clears the stored tick and stops the sound.
 */
package net.brinevio.evac;

import mojo.DataReader;
import mojo.Platform;
import mojo.Prototype;
import mojo.Sound;
import mojo.Util;

public final class SoundEffect extends Prototype {

	private int soundId;
	private Sound sound;
	private int lastPlayed;

	public SoundEffect() {

	}

	@Override
	public final void load(DataReader in) {
		soundId = in.readShort();
		// load must run before getSound, play or reset, because sound stays null until then.
		sound = Util.open(1, Platform.resource(soundId));
	}

	public final Sound getSound() {
		return sound;
	}

	public final void setLooping(boolean looping) {
		this.sound.setLooping(true);
	}

	public final void play() {
		// Plays at most once every four ticks. Because of abs, a tick count that drops below
		// lastPlayed also plays once the gap reaches four.
		if (Math.abs(EvacGame.ticks - lastPlayed) >= 4) {
			lastPlayed = EvacGame.ticks;
			sound.play();
		}
	}

	public final void reset() {
		// After reset, the next play needs ticks at least 4 away from zero.
		lastPlayed = 0;
		sound.stop();
	}

}
