package mojo;

/**
 * Base of GlState: what the renderer found out about the device.
 */
public class Renderer
{
    /** 2 when textures of any size are supported; 0 or 1 when their sides must be powers of two. */
    public static int textureSizeMode;
}
