// Stands in for the OpenGL ES 1.0 renderer (android.opengl.GLES10) under Robolectric.
package host;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The GL calls are no-ops; this answers the ones whose result the game reads (the extension
 * list, texture names) and keeps the last matrix loaded, so a test can see where a draw went.
 */
@Implements(GLES10.class)
public class ShadowGLES10
{
    static int lastName;

    /** The last matrix given to glLoadMatrixf, column-major. */
    public static final float[] matrix = new float[16];

    @Implementation
    protected static String glGetString(int name)
    {
        // This stub always gives the same extension list, and one fixed string for any other name,
        // unlike GLES10, which reports the driver's own values.
        if (name == GLES10.GL_EXTENSIONS) return "GL_OES_texture_npot GL_OES_vertex_buffer_object";
        return "stand-in";
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset)
    {
        for (int i = 0; i < n; i++) textures[offset + i] = ++lastName;
    }

    @Implementation
    protected static void glLoadMatrixf(float[] m, int offset)
    {
        System.arraycopy(m, offset, matrix, 0, 16);
    }
}
