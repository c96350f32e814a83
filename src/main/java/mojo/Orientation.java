/*
 * Turns stored rotations into working angles and passes cosine and sine on to FixedMath; decode
 * returns its input unchanged, so stored and working angles share the same 16.16 scale.
 */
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
    public static int cos(int a)
    {
        return FixedMath.cos(a);
    }

    /** Sine of the angle. */
    public static int sin(int a)
    {
        return FixedMath.sin(a);
    }
}
