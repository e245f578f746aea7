/*
 * Loads stored keyboard settings into static state and hosts the settings screen that edits them.
 * The static loadPreferences turns stored strings and booleans into fields of KeyboardSettings,
 * SymbolDecoder.dictReader and related static state; it is called from the activity's onPause,
 * from the fragment's build step and from the fragment's message handler. The activity only hosts
 * SettingsFragment, which inflates R.xml.preferences, wires change listeners and dialogs for
 * layouts, export, import, profiles and the license code, and pushes each change back into the
 * running keyboard. Change listeners return true so the new value is stored, and post message 225
 * or 215 to FragmentHandler with a 1 ms delay, so the handler's loadPreferences reads the value
 * already saved. The static flags keyboardReloadNeeded and layoutReloadNeeded carry a pending
 * suggestion-ordering switch from the fragment's dialog to onPause, and onResume clears them.
 */
package com.evbevel.rck;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import unnamed.ConfigTransfer;
import unnamed.ActionStore;
import unnamed.EmojiData;
import unnamed.ExpansionFiles;
import unnamed.InputCharFilter;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardSettings;
import unnamed.KeyboardView;
import unnamed.SkinPainter;
import unnamed.StringCodec;
import unnamed.SubstTable;
import unnamed.SymbolDecoder;
import unnamed.TokenListAdapter;
import unnamed.TokenTable;
import unnamed.TypefaceRegistry;
import unnamed.WordDictionary;

public class RuContextKeyboardPreferences extends PreferenceActivity {

	/**
	 * Key=default pairs that clipboard export passes as its extras. Before export, each pair's
	 * value is replaced by the stored one when that key exists: a stored SwipeOnSpace of 0 yields
	 * "SwipeOnSpace=0", while an unset key keeps the text after '='. The click handler works on a
	 * clone, so these defaults stay fixed.
	 */
	public static final String[] exportExtras = { "SwipeOnSpace=1", "UseVariableSuggestionsBackground=" };

	/**
	 * Text of R.string.Default, filled in by the activity's onCreate; it stays null until that has
	 * run once.
	 */
	public static String defaultLabel;
	/**
	 * Set true in onResume and false in onPause of this activity.
	 */
	public static boolean resumed;
	/**
	 * Reset to false on every onResume and onPause of this activity.
	 */
	public static boolean suppressReload;
	/**
	 * Set to false at the start of the font step in loadPreferences, before TypefaceRegistry is
	 * asked for fonts.
	 */
	public static boolean fontsLoaded;

	/**
	 * Pending suggestion-ordering work, decided by showOrderingDialog and carried out in onPause.
	 * keyboardReloadNeeded clears and invalidates TokenTable, and layoutReloadNeeded loads it.
	 * Being static, both survive fragment rebuilds; onResume resets them, so only switches made
	 * during one visit to the screen count.
	 */
	private static boolean keyboardReloadNeeded, layoutReloadNeeded;

	/**
	 * Most recent key style other than 8. Both loadPreferences and buildPreferences skip the
	 * update for style 8, so after a switch to style 8 this still holds the style used before it.
	 */
	public static int lastKeyStyle;

