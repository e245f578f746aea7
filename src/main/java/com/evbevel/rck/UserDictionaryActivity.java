/*
 * Shows the user's own dictionary words in a grid. The user can look a word up by typing, add the
 * typed word once it is checked as not already known, and remove a word by tapping it. The words
 * list is kept in compareWords order: adding goes through insertWord's binary search, removing
 * shifts the tail left, and each is followed by a notify on the grid's adapter. Input of two or
 * more characters is debounced through LookupHandler, which scrolls the grid only for the latest
 * edit. Changes are saved on back press and on pause, except when the pause comes from a
 * configuration change.
 */
package com.evbevel.rck;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import unnamed.CommandEncoder;
import unnamed.InputCharFilter;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardSettings;
import unnamed.ShortList;
import unnamed.TextUtil;
import unnamed.WordDictionary;

public class UserDictionaryActivity extends Activity {

    // Each stored value is 524288 minus the word id.
    private ShortList words = new ShortList();
    /**
     * Reused buffer that decodeWord fills during the duplicate check in showAddDialog; its size is
     * set from decodeWord's return value each time.
     */
    private ShortList scratchWords = new ShortList(64);
    private EditText wordInput;
    private Button addButton;
    private GridView wordGrid;
    /**
     * The dialog last shown, or null; each button handler clears it, and onPause and onBackPressed
     * cancel it whenever it is non-null.
     */
    private AlertDialog dialog;
    /**
     * Counts delayed lookups; each debounced message carries the value it had when sent, so on
     * arrival only the message from the most recent edit matches it.
     */
    private int lookupSerial;
    private LookupHandler lookupHandler;

    /**
     * Orders two words by the tertiary weight of each character's index (masked to 0..255),
     * breaking equal weights by raw char code. Only the first min(length) characters are compared,
     * so when one word is a prefix of the other the result is 0. insertWord's binary search
     * depends on this ordering.
     */
    private static int compareWords(String wd1, String wd2) {

        int minLength = Math.min(wd1.length(), wd2.length());

        for (int i = 0; i < minLength; i++) {

            char ch1 = wd1.charAt(i);
            char ch2 = wd2.charAt(i);
            short weight1 = TextUtil.tertiaryKeys[CommandEncoder.charToIndex[ch1] & 0x000000ff];
            short weight2 = TextUtil.tertiaryKeys[CommandEncoder.charToIndex[ch2] & 0x000000ff];

            if (weight1 < weight2)
                return -1;
            else if (weight1 > weight2)
                return 1;
            else if (ch1 < ch2)
                return -1;
            else if (ch1 > ch2)
                return 1;
        }

        return 0;
    }

    /**
     * Reads straight from the outer words list, so its count and items follow that list; whoever
     * changes the list must call notifyDataSetChanged afterward.
     */
    public class WordAdapter extends BaseAdapter {

        private Context context;

        public WordAdapter(Context cx) {
            context = cx;
        }

        public int getCount() {
            return words.size;
        }

        public Object getItem(int i) {
            return words.values[i];
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup vg) {

            // A recycled view is reused only if it still holds the item text view; otherwise a
            // fresh row is inflated.
            TextView textView = view == null ? null : (TextView) view.findViewById(R.id.itemTextView);

            if (textView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.listviewitem, null);
                textView = (TextView) view.findViewById(R.id.itemTextView);
            }

            // Turns the stored value back into a word id; a word that cannot be found is shown as
            // empty text.
            String text = WordDictionary.getWord(524288 - words.values[i]);
            textView.setText(text != null ? text : "");

