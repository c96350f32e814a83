/*
 * Loads fonts by id from a data table. Each entry names a typeface asset and a pixel size, which
 * are set on an antialiased white Paint. The metrics are cached once at load time. Width
 * measurement and word wrapping both use that Paint, and createText hands the font to a TextImage
 * for drawing.
 */
package mojo;

import java.util.HashMap;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A font file from the assets at a pixel size; text drawn with it is rasterised by
 * android.graphics into a texture (TextImage). Loaded from the "fonts" data: "file" size.
 */
public final class Font extends Prototype
{
    /**
     * Filled only by loadAll, and read by get.
     */
    private static final HashMap<Integer, Font> fonts = new HashMap<Integer, Font>();

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int ascent, height, lineHeight;

    /** Reads the "fonts" asset: entries of id { type "file" size }. */
    public static void loadAll(String asset)
    {
        DataReader.readTable(asset, fonts, Font::new);
    }

    public static Font get(int id)
    {
        return fonts.get(id);
    }

    @Override
    public void load(DataReader r)
    {
        String file = r.readString();
        paint.setTypeface(Typeface.createFromAsset(Platform.context.getAssets(), file));
        // The size is read as a whole number of pixels.
        paint.setTextSize(r.readInt());
        paint.setColor(0xFFFFFFFF);
        Paint.FontMetricsInt m = paint.getFontMetricsInt();
        // The font's ascent is negative above the baseline, so negating it gives a positive
        // distance; height is ascent plus descent, and lineHeight adds the leading.
        ascent = -m.ascent;
        height = m.descent - m.ascent;
        lineHeight = height + m.leading;
    }

    public TextImage createText()
    {
        return new TextImage(this);
    }

    /** Height of a line of text. */
    public int getHeight()
    {
        return height;
    }

    /** Distance from one line to the next. */
    public int getLineHeight()
    {
        return lineHeight;
    }

    public int stringWidth(String s)
    {
        // Rounded up, so the measured width is never smaller than the drawn text.
        return (int) Math.ceil(paint.measureText(s));
    }

    /** Breaks the text into lines no wider than width, at spaces; a longer word keeps a line of its own. */
    public String wrap(int width, String text)
    {
        StringBuilder out = new StringBuilder();
        // The limit of -1 keeps empty paragraphs, so blank lines and a final newline survive
        // wrapping.
        for (String para : text.split("\n", -1))
        {
            if (out.length() > 0) out.append('\n');
            String line = "";
            for (String word : para.split(" "))
            {
                // The first word of a line is always placed even if it is too wide; each later
                // word starts a new line when the line plus a space and the word would exceed
                // width.
                if (line.length() > 0 && stringWidth(line + " " + word) > width)
                {
                    out.append(line).append('\n');
                    line = word;
                }
                else
                    line = line.length() > 0 ? line + " " + word : word;
            }
            out.append(line);
        }
        return out.toString();
    }
}
