package net.brinevio.evac;

public final class Indicator extends Layer
{
    /**
     * Shared by all indicators and built once, sized from image 0 on the first build.
     */
    private static FrameBorder renderer;
    int alpha;
    private Caption badge;

    @Override
    public final void build()
    {
        super.build();

        if (renderer == null)
        {
            int icon = Resources.getImage(0).getSize();
            renderer = new FrameBorder(getCanvas(), icon, 8);
        }

        if (getChild(0) instanceof Caption)
        {
            badge = (Caption) getChild(0);
        }
    }

    @Override
    public final void draw()
    {
        int color = 0xFF000000;

        if (badge != null)
        {
            // The badge and frame are black, or white when in remote mode and focused.
            if (Screen.remoteMode && isFocused()) color = 0xFFFFFFFF;

            badge.setColor(color);
        }

        super.draw();

        renderer.setColor(color);
        renderer.draw(x + width / 2, y + height / 2, 48);
    }
}
