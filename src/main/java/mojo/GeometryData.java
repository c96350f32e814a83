/*
 * Builds vertex data in a direct ByteBuffer for upload to a VertexBuffer. Each vertex is stride
 * bytes, where the stride comes from VertexBuffer for the attribute format. init must run before
 * any vertex is set.
 */
package mojo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Vertices on the CPU side, laid out as VertexBuffer stores them. */
public final class GeometryData
{
    ByteBuffer data;
    /**
     * Bytes per vertex, so vertex i starts at byte i * stride.
     */
    private int stride;

    /** Room for the given number of vertices of the format (see VertexBuffer). */
    public void init(int vertices, int attributes)
    {
        stride = VertexBuffer.stride(attributes);
        // Direct and in native byte order, as GL's array pointers read it.
        data = ByteBuffer.allocateDirect(vertices * stride).order(ByteOrder.nativeOrder());
    }

    public void clear()
    {
        data = null;
    }

    /** Sets the position of vertex i. */
    public void setVertex(int i, float x, float y)
    {
        // Position is the first two floats of each vertex.
        data.putFloat(i * stride, x);
        data.putFloat(i * stride + 4, y);
    }

    /**
     * Writes four vertices (position, colour, uv) from vertex v: the rectangle left..right,
     * top..bottom turned by cos and sin, centred at (px, py). Corners in the order top-left,
     * top-right, bottom-left, bottom-right.
     */
    public void putQuad(int v, int px, int py, int cos, int sin, int left, int top, int right, int bottom,
                        float u0, float v0, float u1, float v1, int colour)
    {
        // This corner order lets the four vertices draw the rectangle as a two-triangle strip.
        putCorner(v, px, py, cos, sin, left, top, u0, v0, colour);
        putCorner(v + 1, px, py, cos, sin, right, top, u1, v0, colour);
        putCorner(v + 2, px, py, cos, sin, left, bottom, u0, v1, colour);
        putCorner(v + 3, px, py, cos, sin, right, bottom, u1, v1, colour);
    }

    private void putCorner(int v, int px, int py, int cos, int sin, int x, int y, float u, float t, int colour)
    {
        // Layout: x at byte 0, y at 4, colour bytes at 8 to 11, u at 12, v at 16.
        int o = v * stride;
        data.putFloat(o, px + cos * x - sin * y);
        data.putFloat(o + 4, py + sin * x + cos * y);
        // RGBA bytes, as glColorPointer reads GL_UNSIGNED_BYTE.
        data.put(o + 8, (byte) (colour >> 16));
        data.put(o + 9, (byte) (colour >> 8));
        data.put(o + 10, (byte) colour);
        data.put(o + 11, (byte) (colour >> 24));
        data.putFloat(o + 12, u);
        data.putFloat(o + 16, t);
    }
}
