/*
 * Keeps sprite data in parallel arrays packed into the first count slots. slotOf and indexOf map
 * stable handles to slots and back, so a removal can move the tail sprite into the gap. Every
 * change widens a dirty slot range, and applyTransform rebuilds only those quads and uploads them.
 * onUpdate draws all live sprites in one indexed call only when the batch is clean; otherwise it
 * queues the batch so run() uploads first. allocate must be called before any add.
 */
package net.brinevio.evac;

import mojo.Colors;
import mojo.Sprite;
import mojo.GeometryData;
import mojo.GlState;
import mojo.Image;
import mojo.Platform;
import mojo.Texture;
import mojo.VertexBuffer;

/**
 * Renders a set of sprites from a shared vertex buffer.
 * Changes mark a dirty range that is written to the vertex
 * buffer by run(); while the batch is dirty, drawing queues
 * it instead of rendering.
 * 
 *
 */
public final class SpriteBatch extends Entity implements Runnable
{
	private VertexBuffer vertexBuffer;
	private GeometryData geometry;
	private boolean dirty;
	/**
	 * Inclusive range of slots waiting for upload. It is held at MAX_VALUE and MIN_VALUE while
	 * clean, so the first markDirty sets both ends.
	 */
	private int dirtyMin;
	private int dirtyMax;
	private Image texture;
	private int originX;
	private int originY;
	private short[] xs;
	private short[] ys;
	private byte[] flags;
	private int[] values;
	/**
	 * Maps a handle returned by add to its current slot, or -1 once the handle is removed.
	 */
	private short[] slotOf;
	/**
	 * Maps a slot back to its handle; slots at or past count hold the handles that the next
	 * inserts will hand out.
	 */
	private short[] indexOf;
	private VertexBuffer uvBuffer;
	private int count;
	
	public final void setTexture(Image texture)
	{
		this.texture = texture;
		originX = texture.getWidth() / 2;
		originY = texture.getHeight() / 2;
	}
	
	public final void setFrame(Sprite frame, int depth)
	{
		texture = frame.getImage(0);
		originX = frame.getOffsetX(0);
		originY = frame.getOffsetY(0);
	}

	/**
	 * Always resets count, but rebuilds the arrays and buffers only when size reaches the current
	 * capacity, with four vertices per sprite.
	 */
	public final void allocate(int size)
	{
		this.count = 0;
		if (size != 0)
		{
			if ((slotOf == null) || (size >= slotOf.length))
			{
				xs = new short[size];
				ys = new short[size];
				flags = new byte[size];
				values = new int[size];
				slotOf = new short[size];
				indexOf = new short[size];
				for (int i = 0; i < size; i++)
				{
					// Handles start equal to slots, so the first inserts return 0, 1, 2 in order.
					indexOf[i] = (short) i;
				}
				if (geometry == null)
				{
					geometry = new GeometryData();
				}
				else
				{
					geometry.clear();
				}
				geometry.init(4 * size, 578);
				if (vertexBuffer != null)
				{
					vertexBuffer.dispose();
				}
				vertexBuffer = GlState.createVertexBuffer(
					4 * size, 578, false);
				uvBuffer = VertexBuffer.createIndexBuffer(size);
				dirty = false;
				dirtyMin = Integer.MAX_VALUE;
				dirtyMax = Integer.MIN_VALUE;
			}
		}
	}
	
	private void markDirty(int index)
	{
		dirty = true;
		dirtyMin = Math.min(dirtyMin, index);
		dirtyMax = Math.max(dirtyMax, index);
	}
	
	public final int add(Entity body)
	{
		return insert(body.posX >> 16, body.posY >> 16,
			body.rotation >> 16, body.flip >> 16, body.frameIndex);
	}
	
	public final int add(int posX, int posY, int frameIndex)
	{
		return insert(posX, posY, 1, 0, frameIndex);
	}
	
	private int insert(int posX, int posY, int rot, int flip, int frameIndex)
	{
		int newSlot = count;
		count++;
		xs[newSlot] = (short) posX;
		ys[newSlot] = (short) posY;
		// Rotation and flip are stored plus one in the low and high nibbles, so -1 packs as 0;
		// applyTransform subtracts the one again.
		flags[newSlot] = (byte) ((rot + 1)
			| ((flip + 1) << 4));
		values[newSlot] = frameIndex;
		markDirty(newSlot);
		// The handle parked at this slot is the one issued, which is how a handle freed by remove
		// gets reused.
		int newIndex = this.indexOf[newSlot];
		this.slotOf[newIndex] = (short) newSlot;
		return newIndex;
	}
	
