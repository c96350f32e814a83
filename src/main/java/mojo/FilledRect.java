/*
 * Puts the colour, y, x, width, height arguments into the colour, x, y order that
 * Graphics.fillRect takes.
 */
package mojo;

/**
 * Draws a filled rectangle: colour, then y, x, width and height, in that order.
 */
public final class FilledRect
{
	public static void draw(int argb, int y, int x, int width, int height)
	{
		Graphics.fillRect(argb, x, y, width, height);
	}
}
