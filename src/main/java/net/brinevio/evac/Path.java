/*
 * Holds a node sequence produced by PathFinder.search, start first and goal last; the nodes array
 * may be longer than length so it can be reused between searches.
 */
package net.brinevio.evac;

import mojo.Platform;
import mojo.Utf8Codec;

public final class Path {
   int length;
   PathFinder searcher;
   int[] nodes;

   public Path(int capacity) {
      this.nodes = new int[capacity];
   }

   @Override
   public final String toString() {
      String s;
      // searcher is set only by a successful PathFinder.search, or copied from such a path, so a
      // path never filled by a search prints as empty.
      if(this.searcher == null) {
         s = "[]";
      } else {
         PathFinder searcher = this.searcher;
         Utf8Codec builder = new Utf8Codec();
         int length = this.length;
         builder.append("[");

         for(int i = 0; i < length; ++i) {
            int node = this.nodes[i];
            builder.append("\n\t");
            // describeNode reads the searcher's cost arrays as they are at print time, so after a
            // later search the printed costs belong to that search.
            builder.append(searcher.describeNode(node));
         }

         builder.append("\n]");
         s = builder.toString();
      }

      return s;
   }

   public final void copyFrom(Path other) {
      int count = other.length;
      // A fresh array is made when count reaches the current array length; otherwise only the
      // first count entries are overwritten.
      if(count >= this.nodes.length) {
         this.nodes = new int[count];
      }

      this.length = count;
      this.searcher = other.searcher;
      Platform.arraycopy(other.nodes, 0, this.nodes, 0, count);
   }

   public final int getLength() {
      return this.length;
   }

   public final int get(int index) {
      return this.nodes[index];
   }

   public final void clear() {
      this.length = 0;
   }
}
