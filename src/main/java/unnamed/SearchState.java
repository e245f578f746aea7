/*
 * Holds a 64-entry short buffer and integer counters; reset zeroes the counters but not the
 * buffer.
 */
package unnamed;

public class SearchState {
   public short[] buffer = new short[64];
   public int lower;
   public int upper;
   public int index;
   public int count;
   public int rank;
   public int total;

   public void reset() {
      index = lower = upper = 0;
      count = rank = 0;
      total = 0;
   }
}
