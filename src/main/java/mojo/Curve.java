/*
 * Stores keyframes read from the data files, and valueAt interpolates them into one shared result
 * array.
 */
package mojo;

/**
 * Keyframe curve. Each key has a frame number and the same count of 16.16 values; valueAt gives
 * the values at a frame, linear between the keys around it and held after the last one.
 */
public class Curve extends Prototype
{
	private int[] frames;
	private int[][] values;
	private int[] result;

	/** Values per key, key count, then per key: frame, values. Frames rise, the first is 0. */
	public void load(DataReader r)
	{
		int n = r.readInt();
		int keys = r.readInt();
		frames = new int[keys];
		values = new int[keys][n];
		result = new int[n];
		for (int k = 0; k < keys; k++)
		{
			frames[k] = r.readInt();
			for (int i = 0; i < n; i++)
			{
				values[k][i] = r.readInt();
			}
		}
	}

	/** Frames the curve covers: the last key's frame plus one. */
	public int length()
	{
		return frames[frames.length - 1] + 1;
	}

	/** The values at frame t; the array is reused by the next call. */
	public int[] valueAt(int t)
	{
		// A linear scan finds the last key whose frame is at or before t.
		int k = 0;
		while (k < frames.length - 1 && frames[k + 1] <= t)
		{
			k++;
		}
		int[] a = values[k];
		// A time at or before the found key, or past the last key, returns that key's values
		// unchanged.
		if (k == frames.length - 1 || t <= frames[k])
		{
			System.arraycopy(a, 0, result, 0, result.length);
			return result;
		}
		int[] b = values[k + 1];
		// long keeps (b - a) * d from overflowing int; for example, keys 0 and 10 with values 0
		// and 0x10000 at t = 5 give 0x8000.
		long span = frames[k + 1] - frames[k];
		long d = t - frames[k];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = a[i] + (int) ((b[i] - a[i]) * d / span);
		}
		return result;
	}
}
