/*
 * Keeps a 16.16 affine transform whose scale, rotation and translation parts are set separately;
 * the setters for the 2x2 part never touch the translation.
 */
package net.brinevio.evac;

/**
 * 2D affine transform in 16.16 fixed point: x' = a*x + b*y + c, y' = d*x + e*y + f.
 * A new one is the identity.
 */
public final class Canvas
{
    public int a = 0x10000, b, c, d, e = 0x10000, f;

    /** Scales without turning; the translation stays. */
    public void setScale(int sx, int sy)
    {
        a = sx;
        b = 0;
        d = 0;
        e = sy;
    }

    public void setUniformScale(int s)
    {
        setScale(s, s);
    }

    public void setTranslation(int x, int y)
    {
        c = x;
        f = y;
    }

    /** Turns by the angle whose cosine and sine are given, then scales; all 16.16. */
    public void setRotationScale(int cos, int sin, int sx, int sy)
    {
        // The products go through long so that 16.16 values don't overflow. A quarter turn (cos 0,
        // sin 0x10000) at scale 1 gives x' = -y and y' = x.
        a = (int) ((long) cos * sx >> 16);
        b = (int) (-(long) sin * sy >> 16);
        d = (int) ((long) sin * sx >> 16);
        e = (int) ((long) cos * sy >> 16);
    }

    /** Turns the x axis towards the direction (dx, dy), at scale 1. */
    public void setRotation(int dx, int dy)
    {
        double len = Math.sqrt((double) dx * dx + (double) dy * dy);
        int cos = 0x10000, sin = 0;
        if (len > 0)
        {
            // Direction (3, 4) has length 5 and gives cos 39322 and sin 52429; a zero vector keeps
            // the unturned axis.
            cos = (int) Math.round(dx / len * 65536);
            sin = (int) Math.round(dy / len * 65536);
        }
        setRotationScale(cos, sin, 0x10000, 0x10000);
    }
}
