/*
 * Turns a word into a finger path over the keyboard and checks that continuous input, switched on
 * in the preferences before the service starts, commits that word. The swipe helper presses on the
 * first letter's key, moves in four even steps to the centre of each next letter's key with 40 ms
 * of looper time between moves, and lifts on the last key. The tests expect the first word
 * capitalised and a space between committed words.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Continuous input: a finger path over the letters of a dictionary word gives the word. */
@RunWith(RobolectricTestRunner.class)
public class ContinuousInputTest {
    /**
     * Draws a path through the centres of the word's keys, a few points 40 ms apart between each two;
     * a long tap on the language key first brings the word's layout.
     */
    static void swipe(KeyboardStart host, String word) {
        // Only the first letter is checked; if the current layout lacks it, one long tap switches
        // the layout, and the rest of the word is then looked up on that layout.
        if (host.key(word.charAt(0)) == null) {
            host.longTap(host.key('\uff20'));
        }
        KeyboardView.Key from = host.key(word.charAt(0));
        host.touch(MotionEvent.ACTION_DOWN, from.rect.centerX(), from.rect.centerY());
        for (int i = 1; i < word.length(); i++) {
            KeyboardView.Key to = host.key(word.charAt(i));
            for (int step = 1; step <= 4; step++) {
                // With integer steps, a leg from x 100 to 300 gives points at 150, 200, 250 and
                // 300, so each leg ends on the next key's centre.
                host.touch(MotionEvent.ACTION_MOVE, from.rect.centerX() + (to.rect.centerX() - from.rect.centerX()) * step / 4,
                        from.rect.centerY() + (to.rect.centerY() - from.rect.centerY()) * step / 4);
                // Advancing the looper 40 ms per point spreads the path over 160 ms of simulated
                // time for each pair of letters.
                ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            }
            from = to;
        }
        host.touch(MotionEvent.ACTION_UP, from.rect.centerX(), from.rect.centerY());
        // A second of idle time lets the service finish with the path before the test reads the
        // editor.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void twoWords() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ContinuousInput", true).commit();
        KeyboardStart host = KeyboardStart.startBehindLicenceCheck();
        swipe(host, "привет");
        // trim drops whitespace around the committed words, so only the space between words is
        // checked.
        assertEquals("Привет", host.editor.getText().toString().trim());
        swipe(host, "мир");
        assertEquals("Привет мир", host.editor.getText().toString().trim());
    }

    @Test
    public void twoEnglishWords() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ContinuousInput", true).commit();
        KeyboardStart host = KeyboardStart.startBehindLicenceCheck();
        swipe(host, "water");
        assertEquals("Water", host.editor.getText().toString().trim());
        swipe(host, "house");
        assertEquals("Water house", host.editor.getText().toString().trim());
        swipe(host, "the");
        assertEquals("Water house the", host.editor.getText().toString().trim());
    }
}
