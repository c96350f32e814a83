/*
 * A base scene object with position, scale, rotation, flip, frame index, depth, layer and
 * visibility, kept in step with a Canvas transform. load reads these from level data behind a
 * 6-bit presence mask and rescales positions. The scale, rotation and position setters rebuild the
 * transform at once, while layer, frame index, depth and visibility are plain fields. onEnter,
 * onUpdate and tick are empty for subclasses to override.
 */
package net.brinevio.evac;

import mojo.DataReader;
import mojo.Orientation;
import mojo.Prototype;

public class Entity extends Prototype {

	Entity parent;

	protected int posX;
	protected int posY;
	protected int depth;

	private int layer;
	protected Canvas transform;
	private int scaleX;
	private int scaleY;
	/**
	 * rotation and flip hold the cosine and sine values Orientation returns, not an angle and a
	 * flag.
	 */
	protected int rotation;
	protected int flip;
	protected int frameIndex;
	protected boolean visible;

	public Entity() {
		this.transform = new Canvas();
		this.scaleX = 0x10000;
		this.scaleY = 0x10000;
		this.rotation = 0x10000;
		this.flip = 0;
		this.frameIndex = -1;
		this.visible = true;
	}

	@Override
	public void load(DataReader in) {
		// Mask bits are 1 scaleX, 2 scaleY, 4 orientation, 8 frame index, 16 depth and 32
		// visibility. Position is always read, between orientation and frame index.
		int mask = in.readBits(6);

		if ((mask & 1) != 0) {
			this.scaleX = in.readInt();
		}

		if ((mask & 2) != 0) {
			this.scaleY = in.readInt();
		}

		if ((mask & 4) != 0) {
			int flags = in.readInt();
			int rowBits = (Orientation.decode(flags));
			this.rotation = Orientation.cos(rowBits);
			this.flip = Orientation.sin(rowBits);
		}

		this.posX = in.readInt();
		this.posY = in.readInt();

		if ((mask & 8) != 0) {
			this.frameIndex = in.readInt();
		}

		if ((mask & 16) != 0) {
			// The byte cast keeps the sign, so depth runs from -128 to 127.
			this.depth = (byte) in.readByte();
		}

		if ((mask & 32) != 0) {
			this.visible = in.readBoolean();
		}

		// rescale positions from the 26 unit grid to the 42 unit grid
		this.posX = (int) ((long) this.posX * 42L / 26L);
		// The long product avoids int overflow on large 16.16 values; 26<<16 becomes 42<<16.
		this.posY = (int) ((long) this.posY * 42L / 26L);

		applyTransform();
	}

	public final int getLayer() {
		return this.layer;
	}

	public final void setLayer(int layer) {
		this.layer = layer;
	}

	public final int getFrameIndex() {
		return this.frameIndex;
	}

	public final void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public final void setScale(int xScale, int yScale) {
		this.scaleX = xScale;
		this.scaleY = yScale;
		this.transform.setRotationScale(this.rotation, this.flip, xScale, yScale);
	}

	public final void setRotationFlip(int rotationFlip) {
		this.rotation = Orientation.cos(rotationFlip);
		this.flip = Orientation.sin(rotationFlip);
		this.transform.setRotationScale(this.rotation, this.flip, this.scaleX, this.scaleY);
	}

	public final int getPosX() {
		return this.posX;
	}

	public final int getPosY() {
		return this.posY;
	}

	public final void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
		// Positions set here are not rescaled; only load converts from level-file units.
		this.transform.setTranslation(posX, posY);
	}

	public final void setDepth(int depth) {
		this.depth = depth;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	private void applyTransform() {
		this.transform.setTranslation(this.posX, this.posY);
		this.transform.setRotationScale(this.rotation, this.flip, this.scaleX,
				this.scaleY);
	}

	public void onEnter() {

	}

	public void onUpdate() {

	}

	public void tick() {
	}

	protected final void copyEntityFrom(Entity other) {
		this.scaleX = other.scaleX;
		this.scaleY = other.scaleY;
		this.rotation = other.rotation;
		this.flip = other.flip;
		this.posX = other.posX;
		this.posY = other.posY;
		this.layer = other.layer;
		this.frameIndex = other.frameIndex;
		this.depth = other.depth;
		this.visible = other.visible;
		// parent and transform are not copied; the transform is rebuilt from the copied values.
		applyTransform();
	}

}
