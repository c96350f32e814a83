/*
 * A block variant that skips the pool's allocator: acquire creates a separate vertex buffer of
 * exactly minSize using the pool's mode, and free disposes that buffer.
 */
package net.brinevio.evac;

import mojo.GlState;
import mojo.VertexBuffer;

public final class DirectBlock extends PooledBlock {
   protected DirectBlock() {
   }

   @Override
   public final void dispose() {
   }

   @Override
   public final void acquire(int minSize) {
      this.buffer = GlState.createVertexBuffer(minSize, this.pool.mode, false);
   }

   @Override
   public final void free() {
      // The null check lets free be called again after the buffer is already gone.
      if(this.buffer != null) {
         this.buffer.dispose();
         this.buffer = null;
      }

   }

   @Override
   public final int getSize() {
      return this.size;
   }

   @Override
   public final VertexBuffer getBuffer() {
      return this.buffer;
   }
}
