/*
 * Checks that preferences loaded through RuContextKeyboardPreferences.loadPreferences reach the
 * keyboard's static settings. Each test writes preference keys, loads them, refreshes
 * KeyboardSettings or KeyboardMetrics, and only then reads the static fields. The last test needs
 * no preferences and parses every built-in theme spec with a fresh SkinPainter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evbevel.rck.RuContextKeyboardPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsTest {
    @Test
    public void loadedBackgroundColourReachesSkinPainter() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit writes synchronously, so loadPreferences reads the colour on the next line.
        prefs.edit().putString("KeyboardBackgroundColor", "#123456").commit();
        RuContextKeyboardPreferences.loadPreferences(prefs, ctx, ctx.getFilesDir(), ctx.getResources(), true);
        KeyboardSettings.refreshBackground(ctx.getFilesDir(), ctx.getResources(), true);
        // The expected value is the colour #123456 with a fully opaque alpha byte in front:
        // 0xFF123456.
        assertEquals(0xFF123456, KeyboardSettings.skinRenderer.fillColor);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bundledKeyBitmapGetsOpaqueFill() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString("KeyStyle", "8").commit();
        RuContextKeyboardPreferences.loadPreferences(prefs, ctx, ctx.getFilesDir(), ctx.getResources(), true);
        KeyboardSettings.refreshBackground(ctx.getFilesDir(), ctx.getResources(), true);
        // The unsigned shift by 24 leaves only the alpha byte, so 0xff means an opaque fill
        // whatever the colour is.
        assertEquals(0xff, KeyboardSettings.skinRenderer.fillColor >>> 24);
    }

    @Test
    public void portraitKeySizesFollowThePortraitVariant() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        RuContextKeyboardPreferences.loadPreferences(prefs, ctx, ctx.getFilesDir(), ctx.getResources(), true);
        KeyboardMetrics.updateMetrics(ctx);
        float labelSize = KeyboardMetrics.keyLabelSize;
        // Only the landscape variant changes while the screen stays portrait, so the label size
        // must equal the one measured before the change.
        prefs.edit().putString("KeyboardVariantLandscape", "5").commit();
        RuContextKeyboardPreferences.loadPreferences(prefs, ctx, ctx.getFilesDir(), ctx.getResources(), true);
        KeyboardMetrics.updateMetrics(ctx);
        assertTrue(KeyboardMetrics.portrait);
        assertEquals(labelSize, KeyboardMetrics.keyLabelSize, 0);
    }

    @Test
    public void everyBuiltInThemeSpecParses() {
        SkinPainter painter = new SkinPainter();
        for (String[] table : new String[][] {KeyboardSettings.darkThemeLayouts, KeyboardSettings.lightThemeLayouts})
            for (String spec : table)
                assertTrue(spec, painter.parseSpec(spec, false));
    }
}
