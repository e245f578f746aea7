/*
 * Checks two persistence paths under Robolectric: StringCodec.compress output must decode back to
 * the same mixed Cyrillic and ASCII text, and tokens written into TokenTable must survive a save,
 * release and load through the cache directory and shared preferences.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StringCodecTest {
    @Test
    public void exportTextRoundTrips() {
        String text = "Настройки клавиатуры\nKeyboardSize=36";
        String packed = StringCodec.compress(text);
        assertEquals(text, StringCodec.decompress(packed));
        // The test expects decompress to give an empty string for the short input "AB", not to
        // throw.
        assertEquals("", StringCodec.decompress("AB"));
    }

    @Test
    public void learnedTokensReloadFromPreferences() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tokens", 0);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The flag stays set from the first load through the reload and is cleared only before the
        // lookup.
        KeyboardSettings.cacheDisabled = true;
        TokenTable.load(dir, prefs);
        // Sixteen tokens, 2 through 17, are each set for key 1 with value 0, so the lookup into a
        // 16-slot array expects all 16 back.
        for (int token = 2; token < 18; token++) TokenTable.setToken(1, token, (short) 0);
        TokenTable.save(dir, prefs);
        TokenTable.release();
        TokenTable.load(dir, prefs);
        KeyboardSettings.cacheDisabled = false;
        int count = TokenTable.lookupTokens(1, (short) 0, new int[16]);
        TokenTable.release();
        assertEquals(16, count);
    }
}
