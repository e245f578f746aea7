/*
 * Hands out TextRun objects from 32 preallocated ones, tracking free slots as set bits in
 * freeBits. When all 32 are taken, obtain chains to a lazily created pool of the same kind, and
 * clear and recycle follow that chain.
 */
package unnamed;

class TextRunPool {
    private TextRun[] pool = new TextRun[32];
    private int freeBits = -1;
    private TextRunPool overflow;

    public TextRunPool() {
        for (int i = 0; i < 32; i++) {
            pool[i] = new TextRun();
        }
    }

    public TextRun obtain() {
        // Picks the highest free bit: with all bits free there are 0 leading zeros, giving slot
        // 31; with no bits free the result is 32, which takes the overflow branch.
        int slot = Integer.numberOfLeadingZeros(freeBits);
        TextRun tl;

        if (slot < 32) {
            slot = 31 - slot;
            tl = pool[slot];
            tl.reset(slot);
            freeBits &= ~(1 << slot);
        }
        else {
            if (overflow == null) {
                overflow = new TextRunPool();
            }
            tl = overflow.obtain();
        }

        return tl;
    }

    public void clear() {
        if (overflow != null) {
            overflow.clear();
        }
        // Marks every run free without resetting it, since obtain resets each run on reuse.
        freeBits = -1;
    }

    public void recycle(TextRun tl) {
        // Ownership is checked by identity at the run's recorded slot; otherwise the run is passed
        // to the chained pool.
        if (pool[tl.poolSlot] == tl) {
            freeBits |= 1 << tl.poolSlot;
        }
        else if (overflow != null) {
            overflow.recycle(tl);
        }
    }
}
