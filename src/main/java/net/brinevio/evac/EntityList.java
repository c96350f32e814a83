package net.brinevio.evac;

import mojo.DataReader;

/**
 * A list of actors read from the level data.
 * 
 *
 */
public final class EntityList extends Actor2
{
	public Actor[] children;

	public final void load(DataReader reader)
	{
		// The name is read to keep the stream order: name, count, then count objects. A count of 0
		// gives an empty array.
		String name = reader.readString();
		
		int count = reader.readInt();
		this.children = new Actor[count];
		
		for (int i = 0; i < count; i++)
		{
			children[i] = (Actor) reader.readObject();
		}
	}
}
