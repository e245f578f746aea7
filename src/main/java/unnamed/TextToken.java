/*
 * Reusable token holding a short list, a text builder and counters; reset clears them and stores
 * the given pool slot number in kindCode.
 */
package unnamed;

public class TextToken {
   public byte type;
   public ShortList buffer = new ShortList(64);
   public StringBuilder text = new StringBuilder(20);
   public byte mark;
   public short length;
   public int start;
   public int position;
   byte kindCode;
   int depth;
   public int count;

   void reset(int kind) {
      position = start = 0;
      type = mark = 0;
      length = 0;
      buffer.size = 0;
      text.setLength(0);
      kindCode = (byte) kind;
      depth = count = 0;
   }
}
