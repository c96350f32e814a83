/*
 * Draws a rectangle of a texture as one quad. The quad is built lazily from the pixel rectangle
 * and the texture size, then positioned each draw by an affine float transform set through
 * GlState. The draw methods differ only in how they work out that transform: from an anchor, from
 * a 16.16 Canvas, or from both. The colour set by setColor or prepare tints every draw, and
 * release or dropQuad discards the cached quad.
 */
package mojo;

import java.io.IOException;
import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;

import net.brinevio.evac.Canvas;
import net.brinevio.evac.FloatTransform;

/**
 * A picture in a part of a texture (a PNG, a frame of a sprite sheet, a block of text), drawn as
 * one quad through GlState. Anchors: 1 left, 2 right, 16 horizontal centre; 4 top, 8 bottom,
 * 32 vertical centre.
 */
public class Image
{
    Texture texture;
    /**
     * The pixel rectangle inside the texture that this picture covers.
     */
    int x, y, width, height;
    /**
     * -1 is 0xFFFFFFFF, opaque white, which leaves the texels unchanged.
     */
    private int color = -1;
    /**
     * Built on the first draw and kept until dropQuad.
     */
    private VertexBuffer quad;

    private static final FloatTransform transform = new FloatTransform();

    Image()
    {
    }

    Image(Texture texture, int x, int y, int width, int height)
    {
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Loads a PNG from the assets into a texture of its own. */
    public static Image load(String asset)
    {
        Bitmap bitmap;
        try
        {
            InputStream in = Platform.context.getAssets().open(asset);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        }
        catch (IOException ex)
        {
            throw new RuntimeException("cannot read " + asset, ex);
        }
        // The bitmap is recycled once the texture exists and is not used again.
        Image image = new Image(Texture.create(bitmap), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        bitmap.recycle();
        return image;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /** Position of the picture inside its texture. */
    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public Texture getTexture()
    {
        return texture;
    }

    /** The colour the picture is multiplied with (premultiplied ARGB; -1 draws it as it is). */
    public void setColor(int argb)
    {
        color = argb;
    }

    /** Sets the colour from an ARGB colour and a blend mode (Colors.blend). */
    public void prepare(int argb, int blend)
    {
        color = Colors.blend(argb, blend);
    }

    /** Draws with the anchor point at (x, y). */
    public void draw(int x, int y, int anchor)
    {
        // Example: a 40x20 image anchored 16|32 at (100, 50) gets its top-left corner at (80, 40).
        drawAt(1, 0, x - anchorX(anchor), 0, 1, y - anchorY(anchor));
    }

    /** Draws with the top-left corner at the origin of the 16.16 transform. */
    public void draw(Canvas m)
    {
        drawAt(m, 0, 0, 0, 0);
    }

    /** Draws transformed around the anchor point, which lands at (x, y) plus the translation. */
    public void drawTransformed(int x, int y, int anchor, Canvas m)
    {
        drawAt(m, x, y, -anchorX(anchor), -anchorY(anchor));
    }

    int anchorX(int anchor)
    {
        // Right takes priority over centre, and left is the default.
        return (anchor & 2) != 0 ? width : (anchor & 16) != 0 ? width / 2 : 0;
    }

    int anchorY(int anchor)
    {
        return (anchor & 8) != 0 ? height : (anchor & 32) != 0 ? height / 2 : 0;
    }

    /** Draws with the transform, the picture's top-left at (ox, oy) before it, moved by (x, y) after. */
    void drawAt(Canvas m, int x, int y, int ox, int oy)
    {
        // The Canvas values are 16.16, with a, b, d, e as the linear part and c, f as the
        // translation. The offset (ox, oy) goes through the linear part, then the translation and
        // (x, y) are added; with an identity Canvas, x 100 and ox -20, the quad starts at 80.
        float a = m.a / 65536.0f, b = m.b / 65536.0f, d = m.d / 65536.0f, e = m.e / 65536.0f;
        drawAt(a, b, x + m.c / 65536.0f + a * ox + b * oy, d, e, y + m.f / 65536.0f + d * ox + e * oy);
    }

    private void drawAt(float a, float b, float c, float d, float e, float f)
    {
        if (quad == null)
        {
            // Example: x 64 and width 32 in a 256-wide texture give u0 0.25 and u1 0.375.
            float u0 = (float) x / texture.width, v0 = (float) y / texture.height;
            float u1 = (float) (x + width) / texture.width, v1 = (float) (y + height) / texture.height;
            GeometryData g = new GeometryData();
            g.init(4, 514);
            putCorner(g, 0, 0, 0, u0, v0);
            putCorner(g, 1, width, 0, u1, v0);
            putCorner(g, 2, 0, height, u0, v1);
            putCorner(g, 3, width, height, u1, v1);
            // The corners use the texture size and rectangle from the first draw; a later change
            // shows only after dropQuad.
            quad = GlState.createVertexBuffer(4, 514, false);
            quad.upload(g, 0, 0, 4);
        }
        transform.a = a;
        transform.b = b;
        transform.c = c;
        transform.d = d;
        transform.e = e;
        transform.f = f;
        GlState.setFloatTransform(transform);
        GlState.setColor(color);
        GlState.bindTexture(texture);
        GlState.setVertexBuffer(quad, 0);
        GlState.drawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static void putCorner(GeometryData g, int i, float px, float py, float u, float v)
    {
        g.setVertex(i, px, py);
        // The texture coordinates go at bytes 8 and 12 of each 16-byte vertex, after the position.
        g.data.putFloat(i * 16 + 8, u);
        g.data.putFloat(i * 16 + 12, v);
    }

    /** Frees the texture and the quad; the image is not drawn again. */
    public void release()
    {
        // Frees the texture as well as the quad.
        texture.release();
        dropQuad();
    }

    void dropQuad()
    {
        if (quad != null)
        {
            quad.dispose();
            quad = null;
        }
    }
}
