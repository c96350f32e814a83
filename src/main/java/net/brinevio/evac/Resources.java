/*
 * Caches game images by id, so every caller of getImage gets the same object. Backgrounds load
 * fresh on each call and belong to the caller. load swaps in an empty cache for a new GL context.
 */
package net.brinevio.evac;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Images of the game by id, and byte helpers.
 */
public final class Resources
{
    public static byte[] getBytes(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** CRC-32 of the bytes. */
    public static int checksum(byte[] b, int offset, int length)
    {
        CRC32 crc = new CRC32();
        crc.update(b, offset, length);
        // The int cast keeps all 32 bits, so values above 0x7fffffff come out negative; 0xffffffff
        // gives -1.
        return (int) crc.getValue();
    }

    public static int[] copyOf(int[] a, int length)
    {
        // A shorter length cuts the array, and a longer one pads it with zeros.
        return Arrays.copyOf(a, length);
    }

    // Images by id (assets images/<id>.png), loaded on the first request.
    private static java.util.HashMap<Integer, mojo.Image> images = new java.util.HashMap<Integer, mojo.Image>();

    /** Forgets the loaded images; they load again on their next request (a new GL context). */
    public static void load()
    {
        // The old map is dropped without releasing its images.
        images = new java.util.HashMap<Integer, mojo.Image>();
    }

    /** The image with the id, kept for later calls; the caller does not release it. */
    public static mojo.Image getImage(int id)
    {
        mojo.Image image = images.get(id);
        if (image == null)
        {
            image = mojo.Image.load("images/" + id + ".png");
            images.put(id, image);
        }
        return image;
    }

    /** Loads the background image with the id (assets backgrounds/<id>.png); the caller releases it. */
    public static mojo.Image loadImage(int id)
    {
        return mojo.Image.load("backgrounds/" + id + ".png");
    }
}
