/*
 * Drives the keyboard end to end through a KeyboardStart host under Robolectric with native
 * graphics, typing Cyrillic text and reading the suggestion strip. Each test starts a host, types,
 * lets the main looper run, then checks the strip's words or the editor's text. Some tests first
 * write default shared preferences, always before start(). Picks are sent as real down and up
 * touch events at a slot's centre. Dialogs raised by a pick are answered through the latest dialog
 * Robolectric recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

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
    /**
     * Replaced by each start(), so a test that calls start() twice goes on with a new host and
     * editor.
     */
    private KeyboardStart host;

    private void start() throws Exception {
        host = KeyboardStart.startBehindLicenceCheck();
    }

    /** Types text; the host reports each change of the editor's selection to the service. */
    private void type(String text) {
        host.type(text);
        // Each call waits a second after its text, which pauseBeforeTheSpaceKeepsTheCorrection
        // uses as the pause before a space.
        settle();
    }

    private void settle() {
        // Advances the main looper's clock by one second and runs every task due by then.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private List<String> strip() throws Exception {
        // The host gives the strip's words as one space-joined string; a word holding a space
        // would come back as two entries.
        return List.of(host.stripWords().split(" "));
    }

    /** Taps, or holds, the strip's slot that shows word. */
    private void pick(String word, boolean hold) throws Exception {
        SuggestionStripView strip = host.strip();
        // Takes the first slot whose owner's text equals word exactly, case included.
        for (TextSpan slot : host.slots()) {
            if (slot.owner.text.toString().equals(word)) {
                long now = SystemClock.uptimeMillis();
                strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slot.bounds.centerX(), slot.bounds.centerY(), 0));
                // For a hold the looper runs KeyboardSettings.longTapDelay plus 20 ms between down
                // and up, just past the delay; for a tap it runs only tasks already due.
                ShadowLooper.idleMainLooper(hold ? KeyboardSettings.longTapDelay + 20 : 0, TimeUnit.MILLISECONDS);
                now = SystemClock.uptimeMillis();
                strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slot.bounds.centerX(), slot.bounds.centerY(), 0));
                settle();
                return;
            }
        }
        // No slot matched; the message lists the strip's words so a failure shows what was
        // offered.
        throw new AssertionError(word + " is not in the strip: " + strip());
    }

    /**
     * Presses the positive button of the most recently shown dialog, then settles so the answer
     * takes effect before the next check.
     */
    private void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void typedLettersGetDictionaryWordsAndATapReplacesThem() throws Exception {
        start();
        type("при");
        // Lower-case input at the start of the text is expected to bring capitalised words.
        assertTrue(strip().containsAll(List.of("Привет", "Прийти", "Приехать")));
        pick("Прийти", false);
        // The tap replaces the typed prefix with the picked word and adds a space.
        assertEquals("Прийти ", host.editor.getText().toString());
    }

    @Test
    public void wrongNeighbouringLetterGetsTheDictionaryWordAndSpaceCorrectsIt() throws Exception {
        start();
        // The space alone corrects прмвет and capitalises it, with no pick.
        type("прмвет ");
        assertEquals("Привет ", host.editor.getText().toString());
        type("да прмвет");
        // In the middle of a sentence the expected suggestion is lower-case.
        assertTrue(strip().contains("привет"));
        type(" ");
        assertEquals("Привет да привет ", host.editor.getText().toString());
        // A second start() gives a new host, so this check begins from empty text.
        start();
        type("вечнр ");
        assertEquals("Вечер ", host.editor.getText().toString());
    }

    @Test
    public void pauseBeforeTheSpaceKeepsTheCorrection() throws Exception {
        // type() waits a second after the word, as a person pauses before the space.
        for (String[] typed : new String[][] {{"вечнр", "Вечер "}, {"прмвет", "Привет "}, {"мама окео", "Мама окно "}}) {
            start();
            type(typed[0]);
            type(" ");
            assertEquals(typed[1], host.editor.getText().toString());
        }
    }

    @Test
    public void spaceInsertsTheSuggestionWhenTheSettingsSaySo() throws Exception {
        // Written before start() so the host starts with the value "1" for this setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SpaceInsertsSuggestion", "1").commit();
        start();
        type("да хор ");
        // Here the space alone completes хор to хорошо.
        assertEquals("Да хорошо ", host.editor.getText().toString());
    }

    @Test
    public void adaptiveOrderPutsTheWordUsedAfterThePreviousOneFirst() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SuggestionsOrder", "1").commit();
        start();
        // Word by word, a second apart, as a person types.
        for (String word : new String[] {"да ", "хороший ", "да ", "х"}) {
            type(word);
        }
        // Once хороший has followed да, typing х after да again is expected to put хороший at
        // index 0.
        assertEquals("хороший", strip().get(0));
    }

    @Test
    public void unknownWordIsAddedFromTheStripAndRemoved() throws Exception {
        start();
        type("Жужик");
        // Tapping a word the dictionary lacks raises a dialog; yes adds the word.
        pick("Жужик", false);
        answerYes();
        type("Жуж");
        assertTrue(strip().contains("Жужик"));
        // Holding the added word raises a dialog to remove it; after yes it leaves the strip,
        // while the editor keeps the earlier tap's "Жужик " and the typed Жуж.
        pick("Жужик", true);
        answerYes();
        assertFalse(strip().contains("Жужик"));
        assertEquals("Жужик Жуж", host.editor.getText().toString());
    }

    @Test
    public void userWordIsStillSuggestedAfterOneSortingBeforeItIsAdded() throws Exception {
        start();
        for (String word : new String[] {"зюзик", "зюба"}) {
            // Eight shorts are given for each five-letter word, and appendWeights writes from
            // offset 0.
            short[] keys = new short[8];
            CommandEncoder.appendWeights(keys, 0, word);
            // The words are added one after another, so зюзик has to stay findable after зюба is
            // added.
            WordDictionary.addWord(keys, word, true);
        }
        type("Зюз");
        assertTrue(strip().contains("Зюзик"));
    }

    @Test
    public void unknownWordStaysTypedWhenNotAdded() throws Exception {
        start();
        type("Зюзябра");
        pick("Зюзябра", false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining with the negative button leaves the typed word followed by a space.
        settle();
        assertEquals("Зюзябра ", host.editor.getText().toString());
    }

    @Test
    public void calculatorShowsTheResultAndHoldingItWritesItWithTheAutoSpace() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("EnableCalculator", true).commit();
        start();
        type("2+3*4=");
        // With the calculator on, the strip holds only the result; 2+3*4 gives 14, so
        // multiplication comes before addition.
        assertEquals(List.of("14"), strip());
        // Holding the slot is the strip's commit gesture: the result goes after the expression.
        pick("14", true);
        assertEquals("2+3*4=14 ", host.editor.getText().toString());
    }
}
