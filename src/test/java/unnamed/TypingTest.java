package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TypingTest {
    @Test
    public void phraseWithCapitalSpaceDeletionAndLayoutSwitch() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        host.type("мир Hellox");
        host.tap('\uff0b');
        assertEquals("Мир Hello", host.editor.getText().toString());
    }

    @Test
    public void sentenceStartGetsACapital() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        host.type("да.нет");
        assertEquals("Да. Нет", host.editor.getText().toString());
    }

    @Test
    public void heldDeleteRepeatsUntilReleased() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        host.type("да нет да нет да");
        KeyboardView.Key del = host.key('\uff0b');
        host.touch(MotionEvent.ACTION_DOWN, del.rect.centerX(), del.rect.centerY());
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        host.touch(MotionEvent.ACTION_UP, del.rect.centerX(), del.rect.centerY());
        String left = host.editor.getText().toString();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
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
        KeyboardStart host = KeyboardStart.start(field -> {
            field.setInputType(InputType.TYPE_CLASS_TEXT);
            field.setImeOptions(EditorInfo.IME_ACTION_SEND);
            field.setOnEditorActionListener((v, action, event) -> actions.add(action));
        });
        host.type("да ");
        host.tap('\uff0a');
        assertEquals(List.of(EditorInfo.IME_ACTION_SEND), actions);
        assertEquals("Да", host.editor.getText().toString());
    }
}
