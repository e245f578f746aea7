package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
    private KeyboardStart host;

    private void start() throws Exception {
        host = KeyboardStart.startBehindLicenceCheck();
    }

    /** Types text, reporting each change of the editor's selection to the service as the system does. */
    private void type(String text) {
        for (char c : text.toCharArray()) {
            int old = host.editor.getSelectionStart();
            host.type(String.valueOf(c));
            report(old);
        }
    }

    private void report(int old) {
        Editable e = host.editor.getText();
        host.service.onUpdateSelection(old, old, host.editor.getSelectionStart(), host.editor.getSelectionEnd(),
                BaseInputConnection.getComposingSpanStart(e), BaseInputConnection.getComposingSpanEnd(e));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private List<String> strip() throws Exception {
        return List.of(host.stripWords().split(" "));
    }

    /** Taps, or holds, the strip's slot that shows word. */
    private void pick(String word, boolean hold) throws Exception {
        SuggestionStripView strip = KeyboardStart.find(host.service.getWindow().getWindow().getDecorView(), SuggestionStripView.class);
        java.lang.reflect.Field slots = SuggestionStripView.class.getDeclaredField("slots");
        slots.setAccessible(true);
        for (TextSpan slot : (List<TextSpan>) slots.get(strip)) {
            if (slot.owner.text.toString().equals(word)) {
                int old = host.editor.getSelectionStart();
                long now = SystemClock.uptimeMillis();
                strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slot.bounds.centerX(), slot.bounds.centerY(), 0));
                ShadowLooper.idleMainLooper(hold ? KeyboardSettings.longTapDelay + 20 : 0, TimeUnit.MILLISECONDS);
                now = SystemClock.uptimeMillis();
                strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slot.bounds.centerX(), slot.bounds.centerY(), 0));
                report(old);
                return;
            }
        }
        throw new AssertionError(word + " is not in the strip: " + strip());
    }

    private void answerYes() {
        int old = host.editor.getSelectionStart();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        report(old);
    }

    @Test
    public void typedLettersGetDictionaryWordsAndATapReplacesThem() throws Exception {
        start();
        type("при");
        assertTrue(strip().containsAll(List.of("привет", "прийти", "приехать")));
        pick("прийти", false);
        assertEquals("прийти ", host.editor.getText().toString());
    }

    @Test
    public void wrongNeighbouringLetterStillGetsTheDictionaryWord() throws Exception {
        start();
        type("прмвет");
        assertTrue(strip().contains("привет"));
    }

    @Test
    public void unknownWordIsAddedFromTheStripAndRemoved() throws Exception {
        start();
        type("Жужик");
        pick("Жужик", false);
        answerYes();
        type("Жуж");
        assertTrue(strip().contains("Жужик"));
        pick("Жужик", true);
        answerYes();
        assertFalse(strip().contains("Жужик"));
        assertEquals("Жужик Жуж", host.editor.getText().toString());
    }

    @Test
    public void calculatorShowsTheResultOfTheTypedExpression() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("EnableCalculator", true).commit();
        start();
        type("2+3*4=");
        assertEquals(List.of("14"), strip());
    }
}
