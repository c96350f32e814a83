/*
 * Starts as the identity: a and e are one, and the rest are zero.
 */
package net.brinevio.evac;

/** 2D affine transform in floats, laid out as Canvas: c and f are the translation. */
public final class FloatTransform
{
    public float a = 1, b, c, d, e = 1, f;
}
