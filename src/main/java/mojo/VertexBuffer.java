/*
 * Allocates GL array buffers sized for a vertex format, copies vertices into them from geometry
 * data, and deletes them. configure derives the stride from the format flags, upload copies whole
 * vertices at byte offsets of that stride, and createIndexBuffer builds a fixed index list for
 * quads.
 */
package mojo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.opengl.GLES11;

/**
 * A GL buffer object of vertices in one of the formats GlState binds: 2 position, 64 colour,
 * 512 texture coordinates (2 gives 8 bytes a vertex, 66 gives 12, 514 gives 16, 578 gives 20).
 */
public final class VertexBuffer
{
    public int bufferName, stride, attributes, colorFlags;

    private static final int[] names = new int[1];

    /** Creates the GL buffer for vertexCount vertices of the given format. */
    public void configure(int vertexCount, int attributes, boolean unused)
    {
        this.attributes = attributes;
        stride = stride(attributes);
        // A colour array overwrites the GL current colour, so GlState must set it again.
        colorFlags = (attributes & 64) != 0 ? 1 : 0;
        // The buffer is sized once here, so later uploads must fit inside vertexCount vertices.
        allocate(vertexCount * stride);
    }

    /** Bytes a vertex of the format takes. */
    static int stride(int attributes)
    {
        // A position always takes 8 bytes, colour adds 4 and texture coordinates add 8, so format
        // 578 gives 8 + 4 + 8 = 20.
        return 8 + ((attributes & 64) != 0 ? 4 : 0) + ((attributes & 512) != 0 ? 8 : 0);
    }

    private void allocate(int bytes)
    {
        GLES11.glGenBuffers(1, names, 0);
        bufferName = names[0];
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferName);
        // Null data reserves the space without filling it; upload fills it later.
        GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, bytes, null, GLES11.GL_DYNAMIC_DRAW);
    }

    /** Copies count vertices from the geometry, starting at srcVertex, to dstVertex. */
    public void upload(GeometryData g, int srcVertex, int dstVertex, int count)
    {
        ByteBuffer data = g.data;
        // glBufferSubData reads from the byte buffer's position, so the source offset is set
        // there: vertex 3 at stride 20 starts at byte 60.
        data.position(srcVertex * stride);
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferName);
        GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, dstVertex * stride, count * stride, data);
        // The position goes back to 0 for the next user of the data.
        data.position(0);
    }

    public void dispose()
    {
        // names is one shared scratch array for the GL name calls.
        names[0] = bufferName;
        GLES11.glDeleteBuffers(1, names, 0);
        bufferName = 0;
    }

    /** A buffer of 16-bit indices drawing quads of four vertices as two triangles each. */
    public static VertexBuffer createIndexBuffer(int quads)
    {
        ByteBuffer data = ByteBuffer.allocateDirect(quads * 12).order(ByteOrder.nativeOrder());
        for (int q = 0; q < quads; q++)
        {
            int v = q * 4;
            // Quad q uses vertices 4q to 4q+3 in the triangles (v, v+1, v+2) and (v+2, v+1, v+3),
            // which takes 12 bytes of indices per quad. The 16-bit indices cover up to 16384
            // quads.
            data.putShort((short) v).putShort((short) (v + 1)).putShort((short) (v + 2));
            data.putShort((short) (v + 2)).putShort((short) (v + 1)).putShort((short) (v + 3));
        }
        data.position(0);
        VertexBuffer buffer = new VertexBuffer();
        buffer.stride = 2;
        buffer.allocate(quads * 12);
        // allocate left this buffer bound to GL_ARRAY_BUFFER, which is where the indices are
        // written.
        GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, quads * 12, data);
        return buffer;
    }
}
