/*
 * Holds small shared helpers: an array copy, a sound opener and a stream reader.
 */
package mojo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Small shared helpers. */
public final class Util
{
	public static void copy(Object src, int srcPos, Object dst, int dstPos, int count)
	{
		System.arraycopy(src, srcPos, dst, dstPos, count);
	}

	/** Opens a sound: kind 0 music, 1 an effect; handle is an asset's file (Platform.resource). */
	public static Sound open(int kind, Object handle)
	{
		// The handle must be a String path, as Platform.resource returns.
		return new Sound(kind, (String) handle);
	}

	/** Reads a stream to its end. */
	public static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) out.write(b, 0, n);
		// The stream is read in 4096-byte chunks until it ends, and everything comes back in one
		// array.
		return out.toByteArray();
	}
}
