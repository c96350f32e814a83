/*
 * Wraps a body entity, loaded from level data, as a named actor. load reads the name and then the
 * body; reset and tick forward to the body before or after the base class. Clones give each copy
 * its own body, and bounds and sprite registration follow the body's fixed-point position.
 */
package net.brinevio.evac;

import mojo.Prototype;
import mojo.DataReader;

/**
 * A named level object backed by a body entity.
 * 
 *
 */
public class Actor extends Actor2
{
	private static Prototype PROTOTYPE
			= new Actor();

	protected Entity body;
	private String name;

	public void load(DataReader reader)
	{
		name = reader.readString();
		
		body = (Entity) reader.readObject();

		body.setLayer(2);
	}

	public final String getName()
	{
		return name;
	}

	public final Entity getBody()
	{
		return body;
	}

	public void reset()
	{
		super.reset();
		body.onEnter();
	}

	public void checkCatch()
	{
		// Visible and within range?
		if (body.visible && GameScene.isInRange(body.posX,
					body.posY, 2752512))
		{
			GameScene.registerSprite(body, 2);
		}
	}

	public final void updateBounds()
	{
		// Positions are 16.16 fixed point, so the shift yields whole pixels: posX 0x00640000 gives
		// x 100 and a box from 81 to 119.
		int x = body.posX >> 16;
		int y = body.posY >> 16;
		left = x - 19;
		top = y - 19;
		right = x + 19;
		bottom = y + 19;
	}

	public Prototype newInstance()
	{
		return new Actor();
	}

	public Prototype clone()
	{
		return cloneFrom(PROTOTYPE, this);
	}
	
	protected void copyFrom(Prototype proto)
	{
		copyFrom((Actor) proto);
	}

	public final void copyFrom(Actor proto)
	{
		this.name = proto.name;
		
		// The body is cloned rather than shared, so moving a copy's body leaves the prototype's
		// body untouched.
		body = (Entity) proto.body.clone();
		
		super.copyFrom(proto);
	}

	public void tick()
	{
		body.tick();
		super.tick();
	}
}
