/*
 * Creates GL textures from bitmaps, sets their filters and deletes them. Every GL call here works
 * on texture unit 1 and switches back to unit 0 when it is done.
 */
package mojo;

import android.graphics.Bitmap;
import android.opengl.GLES11;
import android.opengl.GLUtils;

/** A GL texture. Its size may be larger than the picture in it (power-of-two devices). */
public final class Texture
{
    /** The GL name of the texture. */
    public static final class Handle
    {
        public int id;
    }

    public final Handle handle = new Handle();
    public int width, height;

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /** Makes a texture holding the bitmap at its top-left corner. */
    static Texture create(Bitmap bitmap)
    {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (Renderer.textureSizeMode != 2)
        {
            // Rounds up to a power of two: 100 gives 199 and then 128, while 128 stays 128.
            w = Integer.highestOneBit(w * 2 - 1);
            h = Integer.highestOneBit(h * 2 - 1);
        }
        Texture texture = GlState.createTexture(w, h, 4);
        // Upload on unit 1, as createTexture does, so the unit 0 binding GlState tracks stays.
        GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture.handle.id);
        // Only the bitmap's area is filled; the rest of a rounded-up texture stays as
        // createTexture left it.
        GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
        return texture;
    }

    /** Sets the minifying and magnifying filter, e.g. GL_NEAREST. */
    public void setFilter(int filter)
    {
        // Uses unit 1 for the same reason as create, and leaves unit 0 active when done.
        GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, handle.id);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, filter);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, filter);
        GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
    }

    public void release()
    {
        // GlState.textureNames serves as the one-element array that glDeleteTextures needs.
        GlState.textureNames[0] = handle.id;
        GLES11.glDeleteTextures(1, GlState.textureNames, 0);
        // A zero id marks the handle as released.
        handle.id = 0;
    }
}
