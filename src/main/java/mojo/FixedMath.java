/*
 * Does arithmetic on ints that hold 16.16 fixed-point values, using long or double in between.
 */
package mojo;

/** 16.16 fixed-point maths. Angles are 16.16 radians. */
public final class FixedMath
{
	public static int mul(int a, int b)
	{
		// Example: mul(0x18000, 0x20000), which is 1.5 * 2, gives 0x30000.
		return (int) ((long) a * b >> 16);
	}

	public static int div(int a, int b)
	{
		return (int) (((long) a << 16) / b);
	}

	public static int reciprocal(int a)
	{
		return div(1 << 16, a);
	}

	public static int floor(int a)
	{
		// Rounds toward negative infinity, so -0x8000 (-0.5) becomes -0x10000 (-1).
		return a & ~0xffff;
	}

	public static int length(int x, int y)
	{
		// The root of the raw values scales with them, so 16.16 inputs give a 16.16 length.
		return (int) Math.sqrt((double) x * x + (double) y * y);
	}

	public static int sin(int angle)
	{
		return (int) Math.round(Math.sin(angle / 65536.0) * 65536);
	}

	public static int cos(int angle)
	{
		return (int) Math.round(Math.cos(angle / 65536.0) * 65536);
	}

	public static int atan2(int y, int x)
	{
		return (int) Math.round(Math.atan2(y, x) * 65536);
	}
}
