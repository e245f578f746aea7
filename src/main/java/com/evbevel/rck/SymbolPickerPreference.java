/*
 * Lets the user pick one character from a grid of key glyphs in a dialog and stores it as a hex
 * string. The constructor chooses the symbol or special-key set from KeyboardSettings, may append
 * one extra character and loads the glyph typeface. onSetInitialValue and onBindView read
 * selectedChar back through parseHexChar. In the dialog, grid clicks change selectedChar directly
 * and show its action name; OK stores it if the change listener accepts it, while Cancel or a
 * refusal restores the character held when the dialog opened.
 */
package com.evbevel.rck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.KeyboardSettings;
import unnamed.CharGridView;

public class SymbolPickerPreference extends DialogPreference
{
  /**
   * The chosen character; 0 means none.
   */
  private char selectedChar;
  private Resources resources;
  private String defaultValue;
  private Typeface typeface;
  private char[] symbols;


  //=========================================================================
  public SymbolPickerPreference (Context context)
  {
    this(context, null);
  } // SymbolPickerPreference


  //=========================================================================
  public SymbolPickerPreference (Context context, AttributeSet attrs)
  {
    super(context, attrs);

    resources = context.getResources();

    String specialKeysOnlyString = attrs != null ? attrs.getAttributeValue(null, "specialKeysOnly") : null;

    defaultValue = attrs != null ? attrs.getAttributeValue(null, "defaultValue") : null;

    if (defaultValue == null)
      defaultValue = "";

    // specialKeysOnly="true" selects the special-key set; any other value, or none, selects the
    // symbol set.
    symbols = (specialKeysOnlyString == null || !specialKeysOnlyString.equals("true")) ? KeyboardSettings.symbolChars : KeyboardSettings.specialKeyChars;
    typeface = RuContextKeyboard.getKeyGlyphTypeface(context);

    char ch = RuContextKeyboardPreferences.parseHexChar(attrs != null ? attrs.getAttributeValue(null, "additionalChar") : null);

    // The extra character becomes the last grid entry; a new array is built, so the shared
    // KeyboardSettings array stays unchanged.
    if (ch != 0)
    {
      char[] symbols_1 = new char[symbols.length + 1];

      for (int i = 0; i < symbols.length; ++i)
        symbols_1[i] = symbols[i];

      symbols_1[symbols.length] = ch;
      symbols = symbols_1;
    }
  } // SymbolPickerPreference


  //=========================================================================
  private String loadPersistedString (Object defaultValue)
  {
    // Gives the stored string when persisting and the key exists, otherwise the default as text,
    // or "" when the default is null.
    return (shouldPersist() && getSharedPreferences().contains(getKey())) ?
      getPersistedString(defaultValue != null ? defaultValue.toString() : "") : defaultValue != null ? defaultValue.toString() : "";
  } // loadPersistedString


  //=========================================================================
  @Override
  public CharSequence getSummary()
  {
    // A character with no name resource (0) shows the unassigned label.
    int actionSlot = KeyboardSettings.keyNameResource(selectedChar);

    return resources.getString(actionSlot == 0 ? R.string.UnassignedLabel : actionSlot);
  } // getSummary


  //=========================================================================
  @Override
  protected void onBindView (View view)
  {
    // The fallback is the current character as four-digit hex, so 'A' gives "0041" and, with
    // nothing stored, the character is read back from it.
    String s = loadPersistedString(String.format("%04x", (int)selectedChar));
    selectedChar = RuContextKeyboardPreferences.parseHexChar(s);
    super.onBindView(view);
  } // onBindView


  //=========================================================================
  @Override
  protected Object onGetDefaultValue (TypedArray ta, int index)
  {
    return ta.peekValue(index) != null ? ta.getString(index) : "";
  } // onGetDefaultValue


  //=========================================================================
  @Override
  protected void onPrepareDialogBuilder (AlertDialog.Builder builder)
  {
    Context context = this.getContext();
    // Kept so that Cancel or a refused change can restore it, since grid clicks overwrite
    // selectedChar directly.
    char originalSelectedChar = selectedChar;
    View view = LayoutInflater.from(getContext()).inflate(R.layout.symbolpicker, null);
    final TextView actionNameTextView = (TextView)view.findViewById(R.id.actionNameTextView);
    ScrollView symbolsGridScrollView = (ScrollView)view.findViewById(R.id.symbolsGridScrollView);
    CharGridView charGridView = new CharGridView(context, symbols, typeface, false);

    symbolsGridScrollView.addView(charGridView);
    // Dark text for theme 1, light text otherwise
    actionNameTextView.setTextColor(KeyboardSettings.colorScheme == 1 ? -14145496 : -1250068);
    // Character 0 shows the unassigned label, while a character with no name resource shows blank
    // text.
    int actionSlot = selectedChar == 0 ? R.string.UnassignedLabel : KeyboardSettings.keyNameResource(selectedChar);
    actionNameTextView.setText(actionSlot == 0 ? "" : resources.getString(actionSlot));

    charGridView.setOnTableItemClickListener(new CharGridView.OnTableItemClickListener()
    {
      @Override
      public void onItemClick (int index)
      {
        // A negative index from the grid means nothing is selected, which becomes character 0.
        char ch = index >= 0 ? symbols[index] : 0;

        if (ch != selectedChar)
        {
          selectedChar = ch;
          int actionSlot = selectedChar == 0 ? R.string.UnassignedLabel : KeyboardSettings.keyNameResource(selectedChar);
          actionNameTextView.setText(actionSlot == 0 ? "" : resources.getString(actionSlot));
        }
      }
    });

    // A current character missing from this grid is cleared, and the grid selection is set to
    // index 0.
    if (charGridView.indexOfChar(selectedChar) < 0)
    {
      selectedChar = 0;
      charGridView.setSelectedIndex(0);
    }

    builder.setView(view).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick (DialogInterface dialog, int which)
      {
        boolean selectionChanged = selectedChar != originalSelectedChar;

        if (selectionChanged)
        {
          // Stored as unpadded lowercase hex, so 'A' becomes "41", whereas the fallback in
          // onBindView pads to four digits.
          String value = String.format("%x", (int)selectedChar);
          // If the listener refuses, the selection rolls back and is not stored, and the summary
          // is refreshed either way.
          if (callChangeListener(value))
            persistString(value);
          else
            selectedChar = originalSelectedChar;
          setSummary(getSummary());
        }

        getDialog().dismiss();
      }
    }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick (DialogInterface dialog, int which)
      {
        // Undoes any grid clicks made while the dialog was open.
        selectedChar = originalSelectedChar;
      }
    });
  } // onPrepareDialogBuilder


  //=========================================================================
  @Override
  protected void onSetInitialValue (boolean restorePersistedValue, Object defaultValue)
  {
    // When not restoring, the default from onGetDefaultValue is used, which is "" when the
    // attribute is absent.
    String s = restorePersistedValue ? loadPersistedString(defaultValue) : defaultValue.toString();
    selectedChar = RuContextKeyboardPreferences.parseHexChar(s);
  } // onSetInitialValue


  //=========================================================================
  @Override
  protected void showDialog (Bundle state)
  {
    super.showDialog(state);
    // Keeps the soft keyboard hidden when the dialog opens.
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  } // showDialog


} // SymbolPickerPreference
