/*
 * Edits the static SubstTable through a spinner of keys and an editor for the selected key's
 * replacement. The adapter reads SubstTable directly, so every intern or removeAt must be followed
 * by notifyDataSetChanged. updateButtonStates runs before any spinner touch, button click, dialog
 * or pause, so the editor text is stored into the selected entry before the selection can move.
 * Each AlertDialog is also kept in the dialog field, and handlers clear that field when the dialog
 * closes.
 */
package com.evbevel.rck;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import unnamed.KeyboardSettings;
import unnamed.KeyboardMetrics;
import unnamed.KeyValue;
import unnamed.SubstTable;
import unnamed.TextUtil;
import unnamed.InputCharFilter;

/**
 * Edits the shared SubstTable. The spinner picks a key, and the editor below it holds that
 * key's replacement text. The add and remove buttons open dialogs. Any pending edit is written
 * back by updateButtonStates, and the list is saved on pause.
 */
public class AutoSubstitutionsActivity extends Activity {
	/**
	 * Its selected position is the index into SubstTable for every lookup in this activity.
	 */
	private Spinner keyStyleSelector;
	/**
	 * Holds the selected entry's replacement text, which is written back only when
	 * updateButtonStates runs.
	 */
	private EditText replaceTextEditor;
	private Button addButton;
	private Button removeButton;

	// We hold a reference to the current dialog to track its display
	// state and cancel it when pausing the activity.
	private AlertDialog dialog;

	/**
	 * Keeps no data of its own: count and entries come from SubstTable on each call, so positions
	 * shift as soon as the table changes.
	 */
	public class SubstitutionAdapter extends BaseAdapter {
		private Typeface symbolTypeface;
		private Context context;

		public SubstitutionAdapter(Context ctx) {
			context = ctx;
			symbolTypeface = RuContextKeyboard.getKeyGlyphTypeface(ctx);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled view is reused only if it contains itemTextView; otherwise a new header
			// is inflated.
			TextView itemText = (view == null) ? null : (TextView) view.findViewById(R.id.itemTextView);

			if (itemText == null) {
				// Create a view using the spinner header layout
				view = LayoutInflater.from(context).inflate(R.layout.spinnerheader, null);
				itemText = (TextView) view.findViewById(R.id.itemTextView);
				TextView arrow = (TextView) view.findViewById(R.id.dropDownArrow);
				// The arrow is drawn with the keyboard glyph typeface and left disabled.
				arrow.setTypeface(symbolTypeface);
				arrow.setText("Y");
				arrow.setEnabled(false);
			}

			// Bold is set on every call, so recycled views get it too.
			itemText.setTypeface(null, Typeface.BOLD);
			itemText.setText(SubstTable.getEntry(position).key);
			return view;
		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			// Only SubstitutionItemView instances are recycled; any other view is replaced by a
			// new row.
			SubstitutionItemView itemView = (view instanceof SubstitutionItemView) ? (SubstitutionItemView) view : new SubstitutionItemView(context);
			itemView.bind(SubstTable.getEntry(position));
			return itemView;
		}

		@Override
		public int getCount() {
			return SubstTable.count;
		}

		@Override
		public Object getItem(int position) {
			return SubstTable.getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift when an entry is removed.
			return position;
		}
	}

	/**
	 * One drop-down row: the key in a fixed-width column, the replacement filling the rest.
	 */
	class SubstitutionItemView extends LinearLayout {
		private TextView keyText;
		private TextView replacementText;
		/**
		 * One builder per row is reused by every bind for the shortened text.
		 */
		private StringBuilder pendingText = new StringBuilder(38);

		public SubstitutionItemView(Context ctx) {
			super(ctx);
			setOrientation(HORIZONTAL);

			// The key column is a fifth of screenShortSide, e.g. 1080 gives 216 pixels.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(KeyboardMetrics.screenShortSide / 5, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(8, 6, 2, 6);

			keyText = new TextView(ctx);
			keyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			keyText.setTypeface(null, Typeface.BOLD);
			addView(keyText, lp);

			// lp is replaced, so the replacement column gets its own params and takes the
			// remaining width.
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(2, 6, 6, 8);

			replacementText = new TextView(ctx);
			replacementText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			addView(replacementText, lp);
		}

		/**
		 * A null entry blanks both columns so a recycled row shows no stale text.
		 */
		public void bind(KeyValue substitution) {
			if (substitution != null) {
				keyText.setText(substitution.key);

				if (substitution.value.length() == 0) {
					replacementText.setText(R.string.UnassignedEntry);
				} else {
					// Long values are shortened by TextUtil.ellipsize to 35 characters in portrait
					// or 37 otherwise.
					replacementText.setText(TextUtil.ellipsize(substitution.value, pendingText, KeyboardMetrics.portrait ? 35 : 37, '|'));
				}
			} else {
				keyText.setText("");
				replacementText.setText("");
			}
		}
	}

