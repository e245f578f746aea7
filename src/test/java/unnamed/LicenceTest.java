package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evbevel.rck.RuContextKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Test
    public void refusalIsStoredAndHoldsOnTheNextStart() throws Exception {
        // A fresh process: no dictionary loaded, no result yet.
        CommandEncoder.byteDataTable = null;
        RuContextKeyboard.licenseState = -1;
        KeyboardStart.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("C5693EBC3F3D01FC11FA70DBCB31CB8C", prefs.getString("295AE4F584E2EB", ""));
        assertEquals(-65536, RuContextKeyboard.licenseState);

        CommandEncoder.byteDataTable = null;
        KeyboardStart.start();
        assertEquals(-16777216, RuContextKeyboard.licenseState);
        assertFalse(CommandEncoder.isLoaded());
    }
}
