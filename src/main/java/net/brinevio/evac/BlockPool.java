/*
 * Keeps a growable array of fixed-size vertex buffers, one per block index of the BuddyAllocator
 * it extends, and maps an allocation handle back to the buffer that holds it; createBlock hands
 * out DirectBlock objects tied to this pool.
 */
package net.brinevio.evac;

import mojo.GlState;
import mojo.Platform;
import mojo.VertexBuffer;

public final class BlockPool extends BuddyAllocator {
   private VertexBuffer[] blocks = new VertexBuffer[4];
   protected int mode = 514;

   public BlockPool(int capacity) {
      super(16, 4096);
   }

   @Override
   protected final void onGrow(int index) {
      // The array doubles only when the new index falls just past its end, for example index 4
      // with four slots gives eight slots.
      if(index == this.blocks.length) {
         VertexBuffer[] grown = new VertexBuffer[index * 2];
         Platform.arraycopy(this.blocks, 0, grown, 0, index);
         this.blocks = grown;
      }

      this.blocks[index] = GlState.createVertexBuffer(4096, this.mode, false);
   }

   protected final VertexBuffer bufferFor(int handle) {
      // low 24 bits of the handle divided by the block size give the block index
      int index = (16777215 & handle) / 4096;
      return this.blocks[index];
   }

   public final PooledBlock createBlock() {
      DirectBlock block = new DirectBlock();
      block.pool = this;
      return block;
   }
}
