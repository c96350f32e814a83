/*
 * Draws only an opaque black clear each frame, and prepare does no work, so it needs no loaded
 * resources.
 */
package net.brinevio.evac;

import mojo.GlState;
import mojo.Scene;

/**
 * Shown while the game loads its data: a plain dark screen (nothing else is loaded yet).
 */
public final class Preloader extends Scene
{
    public final void prepare()
    {
    }

    @Override
    public final void render()
    {
        GlState.clearScreen(0xff000000);
    }
}
