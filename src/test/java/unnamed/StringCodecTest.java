package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringCodecTest {
    @Test
    public void exportTextRoundTrips() {
        String text = "Настройки клавиатуры\nKeyboardSize=36";
        String packed = StringCodec.compress(text);
        assertEquals(text, StringCodec.decompress(packed));
        assertEquals("", StringCodec.decompress("AB"));
    }
}
