/*
 * A handle into BlockPool's allocator plus the vertex buffer that holds it; a handle of 0 means
 * nothing is allocated, so free and dispose do nothing until acquire has run.
 */
package net.brinevio.evac;

import mojo.Prototype;
import mojo.VertexBuffer;

public class PooledBlock extends Prototype {
   BlockPool pool;
   int size;
   VertexBuffer buffer;
   private int handle;

   protected PooledBlock() {
   }

   public void dispose() {
      if(this.handle != 0) {
         this.free();
         this.handle = 0;
      }

   }

   public void acquire(int minSize) {
      // Example: handle low bits 8200 select block 8200 / 4096 = 2 in bufferFor and give size 8200
      // % 4096 = 8.
      this.handle = this.pool.allocate(minSize);
      this.buffer = this.pool.bufferFor(this.handle);
      BlockPool pool = this.pool;
      // low 24 bits of the handle hold the offset inside the 4096-sized block
      this.size = (this.handle & 16777215) % 4096;
   }

   public void free() {
      if(this.handle != 0) {
         this.pool.free(this.handle);
         this.handle = 0;
         this.buffer = null;
      }

   }

   public int getSize() {
      return this.size;
   }

   public VertexBuffer getBuffer() {
      return this.buffer;
   }
}
