/*
 * Opens each of the three editors from the keyboard's menu, works their dialogs through
 * Robolectric, then starts the keyboard again to check that it reads back what the editor saved.
 * open starts the service, shows the menu, clicks one item and builds the activity from the intent
 * the service started, after checking its class. The static helpers fetch the newest dialog and
 * press its buttons, idling the main looper after each step so the dialog handlers run. Before
 * restarting, each test empties the in-memory table, so the values it then checks must come from
 * storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evbevel.rck.AutoSubstitutionsActivity;
import com.evbevel.rck.KeyActionsActivity;
import com.evbevel.rck.R;
import com.evbevel.rck.UserDictionaryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The gear menu's three editors: each edits its table, and a restarted keyboard reads what it saved. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    KeyboardStart host;

    /**
     * The tables are static, so they are emptied before each test instead of keeping what an
     * earlier test left in them.
     */
    @Before
    public void fresh() {
        SubstTable.reset();
        WordDictionary.clear();
        ActionStore.clear();
    }

    <T extends Activity> ActivityController<T> open(int item, Class<T> type) throws Exception {
        host = KeyboardStart.startBehindLicenceCheck();
        // Committing this command code shows the menu; items 1, 2 and 3 open the substitution,
        // dictionary and key action editors.
        host.service.commitChar('\uff03');
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent intent = shadowOf(host.service).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity built from the service's intent through create, start and
        // resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static AlertDialog dialog() {
        // Idling first lets a dialog that was just requested appear before the latest one is
        // fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void addSubstitution(Activity screen, String key, String replacement) {
        // The add button asks for the key in a dialog; the replacement goes into the screen's own
        // editor after the entry exists.
        screen.findViewById(R.id.addAutoSubstKeyStyleButton).performClick();
        ((EditText) dialog().findViewById(R.id.singleLineNoSuggestionsEdit)).setText(key);
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) screen.findViewById(R.id.replaceTextEditor)).setText(replacement);
    }

    @Test
    public void autoSubstitutions() throws Exception {
        ActivityController<AutoSubstitutionsActivity> screen = open(1, AutoSubstitutionsActivity.class);
        // A key made only of a space adds nothing.
        addSubstitution(screen.get(), " ", "");
        assertEquals(0, SubstTable.count);
        // The key "с пс" is later matched by typing "спс".
        addSubstitution(screen.get(), "с пс", "спасибо");
        addSubstitution(screen.get(), "пжл", "пожалуйста");
        addSubstitution(screen.get(), "хз", "не знаю");
        ((EditText) screen.get().findViewById(R.id.replaceTextEditor)).setText("понятия не имею");
        // The replacement typed last, for "хз", must survive the activity being recreated.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals("понятия не имею", ((EditText) screen.get().findViewById(R.id.replaceTextEditor)).getText().toString());
        Spinner keys = screen.get().findViewById(R.id.keyStyleSelector);
        keys.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Selects the "пжл" entry, so the remove button and its confirmation delete it and leave
        // two entries.
        keys.setSelection(SubstTable.indexOf("пжл"));
        ShadowLooper.idleMainLooper();
        screen.get().findViewById(R.id.removeAutoSubstEntryButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        screen.pause().stop().destroy();

        // With the table emptied, finding two entries and the last replacement after the restart
        // shows they were saved; typing "спс " then expands to the capitalised phrase.
        SubstTable.reset();
        host = KeyboardStart.start();
        assertEquals(2, SubstTable.count);
        assertEquals("понятия не имею", SubstTable.lookup("хз"));
        host.type("спс ");
        assertEquals("Спасибо ", host.editor.getText().toString());
    }

    static void addWord(Activity screen, String word) {
        ((EditText) screen.findViewById(R.id.userWordLookupEdit)).setText(word);
        screen.findViewById(R.id.addUserTokenButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void userDictionary() throws Exception {
        ActivityController<UserDictionaryActivity> screen = open(2, UserDictionaryActivity.class);
        AdapterView<?> grid = screen.get().findViewById(R.id.userTokensGridView);
        // A one-letter word with a space is not added, and adding a word twice keeps one copy, so
        // the grid ends with two words.
        addWord(screen.get(), "щ ");
        assertEquals(0, grid.getCount());
        addWord(screen.get(), "кракозябра");
        addWord(screen.get(), "кракен");
        addWord(screen.get(), "кракозябра");
        assertEquals(2, grid.getCount());
        // Position 1 holds "кракозябра", as the word left afterwards shows; confirming the dialog
        // removes it.
        grid.performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, grid.getCount());
        screen.pause().stop().destroy();

        WordDictionary.clear();
        host = KeyboardStart.start();
        short[] words = WordDictionary.listEntries();
        assertEquals(1, words.length);
        assertEquals("кракен", WordDictionary.getWord(524288 - words[0]));
    }

    static void chooseAction(Activity screen, char key, int action) {
        AdapterView<?> list = screen.findViewById(R.id.keyActionsListView);
        // Clicks the row whose item equals the key's character code, then picks the action by its
        // position in the dialog that opens.
        for (int i = 0; i < list.getCount(); i++) {
            if ((Integer) list.getItemAtPosition(i) == key) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(dialog()).clickOnItem(action);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void keyActions() throws Exception {
        ActivityController<KeyActionsActivity> screen = open(3, KeyActionsActivity.class);
        // Action 1 takes text; it is expected to be stored without its outer spaces but with its
        // inner line break.
        chooseAction(screen.get(), 'А', 1);
        ((EditText) dialog().findViewById(R.id.inputMultilineEdit)).setText(" Привет,\nмир ");
        press(DialogInterface.BUTTON_POSITIVE);
        // Action 0 with the third entry of the key selector and Ctrl checked is expected to be
        // stored as KEYCODE_C with kind 4.
        chooseAction(screen.get(), 'Б', 0);
        ((Spinner) dialog().findViewById(R.id.keyActionKeySelector)).setSelection(2);
        ((CheckBox) dialog().findViewById(R.id.keyActionCtrlToggle)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        chooseAction(screen.get(), 'В', 1);
        ((EditText) dialog().findViewById(R.id.inputMultilineEdit)).setText("в");
        press(DialogInterface.BUTTON_POSITIVE);
        // Choosing action 2 for a key that already has text removes its action, so the store holds
        // nothing for 'В'.
        chooseAction(screen.get(), 'В', 2);
        chooseAction(screen.get(), 'Г', 1);
        ((EditText) dialog().findViewById(R.id.inputMultilineEdit)).setText("！");
        press(DialogInterface.BUTTON_POSITIVE);
        screen.pause().stop().destroy();

        // Clearing the store before the restart shows that these values are read from storage when
        // the service starts.
        ActionStore.clear();
        host = KeyboardStart.start();
        assertEquals("Привет,\nмир", ActionStore.get('А').text);
        assertEquals(android.view.KeyEvent.KEYCODE_C, ActionStore.get('Б').score);
        assertEquals(4, ActionStore.get('Б').kind);
        assertNull(ActionStore.get('В'));
        assertEquals("！", ActionStore.get('Г').text);
    }
}
