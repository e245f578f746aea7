/*
 * Lets the user pick a character from the Cyrillic, Latin or digit set and assign it a key
 * combination or a text, kept in ActionStore, and lists each character's current assignment. The
 * range spinner writes selectedRange, which CharacterAdapter reads to decide which characters the
 * list shows. A row click opens a chooser that leads to the combination dialog, the text dialog or
 * a reset, and each of these refreshes the list after changing ActionStore. The open dialog is
 * tracked in one field so that pausing or going back can cancel it, and pending changes are saved
 * at those points.
 */
package com.evbevel.rck;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import unnamed.ActionStore;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardSettings;
import unnamed.Suggestion;
import unnamed.TextUtil;

public class KeyActionsActivity extends Activity {

	/**
	 * Range ids equal the positions in the range spinner, because KeyRangeAdapter indexes its
	 * labels by them. noRange marks an empty selection and yields no rows.
	 */
	private final int noRange = -1;
	private final int cyrillicRange = 0;
	private final int latinRange = 1;
	private final int digitRange = 2;

	/**
	 * Shared between the spinner listener, which writes it, and CharacterAdapter, which reads it
	 * on every count and item lookup.
	 */
	private int selectedRange = -1;

	private Spinner keyRangeSelector;
	private ListView keyListView;
	
	/**
	 * The dialog currently on screen, or null. Each button handler clears it, so onPause and
	 * onBackPressed cancel only a dialog that is still open.
	 */
	private AlertDialog dialog;

