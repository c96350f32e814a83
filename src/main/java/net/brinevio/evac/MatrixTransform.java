/*
 * Starts as the identity: a, f and k are one (0x10000), and the rest are zero.
 */
package net.brinevio.evac;

/** 3x4 transform in 16.16 fixed point, laid out as mojo.AffineMatrix. */
public final class MatrixTransform
{
    public int a = 0x10000, b, c, d, e, f = 0x10000, g, h, i, j, k = 0x10000, l;
}