            return view;
        }
    }

    /**
     * Created in onCreate, so it handles messages on the UI thread, and it holds the activity only
     * weakly.
     */
    static class LookupHandler extends Handler {
        private static WeakReference<UserDictionaryActivity> activityRef;
        LookupHandler(UserDictionaryActivity activity) {
            activityRef = new WeakReference<UserDictionaryActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {

            UserDictionaryActivity activity = activityRef.get();

            switch (msg.what) {
            // Message 155 is the debounced lookup: a serial of 0 always refreshes, otherwise only
            // the latest serial from afterTextChanged does, so older pending lookups are dropped.
            case 155:
                if (msg.arg1 == activity.lookupSerial || msg.arg1 == 0)
                    activity.refreshLookup();
                break;
            }
        }
    }

    /**
     * Called only when the SDK level is 21 or higher, the first level with setNavigationBarColor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setNavigationColor(int color) {
        Window window = getWindow();
        if (window != null) {
            window.setNavigationBarColor(color);
        }
    }

    /**
     * Validates the typed text and shows one of three dialogs: a prompt when fewer than two
     * characters are typed, a notice when the word is already known, or a Yes/No confirmation. Its
     * Yes adds the word to the dictionary and to the sorted list.
     */
    private void showAddDialog(final WordAdapter adapter) {

        // Captures the list object now, so the Yes handler later inserts into this same list.
        final ShortList wordList = words;

        AlertDialog.Builder adBuilder = new AlertDialog.Builder(UserDictionaryActivity.this);

        String message;
        boolean confirm = true;
        final String text = wordInput.getText().toString();
        // Sort weights for each typed character, derived the same way as in compareWords; on
        // confirm they go to appendWeights and addWord.
        final short codes[] = new short[text.length()];

        for (int i = 0; i < codes.length; i++)
            codes[i] = TextUtil.tertiaryKeys[CommandEncoder.charToIndex[text.charAt(i)] & 0x000000ff];

        if (text.length() < 2) {
            adBuilder.setMessage(R.string.EnterWordToAddIntoSearchBox);
            adBuilder.setPositiveButton("OK", null);
            confirm = false;
        } else {
            // A nonzero result is only a candidate; the add is refused only if it also matches the
            // text exactly.
            int word = CommandEncoder.searchMatch(text, true);
            if (word != 0) {
                boolean match;
                // Ids above bufferLimit have a stored spelling, compared with toLowerCase on both
                // sides; lower ids are decoded and put through applyRule first.
                if (word > CommandEncoder.bufferLimit) {
                    String match2 = WordDictionary.getWord(word);
                    match = match2.length() == text.length();
                    for (int i = 0, length = match2.length(); match && i < length; i++) {
                        char ch1 = CommandEncoder.toLowerCase(text.charAt(i));
                        char ch2 = CommandEncoder.toLowerCase(match2.charAt(i));
                        if (ch1 != ch2) {
                            match = false;
                            break;
                        }
                    }
                } else {
                    scratchWords.size = CommandEncoder.decodeWord(word, scratchWords.values);
                    CommandEncoder.applyRule(scratchWords);
                    match = scratchWords.size == text.length();
                    for (int i = 0, length = scratchWords.size; match && i < length; i++) {
                        char ch = text.charAt(i);
                        short code = (short) (CommandEncoder.charToIndex[ch] & 0x000000ff);
                        // Two characters count as equal when charIndexMap maps both indices to the
                        // same entry.
                        if (CommandEncoder.charIndexMap[scratchWords.values[i]] != CommandEncoder.charIndexMap[code]) {
                            match = false;
                            break;
                        }
                    }
                }
                if (match) {
                    adBuilder.setMessage(R.string.WordAlreadyPresentInDictionary);
                    adBuilder.setPositiveButton("OK", null);
                    confirm = false;
                }
            }

            if (confirm) {

                message = getResources().getString(R.string.ConfirmAddWordToDictionary, text);
                adBuilder.setMessage(message);
                adBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface p1, int p2) {

                        // Cleared first, so a later onPause or onBackPressed does not cancel a
                        // dialog that is already closing.
                        dialog = null;
                        CommandEncoder.appendWeights(codes, 0, text);

                        int word = WordDictionary.addWord(codes, text, true);
                        // A zero id from addWord leaves the list unchanged; otherwise the id is
                        // stored in the same encoded form as the other entries.
                        if (word != 0)
                            insertWord(wordList, text, (short) (524288 - word));

                        // Clearing the input fires the text watcher; with fewer than two
                        // characters it refreshes at once, and an empty word selects position 0.
                        wordInput.setText("");
                        wordInput.requestFocus();

                        adapter.notifyDataSetChanged();
                    }
                });
                adBuilder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface p1, int p2) {
                        dialog = null;
                    }
                });
            }
        }

        dialog = adBuilder.create();
        // Removes the dimming behind the dialog, so the grid stays fully visible.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

    /**
     * Binary-searches the list case-insensitively, selecting an exact hit or else the insertion
     * point. Example with entries apple, cat and input b: index 1 gives cat > b so upper = 1, then
     * index 0 gives apple < b so lower = 1, and position 1 is selected. An empty input selects 0.
     */
    private void scrollToWord(String word) {

        int lower = 0;
        int index = 0;
        int upper = words.size;
        short values[] = words.values;

        if (word.length() != 0) {
            while (lower < upper) {
                // The unsigned shift halves the sum correctly even if it passes Integer.MAX_VALUE.
                index = (lower + upper) >>> 1;
                int val = WordDictionary.getWord(524288 - values[index]).compareToIgnoreCase(word);
                if (val < 0) {
                    lower = index + 1;
                } else if (val > 0) {
                    upper = index;
                } else {
                    wordGrid.setSelection(index);
                    return;
                }
            }
            index = lower;
        }
        wordGrid.setSelection(index);
    }

    public void refreshLookup() {
        String word = wordInput.getText().toString();
        scrollToWord(word);
    }

    /**
     * Writes only when WordDictionary reports unsaved changes, into the app's external files
     * directory together with the default shared preferences.
     */
    private void saveUserDictionary() {
        if (WordDictionary.isDirty())
            WordDictionary.saveDictionary(getExternalFilesDir(null), PreferenceManager.getDefaultSharedPreferences(this));
    }

    /**
     * The index is fixed when the dialog opens; removeWord ignores it if it is out of range by the
     * time Yes is pressed.
     */
    private void showRemoveDialog(final int i) {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(UserDictionaryActivity.this);
        String str = getResources().getString(R.string.ConfirmRemoveWordFromDictionary, WordDictionary.getWord(524288 - words.values[i]));
        adBuilder.setMessage(str);
        adBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface p1, int p2) {

                dialog = null;
                removeWord(i);
            }
        });
        adBuilder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface p1, int p2) {
                dialog = null;
            }
        });
        dialog = adBuilder.create();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

    /**
     * Inserts item in compareWords order, returning without inserting when an equal word is
     * already present. The new slot is made by appending a zero and shifting later entries right.
     * Example: entries A, C and new B end the search with lower = 1; after add the size is 3,
     * items[2] takes C and items[1] takes B.
     */
    private static void insertWord(ShortList list, String word, short item) {

        int original = list.size;
        int values = list.size;
        short[] items = list.values;

        int lower = 0;
        for (int upper = values; lower < upper; ) {
            int index = (lower + upper) >>> 1;
            int val = compareWords(WordDictionary.getWord(524288 - items[index]), word);
            if (val > 0)
                upper = index;
            else if (val < 0)
                lower = index + 1;
            else
                return;
        }

        list.add((short) 0);
        // Re-read after add, so the shift writes into the array the list holds now.
        items = list.values;

        for (int i = original; i > lower; i--)
            items[i] = items[i - 1];

        items[lower] = item;
    }

    /**
     * Deletes the word from WordDictionary by its id, then closes the gap by moving each later
     * entry one place left before the size shrinks.
     */
    private void removeWord(int index) {
        if (index < 0 || index >= words.size)
            return;
        short items[] = words.values;
        WordDictionary.remove(524288 - items[index]);
        int max = words.size;
        for (int i = index + 1; i < max; i++, index++) items[index] = items[i];
        words.size--;
        ((BaseAdapter) wordGrid.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        saveUserDictionary();
        if (dialog != null)
            dialog.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Created before the text watcher is registered, since afterTextChanged posts to it.
        lookupHandler = new LookupHandler(this);

        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, so the inflated layout uses it.
        if (Build.VERSION.SDK_INT >= 14)
            setTheme(RuContextKeyboard.themeResourceId(true));

        // The size is the full length of the array that listEntries returns.
        words.values = WordDictionary.listEntries();
        words.size = words.values.length;

        if (KeyboardSettings.navigationBarColor != 0 && Build.VERSION.SDK_INT >= 21)
            setNavigationColor(KeyboardSettings.navigationBarColor);

        setContentView(R.layout.userdict);

        // The height is in pixels, since LayoutParams takes raw pixel sizes.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (KeyboardMetrics.rowHeight * KeyboardMetrics.layoutMode + KeyboardMetrics.topInset + KeyboardMetrics.sidePadding + 4));

        TextView padding = (TextView) findViewById(R.id.userDictBottomSpacing);
        padding.setLayoutParams(layoutParams);

        wordInput = (EditText) findViewById(R.id.userWordLookupEdit);
        addButton = (Button) findViewById(R.id.addUserTokenButton);
        wordGrid = (GridView) findViewById(R.id.userTokensGridView);

        // Input passes InputCharFilter first and is then capped at 32 characters.
        wordInput.setFilters(new InputFilter[]{new InputCharFilter(true, false), new InputFilter.LengthFilter(32)});

        wordInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable p1) {
                // Short input refreshes at once; longer input waits searchDelay under a new
                // serial, so a burst of keystrokes scrolls only once.
                if (wordInput.getText().length() < 2) {
                    refreshLookup();
                } else {
                    Message message = Message.obtain();
                    message.what = 155;
                    message.arg1 = ++lookupSerial;
                    lookupHandler.sendMessageDelayed(message, KeyboardSettings.searchDelay);
                }
            }

            public void beforeTextChanged(CharSequence cs, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence cs, int a, int b, int c) {
            }
        });

        final WordAdapter adapter = new WordAdapter(this);
        wordGrid.setAdapter(adapter);

        wordGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Tapping any word offers to remove it.
            public void onItemClick(AdapterView<?> arphar, View view, int index0, long index) {
                showRemoveDialog(index0);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View p1) {
                showAddDialog(adapter);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // A configuration change recreates the activity, so saving is left to a real pause.
        if (!isChangingConfigurations())
            saveUserDictionary();
        if (dialog != null)
            dialog.cancel();
    }
}