	/**
	 * If the selected key is empty, remove is disabled; otherwise an enabled editor stores its
	 * trimmed text through setTarget, e.g. "  hi " becomes "hi"; only a disabled editor enables
	 * remove. getEntry must return an entry for the selected position.
	 */
	private void updateButtonStates() {
		KeyValue substitution = SubstTable.getEntry(keyStyleSelector.getSelectedItemPosition());

		if (substitution.key.isEmpty()) {
			removeButton.setEnabled(false);
		} else if (replaceTextEditor.isEnabled()) {
			SubstTable.setTarget(substitution, replaceTextEditor.getText().toString().trim());
		} else {
			removeButton.setEnabled(true);
		}
	}

	/**
	 * setNavigationBarColor exists only from API 21; onCreate checks the version first, and a null
	 * window is skipped.
	 */
	@TargetApi(21)
	private void setNavigationColor(int color) {
		Window window = getWindow();
		if (window != null) {
			window.setNavigationBarColor(color);
		}
	}

	/**
	 * The edit is committed first because a successful add moves the selection to the new entry.
	 */
	private void showAddDialog() {
		updateButtonStates();
		AlertDialog.Builder builder = new AlertDialog.Builder(AutoSubstitutionsActivity.this);
		builder.setMessage(R.string.AddSubstitution);
		LayoutInflater inflater = LayoutInflater.from(this);
		View inputBoxView = inflater.inflate(R.layout.inputlinens, null);
		final EditText editText = (EditText) inputBoxView.findViewById(R.id.singleLineNoSuggestionsEdit);
		// Keys pass InputCharFilter, then are capped at KeyboardSettings.maxKeyLength characters.
		editText.setFilters(new InputFilter[]{new InputCharFilter(false, false), new InputFilter.LengthFilter(KeyboardSettings.maxKeyLength)});
		builder.setView(inputBoxView);

		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the field records that no dialog is open, so onPause does not cancel a
				// closed one.
				AutoSubstitutionsActivity.this.dialog = null;
				// intern gives the entry's position; a negative result skips the refresh and
				// selection.
				int position = SubstTable.intern(editText.getText().toString());

				if (position >= 0) {
					((BaseAdapter) keyStyleSelector.getAdapter()).notifyDataSetChanged();
					keyStyleSelector.setSelection(position);
				}

				// A count of 1 covers the first entry added to an empty table, which onCreate left
				// disabled.
				if (SubstTable.count == 1) {
					keyStyleSelector.setEnabled(true);
					removeButton.setEnabled(true);
				}
			}
		});

		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AutoSubstitutionsActivity.this.dialog = null;
			}
		});

		// Kept in a final local for the Done handler and in the field for onPause.
		final AlertDialog dialog = builder.create();
		this.dialog = dialog;

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean processed = false;

				// Only Done is consumed; other actions return false and get default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Close the dialog the same way as if the user presses the OK button.
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					processed = true;
				}

				return processed;
			}
		});

		Window window = dialog.getWindow();

		// Dimming is cleared so the list behind stays fully visible.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.show();
	}

	private void showRemoveDialog() {
		updateButtonStates();
		// pos is captured now; the confirm handler removes this index even if the selection
		// changes later.
		final int pos = keyStyleSelector.getSelectedItemPosition();
		KeyValue substitution = SubstTable.getEntry(pos);

		// Entries with an empty key get no dialog.
		if (!substitution.key.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AutoSubstitutionsActivity.this);
			builder.setMessage(getResources().getString(R.string.ConfirmRemoveSubstitution, substitution.key));

			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AutoSubstitutionsActivity.this.dialog = null;

					// Remove the item and refresh the spinner view
					SubstTable.removeAt(pos);
					((BaseAdapter) keyStyleSelector.getAdapter()).notifyDataSetChanged();

					// If the last entry was removed, select the new last entry.
					if (pos == SubstTable.count) {
						// E.g. with 3 entries and index 2 removed, count becomes 2 and selection
						// moves to index 1; otherwise the same index now holds the next entry.
						keyStyleSelector.setSelection(pos - 1);
					}
					// The editor is reloaded directly, since keeping the same index need not
					// trigger onItemSelected.
					replaceTextEditor.setText(SubstTable.getEntry(keyStyleSelector.getSelectedItemPosition()).value);

				}
			});

			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AutoSubstitutionsActivity.this.dialog = null;
				}
			});

			AlertDialog dialog = builder.create();
			this.dialog = dialog;

			Window window = dialog.getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// Pinned top center, three fifths of the screen width wide.
			attributes.width = KeyboardMetrics.screenWidth * 3 / 5;

			// screen height minus the area reserved at the bottom of the screen.
			int availableHeight = KeyboardMetrics.screenHeight - KeyboardMetrics.topInset - KeyboardMetrics.rowHeight * KeyboardMetrics.layoutMode - KeyboardMetrics.sidePadding;

			// center the dialog vertically in the available height, at least 32 pixels from the top.
			attributes.height = KeyboardMetrics.screenShortSide * 2 / 5;
			// E.g. available height 1200 and dialog height 432 gives y = 384; a dialog taller than
			// the available height is clamped to y = 32.
			attributes.y = Math.max((availableHeight - attributes.height) / 2, 32);
			window.setAttributes(attributes);

			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.show();
		}
	}

	/**
	 * Writes only when SubstTable reports changes, into the app's external files directory.
	 */
	private void saveSubstitutions() {
		if (SubstTable.isDirty()) {
			SubstTable.saveToFile(getExternalFilesDir(null), PreferenceManager.getDefaultSharedPreferences(this));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= 14) {
			// The theme must be set before setContentView so inflation uses it.
			setTheme(RuContextKeyboard.themeResourceId(true));
		}

		// set the color of the navigation bar if requested.
		if (KeyboardSettings.navigationBarColor != 0 && Build.VERSION.SDK_INT >= 21) {
			setNavigationColor(KeyboardSettings.navigationBarColor);
		}

		setContentView(R.layout.autosubstitutions);

		// Reserves the same area that showRemoveDialog subtracts from the screen height, plus 4:
		// topInset 10, rowHeight 100, layoutMode 4 and sidePadding 6 give 420 pixels.
		int bottomSpacing = 4 + KeyboardMetrics.topInset + KeyboardMetrics.rowHeight * KeyboardMetrics.layoutMode + KeyboardMetrics.sidePadding;

		keyStyleSelector = (Spinner) findViewById(R.id.keyStyleSelector);
		replaceTextEditor = (EditText) findViewById(R.id.replaceTextEditor);
		addButton = (Button) findViewById(R.id.addAutoSubstKeyStyleButton);
		removeButton = (Button) findViewById(R.id.removeAutoSubstEntryButton);

		keyStyleSelector.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Commits the edit on touch down, before the popup can change the selection;
				// returning false lets the spinner handle the touch.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					updateButtonStates();
				}

				return false;
			}
		});

		// Replacement text is capped at KeyboardSettings.replacementMaxLength characters.
		replaceTextEditor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(KeyboardSettings.replacementMaxLength)});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateButtonStates();
				showAddDialog();
			}
		});

		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateButtonStates();
				showRemoveDialog();
			}
		});

		keyStyleSelector.setAdapter(new SubstitutionAdapter(this));

		keyStyleSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Loads the new entry's value and drops focus from the editor.
				KeyValue substitution = SubstTable.getEntry(position);
				replaceTextEditor.setText(substitution.value);
				replaceTextEditor.clearFocus();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With no selection the editor is blanked and removal disabled.
				replaceTextEditor.setText("");
				removeButton.setEnabled(false);
			}
		});

		// An empty table starts with the spinner and remove disabled; the first add re-enables
		// them.
		if (SubstTable.count == 0) {
			keyStyleSelector.setEnabled(false);
			removeButton.setEnabled(false);
		}

		((TextView) findViewById(R.id.autoSubstBottomSpacing)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottomSpacing));

		// Show IME whenever the editor gets focus and move focus to the editor.
		replaceTextEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Only gaining focus toggles the soft keyboard; losing focus leaves it alone.
				if (hasFocus) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(2, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});

		// Gaining focus here fires the focus listener, so the keyboard appears when the screen
		// opens.
		replaceTextEditor.requestFocus();
	}

	@Override
	public void onPause() {
		// Commit the edit first so it counts toward the dirty check in saveSubstitutions, and so a
		// recreated screen reloads it.
		updateButtonStates();
		// Skip saving when the activity is only being recreated for a configuration change.
		if (!isChangingConfigurations()) {
			saveSubstitutions();
		}

		if (dialog != null) {
			// Cancelling keeps an open dialog from outliving the paused activity.
			dialog.cancel();
		}

		super.onPause();
	}
}
