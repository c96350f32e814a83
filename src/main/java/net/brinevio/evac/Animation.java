/*
 * Plays a frame range of a Sprite on an entity. start looks up a range's first frame, last frame
 * and repeat count, and advance steps one frame per call. isPlaying reports whether the range has
 * run out, and onUpdate draws the current frame. start must run before advance, because
 * framesPerCycle is zero until then.
 */
package net.brinevio.evac;

import mojo.DataReader;
import mojo.Prototype;
import mojo.Sprite;

public final class Animation extends Entity {

	private static Prototype PROTOTYPE = new Animation();

	private Sprite frames;
	private int frameCounter;
	private int firstFrame;
	private int maxFrames;
	private int framesPerCycle;
	private int currentFrame;

	@Override
	public final void load(DataReader in) {
		super.load(in);
		int anim = in.readShort();
		this.frames = Sprite.get(anim);
	}

	public final void setFrames(Sprite frames) {
		this.frames = frames;
	}

	@Override
	public final void onUpdate() {
		if (this.visible) {
			this.frames.prepare(this.frameIndex, this.depth);
			this.frames.setFrame(this.currentFrame);
			this.frames.draw(this.transform);
		}
	}

	public final void start(int id) {
		int firstFrame = this.frames.getAnimStart(id);
		int lastFrame = this.frames.getAnimEnd(id);
		int repeat = this.frames.getAnimRepeat(id);
		int frames = lastFrame - firstFrame + 1;
		// For frames 4..7 with repeat 2, the cycle is 4 and maxFrames is 7, so counters 0 to 7
		// show 4,5,6,7,4,5,6,7. A repeat of zero or less never ends.
		int maxFrames = repeat > 0 ? (repeat * frames - 1) : Integer.MAX_VALUE;
		this.firstFrame = firstFrame;
		this.maxFrames = maxFrames;
		this.framesPerCycle = frames;
		// Starting at -1 makes the first advance show firstFrame.
		this.frameCounter = -1;
		this.currentFrame = this.firstFrame;
	}

	public final boolean isPlaying() {
		return this.frameCounter < this.maxFrames;
	}

	public final int getCurrentFrame() {
		return this.currentFrame;
	}

	public final void setCurrentFrame(int currentFrame) {
		this.currentFrame = currentFrame;
	}

	public final void advance() {
		this.frameCounter++;
		// Clamping holds the last frame once the count reaches maxFrames.
		int frame = Math.min(this.frameCounter, this.maxFrames);
		this.currentFrame = frame % this.framesPerCycle + this.firstFrame;
	}

	@Override
	public final Prototype newInstance() {
		return new Animation();
	}

	@Override
	public final Prototype clone() {
		return cloneFrom(PROTOTYPE, this);
	}

	@Override
	protected final void copyFrom(Prototype other) {
		Animation that = (Animation) other;
		this.frames = that.frames;
		// A clone keeps the sprite but not the playback, so isPlaying is false until start is
		// called.
		this.frameCounter = 0;
		this.firstFrame = 0;
		this.maxFrames = 0;
		this.framesPerCycle = 0;
		this.currentFrame = 0;
		super.copyEntityFrom(that);
	}

}
