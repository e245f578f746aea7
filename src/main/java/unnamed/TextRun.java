/*
 * Holds a reusable text item: its chars, letter1 to letter4, bounds, scale, offset, weight and
 * counters, handed out by TextRunPool.
 */
package unnamed;

import android.graphics.Rect;

public class TextRun {
    StringBuilder text = new StringBuilder(2);
    char letter1, letter2, letter3, letter4;
    Rect bounds = new Rect();
    float scaleX, scaleY, offsetX, offsetY, weight;
    int poolSlot, count, start, end;

    /**
     * Zeros every field and records the slot that recycle uses to find the owning pool.
     */
    void reset(int slot) {
        text.setLength(0);
        letter1 = letter2 = letter3 = letter4 = '\0';
        count = 0;
        bounds.left = bounds.top = bounds.right = bounds.bottom = 0;
        end = 0;
        scaleY = scaleX = offsetX = offsetY = 0;
        poolSlot = slot;
        weight = 0;
        start = 0;
    }
}