	/**
	 * The order here is the order of the key spinner in the combination dialog, and getItem
	 * returns these values directly. Every entry gets a label from formatKeyCombination, either
	 * through its switch or through the A–Z and 0–9 arithmetic, so any code added here needs a
	 * case there or its label will be empty.
	 */
	private int[] keyCodes = {
			// Alphabetic keys: from KEYCODE_A to KEYCODE_Z
			KeyEvent.KEYCODE_A,
			KeyEvent.KEYCODE_B,
			KeyEvent.KEYCODE_C,
			KeyEvent.KEYCODE_D,
			KeyEvent.KEYCODE_E,
			KeyEvent.KEYCODE_F,
			KeyEvent.KEYCODE_G,
			KeyEvent.KEYCODE_H,
			KeyEvent.KEYCODE_I,
			KeyEvent.KEYCODE_J,
			KeyEvent.KEYCODE_K,
			KeyEvent.KEYCODE_L,
			KeyEvent.KEYCODE_M,
			KeyEvent.KEYCODE_N,
			KeyEvent.KEYCODE_O,
			KeyEvent.KEYCODE_P,
			KeyEvent.KEYCODE_Q,
			KeyEvent.KEYCODE_R,
			KeyEvent.KEYCODE_S,
			KeyEvent.KEYCODE_T,
			KeyEvent.KEYCODE_U,
			KeyEvent.KEYCODE_V,
			KeyEvent.KEYCODE_W,
			KeyEvent.KEYCODE_X,
			KeyEvent.KEYCODE_Y,
			KeyEvent.KEYCODE_Z,
			// Digit keys: from KEYCODE_0 to KEYCODE_9
			KeyEvent.KEYCODE_0,
			KeyEvent.KEYCODE_1,
			KeyEvent.KEYCODE_2,
			KeyEvent.KEYCODE_3,
			KeyEvent.KEYCODE_4,
			KeyEvent.KEYCODE_5,
			KeyEvent.KEYCODE_6,
			KeyEvent.KEYCODE_7,
			KeyEvent.KEYCODE_8,
			KeyEvent.KEYCODE_9,
			KeyEvent.KEYCODE_EQUALS,
			// Symbolic keys: plus, hyphen, period, comma, semicolon,
			// apostrophe, slash, bracket_left, bracket_right, backslash, tick
			KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_MINUS,
			KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_COMMA,
			KeyEvent.KEYCODE_SEMICOLON, KeyEvent.KEYCODE_APOSTROPHE,
			KeyEvent.KEYCODE_SLASH, KeyEvent.KEYCODE_LEFT_BRACKET,
			KeyEvent.KEYCODE_RIGHT_BRACKET, KeyEvent.KEYCODE_BACKSLASH,
			KeyEvent.KEYCODE_GRAVE,
			// Editing and navigation keys
			KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_SPACE,
			KeyEvent.KEYCODE_INSERT, KeyEvent.KEYCODE_DEL,
			KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_MOVE_END,
			KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN,
			// Arrow keys
			KeyEvent.KEYCODE_DPAD_LEFT,
			KeyEvent.KEYCODE_DPAD_RIGHT,
			KeyEvent.KEYCODE_DPAD_UP,
			KeyEvent.KEYCODE_DPAD_DOWN,
			KeyEvent.KEYCODE_DPAD_CENTER,
			// Functional keys: from F1 to F12
			KeyEvent.KEYCODE_F1,
			KeyEvent.KEYCODE_F2,
			KeyEvent.KEYCODE_F3,
			KeyEvent.KEYCODE_F4,
			KeyEvent.KEYCODE_F5,
			KeyEvent.KEYCODE_F6,
			KeyEvent.KEYCODE_F7,
			KeyEvent.KEYCODE_F8,
			KeyEvent.KEYCODE_F9,
			KeyEvent.KEYCODE_F10,
			KeyEvent.KEYCODE_F11,
			KeyEvent.KEYCODE_F12,
			// Numpad
			KeyEvent.KEYCODE_NUM_LOCK,
			KeyEvent.KEYCODE_NUMPAD_1, KeyEvent.KEYCODE_NUMPAD_2,
			KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_NUMPAD_4,
			KeyEvent.KEYCODE_NUMPAD_5, KeyEvent.KEYCODE_NUMPAD_6,
			KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.KEYCODE_NUMPAD_8,
			KeyEvent.KEYCODE_NUMPAD_9, KeyEvent.KEYCODE_NUMPAD_0,
			KeyEvent.KEYCODE_NUMPAD_DOT, KeyEvent.KEYCODE_NUMPAD_COMMA,
			KeyEvent.KEYCODE_NUMPAD_ADD, KeyEvent.KEYCODE_NUMPAD_SUBTRACT,
			KeyEvent.KEYCODE_NUMPAD_MULTIPLY, KeyEvent.KEYCODE_NUMPAD_DIVIDE,
			KeyEvent.KEYCODE_NUMPAD_ENTER,
			// Other keys
			KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
			KeyEvent.KEYCODE_BREAK, KeyEvent.KEYCODE_SYSRQ,
			KeyEvent.KEYCODE_SCROLL_LOCK };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set after super.onCreate but before setContentView so the inflated layout
		// picks it up.
		if (android.os.Build.VERSION.SDK_INT >= 14) setTheme(RuContextKeyboard.themeResourceId(true));
		
		// A zero color means no override, and the navigation bar color can only be set from API 21
		// on.
		if (KeyboardSettings.navigationBarColor != 0 && android.os.Build.VERSION.SDK_INT >= 21) {
			applyNavigationBarColor(KeyboardSettings.navigationBarColor);
		}

		setContentView(R.layout.keyactions);

		keyRangeSelector = (Spinner) findViewById(R.id.keyActionsKeyRangeSelector);
		keyListView = (ListView) findViewById(R.id.keyActionsListView);

