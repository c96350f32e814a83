/*
 * Generic A* search over integer node ids, with subclasses supplying the node count, a heuristic
 * and the neighbour list. prepare must run before search: it allocates the neighbour buffer and
 * heap and sizes the per-node arrays to nodeCount, reallocating only when the count grows. The
 * open set is a 1-based binary min-heap of node ids ordered by compareNodes, and a per-search
 * stamp makes data left from earlier searches count as unseen without clearing the arrays. On
 * reaching the goal, search writes the route into the caller's Path.
 */
package net.brinevio.evac;

import mojo.Platform;
import mojo.NumberFormat;
import mojo.Utf8Codec;

public abstract class PathFinder {
   /**
    * Incremented once per search; a node counts as seen in the current search only when its
    * visitedStamp equals this value.
    */
   private int stamp;
   private int[] neighborBuf;
   private byte[] flags;
   /**
    * Steps and gCost both grow by one per move, so they stay equal; steps is the value checked
    * against maxCost.
    */
   private int[] steps;
   private int[] parents;
   private int[] visitedStamp;
   private int[] gCost;
   /**
    * Holds only the heuristic estimate to the goal; compareNodes adds gCost to get the total.
    */
   private int[] fCost;
   private int nodeCount;
   private int allocated;
   /**
    * Slot 0 is unused; the children of slot i are 2i and 2i+1.
    */
   private int[] heap;
   private int heapSize = 0;

   public final void prepare() {
      if(this.neighborBuf == null) {
         this.heap = new int[257];
         this.neighborBuf = new int[8];
      }

      this.nodeCount = this.nodeCount();
      if(this.allocated < this.nodeCount) {
         this.allocated = this.nodeCount;
         this.flags = new byte[this.nodeCount];
         this.steps = new int[this.nodeCount];
         this.parents = new int[this.nodeCount];
         this.visitedStamp = new int[this.nodeCount];
         this.gCost = new int[this.nodeCount];
         this.fCost = new int[this.nodeCount];
      }

   }

   public final boolean search(Path result, int start, int goal, int maxCost) {
      int[] neighborBuf = this.neighborBuf;
      byte[] flags = this.flags;
      int[] steps = this.steps;
      int[] parents = this.parents;
      int[] visitedStamp = this.visitedStamp;
      int[] gCost = this.gCost;
      int[] fCost = this.fCost;
      int currentStamp = this.stamp + 1;
      this.stamp = currentStamp;
      // stamp wrapped around: clear the visited marks before reusing it
      if(currentStamp == 0) {
         int n = this.nodeCount;

         int k;
         for(k = 0; k < n; ++k) {
            visitedStamp[k] = 0;
         }

         // After the wrap the stamp becomes 1, distinct from the cleared zeros.
         currentStamp = this.stamp + 1;
         this.stamp = currentStamp;
      }

      steps[start] = 0;
      parents[start] = -1;
      visitedStamp[start] = currentStamp;
      gCost[start] = 0;
      fCost[start] = this.heuristic(start, goal);
      this.heapPush(start);
      // The goal is not stamped, so these values are replaced when it is first reached as a
      // neighbour; when goal equals start they overwrite start's entries before the first pop.
      steps[goal] = Integer.MAX_VALUE;
      gCost[goal] = 1000;
      fCost[goal] = 0;

      boolean found;
      while(true) {
         int current;
         // An empty open set yields -1, which falls through to the not-found exit.
         if(this.heapSize == 0) {
            current = -1;
         } else {
            current = this.heap[1];
            this.heap[1] = this.heap[this.heapSize];
            --this.heapSize;
            if(this.heapSize > 1) {
               this.heapSiftDown(1);
            }
         }

         if(current != -1) {
            if(current == goal) {
               int count;
               int node;
               int[] nodes;
               if(result != null) {
                  result.length = 0;
                  result.searcher = this;
                  count = 0;

                  // Example: goal 7 reached via 5 then 6 counts three nodes, then fills
                  // nodes[2]=7, nodes[1]=6, nodes[0]=5 while walking parents backward.
                  for(node = current; node != -1; node = parents[node]) {
                     ++count;
                  }

                  nodes = result.nodes;
                  // The result's array is reused when large enough; entries past count keep their
                  // old values.
                  if(nodes.length < count) {
                     nodes = new int[count];
                  }

                  result.length = count;
                  result.nodes = nodes;

                  do {
                     --count;
                     nodes[count] = current;
                     current = parents[current];
                  } while(current != -1);
               }

               found = true;
               break;
            }

            // A popped node whose step count exceeds maxCost ends the whole search with false
            // rather than just being skipped.
            if(steps[current] <= maxCost) {
               // bit 0 marks the node as closed
               flags[current] = (byte)(flags[current] | 1);
               int currentSteps = steps[current];
               int currentG = gCost[current];
               int n = this.neighbors(current, neighborBuf);

               for(int i = 0; i < n; ++i) {
                  int neighbor = neighborBuf[i];
                  // A node unseen in this search gets a fresh parent, fresh costs and a cleared
                  // closed flag, whatever its arrays held from earlier searches.
                  if(visitedStamp[neighbor] != currentStamp) {
                     visitedStamp[neighbor] = currentStamp;
                     parents[neighbor] = current;
                     flags[neighbor] = 0;
                     steps[neighbor] = currentSteps + 1;
                     gCost[neighbor] = currentG + 1;
                     fCost[neighbor] = this.heuristic(neighbor, goal);
                     this.heapPush(neighbor);
                  } else if((flags[neighbor] & 1) == 0) {
                     int candidateG = currentG + 1;
                     if(candidateG - gCost[neighbor] < 0) {
                        steps[neighbor] = currentSteps + 1;
                        parents[neighbor] = current;
                        gCost[neighbor] = candidateG;

                        // take the open node out of the heap before pushing it again with its lower cost
                        int slot = 1;
                        while(slot <= this.heapSize) {
                           if(this.heap[slot] != neighbor) {
                              ++slot;
                              continue;
                           }

                           int last = this.heap[this.heapSize];
                           this.heap[slot] = last;
                           --this.heapSize;
                           if(slot <= this.heapSize) {
                              this.heapSiftDown(slot);
                              // If sift-down left the moved last element in place, it may belong
                              // higher, so it is sifted up instead.
                              if(this.heap[slot] == last) {
                                 this.heapSiftUp(slot);
                                 if(this.heap[slot] != last) {
                                 }
                              }
                           }
                           break;
                        }

                        this.heapPush(neighbor);
                     }
                  }
               }
               continue;
            }
         }

         found = false;
         break;
      }

      // Emptying the heap lets the next search start with no leftover open nodes.
      this.heapSize = 0;
      return found;
   }

