package unnamed;

/**
 * Fixed pool of 32 spans, handed out highest free index first, with a chained pool once all 32 are
 * in use.
 */
class SlotPool {
   private TextSpan[] slots = new TextSpan[32];
   // Bit i set means slots[i] is free.
   private int freeMask = 0xFFFFFFFF;
   // Extra pool used once all local slots are taken.
   private SlotPool overflow;

   public SlotPool() {
      for (int i = 0; i < 32; i++) {
         slots[i] = new TextSpan();
      }
   }

   public TextSpan acquire() {
      TextSpan v;
      // The highest set bit is the free slot taken, e.g. freeMask 0x0000000F gives n 28 and slot
      // 3; a zero mask gives n 32.
      int n = Integer.numberOfLeadingZeros(freeMask);
      if (n < 32) {
         int i = 31 - n;
         v = slots[i];
         v.reset(i);
         freeMask &= ~(1 << i);
      } else {
         if (overflow == null) {
            overflow = new SlotPool();
         }
         v = overflow.acquire();
      }
      return v;
   }

   /**
    * Marks every slot free again, overflow included, and keeps the overflow pool for reuse.
    */
   public void clear() {
      if (overflow != null) {
         overflow.clear();
      }
      freeMask = 0xFFFFFFFF;
   }

   /**
    * A span not sitting at its own spanF here is passed on to the overflow pool; releasing a
    * free slot again changes nothing.
    */
   public void release(TextSpan span) {
      if (slots[span.spanF] == span) {
         freeMask |= (1 << span.spanF);
      } else if (overflow != null) {
         overflow.release(span);
      }
   }
}
