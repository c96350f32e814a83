/*
 * An actor that names other level entities in a space- or comma-separated list and resolves them
 * by name on each reset. activate and deactivate send each resolved entity message 6 with TRUE or
 * FALSE, so they need reset to have filled refs first.
 */
package net.brinevio.evac;

import mojo.DataReader;

public abstract class SpriteGroup extends Actor
{
	private static int maxGroupSize;

	protected String[] names;
	protected Actor2[] refs;

	public void load(DataReader reader)
	{
		super.load(reader);
		String nameRefs = reader.readString();
		if (nameRefs.length() > 0)
		{
			Tokenizer stk = new Tokenizer(nameRefs, " ,");
			int toks = stk.countTokens();
			if (toks > 0)
			{
				names = new String[toks];
				int i = 0;
				while (stk.hasMoreTokens())
				{
					String token = stk.nextToken();
					names[i++] = token;
				}
			}
			// This value is static and shared by every group, so each refs array is sized for the
			// longest list loaded so far.
			maxGroupSize = Math.max(maxGroupSize, toks);
		}
	}

	public void reset()
	{
		super.reset();
		LevelBoard scene = GameScene.current.level;
		if (names != null)
		{
			if (refs == null)
			{
				refs = new Actor2[maxGroupSize];
			}
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i];
				refs[i] = scene.findEntityByName(name);
			}
		}
	}

	public final void activate()
	{
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				refs[i].onMessage(6, this, Boolean.TRUE);
			}
		}
	}

	public final void deactivate()
	{
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				refs[i].onMessage(6, this, Boolean.FALSE);
			}
		}
	}

	protected final void copyFrom(SpriteGroup proto)
	{
		// names is shared with the prototype, while refs is rebuilt for each copy on reset.
		names = proto.names;
		super.copyFrom(proto);
	}
}
