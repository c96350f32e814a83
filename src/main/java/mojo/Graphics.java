/*
 * Fills rectangles by scaling a shared unit square through the float transform and drawing it
 * untextured in one colour, with all state going through GlState.
 */
package mojo;

import android.opengl.GLES11;

import net.brinevio.evac.FloatTransform;

/** Untextured drawing. */
public final class Graphics
{
    // A unit square, scaled to the rectangle by the transform.
    private static VertexBuffer square;
    private static final FloatTransform transform = new FloatTransform();

    /** Fills a rectangle with a (premultiplied) colour. */
    public static void fillRect(int argb, float x, float y, int w, int h)
    {
        // Built on the first call, so the first fillRect must run on the GL thread with a context.
        if (square == null)
        {
            GeometryData g = new GeometryData();
            g.init(4, 2);
            g.setVertex(0, 0, 0);
            g.setVertex(1, 1, 0);
            g.setVertex(2, 0, 1);
            g.setVertex(3, 1, 1);
            square = GlState.createVertexBuffer(4, 2, false);
            square.upload(g, 0, 0, 4);
        }
        // a and e scale the unit square, and c and f move it, so corner (1, 1) lands at (x + w, y
        // + h).
        transform.a = w;
        transform.c = x;
        transform.e = h;
        transform.f = y;
        GlState.setFloatTransform(transform);
        GlState.setColor(argb);
        // Unbinding the texture makes the square take only the colour.
        GlState.bindTexture(null);
        GlState.setVertexBuffer(square, 0);
        GlState.drawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
    }
}
