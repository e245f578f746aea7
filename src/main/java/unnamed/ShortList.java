package unnamed;

/**
 * Growable list of shorts: values holds the items, size how many are in use.
 */
public class ShortList {
   public short[] values;
   public int size;

   public ShortList() {
      this(16);
   }

   public ShortList(int capacity) {
      values = new short[capacity];
   }

   public void add(short value) {
      if (size == values.length) {
         values = java.util.Arrays.copyOf(values, size * 2 + 1);
      }
      values[size++] = value;
   }

   public void clear() {
      size = 0;
   }
}
