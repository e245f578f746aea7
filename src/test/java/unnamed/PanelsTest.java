/*
 * Exercises the keyboard's panels and dialogs through a service started by KeyboardStart. Each
 * test writes preferences first, starts the service, then taps or holds keys and drives the
 * dialogs that open through Robolectric shadows. The helpers add held touches at any point, long
 * taps on a key, and editKey, which restarts input in the custom Latin layout editor's field and
 * picks a symbol in the edit-key grid. Results are checked on the laid-out keys, the editor's text
 * and the stored preferences, including that the changes survive a later start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.evbevel.rck.AutoSubstitutionsActivity;
import com.evbevel.rck.KeyActionsActivity;
import com.evbevel.rck.R;
import com.evbevel.rck.RuContextKeyboard;
import com.evbevel.rck.RuContextKeyboardPreferences;
import com.evbevel.rck.UserDictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The keyboard's panels and dialogs, each from the service's start. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    /**
     * These are the same default preferences the tests write before calling KeyboardStart.start.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Holds a touch at (x, y) for hold milliseconds of main looper time. A hold of 0 gives a plain
     * tap; longTap uses 1000 to get a long press.
     */
    static void touch(KeyboardStart host, int x, int y, long hold) {
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(hold, TimeUnit.MILLISECONDS);
        host.touch(MotionEvent.ACTION_UP, x, y);
        // Idling after the release lets posted work, such as a dialog or a commit, run before the
        // caller checks for it.
        ShadowLooper.idleMainLooper();
    }

    static void longTap(KeyboardStart host, char c) {
        KeyboardView.Key k = host.key(c);
        touch(host, k.rect.centerX(), k.rect.centerY(), 1000);
    }

    /**
     * This is the latest AlertDialog shown in the process, so it has to be read right after the
     * action that opens it.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emojiPanel() throws Exception {
        prefs().edit().putString("KeyboardVariantPortrait", "1").commit();
        KeyboardStart host = KeyboardStart.start();
        host.tap('\uff0f');
        assertEquals(KeyboardView.KeyboardMode.Emoji, host.keys.getPanel());
        // The keys are laid out again at the phone width before cells are worked out from
        // getWidth.
        host.layoutKeys();
        // Cells are an eighth of the width: at 1080 px a cell is 135 px, so (cell*5/2, cell/2) =
        // (337, 67) lies inside the third cell of the first row (270 to 405).
        int cell = host.keys.getWidth() / 8;
        String third = KeyboardView.emojiAt(2);
        touch(host, cell * 5 / 2, cell / 2, 0);
        // A short tap types the third emoji; trim drops any space around it.
        assertEquals(third, host.editor.getText().toString().trim());
        // Holding the same cell opens a list. Item 0 puts the emoji first, so the former third
        // emoji is now at index 0.
        touch(host, cell * 5 / 2, cell / 2, 1000);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(third, KeyboardView.emojiAt(0));
        ((ClipboardManager) host.service.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, "\ud83e\udd84"));
        // Holding the first cell and choosing item 3 puts the clipboard's emoji at the front.
        touch(host, cell / 2, cell / 2, 1000);
        shadowOf(dialog()).clickOnItem(3);
        assertEquals("\ud83e\udd84", KeyboardView.emojiAt(0));
        // The session is finished here. The fresh start below checks that the order held: the
        // clipboard emoji is first and the former third emoji is second.
        host.service.onFinishInput();

        host = KeyboardStart.start();
        host.tap('\uff0f');
        assertEquals("\ud83e\udd84", KeyboardView.emojiAt(0));
        assertEquals(third, KeyboardView.emojiAt(1));
    }

    @Test
    public void variantSelector() throws Exception {
        prefs().edit().putBoolean("AdditionalCursorKeys", true).commit();
        KeyboardStart host = KeyboardStart.start();
        assertNull(host.key('\uff0f'));
        assertNotNull(host.key('\uff1e'));
        host.service.commitChar('\uff2f');
        AlertDialog selector = dialog();
        ToggleButton cursorKeys = selector.findViewById(R.id.toggleButtonCursorKeys);
        assertTrue(cursorKeys.isChecked());
        // Choosing list item 0, turning digit keys on and cursor keys off, then pressing OK is
        // stored as KeyboardVariantPortrait "1", DigitsRowPortrait true and AdditionalCursorKeys
        // false.
        shadowOf((ListView) selector.findViewById(R.id.keyboardVariantsListView)).performItemClick(0);
        ((ToggleButton) selector.findViewById(R.id.toggleButtonDigitKeys)).setChecked(true);
        cursorKeys.setChecked(false);
        selector.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(host.key('\uff0f'));
        // The digit 1 now sits in row 0, the top row.
        assertEquals(0, host.key('1').row);
        assertNull(host.key('\uff1e'));
        assertEquals("1", prefs().getString("KeyboardVariantPortrait", ""));
        assertTrue(prefs().getBoolean("DigitsRowPortrait", false));
        assertFalse(prefs().getBoolean("AdditionalCursorKeys", true));
    }

    @Test
    public void profiles() throws Exception {
        prefs().edit().putString("KeyboardVariantPortrait", "1").commit();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        assertTrue(ExpansionFiles.save(dir, prefs(), 1, "wide"));
        prefs().edit().putString("KeyboardVariantPortrait", "3").commit();
        KeyboardStart host = KeyboardStart.start();
        assertNull(host.key('\uff0f'));
        host.service.commitChar('\uff2f');
        AlertDialog selector = dialog();
        // The profiles button shows the saved profiles, and item 0 is the one saved above.
        selector.findViewById(R.id.textViewProfilesButton).performClick();
        shadowOf((ListView) selector.findViewById(R.id.keyboardVariantsListView)).performItemClick(0);
        selector.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second of idle time lets the chosen profile apply before the key is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(host.key('\uff0f'));
    }

    /** Opens the custom Latin layout's editor, taps the key and picks the new symbol in the edit-key dialog. */
    static AlertDialog editKey(KeyboardStart host, char key, char symbol) {
        // The EditorInfo carries the Latin layout editor's field id and a filter text type.
        // Restarting input with it makes the tapped key open the edit-key dialog.
        EditorInfo info = new EditorInfo();
        info.packageName = host.editor.getContext().getPackageName();
        info.fieldId = R.id.latinLayoutEditor;
        info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER;
        ((InputMethod) host.service.onCreateInputMethodInterface())
                .restartInput(host.editor.onCreateInputConnection(new EditorInfo()), info);
        ShadowLooper.idleMainLooper();
        host.tap(host.key(key));
        AlertDialog editor = dialog();
        CharGridView grid = KeyboardStart.find(editor.findViewById(R.id.symbolsGridScrollView), CharGridView.class);
        int at = grid.indexOfChar(symbol);
        // The symbol's cell comes from its index: column at % cols times the column width, row at
        // / cols times the item height, plus 2 px to land inside. Index 13 in a 10-column grid
        // 1000 px wide with 50 px items gives (302, 52); the multiplication comes before the
        // division, which keeps 3*1000/10 exact.
        int x = at % grid.getColCount() * grid.getWidth() / grid.getColCount() + 2;
        int y = at / grid.getColCount() * grid.getItemHeight() + 2;
        long now = SystemClock.uptimeMillis();
        // Down and up go out with no idle between them, which makes a tap rather than a hold.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        return editor;
    }

    @Test
    public void editKey() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        AlertDialog editor = editKey(host, 'q', '\u20ac');
        SeekBar width = editor.findViewById(R.id.seekBarKeyWidth);
        // The listener is called directly with progress 5, as if the user had moved the seek bar.
        shadowOf(width).getOnSeekBarChangeListener().onProgressChanged(width, 5, true);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(host.key('q'));
        // After OK, q is gone and the € key has index 150.
        assertEquals(150, host.key('\u20ac').index);
        host.layoutKeys();
        // Holding w opens its menu; after item 2 the layout no longer has w.
        longTap(host, 'w');
        shadowOf(dialog()).clickOnItem(2);
        assertNull(host.key('w'));
        host.service.onFinishInput();
        // The layout is stored by the time input finishes, and it starts with the edited € key.
        assertTrue(prefs().getString("CustomLayoutLatin", "").startsWith("\u20ac11\\%150 e3"));

        prefs().edit().putString("KeyboardVariantPortrait", "14").commit();
        host = KeyboardStart.start();
        host.service.commitChar('\uff21');
        assertNotNull(host.key('\u20ac'));
    }

    @Test
    public void editedFunctionKeyKeepsItsStyle() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        AlertDialog editor = editKey(host, 'e', '\uff2f');
        ((CheckBox) editor.findViewById(R.id.checkBoxSpecialKeyStyle)).setChecked(true);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(host.key('\uff2f').enabled);
    }

    @Test
    public void gearMenu() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        // Item i of the gear key's menu starts the activity at index i here; item 4 instead opens
        // the variant selector.
        Class<?>[] opened = {RuContextKeyboardPreferences.class, AutoSubstitutionsActivity.class,
                UserDictionaryActivity.class, KeyActionsActivity.class};
        for (int i = 0; i < opened.length; i++) {
            // The menu is opened again for each round, one item per long tap.
            longTap(host, '\uff0a');
            shadowOf(dialog()).clickOnItem(i);
            // getNextStartedActivity removes the intent it returns, so each round reads the
            // activity its own click started.
            assertEquals(opened[i].getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
        longTap(host, '\uff0a');
        shadowOf(dialog()).clickOnItem(4);
        assertNotNull(dialog().findViewById(R.id.keyboardVariantsListView));
    }

    @Test
    public void switchInputMethod() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Three methods are enabled: the keyboard itself, latin and voice. The first switch is
        // expected to go to latin.
        InputMethodInfo self = new InputMethodInfo(app.getPackageName(), RuContextKeyboard.class.getName(), "Keyboard", null);
        InputMethodInfo latin = new InputMethodInfo("org.latin", "org.latin.Ime", "Latin", null);
        InputMethodInfo voice = new InputMethodInfo("org.voice", "org.voice.Ime", "Voice", null);
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Arrays.asList(self, latin, voice));
        KeyboardStart host = KeyboardStart.startBehindLicenceCheck();
        // The system's side of switchInputMethod: it records the method asked for.
        List<String> switched = new ArrayList<>();
        // mPrivOps is InputMethodService's private channel to the system. Pointing it at this
        // proxy records each setInputMethod id and completes its future, so a caller waiting on it
        // returns.
        Object system = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IInputMethodPrivilegedOperations.class}, (proxy, m, args) -> {
                    if (m.getName().equals("setInputMethod")) {
                        switched.add((String) args[0]);
                        ((CompletableFuture<Object>) args[1]).complete(null);
                    }
                    return null;
                });
        Field privOps = InputMethodService.class.getDeclaredField("mPrivOps");
        privOps.setAccessible(true);
        ((InputMethodPrivilegedOperations) privOps.get(host.service)).set((IInputMethodPrivilegedOperations) system);
        host.service.commitChar('\uff06');
        assertEquals(latin.getId(), switched.get(0));

        int license = RuContextKeyboard.licenseState;
        // The settings screen is built with a different licenseState. The finally block restores
        // the original so the change does not carry past this block.
        RuContextKeyboard.licenseState = 268435455;
        try {
            RuContextKeyboardPreferences screen = Robolectric.buildActivity(RuContextKeyboardPreferences.class).setup().get();
            ShadowLooper.idleMainLooper();
            DialogPreference picker = (DialogPreference) ((PreferenceFragment) screen.getFragmentManager().getFragments()
                    .get(0)).getPreferenceScreen().findPreference("OtherImeName");
            // DialogPreference.onClick is protected, so reflection is used to open the picker.
            // Item 1 of its list is chosen, and it stays saved under OtherImeName.
            Method click = DialogPreference.class.getDeclaredMethod("onClick");
            click.setAccessible(true);
            click.invoke(picker);
            shadowOf((ListView) shadowOf((AlertDialog) picker.getDialog()).getView()).performItemClick(1);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        } finally {
            RuContextKeyboard.licenseState = license;
        }
        // After that choice, the same key switches to voice.
        host.service.commitChar('\uff06');
        assertEquals(voice.getId(), switched.get(1));
    }
}
