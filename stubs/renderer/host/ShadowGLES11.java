// Stands in for the OpenGL ES 1.1 renderer (android.opengl.GLES11) under Robolectric.
package host;

import android.opengl.GLES11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Answers glGenBuffers with new buffer names; the other GL calls are no-ops. */
@Implements(GLES11.class)
public class ShadowGLES11
{
    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset)
    {
        // This stub shares ShadowGLES10's counter, so buffer names never coincide with texture
        // names.
        for (int i = 0; i < n; i++) buffers[offset + i] = ++ShadowGLES10.lastName;
    }
}
