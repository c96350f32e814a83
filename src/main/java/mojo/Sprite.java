/*
 * Loads sprite sheets into a static table by id, cuts a sheet into equal frame images on first
 * use, and draws the chosen frame offset by its origin. load reads the file name, frame count and
 * origin, then a flat list of animation triples; the getAnim methods index that list three values
 * at a time. setFrame, setColor and prepare set state that the next draw uses.
 */
package mojo;

import java.util.HashMap;

import net.brinevio.evac.Canvas;

/**
 * A sprite sheet: one PNG of equal frames side by side, each drawn with its origin at the
 * position, and animations as frame ranges. Loaded from the "sprites" data:
 * "file" frameCount originX originY, then per animation: first last repeat (0 or less loops).
 */
public final class Sprite extends Prototype
{
    private static final HashMap<Integer, Sprite> sprites = new HashMap<Integer, Sprite>();

    private String file;
    private int frameCount, originX, originY;
    private int[] anims;
    private Image[] frames;
    private int frame;
    /**
     * Starts at -1, with every ARGB bit set, until setColor or prepare changes it.
     */
    private int color = -1;

    /** Reads the "sprites" asset: entries of id { type fields }. */
    public static void loadAll(String asset)
    {
        DataReader.readTable(asset, sprites, Sprite::new);
    }

    public static Sprite get(int id)
    {
        return sprites.get(id);
    }

    @Override
    public void load(DataReader r)
    {
        file = r.readString();
        frameCount = r.readInt();
        originX = r.readInt();
        originY = r.readInt();
        int[] a = new int[30];
        int n = 0;
        while (r.hasNext()) a[n++] = r.readInt();
        // The list is trimmed to the values read: two animations give six ints.
        anims = java.util.Arrays.copyOf(a, n);
    }

    /** The frame as an image; the sheet's texture is loaded on the first call. */
    public Image getImage(int frame)
    {
        if (frames == null)
        {
            Image sheet = Image.load(file);
            // Frames split the sheet width evenly: a 320-pixel sheet of 4 frames gives 80-pixel
            // frames at x 0, 80, 160 and 240, and any leftover columns are dropped.
            int w = sheet.width / frameCount;
            frames = new Image[frameCount];
            for (int i = 0; i < frameCount; i++)
                frames[i] = new Image(sheet.texture, i * w, 0, w, sheet.height);
        }
        return frames[frame];
    }

    /** The origin of the frame, from its top-left corner. */
    public int getOffsetX(int frame)
    {
        return originX;
    }

    public int getOffsetY(int frame)
    {
        return originY;
    }

    public int getAnimStart(int anim)
    {
        // Animation 1 reads index 3 for its first frame, index 4 for its last and index 5 for its
        // repeat.
        return anims[anim * 3];
    }

    public int getAnimEnd(int anim)
    {
        return anims[anim * 3 + 1];
    }

    public int getAnimRepeat(int anim)
    {
        return anims[anim * 3 + 2];
    }

    public int getFrameCount(int anim)
    {
        // Both ends count: first 2 and last 5 give 4 frames.
        return getAnimEnd(anim) - getAnimStart(anim) + 1;
    }

    /** Chooses the frame that draw shows. */
    public void setFrame(int frame)
    {
        this.frame = frame;
    }

    /** Premultiplied ARGB colour the frames are drawn with. */
    public void setColor(int argb)
    {
        color = argb;
    }

    /** Sets the colour from an ARGB colour and a blend mode (Colors.blend). */
    public void prepare(int argb, int blend)
    {
        color = Colors.blend(argb, blend);
    }

    /** Draws the frame with its origin at the origin of the 16.16 transform. */
    public void draw(Canvas m)
    {
        Image image = getImage(frame);
        image.setColor(color);
        // The negated origin moves the frame so that its origin lands on the transform's origin.
        image.drawAt(m, 0, 0, -originX, -originY);
    }

    /** Draws the frame with its origin at (x, y). */
    public void draw(int x, int y)
    {
        Image image = getImage(frame);
        image.setColor(color);
        image.draw(x - originX, y - originY, 5);
    }
}