   public final String describeNode(int node) {
      String s;
      // Ids outside the node range, such as the -1 parent marker, print as <NULL>.
      if(node >= 0 && node < this.nodeCount) {
         Utf8Codec builder = new Utf8Codec();
         builder.append("<");
         NumberFormat.appendInt(builder.append("id="), node);
         this.appendDetails(builder, node);
         builder.append(">");
         s = builder.toString();
      } else {
         s = "<NULL>";
      }

      return s;
   }

   protected void appendDetails(Utf8Codec builder, int node) {
      NumberFormat.appendInt(builder.append(" costFromStart="), this.gCost[node]);
      NumberFormat.appendInt(builder.append(" estimatedCostToGoal="), this.fCost[node]);
   }

   private void heapPush(int node) {
      ++this.heapSize;
      // Growth triggers when heapSize reaches the array length because slot 0 is unused; the
      // initial 257 entries hold 256 nodes before the first doubling.
      if(this.heapSize >= this.heap.length) {
         int[] grown = new int[this.heap.length * 2];
         Platform.arraycopy(this.heap, 0, grown, 0, this.heap.length);
         this.heap = grown;
      }

      this.heap[this.heapSize] = node;
      this.heapSiftUp(this.heapSize);
   }

   private void heapSiftUp(int index) {
      int parent;
      for(; index > 1; index = parent) {
         parent = index >>> 1;
         if(this.compareNodes(parent, index) <= 0) {
            break;
         }

         int tmp = this.heap[parent];
         this.heap[parent] = this.heap[index];
         this.heap[index] = tmp;
      }

   }

   private void heapSiftDown(int index) {
      while(true) {
         int child = index << 1;
         // child <= 0 catches the shift overflowing for very large indices.
         if(child > this.heapSize || child <= 0) {
            return;
         }

         if(child < this.heapSize && this.compareNodes(child, child + 1) > 0) {
            ++child;
         }

         if(this.compareNodes(index, child) <= 0) {
            return;
         }

         int tmp = this.heap[child];
         this.heap[child] = this.heap[index];
         this.heap[index] = tmp;
         index = child;
      }
   }

   // orders by total cost, ties broken by the estimate to the goal
   private int compareNodes(int slotA, int slotB) {
      int nodeA = this.heap[slotA];
      int nodeB = this.heap[slotB];
      int gA = this.gCost[nodeA];
      int fA = this.fCost[nodeA] + gA;
      int fB = this.gCost[nodeB] + this.fCost[nodeB];
      if(fA == fB) {
         fA = this.fCost[nodeA];
         fB = this.fCost[nodeB];
         if(fA == fB) {
            return 0;
         }
      }

      // Example: A with g 3 and h 4 against B with g 5 and h 2 ties at 7, so h decides; the
      // subtraction gives 2, and B sorts first.
      return fA - fB;
   }

   public abstract int nodeCount();

   public abstract int heuristic(int from, int to);

   /**
    * Writes neighbour ids into out and returns how many; the buffer passed by search has room for
    * 8 entries.
    */
   public abstract int neighbors(int node, int[] out);
}
