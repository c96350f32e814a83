/*
 * Keeps every loaded data object in one static table by id and gives subclasses a free-list pool.
 * loadAll reads an id and then its object, in turn, and registers each one. clone takes an object
 * from a pool through allocate, which reuses a recycled object or makes a new one with
 * newInstance, and then fills it with copyFrom. recycle pushes the object back onto the free list
 * of the prototype it came from.
 */
package mojo;

import java.util.HashMap;

/**
 * Root of every object loaded from the data files. Loaded objects are kept in one table by id.
 */
public class Prototype
{
	private static final HashMap<Integer, Prototype> table = new HashMap<Integer, Prototype>();

	public int id;

	public static Prototype lookup(int id)
	{
		return table.get(id);
	}

	public static void register(int id, Prototype p)
	{
		// The object's id is overwritten, and a second object with the same id replaces the first
		// one in the table.
		p.id = id;
		table.put(id, p);
	}

	/** Reads an asset of "id { type fields... }" entries and registers each object by its id. */
	public static void loadAll(String asset)
	{
		loadAll(DataReader.open(asset));
	}

	/** Reads the entries of r up to its end. */
	public static void loadAll(DataReader r)
	{
		while (r.hasNext())
		{
			int id = r.readInt();
			register(id, r.readObject(id));
		}
	}

	// Pool: the free list of a prototype, the link in it, and the prototype an object came from.
	private Prototype freeList;
	private Prototype nextFree;
	private Prototype owner;

	/** A blank object of the same class; the pools fill themselves through it. */
	public Prototype newInstance()
	{
		return null;
	}

	/** A live copy of this template. */
	public Prototype clone()
	{
		return cloneFrom(this, this);
	}

	/** Copies the loaded settings of src. */
	protected void copyFrom(Prototype src)
	{
	}

	protected static Prototype cloneFrom(Prototype pool, Prototype src)
	{
		// A reused object keeps its old fields until copyFrom writes over them.
		Prototype p = pool.allocate();
		p.copyFrom(src);
		return p;
	}

	/** Takes an object from this prototype's free list, or makes a new one. */
	public Prototype allocate()
	{
		Prototype p = freeList;
		if (p != null)
		{
			freeList = p.nextFree;
			p.nextFree = null;
		}
		else
		{
			p = newInstance();
			// Only objects made here are given an owner, which is what lets recycle return them;
			// reused objects keep the owner they already have.
			p.owner = this;
		}
		return p;
	}

	/** Gives the object back to its pool. Objects made with new or loaded from data have none. */
	public void recycle()
	{
		if (owner != null)
		{
			nextFree = owner.freeList;
			owner.freeList = this;
		}
	}

	/** Loading hook: reads this object's fields. */
	public void load(DataReader r)
	{
	}

	/** Listener callback (event sources, messages between objects). */
	public void onMessage(int msg, Object sender, Object data)
	{
	}
}
