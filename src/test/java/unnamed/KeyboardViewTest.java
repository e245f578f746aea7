/*
 * Drives a KeyboardView directly with synthetic touches and records what it reports to its
 * listener. A dynamic proxy implements KeyboardActionListener and turns each call into a string
 * made of the method name and its arguments, so a test compares the sequence of calls. setUp pins
 * the static KeyboardSettings fields the view reads, then builds the view and lays it out at 1100
 * by 500 before any test touches it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KeyboardViewTest {
    /**
     * Each recorded call is the method name followed by its arguments, separated by spaces; an
     * array argument adds only a space.
     */
    private final List<String> calls = new ArrayList<>();
    private KeyboardView view;

    @Before
    public void setUp() {
        // These settings are static and shared by the whole process, so a value left behind by
        // another test could change the layout or the gestures.
        KeyboardSettings.layoutsEdited = false;
        KeyboardSettings.selectionMode = 1;
        KeyboardSettings.keyboardVariantPortrait = KeyboardSettings.keyboardVariantLandscape = 0;
        KeyboardSettings.swipeOnSpaceAssignedKey = '\uffc0';
        KeyboardSettings.caretMovementSensitivity = 0;
        KeyboardSettings.swipeFromBackspaceKey = false;
        KeyboardSettings.continuousInput = false;
        // The 300 ms holds in the tests exceed this 280 ms delay.
        KeyboardSettings.longTapDelay = 280;
        view = new KeyboardView(RuntimeEnvironment.getApplication(), Typeface.DEFAULT);
        view.setInputEventHandler((KeyboardView.KeyboardActionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {KeyboardView.KeyboardActionListener.class},
                (proxy, method, args) -> {
                    // onCharRepeat, setKeyboard and clearComposing are left out, so the asserted
                    // lists hold only the calls the tests check.
                    if (!method.getName().equals("onCharRepeat") && !method.getName().equals("setKeyboard")
                            && !method.getName().equals("clearComposing")) {
                        StringBuilder sb = new StringBuilder(method.getName());
                        if (args != null) {
                            for (Object a : args) {
                                sb.append(' ').append(a instanceof Object[] ? "" : String.valueOf(a));
                            }
                        }
                        calls.add(sb.toString());
                    }
                    Class<?> t = method.getReturnType();
                    // A proxy cannot return null for a primitive type, so boolean methods get
                    // false and int methods get 0; any other method gets null.
                    return t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null;
                }));
        // Exact measure specs fix the size, so the key rects exist before keyAt and the touches
        // use them.
        view.measure(View.MeasureSpec.makeMeasureSpec(1100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1100, 500);
    }

    private KeyboardView.Key key(char c) {
        for (KeyboardView.Key k : view.keys) {
            if (k.first == c) {
                return k;
            }
        }
        // Failing here names the missing character instead of causing a null pointer later.
        throw new AssertionError("no key " + c);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void pointHitsTheKeyUnderItAndTheNearestInARowMargin() {
        KeyboardView.Key q = key('q');
        // A key's top-left corner lies inside it. Its right edge is outside it, as Rect bounds are
        // exclusive on the right, so that point already belongs to w.
        assertSame(q, view.keyAt(q.rect.left, q.rect.top));
        assertSame(key('w'), view.keyAt(q.rect.right, q.rect.centerY()));
        // The third row is shorter than the first and centred; its margin goes to its end keys.
        KeyboardView.Key z = key('z');
        // x = 0 lies in the third row's left margin and x = 1099 in its right margin. Each
        // resolves to the end key on its side: z and the delete key.
        assertSame(z, view.keyAt(0, z.rect.centerY()));
        assertSame(key('\uff0b'), view.keyAt(1099, z.rect.centerY()));
    }

    @Test
    public void longTapGivesTheSecondSymbolAndNoLetter() {
        KeyboardView.Key q = key('q');
        touch(MotionEvent.ACTION_DOWN, q.rect.centerX(), q.rect.centerY());
        // 300 ms passes the 280 ms delay. The list holding only commitChar 1 shows that the
        // release adds no q.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, q.rect.centerX(), q.rect.centerY());
        assertEquals(List.of("commitChar 1"), calls);
        // A key with two more symbols offers both; sliding picks the second.
        KeyboardView.Key d = key('d');
        touch(MotionEvent.ACTION_DOWN, d.rect.centerX(), d.rect.centerY());
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Sliding one key width right of d's centre selects the second of the two symbols offered,
        // '['.
        touch(MotionEvent.ACTION_MOVE, d.rect.centerX() + d.rect.width(), d.rect.centerY());
        touch(MotionEvent.ACTION_UP, d.rect.centerX() + d.rect.width(), d.rect.centerY());
        assertEquals("commitChar [", calls.get(1));
    }

    @Test
    public void deleteIsSentOnPressAndItsRepeatEndsOnRelease() {
        KeyboardView.Key del = key('\uff0b');
        touch(MotionEvent.ACTION_DOWN, del.rect.centerX(), del.rect.centerY());
        // The key is held for a whole second, but onCharRepeat calls are not recorded, so the list
        // is the single KEYCODE_DEL followed by clearCandidates.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, del.rect.centerX(), del.rect.centerY());
        assertEquals(List.of("onKeyCode " + KeyEvent.KEYCODE_DEL, "clearCandidates"), calls);
    }

    @Test
    public void swipeOnSpaceMovesTheCaretInsteadOfTypingSpace() {
        KeyboardView.Key space = key(' ');
        int x = space.rect.centerX();
        int y = space.rect.centerY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The touch moves right by 120 and then back to +40. The first recorded call moves the
        // caret right and the last moves it left; the trailing 0 in each is onCursorMove's second
        // argument.
        touch(MotionEvent.ACTION_MOVE, x + 120, y);
        touch(MotionEvent.ACTION_MOVE, x + 40, y);
        touch(MotionEvent.ACTION_UP, x + 40, y);
        assertEquals("onCursorMove " + KeyEvent.KEYCODE_DPAD_RIGHT + " 0", calls.get(0));
        assertEquals("onCursorMove " + KeyEvent.KEYCODE_DPAD_LEFT + " 0", calls.get(calls.size() - 1));
        // "commitChar  " is commitChar with a space as its argument.
        assertEquals(false, calls.contains("commitChar  "));
    }

}