	/**
	 * Reads a hexadecimal key code. Null, empty, unparseable or out-of-range text gives 0, which
	 * the space-key code below treats as an empty slot. Accepted values run from 0 to 0xFFFE:
	 * "FFEE" gives 0xFFEE, while "FFFF" and "10000" both give 0.
	 */
	public static char parseHexChar(String s) {
		if (s == null || s.isEmpty())
			return 0;
		try {
			int c = Integer.parseInt(s, 16);
			return c >= 0 && c < 0xffff ? (char) c : 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	// Преобразование уровня фильтрации слов в маску фильтра

	private static int toFilterLevel(int level) {
		// Levels 0, 1 and 2 map to 0x00, 0x40 and 0x80. Every other value, including 3 or a
		// negative level, falls through to 0xC0, so only bits 6 and 7 can ever be set in the
		// result.
		switch (level) {
		case 0: return 0x00;
		case 1:	return 0x40;
		case 2:	return 0x80;
		}		
		return 0xc0;
	}

	// Изменение яркости цвета (bright>0 - увеличение, <0 - уменьшение); альфа-канал всегда 0xff
	
	private static int blendColor(int color, int bright) {
		// Splits the color into 8-bit red, green and blue and ignores the input alpha. Example:
		// 0xFFD2D2D2 with bright 0x18 gives 210+24=234 per channel, i.e. 0xFFEAEAEA; 0xFF202020
		// with -0x10 gives 0xFF101010.
		int red = (color >>> 16)&0xff;
		int green = (color >>> 8)&0xff;		
		int blue = color&0xff;
		// Each channel is clamped instead of wrapping: 0xF8 plus 0x18 would be 272 and is held at
		// 255, and a result below zero is held at 0. A bright of 0 takes the else branch and
		// leaves the channels unchanged.
		if (bright > 0) {
			red = Math.min(red+bright,255);
			green = Math.min(green+bright,255);
			blue = Math.min(blue+bright,255);
		} else {
			red = Math.max(red+bright,0);
			green = Math.max(green+bright,0);
			blue = Math.max(blue+bright,0);
		}
		return 0xff000000 | (red<<16) | (green<<8) | blue;
	}

	// Соответствие вариантов раскладок с раздельным управлением цифровым рядом
	
	public static int mapLayoutVariant(int code, boolean digitsRow) {
		// With digitsRow set, the base codes 1, 3, 6, 8 and 9 become their digit-row partners 2,
		// 4, 10, 12 and 11; without it, the partners map back. Codes outside a pair, or already on
		// the requested side, come back unchanged, so mapLayoutVariant(4, true) is 4 and
		// mapLayoutVariant(5, false) is 5. Callers compare both directions to learn whether a code
		// has a partner at all.
		if (digitsRow) {
			switch(code) {
			case 1: return 2;
			case 3: return 4;
			case 6: return 10;
			case 8: return 12;
			case 9: return 11;
			}
		} else {
			switch(code) {
			case 2: return 1;
			case 4: return 3;
			case 10: return 6;
			case 12: return 8;
			case 11: return 9;			
			}			
		}
		return code;
	}

	// Загрузка настроек из общих настроечных данных в структуру настроек клавиатуры
	
	public static void loadPreferences(SharedPreferences prefs, Context ctx, File filesDir, Resources resources, boolean digitsKeyLayout) {

		// Every numeric setting is stored as a string and read through Integer.parseInt. A
		// non-numeric stored value therefore throws NumberFormatException out of this method and
		// leaves every later field at its previous value. Each default string is used only when
		// the key has never been written.
		KeyboardSettings.colorScheme = Integer.parseInt(prefs.getString("KeyboardColorScheme", "1"));
		KeyboardSettings.keyStyle = Integer.parseInt(prefs.getString("KeyStyle", "4"));
		KeyboardSettings.glyphStyle = Integer.parseInt(prefs.getString("GlyphStyle", "0"));
		KeyboardSettings.suggestionLinesPortrait = Integer.parseInt(prefs.getString("NumberOfSuggestionLinesPortrait", "1"));
		KeyboardSettings.suggestionLinesLandscape = Integer.parseInt(prefs.getString("NumberOfSuggestionLinesLandscape", "1"));
		KeyboardSettings.keyboardSizePortrait = Integer.parseInt(prefs.getString("KeyboardSizePortrait", "36"));
		KeyboardSettings.keyboardSizeLandscape = Integer.parseInt(prefs.getString("KeyboardSizeLandscape", "42"));
		KeyboardSettings.marginsPortrait = Integer.parseInt(prefs.getString("KeyboardMarginsPortrait", "0"));
		KeyboardSettings.marginsLandscape = Integer.parseInt(prefs.getString("KeyboardMarginsLandscape", "0"));
		KeyboardSettings.bottomMarginPortrait = Integer.parseInt(prefs.getString("KeyboardBottomMarginPortrait", "0"));
		KeyboardSettings.bottomMarginLandscape = Integer.parseInt(prefs.getString("KeyboardBottomMarginLandscape", "0"));
		KeyboardSettings.offsetPortrait = Integer.parseInt(prefs.getString("KeyboardOffsetPortrait", "0"));
		KeyboardSettings.offsetLandscape = Integer.parseInt(prefs.getString("KeyboardOffsetLandscape", "0"));
		KeyboardSettings.spacingPortrait = Integer.parseInt(prefs.getString("KeySpacingPortrait", "100"));
		KeyboardSettings.spacingLandscape = Integer.parseInt(prefs.getString("KeySpacingLandscape", "100"));
		KeyboardSettings.keyLabelSize = Integer.parseInt(prefs.getString("KeyLabelSize", "76"));
		KeyboardSettings.keyCornerRadius = Integer.parseInt(prefs.getString("KeyCornerRadius", "-1"));
		KeyboardSettings.keyGradients = prefs.getBoolean("KeyGradients", true);
		// ColorPickerPreference.parseColor turns the stored color text into an int, and the empty
		// default is passed straight to it. For the continuous-input track color further down, a
		// result of 0 is treated as unset.
		KeyboardSettings.keyTextColor = ColorPickerPreference.parseColor(prefs.getString("KeyTextColor", ""));
		KeyboardSettings.keyGlyphColor = ColorPickerPreference.parseColor(prefs.getString("KeyGlyphColor", ""));
		KeyboardSettings.keyboardBackgroundColor = ColorPickerPreference.parseColor(prefs.getString("KeyboardBackgroundColor", ""));
		KeyboardSettings.keyTint = ColorPickerPreference.parseColor(prefs.getString("KeyTint", ""));
		KeyboardSettings.specialKeyTint = ColorPickerPreference.parseColor(prefs.getString("SpecialKeyTint", ""));
		KeyboardSettings.pressedKeyTint = ColorPickerPreference.parseColor(prefs.getString("PressedKeyTint", ""));		
		KeyboardSettings.pressedSpecialKeyTint = ColorPickerPreference.parseColor(prefs.getString("PressedSpecialKeyTint", ""));
		KeyboardSettings.spaceBarKeyTint = ColorPickerPreference.parseColor(prefs.getString("SpaceBarKeyTint", ""));
		KeyboardSettings.keyboardContrast = Integer.parseInt(prefs.getString("KeyboardContrast", "100"));
		KeyboardSettings.keyLabelsAlwaysUppercase = prefs.getBoolean("KeyLabelsAlwaysUppercase", false);
		KeyboardSettings.emojiSize = Integer.parseInt(prefs.getString("EmojiSize", "0"));

		// The image is stored as a name relative to filesDir and resolved to an absolute path
		// here. An empty name stays empty, so no file is implied.
		String backgroundImagePath = prefs.getString("KeyboardBackgroundImage", "");
		if (!backgroundImagePath.isEmpty()) 
			backgroundImagePath = new File(filesDir,backgroundImagePath).getAbsolutePath();

		int backgroundImageRendering = Integer.parseInt(prefs.getString("BackgroundImageRendering","1"));
		// The wallpaper is marked pending only when the resolved path or the rendering mode
		// differs from what KeyboardSettings already holds. The comparison must run before the two
		// fields are overwritten below.
		if (!KeyboardSettings.backgroundImagePath.equals(backgroundImagePath) ||
		    KeyboardSettings.backgroundImageRendering != backgroundImageRendering)
		    RuContextKeyboard.wallpaperPending = true;

		KeyboardSettings.backgroundImagePath = backgroundImagePath;

		KeyboardSettings.backgroundImageRendering = backgroundImageRendering;

		// Unlike the background image, the external key bitmap name is kept exactly as stored,
		// without being resolved against filesDir.
		KeyboardSettings.externalKeysBitmap = prefs.getString("ExternalKeysBitmap", "");
		KeyboardSettings.externalKeysBitmapCornerSize = Integer.parseInt(prefs.getString("ExternalKeysBitmapCornerSize", "30"));
		KeyboardSettings.keyTransparency = Integer.parseInt(prefs.getString("KeyTransparency", "50"));
		KeyboardSettings.cursorPadBackgroundColor = ColorPickerPreference.parseColor(prefs.getString("CursorPadBackgroundColor", ""));
		KeyboardSettings.cursorPadForegroundColor = ColorPickerPreference.parseColor(prefs.getString("CursorPadForegroundColor", ""));
		KeyboardSettings.punctuationPopupBackgroundColor = ColorPickerPreference.parseColor(prefs.getString("PunctuationPopupBackgroundColor", ""));
		KeyboardSettings.punctuationPopupHighlightColor = ColorPickerPreference.parseColor(prefs.getString("PunctuationPopupHighlightColor", ""));
		KeyboardSettings.punctuationPopupForegroundColor = ColorPickerPreference.parseColor(prefs.getString("PunctuationPopupForegroundColor", ""));
		KeyboardSettings.smallSymbolColor = ColorPickerPreference.parseColor(prefs.getString("SmallSymbolColor", ""));
		KeyboardSettings.lowHeightKeyTextColor = ColorPickerPreference.parseColor(prefs.getString("LowHeightKeyTextColor", ""));
		KeyboardSettings.clipboardBrowserBackgroundColor1 = ColorPickerPreference.parseColor(prefs.getString("ClipboardBrowserBackgroundColor1", ""));
		KeyboardSettings.clipboardBrowserBackgroundColor2 = ColorPickerPreference.parseColor(prefs.getString("ClipboardBrowserBackgroundColor2", ""));
		KeyboardSettings.clipboardBrowserBackgroundColor3 = ColorPickerPreference.parseColor(prefs.getString("ClipboardBrowserBackgroundColor3", ""));
		KeyboardSettings.clipboardBrowserTextColor = ColorPickerPreference.parseColor(prefs.getString("ClipboardBrowserTextColor", ""));
		KeyboardSettings.clipboardBrowserDividerColor = ColorPickerPreference.parseColor(prefs.getString("ClipboardBrowserDividerColor", ""));
		KeyboardSettings.keyMagnifierBackgroundColor = ColorPickerPreference.parseColor(prefs.getString("KeyMagnifierBackgroundColor", ""));
		KeyboardSettings.keyMagnifierTextColor = ColorPickerPreference.parseColor(prefs.getString("KeyMagnifierTextColor", ""));
		KeyboardSettings.keyMagnifierBorderColor = ColorPickerPreference.parseColor(prefs.getString("KeyMagnifierBorderColor", ""));
		KeyboardSettings.addToDictionary = Integer.parseInt(prefs.getString("AddToDictionary", "1"));
		KeyboardSettings.miniSymbolsOnKeys = Integer.parseInt(prefs.getString("MiniSymbolsOnKeys", "0"));
		KeyboardSettings.miniSymbolsPlacement = Integer.parseInt(prefs.getString("MiniSymbolsPlacement", "2"));

		// Glyph adjustment is forced off when mini symbols are disabled (value 0), whatever the
		// stored checkbox says.
		KeyboardSettings.adjustGlyphPositions = KeyboardSettings.miniSymbolsOnKeys == 0? false : prefs.getBoolean("AdjustGlyphPositions", false);

		KeyboardSettings.suggestionsRowHeight = Integer.parseInt(prefs.getString("SuggestionsRowHeight", "100"));

		// Read here but applied after the color scheme block, because turning markup off
		// overwrites the emphasis colors that block sets.
		boolean colorMarkup = prefs.getBoolean("SuggestionsColorMarkup", true);

		// The WordFilter level goes through toFilterLevel and is written to both chosen and
		// levelLimit; the default 1 sets both to 0x40. The two continuous-input filter levels
		// below use the same mapping.
		int level = Integer.parseInt(prefs.getString("WordFilter", "1"));
		SymbolDecoder.dictReader.chosen = toFilterLevel(level);
		SymbolDecoder.dictReader.levelLimit = SymbolDecoder.dictReader.chosen;

		level = Integer.parseInt(prefs.getString("CIIntermediateWordFilter", "1"));
		SymbolDecoder.dictReader.errors = toFilterLevel(level);

		level = Integer.parseInt(prefs.getString("CIFinalWordFilter", "1"));
		SymbolDecoder.dictReader.bufStart = toFilterLevel(level);

		KeyboardSettings.ciShowKeyPress = prefs.getBoolean("CIShowKeyPress",false);

		KeyboardSettings.smartSpace = prefs.getBoolean("SmartSpace", true);

		// Values 1 to 5 turn on suggestion insertion by space, with indexes 1, 0, 2, 3 and 4.
		// Value 0 turns it off and parks the index at Integer.MAX_VALUE. Any other stored number
		// matches no case and leaves both fields as they were.
		switch (Integer.parseInt(prefs.getString("SpaceInsertsSuggestion", "0"))) {
		case 0:
			KeyboardSettings.spaceInsertsSuggestionEnabled = false;
			KeyboardSettings.spaceSuggestionIndex = Integer.MAX_VALUE;
			break;
		case 1:
			KeyboardSettings.spaceInsertsSuggestionEnabled = true;
			KeyboardSettings.spaceSuggestionIndex = 1;
			break;
		case 2:
			KeyboardSettings.spaceInsertsSuggestionEnabled = true;
			KeyboardSettings.spaceSuggestionIndex = 0;
			break;
		case 3:
			KeyboardSettings.spaceInsertsSuggestionEnabled = true;
			KeyboardSettings.spaceSuggestionIndex = 2;
			break;
			
		case 4:
			KeyboardSettings.spaceInsertsSuggestionEnabled = true;
			KeyboardSettings.spaceSuggestionIndex = 3;
			break;
		case 5:
			KeyboardSettings.spaceInsertsSuggestionEnabled = true;
			KeyboardSettings.spaceSuggestionIndex = 4;
			break;
		}

		// Morphology filtering stays off unless KeyboardSettings.morphologyAvailable is already
		// true, so the stored checkbox alone cannot enable it.
		KeyboardSettings.morphologyFiltering = KeyboardSettings.morphologyAvailable && prefs.getBoolean("MorphologyFiltering", false);

		KeyboardSettings.autoFirstCapitalContext = Integer.parseInt(prefs.getString("AutoFirstCapitalContext", "2"));

		// The context choice stays a plain number in the low bits, and four checkboxes add bits 24
		// to 27. For example, "2" with the first and third boxes on gives 2 | 1<<24 | 1<<26 =
		// 0x05000002. The context value must stay below 1<<24, or the two parts overlap.
		int cursorPadFlags = Integer.parseInt(prefs.getString("ApplyCursorPadSwitchInContext", "2"));
		cursorPadFlags |= prefs.getBoolean("OpenCursorPadWhenStartingSelection", false) ? 1<<24 : 0;
		cursorPadFlags |= prefs.getBoolean("CloseCursorPadAfterTextInsertion", false) ? 1<<25 : 0;
		cursorPadFlags |= prefs.getBoolean("CloseCursorPadAfterTextCutting", false) ? 1<<26 : 0;
		cursorPadFlags |= prefs.getBoolean("CloseCursorPadAfterTextDeletion", false) ? 1<<27 : 0;

		KeyboardSettings.cursorPadSwitchFlags = cursorPadFlags;

		KeyboardSettings.otherImeName = prefs.getString("OtherImeName", "");

		KeyboardSettings.alwaysSuggestCurrentTypedWord = prefs.getBoolean("AlwaysSuggestCurrentTypedWord", false);
		KeyboardSettings.hardSpaceOnTheRight = prefs.getBoolean("HardSpaceOnTheRight", true);
		KeyboardSettings.clipboardHistorySize = Integer.parseInt(prefs.getString("ClipboardHistorySize", "16"));		
                
		// A change in scrollability marks the candidate metrics dirty. An unchanged value leaves
		// candidatesDirty as earlier code set it.
		boolean lastScrollableSuggestionsLine = KeyboardSettings.scrollableSuggestionsLine;
		KeyboardSettings.scrollableSuggestionsLine = prefs.getBoolean("ScrollableSuggestionsLine", false);
		if (KeyboardSettings.scrollableSuggestionsLine != lastScrollableSuggestionsLine) 
			KeyboardMetrics.candidatesDirty = true;

		// Mode 0 disables correction and mode 2 makes it aggressive; level 2 or higher is
		// advanced, and only level 3 is maximum. With the defaults, mode 1 and level 2, correction
		// is on, not aggressive, advanced and not maximum. Stemming follows the enabled flag and
		// takes its depth from the errors-per-word count.
		int spellingCorrectionMode = Integer.parseInt(prefs.getString("SpellingCorrectionMode", "1"));
		int spellingCorrectionLevel = Integer.parseInt(prefs.getString("SpellingCorrectionLevel", "2"));

		KeyboardSettings.spellingCorrectionEnabled = spellingCorrectionMode != 0;
		KeyboardSettings.spellingCorrectionAggressive = spellingCorrectionMode == 2;
		KeyboardSettings.spellingCorrectionAdvanced = spellingCorrectionLevel > 1;
		KeyboardSettings.spellingCorrectionMaximum = spellingCorrectionLevel == 3;
		KeyboardSettings.spellingErrorsPerWord = Integer.parseInt(prefs.getString("SpellingErrorsPerWord", "2"));
		KeyboardSettings.stemEnabled = KeyboardSettings.spellingCorrectionEnabled;
		KeyboardSettings.stemDepth = KeyboardSettings.spellingErrorsPerWord;

		// Bit 0 of the stored number sets autoCorrectionFlagA and bit 1 sets autoCorrectionFlagB.
		// The default 3 sets both; 2 sets only the second.
		int autoCorrections = Integer.parseInt(prefs.getString("AdditionalAutoCorrections", "3"));
		KeyboardSettings.autoCorrectionFlagA = (autoCorrections & 1) != 0;
		KeyboardSettings.autoCorrectionFlagB = (autoCorrections & 2) != 0;

		KeyboardSettings.doubleSpaceReplacementText = prefs.getString("DoubleSpaceReplacementText", "");
		// Parsed through parseHexChar, so unreadable text becomes 0 here instead of throwing,
		// unlike the swipe keys further down.
		KeyboardSettings.swipeOnSpaceAssignedKey = parseHexChar(prefs.getString("SwipeOnSpaceAssignedKey", "FFC0"));

		// Up to five space action keys are read; a code of 0 marks an empty slot, which is
		// skipped.
		char c0 = parseHexChar(prefs.getString("SpaceActionKey1", "FFEE"));
		char c1 = parseHexChar(prefs.getString("SpaceActionKey2", "FFEF"));
		char c2 = parseHexChar(prefs.getString("SpaceActionKey3", "FFE7"));
		char c3 = parseHexChar(prefs.getString("SpaceActionKey4", "FFE9"));
		char c4 = parseHexChar(prefs.getString("SpaceActionKey5", "FFEA"));
		char firstActionKey = 0;
		int count = 0;

		// Nonzero keys are appended in slot order as escaped text through
		// KeyboardView.appendEscapedChar. firstActionKey keeps the first nonzero key, and count
		// tallies them.
		StringBuilder sb = new StringBuilder(16);

		if (c0 != 0) {
			KeyboardView.appendEscapedChar(sb, c0, true);
			firstActionKey = c0;
			count++;
		}

		if (c1 != 0) {
			KeyboardView.appendEscapedChar(sb, c1, true);
			if (firstActionKey == 0)
				firstActionKey = c1;
			count++;
		}

		if (c2 != 0) {
			KeyboardView.appendEscapedChar(sb, c2, true);
			if (firstActionKey == 0)
				firstActionKey = c2;
			count++;
		}

		if (c3 != 0) {
			KeyboardView.appendEscapedChar(sb, c3, true);
			if (firstActionKey == 0)
				firstActionKey = c3;
			count++;
		}

		if (c4 != 0) {
			KeyboardView.appendEscapedChar(sb, c4, true);
			if (firstActionKey == 0)
				firstActionKey = c4;
			count++;
		}

		// With no keys, both outputs are cleared. With exactly one key, it goes to
		// spaceActionKeyPrimary and the list stays null. With two or more, the escaped list is
		// used and the primary is 0. All five default codes are nonzero, so by default the
		// five-key list applies.
		switch (count) {
		case 0:
			KeyboardSettings.spaceActionKeyPrimary = 0;
			KeyboardSettings.spaceActionKeys = null;
			break;
		case 1:
			KeyboardSettings.spaceActionKeyPrimary = firstActionKey;
			KeyboardSettings.spaceActionKeys = null;
			break;
		default:
			KeyboardSettings.spaceActionKeyPrimary = 0;
			KeyboardSettings.spaceActionKeys = sb.toString();
		}

		// fastTapLimit is always the threshold plus 20; the default 80 gives 100.
		KeyboardSettings.longTapDelay = Integer.parseInt(prefs.getString("LongTapDelay", "280"));
		KeyboardSettings.fastTapThreshold = Integer.parseInt(prefs.getString("FastTapThreshold", "80"));
		KeyboardSettings.fastTapLimit = KeyboardSettings.fastTapThreshold + 20;
		KeyboardSettings.doubleShiftDelay = Integer.parseInt(prefs.getString("DoubleShiftDelay", "250"));

		// Если не задана пользовательская цветовая схема подсказок, то
		// устанавливаются цвета, соответствующие фонам клавиатуры.

		int csign = Integer.parseInt(prefs.getString("SuggestionsColorScheme", "0"));

		// Schemes 0 to 7 use built-in palettes chosen by colorScheme: scheme 1 gets light
		// backgrounds with gray delimiters, and any other colorScheme gets dark backgrounds around
		// 0xFF202020. A value of 8 or more reads the user's colors instead. Inside a palette,
		// csign values outside 0 to 6, including negative ones, take the default case.
		if (csign<8) {
			switch (KeyboardSettings.colorScheme) {
			case 1:
				KeyboardSettings.suggestionsDelimiterColor = 0xffd2d2d2;
				KeyboardSettings.suggestionsDelimiterShadow = 0xfff8f8f8;
				KeyboardSettings.suggestionsBackgroundShade = 0xffe0e0e0;
				switch (csign) {
				case 0:
					KeyboardSettings.suggestionsTextColor = 0xff42489b;
					KeyboardSettings.suggestionsBackgroundColor = 0xfff1f1f7;
					KeyboardSettings.suggestionsEmphasize2Color = 0xff202020;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff3366ff;
					break;
				case 1:
					KeyboardSettings.suggestionsTextColor = 0xff7a8420;
					KeyboardSettings.suggestionsBackgroundColor = 0xfff7f7f1;
					KeyboardSettings.suggestionsEmphasize2Color = 0xff202020;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff397bf1;
					break;
				case 2:
					KeyboardSettings.suggestionsTextColor = 0xff2f712f;
					KeyboardSettings.suggestionsBackgroundColor = 0xfff1f7f1;
					KeyboardSettings.suggestionsEmphasize2Color = 0xff202020;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff3366ff;					
					break;
				case 3:
					KeyboardSettings.suggestionsTextColor = 0xff42489b;
					KeyboardSettings.suggestionsBackgroundColor = 0xfff4f4f7;
					KeyboardSettings.suggestionsEmphasize2Color = 0xff202020;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff3366ff;
					break;
				case 4:
					KeyboardSettings.suggestionsTextColor = 0xff188593;
					KeyboardSettings.suggestionsBackgroundColor = 0xfff1f4f7;
					KeyboardSettings.suggestionsEmphasize2Color = 0xff202020;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff008bdf;
					break;
				case 5:
					KeyboardSettings.suggestionsTextColor = 0xff534093;
					KeyboardSettings.suggestionsBackgroundColor = 0xfff1eff7;
					KeyboardSettings.suggestionsEmphasize2Color = 0xff202020;
					KeyboardSettings.suggestionsEmphasize1Color = 0xfffb07b3;
					break;
				case 6:
					KeyboardSettings.suggestionsTextColor = 0xff802515;
					KeyboardSettings.suggestionsBackgroundColor = 0xfff2f0f0;
					KeyboardSettings.suggestionsEmphasize2Color = 0xff202020;
					KeyboardSettings.suggestionsEmphasize1Color = 0xfff5d107;
					break;
				default:
					KeyboardSettings.suggestionsTextColor = 0xff3e3e3e;
					KeyboardSettings.suggestionsBackgroundColor = 0xffebe8e7;
					KeyboardSettings.suggestionsEmphasize2Color = 0xff202020;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff3366ff;
				}
				break;
			default:
				KeyboardSettings.suggestionsDelimiterColor = 0xff505050;
				KeyboardSettings.suggestionsDelimiterShadow = 0xff404040;
				KeyboardSettings.suggestionsBackgroundShade = 0xff404040;
				switch (csign) {
				case 0:
					KeyboardSettings.suggestionsTextColor = 0xfffaa10e;
					KeyboardSettings.suggestionsBackgroundColor = 0xff202020;
					KeyboardSettings.suggestionsEmphasize2Color = 0xfff0f0f0;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff5fdbe5;
					break;
				case 1:
					KeyboardSettings.suggestionsTextColor = 0xffacd32e;
					KeyboardSettings.suggestionsBackgroundColor = 0xff202020;
					KeyboardSettings.suggestionsEmphasize2Color = 0xfff0f0f0;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff61c4d9;
					break;
				case 2:
					KeyboardSettings.suggestionsTextColor = 0xff44d038;
					KeyboardSettings.suggestionsBackgroundColor = 0xff202020;
					KeyboardSettings.suggestionsEmphasize2Color = 0xfff0f0f0;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff57dbd8;
					break;
				case 3:
					KeyboardSettings.suggestionsTextColor = 0xff00bcff;
					KeyboardSettings.suggestionsBackgroundColor = 0xff202020;
					KeyboardSettings.suggestionsEmphasize2Color = 0xfff0f0f0;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff4df2c7;
					break;
				case 4:
					KeyboardSettings.suggestionsTextColor = 0xff33e6cf;
					KeyboardSettings.suggestionsBackgroundColor = 0xff202020;
					KeyboardSettings.suggestionsEmphasize2Color = 0xfff0f0f0;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff00d5ff;
					break;
				case 5:
					KeyboardSettings.suggestionsTextColor = 0xffe369d9;
					KeyboardSettings.suggestionsBackgroundColor = 0xff181818;
					KeyboardSettings.suggestionsEmphasize2Color = 0xfff67a97;
					KeyboardSettings.suggestionsEmphasize1Color = 0xfff8a4ff;
					break;
				case 6:
					KeyboardSettings.suggestionsTextColor = 0xffff3152;
					KeyboardSettings.suggestionsBackgroundColor = 0xff202020;
					KeyboardSettings.suggestionsEmphasize2Color = 0xfff0f0f0;
					KeyboardSettings.suggestionsEmphasize1Color = 0xffffe007;
					break;
				default:
					KeyboardSettings.suggestionsTextColor = 0xffcccccc;
					KeyboardSettings.suggestionsBackgroundColor = 0xff202020;
					KeyboardSettings.suggestionsEmphasize2Color = 0xfff0f0f0;
					KeyboardSettings.suggestionsEmphasize1Color = 0xff67cfe5;
				}
			}
		} else {

			// Пользовательские цвета подсказок; оттенки разделителя и фона зависят от яркости прежнего фона

			boolean grayBackground = SkinPainter.luma(KeyboardSettings.suggestionsBackgroundColor) >= 0x68;
			// grayBackground is measured from the background color before this line replaces it,
			// that is, from the color the previous load left behind. Moving the luma test below
			// this line would change which shade is chosen.
			KeyboardSettings.suggestionsBackgroundColor = ColorPickerPreference.parseColor(prefs.getString("SuggestionsBackgroundColor", "#F1F1F1"));

			KeyboardSettings.suggestionsEmphasize1Color= ColorPickerPreference.parseColor(prefs.getString("SuggestionsEmphasize1Color", "#3366FF"));
			KeyboardSettings.suggestionsEmphasize2Color= ColorPickerPreference.parseColor(prefs.getString("SuggestionsEmphasize2Color", "#202020"));
			KeyboardSettings.suggestionsTextColor = ColorPickerPreference.parseColor(prefs.getString("SuggestionsTextColor", "#42489B"));
			KeyboardSettings.suggestionsDelimiterColor= ColorPickerPreference.parseColor(prefs.getString("SuggestionsDelimiterColor", "#D2D2D2"));
			// Shadow and shade are derived, not stored. On a bright previous background (luma at
			// least 0x68), the delimiter shadow is lightened by 0x18 and the background shade
			// darkened by 0x10; on a dark one, the shadow is darkened and the shade lightened,
			// both by 0x10. Example: delimiter 0xFFD2D2D2 on a bright background gives shadow
			// 0xFFEAEAEA.
			KeyboardSettings.suggestionsDelimiterShadow= blendColor(KeyboardSettings.suggestionsDelimiterColor,grayBackground ? 0x18 : -0x10);
			KeyboardSettings.suggestionsBackgroundShade= blendColor(KeyboardSettings.suggestionsBackgroundColor,grayBackground ? -0x10 : 0x10);

		}

		// Insets are reset to 0 on every load, and both markup flags mirror the single
		// SuggestionsColorMarkup box.
		KeyboardSettings.suggestionsInsetX = 0;
		KeyboardSettings.suggestionsInsetY = 0;
		KeyboardSettings.colorMarkupPrimary = colorMarkup;
		KeyboardSettings.colorMarkupSecondary = colorMarkup;

		// With markup off, both emphasis colors collapse to the plain text color, so emphasized
		// suggestions look like the rest.
		if (!colorMarkup)
			KeyboardSettings.suggestionsEmphasize1Color= KeyboardSettings.suggestionsEmphasize2Color= KeyboardSettings.suggestionsTextColor;

		// Настройка параметров воспроизведения звуков

		int volumeFactor = Integer.parseInt(prefs.getString("VolumeFactor", "100"));

		KeyboardSettings.keyTapSound = Integer.parseInt(prefs.getString("KeyTapSound", "0"));
		KeyboardSettings.spaceTapSound = Integer.parseInt(prefs.getString("SpaceTapSound", "0"));
		KeyboardSettings.returnTapSound = Integer.parseInt(prefs.getString("ReturnTapSound", "0"));
		KeyboardSettings.backspaceTapSound = Integer.parseInt(prefs.getString("BackspaceTapSound", "0"));
		// Each volume is the per-sound percentage scaled by the global percentage. The product is
		// an int, and dividing by 10000f makes it a fraction: 100*35/10000f = 0.35 and
		// 50*35/10000f = 0.175.
		KeyboardSettings.keyTapSoundVolume = volumeFactor*Integer.parseInt(prefs.getString("KeyTapSoundVolume", "35"))/10000f;
		KeyboardSettings.spaceTapSoundVolume = volumeFactor*Integer.parseInt(prefs.getString("SpaceTapSoundVolume", "35"))/10000f;
		KeyboardSettings.returnTapSoundVolume = volumeFactor*Integer.parseInt(prefs.getString("ReturnTapSoundVolume", "35"))/10000f;
		KeyboardSettings.backspaceSoundVolume =  volumeFactor*Integer.parseInt(prefs.getString("BackspaceTapSoundVolume", "35"))/10000f;
		KeyboardSettings.suggestionTapSound = Integer.parseInt(prefs.getString("SuggestionTapSound", "0"));
		KeyboardSettings.suggestionTapSoundVolume = volumeFactor*Integer.parseInt(prefs.getString("SuggestionTapSoundVolume", "35"))/10000f;
		KeyboardSettings.suggestionsButtonSound = Integer.parseInt(prefs.getString("SuggestionsButtonSound", "0"));
		KeyboardSettings.suggestionsButtonSoundVolume = volumeFactor*Integer.parseInt(prefs.getString("SuggestionsButtonSoundVolume", "35"))/10000f;
		KeyboardSettings.autoCorrectionSound = Integer.parseInt(prefs.getString("AutoCorrectionSound", "0"));
		KeyboardSettings.autoCorrectionSoundVolume = volumeFactor*Integer.parseInt(prefs.getString("AutoCorrectionSoundVolume", "35"))/10000f;

		// A space, return or backspace sound of 0 inherits the general key sound, so only a
		// nonzero choice overrides it. This must run after keyTapSound has been read.
		if (KeyboardSettings.spaceTapSound == 0) KeyboardSettings.spaceTapSound = KeyboardSettings.keyTapSound;
		if (KeyboardSettings.returnTapSound == 0) KeyboardSettings.returnTapSound = KeyboardSettings.keyTapSound;
		if (KeyboardSettings.backspaceTapSound == 0) KeyboardSettings.backspaceTapSound = KeyboardSettings.keyTapSound;

		KeyboardSettings.vibrationMode = Integer.parseInt(prefs.getString("VibrationMode", "3"));
		KeyboardSettings.vibrationLength = Integer.parseInt(prefs.getString("VibrationLength", "18"));
		KeyboardSettings.vibrationAndSoundInvokeMethod = Integer.parseInt(prefs.getString("VibrationAndSoundInvokeMethod", "1"));		

		// Показ цифровых вариантов в подсказках
		
		SymbolDecoder.dictReader.ignoreClassFlags = prefs.getBoolean("ShowNumericalSuggestions", true);

		// Пометка пользовательских токенов в подсказках

		KeyboardSettings.userTokenCandidateMark = Integer.parseInt(prefs.getString("UserTokenCandidateMark", "0"));

		// Калькулятор

		KeyboardSettings.enableCalculator = prefs.getBoolean("EnableCalculator", false);

		// Параметры отображения строки подсказок. Режим фиксированного размещения.

		KeyboardSettings.fixedSuggestionsLayoutPortrait = prefs.getBoolean("FixedSuggestionsLayoutPortrait", true);
		KeyboardSettings.fixedSuggestionsLayoutLandscape = prefs.getBoolean("FixedSuggestionsLayoutLandscape", true);

		KeyboardSettings.nonFixedOrderingPortrait = Integer.parseInt(prefs.getString("NonFixedLayoutSuggestionsOrderingPortrait", "0"));
		KeyboardSettings.nonFixedOrderingLandscape = Integer.parseInt(prefs.getString("NonFixedLayoutSuggestionsOrderingLandscape", "0"));
		// Minimum text scale is stored as a percentage and kept as a fraction; "85" gives 0.85f.
		KeyboardSettings.nonFixedMinScalePortrait = Integer.parseInt(prefs.getString("NonFixedLayoutSuggestionsMinTextScaleXPortrait", "100"))/100f;
		KeyboardSettings.nonFixedMinScaleLandscape = Integer.parseInt(prefs.getString("NonFixedLayoutSuggestionsMinTextScaleXLandscape", "100"))/100f;

		int suggestionsOrder = Integer.parseInt(prefs.getString("SuggestionsOrder", "0"));

		// The token table is touched only when the ordering value changes. A nonzero order loads
		// it from filesDir, and a return to 0 invalidates it and releases it. An unchanged order
		// does no file work on repeated loads.
		if (KeyboardSettings.suggestionsOrder != suggestionsOrder) {
			KeyboardSettings.suggestionsOrder = suggestionsOrder;
			if (KeyboardSettings.suggestionsOrder != 0) 
				TokenTable.load(filesDir, prefs);
			else {
				TokenTable.invalidate(filesDir, prefs);
				TokenTable.release();
			}
		}

		// Размер текста для буфера обмена
		
		KeyboardSettings.textClipsFontSize = 18*Integer.parseInt(prefs.getString("TextClipsFontSize", "100"))/100;

		// Размер шрифта подсказок

		KeyboardSettings.suggestionsFontScale = 0.01f*Integer.parseInt(prefs.getString("SuggestionsFontSize", "100"));
		// The suggestion font scale is a percentage turned into a factor, and the pixel size
		// truncates 21 times that factor. For example, 120 gives 1.2 and 25.2, stored as 25.
		KeyboardSettings.suggestionsFontPx = (int)(21.0f*KeyboardSettings.suggestionsFontScale);

		// Доступные разделы управления из панели клавиатуры

		KeyboardSettings.keyboardSectionFlags = 0;
		// The emoticons bit 1 can only be set when emojiSupported is true. Bit 2 is the cursor pad
		// key and bit 4 the numeric keyboard key, so all three on gives 7.
		if (KeyboardSettings.emojiSupported) 
			KeyboardSettings.keyboardSectionFlags |= prefs.getBoolean("EmoticonsKey", true) ? 1 : 0;
		KeyboardSettings.keyboardSectionFlags |= prefs.getBoolean("CursorPadKey", true) ? 2 : 0;
		KeyboardSettings.keyboardSectionFlags |= prefs.getBoolean("NumericalKeyboardKey", false) ? 4 : 0;

		// Цвет навигационной панели
		
		KeyboardSettings.navigationBarColor = ColorPickerPreference.parseColor(prefs.getString("NavigationBarColor", ""));

		// Размер курсорной клавиатуры
		
		KeyboardSettings.cursorPadSizePortrait = Integer.parseInt(prefs.getString("CursorPadSizePortrait", "40"));
		KeyboardSettings.cursorPadSizeLandscape = Integer.parseInt(prefs.getString("CursorPadSizeLandscape", "30"));

		// Режим отображения лупы

		KeyboardSettings.keyMagnifier = prefs.getBoolean("KeyMagnifier", false);

		// Варианты раскладок для ориентации экрана; при их изменении раскладки обновляются

		int lastKeyboardVariantPortrait = KeyboardSettings.keyboardVariantPortrait;
		// The previous variants are kept so that KeyboardView.reloadLayouts runs only when either
		// orientation's mapped variant actually changes.
		int lastKeyboardVariantLandscape = KeyboardSettings.keyboardVariantLandscape;

		// The stored variant is the base code, and the separate digits-row box picks its partner
		// through mapLayoutVariant. For example, portrait "3" with DigitsRowPortrait on becomes 4.
		KeyboardSettings.keyboardVariantPortrait = mapLayoutVariant(Integer.parseInt(prefs.getString("KeyboardVariantPortrait", "3")),prefs.getBoolean("DigitsRowPortrait", false));
		KeyboardSettings.keyboardVariantLandscape = mapLayoutVariant(Integer.parseInt(prefs.getString("KeyboardVariantLandscape", "1")),prefs.getBoolean("DigitsRowLandscape", false));

		if (KeyboardSettings.keyboardVariantPortrait != lastKeyboardVariantPortrait || KeyboardSettings.keyboardVariantLandscape != lastKeyboardVariantLandscape) 
			KeyboardView.reloadLayouts();

		KeyboardSettings.keyboardBottomPaddingColor = ColorPickerPreference.parseColor(prefs.getString("KeyboardBottomPaddingColor", ""));

		// Раскладка по умолчанию

		switch (Integer.parseInt(prefs.getString("DefaultLayout", "0"))) {
		// Stored 0, 1 and 2 map to defaultLayout -1, 0 and 1; any other number leaves the previous
		// value.
		case 0:
			KeyboardSettings.defaultLayout = -1;
			break;
		case 1:
			KeyboardSettings.defaultLayout = 0;
			break;
		case 2:
			KeyboardSettings.defaultLayout = 1;
			break;
		}

		// Клавиши, назначенные жестам вверх и вниз

		KeyboardSettings.swipeUpLeftKey = (char)Integer.parseInt(prefs.getString("SwipeUpLeftAssignedKey","0"),16);
		// Swipe keys are parsed as hex and cast to char, so "FFC0" gives 0xFFC0 and the default
		// "0" means no key. Unlike parseHexChar, unreadable text throws here, and values above
		// 0xFFFF lose their upper bits in the cast.
		KeyboardSettings.swipeUpCenterKey = (char)Integer.parseInt(prefs.getString("SwipeUpCenterAssignedKey","0"),16);
		KeyboardSettings.swipeUpRightKey = (char)Integer.parseInt(prefs.getString("SwipeUpRightAssignedKey","0"),16);
		KeyboardSettings.swipeDownLeftKey = (char)Integer.parseInt(prefs.getString("SwipeDownLeftAssignedKey","0"),16);
		KeyboardSettings.swipeDownCenterKey = (char)Integer.parseInt(prefs.getString("SwipeDownCenterAssignedKey","0"),16);
		KeyboardSettings.swipeDownRightKey = (char)Integer.parseInt(prefs.getString("SwipeDownRightAssignedKey","0"),16);

		// Горизонтальные жесты

		KeyboardSettings.horizontalSwipe = Integer.parseInt(prefs.getString("HorizontalSwipe","1"));
		// Only the exact string "1" enables swiping from backspace.
		KeyboardSettings.swipeFromBackspaceKey = prefs.getString("SwipeFromBackspaceKey","0").equals("1");

		// Непрерывный ввод и, если он включен, отключение остальных жестов

		KeyboardSettings.continuousInput = prefs.getBoolean("ContinuousInput", false);
		// Gestures are on when continuous input is off and either some swipe key is nonzero or
		// horizontal swipe is not 0. OR-ing the six chars gives a nonzero result exactly when any
		// one of them is nonzero.
		KeyboardSettings.gesturesEnabled = !KeyboardSettings.continuousInput && ((KeyboardSettings.swipeUpLeftKey | KeyboardSettings.swipeUpCenterKey | KeyboardSettings.swipeUpRightKey | KeyboardSettings.swipeDownLeftKey
			| KeyboardSettings.swipeDownCenterKey | KeyboardSettings.swipeDownRightKey) != 0 || KeyboardSettings.horizontalSwipe != 0);

		// Цвет и размер трэйла в непрерывном вводе

                KeyboardSettings.continuousInputTrackStyle = Integer.parseInt(prefs.getString("ContinuousInputTrackStyle", "1"));

		KeyboardSettings.continuousInputTrackColor = ColorPickerPreference.parseColor(prefs.getString("ContinuousInputTrackColor", ""));

		// A parsed color of 0 counts as unset and is replaced by a fixed color that depends on
		// whether colorScheme is 1.
		if (KeyboardSettings.continuousInputTrackColor == 0) 
			KeyboardSettings.continuousInputTrackColor = KeyboardSettings.colorScheme == 1 ? 0xff0e7a7a : 0xff12a0a0;

                // Width is a percentage of 10 in integer arithmetic: 150 gives 15 and 125 gives
                // 12.
                KeyboardSettings.continuousInputTrackWidth = 10*Integer.parseInt(prefs.getString("ContinuousInputTrackWidth", "100"))/100;

		// Both sensitivities are stored in tenths; the defaults 25 and 18 become 2.5 and 1.8.
		KeyboardSettings.swipeSensitivityLength = Integer.parseInt(prefs.getString("SwipeSensitivityLength", "25"))/10.f;
		KeyboardSettings.caretMovementSensitivity = Integer.parseInt(prefs.getString("CaretMovementSensitivity", "18"))/10.f;
		KeyboardSettings.switchableDigitsRow = prefs.getBoolean("SwitchableDigitsRow", false);
		KeyboardSettings.showDiacriticsPopups = prefs.getBoolean("ShowDiacriticsPopups", false);
		KeyboardSettings.additionalCursorKeys = prefs.getBoolean("AdditionalCursorKeys", false);

		// Шрифты клавиш и подсказок

		fontsLoaded = false;
		// Fonts are loaded only when digitsKeyLayout is false. reloadAfterLayoutChange passes
		// true, so the handler's reloads skip loading and only look the two typefaces up from
		// TypefaceRegistry.
		String[] preferredFonts = { prefs.getString("KeyTextFont", ""), prefs.getString("SuggestionTextFont", "") };
		if (!digitsKeyLayout)
			TypefaceRegistry.loadFonts(filesDir, resources.getString(R.string.SystemFont), preferredFonts);

		KeyboardSettings.keyTextTypeface = TypefaceRegistry.getTypeface(preferredFonts[0]);
		KeyboardSettings.suggestionTypeface = TypefaceRegistry.getTypeface(preferredFonts[1]);

		// Клавиша ряда подсказок; при её смене ряд подсказок обновляется

		int rowKey = KeyboardSettings.suggestionsRowKey;

		// The previous row key is kept for comparison, so a new value marks candidates dirty; an
		// earlier dirty mark from this load is kept by the OR.
		KeyboardSettings.suggestionsRowKey = Integer.parseInt(prefs.getString("SuggestionsRowKey", "128"));
		KeyboardMetrics.candidatesDirty = KeyboardMetrics.candidatesDirty || KeyboardSettings.suggestionsRowKey != rowKey;

		// Параметры пользовательских раскладок

		KeyboardSettings.customLayouts[0] =  prefs.getString("CustomLayoutCyrillic", KeyboardSettings.defaultLayouts[0]);
		// Slots 1 and 2 both take the Latin layout. Slot 0 is Cyrillic, and slots 3 and 4 are the
		// symbol layouts; each falls back to the matching entry of defaultLayouts.
		KeyboardSettings.customLayouts[2] = KeyboardSettings.customLayouts[1] = prefs.getString("CustomLayoutLatin", KeyboardSettings.defaultLayouts[1]);
		KeyboardSettings.customLayouts[3] = prefs.getString("CustomLayoutSymbolsMain", KeyboardSettings.defaultLayouts[3]);
		KeyboardSettings.customLayouts[4] = prefs.getString("CustomLayoutSymbolsAdditional", KeyboardSettings.defaultLayouts[4]);

		String customNumericalLayout = prefs.getString("CustomLayoutNumerical", "");
																					  
		// A non-empty custom numeric layout fills slots 5 and 6 alike. Otherwise the built-in pair
		// is used, which differs only in the key before '.' on the last row: "#" in slot 5 and
		// "\\Y" in slot 6. onPause compares slot 6 with that same text to decide whether to store
		// an empty value.
		if (!customNumericalLayout.isEmpty()) 
			KeyboardSettings.customLayouts[6] = KeyboardSettings.customLayouts[5] = customNumericalLayout;
		else {
			KeyboardSettings.customLayouts[5] = "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g";
			KeyboardSettings.customLayouts[6] = "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g";
		}																						   

		// Задержки и смещения панелей

		KeyboardSettings.horizontalSwipeRetriggerDelay = Integer.parseInt(prefs.getString("HorizontalSwipeRetriggerDelay", "225"));
		KeyboardSettings.punctuationPanelOffset = Integer.parseInt(prefs.getString("PunctuationPanelOffset", "25"));
		KeyboardSettings.keyPanelOffset = Integer.parseInt(prefs.getString("KeyPanelOffset", "35"));
		// Any non-empty stored text turns this on; the empty default leaves it off.
		KeyboardSettings.variableSuggestionsBackground = !prefs.getString("UseVariableSuggestionsBackground", "").isEmpty();
		KeyboardSettings.backspaceMode = Integer.parseInt(prefs.getString("BackspaceMode", "1"));
		KeyboardSettings.wholeWordBackspaceRetriggerDelay = Integer.parseInt(prefs.getString("WholeWordBackspaceRetriggerDelay", "350"));
		// The general swipe retrigger delay always copies the horizontal one, since no key of its
		// own is read.
		KeyboardSettings.swipeRetriggerDelay = KeyboardSettings.horizontalSwipeRetriggerDelay;
		KeyboardSettings.sendUndoRedoAsShortcuts = prefs.getBoolean("SendUndoRedoAsShortcuts",false);

		// Style 8 is never remembered; buildPreferences applies the same rule.
		if (KeyboardSettings.keyStyle != 8)
			lastKeyStyle = KeyboardSettings.keyStyle; // Запоминание текущего стиля клавиш, кроме стиля 8
    }

	@Override
	public Intent getIntent() {
		// Each call builds a copy of the launch intent with EXTRA_SHOW_FRAGMENT naming
		// SettingsFragment and EXTRA_NO_HEADERS set. PreferenceActivity therefore opens that
		// fragment directly, without a header list.
		final Intent modIntent = new Intent(super.getIntent());
		modIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName());
		modIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		return modIntent;
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only SettingsFragment is accepted. PreferenceActivity consults this before creating a
		// fragment named in an intent, so any other name is refused.
		return SettingsFragment.class.getName().equals(fragmentName);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		Resources resources = getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The license check runs first, before the theme is chosen and before super.onCreate
		// creates the fragment that reads licenseState.
		RuContextKeyboard.verifyLicense(this, resources, prefs);

		defaultLabel = resources.getString(R.string.Default);

		boolean kindKeyboard = true;

		// Color scheme 1 selects the theme passed as true to themeResourceId, and a null prefs
		// keeps that default. setTheme has to precede super.onCreate so that views are inflated
		// with it.
		if (prefs != null)
			kindKeyboard = Integer.parseInt(prefs.getString("KeyboardColorScheme", "1")) == 1;

		setTheme(RuContextKeyboard.themeResourceId(kindKeyboard));

		super.onCreate(savedInstanceState);
		setTitle(R.string.SettingsTitle);
	}

	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Selects what showExportDialog's OK button does. Reset uses the same section checkboxes
		 * but clears the chosen sections instead of exporting them.
		 */
		enum ExportAction {

			ExportToClipboard,
			StoreProfile,
			Send,
			Reset
		};

		/**
		 * Receives the delayed reload messages posted by listeners and dialogs. Message 225
		 * reloads the whole keyboard, in cursor-pad mode when arg1 is 1; message 215 only re-reads
		 * settings and metrics. The fragment is held through a static WeakReference, so each new
		 * handler points it at the latest fragment.
		 */
		static class FragmentHandler extends Handler {

			static private WeakReference<SettingsFragment> fragment;

			FragmentHandler(SettingsFragment fragment) {
				FragmentHandler.fragment = new WeakReference<SettingsFragment>(fragment);
			}

			@Override
			public void handleMessage(Message msg) {
				SettingsFragment f = fragment.get();
				switch (msg.what) {
				case 225:
					f.reloadKeyboard(msg.arg1 == 1 ? KeyboardView.KeyboardMode.CursorPad : KeyboardView.KeyboardMode.Keyboard);
					break;
				case 215:
					f.reloadAfterLayoutChange();
					break;
				}
			}
		}

		/**
		 * Spinner adapter over layoutNames for the create-layout dialog. Each item is a string
		 * resource id, and positions line up with layoutVariantCodes.
		 */
		class LayoutAdapter extends BaseAdapter {

			private Typeface typeface;

			private Context context;
			private int[] layoutIds;

			public LayoutAdapter(Context context) {
				this.context = context;
				layoutIds = layoutNames;
				typeface = RuContextKeyboard.getKeyGlyphTypeface(context);
			}

			@Override
			public int getCount() {
				return layoutIds.length;
			}

			@Override
			public Object getItem(int position) {
				return layoutIds[position];
			}

			@Override
			public long getItemId(int position) {
				return (long) position;
			}

			/**
			 * The closed spinner shows the selection with the spinnerheader layout, in dark text,
			 * with no background change (backColor 0).
			 */
			private View createItemView(int position, View convertView, ViewGroup parent, int layoutId) {
				return fillItemView(position, convertView, parent, layoutId, 0xff282828, 0);
			}

			private View fillItemView(int position, View convertView, ViewGroup parent, int layoutId, int textColor, int backColor) {

				// A recycled view is reused when it contains itemTextView; otherwise the given
				// item layout is inflated fresh.
				TextView itemText = convertView == null ? null : (TextView) convertView.findViewById(R.id.itemTextView);

				if (itemText == null) {
					convertView = LayoutInflater.from(context).inflate(layoutId, null);
					itemText = (TextView) convertView.findViewById(R.id.itemTextView);
					// Only the header layout has the drop-down arrow, drawn as a glyph from the
					// keyboard's glyph typeface and shown disabled.
					if (layoutId == R.layout.spinnerheader) {
						TextView dropDownArrow = (TextView) convertView.findViewById(R.id.dropDownArrow);
						dropDownArrow.setTypeface(typeface);
						dropDownArrow.setText("Y");
						dropDownArrow.setEnabled(false);
					}
				}

				itemText.setText(layoutIds[position]);
				itemText.setTextColor(textColor);
				// A backColor of 0 leaves the inflated background alone; drop-down rows pass
				// 0xFFF0F0F0.
				if (backColor != 0)
					itemText.setBackgroundColor(backColor);

				return convertView;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return fillItemView(position, convertView, parent, R.layout.listviewitem, 0xff353535, 0xfff0f0f0);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return createItemView(position, convertView, parent, R.layout.spinnerheader);
			}
		}

		/**
		 * The eight reference layouts in spinner order. The last, parametric entry is the only one
		 * that enables the row and column controls.
		 */
		static final int[] layoutNames = {
			R.string.ReferenceLayoutMini,
			R.string.ReferenceLayoutMedium,
			R.string.ReferenceLayoutMediumWithDigits,
			R.string.ReferenceLayoutAlternative,
			R.string.ReferenceLayoutAlternativeWithDigits,
			R.string.ReferenceLayoutClassic,
			R.string.ReferenceLayoutClassicWithDigits,
			R.string.ReferenceLayoutParametric
		};

		/**
		 * Parallel to layoutNames: spinner position i selects code i, so position 1 gives 3. The
		 * parametric last entry gives -1, which the OK handler treats as a request for a blank
		 * grid.
		 */
		static final int[] layoutVariantCodes = {
			5, 3, 4, 6, 10, 8, 12, -1
		};

		/**
		 * Set in onCreate: prefs holds the default shared preferences, context the host activity,
		 * and handler the FragmentHandler for delayed reloads.
		 */
		private SharedPreferences prefs;
		private Context context;
		private FragmentHandler handler;
		/**
		 * Cached reflective handle to Window.setNavigationBarColor, found in
		 * applyNavigationBarColor.
		 */
		private Method navColorMethod;

		Resources resources;
		/**
		 * App-specific external files directory, or null when it is unavailable or the lookup
		 * throws. Image and font settings are disabled in the null case.
		 */
		File filesDir;

		/**
		 * Maps each character one to one, so the output has the input's length. Digits and the
		 * letters A-F and a-f become fixed uppercase letters as the switch lists; for example,
		 * "3b" becomes "JT". Any other character is copied unchanged.
		 */
		private static String encodeDeviceId(String deviceId) { // Посимвольная замена идентификатора устройства для кода запроса
			int length = deviceId.length();
			StringBuilder sb = new StringBuilder(length);
			for (int i = 0; i < length; i++) {
				char c = deviceId.charAt(i);
				switch (c) {
				case '0': c = 'C'; break;
				case '1': c = 'L'; break;
				case '2': c = 'E'; break;
				case '3': c = 'J'; break;
				case '4': c = 'G'; break;
				case '5': c = 'D'; break;
				case '6': c = 'F'; break;
				case '7': c = 'N'; break;
				case '8': c = 'K'; break;
				case '9': c = 'R'; break;
				case 'A': c = 'W'; break;
				case 'B': c = 'X'; break;
				case 'C': c = 'M'; break;
				case 'D': c = 'P'; break;
				case 'E': c = 'H'; break;
				case 'F': c = 'V'; break;
				case 'a': c = 'B'; break;
				case 'b': c = 'T'; break;
				case 'c': c = 'S'; break;
				case 'd': c = 'Y'; break;
				case 'e': c = 'A'; break;
				case 'f': c = 'Z'; break;
				}
				sb.append(c);
			}
			return sb.toString();
		}

		/**
		 * The caller's builder is cleared and reused, so its earlier contents are lost. With ch
		 * '%', "50%" becomes "50%%", which keeps a literal percent sign when ListPreference
		 * formats its summary.
		 */
		private static String escapeChar(CharSequence chars, char ch, StringBuilder sb) {

			// Удвоение символа ch в строке для показа в сводках настроечных полей

			sb.setLength(0);
			int length = chars.length();
			for (int i = 0; i < length; i++) {
				char c = chars.charAt(i);
				sb.append(c);
				if (c == ch)
					sb.append(c);
			}
			return sb.toString();
		}

		/**
		 * Example: "[ AB-12 ]" gives "AB-12". Text shorter than three characters, or without both
		 * outer brackets, gives "", and so does "[ ]", because characters outside 33..126 are
		 * dropped.
		 */
		private static String parseBracketed(String s) {

			// Строка должна иметь вид [xxxx], где xxxx - проверочный код; непечатные символы и пробелы игнорируются
			
			int length = s.length();
			StringBuilder sb = new StringBuilder(length);

			if (length < 3 || s.charAt(0) != '[' || s.charAt(length - 1) != ']')
				return "";
			
			for (int i = 1; i < length - 1; i++) {
				char c = s.charAt(i);
				if (c < 33 || c > 126)
					continue;
				sb.append(c);
			}

			return sb.toString();
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private void applyNavigationBarColor() {
			// The method is looked up by reflection, and any failure is swallowed, so nothing
			// happens where it is absent. A color of 0 leaves the window's bar color untouched.
			try {
				navColorMethod = Window.class.getMethod("setNavigationBarColor", new Class[] { int.class });
				if (KeyboardSettings.navigationBarColor != 0)
					navColorMethod.invoke(getActivity().getWindow(), KeyboardSettings.navigationBarColor);
			} catch (Exception ex) { }
		}

		/**
		 * Zero new words gets its own message; otherwise the count is put into the format string.
		 */
		private void showImportResult(int newWords) {
			Activity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(newWords == 0 ? resources.getString(R.string.NoNewWordsForImport) : resources.getString(R.string.ImportedWordsFromClipboard, newWords));
			builder.setPositiveButton(R.string.OK, null);
			builder.show();
		}

		/**
		 * Both arguments are string resource ids: the message and the label of the single button,
		 * which only dismisses the dialog.
		 */
		private void showMessageDialog(int messageIndex, int faceIndex) {
			Activity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(messageIndex);
			builder.setPositiveButton(faceIndex, null);
			builder.show();
		}

		/**
		 * flags are the sections found in the pasted data: 1 appearance, 2 functions, 4 user
		 * dictionary, 8 substitutions, 0x10 key actions, 0x20 custom layouts, 0x80 emoji table,
		 * 0x100 tweaks. Each checkbox is shown and pre-checked only when its bit is present. The
		 * profile name field is hidden.
		 */
		private void showImportDialog(int flags, final CharSequence settings) {
			Activity activity = getActivity();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setTitle(R.string.ImportItemsSelection);
			View v = LayoutInflater.from(activity).inflate(R.layout.importexportlist, null);
			builder.setView(v);
			final CheckBox cbAppearance = (CheckBox) v.findViewById(R.id.cbAppearance);
			final CheckBox cbFunctions = (CheckBox) v.findViewById(R.id.cbFunctions);
			final CheckBox cbUserDictionary = (CheckBox) v.findViewById(R.id.cbUserDictionary);
			final CheckBox cbSubstitutions = (CheckBox) v.findViewById(R.id.cbSubstitutions);
			final CheckBox cbKeyActions = (CheckBox) v.findViewById(R.id.cbKeyActions);
			final CheckBox cbCustomLayouts = (CheckBox) v.findViewById(R.id.cbCustomLayouts);
			final CheckBox cbEmojiTable = (CheckBox) v.findViewById(R.id.cbEmojiTable);
			final CheckBox cbTweaks = (CheckBox) v.findViewById(R.id.cbTweaks);
			TextView pNameLabel = (TextView) v.findViewById(R.id.profileNameLabel);
			EditText pName = (EditText) v.findViewById(R.id.profileNameEdit);
			pNameLabel.setVisibility(View.GONE);
			pName.setVisibility(View.GONE);

			if ((flags & 1) == 0)
				cbAppearance.setVisibility(View.GONE);
			else
				cbAppearance.setChecked(true);
			if ((flags & 2) == 0)
				cbFunctions.setVisibility(View.GONE);
			else
				cbFunctions.setChecked(true);
			if ((flags & 8) == 0)
				cbSubstitutions.setVisibility(View.GONE);
			else
				cbSubstitutions.setChecked(true);
			if ((flags & 0x10) == 0)
				cbKeyActions.setVisibility(View.GONE);
			else
				cbKeyActions.setChecked(true);
			if ((flags & 0x20) == 0)
				cbCustomLayouts.setVisibility(View.GONE);
			else
				cbCustomLayouts.setChecked(true);

			if ((flags & 4) == 0)
				cbUserDictionary.setVisibility(View.GONE);
			else
				cbUserDictionary.setChecked(true);

			if ((flags & 0x80) == 0)
				cbEmojiTable.setVisibility(View.GONE);
			else
				cbEmojiTable.setChecked(true);

			if ((flags & 0x100) == 0)
				cbTweaks.setVisibility(View.GONE);
			else
				cbTweaks.setChecked(true);

			boolean okButtonAvailable = true;

			// Without emoji support, the emoji box is disabled. If emoji data is the only section
			// (flags exactly 0x80), no OK button is added, so the dialog can only be cancelled.
			if (!KeyboardSettings.emojiSupported) {
				cbEmojiTable.setEnabled(false);
				if (flags == 0x80)
					okButtonAvailable = false;
			}

			if (okButtonAvailable)
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Flags are rebuilt from the boxes at click time, so unchecking a box
						// drops that section, and the emoji bit also requires emojiSupported. If
						// every box is clear, nothing happens.
						int flags = cbAppearance.isChecked() ? 1 : 0;
						flags |= cbFunctions.isChecked() ? 2 : 0;
						flags |= cbSubstitutions.isChecked() ? 8 : 0;
						flags |= cbUserDictionary.isChecked() ? 4 : 0;
						flags |= cbKeyActions.isChecked() ? 0x10 : 0;
						flags |= cbCustomLayouts.isChecked() ? 0x20 : 0;
						flags |= KeyboardSettings.emojiSupported && cbEmojiTable.isChecked() ? 0x80 : 0;
						flags |= cbTweaks.isChecked() ? 0x100 : 0;
						if (flags != 0) {
							// A negative result from importConfig means failure; 0 or more counts
							// as success. On success, the keyboard reload is posted before the
							// screen is rebuilt from the new values.
							int newWords = ConfigTransfer.importConfig(context, filesDir, prefs, resources, settings, flags);
							if (newWords >= 0) {
								Message m = Message.obtain();
								m.what = 225; // Перезагрузка параметров клавиатуры
								handler.sendMessageDelayed(m, 1);
								reloadPreferences();
							} else
								showMessageDialog(R.string.ImportFailed, R.string.OK);
						}
					}
				});

			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();
		}

		/**
		 * Settings and metrics are refreshed first, so that refreshBackground and applyTheme see
		 * the new values; applyLayoutMode then switches to the given mode.
		 */
		private void reloadKeyboard(KeyboardView.KeyboardMode mode) {
			// Перезагрузка клавиатуры с новыми настройками
			reloadAfterLayoutChange();
			KeyboardSettings.refreshBackground(filesDir, resources, true);
			KeyboardSettings.applyTheme();
			RuContextKeyboard.applyLayoutMode(mode);
		}

		/**
		 * Reached from the ContinuousInput click handler once the box has become checked. Yes
		 * stores ContinuousInput true and GestureRecognition false, disables the first seven
		 * entries of the gestures screen and posts a reload. No unticks the box again.
		 */
		private void confirmContinuousInput(SharedPreferences prefs, Preference continuousInput, Preference gestureRecognition) {

			Activity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.ContinuousInputTurnsOffGestures);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("ContinuousInput", true);
					editor.putBoolean("GestureRecognition", false);
					editor.apply();

					((CheckBoxPreference) continuousInput).setChecked(true);
					setFirstEnabled((PreferenceScreen) gestureRecognition, false, 7);
					Message m = Message.obtain();
					m.what = 225; // Перезагрузка параметров клавиатуры
					handler.sendMessageDelayed(m, 1);
				}
			});

			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((CheckBoxPreference)continuousInput).setChecked(false);
				}
			});

			builder.show();
		}

		/**
		 * Only list preferences get a summary: the chosen entry's text, or empty text when no
		 * entry matches the stored value, with '%' doubled through escapeChar. Other preference
		 * types, and keys with no preference on the screen, are left alone.
		 */
		private void updateSummary(SharedPreferences sharedPreferences, String key) {

			StringBuilder sb = new StringBuilder(64);
			Preference p = findPreference(key);
			if (p instanceof ListPreference) {
				ListPreference listPref = (ListPreference) p;
				CharSequence entry = listPref.getEntry();
				if (entry == null)
					entry = "";
				listPref.setSummary(escapeChar(entry, '%', sb));
			}

		}

		/**
		 * Rewrites a stored code that already includes the digits row into a base code plus a
		 * flag. When the flag is set and mapping to the digits side changes nothing, the base code
		 * is written back with the flag kept: stored "4" with the flag on becomes "3" plus the
		 * flag, which loadPreferences maps back to 4. Codes without a partner, such as 5, are
		 * rewritten unchanged. commit is synchronous, so the values are in place before the
		 * entries are looked up.
		 */
		private void migrateVariant(SharedPreferences prefs, String varOpt, String varDef, String digitsOpt) {

			int varValue = Integer.parseInt(prefs.getString(varOpt, varDef));
			boolean digitsKeys = prefs.getBoolean(digitsOpt, false);
			int newVarValue = mapLayoutVariant(varValue, digitsKeys);
			if (newVarValue == varValue && digitsKeys) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(varOpt, String.valueOf(mapLayoutVariant(varValue, false)));
				editor.putBoolean(digitsOpt, true);
				editor.commit();
			}

		}

		private void showCreateLayoutDialog(final Preference cyrillicLayout, final Preference latinLayout, final Preference symbolLayout, final Preference additionalSymbolLayout) {

			final Activity activity = getActivity();

			// Dialog state shared with the listeners: the chosen variant code, the grid size and
			// the two extra-row flags. It starts with the first spinner entry's code, 4 rows and
			// 11 columns, and both extra rows off.
			class LayoutSpec {

				int layoutIndex;
				int rows;
				int cols;
				boolean topRowEnabled;
				boolean bottomRowEnabled;

				LayoutSpec() {
					layoutIndex = layoutVariantCodes[0];
					rows = 4;
					cols = 11;
					topRowEnabled = false;
					bottomRowEnabled = false;
				}
			}

			final LayoutSpec spec = new LayoutSpec();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View w = LayoutInflater.from(activity).inflate(R.layout.createlayout, null);

			final Spinner spinner = (Spinner) w.findViewById(R.id.referenceLayoutSelector);
			final SeekBar rowSeekBar = (SeekBar) w.findViewById(R.id.numberOfRowsSeekBar);
			final TextView txtNumberOfRows = (TextView) w.findViewById(R.id.numberOfRowsTextView);
			final SeekBar colSeekBar = (SeekBar) w.findViewById(R.id.numberOfColsSeekBar);
			final TextView txtNumberOfCols = (TextView) w.findViewById(R.id.numberOfColsTextView);
			final ToggleButton toggleButtonTop = (ToggleButton) w.findViewById(R.id.toggleButtonTopRow);
			final ToggleButton toggleButtonBottom = (ToggleButton) w.findViewById(R.id.toggleButtonBottomRow);

			spinner.setEnabled(true);

			// Row bar positions 0..5 stand for 1..6 rows, and column bar positions 0..10 for 5..15
			// columns. The offsets 1 and 5 are applied both here and in the listeners.
			rowSeekBar.setMax(5);
			colSeekBar.setMax(10);

			rowSeekBar.setProgress(spec.rows - 1);
			colSeekBar.setProgress(spec.cols - 5);
			txtNumberOfRows.setText(String.valueOf(spec.rows));
			txtNumberOfCols.setText(String.valueOf(spec.cols));

			rowSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags change the row count. Programmatic setProgress calls from
					// the spinner handler arrive with fromUser false and are ignored here, because
					// that handler sets spec.rows itself.
					if (fromUser) {
						spec.rows = progress + 1;
						txtNumberOfRows.setText(String.valueOf(spec.rows));

						// With two or more rows, the extra-row toggles become usable and the spec
						// takes their current states. Dropping to one row disables them and clears
						// both flags.
						if (spec.rows > 1) {

							// Включение доп.рядов управляется контрольными клавишами

							if (!toggleButtonTop.isEnabled()) {
								toggleButtonTop.setEnabled(true);
								toggleButtonBottom.setEnabled(true);
								spec.topRowEnabled = toggleButtonTop.isChecked();
								spec.bottomRowEnabled = toggleButtonBottom.isChecked();
							}
						} else if (toggleButtonTop.isEnabled()) {
							toggleButtonTop.setEnabled(false);
							toggleButtonBottom.setEnabled(false);
							spec.topRowEnabled = false;
							spec.bottomRowEnabled = false;
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

			colSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// This listener does not check fromUser, so the spinner's programmatic
					// setProgress also writes the same column count into spec.cols.
					spec.cols = progress + 5;
					txtNumberOfCols.setText(String.valueOf(spec.cols));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

			spinner.setSelection(0);

			// All size controls start disabled; onItemSelected enables them only for the last,
			// parametric entry.
			rowSeekBar.setEnabled(false);
			txtNumberOfRows.setEnabled(false);
			colSeekBar.setEnabled(false);
			txtNumberOfCols.setEnabled(false);
			toggleButtonTop.setEnabled(false);
			toggleButtonBottom.setEnabled(false);

			spinner.setAdapter(new LayoutAdapter(activity));
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// The last adapter position is the parametric layout. For every other position
					// the grid size is fixed: position 0 is 5 rows by 8 columns, position 2 is 5
					// by 10, and so on. The controls are then updated to show that size.
					boolean custom = position == parent.getAdapter().getCount() - 1;

					if (custom) {
						rowSeekBar.setEnabled(true);
						txtNumberOfRows.setEnabled(true);
						colSeekBar.setEnabled(true);
						txtNumberOfCols.setEnabled(true);
						toggleButtonTop.setEnabled(true);
						toggleButtonBottom.setEnabled(true);
					} else {
						rowSeekBar.setEnabled(false);
						txtNumberOfRows.setEnabled(false);
						colSeekBar.setEnabled(false);
						txtNumberOfCols.setEnabled(false);
						toggleButtonTop.setEnabled(false);
						toggleButtonBottom.setEnabled(false);

						int rows, cols;

						switch (position) {
						case 0:
							rows = 5;
							cols = 8;
							break;
						case 1:
							rows = 4;
							cols = 10;
							break;
						case 2:
							rows = 5;
							cols = 10;
							break;
						case 3:
							rows = 4;
							cols = 11;
							break;
						case 4:
							rows = 5;
							cols = 11;
							break;
						case 5:
							rows = 4;
							cols = 11;
							break;
						case 6:
							rows = 5;
							cols = 11;
							break;
						default:
							rows = 4;
							cols = 11;
							break;
						}

						spec.cols = cols;
						spec.rows = rows;

						rowSeekBar.setProgress(rows - 1);
						txtNumberOfRows.setText(String.valueOf(rows));
						colSeekBar.setProgress(cols - 5);
						txtNumberOfCols.setText(String.valueOf(cols));
					}

					// The variant code is taken for every position, so layoutIndex is -1 only for
					// the parametric entry.
					spec.layoutIndex = layoutVariantCodes[position];
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});

			toggleButtonTop.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					spec.topRowEnabled = isChecked;
				}

			});

			toggleButtonBottom.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					spec.bottomRowEnabled = isChecked;
				}

			});

			builder.setView(w);

			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						String[] useDefaultLayouts;

						// A non-negative code copies that variant's layouts. Codes 4, 5, 6, 8, 10
						// and 12 come from getLayoutsForMode; any other code, which in
						// layoutVariantCodes can only be 3, uses defaultLayouts. The Latin layout
						// of slot 1 is copied into slot 2 as well, as loadPreferences does.
						if (spec.layoutIndex >= 0) {
							switch (spec.layoutIndex) {
							case 4:
								useDefaultLayouts = KeyboardSettings.getLayoutsForMode(4);
								break;
							case 5:
								useDefaultLayouts = KeyboardSettings.getLayoutsForMode(5);
								break;
							case 6:
								useDefaultLayouts = KeyboardSettings.getLayoutsForMode(6);
								break;
							case 8:
								useDefaultLayouts = KeyboardSettings.getLayoutsForMode(8);
								break;
							case 10:
								useDefaultLayouts = KeyboardSettings.getLayoutsForMode(10);
								break;
							case 12:
								useDefaultLayouts = KeyboardSettings.getLayoutsForMode(12);
								break;
							default:
								useDefaultLayouts = KeyboardSettings.defaultLayouts;
							}

							KeyboardSettings.customLayouts[0] = useDefaultLayouts[0];
							KeyboardSettings.customLayouts[1] = useDefaultLayouts[1];
							KeyboardSettings.customLayouts[2] = useDefaultLayouts[1];
							KeyboardSettings.customLayouts[3] = useDefaultLayouts[3];
							KeyboardSettings.customLayouts[4] = useDefaultLayouts[4];

						} else {

							StringBuilder sb = new StringBuilder(512);

							int rows = spec.rows - 1;

							for (int i = 0; i < rows; i++) { // Все ряды, кроме последнего

								if (i == 0 && spec.topRowEnabled)
									sb.append("\u200c\\N ");
								else
									sb.append("\u200c ");

								int cols = spec.cols - 1;

								for (int j = 0; j < cols; j++)
									sb.append("\u200c ");

								sb.append(" | "); // Разделитель рядов
							}

							// Последняя строка с пробелом

							if (spec.bottomRowEnabled)
								sb.append("\u200c\\N ");
							else
								sb.append("\u200c ");

							// The last row does not depend on cols: one leading cell, marked "\\N"
							// when the bottom toggle is on, then this fixed tail with the "\\s\\_"
							// key and two more cells. The same grid text goes into all five letter
							// and symbol slots.
							sb.append("\u200c \\s\\_ \u200c \u200c");
							
							String createdLayout = sb.toString();

							KeyboardSettings.customLayouts[0] = createdLayout;
							KeyboardSettings.customLayouts[1] = createdLayout;
							KeyboardSettings.customLayouts[2] = createdLayout;
							KeyboardSettings.customLayouts[3] = createdLayout;
							KeyboardSettings.customLayouts[4] = createdLayout;

						}

						// Numeric slots are always reset to the built-in pair, and
						// CustomLayoutNumerical is stored empty, so loadPreferences picks that
						// pair again.
						KeyboardSettings.customLayouts[5]= "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g";
						KeyboardSettings.customLayouts[6]= "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g";
						
						// Обновление параметров

						SharedPreferences.Editor editor = prefs.edit();

						editor.putString("CustomLayoutCyrillic", KeyboardSettings.customLayouts[0]);
						editor.putString("CustomLayoutLatin", KeyboardSettings.customLayouts[1]);
						editor.putString("CustomLayoutSymbolsMain", KeyboardSettings.customLayouts[3]);
						editor.putString("CustomLayoutSymbolsAdditional", KeyboardSettings.customLayouts[4]);
						editor.putString("CustomLayoutNumerical", "");

						// commit writes synchronously. The four layout editors, disabled by the
						// click handler before the dialog opened, are re-enabled here and in the
						// Cancel handler.
						editor.commit();

						cyrillicLayout.setEnabled(true);
						latinLayout.setEnabled(true);
						symbolLayout.setEnabled(true);
						additionalSymbolLayout.setEnabled(true);
					}

				});

			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						cyrillicLayout.setEnabled(true);
						latinLayout.setEnabled(true);
						symbolLayout.setEnabled(true);
						additionalSymbolLayout.setEnabled(true);
					}

				});

			builder.show();
		}

		/**
		 * One dialog serves clipboard export, sending, storing a profile and resetting. The action
		 * picks the title, which checkboxes are offered, and what OK does with the chosen section
		 * bits. extras is non-null only for clipboard export, so only that path can include
		 * tweaks.
		 */
		private void showExportDialog(final ExportAction action, final String[] extras) {

			final Context ctx = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

			int dialogTitle;

			switch (action) {
			case Send:
				dialogTitle = R.string.Send;
				break;
			case Reset:
				dialogTitle = R.string.Reset;
				break;
			case StoreProfile:
				dialogTitle = R.string.StoreProfile;
				break;
			default:
				dialogTitle = R.string.ExportItemsSelection;
				break;
			}

			builder.setTitle(dialogTitle);

			View v = LayoutInflater.from(ctx).inflate(R.layout.importexportlist, null);
			builder.setView(v);

			TextView pNameLabel = (TextView) v.findViewById(R.id.profileNameLabel);
			final EditText pName = (EditText) v.findViewById(R.id.profileNameEdit);

			final CheckBox cbAppearance = (CheckBox) v.findViewById(R.id.cbAppearance);
			final CheckBox cbFunctions = (CheckBox) v.findViewById(R.id.cbFunctions);
			final CheckBox cbUserDictionary = (CheckBox) v.findViewById(R.id.cbUserDictionary);
			final CheckBox cbSubstitutions = (CheckBox) v.findViewById(R.id.cbSubstitutions);
			final CheckBox cbKeyActions = (CheckBox) v.findViewById(R.id.cbKeyActions);
			final CheckBox cbCustomLayouts = (CheckBox) v.findViewById(R.id.cbCustomLayouts);
			final CheckBox cbEmojiTable = (CheckBox) v.findViewById(R.id.cbEmojiTable);
			final CheckBox cbTweaks = (CheckBox) v.findViewById(R.id.cbTweaks);

			// A profile offers only appearance, functions, key actions and custom layouts. Its
			// name field accepts input through InputCharFilter, up to 32 characters.
			if (action == ExportAction.StoreProfile) {
				cbUserDictionary.setVisibility(View.GONE);
				cbSubstitutions.setVisibility(View.GONE);
				cbEmojiTable.setVisibility(View.GONE);
				cbTweaks.setVisibility(View.GONE);
				pName.setFilters(new InputFilter[] { new InputCharFilter(true, true),new InputFilter.LengthFilter(32) });
			} else {
				pNameLabel.setVisibility(View.GONE);
				pName.setVisibility(View.GONE);
				// For the other actions, missing sources are hidden or disabled: no extras hides
				// tweaks, and an empty word dictionary or substitution table disables its box.
				if (extras == null || extras.length == 0)
					cbTweaks.setVisibility(View.GONE);
				if (!KeyboardSettings.emojiSupported)
					cbEmojiTable.setEnabled(false);
				if (WordDictionary.getCount() == 0)
					cbUserDictionary.setEnabled(false);
				if (SubstTable.getCount() == 0)
					cbSubstitutions.setEnabled(false);
			}

			// Whatever the action, key actions cannot be chosen until ActionStore has loaded.
			if (!ActionStore.isLoaded())
				cbKeyActions.setEnabled(false);

			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						int flags = cbAppearance.isChecked() ? 1 : 0;
						flags |= cbFunctions.isChecked() ? 2 : 0;
						flags |= cbSubstitutions.isChecked() ? 8 : 0;
						flags |= cbUserDictionary.isChecked() ? 4 : 0;
						flags |= cbKeyActions.isChecked() ? 0x10 : 0;
						flags |= cbCustomLayouts.isChecked() ? 0x20 : 0;
						flags |= cbEmojiTable.isChecked() ? 0x80 : 0;
						// Tweaks count only when extras has entries, even if the box is checked.
						flags |= cbTweaks.isChecked() && extras != null && extras.length > 0 ? 0x100 : 0;

						// With no box checked, OK does nothing.
						if (flags != 0) {
							switch (action) {
							case StoreProfile: {
								ExpansionFiles.save(filesDir, prefs, flags, pName.getText().toString());
							}
							break;
							case Reset:
								// After the chosen sections are reset, the screen is rebuilt so
								// the entries show the reset values.
								ConfigTransfer.resetSections(filesDir, prefs, flags);
								reloadPreferences();
								break;
							case ExportToClipboard:
							case Send: {
								// The export text is built in three steps: exportConfig serializes
								// the chosen sections, StringCodec.compress packs them, and
								// wrapExport frames them. Clipboard import reverses this with
								// extractExport and decompress.
								String expData = ConfigTransfer.wrapExport(StringCodec.compress(ConfigTransfer.exportConfig(filesDir, prefs, flags, extras)));
								if (action == ExportAction.Send) {
									// Send shares the text through a chooser as plain text, with a
									// subject made of a fixed prefix and the local time. Clipboard
									// export shows its confirmation only when the clipboard
									// service exists.
									DateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
									String timestamp = dateFmt.format(new Date());
									Intent sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Ru7ProExport %s", timestamp));
									sendIntent.putExtra(Intent.EXTRA_TEXT, expData);
									startActivity(Intent.createChooser(sendIntent, resources.getString(R.string.SendSettings)));
								} else {
									ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
									if (clipboard != null) {
										clipboard.setPrimaryClip(ClipData.newPlainText("text", expData));
										showMessageDialog(R.string.DataExported, R.string.OK);
									}
								}
							}
							break;
							}
						}
					}

				});

			builder.setNegativeButton(R.string.Cancel, null);

			builder.show();
		}

		/**
		 * Used when the clipboard holds plain text instead of exported settings. countWords
		 * returns how many new words it found, and the dictionary is written to filesDir only when
		 * that count is above 0.
		 */
		private void showImportWordsDialog(final CharSequence text) {

			Activity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.ImportWordsToUserDictionary);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int newWords = WordDictionary.countWords(text);
						showImportResult(newWords);
						if (newWords > 0)
							WordDictionary.saveDictionary(filesDir, prefs);
					}

				});

			builder.setNegativeButton(R.string.No, null);
			builder.show();
		}

		/**
		 * Confirms a switch between standard and adaptive suggestion ordering. Yes stores
		 * SuggestionsOrder as "1" or "0", swaps the two menu entries, sets the static reload flags
		 * for onPause and posts a reload.
		 */
		private void showOrderingDialog(final boolean adaptive, int titleIndex, int messageIndex, final PreferenceScreen root, final Preference available, final Preference hide) {

			final Context ctx = this.getActivity();
			final String value = adaptive ? "1" : "0";

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(titleIndex);
			builder.setMessage(messageIndex);

			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("SuggestionsOrder", value);
						editor.apply();
						root.removePreference(hide);
						root.addPreference(available);
						// A switch to adaptive made after a pending switch to standard in the same
						// visit turns the pending invalidation into a TokenTable load. A plain
						// switch to adaptive sets neither flag; the load then comes from the
						// posted reload, where loadPreferences sees SuggestionsOrder change. A
						// switch to standard schedules the clear and invalidate.
						if (adaptive) {
							if (keyboardReloadNeeded) {
								layoutReloadNeeded = true;
							}
							keyboardReloadNeeded = false;
						} else {
							keyboardReloadNeeded = true;
							layoutReloadNeeded = false;						
						}
				
						Message m = Message.obtain();
						m.what = 225; // Перезагрузка параметров клавиатуры
						handler.sendMessageDelayed(m, 1);
					}

				});

			builder.setNegativeButton(R.string.No, null);

			builder.show();
		}

		/**
		 * Changes at most the first number children, clamped to the real count; number 7 on a
		 * screen with 5 entries changes all 5.
		 */
		private static void setFirstEnabled(PreferenceScreen parent, boolean enabled, int number) {
			int num = Math.min(number, parent.getPreferenceCount());
			for (int i = 0; i < num; i++)
				parent.getPreference(i).setEnabled(enabled);
		}

		/**
		 * Tapping a row only marks it in TokenListAdapter. OK deletes the marked profile by index,
		 * and nothing is deleted when the adapter reports an index below 0.
		 */
		private void showRemoveProfileDialog() {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View w = LayoutInflater.from(context).inflate(R.layout.selectprofile, null);

			builder.setTitle(R.string.RemoveProfile);
			builder.setView(w);
			final ListView lv = (ListView) w.findViewById(R.id.profilesListView);
			final TokenListAdapter adapter = new TokenListAdapter(context);

			lv.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						adapter.setSelectedIndex(position);
					}

				});

			lv.setAdapter(adapter);

			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int sel = adapter.getSelectedIndex();
						if (sel >= 0) 
							ExpansionFiles.delete(filesDir, sel);
					}

				});

			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();
		}

		private void showLicenseDialog() {

			final Context ctx = getActivity();

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(R.string.Confirmation);
			View w = LayoutInflater.from(ctx).inflate(R.layout.confirm_code, null);
			builder.setView(w);
			final AlertDialog dlg = builder.create();

			final TextView txtRequestCode = (TextView) w.findViewById(R.id.txtRequestCode);
			final EditText edVerificationCode = (EditText) w.findViewById(R.id.edVerificationCode);
			final Button btnCopyToClipboard = (Button) w.findViewById(R.id.btnCopyToClipboard);
			final Button btnPasteFromClipboard = (Button) w.findViewById(R.id.btnPasteFromClipboard);
			final Button btnConfirmCode = (Button) w.findViewById(R.id.btnConfirmCode);

			// The request code shown to the user is the device's ANDROID_ID passed through
			// encodeDeviceId; the copy button puts exactly this text on the clipboard.
			final String deviceId = encodeDeviceId(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));

			txtRequestCode.setText(deviceId);

			btnCopyToClipboard.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
						if (clipboard != null)
							clipboard.setPrimaryClip(ClipData.newPlainText("text", deviceId));
					}

				});

			btnPasteFromClipboard.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
						if (clipboard != null && clipboard.hasPrimaryClip()) {
							ClipData clipData = clipboard.getPrimaryClip();
							// Each text item of the clip is written into the field in turn, so
							// with several items the last non-null one stays.
							int count = clipData.getItemCount();

							for (int i = 0; i < count; i++) {
								CharSequence text = clipData.getItemAt(i).getText();
								if (text != null) 
									edVerificationCode.setText(text);
							}
						}
					}

				});

			btnConfirmCode.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Only text in the [..] form is accepted; anything else returns silently
						// and leaves the dialog open.
						String verificationCode = parseBracketed(edVerificationCode.getText().toString());
						if (verificationCode.length() == 0) 
							return;

						SharedPreferences.Editor editor = prefs.edit(); // Сохранение кода подтверждения

						editor.putString("295AE4F584E2EB", verificationCode);
						editor.apply();

						// licenseState is set to a fixed value before verifyLicense runs with the
						// stored code. The dialog then closes, and the screen is rebuilt, so
						// buildPreferences chooses its licensed or unlicensed branch again.
						RuContextKeyboard.licenseState = 0x5FBC12FE;
						RuContextKeyboard.licenseState |= 0xa043ed01;

						RuContextKeyboard.verifyLicense(ctx, resources, prefs);

						dlg.dismiss();

						reloadPreferences();
					}

				});

			dlg.show();

		}

		/**
		 * Clears the current screen and builds a fresh one from the stored values; used after
		 * import, reset and license entry.
		 */
		private void reloadPreferences() {
			setPreferenceScreen(null);
			buildPreferences();
		}

		/**
		 * Passing true skips font loading in loadPreferences, and KeyboardMetrics then recomputes
		 * sizes from the new settings. This is all that message 215 does, and the first step of
		 * message 225.
		 */
		private void reloadAfterLayoutChange() {			
			RuContextKeyboardPreferences.loadPreferences(prefs, context, filesDir, resources, true);
			KeyboardMetrics.updateMetrics(context);
		}

		/**
		 * Builds the whole screen. When the low byte of licenseState is nonzero, it inflates
		 * R.xml.preferences, loads settings and data once, attaches listeners and sets initial
		 * enabled states; otherwise it shows only a store link and a code-entry item. Every key
		 * looked up here must exist in that XML.
		 */
		private void buildPreferences() {

			// The new root must be set before addPreferencesFromResource, which adds the XML
			// entries to the current screen.
			PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
			setPreferenceScreen(root);

			if (KeyboardSettings.keyStyle != 8)	 // Сохранение текущего стиля клавиш, если он не 8
				RuContextKeyboardPreferences.lastKeyStyle = KeyboardSettings.keyStyle;

			if ((RuContextKeyboard.licenseState & 255) != 0) {

				addPreferencesFromResource(R.xml.preferences);

				// Замена в настройках недоступных шрифтов на доступные

				{
					// Stored font families the registry cannot resolve are replaced by what
					// resolveFamily returns and written back at once, so both the font lists and
					// loadPreferences see an available font.
					String primaryFontFamily = prefs.getString("KeyTextFont", "");
					String secondaryFontFamily = prefs.getString("SuggestionTextFont", "");
					String[] preferredFonts = { primaryFontFamily, secondaryFontFamily };
					TypefaceRegistry.loadFonts(filesDir, context.getResources().getString(R.string.SystemFont), null);
					String appliedPrimaryFontFamily = TypefaceRegistry.resolveFamily(primaryFontFamily);
					String appliedSecondaryFontFamily = TypefaceRegistry.resolveFamily(secondaryFontFamily);
					boolean updatePrimaryFont = !appliedPrimaryFontFamily.equals(primaryFontFamily);
					boolean updateSecondaryFont = !appliedSecondaryFontFamily.equals(secondaryFontFamily);
					if (updatePrimaryFont || updateSecondaryFont) {
						SharedPreferences.Editor editor = prefs.edit();
						if (updatePrimaryFont) editor.putString("KeyTextFont", appliedPrimaryFontFamily);
						if (updateSecondaryFont) editor.putString("SuggestionTextFont", appliedSecondaryFontFamily);
						editor.commit();
					}
				}

				PreferenceScreen appearance = (PreferenceScreen) root.findPreference("AppearanceSettings");
				PreferenceScreen suggestions = (PreferenceScreen) root.findPreference("SuggestionsSettings");
				PreferenceScreen portraitPreferences = (PreferenceScreen) appearance.findPreference("PortraitOrientation");
				PreferenceScreen landscapePreferences = (PreferenceScreen) appearance.findPreference("LandscapeOrientation");
				PreferenceScreen keyboardVisualStyle = (PreferenceScreen) appearance.findPreference("KeyboardVisualStyleSettings");
				PreferenceScreen keyboardColors = (PreferenceScreen) keyboardVisualStyle.findPreference("KeyboardColorSettings");
				PreferenceScreen keyboardImages = (PreferenceScreen) keyboardVisualStyle.findPreference("KeyboardImageSettings");
				PreferenceScreen suggestionsVisualStyle = (PreferenceScreen) appearance.findPreference("SuggestionsVisualStyleSettings");
				PreferenceScreen input = (PreferenceScreen) root.findPreference("InputSettings");
				PreferenceScreen gestures = (PreferenceScreen) root.findPreference("Gestures");
				PreferenceScreen exportImport = (PreferenceScreen) root.findPreference("ExportImport");

				boolean noFiles = filesDir == null;

				// Unless skipStorage is set, settings are loaded with fonts, and the substitution
				// table, dictionary and key actions are read only if not yet loaded; the emoji
				// table is read whenever emoji is supported.
				if (!RuContextKeyboard.skipStorage) {					
					loadPreferences(prefs, context, filesDir, resources, false);
					if (!SubstTable.isLoaded())
						SubstTable.loadFromFile(filesDir, prefs);
					if (!WordDictionary.isLoaded())
						WordDictionary.loadDictionary(filesDir, prefs);
					if (!ActionStore.isLoaded())
						ActionStore.loadDefault(filesDir, prefs);
					if (KeyboardSettings.emojiSupported) {
						// The additional emoji buffer is emptied before refilling, so repeated
						// builds do not append the stored text twice.
						KeyboardSettings.additionalEmojis.setLength(0);
						KeyboardSettings.additionalEmojis.append(prefs.getString("AdditionalEmojis", "")); // Дополнительные эмодзи
						EmojiData.loadTable(filesDir, prefs);
					}
				}

				PreferenceScreen misc = (PreferenceScreen) root.findPreference("MiscellaneousSettings");
				PreferenceScreen miniSymbols = (PreferenceScreen) misc.findPreference("MiniSymbols");
				PreferenceScreen custom = (PreferenceScreen) root.findPreference("Layouts");

				Preference createCustomLayout = custom.findPreference("CreateCustomLayout");
				final Preference cyrillicLayout = custom.findPreference("CustomCyrillicLayout");
				final Preference latinLayout = custom.findPreference("CustomLatinLayout");
				final Preference symbolLayout = custom.findPreference("CustomMainSymbolLayout");
				final Preference additionalSymbolLayout = custom.findPreference("CustomAdditionalSymbolLayout");
				((EditTextPreference) cyrillicLayout).getEditText().setId(R.id.cyrillicLayoutEditor);
				((EditTextPreference) latinLayout).getEditText().setId(R.id.latinLayoutEditor);
				((EditTextPreference) symbolLayout).getEditText().setId(R.id.mainSymbolLayoutEditor);
				((EditTextPreference) additionalSymbolLayout).getEditText().setId(R.id.additionalSymbolLayoutEditor);

				createCustomLayout.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {

							// Before the dialog opens, the pressed key is reset and the four
							// layout editors are disabled; the dialog's OK and Cancel handlers
							// enable them again.
							KeyboardView.resetPressedKey();
							cyrillicLayout.setEnabled(false);
							latinLayout.setEnabled(false);
							symbolLayout.setEnabled(false);
							additionalSymbolLayout.setEnabled(false);
							showCreateLayoutDialog(cyrillicLayout, latinLayout, symbolLayout, additionalSymbolLayout);
							return true;
						}

					});

				// The first seven gesture entries stay disabled while continuous input is on,
				// matching what confirmContinuousInput does.
				if (prefs.getBoolean("ContinuousInput", false)) // При непрерывном вводе первые настройки жестов недоступны
					setFirstEnabled(gestures, false, 7);

				Preference continuousInput = input.findPreference("ContinuousInput");

				continuousInput.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							boolean v = true;

							// By the time this runs, the checkbox has already toggled. Unchecking
							// re-enables the gestures and returns false; checking asks for
							// confirmation, and a No answer unticks the box again.
							if (!((CheckBoxPreference) preference).isChecked()) {
								setFirstEnabled(gestures, true, 7);
								v = false;
							} else
								confirmContinuousInput(prefs, continuousInput, gestures);

							return v;
						}

					});

				Preference exportToClipboard = exportImport.findPreference("ExportToClipboard");
				Preference importFromClipboard = exportImport.findPreference("ImportFromClipboard");
				Preference send = exportImport.findPreference("SendSettings");
				Preference storeProfile = exportImport.findPreference("StoreProfile");
				Preference removeProfile = exportImport.findPreference("RemoveProfile");
				Preference resetSettings = exportImport.findPreference("ResetSettings");

				exportToClipboard.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Works on a clone, so exportExtras keeps its defaults. The key is the
							// text before '=', and a stored value of any type is appended through
							// string concatenation.
							Map<String, ?> all = prefs.getAll();
							String[] extras = exportExtras.clone();
							for (int i = 0; i < extras.length; i++) {
								String key = extras[i].substring(0, extras[i].indexOf('='));
								if (all.get(key) != null)
									extras[i] = key + "=" + all.get(key);
							}
							showExportDialog(ExportAction.ExportToClipboard, extras);
							return true;
						}

					});

				send.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							showExportDialog(ExportAction.Send, null);
							return true;
						}

					});

				storeProfile.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							showExportDialog(ExportAction.StoreProfile, null);
							return true;
						}

					});

				removeProfile.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// With no stored profiles, a message is shown instead of an empty
							// list.
							if (ExpansionFiles.names.isEmpty())
								showMessageDialog(R.string.NoProfilesToRemove, R.string.OK);
							else
								showRemoveProfileDialog();
							return true;
						}

					});

				importFromClipboard.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Each text item of the clip is tried. Text that extractExport
							// recognises, at least 6 characters long and decompressing to known
							// sections, opens the import dialog; other plain text offers a word
							// import. Items that fit neither are skipped, the no-data message
							// appears only if no item qualified, and several qualifying items open
							// several dialogs.
							boolean importAvailable = false;
							ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							if (clipboard.hasPrimaryClip()) {
								ClipData clipData = clipboard.getPrimaryClip();
								int count = clipData.getItemCount();
								for (int i = 0; i < count; i++) {
									CharSequence text = clipData.getItemAt(i).getText();

									if (text != null) {

										String sections = ConfigTransfer.extractExport(text.toString());

										if (sections!=null && sections.length() >= 6) {

											sections = StringCodec.decompress(sections);

											if (sections == null || sections.isEmpty())
												continue;

											int flags = ConfigTransfer.scanSectionFlags(sections);
											if (flags == 0)
												continue;

											showImportDialog(flags, sections);
										}
										else if (ConfigTransfer.isPlainText(text))
											showImportWordsDialog(text);
										else
											continue;

										importAvailable = true;

									}
								}
							}
							if (!importAvailable)
								showMessageDialog(R.string.UnavailableDataForImportInClipboard, R.string.OK);
							return true;
						}

					});

				resetSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							showExportDialog(ExportAction.Reset, null);
							return true;
						}

					});

				Preference preferencesHelpScreen = root.findPreference("PreferencesHelpScreen");

				preferencesHelpScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The help screen is started without history, in a new task.
							Intent intent = new Intent(context, HelpScreenActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							return true;
						}

					});

				// Чувствительность перемещения каретки показывается только при SwipeOnSpace = "1"

				Preference caretMovementSensitivity = gestures.findPreference("CaretMovementSensitivity");

				// Caret sensitivity is shown only when SwipeOnSpace is stored as "1". The entry is
				// removed from the screen, but the object is kept so the listener below can add it
				// back.
				if (!prefs.getString("SwipeOnSpace", "1").equals("1")) 
					gestures.removePreference(caretMovementSensitivity);

				// Combined variant codes are rewritten before the variant and digits-row entries
				// are looked up.
				migrateVariant(prefs, "KeyboardVariantPortrait", "3", "DigitsRowPortrait");
				migrateVariant(prefs, "KeyboardVariantLandscape", "1", "DigitsRowLandscape");

				final Preference digitsRowPortrait = portraitPreferences.findPreference("DigitsRowPortrait");
				final Preference digitsRowLandscape = landscapePreferences.findPreference("DigitsRowLandscape");

				final Preference keyboardVariantPortrait = portraitPreferences.findPreference("KeyboardVariantPortrait");
				final Preference keyboardVariantLandscape = landscapePreferences.findPreference("KeyboardVariantLandscape");

				// When the new code has a digits-row partner, the digits checkbox is put back on
				// the screen if missing; otherwise it is removed. A parse failure skips this but
				// still posts the reload. Returning true lets the new value be stored before the
				// delayed reload reads it.
				keyboardVariantPortrait.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							if (newValue instanceof String) 
								try {
									int code = Integer.parseInt((String)newValue);
									if (mapLayoutVariant(code,false) != mapLayoutVariant(code,true)) { 
										Preference digitsKeys = portraitPreferences.findPreference("DigitsRowPortrait");
										if (digitsKeys == null)
											portraitPreferences.addPreference(digitsRowPortrait);
									} else {
										Preference digitsKeys = portraitPreferences.findPreference("DigitsRowPortrait");
										if (digitsKeys != null)
											portraitPreferences.removePreference(digitsRowPortrait);
									}
								} catch(Exception ex) {}

							Message m = Message.obtain();
							m.what = 225; // Перезагрузка параметров клавиатуры
							handler.sendMessageDelayed(m, 1);

							return true;
						}

					});

				// Same handling as the portrait variant, for DigitsRowLandscape.
				keyboardVariantLandscape.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							if (newValue instanceof String) 
								try {
									int code = Integer.parseInt((String)newValue);
									if (mapLayoutVariant(code,false) != mapLayoutVariant(code,true)) {
										Preference digitsKeys = landscapePreferences.findPreference("DigitsRowLandscape");
										if (digitsKeys == null)
											landscapePreferences.addPreference(digitsRowLandscape);
									} else {
										Preference digitsKeys = landscapePreferences.findPreference("DigitsRowLandscape");
										if (digitsKeys != null)
											landscapePreferences.removePreference(digitsRowLandscape);
									}
									} catch(Exception ex) {}

								Message m = Message.obtain();
								m.what = 225; // Перезагрузка параметров клавиатуры
								handler.sendMessageDelayed(m, 1);

								return true;
							}

						});

				Preference navigationBarColor = appearance.findPreference("NavigationBarColor");

				PreferenceScreen popupKeys = (PreferenceScreen) misc.findPreference("PopupMenuKeys");

				// Window.setNavigationBarColor exists only from API 21, so below that the bar
				// color entry is removed, together with the emoticons key entry.
				if (Build.VERSION.SDK_INT < 21) {
					if (navigationBarColor != null) 
						appearance.removePreference(navigationBarColor);
					if (popupKeys!=null) {
						Preference emoticonsKeys = popupKeys.findPreference("EmoticonsKey");
						if (emoticonsKeys != null)
							popupKeys.removePreference(emoticonsKeys);
					}
				}

				// Мини-символы на клавишах

				Preference miniSymbolsOnKeysPr = miniSymbols.findPreference("MiniSymbolsOnKeys");
				final Preference miniSymbolsPlacementPr = miniSymbols.findPreference("MiniSymbolsPlacement");
				final Preference adjustGlyphPositionsPr = miniSymbols.findPreference("AdjustGlyphPositions");

				// Mini symbols value "0" disables placement and glyph adjustment, matching
				// loadPreferences, which forces adjustGlyphPositions off in that case.
				miniSymbolsOnKeysPr.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							if (newValue instanceof String) {
								String value = (String) newValue;
								if (value.equals("0")) {
									miniSymbolsPlacementPr.setEnabled(false);
									adjustGlyphPositionsPr.setEnabled(false);
								} else {
									miniSymbolsPlacementPr.setEnabled(true);
									adjustGlyphPositionsPr.setEnabled(true);
								}
							}
							Message m = Message.obtain();
							m.what = 225; // Перезагрузка параметров клавиатуры
							handler.sendMessageDelayed(m, 1);
							return true;
						}

					});

				final Preference keyStyle = keyboardVisualStyle.findPreference("KeyStyle");
				final Preference glyphStyle = keyboardVisualStyle.findPreference("GlyphStyle");
				final Preference keyCornerRadius = keyboardVisualStyle.findPreference("KeyCornerRadius");
				final Preference keyboardBackgroundColor = keyboardColors.findPreference("KeyboardBackgroundColor");
				final Preference keyTint = keyboardColors.findPreference("KeyTint");
				final Preference specialKeyTint = keyboardColors.findPreference("SpecialKeyTint");
				final Preference pressedKeyTint = keyboardColors.findPreference("PressedKeyTint");
				final Preference pressedSpecialKeyTint = keyboardColors.findPreference("PressedSpecialKeyTint");
				final Preference spaceBarKeyTint = keyboardColors.findPreference("SpaceBarKeyTint");
				final Preference keyboardContrast = keyboardColors.findPreference("KeyboardContrast");
				final Preference keyboardBottomPaddingColor = appearance.findPreference("KeyboardBottomPaddingColor");
				final Preference keyGradients = keyboardVisualStyle.findPreference("KeyGradients");
				final Preference cursorPadBackgroundColor = root.findPreference("CursorPadBackgroundColor");

				final Preference colorScheme = keyboardVisualStyle.findPreference("KeyboardColorScheme");
				final Preference keyLabelSize = keyboardVisualStyle.findPreference("KeyLabelSize");
				final Preference keyboardBackgroundImage = keyboardImages.findPreference("KeyboardBackgroundImage");
				final Preference externalKeysBitmap = keyboardImages.findPreference("ExternalKeysBitmap");
				final Preference backgroundImageRendering = keyboardImages.findPreference("BackgroundImageRendering");
				final Preference keyTextColor = keyboardColors.findPreference("KeyTextColor");
				final Preference keyGlyphColor = keyboardColors.findPreference("KeyGlyphColor");
				final Preference smallSymbolColor = keyboardColors.findPreference("SmallSymbolColor");
				final Preference lowHeightKeyTextColor = keyboardColors.findPreference("LowHeightKeyTextColor");
				final Preference keySpacingPortrait = portraitPreferences.findPreference("KeySpacingPortrait");
				final Preference keySpacingLandscape = landscapePreferences.findPreference("KeySpacingLandscape");

				// Сброс ссылок на отсутствующие файлы изображений

				boolean keyboardImageExists = new File(filesDir, prefs.getString("KeyboardBackgroundImage", "")).exists();
				boolean backgroundImageExists = new File(filesDir, prefs.getString("ExternalKeysBitmap", "")).exists();

				// A stored image name whose file is missing under filesDir is cleared both in
				// preferences and in the loaded KeyboardSettings, so the keyboard stops referring
				// to it.
				if (!keyboardImageExists || !backgroundImageExists) {
					SharedPreferences.Editor editor = prefs.edit();
					if (!keyboardImageExists) {
						editor.putString("KeyboardBackgroundImage", "");
						KeyboardSettings.backgroundImagePath = "";
					}
					if (!backgroundImageExists) {
						editor.putString("ExternalKeysBitmap", "");
						KeyboardSettings.externalKeysBitmap = "";
					}
					editor.apply();
				}

				final Preference keyboardMarginsPortrait = portraitPreferences.findPreference("KeyboardMarginsPortrait");
				final Preference keyboardMarginsLandscape = landscapePreferences.findPreference("KeyboardMarginsLandscape");
				final Preference suggestionsTextColor = suggestionsVisualStyle.findPreference("SuggestionsTextColor");
				final Preference suggestionsEmphasize1 = suggestionsVisualStyle.findPreference("SuggestionsEmphasize1Color");
				final Preference suggestionsEmphasize2 = suggestionsVisualStyle.findPreference("SuggestionsEmphasize2Color");
				final Preference suggestionsBackgroundColor = suggestionsVisualStyle.findPreference("SuggestionsBackgroundColor");
				final Preference suggestionsDelimiterColorPreference = suggestionsVisualStyle.findPreference("SuggestionsDelimiterColor");
				final Preference keyTextFont = keyboardVisualStyle.findPreference("KeyTextFont");
				final Preference suggestionTextFont = suggestionsVisualStyle.findPreference("SuggestionTextFont");

				// Despite its name, it is shared by most appearance entries and only posts message
				// 225 for a full keyboard reload in normal mode.
				OnPreferenceChangeListener fontsChangedListener = new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							Message m = Message.obtain();
							m.what = 225; // Перезагрузка параметров клавиатуры
							handler.sendMessageDelayed(m, 1);
							return true;
						}

					};

				// Style 4 shows the KeyGradients entry, and any other style hides it. When the
				// loaded style or the new one is 8, the tint, contrast, corner radius and
				// background color entries are enabled exactly when the new value is not 8.
				// Unreadable text is ignored, but the reload is still posted.
				OnPreferenceChangeListener styleChangedListener = new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							if (newValue instanceof String) {
								String sign = (String) newValue;
								try {
									int value = Integer.parseInt(sign);
									switch (value) {
									case 4:
										if (keyboardVisualStyle.findPreference("KeyGradients") == null)
											keyboardVisualStyle.addPreference(keyGradients);
										break;
									default:
										if (KeyboardSettings.keyStyle==8 || value == 8) {
											boolean enable = value != 8;
											keyTint.setEnabled(enable);
											specialKeyTint.setEnabled(enable);
											pressedKeyTint.setEnabled(enable);
											pressedSpecialKeyTint.setEnabled(enable);
											keyboardContrast.setEnabled(enable);
											keyCornerRadius.setEnabled(enable);
											keyboardBackgroundColor.setEnabled(enable);
										}
										if (keyboardVisualStyle.findPreference("KeyGradients") != null)
											keyboardVisualStyle.removePreference(keyGradients);
									}
								} catch (Exception ex) {
								}
							}

							Message m = Message.obtain();
							m.what = 225; // Перезагрузка параметров клавиатуры
							handler.sendMessageDelayed(m, 1);

							return true;
						}

					};

				// Called once by hand with the stored style, so the dependent entries start in the
				// right state; this also posts one reload.
				styleChangedListener.onPreferenceChange(keyStyle, prefs.getString("KeyStyle", "4")); // Начальное состояние зависимых настроек

				keyGradients.setOnPreferenceChangeListener(fontsChangedListener);

				// Posts message 215, which re-reads settings and metrics without reapplying
				// background, theme or layout mode.
				final OnPreferenceChangeListener cachesClearedListener = new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {

						Message m = Message.obtain();
						m.what = 215; // Перечитывание настроек
						handler.sendMessageDelayed(m, 1);

						return true;
					}

				};

				// Same reload as message 225, but with arg1 set to 1, so the keyboard comes back
				// in cursor-pad mode. Used for cursor pad and clipboard browser colors and for
				// cursor pad sizes.
				OnPreferenceChangeListener displayChangedListener = new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							Message m = Message.obtain();
							m.what = 225; // Перезагрузка параметров клавиатуры
							m.arg1 = 1; // Режим курсорной панели
							handler.sendMessageDelayed(m, 1);
							return true;
						}

					};

				// Attached to SwipeOnSpaceAssignedKey below. Value "1" shows the caret sensitivity
				// entry, any other value removes it, and then the cachesClearedListener reload
				// runs.
				OnPreferenceChangeListener suggestionsLinesNumberChangedListener = new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object value) {

							if (value instanceof String) {
								if (((String) value).equals("1"))
									gestures.addPreference(caretMovementSensitivity);
								else
									gestures.removePreference(caretMovementSensitivity);
							}

							return cachesClearedListener.onPreferenceChange(preference, value);
						}

					};

				keyTextFont.setOnPreferenceChangeListener(fontsChangedListener);
				suggestionTextFont.setOnPreferenceChangeListener(fontsChangedListener);

				// Key colors and spacing are disabled only when KeyStyle is "8" and an external
				// key bitmap is set. An unset KeyStyle reads as "", which enables them.
				boolean enableColors = !prefs.getString("KeyStyle", "").equals("8") || prefs.getString("ExternalKeysBitmap", "").isEmpty();

				// При внешнем битмапе клавиш в стиле 8 цвета и параметры клавиш не настраиваются

				keyboardContrast.setEnabled(enableColors);
				keyCornerRadius.setEnabled(enableColors);
				keySpacingLandscape.setEnabled(enableColors);
				keySpacingPortrait.setEnabled(enableColors);

				keyTint.setEnabled(enableColors);
				specialKeyTint.setEnabled(enableColors);
				pressedKeyTint.setEnabled(enableColors);
				pressedSpecialKeyTint.setEnabled(enableColors);
				spaceBarKeyTint.setEnabled(enableColors);

				// A non-empty image disables the background, bottom padding and cursor pad
				// background colors; an empty one enables them.
				OnPreferenceChangeListener imageFileListener = new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object value) {				
							boolean customWallpaperValidated = false;
							if (value instanceof String) {
								customWallpaperValidated = !((String) value).isEmpty();
								keyboardBackgroundColor.setEnabled(!customWallpaperValidated);
								keyboardBottomPaddingColor.setEnabled(!customWallpaperValidated);
								cursorPadBackgroundColor.setEnabled(!customWallpaperValidated);
							}

							Message m = Message.obtain();
							m.what = 225; // Перезагрузка параметров клавиатуры
							handler.sendMessageDelayed(m, 1);

							return true;
						}

					};

				backgroundImageRendering.setOnPreferenceChangeListener(fontsChangedListener);
				// Applied once to the stored image to set the starting state, then installed for
				// later changes.
				imageFileListener.onPreferenceChange(keyboardBackgroundImage, prefs.getString("KeyboardBackgroundImage", ""));
				keyboardBackgroundImage.setOnPreferenceChangeListener(imageFileListener);

				// A non-empty external key bitmap disables contrast, corner radius, spacing and
				// all tint entries; an empty one enables them again.
				externalKeysBitmap.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object value) {

							boolean externalBitmapValidated = false;

							if (value instanceof String) {
								externalBitmapValidated = !((String) value).isEmpty();
								keyboardContrast.setEnabled(!externalBitmapValidated);
								keyCornerRadius.setEnabled(!externalBitmapValidated);
								keySpacingLandscape.setEnabled(!externalBitmapValidated);
								keySpacingPortrait.setEnabled(!externalBitmapValidated);
								keyTint.setEnabled(!externalBitmapValidated);
								specialKeyTint.setEnabled(!externalBitmapValidated);
								pressedKeyTint.setEnabled(!externalBitmapValidated);
								pressedSpecialKeyTint.setEnabled(!externalBitmapValidated);
								spaceBarKeyTint.setEnabled(!externalBitmapValidated);
							}

							Message m = Message.obtain();
							m.what = 225; // Перезагрузка параметров клавиатуры
							handler.sendMessageDelayed(m, 1);

							return true;
						}

					});

				// Custom suggestion color entries appear only for scheme "8". They are removed
				// here and added back by the scheme listener below, and the null check covers a
				// screen without them.
				if (!prefs.getString("SuggestionsColorScheme", "0").equals("8")) {
					if (suggestionsTextColor != null) { // Пользовательские цвета подсказок показываются только для схемы 8
						suggestionsVisualStyle.removePreference(suggestionsTextColor);
						suggestionsVisualStyle.removePreference(suggestionsEmphasize1);
						suggestionsVisualStyle.removePreference(suggestionsEmphasize2);
						suggestionsVisualStyle.removePreference(suggestionsBackgroundColor);
						suggestionsVisualStyle.removePreference(suggestionsDelimiterColorPreference);
					}
				}

				suggestionsVisualStyle.findPreference("SuggestionsColorScheme").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							if ((newValue instanceof String) && suggestionsTextColor != null) {
								if (((String) newValue).equals("8")) {
									suggestionsVisualStyle.addPreference(suggestionsTextColor);
									suggestionsVisualStyle.addPreference(suggestionsEmphasize1);
									suggestionsVisualStyle.addPreference(suggestionsEmphasize2);
									suggestionsVisualStyle.addPreference(suggestionsBackgroundColor);
									suggestionsVisualStyle.addPreference(suggestionsDelimiterColorPreference);
								} else {
									suggestionsVisualStyle.removePreference(suggestionsTextColor);
									suggestionsVisualStyle.removePreference(suggestionsEmphasize1);
									suggestionsVisualStyle.removePreference(suggestionsEmphasize2);
									suggestionsVisualStyle.removePreference(suggestionsBackgroundColor);
									suggestionsVisualStyle.removePreference(suggestionsDelimiterColorPreference);
								}
							}

							Message m = Message.obtain();
							m.what = 225; // Перезагрузка параметров клавиатуры
							handler.sendMessageDelayed(m, 1);

							return true;
						}

					});

				final Preference fixedSuggestionsLayoutPortrait = portraitPreferences.findPreference("FixedSuggestionsLayoutPortrait");
				final Preference fixedSuggestionsLayoutLandscape = landscapePreferences.findPreference("FixedSuggestionsLayoutLandscape");
				final Preference suggestionsOrderingPortrait = portraitPreferences.findPreference("NonFixedLayoutSuggestionsOrderingPortrait");
				final Preference suggestionsOrderingLandscape = landscapePreferences.findPreference("NonFixedLayoutSuggestionsOrderingLandscape");
				final Preference minimumSuggestionsTextScalePortrait = portraitPreferences.findPreference("NonFixedLayoutSuggestionsMinTextScaleXPortrait");
				final Preference minimumSuggestionsTextScaleLandscape = landscapePreferences.findPreference("NonFixedLayoutSuggestionsMinTextScaleXLandscape");

				boolean orderingAvailablePortrait;
				boolean orderingAvailableLandscape;

				// Ordering and minimum text scale apply only to a non-fixed suggestion layout, so
				// each starts enabled exactly when its fixed box is off.
				orderingAvailablePortrait = !prefs.getBoolean("FixedSuggestionsLayoutPortrait", true);
				orderingAvailableLandscape = !prefs.getBoolean("FixedSuggestionsLayoutLandscape", true);

				suggestionsOrderingPortrait.setEnabled(orderingAvailablePortrait);
				suggestionsOrderingLandscape.setEnabled(orderingAvailableLandscape);
				minimumSuggestionsTextScalePortrait.setEnabled(orderingAvailablePortrait);
				minimumSuggestionsTextScaleLandscape.setEnabled(orderingAvailableLandscape);

				fixedSuggestionsLayoutPortrait.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object value) {
						if (value instanceof Boolean) {
							boolean fixed = (Boolean) value;
							suggestionsOrderingPortrait.setEnabled(!fixed);
							minimumSuggestionsTextScalePortrait.setEnabled(!fixed);
						}

						Message m = Message.obtain();
						m.what = 225; // Перезагрузка параметров клавиатуры
						handler.sendMessageDelayed(m, 1);

						return true;
					}

				});
				
				fixedSuggestionsLayoutLandscape.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object value) {
						if (value instanceof Boolean) {
							boolean fixed = (Boolean) value;
							suggestionsOrderingLandscape.setEnabled(!fixed);
							minimumSuggestionsTextScaleLandscape.setEnabled(!fixed);
						}

						Message m = Message.obtain();
						m.what = 225; // Перезагрузка параметров клавиатуры
						handler.sendMessageDelayed(m, 1);

						return true;
					}

				});

				// Digits-row checkboxes trigger a full reload; the variant listeners above only
				// add or remove them.
				digitsRowPortrait.setOnPreferenceChangeListener(fontsChangedListener);
				digitsRowLandscape.setOnPreferenceChangeListener(fontsChangedListener);

				Preference standardOrdering = root.findPreference("SuggestionsOrderStandard");
				Preference adaptiveOrdering = root.findPreference("SuggestionsOrderAdaptive");

				// Only one of the two ordering entries is on screen, chosen by the current mode,
				// and its click offers a switch to the other mode. Each click opens
				// showOrderingDialog and returns false.
				boolean adaptive = prefs.getString("SuggestionsOrder", "0").equals("1");

				if (adaptive)
					suggestions.removePreference(standardOrdering);
				else
					suggestions.removePreference(adaptiveOrdering);

				standardOrdering.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							showOrderingDialog(true, R.string.AdaptiveOrdering, R.string.ConfirmAdaptiveSuggestionOrdering, suggestions, adaptiveOrdering, standardOrdering);
							return false;
						}

					});

				adaptiveOrdering.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							showOrderingDialog(false, R.string.StandardOrdering, R.string.ResetPhraseHashTable, suggestions, standardOrdering, adaptiveOrdering);
							return false;
						}

					});

				PreferenceScreen sound = (PreferenceScreen) root.findPreference("SoundSettings");

				Preference keyTapSound = sound.findPreference("KeyTapSound");
				Preference spaceTapSound = sound.findPreference("SpaceTapSound");
				Preference returnTapSound = sound.findPreference("ReturnTapSound");
				Preference backspaceTapSound = sound.findPreference("BackspaceTapSound");
				Preference suggestionTapSound = sound.findPreference("SuggestionTapSound");
				Preference suggestionsButtonSound = sound.findPreference("SuggestionsButtonSound");
				Preference autoCorrectionSound = sound.findPreference("AutoCorrectionSound");
				Preference keyTapSoundVolume = sound.findPreference("KeyTapSoundVolume");
				Preference spaceTapSoundVolume = sound.findPreference("SpaceTapSoundVolume");
				Preference returnTapSoundVolume = sound.findPreference("ReturnTapSoundVolume");
				Preference backspaceTapSoundVolume = sound.findPreference("BackspaceTapSoundVolume");
				Preference suggestionTapSoundVolume = sound.findPreference("SuggestionTapSoundVolume");
				Preference suggestionsButtonSoundVolume = sound.findPreference("SuggestionsButtonSoundVolume");
				Preference autoCorrectionSoundVolume = sound.findPreference("AutoCorrectionSoundVolume");

				// Sound choices and volumes post message 225 for a full reload.
				OnPreferenceChangeListener soundChangedListener = new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							Message m = Message.obtain();
							m.what = 225; // Перезагрузка параметров клавиатуры
							handler.sendMessageDelayed(m, 1);
							return true;
						}

					};

				keyTapSound.setOnPreferenceChangeListener(soundChangedListener);
				spaceTapSound.setOnPreferenceChangeListener(soundChangedListener);
				returnTapSound.setOnPreferenceChangeListener(soundChangedListener);
				backspaceTapSound.setOnPreferenceChangeListener(soundChangedListener);
				suggestionTapSound.setOnPreferenceChangeListener(soundChangedListener);
				suggestionsButtonSound.setOnPreferenceChangeListener(soundChangedListener);
				autoCorrectionSound.setOnPreferenceChangeListener(soundChangedListener);

				OnPreferenceChangeListener soundVolumeListener = new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							Message m = Message.obtain();
							m.what = 225; // Обновление параметров клавиатуры
							handler.sendMessageDelayed(m, 1);
							return true;
						}

					};

				keyTapSoundVolume.setOnPreferenceChangeListener(soundVolumeListener);
				spaceTapSoundVolume.setOnPreferenceChangeListener(soundVolumeListener);
				returnTapSoundVolume.setOnPreferenceChangeListener(soundVolumeListener);
				backspaceTapSoundVolume.setOnPreferenceChangeListener(soundVolumeListener);
				suggestionTapSoundVolume.setOnPreferenceChangeListener(soundVolumeListener);
				suggestionsButtonSoundVolume.setOnPreferenceChangeListener(soundVolumeListener);
				autoCorrectionSoundVolume.setOnPreferenceChangeListener(soundVolumeListener);

				// The remaining appearance entries reuse fontsChangedListener. Each
				// setOnPreferenceChangeListener call replaces any listener set earlier on the same
				// entry.
				colorScheme.setOnPreferenceChangeListener(fontsChangedListener);
				keyStyle.setOnPreferenceChangeListener(styleChangedListener);
				glyphStyle.setOnPreferenceChangeListener(fontsChangedListener);
				keyboardBackgroundColor.setOnPreferenceChangeListener(fontsChangedListener);
				keyLabelSize.setOnPreferenceChangeListener(fontsChangedListener);
				keyCornerRadius.setOnPreferenceChangeListener(fontsChangedListener);
				keyTextColor.setOnPreferenceChangeListener(fontsChangedListener);
				keyGlyphColor.setOnPreferenceChangeListener(fontsChangedListener);
				keyTint.setOnPreferenceChangeListener(fontsChangedListener);
				specialKeyTint.setOnPreferenceChangeListener(fontsChangedListener);
				pressedKeyTint.setOnPreferenceChangeListener(fontsChangedListener);
				pressedSpecialKeyTint.setOnPreferenceChangeListener(fontsChangedListener);
				spaceBarKeyTint.setOnPreferenceChangeListener(fontsChangedListener);
				keyboardContrast.setOnPreferenceChangeListener(fontsChangedListener);

				keyboardMarginsPortrait.setOnPreferenceChangeListener(fontsChangedListener);
				keySpacingPortrait.setOnPreferenceChangeListener(fontsChangedListener);
				keySpacingLandscape.setOnPreferenceChangeListener(fontsChangedListener);
				keyboardMarginsLandscape.setOnPreferenceChangeListener(fontsChangedListener);

				lowHeightKeyTextColor.setOnPreferenceChangeListener(fontsChangedListener);
				smallSymbolColor.setOnPreferenceChangeListener(fontsChangedListener);
				keyboardBottomPaddingColor.setOnPreferenceChangeListener(fontsChangedListener);
				miniSymbolsPlacementPr.setOnPreferenceChangeListener(fontsChangedListener);
				adjustGlyphPositionsPr.setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("SuggestionsFontSize").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("SuggestionsRowHeight").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("SuggestionsColorMarkup").setOnPreferenceChangeListener(fontsChangedListener);

				root.findPreference("UserTokenCandidateMark").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("AddToDictionary").setOnPreferenceChangeListener(cachesClearedListener);

				suggestionsBackgroundColor.setOnPreferenceChangeListener(fontsChangedListener);
				suggestionsEmphasize1.setOnPreferenceChangeListener(fontsChangedListener);
				suggestionsEmphasize2.setOnPreferenceChangeListener(fontsChangedListener);
				suggestionsTextColor.setOnPreferenceChangeListener(fontsChangedListener);
				suggestionsDelimiterColorPreference.setOnPreferenceChangeListener(fontsChangedListener);

				root.findPreference("ScrollableSuggestionsLine").setOnPreferenceChangeListener(fontsChangedListener);

				cursorPadBackgroundColor.setOnPreferenceChangeListener(displayChangedListener);
				root.findPreference("CursorPadForegroundColor").setOnPreferenceChangeListener(displayChangedListener);
				root.findPreference("PunctuationPopupBackgroundColor").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("PunctuationPopupHighlightColor").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("PunctuationPopupForegroundColor").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("ClipboardBrowserBackgroundColor1").setOnPreferenceChangeListener(displayChangedListener);
				root.findPreference("ClipboardBrowserBackgroundColor2").setOnPreferenceChangeListener(displayChangedListener);
				root.findPreference("ClipboardBrowserBackgroundColor3").setOnPreferenceChangeListener(displayChangedListener);
				root.findPreference("ClipboardBrowserTextColor").setOnPreferenceChangeListener(displayChangedListener);
				root.findPreference("ClipboardBrowserDividerColor").setOnPreferenceChangeListener(displayChangedListener);
				root.findPreference("KeyMagnifierBackgroundColor").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyMagnifierTextColor").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyMagnifierBorderColor").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("NumberOfSuggestionLinesPortrait").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("NumberOfSuggestionLinesLandscape").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyboardSizePortrait").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyboardSizeLandscape").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyboardBottomMarginPortrait").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyboardBottomMarginLandscape").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyboardBottomMarginPortrait").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyboardBottomMarginLandscape").setOnPreferenceChangeListener(fontsChangedListener);

				root.findPreference("KeyboardOffsetPortrait").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyboardOffsetLandscape").setOnPreferenceChangeListener(fontsChangedListener);

				root.findPreference("TextClipsFontSize").setOnPreferenceChangeListener(fontsChangedListener);

				root.findPreference("KeyboardBottomPaddingColor").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("SuggestionsRowKey").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("PunctuationPanelOffset").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyPanelOffset").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyTransparency").setOnPreferenceChangeListener(fontsChangedListener);

				// The behaviour settings from here on mostly use cachesClearedListener, i.e.
				// message 215.
				root.findPreference("MorphologyFiltering").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("AutoFirstCapitalContext").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("ClipboardHistorySize").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("OpenCursorPadWhenStartingSelection").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("CloseCursorPadAfterTextInsertion").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("CloseCursorPadAfterTextCutting").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("CloseCursorPadAfterTextDeletion").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("WordFilter").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("CIIntermediateWordFilter").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("CIFinalWordFilter").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SmartSpace").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SpaceInsertsSuggestion").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SpellingCorrectionMode").setOnPreferenceChangeListener(cachesClearedListener);	
				root.findPreference("SpellingErrorsPerWord").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("DoubleSpaceReplacementText").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SwipeOnSpaceAssignedKey").setOnPreferenceChangeListener(suggestionsLinesNumberChangedListener);
				root.findPreference("SpaceActionKey1").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SpaceActionKey2").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SpaceActionKey3").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SpaceActionKey4").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SpaceActionKey5").setOnPreferenceChangeListener(cachesClearedListener);

				root.findPreference("LongTapDelay").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("DoubleShiftDelay").setOnPreferenceChangeListener(cachesClearedListener);

				root.findPreference("KeyTapSoundVolume").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SpaceTapSoundVolume").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("ReturnTapSoundVolume").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("BackspaceTapSoundVolume").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SuggestionTapSound").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SuggestionTapSoundVolume").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("AutoCorrectionSound").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("AutoCorrectionSoundVolume").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("VolumeFactor").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("VibrationMode").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("VibrationLength").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("VibrationAndSoundInvokeMethod").setOnPreferenceChangeListener(cachesClearedListener);

				root.findPreference("ShowNumericalSuggestions").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("EnableCalculator").setOnPreferenceChangeListener(cachesClearedListener);

				// EmoticonsKey may already have been removed below API 21, hence the null check.
				Preference emoticonsKey = popupKeys.findPreference("EmoticonsKey");
				if (emoticonsKey != null)
					emoticonsKey.setOnPreferenceChangeListener(cachesClearedListener);

				popupKeys.findPreference("CursorPadKey").setOnPreferenceChangeListener(cachesClearedListener);
				popupKeys.findPreference("NumericalKeyboardKey").setOnPreferenceChangeListener(cachesClearedListener);

				root.findPreference("CursorPadSizePortrait").setOnPreferenceChangeListener(displayChangedListener);
				root.findPreference("CursorPadSizeLandscape").setOnPreferenceChangeListener(displayChangedListener);

				root.findPreference("KeyMagnifier").setOnPreferenceChangeListener(cachesClearedListener);

				root.findPreference("DefaultLayout").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SwipeUpLeftAssignedKey").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SwipeUpCenterAssignedKey").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SwipeUpRightAssignedKey").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SwipeDownLeftAssignedKey").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SwipeDownCenterAssignedKey").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SwipeDownRightAssignedKey").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("HorizontalSwipe").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SwipeFromBackspaceKey").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SwipeSensitivityLength").setOnPreferenceChangeListener(cachesClearedListener);

				root.findPreference("SwitchableDigitsRow").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("ShowDiacriticsPopups").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("AdditionalCursorKeys").setOnPreferenceChangeListener(fontsChangedListener);

				root.findPreference("AdditionalAutoCorrections").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("HorizontalSwipeRetriggerDelay").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("ApplyCursorPadSwitchInContext").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("OtherImeName").setOnPreferenceChangeListener(cachesClearedListener);
				continuousInput.setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("ContinuousInputTrackStyle").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("ContinuousInputTrackColor").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("ContinuousInputTrackWidth").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("KeyLabelsAlwaysUppercase").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("EmojiSize").setOnPreferenceChangeListener(fontsChangedListener);
				root.findPreference("BackspaceMode").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("WholeWordBackspaceRetriggerDelay").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("SendUndoRedoAsShortcuts").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("CIShowKeyPress").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("AlwaysSuggestCurrentTypedWord").setOnPreferenceChangeListener(cachesClearedListener);
				root.findPreference("HardSpaceOnTheRight").setOnPreferenceChangeListener(cachesClearedListener);

				caretMovementSensitivity.setOnPreferenceChangeListener(cachesClearedListener);

				// Without an external files directory, image and font settings cannot be used and
				// are disabled.
				if (noFiles) {

					// Без доступа к внешнему файловому хранилищу настройки изображений и шрифтов недоступны

					keyboardImages.setEnabled(false);
					keyTextFont.setEnabled(false);
					suggestionTextFont.setEnabled(false);
				}

				// Registered only in the licensed branch; summaries for all stored list values are
				// filled in right after.
				prefs.registerOnSharedPreferenceChangeListener(this);
				updateAllSummaries(prefs);

			} else { // Лицензионные ограничения - показ соответствующих настроек

				// The unlicensed screen has two items: one opens the app's store page through an
				// ACTION_VIEW intent, and the other opens showLicenseDialog.
				Preference marketDirectory = new Preference(context);
				marketDirectory.setTitle(R.string.RCKOnMarket);
				marketDirectory.setSummary(R.string.RCKOnMarketSummary);

				marketDirectory.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent rckMarket = new Intent(Intent.ACTION_VIEW);
							rckMarket.setData(Uri.parse("market://details?id=com.evbevel.rck"));
							rckMarket.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(rckMarket);
							return true;
						}

					});

				root.addPreference(marketDirectory);

				Preference enterVerificationCode = new Preference(context);
				enterVerificationCode.setTitle(R.string.EnterCode);
				enterVerificationCode.setSummary(R.string.ConfirmLicenseCode);

				enterVerificationCode.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							showLicenseDialog();
							return true;
						}
					});

				root.addPreference(enterVerificationCode);

			}

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			// The handler, context, resources, files directory and preferences must all be set
			// before buildPreferences, which uses each of them.
			handler = new FragmentHandler(this);

			context = this.getActivity();
			resources = this.getResources();

			// getExternalFilesDir may return null or throw; both cases leave filesDir null.
			try {
				filesDir = context.getExternalFilesDir(null);
			} catch (Exception ex) {
				filesDir = null;
			}

			prefs = PreferenceManager.getDefaultSharedPreferences(context);

			buildPreferences();
			// The navigation bar color is applied only on API 21 and later.
			if (Build.VERSION.SDK_INT >= 21) 
				applyNavigationBarColor();


		}

		@Override
		public void onDestroy() {
			// Balances the registration made in buildPreferences.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		/**
		 * Called for each stored change while registered; only list preferences get a new summary.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			updateSummary(sharedPreferences, key);
		}

		/**
		 * Walks every stored key once; updateSummary skips keys without a list preference on the
		 * screen.
		 */
		public void updateAllSummaries(SharedPreferences sharedPreferences) {
			for (Map.Entry<String, ?> ep : sharedPreferences.getAll().entrySet()) {
				updateSummary(sharedPreferences, ep.getKey());
			}

		}

	}

	/**
	 * On leaving the screen, it saves edited layouts, carries out pending token table work and
	 * reloads all settings, fonts included, so the keyboard sees the final values.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Edited layouts are written back only when KeyboardView reports ready. commit is
		// synchronous, and any pending key repeat is cleared afterwards.
		if (KeyboardSettings.layoutsEdited && KeyboardView.isReady()) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("CustomLayoutCyrillic", KeyboardSettings.customLayouts[0]);
			editor.putString("CustomLayoutLatin", KeyboardSettings.customLayouts[1]);
			editor.putString("CustomLayoutSymbolsMain", KeyboardSettings.customLayouts[3]);
			editor.putString("CustomLayoutSymbolsAdditional", KeyboardSettings.customLayouts[4]);
			String line = KeyboardSettings.customLayouts[6];
			// Если задана стандартная раскладка, то сохраняем пустую строку
			editor.putString("CustomLayoutNumerical", line.equals("( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g") ? "" : line);
			editor.commit();
			KeyboardView.clearPendingRepeat();
		}

		// The files directory is looked up again here; a failure leaves it null, and the token
		// table and load calls receive null.
		File externalFiles = null;
		try {
			externalFiles = getExternalFilesDir(null);
		} catch (Exception ex) {
		}

		try {
			// keyboardReloadNeeded takes precedence over layoutReloadNeeded, and each flag is
			// cleared before its work. Exceptions from the token table are swallowed, so the
			// settings load below still runs.
			if (keyboardReloadNeeded) {
				keyboardReloadNeeded = false;
				TokenTable.clearBuffer();
				TokenTable.invalidate(externalFiles, prefs);
			} else if (layoutReloadNeeded) {
				layoutReloadNeeded = false;
				TokenTable.load(externalFiles, prefs);
			}
		} catch (Exception ex) {}
		


		RuContextKeyboardPreferences.suppressReload = false;
		// Full load with digitsKeyLayout false, so fonts are loaded too.
		loadPreferences(prefs, this, externalFiles, getResources(), false);
	}

	/**
	 * Each visit starts with both reload flags clear, so only ordering switches made during this
	 * visit reach onPause.
	 */
	@Override
	protected void onResume() {
		resumed = true;
		keyboardReloadNeeded = false;
		layoutReloadNeeded = false;
		RuContextKeyboardPreferences.suppressReload = false;

		// An empty first layout slot is refilled from defaultLayouts through setLayoutOverrides
		// before the screen resumes.
		if (KeyboardSettings.customLayouts[0].isEmpty()) {
			KeyboardSettings.setLayoutOverrides(KeyboardSettings.defaultLayouts);
		}

		super.onResume();
	}
}
