/*
 * Builds packed ARGB ints in the premultiplied form the renderer's blending expects.
 */
package mojo;

/** Colour helpers. Drawing blends premultiplied colours (GL_ONE, GL_ONE_MINUS_SRC_ALPHA). */
public final class Colors
{
    /** Premultiplied grey g at alpha a. */
    public static int fromGrayAlpha(int g, int a)
    {
        // No scaling happens here, so g should already be no larger than a.
        return a << 24 | g << 16 | g << 8 | g;
    }

    /** White at alpha a, premultiplied. */
    public static int fromAlpha(int a)
    {
        return fromGrayAlpha(a, a);
    }

    /**
     * The colour to draw an ARGB colour with in a blend mode: premultiplied for mode 0, and
     * with alpha 0 (added to what is under it) for mode 1.
     */
    public static int blend(int argb, int mode)
    {
        int a = argb >>> 24;
        // Example: 0x80FF0000 has a = 128 and r = 255*128/255 = 128, giving 0x80800000, or
        // 0x00800000 in mode 1.
        int r = (argb >> 16 & 0xff) * a / 255, g = (argb >> 8 & 0xff) * a / 255, b = (argb & 0xff) * a / 255;
        if (mode == 1) a = 0;
        return a << 24 | r << 16 | g << 8 | b;
    }
}
