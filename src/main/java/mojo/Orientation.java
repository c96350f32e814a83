package mojo;

/** Turns of placed objects: angles are 16.16 radians, cosine and sine 16.16. */
public final class Orientation
{
    /** The stored rotation is already a 16.16 angle. */
    public static int decode(int stored)
    {
        return stored;
    }

    /** Cosine of the angle. */
    public static int angle(int a)
    {
        return (int) Math.round(Math.cos(a / 65536.0) * 65536);
    }

    /** Sine of the angle. */
    public static int flip(int a)
    {
        return (int) Math.round(Math.sin(a / 65536.0) * 65536);
    }
}