	public final void remove(int spriteIndex)
	{
		// Shrink the used range by one.
		int tail = this.count - 1;
		this.count = tail;
		int removeSlot = slotOf[spriteIndex];
		// Removing the tail slot needs no upload because the draw count simply shrinks. Example:
		// with handles 0, 1, 2 in slots 0, 1, 2, remove(0) copies handle 2's data into slot 0,
		// sets slotOf[2] to 0 and parks handle 0 at indexOf[2] for the next insert.
		if (removeSlot != tail)
		{
			int tailIndex = indexOf[tail];
			xs[removeSlot] = xs[tail];
			ys[removeSlot] = ys[tail];
			flags[removeSlot] = flags[tail];
			values[removeSlot] = values[tail];
			// Move the tail sprite into the freed slot.
			indexOf[removeSlot] = (short) tailIndex;
			slotOf[tailIndex] = (short) removeSlot;
			markDirty(removeSlot);
		}
		// Mark the index as released and reuse the
		// now unused tail slot for the next free index.
		slotOf[spriteIndex] = -1;
		indexOf[tail] = (short) spriteIndex;
	}

	public final int getValue(int index)
	{
		int slot = slotOf[index];
		return values[slot];
	}

	public final void setValue(int index, int frameIndex)
	{
		int slot = slotOf[index];
		values[slot] = frameIndex;
		markDirty(slot);
	}
	
	public final void flush()
	{
		applyTransform();
	}
	
	private void applyTransform()
	{
		if (dirty)
		{
			Texture tex = texture.getTexture();
			int texWidth = tex.getWidth();
			int texHeight = tex.getHeight();
			int texX = texture.getX();
			int texY = texture.getY();
			int midX = texture.getWidth();
			int midY = texture.getHeight();
			int originX = this.originX;
			int originY = this.originY;
			int min = dirtyMin;
			int max = dirtyMax;
			int dx = 0;
			int dy = 0;

			int v = 4 * min;
			for (int i = min; i <= max; i++)
			{
				int px = xs[i];
				int py = ys[i];
				int argb = values[i];
				// The slot's stored value is blended with the batch depth to give the vertex
				// colour.
				int color = Colors.blend(argb, this.depth);
				int packed = flags[i];
				int rot = (packed & 0xf) - 1;
				int flip = ((packed >> 4) & 0xf) - 1;
				int left = dx - originX;
				int top = dy - originY;
				// Every quad uses the same image region shifted by the origin, with UVs divided by
				// the full texture size.
				geometry.putQuad(v, px, py, rot, flip, left, top, left + midX, top + midY,
					(float) texX / texWidth,
					(float) texY / texHeight,
					(float)(texX + midX) / texWidth,
					(float)(texY + midY) / texHeight,
					color);
				v += 4;
			}
			int start = 4 * min;
			// Only the dirty span is uploaded: for slots 2 to 4 the upload starts at vertex 8 and
			// sends 12 vertices.
			vertexBuffer.upload(geometry, start, start, 4 * (max - min + 1));

			dirty = false;
			dirtyMin = Integer.MAX_VALUE;
			dirtyMax = Integer.MIN_VALUE;
		}
	}
	
	public final void run()
	{
		applyTransform();
	}

	public final void onUpdate()
	{
		if (count != 0)
		{
			if (dirty)
			{
				// Drawing is skipped for this frame while the queued run() uploads the pending
				// changes.
				Platform.queue(this);
			}
			else
			{
				GlState.setTranslation(0.0f, 0.0f);
				// Six indices per sprite cover its quad.
				int count = 3 * 2 * this.count;
				GlState.setColor(0xFFFFFFFF);
				GlState.bindTexture(texture.getTexture());
				GlState.setIndexBuffer(uvBuffer);
				GlState.setVertexBuffer(vertexBuffer, 0);
				GlState.drawElements(4,
					0, count);
			}
		}
	}
}
