/*
 * Hands out reusable TextToken objects from 32 preallocated slots whose free state is kept in a
 * bitmask, and chains to an overflow pool created on first need. acquire takes the highest free
 * bit and resets the token with that slot number, which release later reads from kindCode. clear
 * marks every slot in this pool and the overflow chain as free without resetting the tokens.
 */
package unnamed;

public class TokenPool {
   private TextToken[] slots = new TextToken[32];
   // Bit i set means slots[i] is free.
   private int freeMask = 0xFFFFFFFF;
   // Extra pool used once all local slots are taken.
   private TokenPool overflow;

   public TokenPool() {
      for (int i = 0; i < 32; i++) {
         slots[i] = new TextToken();
      }
   }

   public TextToken acquire() {
      TextToken v;
      int n = Integer.numberOfLeadingZeros(freeMask);
      if (n < 32) {
         // The highest set bit is free: a mask of 0x000000FF has 24 leading zeros, giving slot 7.
         int i = 31 - n;
         v = slots[i];
         v.reset(i);
         freeMask &= ~(1 << i);
      } else {
         if (overflow == null) {
            overflow = new TokenPool();
         }
         v = overflow.acquire();
      }
      return v;
   }

   public void clear() {
      if (overflow != null) {
         overflow.clear();
      }
      freeMask = 0xFFFFFFFF;
   }

   public void release(TextToken token) {
      if (slots[token.kindCode] == token) {
         freeMask |= (1 << token.kindCode);
      } else if (overflow != null) {
         overflow.release(token);
      }
   }
}
