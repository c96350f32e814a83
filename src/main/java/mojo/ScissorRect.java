/*
 * Holds a clip rectangle's position and size; set replaces all four values at once.
 */
package mojo;

/** A clip rectangle in screen pixels. */
public final class ScissorRect
{
    public int x, y, width, height;

    public void set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
