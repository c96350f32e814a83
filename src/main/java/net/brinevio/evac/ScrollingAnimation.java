package net.brinevio.evac;

import mojo.DataReader;
import mojo.Platform;
import mojo.Prototype;
import mojo.Sound;
import mojo.Util;

public final class ScrollingAnimation extends Prototype {

	private int spriteId;
	private Sound sound;
	private int lastScroll;

	public ScrollingAnimation() {

	}

	@Override
	public final void load(DataReader in) {
		spriteId = in.readShort();
		sound = Util.open(1, Platform.resource(spriteId));
	}

	public final Sound getAnimation() {
		return sound;
	}

	public final void setActive(boolean active) {
		this.sound.setLooping(true);
	}

	public final void updateScroll() {
		// Steps at most once every four ticks. Because of abs, a tick count that drops below
		// lastScroll also steps once the gap reaches four.
		if (Math.abs(EvacGame.ticks - lastScroll) >= 4) {
			lastScroll = EvacGame.ticks;
			sound.play();
		}
	}

	public final void reset() {
		// After reset, the next step needs ticks at least 4 away from zero.
		lastScroll = 0;
		sound.stop();
	}

}
