/*
 * Abstract incremental hash: callers feed bytes through update, then take the result either into
 * their own buffer with finish or as a new array sized by getDigestLength through digest().
 */
package net.brinevio.evac;

/**
 * Message digest base class.
 * 
 *
 */
public abstract class Digest
{
	public final void update(byte[] data)
	{
		update(data, 0, data.length);
	}
		
	public final byte[] digest()
	{
		byte[] out = new byte[getDigestLength()];
		finish(out, 0);
		return out;
	}

	public abstract String getAlgorithm();
	
	public abstract void finish(byte[] out, int outOffset);
	
	public abstract void update(byte in[], int off, int len);
	public abstract int getDigestLength();
	public abstract void reset();
}
