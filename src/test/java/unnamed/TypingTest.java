package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypingTest {
    @Test
    public void phraseWithCapitalSpaceDeletionAndLayoutSwitch() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        host.type("мир Hellox");
        host.tap('\uff0b');
        assertEquals("Мир Hello", host.editor.getText().toString());
    }
}
