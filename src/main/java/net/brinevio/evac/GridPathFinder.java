/*
 * Adapts PathFinder's A* search to a rectangular grid whose node ids are y * width + x. Width,
 * height and the cell bytes must be set before PathFinder.prepare, which reads nodeCount to size
 * its arrays. Neighbours are the open orthogonal cells, and the heuristic is Manhattan distance,
 * which matches the unit cost per move. hasLineOfSight walks 16.16 fixed-point coordinates over
 * the same cells.
 */
package net.brinevio.evac;

import mojo.FixedMath;
import mojo.NumberFormat;
import mojo.Utf8Codec;

public final class GridPathFinder extends PathFinder {
   private static final int[] DX = new int[]{0, 1, 0, -1};
   private static final int[] DY = new int[]{-1, 0, 1, 0};
   private int width;
   private int height;
   /**
    * A nonzero entry marks the cell as blocked; zero means open.
    */
   private byte[] passable;

   @Override
   protected final void appendDetails(Utf8Codec builder, int node) {
      // For width 10, node 23 gives x=3 and y=2.
      int x = node % this.width;
      int y = node / this.width;
      NumberFormat.appendInt(builder.append(" x="), x);
      NumberFormat.appendInt(builder.append(" y="), y);
      super.appendDetails(builder, node);
   }

   public final void setWidth(int width) {
      this.width = width;
   }

   public final void setHeight(int height) {
      this.height = height;
   }

   public final void setPassable(byte[] passable) {
      this.passable = passable;
   }

   @Override
   public final int nodeCount() {
      return this.width * this.height;
   }

   @Override
   public final int neighbors(int node, int[] out) {
      int x = node % this.width;
      int y = node / this.width;
      int count = 0;

      for(int dir = 0; dir < 4; ++dir) {
         int nx = DX[dir] + x;
         int ny = DY[dir] + y;
         if(nx >= 0 && nx < this.width && ny >= 0 && ny < this.height) {
            int index = ny * this.width + nx;
            if(!this.isBlocked(index)) {
               int next = count + 1;
               out[count] = index;
               count = next;
            }
         }
      }

      return count;
   }

   @Override
   public final int heuristic(int from, int to) {
      int fx = from % this.width;
      int fy = from / this.width;
      int tx = to % this.width;
      int ty = to / this.width;
      return Math.abs(fx - tx) + Math.abs(fy - ty);
   }

   private boolean isBlocked(int i) {
      return this.passable[i] != 0;
   }

   // walks the grid cells crossed by the segment and stops at the first blocked one
   public final boolean hasLineOfSight(int startX, int startY, int endX, int endY) {
      int dx = endX - startX;
      int dy = endY - startY;
      int cellX = FixedMath.floor(startX) >> 16;
      int cellY = FixedMath.floor(startY) >> 16;
      int stepX;
      int tStepX;
      int tNextX;
      // A delta of 65 or less (about 0.001 of a cell in 16.16) counts as no movement on this axis;
      // its crossing time stays at Integer.MAX_VALUE, so the walk never steps along it.
      if(Math.abs(dx) > 65) {
         if(dx > 0) {
            stepX = 1;
         } else {
            stepX = -1;
         }

         // Distance from the start to the first cell boundary ahead, divided by the move on this
         // axis: the boundary is at cellX+1 when moving right (max gives 65536) and at cellX when
         // moving left (max gives 0).
         tNextX = FixedMath.div(Math.max(0, 65536 * stepX) + (cellX << 16) - startX, dx);
         tStepX = Math.abs(FixedMath.reciprocal(dx));
      } else {
         stepX = 0;
         tStepX = Integer.MAX_VALUE;
         tNextX = Integer.MAX_VALUE;
      }

      int stepY;
      int tStepY;
      int tNextY;
      if(Math.abs(dy) > 65) {
         if(dy > 0) {
            stepY = 1;
         } else {
            stepY = -1;
         }

         tNextY = FixedMath.div(Math.max(0, 65536 * stepY) + (cellY << 16) - startY, dy);
         tStepY = Math.abs(FixedMath.reciprocal(dy));
      } else {
         stepY = 0;
         tStepY = Integer.MAX_VALUE;
         tNextY = Integer.MAX_VALUE;
      }

      // The target is one cell beyond the end cell, so the end cell itself is tested for blocking
      // before the walk reports success.
      int targetX = (FixedMath.floor(endX) >> 16) + stepX;
      int targetY = (FixedMath.floor(endY) >> 16) + stepY;

      boolean result;
      // OR-ing the two indices tests both for negative at once; leaving the grid ends the walk
      // with false.
      while((cellX | cellY) >= 0 && cellX < this.width && cellY < this.height) {
         if(this.isBlocked(this.width * cellY + cellX)) {
            result = false;
            return result;
         }

         // Step across whichever boundary comes first; on a tie the y axis moves.
         if(tNextX < tNextY) {
            cellX += stepX;
            tNextX += tStepX;
            if(cellX == targetX) {
               result = true;
               return result;
            }
         } else {
            cellY += stepY;
            tNextY += tStepY;
            if(cellY == targetY) {
               result = true;
               return result;
            }
         }
      }

      result = false;
      return result;
   }
}
