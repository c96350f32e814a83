/*
 * Draws a layout layer with a frame border centred on it and colours an optional leading text
 * badge to match. Both are white while the layer has focus in remote mode, otherwise black.
 */
package net.brinevio.evac;

public final class Indicator extends Layer
{
    /**
     * Shared by all instances, sized from the width of the first instance built and the height of
     * image 0.
     */
    private static FrameBorder renderer;
    int alpha;
    private TextBox badge;

    @Override
    public final void build()
    {
        super.build();

        if (renderer == null)
        {
            int frameHeight = Resources.getImage(0).getHeight();
            renderer = new FrameBorder(getWidth(), frameHeight, 8);
        }

        if (getChild(0) instanceof TextBox)
        {
            badge = (TextBox) getChild(0);
        }
    }

    // as tall as its frame, image 0
    @Override
    public final void measure(mojo.ScissorRect r, int maxW, int maxH)
    {
        super.measure(r, maxW, maxH);
        r.height = Math.max(r.height, Resources.getImage(0).getHeight());
    }

    @Override
    public final void draw()
    {
        int color = 0xFF000000;

        if (badge != null)
        {
            if (Screen.remoteMode && isFocused()) color = 0xFFFFFFFF;

            badge.setColor(color);
        }

        super.draw();

        renderer.setColor(color);
        renderer.drawAt(left + width / 2, top + height / 2, 48);
    }
}
