package unnamed;

/**
 * The user dictionary's word store: strings[i] is the word with pool index i, size the slots in use.
 */
public class StringPool {
   public String[] strings;
   public int size;

   public StringPool(int capacity) {
      strings = new String[Math.max(capacity, 1)];
   }

   public void add(String word) {
      ensureCapacity(size + 1);
      strings[size++] = word;
   }

   public void ensureCapacity(int capacity) {
      if (capacity > strings.length) {
         strings = java.util.Arrays.copyOf(strings, Math.max(capacity, strings.length * 2));
      }
   }
}
