/*
 * Holds a 3x4 affine matrix as twelve float fields, filled from a 16.16 transform or an
 * orthographic projection, and written out as a 4x4 column-major array for GL.
 */
package mojo;

import net.brinevio.evac.MatrixTransform;

/**
 * 3x4 float matrix, row-major: a b c d / e f g h / i j k l; d and h are the translation.
 * A new matrix is the identity.
 */
public final class AffineMatrix
{
    public float a = 1, b, c, d,
                 e, f = 1, g, h,
                 i, j, k = 1, l;

    /** Writes the matrix column-major, as glLoadMatrixf reads it. */
    public void copyTo(float[] m)
    {
        // Each group of four is one column, and the fourth row is always 0 0 0 1, so the output is
        // a full 4x4 affine matrix.
        m[0] = a; m[1] = e; m[2] = i; m[3] = 0;
        m[4] = b; m[5] = f; m[6] = j; m[7] = 0;
        m[8] = c; m[9] = g; m[10] = k; m[11] = 0;
        m[12] = d; m[13] = h; m[14] = l; m[15] = 1;
    }

    /** Takes the twelve 16.16 values of the transform. */
    public void set(MatrixTransform t)
    {
        // Dividing by 65536 turns 16.16 into float, so 0x10000 becomes 1.0 and 0x18000 becomes
        // 1.5.
        a = t.a / 65536.0f; b = t.b / 65536.0f; c = t.c / 65536.0f; d = t.d / 65536.0f;
        e = t.e / 65536.0f; f = t.f / 65536.0f; g = t.g / 65536.0f; h = t.h / 65536.0f;
        i = t.i / 65536.0f; j = t.j / 65536.0f; k = t.k / 65536.0f; l = t.l / 65536.0f;
    }

    /** Orthographic projection, arguments in glOrtho order. */
    public void setOrtho(float left, float right, float bottom, float top, float near, float far)
    {
        // Example: setOrtho(0, 320, 240, 0, -1, 1) gives a = 1/160, d = -1, f = -1/120, h = 1, so
        // y 0 maps to the top (+1) and y 240 to -1.
        a = 2 / (right - left); b = 0; c = 0; d = -(right + left) / (right - left);
        e = 0; f = 2 / (top - bottom); g = 0; h = -(top + bottom) / (top - bottom);
        i = 0; j = 0; k = -2 / (far - near); l = -(far + near) / (far - near);
    }
}
