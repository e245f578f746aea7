package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.evbevel.rck.R;
import com.evbevel.rck.RuContextKeyboard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class TypingTest {
    @Test
    public void phraseWithCapitalSpaceDeletionAndLayoutSwitch() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        // One type call holds both Cyrillic and Latin letters; the single delete tap then removes
        // the trailing x.
        host.type("мир Hellox");
        host.tap('\uff0b');
        assertEquals("Мир Hello", host.editor.getText().toString());
    }

    @Test
    public void sentenceStartGetsACapital() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        host.type("да.нет");
        // No space is typed after the full stop, yet the expected text has one and a capital Н.
        assertEquals("Да. Нет", host.editor.getText().toString());
    }

    @Test
    public void heldDeleteRepeatsUntilReleased() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        host.type("да нет да нет да");
        KeyboardView.Key del = host.key('\uff0b');
        // The key is pressed by raw touch at its centre so it stays held while the looper runs 700
        // ms.
        host.touch(MotionEvent.ACTION_DOWN, del.rect.centerX(), del.rect.centerY());
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        host.touch(MotionEvent.ACTION_UP, del.rect.centerX(), del.rect.centerY());
        String left = host.editor.getText().toString();
        // Another 700 ms after release must change nothing, so repeating has to stop with the up
        // event.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // The text is 16 chars, so length under 13 needs at least four deletions, more than one
        // tap; the prefix check shows only the end was removed.
        assertTrue(left, left.length() < 13 && "Да нет да нет да".startsWith(left));
        assertEquals(left, host.editor.getText().toString());
    }

    @Test
    public void doubleSpaceIsReplacedByTheSetText() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DoubleSpaceReplacementText", ".").commit();
        KeyboardStart host = KeyboardStart.start();
        host.type("да  нет");
        assertEquals("Да. Нет", host.editor.getText().toString());
    }

    @Test
    public void returnPerformsTheEditorsAction() throws Exception {
        List<Integer> actions = new ArrayList<>();
        // The field is plain text with IME_ACTION_SEND, and its listener records every action it
        // gets.
        KeyboardStart host = KeyboardStart.start(field -> {
            field.setInputType(InputType.TYPE_CLASS_TEXT);
            field.setImeOptions(EditorInfo.IME_ACTION_SEND);
            field.setOnEditorActionListener((v, action, event) -> actions.add(action));
        });
        host.type("да ");
        host.tap('\uff0a');
        assertEquals(List.of(EditorInfo.IME_ACTION_SEND), actions);
        // The trailing space typed after да is gone once return fires the action.
        assertEquals("Да", host.editor.getText().toString());
    }

    @Test
    public void backspaceAndReturnPlayTheSoundsTheSettingsChoose() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("KeyTapSound", "1").putString("BackspaceTapSound", "5").putString("BackspaceTapSoundVolume", "50")
                .putString("ReturnTapSound", "3").commit();
        KeyboardStart host = KeyboardStart.start();
        // The last click's time is the process's; each test's clock starts anew.
        staticField("lastClickTime").setLong(null, 0);
        // Taps д, delete, then return, each followed by 100 ms of looper time.
        for (char c : "д\uff0b\uff0a".toCharArray()) {
            host.tap(c);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        ShadowSoundPool sounds = shadowOf((SoundPool) staticField("soundPool").get(null));
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.click1).size());
        // Only the first click5 playback is checked, for a left volume of 0.5.
        assertEquals(0.5f, sounds.getResourcePlaybacks(R.raw.click5).get(0).leftVolume, 0);
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.click3).size());
    }

    /**
     * Opens a private static field of RuContextKeyboard; both callers pass null as the instance,
     * as static fields need.
     */
    private static Field staticField(String name) throws Exception {
        Field field = RuContextKeyboard.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