		// Setup key range selector
		keyRangeSelector.setAdapter(new KeyRangeAdapter(this));
		keyRangeSelector
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The spinner position is used directly as the range id, for example
						// position 1 means latinRange.
						selectedRange = position;
						((BaseAdapter) keyListView.getAdapter())
								.notifyDataSetChanged();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						selectedRange = noRange;
						((BaseAdapter) keyListView.getAdapter())
								.notifyDataSetChanged();
					}
				});

		// Setup listview
		keyListView.setAdapter(new CharacterAdapter(this));
		keyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// CharacterAdapter items are Integer character codes, unboxed here and narrowed to
				// the char whose action is being edited.
				showActionChooser((char) ((Integer) ((BaseAdapter) keyListView
						.getAdapter()).getItem(position)).intValue());
			}
		});

		// Selects the first range, Cyrillic, so the list has content when the activity opens.
		keyRangeSelector.setSelection(0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Changes are saved before the open dialog is cancelled, so an edit already committed to
		// ActionStore is not lost.
		saveKeyActions();
		
		if (dialog != null) dialog.cancel();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Skips saving while the activity is only being recreated for a configuration change, such
		// as a rotation.
		if (!isChangingConfigurations()) saveKeyActions();
		
		if (dialog != null) dialog.cancel();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void applyNavigationBarColor(int color) {
		Window window = getWindow();
		if (window != null) {
			window.setNavigationBarColor(color);
		}
	}
	
	/**
	 * Writes to storage only when ActionStore reports unsaved changes, passing the app's external
	 * files directory and the default shared preferences.
	 */
	private void saveKeyActions() {
		if (ActionStore.isDirty()) {
			ActionStore.saveDefault(getExternalFilesDir(null), PreferenceManager.getDefaultSharedPreferences(this));
		}
	}
	
	private void showActionChooser(final char key) {
		Resources resources = getResources();
		final CharSequence[] actionChoices = { resources.getString(R.string.KeyCombination), resources.getString(R.string.Text), resources.getString(R.string.Reset) };
		// The theme argument depends on the SDK level and on KeyboardSettings.colorScheme.
		AlertDialog.Builder builder = 
			new AlertDialog.Builder(this, Build.VERSION.SDK_INT >= 17 && KeyboardSettings.colorScheme != 1 ? 2 : 3);
		
		builder.setTitle(getResources().getString(R.string.AssignKeyAction, Character.valueOf(key)));
		
		builder.setItems(actionChoices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chooser is closing. The next dialog, if any, registers itself in the field
				// again.
				KeyActionsActivity.this.dialog = null;
				
				switch (which) {
					case 0: // Key combination
						showKeyComboDialog(key);
						break;
					case 1: // Text
						showTextDialog(key);
						break;
					// Any choice other than 0 or 1 removes the assignment, and the list is redrawn
					// so the row shows as unassigned.
					default: // Reset
						ActionStore.remove(key);
						((BaseAdapter) keyListView.getAdapter()).notifyDataSetChanged();
						break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		this.dialog = dialog;
		// The window behind the dialog is not dimmed, so the list stays readable while the dialog
		// is open.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.show();
	}
	
	private void showTextDialog(final char key) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Text);
		View view = LayoutInflater.from(this).inflate(
				R.layout.inputmultiline, null);
		final EditText editText = (EditText) view
				.findViewById(R.id.inputMultilineEdit);
		// Input length is capped at the value of KeyboardSettings.screenHeight characters.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				KeyboardSettings.screenHeight) });
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Forces the soft keyboard up once the field gains focus, because the text has to
				// be typed in the dialog.
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
				}
			}
		});
		builder.setView(view);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				KeyActionsActivity.this.dialog = null;
				
				// Text is trimmed before it is compared and stored. ActionStore is written only
				// when there is no assignment yet or its text differs, so an unchanged entry does
				// not mark the store as changed. Blank input is stored as empty text, which a row
				// shows as an empty entry.
				String text = editText.getText().toString().trim();
				Suggestion sugg = ActionStore.get(key);
				if (sugg == null || !sugg.text.equals(text)) {
					ActionStore.putText(key, text);
					((BaseAdapter) keyListView.getAdapter()).notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				KeyActionsActivity.this.dialog = null;
			}
		});
		AlertDialog dialog = builder.create();
		this.dialog = dialog;
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.show();
	}
	
	private void showKeyComboDialog(final char key) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.keycombo, null);
		final Spinner keySelector = (Spinner) view
				.findViewById(R.id.keyActionKeySelector);
		final CheckBox shiftToggle = (CheckBox) view.findViewById(R.id.keyActionShiftToggle);
		final CheckBox ctrlToggle = (CheckBox) view.findViewById(R.id.keyActionCtrlToggle);
		final CheckBox altToggle = (CheckBox) view.findViewById(R.id.keyActionAltToggle);

		keySelector.setAdapter(new KeyCodeAdapter(this));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.KeyCombination);

		builder.setView(view);
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						KeyActionsActivity.this.dialog = null;
						
						// The spinner item is the raw key code from keyCodes. Example: Shift and
						// Alt checked gives flags 1 | 2 = 3.
						int selectedKeyCode = ((Integer) keySelector
								.getSelectedItem()).intValue();
						// Modifier flags: 1 = Shift, 4 = Ctrl, 2 = Alt
						int flags = shiftToggle.isChecked() ? 1 : 0;
						flags |= ctrlToggle.isChecked() ? 4 : 0;
						flags |= altToggle.isChecked() ? 2 : 0;
						
						Suggestion sugg = ActionStore.get(key);
						// An assignment is read as its key code in score and its modifiers in
						// kind. It is rewritten only if either one differs.
						if (sugg == null || sugg.score != selectedKeyCode || sugg.kind != flags) {
							ActionStore.putPair(key, selectedKeyCode, flags);
							((BaseAdapter) keyListView.getAdapter())
									.notifyDataSetChanged();
						}
					}
				});
		builder.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						KeyActionsActivity.this.dialog = null;
					}
				});

		AlertDialog dialog = builder.create();
		this.dialog = dialog;
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND); // disable background fading
		dialog.show();
	}

	// Build string representation of key combination from modifiers and key code
	public static CharSequence formatKeyCombination(int keyCode, int modifiers, StringBuilder fmt) {
		// The caller's builder is cleared and returned as the result, so reusing the same builder
		// overwrites the text of any earlier call.
		fmt.setLength(0);
		
		String key = null;
		
		// Key code 0 yields an empty string. Otherwise prefixes are added in the fixed order Fn,
		// Shift, Ctrl, Alt, for example modifiers 5 with KEYCODE_A gives Shift+Ctrl+A.
		if (keyCode != 0) {
			if ((modifiers & 8) != 0) { // Fn
				fmt.append("Fn+");
			}

			if ((modifiers & 1) != 0) { // Shift
				fmt.append("Shift+");
			}

			if ((modifiers & 4) != 0) { // Ctrl
				fmt.append("Ctrl+");
			}

			if ((modifiers & 2) != 0) { // Alt
				fmt.append("Alt+");
			}

			switch (keyCode) {
				case KeyEvent.KEYCODE_PAGE_UP:
					key = "Page Up";
					break;
				case KeyEvent.KEYCODE_PAGE_DOWN:
					key = "Page Down";
					break;
				case KeyEvent.KEYCODE_MOVE_HOME:
					key = "Home";
					break;
				case KeyEvent.KEYCODE_MOVE_END:
					key = "End";
					break;
					
				case KeyEvent.KEYCODE_DPAD_LEFT:
					key = "Left";
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					key = "Right";
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					key = "Up";
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					key = "Down";
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					key = "Center";
					break;
					
				case KeyEvent.KEYCODE_TAB:
					key = "Tab";
					break;
				case KeyEvent.KEYCODE_SPACE:
					key = "Space";
					break;
				case KeyEvent.KEYCODE_ENTER:
					key = "Enter";
					break;
					
				case KeyEvent.KEYCODE_DEL:
					key = "Del";
					break;
				case KeyEvent.KEYCODE_INSERT:
					key = "Insert";
					break;
				case KeyEvent.KEYCODE_ESCAPE:
					key = "Esc";
					break;
				case KeyEvent.KEYCODE_SYSRQ:
					key = "SysRq";
					break;
					
				case KeyEvent.KEYCODE_GRAVE:
					key = "`";
					break;
				case KeyEvent.KEYCODE_MINUS:
					key = "-";
					break;
				case KeyEvent.KEYCODE_EQUALS:
					key = "=";
					break;
				case KeyEvent.KEYCODE_LEFT_BRACKET:
					key = "[";
					break;
				case KeyEvent.KEYCODE_RIGHT_BRACKET:
					key = "]";
					break;
				case KeyEvent.KEYCODE_BACKSLASH:
					key = "\\";
					break;
				case KeyEvent.KEYCODE_SEMICOLON:
					key = ";";
					break;
				case KeyEvent.KEYCODE_APOSTROPHE:
					key = "'";
					break;
				case KeyEvent.KEYCODE_COMMA:
					key = ",";
					break;
				case KeyEvent.KEYCODE_PERIOD:
					key = ".";
					break;
				case KeyEvent.KEYCODE_SLASH:
					key = "/";
					break;
				case KeyEvent.KEYCODE_PLUS:
					key = "+";
					break;

				case KeyEvent.KEYCODE_F1:
					key = "F1";
					break;
				case KeyEvent.KEYCODE_F2:
					key = "F2";
					break;
				case KeyEvent.KEYCODE_F3:
					key = "F3";
					break;
				case KeyEvent.KEYCODE_F4:
					key = "F4";
					break;
				case KeyEvent.KEYCODE_F5:
					key = "F5";
					break;
				case KeyEvent.KEYCODE_F6:
					key = "F6";
					break;
				case KeyEvent.KEYCODE_F7:
					key = "F7";
					break;
				case KeyEvent.KEYCODE_F8:
					key = "F8";
					break;
				case KeyEvent.KEYCODE_F9:
					key = "F9";
					break;
				case KeyEvent.KEYCODE_F10:
					key = "F10";
					break;
				case KeyEvent.KEYCODE_F11:
					key = "F11";
					break;
				case KeyEvent.KEYCODE_F12:
					key = "F12";
					break;
					
				case KeyEvent.KEYCODE_NUMPAD_0:
					key = "NumPad 0";
					break;
				case KeyEvent.KEYCODE_NUMPAD_1:
					key = "NumPad 1";
					break;
				case KeyEvent.KEYCODE_NUMPAD_2:
					key = "NumPad 2";
					break;
				case KeyEvent.KEYCODE_NUMPAD_3:
					key = "NumPad 3";
					break;
				case KeyEvent.KEYCODE_NUMPAD_4:
					key = "NumPad 4";
					break;
				case KeyEvent.KEYCODE_NUMPAD_5:
					key = "NumPad 5";
					break;
				case KeyEvent.KEYCODE_NUMPAD_6:
					key = "NumPad 6";
					break;
				case KeyEvent.KEYCODE_NUMPAD_7:
					key = "NumPad 7";
					break;
				case KeyEvent.KEYCODE_NUMPAD_8:
					key = "NumPad 8";
					break;
				case KeyEvent.KEYCODE_NUMPAD_9:
					key = "NumPad 9";
					break;
				case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
					key = "NumPad /";
					break;
				case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
					key = "NumPad *";
					break;
				case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
					key = "NumPad -";
					break;
				case KeyEvent.KEYCODE_NUMPAD_ADD:
					key = "NumPad +";
					break;
				case KeyEvent.KEYCODE_NUMPAD_DOT:
					key = "NumPad .";
					break;
				case KeyEvent.KEYCODE_NUMPAD_COMMA:
					key = "NumPad ,";
					break;
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
					key = "NumPad Enter";
					break;
					
				case KeyEvent.KEYCODE_BREAK:
					key = "Break";
					break;
				case KeyEvent.KEYCODE_BUTTON_START:
					key = "Start";
					break;
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					key = "Select";
					break;
				case KeyEvent.KEYCODE_NUM_LOCK:
					key = "NumLock";
					break;
				case KeyEvent.KEYCODE_SCROLL_LOCK:	
					key = "Scroll Lock";
					break;
				case KeyEvent.KEYCODE_ENDCALL:
					key = "End Call";
					break;
			}
			
			// Codes not covered by the switch are labelled by their offset from KEYCODE_A or
			// KEYCODE_0, which relies on those codes being contiguous. Example: KEYCODE_C is
			// KEYCODE_A + 2 and gives 'C'. Any other code leaves only the modifier prefix.
			if (key != null) {
				fmt.append(key);
			} else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
				fmt.append((char) ('A' + keyCode - KeyEvent.KEYCODE_A));
			} else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				fmt.append((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
			}
		}
		
		return fmt;
	}

	/**
	 * One list row: a bold cell for the character and a wider cell for its assignment. The cell
	 * widths are fractions of the screen's short side.
	 */
	class KeyActionRow extends LinearLayout {
		
		/**
		 * Used as the builder's capacity and as the base for the ellipsis limits in bind.
		 */
		static final int MAX_CHARS = 46;
		
		private StringBuilder builder = new StringBuilder(KeyActionRow.MAX_CHARS);
		private TextView keyText;
		private TextView comboText;
		
		public KeyActionRow(Context context) {
			super(context);

			setOrientation(HORIZONTAL);

			// Example: a short side of 1080 gives a key cell of 216 and an assignment cell of 756,
			// before margins.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					KeyboardMetrics.screenShortSide / 5,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(8, 6, 2, 6);
			
			keyText = new TextView(context);
			keyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			keyText.setTypeface(null, Typeface.BOLD);
			
			addView(keyText, params);

			params = new LinearLayout.LayoutParams(
					KeyboardMetrics.screenShortSide * 7 / 10,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(2, 6, 6, 8);
			
			comboText = new TextView(context);
			comboText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			
			addView(comboText, params);
		}

		public void bind(char key, Suggestion sugg) {
			// The row's single builder is reused: first as a one-character string for the key,
			// then cleared for the assignment text.
			builder.setLength(1);
			builder.setCharAt(0, key);
			keyText.setText(builder);
			
			builder.setLength(0);
			
			CharSequence text = null;
			
			if (sugg != null) {
				// A nonzero score marks a key combination. Otherwise the text is shown, shortened
				// to 35 characters in portrait or 45 otherwise, with '|' passed as the last
				// argument.
				if (sugg.score != 0) {
					text = formatKeyCombination(sugg.score, sugg.kind, builder);
				} else { 
					if (sugg.text.length() != 0) {
						text = TextUtil.ellipsize(sugg.text, 
							builder, 
							KeyboardMetrics.portrait ? (MAX_CHARS - 11) : (MAX_CHARS - 1), 
							'|');
					} else {
						text = "";
					}
				}
			}
			// Without an assignment the cell is disabled and shows the unassigned text.
			if (sugg != null) {
				comboText.setEnabled(true);
				comboText.setText(text);
			} else {
				comboText.setEnabled(false);
				comboText.setText(R.string.UnassignedEntry);
			}
		}
	}

	class CharacterAdapter extends BaseAdapter {
		
		private Context context;

		public CharacterAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Cyrillic has no case of its own and falls to default: 32 characters.
			switch (selectedRange) {
				case noRange:
					return 0;
				case latinRange:
					return 26;
				case digitRange:
					return 10;
				default:
					return 32;
			}
		}

		@Override
		public Object getItem(int position) {
			// Each item is a character code: the 26 Latin capitals from 'A', the 10 digits from
			// '0', or the default 32 starting at U+0410 (Cyrillic capital A). Example: latinRange
			// with position 2 gives 'C'.
			switch (selectedRange) {
				case noRange:
					return Integer.valueOf(0);
				case latinRange:
					return Integer.valueOf('A' + position);
				case digitRange:
					return Integer.valueOf('0' + position);
				default:
					return Integer.valueOf('\u0410' + position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KeyActionRow row = null;
			// Only a KeyActionRow can be reused, and it is rebound with the current ActionStore
			// entry for its character.
			if (convertView instanceof KeyActionRow) {
				row = (KeyActionRow) convertView;
			} else {
				row = new KeyActionRow(context);
			}

			int character = ((Integer) getItem(position)).intValue();
			char key = (char) character;

			row.bind(key, ActionStore.get(key));

			return row;
		}
	}

	class KeyRangeAdapter extends BaseAdapter {

		private Context context;
		private int[] rangeLabels;
		private Typeface typeface;

		public KeyRangeAdapter(Context context) {
			this.context = context;

			typeface = RuContextKeyboard.getKeyGlyphTypeface(context);

			// Labels are indexed by the range constants so that the spinner positions match what
			// the selection listener writes.
			rangeLabels = new int[3];

			rangeLabels[cyrillicRange] = R.string.CyrillicKeys;
			rangeLabels[latinRange] = R.string.LatinKeys;
			rangeLabels[digitRange] = R.string.DigitKeys;
		}

		/**
		 * Reuses the view if it contains itemTextView and otherwise inflates the given layout. For
		 * the spinner header, the arrow cell is drawn in the key glyph typeface and shown
		 * disabled.
		 */
		private View createItemView(int position, View convertView,
				ViewGroup parent, int layoutResourceId) {
			TextView textView;
			if (convertView != null) {
				textView = (TextView) convertView
						.findViewById(R.id.itemTextView);
			} else {
				textView = null;
			}

			if (textView == null) {
				View view = LayoutInflater.from(context).inflate(
						layoutResourceId, null);
				textView = (TextView) view.findViewById(R.id.itemTextView);
				if (layoutResourceId == R.layout.spinnerheader) {
					TextView arrow = (TextView) view
							.findViewById(R.id.dropDownArrow);
					arrow.setTypeface(typeface);
					arrow.setText("Y");
					arrow.setEnabled(false);
				}
				convertView = view;
			}
			// The label is a string resource id, passed to setText as a resource.
			textView.setText(rangeLabels[position]);
			return convertView;
		}

		@Override
		public int getCount() {
			return rangeLabels.length;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return createItemView(position, convertView, parent,
					R.layout.listviewitem);
		}

		@Override
		public Object getItem(int position) {
			return rangeLabels[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createItemView(position, convertView, parent,
					R.layout.spinnerheader);
		}
	}

	class KeyCodeAdapter extends BaseAdapter {

		private Context context;
		private Typeface typeface;
		/**
		 * Shared by every label this adapter builds, since formatKeyCombination writes its result
		 * into it.
		 */
		private StringBuilder builder = new StringBuilder(32);

		public KeyCodeAdapter(Context context) {
			this.context = context;
			this.typeface = RuContextKeyboard.getKeyGlyphTypeface(context);
		}

		private View createItemView(int position, View convertView,
				ViewGroup parent, int layoutId) {
			TextView textView;
			if (convertView != null) {
				textView = (TextView) convertView
						.findViewById(R.id.itemTextView);
			} else {
				textView = null;
			}

			if (textView == null) {
				View view = LayoutInflater.from(context).inflate(layoutId,
						null);
				textView = (TextView) view.findViewById(R.id.itemTextView);
				if (layoutId == R.layout.spinnerheader) {
					TextView arrow = (TextView) view
							.findViewById(R.id.dropDownArrow);
					arrow.setTypeface(typeface);
					arrow.setText("Y");
					arrow.setEnabled(false);
				}
				convertView = view;
			}
			// Labels show the bare key with no modifiers.
			textView.setText(formatKeyCombination(keyCodes[position], 0, builder));
			return convertView;
		}

		@Override
		public int getCount() {
			return keyCodes.length;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return createItemView(position, convertView, parent,
					R.layout.listviewitem);
		}

		@Override
		public Object getItem(int position) {
			// Returned boxed as an Integer, which the combination dialog's OK handler casts back.
			return keyCodes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The closed spinner uses the header layout with the arrow, while the drop-down rows
			// use the plain list item layout.
			return createItemView(position, convertView, parent, R.layout.spinnerheader);
		}
	}
}
