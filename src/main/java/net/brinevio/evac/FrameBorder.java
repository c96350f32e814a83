/*
 * Draws a rectangular outline 8 units thick in one flat colour. The constructor fills the static
 * sharedGeometry with 16 points and uploads them into this instance's own vertex buffer. drawAt
 * centres that buffer on a point and draws it untextured. Every construction rewrites the static
 * data, so it matters only during that upload.
 */
package net.brinevio.evac;

import mojo.GeometryData;
import mojo.GlState;
import mojo.VertexBuffer;

public final class FrameBorder {
    private static GeometryData sharedGeometry;
    private VertexBuffer mesh;
    private int width;
    private int height;
    private int stateKey;
    /**
     * The default -1 sets every ARGB bit; setColor replaces it for later draws.
     */
    private int color = -1;

    public FrameBorder() { }

    public final void setColor(int argb) {
        color = argb;
    }

    public final void drawAt(int x, int y, int material) {
        // Centring example: width 100 at x 200 puts the left edge at 150.
        int left = x - (width >> 1);
        int top = y - (height >> 1);

        GlState.setColor(color);
        GlState.bindTexture(null);
        GlState.setTranslation(left, top);
        GlState.setVertexBuffer(mesh, 0);
        // the border ring as one 16-vertex strip
        GlState.drawArrays(5, 0, 16);
    }

    public FrameBorder(int w, int h, int kind) {
        if (width != w || height != h || stateKey != 8) {
            width = w;
            height = h;
            stateKey = 8;

            float right = w;
            float bottom = h;
            float innerRight = right - 8;
            float innerBottom = bottom - 8;

            if (sharedGeometry == null) {
                sharedGeometry = new GeometryData();
                sharedGeometry.init(16, 2);// 2 components (xy)
            }

            // an 8 units thick ring around the outer edge
            GeometryData gData = FrameBorder.sharedGeometry;
            // Four bands in strip order: top (0 to 3), right (4 to 7), bottom (8 to 11) and left
            // (12 to 15). Each band opens on a copy of the previous band's last point, so the
            // joins add only zero-area triangles.
            gData.setVertex( 0,     0,     0);
            gData.setVertex( 1,     0, 8 + 0);
            gData.setVertex( 2,     right,     0);
            gData.setVertex( 3,     right, 8 + 0);
            gData.setVertex( 4,     right, 8 + 0);
            gData.setVertex( 5, innerRight, 8 + 0);
            gData.setVertex( 6,     right,     bottom);
            gData.setVertex( 7,     innerRight,     bottom);
            gData.setVertex( 8,     innerRight,     bottom);
            gData.setVertex( 9,     innerRight, innerBottom);
            gData.setVertex(10,     0,     bottom);
            gData.setVertex(11, 0 + 0, innerBottom);
            gData.setVertex(12, 0 + 0, innerBottom);
            gData.setVertex(13, 8 + 0, innerBottom);
            gData.setVertex(14,     0, 8 + 0);
            gData.setVertex(15, 8 + 0, 8 + 0);

            if (mesh == null) { mesh = GlState.createVertexBuffer(16, 2, false); }

            mesh.upload(gData, 0, 0, 16);
        }
    }
}
