/*
 * Drives the keyboard service under Robolectric through its clipboard list, its cursor pad and its
 * swipe gestures, and checks the editor text, selection and panel that result. Each test starts
 * the service through KeyboardStart, most of them after writing settings into the default shared
 * preferences, so the service starts with those settings. After each action the helpers idle the
 * main looper and report the editor's selection back to the service, so the service sees what a
 * real editor would report. The pad and the clip list get their sizes only once layout measures
 * the keyboard row at 1080 pixels wide.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The clipboard history, the cursor pad and the swipes, from the service's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ClipboardCursorTest {
    /** Hands the editor's selection to the service, as the system does after each change. */
    void sync(KeyboardStart host) {
        // Idling first lets work posted by the last action finish before the selection is
        // reported; idling again lets the service's response run before the test asserts anything.
        ShadowLooper.idleMainLooper();
        host.reportSelection();
        ShadowLooper.idleMainLooper();
    }

    /** The editor's window has the focus, as the key events that the service sends need. */
    KeyboardStart focus(KeyboardStart host, String text) throws Exception {
        // Focus is given by calling windowFocusChanged(true) through reflection on the root view's
        // parent, not through a View method.
        Object root = host.editor.getRootView().getParent();
        root.getClass().getMethod("windowFocusChanged", boolean.class).invoke(root, true);
        host.editor.setText(text);
        // The caret starts at 0 and is synced, so every test using focus begins with the service
        // seeing an empty selection at the start.
        host.editor.setSelection(0);
        sync(host);
        return host;
    }

    /**
     * Taps the key with code c on the current layout, then syncs so the next step sees the
     * editor's new selection.
     */
    void tap(KeyboardStart host, char c) {
        host.tap(host.key(c));
        sync(host);
    }

    /** Lays out the keyboard row again after the cursor pad and clip list share it. */
    View layout(KeyboardStart host) {
        View row = (View) host.keys.getParent();
        // Width exactly 1080 and height at most 700, so the row keeps its own height; the 540
        // checked in clipListFollowsSettings is half of this width.
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.AT_MOST));
        row.layout(0, 0, 1080, row.getMeasuredHeight());
        return row;
    }

    void touch(View view, int action, View child) {
        long now = SystemClock.uptimeMillis();
        // The point is 5 pixels inside the child's top-left corner, in the parent view's
        // coordinates, so the event lands on that child; the event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(now, now, action, child.getLeft() + 5, child.getTop() + 5, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Opens the cursor pad on "hello world" and selects "world" with its keys. */
    void selectWorldOnThePad(KeyboardStart host) {
        // Commits a command code to show the pad, then lays the row out so the pad's keys have
        // rectangles to tap.
        host.service.commitChar('\uffe8');
        layout(host);
        // With the caret at 0 from focus, six taps of one pad key and one tap of another leave
        // "world" selected.
        for (int i = 0; i < 6; i++) {
            tap(host, '\uff1f');
        }
        tap(host, '\uffe4');
    }

    @Test
    public void clipHistory() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        ClipboardManager clipboard = (ClipboardManager) host.service.getSystemService(Context.CLIPBOARD_SERVICE);
        // Two clips are copied; the list shows the newer first, so "second" is child 0 and "first
        // clip" is child 1.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "first clip"));
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "second"));
        host.service.commitChar('\uffe8');
        layout(host);
        ListView list = KeyboardStart.find((View) host.keys.getParent(), ListView.class);
        assertEquals(View.VISIBLE, list.getVisibility());
        // A down and an up on child 1 make a tap, which inserts that clip into the empty editor.
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(1));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(1));
        sync(host);
        assertEquals("first clip", host.editor.getText().toString());

        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
        // Holding child 0 for a second brings up a menu; its item 1 removes that clip, leaving one
        // entry in the history.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(1);
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(0));
        assertEquals(1, ClipHistory.size());

        // onDestroy stores the history; clearing the in-memory copy and starting again shows that
        // start reads the stored list back, without the removed clip.
        host.service.onDestroy();
        ClipHistory.clear();
        KeyboardStart.start();
        assertEquals(1, ClipHistory.size());
        assertEquals("first clip", ClipHistory.getClip(0));
    }

    @Test
    public void clipListFollowsSettings() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("TextClipsFontSize", "200").putString("CursorPadSizePortrait", "50").commit();
        KeyboardStart host = KeyboardStart.start();
        host.service.commitChar('\uffe8');
        layout(host);
        android.widget.TextView clip = (android.widget.TextView) KeyboardStart.find((View) host.keys.getParent(), ListView.class).getChildAt(0);
        // Pad size "50" leaves the keyboard half of the 1080-pixel row, 540 pixels.
        assertEquals(540, host.keys.getWidth());
        // The first clip row's text size is expected to scale with the longer screen side over
        // 800, within half a pixel.
        assertEquals(36f * Math.max(KeyboardMetrics.screenWidth, KeyboardMetrics.screenHeight) / 800, clip.getTextSize(), 0.5f);
    }

    @Test
    public void cursorPad() throws Exception {
        KeyboardStart host = focus(KeyboardStart.start(), "hello world");
        selectWorldOnThePad(host);
        assertEquals("world", host.editor.getText().subSequence(host.editor.getSelectionStart(), host.editor.getSelectionEnd()).toString());
        // These three pad taps move the selected word to the front: "hello world" becomes
        // "worldhello ".
        tap(host, '\uffe5');
        tap(host, '\ufff8');
        tap(host, '\uffe7');
        assertEquals("worldhello ", host.editor.getText().toString());
    }

    @Test
    public void deletingOnThePadClosesItWhenSet() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("CloseCursorPadAfterTextDeletion", true).commit();
        KeyboardStart host = focus(KeyboardStart.start(), "hello world");
        selectWorldOnThePad(host);
        // Deleting the selection leaves "hello " and, with CloseCursorPadAfterTextDeletion on,
        // returns the panel to the keyboard.
        tap(host, '\uff0b');
        assertEquals("hello ", host.editor.getText().toString());
        assertEquals(KeyboardView.KeyboardMode.Keyboard, host.keys.getPanel());
    }

    @Test
    public void aHeldArrowMovesInEitherBackspaceMode() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("BackspaceMode", "0").commit();
        KeyboardStart host = focus(KeyboardStart.start(), "one two three four five six");
        // 27 is the length of the text, so the caret starts at its end.
        host.editor.setSelection(27);
        sync(host);
        host.service.commitChar('\uffe8');
        layout(host);
        KeyboardView.Key left = host.key('\uff1e');
        host.touch(MotionEvent.ACTION_DOWN, left.rect.centerX(), left.rect.centerY());
        // Held for two seconds, the key moves the caret all the way from 27 to 0 and leaves the
        // text unchanged.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        host.touch(MotionEvent.ACTION_UP, left.rect.centerX(), left.rect.centerY());
        sync(host);
        assertEquals("one two three four five six", host.editor.getText().toString());
        assertEquals(0, host.editor.getSelectionStart());
    }

    @Test
    public void cursorPadOpensOnSelection() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("OpenCursorPadWhenStartingSelection", true).commit();
        KeyboardStart host = focus(KeyboardStart.start(), "hello world");
        // A non-empty selection, "hello", with OpenCursorPadWhenStartingSelection set, switches
        // the panel to the cursor pad.
        host.editor.setSelection(0, 5);
        sync(host);
        assertEquals(KeyboardView.KeyboardMode.CursorPad, host.keys.getPanel());
    }

    @Test
    public void swipes() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("SwipeUpCenterAssignedKey", "FFE2").commit();
        KeyboardStart host = focus(KeyboardStart.start(), "hello world");
        host.editor.setSelection(11);
        sync(host);
        KeyboardView.Key space = host.key(' ');
        // The caret sensitivity converted to pixels and cut to an int; one step of drag moves the
        // caret one place.
        int step = (int) (KeyboardSettings.caretMovementSensitivity * KeyboardMetrics.pxPerMm);
        host.touch(MotionEvent.ACTION_DOWN, space.rect.centerX(), space.rect.centerY());
        // A drag three and a half steps to the left moves the caret three places, from 11 to 8;
        // the half step does not count.
        host.touch(MotionEvent.ACTION_MOVE, space.rect.centerX() - step * 3 - step / 2, space.rect.centerY());
        host.touch(MotionEvent.ACTION_UP, space.rect.centerX() - step * 3 - step / 2, space.rect.centerY());
        sync(host);
        assertEquals(8, host.editor.getSelectionStart());

        // Picks the key at the middle of the keyboard, one and a half space-key heights above the
        // top of the space row.
        KeyboardView.Key key = host.keys.keyAt(host.keys.getWidth() / 2, space.rect.top - space.rect.height() * 3 / 2);
        host.touch(MotionEvent.ACTION_DOWN, key.rect.centerX(), key.rect.centerY());
        // A swipe up by one key height fires the key set in SwipeUpCenterAssignedKey, which is
        // expected to select all of "hello world", 0 to 11, with the text unchanged.
        host.touch(MotionEvent.ACTION_MOVE, key.rect.centerX(), key.rect.centerY() - key.rect.height());
        host.touch(MotionEvent.ACTION_UP, key.rect.centerX(), key.rect.centerY() - key.rect.height());
        sync(host);
        assertEquals(0, host.editor.getSelectionStart());
        assertEquals(11, host.editor.getSelectionEnd());
        assertEquals("hello world", host.editor.getText().toString());
    }
}
