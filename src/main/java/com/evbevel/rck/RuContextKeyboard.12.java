package com.evbevel.rck;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import unnamed.CharGridView;
import unnamed.CharRule;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardSettings;
import unnamed.KeyboardView;
import unnamed.SuggestionStripView;

/**
 * Input method service that also hosts the keyboard's popups, such as the dialog for editing a
 * single key.
 */
public class RuContextKeyboard extends InputMethodService
	implements KeyboardView.KeyboardActionListener,
		DialogInterface.OnDismissListener,
		SuggestionStripView.InputListener {

	/**
	 * Placeholder primary character when the key's current character is not in the symbol grid.
	 */
	private static final char CHAR_ZWNJ = 0x200C;

	static private int cursorPosition = KeyboardSettings.shadowColor;
	private int selectionEnd;
	private static int composingEnd2;
	private int gestureState;
	private int inputPos;
	private static String activationToken;

	static Vibrator vibrator;
	static SoundPool soundPool;
	private KeyboardView keyboardView;
	private AlertDialog dialog;
	private PopupType popupState = PopupType.None;
	private int inputRevision;
	private int bestScore;
	private byte[] candidateBits = new byte[512];
	private static long lastKeyTime;
	private static Typeface symbolTypeface;

	class KeyFlags {
		boolean active;
		boolean locked;
		boolean visible;
		boolean altOn;

		private KeyFlags() {}
	}

	/**
	 * Which character of the edited rule the symbol grid writes: Primary sets first, LongTap sets
	 * second, Mini sets third.
	 */
	enum KeyLayer {
		Primary,
		LongTap,
		Mini
	}

	class ModeHolder {
		KeyLayer kind;

		ModeHolder(KeyLayer state) {
			kind = state;
		}
	}

	/**
	 * Popup that is currently open; None when no popup is shown.
	 */
	enum PopupType {
		None,
		GearMenu,
		Confirmation,
		KeyboardVariantSelector,
		ClipContextMenu,
		EmojiPopupMenu,
		EditKeyMenu,
		EditKeyDialog
	};

	/**
	 * Opens the Edit Key dialog for one rule. Grid clicks and seek bars change the rule directly,
	 * and OK then normalizes the layers before applying it. The mini layer is offered only when
	 * onKitkat is false.
	 */
	@Override
	public void handleKey(final CharRule rule, boolean onKitkat) {
		boolean withMiniLayer = !onKitkat;
		int theme = getDialogTheme(KeyboardSettings.keyboardLayoutId == 1);
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, theme);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.editkey, null);

		// Dark text for layout 1, which uses a light dialog background, and light text otherwise.
		int fontColor = KeyboardSettings.keyboardLayoutId == 1 ? 0xFF282828 : 0xFFECECEC;

		final CheckBox useAltForAddons1 = (CheckBox) dialogView.findViewById(R.id.checkBoxSpecialKeyStyle);
		useAltForAddons1.setChecked(rule.enabled);
		useAltForAddons1.setTextColor(fontColor);

		dialogBuilder.setView(dialogView);
		dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RuContextKeyboard.this.dialog = null;
				popupState = PopupType.None;

				// Only add-on keys (first >= 0xFF00) keep the checkbox value, and 0xFFA0 is always
				// left disabled. Add-on keys lose their mini character before the fill-in steps
				// below run.
				rule.enabled = rule.first >= 0xFF00 ? useAltForAddons1.isChecked() : false;
				if (rule.first >= 0xFF00)
					rule.third = 0;	// add-on keys have no mini layer
				if (rule.first == 0xFFA0)
					rule.enabled = false;
				// Fills an empty long-tap character from the mini character, e.g. second 0 and
				// third 'x' give second 'x'.
				if (rule.second == 0 && rule.third != 0)
					rule.second = rule.third;
				// Copies a long-tap character into an empty mini slot unless it just repeats the
				// primary character.
				if (rule.third == 0 && rule.second != 0 && rule.second != rule.first)
					rule.third = rule.second;
				// Layers that only repeat the primary character are cleared, so the key ends up
				// with no extra layers.
				if (rule.second == rule.first && (rule.third == 0 || rule.third == rule.first))
					rule.second = rule.third = 0;
				if (keyboardView != null)
					keyboardView.applyEditedKey(rule);
			}
		});
		dialogBuilder.setNegativeButton(R.string.Cancel, null);

		dialog = dialogBuilder.create();
		// The state is set before show, so the dismiss listener and the OK handler can reset it to
		// None.
		popupState = PopupType.EditKeyDialog;

		final TextView primaryButton = (TextView) dialogView.findViewById(R.id.primaryKeyButton);
		final TextView longTapButton = (TextView) dialogView.findViewById(R.id.longTapKeyButton);
		final TextView miniButton = (TextView) dialogView.findViewById(R.id.miniKeyButton);
		TextView mainWidthCaption = (TextView) dialogView.findViewById(R.id.seekBarKeyWidthLabel);
		TextView offsetCaption = (TextView) dialogView.findViewById(R.id.seekBarKeyOffsetLabel);
		final TextView mainWidthPercent = (TextView) dialogView.findViewById(R.id.textViewKeyWidthPercent);
		final TextView offsetPercent = (TextView) dialogView.findViewById(R.id.textViewKeyOffsetPercent);
		final SeekBar mainWidthSeek = (SeekBar) dialogView.findViewById(R.id.seekBarKeyWidth);
		final SeekBar offsetSeek = (SeekBar) dialogView.findViewById(R.id.seekBarKeyOffset);

		primaryButton.setTextColor(fontColor);
		longTapButton.setTextColor(fontColor);
		miniButton.setTextColor(fontColor);
		mainWidthCaption.setTextColor(fontColor);
		offsetCaption.setTextColor(fontColor);
		mainWidthPercent.setTextColor(fontColor);
		offsetPercent.setTextColor(fontColor);
		if (!withMiniLayer)
			miniButton.setVisibility(View.GONE);

		// Sets up the controls for the key's initial character. The grid click listener repeats
		// this classification when the primary character changes, so changes here usually need to
		// be made there too.
		switch (rule.first) {
		case ' ':	// space key
			// The space key always gets width 100 and never has long-tap or mini characters.
			rule.index = 100;
			longTapButton.setEnabled(false);
			miniButton.setVisibility(withMiniLayer ? View.VISIBLE : View.GONE);
			miniButton.setEnabled(false);
			useAltForAddons1.setVisibility(View.GONE);
			useAltForAddons1.setEnabled(false);
			mainWidthCaption.setEnabled(false);
			mainWidthPercent.setEnabled(false);
			mainWidthSeek.setEnabled(false);
			rule.second = rule.third = 0;
			break;
		case '.':
		case ',':
			longTapButton.setEnabled(false);
			miniButton.setEnabled(false);
			miniButton.setVisibility(View.GONE);
			useAltForAddons1.setEnabled(false);
			useAltForAddons1.setVisibility(View.GONE);
			rule.second = rule.third = 0;
			break;
		case 0xFFE1:
		case 0xFFF9:
		case 0xFFF8:
		case 0xFF20:
		case 0xFF1F:
		case 0xFF1E:
		case 0xFF1D:
		case 0xFF1C:
		case 0xFF0B:
		case 0xFF09:
		case 0xFF01:
			longTapButton.setEnabled(false);
			miniButton.setEnabled(false);
			miniButton.setVisibility(View.GONE);
			useAltForAddons1.setEnabled(true);
			useAltForAddons1.setVisibility(View.VISIBLE);
			rule.second = rule.third = 0;
			break;
		default:
			if (rule.first >= 0xFF00) {
				miniButton.setEnabled(false);
				miniButton.setVisibility(View.GONE);
				useAltForAddons1.setEnabled(true);
				useAltForAddons1.setVisibility(View.VISIBLE);
				rule.third = 0;
			} else {
				longTapButton.setEnabled(true);
				miniButton.setVisibility(withMiniLayer ? View.VISIBLE : View.GONE);
				miniButton.setEnabled(withMiniLayer);
				useAltForAddons1.setEnabled(false);
				useAltForAddons1.setVisibility(View.GONE);
			}
			break;
		}

		final ScrollView symbolsScroll = (ScrollView) dialogView.findViewById(R.id.symbolsGridScrollView);
		final CharGridView symbolTable = new CharGridView(this, KeyboardSettings.cyrillicCharset,
			symbolTypeface, onKitkat);

		mainWidthPercent.setText(String.format("%d%%", rule.index));
		offsetPercent.setText(String.format("%d%%", rule.rank));
		mainWidthSeek.setMax(9);
		// Maps the stored width to the nearest seek bar step, e.g. index 150 gives progress 5 and
		// 250 or more gives 9.
		if (rule.index < 90)
			mainWidthSeek.setProgress(0);
		else if (rule.index < 115)
			mainWidthSeek.setProgress(1);
		else if (rule.index < 120)
			mainWidthSeek.setProgress(2);
		else if (rule.index < 128)
			mainWidthSeek.setProgress(3);
		else if (rule.index < 135)
			mainWidthSeek.setProgress(4);
		else if (rule.index < 160)
			mainWidthSeek.setProgress(5);
		else if (rule.index < 180)
			mainWidthSeek.setProgress(6);
		else if (rule.index < 195)
			mainWidthSeek.setProgress(7);
		else if (rule.index < 235)
			mainWidthSeek.setProgress(8);
		else
			mainWidthSeek.setProgress(9);

		offsetSeek.setMax(4);
		// Same bucketing for the offset, e.g. rank 50 gives progress 2.
		if (rule.rank < 25)
			offsetSeek.setProgress(0);
		else if (rule.rank < 35)
			offsetSeek.setProgress(1);
		else if (rule.rank < 65)
			offsetSeek.setProgress(2);
		else if (rule.rank < 85)
			offsetSeek.setProgress(3);
		else
			offsetSeek.setProgress(4);

		int bgColorPressed;	// Edit Key dialog
		int bgColor;	// Edit Key dialog

		if (KeyboardSettings.keyboardLayoutId == 1) {
			bgColor = android.R.color.background_light;
			bgColorPressed = 0xFFF4BA4F;
		} else {
			bgColor = android.R.color.background_dark;
			bgColorPressed = 0xFF3A5F82;
		}

		// Final copies of the colors so the anonymous listeners can capture them.
		final int selectedBgColor = bgColorPressed;
		final int normalBgColor = bgColor;
		// A mutable holder, since the listeners can only capture final locals but must share the
		// currently selected layer.
		final ModeHolder layer = new ModeHolder(KeyLayer.Primary);

		primaryButton.setTypeface(Typeface.DEFAULT_BOLD);
		primaryButton.setBackgroundColor(bgColorPressed);
		longTapButton.setBackgroundColor(bgColor);
		miniButton.setBackgroundColor(bgColor);

		primaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				primaryButton.setTypeface(Typeface.DEFAULT_BOLD);
				longTapButton.setTypeface(Typeface.DEFAULT);
				miniButton.setTypeface(Typeface.DEFAULT);
				primaryButton.setBackgroundColor(selectedBgColor);
				longTapButton.setBackgroundColor(normalBgColor);
				miniButton.setBackgroundColor(normalBgColor);
				layer.kind = KeyLayer.Primary;
				// If the primary character is not in the grid, it falls back to the placeholder
				// and the first cell is selected.
				if (scrollToChar(symbolsScroll, symbolTable, rule.first) < 0) {
					rule.first = CHAR_ZWNJ;
					symbolTable.setSelectedIndex(0);
				}
			}
		});
		longTapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				primaryButton.setTypeface(Typeface.DEFAULT);
				longTapButton.setTypeface(Typeface.DEFAULT_BOLD);
				miniButton.setTypeface(Typeface.DEFAULT);
				primaryButton.setBackgroundColor(normalBgColor);
				longTapButton.setBackgroundColor(selectedBgColor);
				miniButton.setBackgroundColor(normalBgColor);
				layer.kind = KeyLayer.LongTap;
				// If the long-tap character is not in the grid, the long-tap layer is cleared.
				if (scrollToChar(symbolsScroll, symbolTable, rule.second) < 0) {
					rule.second = 0;
					symbolTable.setSelectedIndex(0);
				}
			}
		});
		miniButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				primaryButton.setTypeface(Typeface.DEFAULT);
				longTapButton.setTypeface(Typeface.DEFAULT);
				miniButton.setTypeface(Typeface.DEFAULT_BOLD);
				primaryButton.setBackgroundColor(normalBgColor);
				longTapButton.setBackgroundColor(normalBgColor);
				miniButton.setBackgroundColor(selectedBgColor);
				layer.kind = KeyLayer.Mini;
				scrollToChar(symbolsScroll, symbolTable, rule.third);
			}
		});

		symbolsScroll.addView(symbolTable);
		final boolean withMini = withMiniLayer;

		symbolTable.setOnTableItemClickListener(new CharGridView.OnTableItemClickListener() {
			@Override
			public void onItemClick(int selectedIndex) {
				// An index outside the charset yields 0, which clears the selected layer.
				char ch = selectedIndex >= 0 && selectedIndex <
					KeyboardSettings.cyrillicCharset.length ?
					KeyboardSettings.cyrillicCharset[selectedIndex] : 0;
				switch (layer.kind) {
				case Primary:
					char curOldKey = rule.first;
					rule.first = ch;
					switch (rule.first) {
					case ' ':	// space key
						rule.index = 100;
						longTapButton.setEnabled(false);
						miniButton.setVisibility(withMini ? View.VISIBLE : View.GONE);
						miniButton.setEnabled(false);
						useAltForAddons1.setVisibility(View.GONE);
						useAltForAddons1.setEnabled(false);
						mainWidthCaption.setEnabled(false);
						mainWidthPercent.setEnabled(false);
						mainWidthSeek.setEnabled(false);
						rule.second = rule.third = 0;
						break;
					case ',':
					case '.':
					case 0xFFE1:
					case 0xFFF9:
					case 0xFFF8:
					case 0xFF20:
					case 0xFF1F:
					case 0xFF1E:
					case 0xFF1D:
					case 0xFF1C:
					case 0xFF0B:
					case 0xFF09:
					case 0xFF01:
						longTapButton.setEnabled(false);
						miniButton.setEnabled(false);
						miniButton.setVisibility(View.GONE);
						useAltForAddons1.setEnabled(true);
						useAltForAddons1.setVisibility(View.VISIBLE);
						rule.second = rule.third = 0;
						break;
					case 0xFFA0:
						miniButton.setEnabled(false);
						miniButton.setVisibility(withMini ? View.VISIBLE : View.GONE);
						rule.third = 0;
						break;
					default:
						if (rule.first >= 0xFF00) {
							miniButton.setEnabled(false);
							miniButton.setVisibility(View.GONE);
							useAltForAddons1.setEnabled(true);
							useAltForAddons1.setVisibility(View.VISIBLE);
							// Ticks the checkbox when switching from a regular key or from 0xFFA0
							// to an add-on key, and keeps the user's choice when moving between
							// other add-on keys.
							if (curOldKey < 0xFF00 || curOldKey == 0xFFA0)
								useAltForAddons1.setChecked(true);
							rule.third = 0;
						} else {
							longTapButton.setEnabled(true);
							miniButton.setVisibility(withMini ? View.VISIBLE : View.GONE);
							miniButton.setEnabled(withMini);
							useAltForAddons1.setEnabled(false);
							useAltForAddons1.setVisibility(View.GONE);
						}
						break;
					}

					mainWidthCaption.setEnabled(true);
					mainWidthPercent.setEnabled(true);
					mainWidthSeek.setEnabled(true);

					break;
				case LongTap:
					rule.second = ch;
					// A new long-tap character is copied to the mini layer when that layer is
					// empty, only repeats the primary character, or the pick is an add-on.
					if (miniButton.isEnabled() && (rule.third == 0 || rule.third == rule.first ||
						ch >= 0xFF00))

						rule.third = ch;
					break;
				case Mini:
					rule.third = ch;
					// The mirror case: a new mini character fills the long-tap layer under the
					// same conditions.
					if (longTapButton.isEnabled() && (rule.second == 0 || rule.second == rule.first
						|| ch >= 0xFF00))

						rule.second = ch;
					break;
				}
			}
		});
		mainWidthSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags change the rule. A value set in code keeps the stored width, e.g.
				// index 140 shows progress 5 but stays 140 until the user moves the bar.
				if (fromUser) {
					switch (progress) {
					case 0:
						rule.index = 85;
						break;
					case 1:
						rule.index = 100;
						break;
					case 2:
						rule.index = 110;
						break;
					case 3:
						rule.index = 125;
						break;
					case 4:
						rule.index = 130;
						break;
					case 5:
						rule.index = 150;
						break;
					case 6:
						rule.index = 175;
						break;
					case 7:
						rule.index = 190;
						break;
					case 8:
						rule.index = 200;
						break;
					case 9:
						rule.index = 250;
						break;
					}
					mainWidthPercent.setText(String.format("%d%%", rule.index));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		offsetSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					switch (progress) {
					case 0:
						rule.rank = 0;
						break;
					case 1:
						rule.rank = 25;
						break;
					case 2:
						rule.rank = 50;
						break;
					case 3:
						rule.rank = 75;
						break;
					case 4:
						rule.rank = 100;
						break;
					}
					offsetPercent.setText(String.format("%d%%", rule.rank));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(this);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// A service has no activity window, so the dialog is attached to the keyboard view's
		// window token.
		params.token = keyboardView.getWindowToken();
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		// Portrait width is the smaller of 5/6 of the screen and 90 mm. For example, a 1080 px
		// screen at 16 px/mm gives min(900, 1440) = 900. Landscape uses 4/5 of the screen and 120
		// mm.
		params.width = KeyboardMetrics.portrait ? Math.min((KeyboardMetrics.screenWidth * 5) / 6,
			(int) (KeyboardMetrics.pxPerMm * 90)) : Math.min((KeyboardMetrics.screenWidth * 4) / 5,
			(int) (KeyboardMetrics.pxPerMm * 120));
		// Portrait height is at most twice the width and 4/5 of the screen height. Landscape
		// height is at most half the width and 3/4 of the screen height.
		params.height = KeyboardMetrics.portrait ? Math.min(2 * params.width, (KeyboardMetrics.screenHeight * 4) / 5) :
			Math.min(params.width / 2, (KeyboardMetrics.screenHeight * 3) / 4);
		window.setAttributes(params);
		// The keyboard behind the dialog is not dimmed.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface unused) {
				// Selects the primary character once the dialog is shown, with the same
				// placeholder fallback as the primary button.
				if (scrollToChar(symbolsScroll, symbolTable, rule.first) < 0) {
					rule.first = CHAR_ZWNJ;
					symbolTable.setSelectedIndex(0);
				}
			}
		});
		dialog.show();
	}

	@Override
	public void sendKeyCode(short keyIndex) {
		raiseScores(inputPos, gestureState, keyIndex);
		bestScore = 0;
	}
}
