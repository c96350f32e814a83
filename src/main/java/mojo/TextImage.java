/*
 * Rasterises a string, line by line, into a bitmap with the font's paint, uploads it as a texture
 * and takes the text's size as the image size. Setting the same text again does nothing.
 */
package mojo;

import android.graphics.Bitmap;

/**
 * A block of text drawn as an image: the lines are rasterised with the font into a texture of
 * their own whenever the text changes.
 */
public final class TextImage extends Image
{
    private final Font font;
    private String text;

    TextImage(Font font)
    {
        this.font = font;
    }

    /** Sets the text; lineAlign places the lines inside the block: 0 left, 16 centre, 2 right. */
    public void setText(String text, int lineAlign)
    {
        if (text.equals(this.text)) return;
        this.text = text;
        // The -1 limit keeps trailing empty lines, so "a\n" counts as two lines in the height.
        String[] lines = text.split("\n", -1);
        int w = 0;
        for (String line : lines) w = Math.max(w, font.stringWidth(line));
        // Three lines with a lineHeight of 20 and a height of 16 give 56 pixels.
        int h = (lines.length - 1) * font.lineHeight + font.height;
        // Empty text still makes a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        for (int i = 0; i < lines.length; i++)
        {
            int lw = font.stringWidth(lines[i]);
            // A 60-pixel line centred in a block 100 pixels wide starts at x 20.
            int lx = (lineAlign & 16) != 0 ? (w - lw) / 2 : (lineAlign & 2) != 0 ? w - lw : 0;
            canvas.drawText(lines[i], lx, i * font.lineHeight + font.ascent, font.paint);
        }
        // The old texture and its quad are dropped before the new texture takes their place.
        if (texture != null) texture.release();
        dropQuad();
        texture = Texture.create(bitmap);
        bitmap.recycle();
        // width and height hold the text's size; the texture may be larger on power-of-two
        // devices.
        width = w;
        height = h;
    }

    /** Sets the text from a text builder. */
    public void setTextFrom(Utf8Codec buffer, int lineAlign)
    {
        setText(buffer.toString(), lineAlign);
    }
}
