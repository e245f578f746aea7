/*
 * Robolectric tests that drive the keyboard's settings activity the way a user would. open()
 * builds RuContextKeyboardPreferences with every licence bit set and keeps the activity and its
 * preference fragment in app and screen, which context(), prefs() and find(key) then read, so
 * open() must run before them. tap, press, pick and touch stand in for clicks, button presses,
 * list picks and finger taps, and each ends with idle() so posted main-looper work has run before
 * the test asserts. The static RuContextKeyboard.licenseState outlives a test, so it is saved
 * before each test and written back after.
 */
package com.evbevel.rck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.CommandEncoder;
import unnamed.ExpansionFiles;
import unnamed.KeyboardSettings;

/** The settings app, opened from its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Licence state seen before the test; restoreState puts it back so bits set by one test do not
     * reach the next.
     */
    int stateBefore;
    ActivityController<RuContextKeyboardPreferences> app;
    PreferenceFragment screen;

    @Before
    public void keepState() {
        stateBefore = RuContextKeyboard.licenseState;
    }

    @After
    public void restoreState() {
        RuContextKeyboard.licenseState = stateBefore;
    }

    /**
     * The screen as a licensed install sees it: behind the check, with the dictionary loaded as a
     * passed check leaves it, the test sets the state onAllowed leaves (all bits) and the screen is
     * made again, so the fragment reads that state when it builds.
     */
    PreferenceScreen open() {
        // The dictionary is static and loaded once per process, so later tests skip the reload.
        if (!CommandEncoder.isLoaded())
            CommandEncoder.loadDictionary(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.tpm));
        app = Robolectric.buildActivity(RuContextKeyboardPreferences.class).setup();
        RuContextKeyboard.licenseState = -1;
        // setup() has already built the fragment under the old state; recreating after the
        // assignment builds a new fragment that reads -1.
        app.recreate();
        idle();
        // Assumes the preference fragment is the first fragment the activity's manager holds.
        screen = (PreferenceFragment) app.get().getFragmentManager().getFragments().get(0);
        return screen.getPreferenceScreen();
    }

    Context context() {
        return app.get();
    }

    SharedPreferences prefs() {
        return screen.getPreferenceManager().getSharedPreferences();
    }

    Preference find(String key) {
        return screen.findPreference(key);
    }

    /** Taps a preference; returns the dialog it opened. */
    AlertDialog tap(String key) {
        Preference p = find(key);
        p.performClick(screen.getPreferenceScreen());
        idle();
        // A DialogPreference keeps its own dialog; any other preference shows one through an
        // AlertDialog builder, so the most recent one recorded by Robolectric's shadow is
        // returned, or null if none was shown.
        return p instanceof DialogPreference ? (AlertDialog) ((DialogPreference) p).getDialog() : ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * button is a DialogInterface constant such as BUTTON_POSITIVE.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void idle() {
        // Three short passes give work posted during one pass, such as a dialog shown by a click
        // handler, another chance to run.
        for (int i = 0; i < 3; i++)
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first search in child order: returns the view itself if it matches, otherwise the
     * first matching descendant, or null when there is none.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void touch(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // DOWN then UP at the same point and time make a single tap; x and y are relative to the
        // view.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(e);
            // Each event is handed back to the pool once dispatched.
            e.recycle();
        }
        idle();
    }

    static void pick(AlertDialog dialog, int position) {
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // The shadow has to create the list's child views before an item click can be performed.
        shadowOf(list).populateItems();
        // The row's position is also passed as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    String clipboard() {
        ClipData clip = ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Null when the clipboard holds nothing; otherwise the text of the first item.
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    void copy(String text) {
        ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
    }

    @Test
    public void refusedLicenceLeavesStoreLinkAndCode() throws Exception {
        // The private static dictionary table is reached by reflection; its value is kept so the
        // finally block can put the loaded dictionary back for later tests.
        Field table = CommandEncoder.class.getDeclaredField("byteDataTable");
        table.setAccessible(true);
        Object loaded = table.get(null);
        try {
            table.set(null, null); // a new process: the activity runs the whole check, and the stand-in refuses
            // The device id is set before the activity is built, so the check reads it.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            app = Robolectric.buildActivity(RuContextKeyboardPreferences.class).setup();
            screen = (PreferenceFragment) app.get().getFragmentManager().getFragments().get(0);
            PreferenceScreen root = screen.getPreferenceScreen();
            // A refused check leaves only two entries: the store link and code entry.
            assertEquals(2, root.getPreferenceCount());
            assertEquals(context().getString(R.string.RCKOnMarket), root.getPreference(0).getTitle());
            assertEquals(context().getString(R.string.EnterCode), root.getPreference(1).getTitle());

            table.set(null, null); // a later start takes the mismatch branch; a made-up code keeps the gate
            app.recreate();
            screen = (PreferenceFragment) app.get().getFragmentManager().getFragments().get(0);
            screen.getPreferenceScreen().getPreference(1).performClick(screen.getPreferenceScreen());
            idle();
            Dialog code = ShadowAlertDialog.getLatestDialog();
            ((EditText) code.findViewById(R.id.edVerificationCode)).setText("[1234]");
            // The made-up code is confirmed; the screen must still show only the two entries.
            code.findViewById(R.id.btnConfirmCode).performClick();
            idle();
            assertEquals(2, screen.getPreferenceScreen().getPreferenceCount());
            // Only the lowest eight bits of the state are checked, and all must be clear.
            assertEquals(0, RuContextKeyboard.licenseState & 255);
        } finally {
            table.set(null, loaded);
        }
    }

    @Test
    public void screensOpenAndChangesAreLoaded() {
        PreferenceScreen root = open();
        // A licensed root screen shows nine top-level entries.
        assertEquals(9, root.getPreferenceCount());
        for (String key : new String[] { "AppearanceSettings", "PortraitOrientation", "LandscapeOrientation", "KeyboardVisualStyleSettings",
                "KeyboardColorSettings", "KeyboardImageSettings", "SuggestionsVisualStyleSettings", "SuggestionsSettings", "InputSettings",
                "Gestures", "SoundSettings", "MiscellaneousSettings", "MiniSymbols", "PopupMenuKeys", "Layouts", "ExportImport" }) {
            PreferenceScreen sub = (PreferenceScreen) find(key);
            sub.performClick(root);
            idle();
            // Each nested screen opens its own dialog; dismissing it keeps just one open before
            // the next is clicked.
            assertTrue(key, sub.getDialog().isShowing());
            sub.getDialog().dismiss();
        }

        // Only turning continuous input on asks for confirmation, and it also switches gesture
        // recognition off and disables the swipe key; the second tap, with no button pressed,
        // already turns it off again.
        press(tap("ContinuousInput"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(KeyboardSettings.continuousInput);
        assertFalse(prefs().getBoolean("GestureRecognition", true));
        assertFalse(find("SwipeUpLeftAssignedKey").isEnabled());
        tap("ContinuousInput");
        assertFalse(KeyboardSettings.continuousInput);
        assertTrue(find("SwipeUpLeftAssignedKey").isEnabled());

        // The background colour entry exists only once the scheme at position 8 is chosen, which
        // also sets the static colour.
        assertNull(find("SuggestionsBackgroundColor"));
        pick(tap("SuggestionsColorScheme"), 8);
        assertNotNull(find("SuggestionsBackgroundColor"));
        assertEquals(0xfff1f1f1, KeyboardSettings.suggestionsBackgroundColor);
    }

    @Test
    public void pickersSetValues() throws Exception {
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Fixtures in the external files dir: one font, and three files holding PNG data, one of
        // them named notes.txt.
        Files.copy(new File("src/main/assets/fonts/KeyGlyphs.ttf").toPath(), new File(files, "Glyphs.ttf").toPath());
        for (String name : new String[] { "back.png", "keys.png", "notes.txt" })
            Files.copy(new File("src/main/res/drawable/keys.png").toPath(), new File(files, name).toPath());
        // Both this keyboard and another one are enabled; the list later offers a single entry,
        // the other keyboard.
        InputMethodInfo other = new InputMethodInfo("org.other", "org.other.Ime", "Other keyboard", null);
        InputMethodInfo self = new InputMethodInfo("com.evbevel.rck", RuContextKeyboard.class.getName(), "RCK", null);
        open();
        shadowOf((InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(Arrays.asList(self, other));

        AlertDialog color = tap("KeyTint");
        ((EditText) color.findViewById(R.id.rgbColorEditor)).setText("#12g3456");
        // The editor drops the invalid 'g' as it is typed, so "#12g3456" reads "#123456".
        assertEquals("#123456", ((EditText) color.findViewById(R.id.rgbColorEditor)).getText().toString());
        press(color, DialogInterface.BUTTON_POSITIVE);
        assertEquals("#123456", prefs().getString("KeyTint", ""));
        // The saved string is stored as is, while the static colour gains a full alpha byte:
        // 0xff123456.
        assertEquals(0xff123456, KeyboardSettings.keyTint);

        AlertDialog slider = tap("KeyboardSizePortrait");
        ((SeekBar) slider.findViewById(R.id.valueSlider)).setProgress(30);
        press(slider, DialogInterface.BUTTON_POSITIVE);
        // Slider progress 30 is read back as a portrait size of 50.
        assertEquals(50, KeyboardSettings.keyboardSizePortrait, 0);

        AlertDialog symbols = tap("SwipeOnSpaceAssignedKey");
        View grid = find(symbols.getWindow().getDecorView(), unnamed.CharGridView.class);
        // Measured at exactly 800 px wide with free height, then laid out, so touch coordinates
        // land on cells.
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 800, grid.getMeasuredHeight());
        // With 10 columns this gives x = 161, just inside the third column (160 to 239), and y = 1
        // in the first row, so the chosen key is specialKeyChars[2].
        touch(grid, 2 * 800 / ((unnamed.CharGridView) grid).getColCount() + 1, 1);
        press(symbols, DialogInterface.BUTTON_POSITIVE);
        assertEquals(KeyboardSettings.specialKeyChars[2], KeyboardSettings.swipeOnSpaceAssignedKey);

        pick(tap("KeyTextFont"), 1);
        // Position 1 in the font list is the copied file; choosing it stores its name and loads a
        // typeface other than the default.
        assertEquals("Glyphs.ttf", prefs().getString("KeyTextFont", ""));
        assertTrue(KeyboardSettings.keyTextTypeface != android.graphics.Typeface.DEFAULT);

        AlertDialog images = tap("KeyboardBackgroundImage");
        ListView imageList = find(images.getWindow().getDecorView(), ListView.class);
        // Only the two .png files are listed; notes.txt is left out despite its PNG content.
        assertEquals(2, imageList.getAdapter().getCount());
        pick(images, 0);
        assertEquals(new File(files, (String) imageList.getAdapter().getItem(0)).getAbsolutePath(), KeyboardSettings.backgroundImagePath);
        // Choosing a background image disables the background colour entry.
        assertFalse(find("KeyboardBackgroundColor").isEnabled());
        Files.copy(new File("src/main/res/drawable/keys.png").toPath(), new File(files, "more.png").toPath());
        // Position 2 exists only in the reopened list, which now includes the file copied after
        // the first one was built.
        pick(tap("KeyboardBackgroundImage"), 2);

        AlertDialog imes = tap("OtherImeName");
        assertEquals(1, find(imes.getWindow().getDecorView(), ListView.class).getAdapter().getCount());
        pick(imes, 0);
        assertEquals("Other keyboard", KeyboardSettings.otherImeName);
    }

    @Test
    public void exportImportAndProfiles() {
        open();
        // A markup line plus filler text carries no export data, so the import reports that
        // nothing is available.
        copy("<p>no export here</p>\n" + "x ".repeat(40));
        tap("ImportFromClipboard");
        assertEquals(context().getString(R.string.UnavailableDataForImportInClipboard), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // commit() writes before returning, so the export reads "#123456".
        prefs().edit().putString("KeyTint", "#123456").commit();
        AlertDialog export = tap("ExportToClipboard");
        ((CheckBox) export.findViewById(R.id.cbAppearance)).setChecked(true);
        press(export, DialogInterface.BUTTON_POSITIVE);
        assertEquals(context().getString(R.string.DataExported), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        String exported = clipboard();
        // The value is changed after exporting so the import's restore can be seen.
        prefs().edit().putString("KeyTint", "#654321").commit();
        copy(exported);
        press(tap("ImportFromClipboard"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("#123456", prefs().getString("KeyTint", ""));
        assertEquals(0xff123456, KeyboardSettings.keyTint);

        // Three plain lines are taken as words, and the message reports a count of 3.
        copy("Привет\nзебра\nhello");
        press(tap("ImportFromClipboard"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(context().getString(R.string.ImportedWordsFromClipboard, 3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AlertDialog reset = tap("ResetSettings");
        ((CheckBox) reset.findViewById(R.id.cbAppearance)).setChecked(true);
        press(reset, DialogInterface.BUTTON_POSITIVE);
        // Resetting the appearance group clears the key tint to 0.
        assertEquals(0, KeyboardSettings.keyTint);
        // Names are cleared so the count below reflects only this loop; of three stores, the empty
        // name adds no profile.
        ExpansionFiles.names.clear();
        for (String name : new String[] { "", "work", "home" }) {
            AlertDialog store = tap("StoreProfile");
            ((CheckBox) store.findViewById(R.id.cbAppearance)).setChecked(true);
            ((EditText) store.findViewById(R.id.profileNameEdit)).setText(name);
            press(store, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(2, ExpansionFiles.names.size());
        AlertDialog remove = tap("RemoveProfile");
        // The remove list is picked by the index of "work" in ExpansionFiles.names, so its order
        // is expected to match.
        pick(remove, ExpansionFiles.names.indexOf("work"));
        press(remove, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("home"), ExpansionFiles.names);
        // Removing the profile also deletes its work.exp file.
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "work.exp").exists());
    }

    @Test
    public void createLayoutAndHelp() {
        open();
        AlertDialog create = tap("CreateCustomLayout");
        // The custom Cyrillic layout entry stays disabled until a layout has been created.
        assertFalse(find("CustomCyrillicLayout").isEnabled());
        Spinner reference = (Spinner) create.findViewById(R.id.referenceLayoutSelector);
        reference.setSelection(7);
        idle();
        ((SeekBar) create.findViewById(R.id.numberOfColsSeekBar)).setProgress(3);
        press(create, DialogInterface.BUTTON_POSITIVE);
        // The created layout has rows separated by " | "; five rows are expected.
        String[] layoutRows = prefs().getString("CustomLayoutCyrillic", "").split(" \\| ");
        assertEquals(5, layoutRows.length);
        // Splitting with -1 keeps trailing empty strings, so length minus one counts the
        // zero-width non-joiners in the first row: eight.
        assertEquals(8, layoutRows[0].split("\u200c", -1).length - 1);
        assertTrue(find("CustomCyrillicLayout").isEnabled());
        assertEquals(R.id.latinLayoutEditor, ((android.preference.EditTextPreference) find("CustomLatinLayout")).getEditText().getId());

        tap("PreferencesHelpScreen");
        // The help entry starts HelpScreenActivity; the captured intent is used to build that
        // activity.
        Intent help = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(HelpScreenActivity.class.getName(), help.getComponent().getClassName());
        ListView rows = find(Robolectric.buildActivity(HelpScreenActivity.class, help).setup().get().getWindow().getDecorView(), ListView.class);
        assertEquals(12, rows.getAdapter().getCount());
        // The list shows twelve rows, and the last one still builds a view.
        assertNotNull(rows.getAdapter().getView(11, null, rows));
    }
}
