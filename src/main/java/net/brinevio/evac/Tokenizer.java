/*
 * Splits a string into tokens separated by any character of the delimiter set, treating a run of
 * delimiters as one break, so no empty tokens appear.
 */
package net.brinevio.evac;

public final class Tokenizer {
   private int length;
   private int position;
   private String input;
   private String delimiters;

   public Tokenizer(String input, String delimiters) {
      this.length = input.length();
      this.position = 0;
      this.input = input;
      this.delimiters = delimiters;
   }

   public final boolean hasMoreTokens() {
      // Skipping delimiters here moves position, which does not change what nextToken returns
      // next.
      while(this.position < this.length && this.delimiters.indexOf(this.input.charAt(this.position)) >= 0) {
         ++this.position;
      }

      return this.position < this.length;
   }

   public final String nextToken() {
      while(this.position < this.length && this.delimiters.indexOf(this.input.charAt(this.position)) >= 0) {
         ++this.position;
      }

      String s;
      if(this.position >= this.length) {
         // At the end of input it returns null rather than throwing.
         s = null;
      } else {
         int start = this.position;

         while(this.position < this.length && this.delimiters.indexOf(this.input.charAt(this.position)) < 0) {
            ++this.position;
         }

         s = this.input.substring(start, this.position);
      }

      return s;
   }

   public final int countTokens() {
      // Counting scans from a local copy, so the position is left untouched; for example ",a,,bc,"
      // with delimiter "," counts 2.
      int p = this.position;

      int count;
      for(count = 0; p < this.length; ++count) {
         while(p < this.length && this.delimiters.indexOf(this.input.charAt(p)) >= 0) {
            ++p;
         }

         if(p >= this.length) {
            break;
         }

         while(p < this.length && this.delimiters.indexOf(this.input.charAt(p)) < 0) {
            ++p;
         }
      }

      return count;
   }
}
