package mojo;

import android.opengl.GLES11;

import mojo.AffineMatrix;
import net.brinevio.evac.Canvas;
import net.brinevio.evac.FloatTransform;
import net.brinevio.evac.MatrixTransform;

/**
 * Caches OpenGL ES 1.1 state in static fields and issues a GL call only when the requested state
 * differs from the cached one, so all GL state changes must go through this class to keep the
 * cache accurate.
 */
public final class GlState
extends Renderer
{
    // Current index and vertex buffers.
    private static VertexBuffer indexBuffer, vertexBuffer;
    // Index of the first vertex used in the vertex buffer, specified in a last setVertexBuffer call.
    private static int vertexOffset;
    // Flag which is true if index buffer has been set since the last drawElements call.
    private static boolean indexBufferDirty,
    // Flag which is true if vertex buffer has been set since the last drawArrays/drawElements call.
                           vertexBufferDirty;
    // Current blend state index.
    private static int blendState;
    // Current clear color.
    private static int clearColor;
    // Flag which is true if scissors are enabled in the OpenGL state machine.
    private static boolean scissorEnabled;
    // Currently bound texture, or null if a texture is not currently bound.
    private static Texture boundTexture;
    // Current origin offset.
    private static float originX, originY;
    // Current scissor rectangle.
    private static final ScissorRect scissorState;
    /**
     * Last ARGB color sent with glColor4ub; it starts at -1 and dirtyFlags at 1, so the first
     * setColor call always reaches GL.
     */
    private static int currentColor,
    // Non-zero when the current color has to be set again. Draw calls add the flags of the used vertex buffer.
                       dirtyFlags;
    // Temporary transform objects.
    private static final AffineMatrix translationMatrix, transformMatrix, matrix4Temp;
    // Current projection matrix.
    private static final AffineMatrix projectionMatrix;
    // Temporary values for float matrices.
    private static final float[] matrixBuffer;
    // Current affine transformation matrix (used for all types of transformations).
    private static AffineMatrix currentTransform;

    /**
     * textureNames is a one-element scratch array for glGenTextures; pixelFormats is indexed by
     * channel layout 0..4 like the other per-layout tables.
     */
    static final int[] textureNames, pixelFormats;

    private static final int[] blendFactors, channelBits, pixelTypes, internalFormats;
    
    static
    {
        scissorState = new ScissorRect();
        // Initialize the dirty state flags.
        dirtyFlags = 1;

        translationMatrix = new AffineMatrix();
        transformMatrix = new AffineMatrix();
        matrix4Temp = new AffineMatrix();
        projectionMatrix = new AffineMatrix();
        matrixBuffer = new float[16];

        // Color and texture management.
        currentColor = -1;
        
        textureNames = new int[1];
		// Source/destination pairs, so blend state n uses entries 2n and 2n+1; state 3 is GL_ONE
		// with GL_ONE_MINUS_SRC_ALPHA, the usual premultiplied-alpha blend.
		blendFactors = new int[] { GLES11.GL_ONE, GLES11.GL_ZERO, GLES11.GL_ONE, GLES11.GL_ONE, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA, GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA, GLES11.GL_ZERO, GLES11.GL_SRC_COLOR };
		// Bits per pixel for layouts 0..4 (alpha, luminance, luminance-alpha, RGB, RGBA); any
		// other layout index throws ArrayIndexOutOfBoundsException.
		channelBits = new int[] { 8, 8, 16, 24, 32 };
		pixelTypes = new int[] { GLES11.GL_UNSIGNED_BYTE, GLES11.GL_UNSIGNED_BYTE, GLES11.GL_UNSIGNED_BYTE, GLES11.GL_UNSIGNED_BYTE, GLES11.GL_UNSIGNED_BYTE };
		pixelFormats = new int[] { GLES11.GL_ALPHA, GLES11.GL_LUMINANCE, GLES11.GL_LUMINANCE_ALPHA, GLES11.GL_RGB, GLES11.GL_RGBA };
		internalFormats = new int[] { GLES11.GL_ALPHA, GLES11.GL_LUMINANCE, GLES11.GL_LUMINANCE_ALPHA, GLES11.GL_RGB, GLES11.GL_RGBA };
    }

	static void initState()
	{
        // The translation matrix is the first target, so setOrigin and resetOrigin have a matrix
        // to shift before any transform has been set.
        currentTransform = translationMatrix;

		// Query the renderer and the supported extensions.
		GLES11.glGetString(GLES11.GL_RENDERER);
		String glExtension = GLES11.glGetString(GLES11.GL_EXTENSIONS);
		
		// A substring match on either extension name sets textureSizeMode to 2; otherwise it keeps
		// the value it already has.
		if (glExtension.indexOf("GL_OES_texture_npot") != -1 || glExtension.indexOf("GL_APPLE_texture_2D_limited_npot") != -1)
			textureSizeMode = 2;
		
		// Enable alpha blending.
		GLES11.glEnable(GLES11.GL_BLEND);

		// blendState 3 maps to blendFactors[6] and [7]; the cache is updated together with the GL
		// call so the two stay in step.
		if (blendState != 3)
		{
			blendState = 3;
			GLES11.glBlendFunc(blendFactors[6], blendFactors[7]);
		}

		// Use the fastest perspective correction.
		GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_FASTEST);
		// Flat shading.
		GLES11.glShadeModel(GLES11.GL_FLAT);
		// Turn off lighting since rendering uses only colors.
		GLES11.glDisable(GLES11.GL_LIGHTING);

		// Set pixel store mode to byte-aligned packing.
		GLES11.glPixelStorei(GLES11.GL_PACK_ALIGNMENT, 1);
		// Set pixel store mode to byte-aligned unpacking.
		GLES11.glPixelStorei(GLES11.GL_UNPACK_ALIGNMENT, 1);

		// applyMatrix loads without choosing a matrix mode, so modelview must stay the active
		// mode; uploadProjectionMatrix switches back to it.
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);

		// Enable the vertex array.
		GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
	}

    /** Clears the entire screen to the specified color. */
    public static void clearScreen(int color)
    {
        // Set new clear color, if it's different from the old one.
        if (clearColor != color)
        {
            // clearColor starts at 0, which matches GL's default clear color of transparent black,
            // so a first clear with 0 needs no glClearColor call.
            clearColor = color;
            // ARGB is unpacked into RGBA floats, e.g. 0x80FF0000 gives red 1.0, green 0, blue 0,
            // alpha 128/255 (about 0.502).
            GLES11.glClearColor(((color >> 16) & 0xff) / 255.0f, ((color >> 8) & 0xff) / 255.0f, ((color >> 0) & 0xff) / 255.0f, ((color >> 24) & 0xff) / 255.0f);
        }
        // Clear the entire screen to the required color.
        GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT | GLES11.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Enables or disables the scissor mode.
     */
    public static void setScissorEnabled(boolean enabled)
    {
        // Change scissor mode only when enabling or disabling current status.
        if (scissorEnabled != enabled)
        {
            // Save new state.
            scissorEnabled = enabled;
            // Set scissor mode.
            if (enabled)
                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
            else
                GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
        }
    }

	public static void setScissor(int left, int top, int width, int height)
	{
		// The rectangle is recorded and applied on every call, with no comparison against the
		// previous one.
		scissorState.set(left, top, width, height);
		GLES11.glScissor(left, top, width, height);
	}

    /**
     * Resets the origin.
     */
    public static void resetOrigin()
    {
        // Shift the current translation by the change of the origin.
        currentTransform.d += 0 - originX;
        // Example: with origin (10, 5) and d = 12, h = 7, the translation becomes (2, 2).
        currentTransform.h += 0 - originY;
        // Reset the offset.
        originX = 0;
        originY = 0;
        applyMatrix();
    }

    /**
     * Sets the new screen position origin for OpenGL transformations.
     * @param x New origin X coordinate in 16.16 fixed point screen coordinates.
     * @param y New origin Y coordinate in 16.16 fixed point screen coordinates.
     */
    public static void setOrigin(int x, int y)
    {
        // Calculate new offset.
        float newOffsetX = x / 65536.0f, newOffsetY = y / 65536.0f;
        // Shift the current translation by the change of the origin.
        currentTransform.d += newOffsetX - originX;
        // Example: x = 0x000A8000 is 10.5; with a previous origin of 2.0, d grows by 8.5, so the
        // current transform keeps its position relative to the origin.
        currentTransform.h += newOffsetY - originY;
        // Store the new offset.
        originX = newOffsetX;
        originY = newOffsetY;
        applyMatrix();
    }

    /** Sets a translation relative to the current origin, keeping the other elements of the
        translation matrix. */
    public static void setTranslation(float x, float y)
    {
        // Set new translation matrix.
        AffineMatrix matrix = translationMatrix;
        // The translation is relative to the origin, e.g. origin 10 plus x = 3 gives d = 13; the
        // other elements keep whatever they held.
        matrix.d = originX + x;
        matrix.h = originY + y;
        currentTransform = matrix;
        applyMatrix();
    }

    public static void setAffineTransform(Canvas transform)
    {
        // Transform the 16.16 fixed point values to the OpenGL transformation matrix.
        AffineMatrix matrix = transformMatrix;
        // The Canvas fields a..f map to matrix a, b, d, e, f, h, so canvas c and f are the
        // translation; 65536 becomes 1.0. Matrix c and g are never written here.
        matrix.a = transform.a / 65536.0f;
        matrix.b = transform.b / 65536.0f;
        matrix.d = originX + transform.c / 65536.0f;
        matrix.e = transform.d / 65536.0f;
        matrix.f = transform.e / 65536.0f;
        matrix.h = originY + transform.f / 65536.0f;
        currentTransform = matrix;
        applyMatrix();
    }

	/**
	 * Same element mapping as setAffineTransform, but the values are already floats and are not
	 * scaled.
	 */
	public static void setFloatTransform(FloatTransform transform)
	{
		// Transform the vector to OpenGL transformation matrix.
		AffineMatrix matrix = transformMatrix;
		matrix.a = transform.a;
		matrix.b = transform.b;
		matrix.d = originX + transform.c;
		matrix.e = transform.d;
		matrix.f = transform.e;
		matrix.h = originY + transform.f;
		currentTransform = matrix;
		applyMatrix();
	}

	/** Sets a 3x4 transformation matrix given in 16.16 fixed point values, offset by the current origin. */
    public static void setMatrixTransform(MatrixTransform transform)
    {
        // All twelve elements are written, so nothing from an earlier use of matrix4Temp carries
        // over; only d and h are offset by the origin.
        AffineMatrix matrix = matrix4Temp;
        matrix.a = transform.a / 65536.0f;
        matrix.b = transform.b / 65536.0f;
        matrix.c = transform.c / 65536.0f;
        matrix.d = originX + transform.d / 65536.0f;
        matrix.e = transform.e / 65536.0f;
        matrix.f = transform.f / 65536.0f;
        matrix.g = transform.g / 65536.0f;
        matrix.h = originY + transform.h / 65536.0f;
        matrix.i = transform.i / 65536.0f;
        matrix.j = transform.j / 65536.0f;
        matrix.k = transform.k / 65536.0f;
        matrix.l = transform.l / 65536.0f;
        currentTransform = matrix;
        applyMatrix();
    }

    /**
     * Loads into whichever matrix mode is active; every caller relies on modelview being active.
     */
    private static void applyMatrix()
    {
        currentTransform.copyTo(matrixBuffer);
        GLES11.glLoadMatrixf(matrixBuffer, 0);
    }

    public static void setProjectionMatrix(MatrixTransform transform)
    {
        projectionMatrix.set(transform);
        uploadProjectionMatrix();
    }

    /** Sets an orthogonal projection matrix using only the right and bottom bounds. */
    public static void setOrtho(float left, float right, float bottom, float top, float zNear, float zFar)
    {
        // Configure the view matrix.
        projectionMatrix.setOrtho(0, right, bottom, 0, -1, 1);

        uploadProjectionMatrix();
    }

    private static void uploadProjectionMatrix()
    {
        // Projection is loaded in its own mode, then modelview is restored, because applyMatrix
        // does not set the mode itself.
        GLES11.glMatrixMode(GLES11.GL_PROJECTION);
        projectionMatrix.copyTo(matrixBuffer);
        GLES11.glLoadMatrixf(matrixBuffer, 0);
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
    }

	/** Sets a current drawing color. The color uses ARGB interpretation. */
    public static void setColor(int color)
    {
        // Skip the call when the color is unchanged and no draw call has invalidated it.
        if (((currentColor ^ color) | dirtyFlags) != 0)
        {
            // Remember new color and clear the flag.
            currentColor = color;
            dirtyFlags = 0;
            // The byte casts keep the low 8 bits of each channel, e.g. 0xFF336699 gives r = 0x33,
            // g = 0x66, b = 0x99, a = 0xFF.
            GLES11.glColor4ub((byte)(color >> 16), (byte)(color >> 8), (byte)(color >> 0), (byte)(color >> 24));
        }
    }

    /**
     * Binds a texture to the OpenGL state machine. If the texture is null, it disables texturing.
     */
    public static void bindTexture(Texture texture)
    {
        // Comparison is by reference. A null boundTexture also means GL_TEXTURE_2D is disabled,
        // which matches GL's initial state, so the first non-null texture both binds and enables.
        Texture oldTexture = boundTexture;
        if (oldTexture != texture)
        {
            // Perform a texture change.
            boundTexture = texture;
            if (texture != null)
            {
                // Bind the texture name to the native texture object.
                GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture.handle.id);
                if (oldTexture == null)
                {
                    // New texture is not-null, so enable it (no point in re-enabling the texture if previous one was also non-null).
                    GLES11.glEnable(GLES11.GL_TEXTURE_2D);
                }
            }
            else
                // Disable texturing from current texture if the new texture is null.
                GLES11.glDisable(GLES11.GL_TEXTURE_2D);
        }
    }

	/** Creates a new empty texture with the given size and channel layout, using linear filtering
	    and clamping to the edges. */
	public static Texture createTexture(int width, int height, int channelLayout)
    {
        // Generate the texture name.
        GLES11.glGenTextures(1, textureNames, 0);
        int textureName = textureNames[0];
		// Binding on unit 1 leaves the unit 0 binding, which boundTexture tracks, untouched; unit
		// 0 is made active again before returning.
		GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
		// Bind the texture name.
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureName);
		// Set default texture parameters.
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);

        // Initialize the texture.
        int pixelType = pixelTypes[channelLayout], pixelFormat = pixelFormats[channelLayout];
        // A null pixel pointer allocates storage without initializing it; internal format and
        // pixel format come from the same layout index.
        GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, internalFormats[channelLayout], width, height, 0, pixelFormat, pixelType, null);

        Texture texture = new Texture();
        texture.handle.id = textureName;
        texture.width = width;
        texture.height = height;
        
		// Restore the texture active index.
		GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
		return texture;
    }

	/** Creates a new vertex buffer object storing data with attributes specified in the
	    attributes parameter. */
	public static VertexBuffer createVertexBuffer(int vertexCount, int attributes, boolean topDown)
	{
		VertexBuffer vertexBuffer = new VertexBuffer();
		vertexBuffer.configure(vertexCount, attributes, topDown);
		return vertexBuffer;
	}

    /**
     * Sets an index buffer for use in the following drawElements calls.
     */
    public static void setIndexBuffer(VertexBuffer indexBuffer)
    {
        GlState.indexBuffer = indexBuffer;
        indexBufferDirty = true;
    }

	/** Sets the vertex buffer and the index of its first vertex used by the following draw calls. */
	public static void setVertexBuffer(VertexBuffer vertexBuffer, int offset)
	{
        // offset counts vertices, not bytes; bindVertexAttributes multiplies it by the stride,
        // e.g. offset 10 with stride 20 starts at byte 200.
        GlState.vertexBuffer = vertexBuffer;
        vertexOffset = offset;
        vertexBufferDirty = true;
	}

	/** Draws primitives of the given type from count vertices of the current vertex buffer,
	    starting at the first vertex. */
	public static void drawArrays(int type, int first, int count)
    {
        // Attribute pointers are rebound only after setVertexBuffer, so several draws from one
        // buffer share a single bind.
        if (vertexBufferDirty)
        {
            vertexBufferDirty = false;
            bindVertexAttributes(vertexBuffer, vertexOffset);
        }

		// Keep our state.
		dirtyFlags |= vertexBuffer.colorFlags;
        
		// first counts from vertexOffset, because the pointers already start at that vertex.
		GLES11.glDrawArrays(type, first, count);
    }

	/** Draws triangles using count indices of the current index buffer. */
	public static void drawElements(int type, int first, int count)
    {
        // The index buffer is bound only after a setIndexBuffer call, not on every draw.
        if (indexBufferDirty)
        {
            indexBufferDirty = false;
            GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.bufferName);
        }
        if (vertexBufferDirty)
        {
            vertexBufferDirty = false;
            bindVertexAttributes(vertexBuffer, vertexOffset);
        }
		// Keep our state.
		dirtyFlags |= vertexBuffer.colorFlags;
		// Always draws GL_TRIANGLES with 16-bit indices from the start of the index buffer; the
		// indices are relative to vertexOffset.
		GLES11.glDrawElements(GLES11.GL_TRIANGLES, count, GLES11.GL_UNSIGNED_SHORT, 0);
    }

    /**
     * attributes values combine 2 for position, 64 for color and 512 for texture coordinates, e.g.
     * 578 = 2 | 64 | 512. Any other value leaves all pointers and client states as they were.
     */
    private static void bindVertexAttributes(VertexBuffer vertexBuffer, int vertexOffset)
    {
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBuffer.bufferName);
        int stride = vertexBuffer.stride, offset = vertexOffset * stride;
        switch (vertexBuffer.attributes)
        {
            // Position only.
            case 2:
                GLES11.glVertexPointer(2, GLES11.GL_FLOAT, stride, offset);
                // GL_VERTEX_ARRAY stays enabled from initState; only the color and texture
                // coordinate arrays are toggled.
                GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
                GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                break;
            // Position and color.
            case 66:
                GLES11.glVertexPointer(2, GLES11.GL_FLOAT, stride, offset);
                offset += 8;
                GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, stride, offset);
                GLES11.glEnableClientState(GLES11.GL_COLOR_ARRAY);
                GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                break;
            // Position and texture coordinates.
            case 514:
                GLES11.glVertexPointer(2, GLES11.GL_FLOAT, stride, offset);
                offset += 8;
                GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, stride, offset);
                GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
                GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                break;
            // Position, color and texture coordinates.
            case 578:
                // Layout: position takes bytes 0..7, color bytes 8..11 and texture coordinates
                // start at 12, so a tightly packed vertex is 20 bytes.
                GLES11.glVertexPointer(2, GLES11.GL_FLOAT, stride, offset);
                GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, stride, offset + 8);
                offset += 12;
                GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, stride, offset);
                GLES11.glEnableClientState(GLES11.GL_COLOR_ARRAY);
                GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                break;
        }
    }
}
