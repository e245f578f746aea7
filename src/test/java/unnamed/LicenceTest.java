/*
 * Checks how the keyboard keeps a refused licence across starts. Setting
 * CommandEncoder.byteDataTable to null, with licenseState at -1, makes KeyboardStart.start behave
 * like a start in a new process. The refusal is then stored in the default shared preferences and
 * shows in licenseState. The second test checks three things once the refusal has arrived: a later
 * keyboard shows no suggestions, typed and swiped letters still reach the editor, and a code
 * entered on the settings screen leaves its preference list unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.evbevel.rck.R;
import com.evbevel.rck.RuContextKeyboard;
import com.evbevel.rck.RuContextKeyboardPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Test
    public void refusalIsStoredAndHoldsOnTheNextStart() throws Exception {
        // A fresh process: no dictionary loaded, no result yet.
        CommandEncoder.byteDataTable = null;
        RuContextKeyboard.licenseState = -1;
        KeyboardStart.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The stored key and value are compared as literal strings.
        assertEquals("C5693EBC3F3D01FC11FA70DBCB31CB8C", prefs.getString("295AE4F584E2EB", ""));
        // After the first start licenseState has left -1. The next start, which finds the stored
        // refusal, leaves a different value and no dictionary loaded.
        assertEquals(-65536, RuContextKeyboard.licenseState);

        // Only the table is cleared here; licenseState and the stored preference are kept, so this
        // start is the one that finds the earlier refusal.
        CommandEncoder.byteDataTable = null;
        KeyboardStart.start();
        assertEquals(-16777216, RuContextKeyboard.licenseState);
        assertFalse(CommandEncoder.isLoaded());
    }

    @Test
    public void refusalHoldsInItsOwnProcess() throws Exception {
        CommandEncoder.byteDataTable = null;
        // Continuous input is switched on before the starts, so the later swipe runs with it
        // enabled.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ContinuousInput", true).commit();
        KeyboardStart.start(); // the refusal arrives; the keyboard started again is gated as well
        KeyboardStart host = KeyboardStart.start();
        View decor = host.service.getWindow().getWindow().getDecorView();
        // Drawing the decor once gives the views their first frame before any typing.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        host.type("хор");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // An empty strip: typing хор brings no suggestions while the refusal holds.
        assertEquals("", host.stripWords());
        ContinuousInputTest.swipe(host, "дом");
        assertEquals("Хорд", host.editor.getText().toString());

        // In the same process a made-up code is compared and refused.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        PreferenceFragment screen = (PreferenceFragment) Robolectric.buildActivity(RuContextKeyboardPreferences.class)
                .setup().get().getFragmentManager().getFragments().get(0);
        // The second preference opens the code dialog, which ShadowAlertDialog then returns as the
        // latest dialog.
        screen.getPreferenceScreen().getPreference(1).performClick(screen.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        Dialog code = ShadowAlertDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.edVerificationCode)).setText("[8391-XQ]");
        code.findViewById(R.id.btnConfirmCode).performClick();
        ShadowLooper.idleMainLooper();
        // The refused code leaves the screen with its two preferences.
        assertEquals(2, screen.getPreferenceScreen().getPreferenceCount());
    }
}
