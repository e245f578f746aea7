package com.evbevel.rck;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.TextView;
import java.util.ArrayList;

import unnamed.CommandEncoder;
import unnamed.KeyboardSettings;
import unnamed.KeyboardView;
import unnamed.SuggestionStripView;
import unnamed.SymbolDecoder;
import unnamed.TextInputState;
import unnamed.TextToken;
import unnamed.TextUtil;
import unnamed.WordDictionary;

public class RuContextKeyboard extends InputMethodService implements
		KeyboardView.KeyboardActionListener, DialogInterface.OnDismissListener, SuggestionStripView.InputListener {

	private static Typeface symbolTypeface;

	static SoundPool soundPool;

	static Vibrator vibrator;

	private static RuContextKeyboard instance;

	private static long lastKeyTime;

	private static int composingEnd2;

	private static int[] customColors = new int[3];

	private static final byte[] SALT = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private int currentKeyIndex;

	private int composingEnd;

	private int selectedCandidate;

	private int bestScore;

	private char lastChar;

	private KeyboardView keyboardView;

	private AlertDialog dialog;

	private Resources resources;

	private int selectionStart;

	private short bestPriority;

	private int selectionEnd;

	private long lastKeyTime2;

	private int autoCapPending;

	private int actionId;

	private boolean candidatesShown2;

	private boolean autoSpace;

	private boolean punctuationSpace;

	private boolean autoCapEnabled;

	private boolean shiftLocked;

	private boolean doubleSpaceEnabled;

	private boolean isKeyboardLocked;

	private boolean isEmojiOpen;

	private PopupType popupState = PopupType.None;

	private StringBuilder singleChar = new StringBuilder(1);

	private StringBuilder doubleSpaceBuffer = new StringBuilder(2);

	private int capitalizeNext = 0;

	private StringBuilder recentText = new StringBuilder(48);

	private StringBuilder commitBuffer = new StringBuilder(64);

	private int activeIndex = -1;

	private CandidateBuffer candidateBuffer = new CandidateBuffer();

	private int[] candidateStarts = new int[512];
	private int[] candidateEnds = new int[512];
	private short[] candidatePriorities = new short[512];
	private short[] candidateMasks = new short[512];
	private int[] candidateSources = new int[512];

	private byte[] candidateModes = new byte[512];

	private int[] altLinks = new int[512];

	private final byte[] keyCategories;

	private InputHandler handler;

	class Counter {
		int count;

		private Counter() {}
	}

	class KeyFlags {
		boolean altOn;
		boolean locked;
		boolean active;
		boolean visible;

		private KeyFlags() {}
	}

	class CaseCycler {

		int caseState;

		CharSequence original;

		StringBuilder working;

		short[] keyCodes;

		private boolean keepOriginal;

		/**
		 * keepOriginal is fixed from the original text, not the current working copy.
		 */
		CaseCycler(CharSequence original, short[] keyCodes) {
			this.original = original;
			this.working = new StringBuilder(original.length());
			this.working.append(original);
			this.keyCodes = keyCodes;
			this.keepOriginal = TextUtil.isAllBreakable(original);
		}

		/**
		 * Plain text alternates toTitleCase and toFullWidth; all-breakable text goes toHalfWidth
		 * or back to the original; anything else alternates toHalfWidth and toFullWidth.
		 */
		void toggleCase() {
			if (TextUtil.isAllPlain(working)) {
				if (caseState > 0) {
					TextUtil.toFullWidth(working);
					caseState = 0;
				} else {
					TextUtil.toTitleCase(working);
					caseState = 1;
				}
			} else {
				if (TextUtil.isAllBreakable(working)) {
					if (this.keepOriginal) {
						TextUtil.toHalfWidth(working);
						caseState = 0;
					} else {
						working.setLength(0);
						working.append(original);
						caseState = 0;
					}
				} else {
					if (caseState > 0) {
						TextUtil.toFullWidth(working);
						caseState = 0;
					} else {
						TextUtil.toHalfWidth(working);
						caseState = 1;
					}
				}
			}
		}
	}

	enum PopupType {
		None,
		GearMenu,
		Confirmation,
		KeyboardVariantSelector,
		ClipContextMenu,
		EmojiPopupMenu,
		EditKeyMenu,
		EditKeyDialog
	}

	private void commitCharacter(InputConnection ic, char charCode) {
		switch (charCode) {
			// Deliberate fall-through: this code becomes a space, then like a typed space clears
			// the pending space before the shared path.
			case '\uffc8':
				charCode = ' ';
			case ' ':
				capitalizeNext = 0;
			default: {
				int capitals;
				if (keyboardView == null)
					capitals = -1;
				else
					capitals = keyboardView.getNextCapitals();

				// Characters below a space commit nothing and change no state.
				if (charCode < ' ') {
					return;
				}

				// With shiftLocked a space re-arms the capital; any other character clears a
				// pending capital of 1.
				if (shiftLocked && charCode == ' ') {
					if (capitals == 0)
						keyboardView.setNextCapitals(1);
				} else {
					if (capitals == 1)
						keyboardView.setNextCapitals(0);
				}

				CharSequence text = null;
				int start = 0;
				boolean sendShiftUpdate = true;
				int count = this.recentText.length();
				int pendingSpace = 0;

				if (charCode == ' ') {
					long now = SystemClock.uptimeMillis();
					// Second space within the timeout: replace the spaces with the configured text
					if (doubleSpaceEnabled && now <= lastKeyTime2
							&& lastChar == ' ') {

						// With autoSpace every trailing space is stripped from the history and
						// replaced; otherwise at most one space is.
						if (autoSpace) {
							int i = count;
							while (i != 0) {
								i--;
								if (this.recentText.charAt(i) != ' ') {
									i++;
									this.recentText.setLength(i);
									break;
								}
							}
							start = count - i;
						} else {
							if (count != 0
									&& this.recentText.charAt(count - 1) == ' ') {
								start = 1;
							}
						}

						commitBuffer.setLength(0);
						commitBuffer.append(KeyboardSettings.doubleSpaceText);
						if (autoSpace)
							commitBuffer.append(' ');

						text = commitBuffer;
						// Recount because the history may have been shortened above.
						count = this.recentText.length();

						if (isKeyboardLocked && autoCapEnabled && capitals == 0) {
							if (keyboardView != null)
								keyboardView.setNextCapitals(1);
							sendShiftUpdate = false;
						}
					}

					// The deadline lasts KeyboardSettings.panelWidth ms; any non-space sets it to
					// 0, so only consecutive spaces qualify.
					lastKeyTime2 = now + KeyboardSettings.panelWidth;
					lastChar = ' ';
				} else {
					lastKeyTime2 = 0;
				}

				if (text == null) {
					text = singleChar;

					if ((autoSpace || punctuationSpace)
							&& TextUtil.isClosingPunct(charCode)) {
						// Trailing spaces are stripped so the mark attaches to the preceding word.
						int i = count;
						while (i != 0) {
							i--;
							if (this.recentText.charAt(i) != ' ') {
								i++;
								this.recentText.setLength(i);
								break;
							}
						}
						start = count - i;

						// With autoSpace the mark goes through doubleSpaceBuffer, except a '.'
						// right after a digit or a ',' right after a number, so "3.5" and "1,000"
						// stay joined; trimmed spaces or an empty history always take the
						// doubleSpaceBuffer path.
						if (autoSpace
								&& (start > 0
								|| i <= 0
								||
								((charCode != '.' || !TextUtil
										.isAsciiDigit(this.recentText
												.charAt(i - 1))) && (charCode != ',' || !TextUtil
										.endsWithNumber(
												this.recentText, 0, i))))) {
							doubleSpaceBuffer.setCharAt(0, charCode);
							text = doubleSpaceBuffer;

							if (autoCapEnabled
									&& TextUtil.isSentenceEnd(charCode)
									&& capitals == 0) {
								keyboardView.setNextCapitals(1);
								sendShiftUpdate = false;
							}
						} else {
							singleChar.setCharAt(0, charCode);
							// A comma typed without its own space gets one before the next character
							if (charCode == ',' && (autoSpace || punctuationSpace))
								pendingSpace = 2;
						}
					} else if (charCode == '"' && autoSpace) {
						singleChar.setCharAt(0, charCode);

						int i = count;
						while (i != 0) {
							i--;
							if (this.recentText.charAt(i) != ' ') {
								i++;
								this.recentText.setLength(i);
								break;
							}
						}
						int trimmed = count - i;

						CharSequence prefixBuffer = ic.getTextBeforeCursor(64, 0);
						boolean isClosingQuote = false;

						if (prefixBuffer != null) {
							// Starts one before the end, so a quote directly before the cursor is
							// not used; j + 1 therefore stays in range.
							for (int j = prefixBuffer.length() - 2; j >= 0; j--) {
								if (prefixBuffer.charAt(j) == '"') {
									j++;
									char c = prefixBuffer.charAt(j);
									if (c >= '!' && !TextUtil.isClosingPunct(c)) {
										isClosingQuote = true;
									}
									break;
								}
							}
						}

						// A quote counts as closing when the character after the previous quote is
						// printable and not closing punctuation; then it attaches to the word like
						// punctuation.
						if (isClosingQuote) {
							doubleSpaceBuffer.setCharAt(0, charCode);
							text = doubleSpaceBuffer;

							if (capitals == 1) {
								Message msg = Message.obtain();
								msg.what = 195;
								msg.arg1 = 0;
								handler.sendMessage(msg);
								sendShiftUpdate = false;
							}
						} else {
							// An opening quote replaces nothing, so start stays 0.
							trimmed = start;
						}
						start = trimmed;
					} else {
						singleChar.setCharAt(0, charCode);

						if (charCode == ' ' && count != 0
								&& TextUtil.isSentenceEnd(this.recentText.charAt(count - 1))) {
							if (autoCapEnabled && capitals == 0) {
								keyboardView.setNextCapitals(1);
								sendShiftUpdate = false;
							}

							if (shiftLocked && capitals == 0) {
								keyboardView.setNextCapitals(1);
								sendShiftUpdate = false;
							}
						}
					}
				}

				// Example: cursor 10, two trailing spaces replaced (start 2), two committed chars:
				// the composing end is 10.
				composingEnd2 = selectionStart - start + text.length();

				ic.beginBatchEdit();
				// The region covers the start characters before the cursor, so the commit replaces
				// them; with start 0 the text is only inserted.
				ic.setComposingRegion(selectionStart - start, selectionStart);

				if (capitalizeNext != 0) {
					if (!TextUtil.isClosingPunct(charCode)) {
						ic.commitText(" ", 1);
						this.recentText.append(" ");
						composingEnd2++;
					}
					capitalizeNext = 0;
				}

				ic.commitText(text, 1);

				ic.endBatchEdit();

				this.recentText.append(text);
				count = this.recentText.length();

				// Keep only the last 24 characters once the buffer is full
				if (count >= 48) {
					for (int i = 0, idx = count - 24; i < 24; i++, idx++) {
						this.recentText.setCharAt(i, this.recentText.charAt(idx));
					}
					this.recentText.setLength(24);
				}

				// A pending value of 2 makes the next character first commit a space unless it is
				// closing punctuation; a typed space clears it, so no second space appears.
				capitalizeNext = pendingSpace;

				if (sendShiftUpdate) {
					// An opening quote (first in history, or after a space or newline) sends no
					// update.
					if (charCode == '"') {
						int len = this.recentText.length();
						if (len != 1) {
							if (len < 2) {
								break;
							}
							char prev = this.recentText.charAt(len - 2);
							if (prev == ' ' || prev == '\n') {
								break;
							}
						}
					}
					Message msg = Message.obtain();
					msg.what = 195;
					msg.arg1 = 0;
					handler.sendMessage(msg);
				}

				break;
			}

			case '\uff0a':

				// With an editor action set, trailing spaces are removed and the action replaces
				// Enter.
				if (actionId != 0) {
					removeSpacesBeforeCursor(true);
					ic.performEditorAction(actionId);
					break;
				}

				if (KeyboardSettings.enableSound) {
					if ((autoSpace && actionId != 0))
						removeSpacesBeforeCursor(false);
				}

				sendKeyCode(ic, KeyEvent.KEYCODE_ENTER);
				this.updateContext(true, true);
				break;

			case '\uff0b':
				sendKeyCode(ic, KeyEvent.KEYCODE_DEL);
				break;

			case '\uffa0': {
				capitalizeNext = 0;

				int capitals;
				if (keyboardView == null)
					capitals = -1;
				else
					capitals = keyboardView.getNextCapitals();

				if (shiftLocked) {
					if (capitals == 0)
						keyboardView.setNextCapitals(1);
				} else {
					if (capitals == 1)
						keyboardView.setNextCapitals(0);
				}

				ic.beginBatchEdit();
				ic.setComposingRegion(selectionStart, selectionStart);
				// Commits a no-break space at the cursor without touching the history or the
				// double-space deadline.
				ic.commitText("\u00A0", 1);
				ic.endBatchEdit();

				break;
			}
		}
	}

	private void sendKeyCode(InputConnection ic, int keyCode) {
		ic.beginBatchEdit();
		long time = SystemClock.uptimeMillis();

		// Down and up share one down time and are wrapped in a batch edit so the editor sees a
		// single key press.
		ic.sendKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN,
				keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
				KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));

		ic.sendKeyEvent(new KeyEvent(time, SystemClock.uptimeMillis(),
				KeyEvent.ACTION_UP, keyCode, 0, 0,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
				KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
		ic.endBatchEdit();
	}

	private void sendKeyCodeWithMeta(InputConnection ic, int keyCode, int metaState) {
		ic.beginBatchEdit();
		long time = SystemClock.uptimeMillis();

		ic.sendKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN,
				keyCode, 0, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
				KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));

		ic.sendKeyEvent(new KeyEvent(time, SystemClock.uptimeMillis(),
				KeyEvent.ACTION_UP, keyCode, 0, metaState,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
				KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
		ic.endBatchEdit();
	}

	/**
	 * With candidates shown and a collapsed selection, prefixLength characters after the cursor
	 * are deleted too.
	 */
	private void deleteWordBeforeCursor(InputConnection ic, boolean selectionStartEndAreEqual) {
		int cut = 0;

		if (selectionStart != selectionEnd) {
			ic.beginBatchEdit();
			ic.setComposingRegion(selectionStart, selectionEnd);
			ic.commitText("", 1);
			ic.endBatchEdit();
		} else if (candidatesShown2 && selectionStartEndAreEqual) {
			cut = TextInputState.prefixLength;
		}

		CharSequence cur = ic.getTextBeforeCursor(64, 0);

		if (cur == null || cur.length() == 0) {
			return;
		}

		int start = 0, end = cur.length();
		int i = end;

		// Skip trailing spaces
		while (i > 0 && cur.charAt(--i) == ' ')
			;

		if (i > 0) {
			char ch = cur.charAt(i);

			if (TextUtil.isStrongChar(ch)) {
				// Apostrophes join the word only when it ends in an ASCII letter, so "don't" is
				// deleted whole.
				boolean watchApostrophes = (ch >= 'A' && ch <= 'Z')
						|| (ch >= 'a' && ch <= 'z');

				while (i > 0) {
					ch = cur.charAt(i - 1);
					if (TextUtil.isStrongChar(ch)
							|| ch == '-'
							|| ch == '_'
							|| (watchApostrophes && ch == '\''))
						i--;
					else
						break;
				}
			}

			else {
				// Non-word text is deleted as one run of printable non-space characters.
				while (i > 0) {
					ch = cur.charAt(i - 1);
					if (!TextUtil.isStrongChar(ch)
							&& ch != ' '
							&& ch >= ' ')
						i--;
					else
						break;
				}
			}

			// If the scan reaches index 0, all fetched text (up to 64 chars) is deleted.
			start = i;
		}

		if (end == start && cut == 0) {
			resetComposing(true, true, true);
		} else {
			ic.deleteSurroundingText(end - start, cut);
		}

	}

	private void confirmRemoveWord(CharSequence quotedWordString,
								   final int wordId) {
		int theme = getDialogTheme(KeyboardSettings.keyboardLayoutId == 1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);

		final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				dialog = null;
				popupState = PopupType.None;
				WordDictionary.remove(wordId);

				if (candidatesShown2) {
					requestSuggestions(true);
				}
			}
		};

		final DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int whichButton) {
				dialog = null;
				popupState = PopupType.None;
			}
		};

		builder.setMessage(resources.getString(
				R.string.ConfirmRemoveWordFromDictionary, quotedWordString));
		builder.setPositiveButton(R.string.Yes, dialogListener);
		builder.setNegativeButton(R.string.No, cancelClick);

		AlertDialog created = builder.create();
		dialog = created;

		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(this);
		popupState = PopupType.Confirmation;

		Window window = created.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// An input method has no activity window, so dialogs attach to the keyboard view's token.
		lp.token = keyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		// Not focusable, so the editor keeps input focus while the dialog is open.
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		created.show();
	}

	private void showMessageDialog(String message, int titleResId) {
		int theme = getDialogTheme(KeyboardSettings.keyboardLayoutId == 1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
		builder.setMessage(message);
		builder.setPositiveButton(titleResId, null);
		// This local shadows the field, so the message dialog is not tracked by popupState.
		AlertDialog dialog = builder.create();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.token = keyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		dialog.show();
	}

	private void resetComposing(boolean commitResults,
								boolean commitAutoCorrection, boolean commitHandlerMessages) {

		this.composingEnd = 0;
		// Incrementing currentKeyIndex marks a new composing session.
		this.currentKeyIndex++;

		// An open emoji state keeps the scratch buffer once, then clears the flag.
		if (isEmojiOpen) {
			isEmojiOpen = false;
		} else {
			TextInputState.scratchBuffer.setLength(0);
		}

		this.updatePriorityKeys();
		SymbolDecoder.noSymbol = -1;

		if (candidatesShown2) {
			autoCapPending = 0;

			if (commitAutoCorrection) {
				if (updateContext(commitResults, commitHandlerMessages)) {
					requestSuggestions(false);
				}
			} else {
				updateContext(commitResults, commitHandlerMessages);
			}
		} else {
			updateContext(commitResults, false);
		}
	}

	private void showAddToDictionary(final short[] chars, final CharSequence quotedWordString, final boolean noCorrection) {
		int theme = getDialogTheme(KeyboardSettings.keyboardLayoutId == 1);
		final CaseCycler cycler = new CaseCycler(quotedWordString, chars);

		// Captures the candidate list held when the dialog opens.
		final ArrayList<TextToken> variants = this.candidateBuffer.candidates;

		AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);

		final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				dialog = null;
				popupState = PopupType.None;

				int r = WordDictionary.addWord(cycler.keyCodes, cycler.working, true);

				if (!noCorrection) {
					int count = variants.size();
					for (int i = 0; i < count; i++) {
						TextToken v = variants.get(i);

						// Only the first type-2 candidate is applied; type becomes 0 when addWord
						// returns 0, otherwise 4.
						if (v.type == 2) {
							v.start = r;
							v.type = (r == 0) ? (byte) 0 : (byte) 4;

							applyCandidate(v, v.buffer.code, false, false);
							return;
						}
					}
				} else {
					if (candidatesShown2) {
						scheduleRefresh();
					}
				}

			}
		};

		final DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int whichButton) {
				dialog = null;
				popupState = PopupType.None;

				if (!noCorrection) {
					for (TextToken v : variants) {
						// Cancel reverts every type-2 candidate to type 0.
						if (v.type == 2) {
							v.type = 0;
							applyCandidate(v, v.buffer.code, false, false);
						}
					}
				}
			}
		};
		View titleView = LayoutInflater.from(this).inflate(
				R.layout.add_to_dictionary, null);
		builder.setView(titleView);
		final TextView txtAddToDictionary = (TextView) titleView
				.findViewById(R.id.txtAddToDictionary);
		txtAddToDictionary
				.setTextColor((KeyboardSettings.keyboardLayoutId == 1) ? 0xFF2F2F2F
						: 0xFFE8E8E8);
		txtAddToDictionary.setText(resources.getString(
				R.string.ConfirmAddWordToDictionary, cycler.working));

		Button btnToggleCase = (Button) titleView
				.findViewById(R.id.btnToggleCase);
		btnToggleCase.setTypeface(symbolTypeface);
		btnToggleCase.setText("\u00d3");

		btnToggleCase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cycler.toggleCase();
				txtAddToDictionary.setText(resources.getString(
						R.string.ConfirmAddWordToDictionary, cycler.working));
			}
		});

		builder.setPositiveButton(R.string.Yes, dialogListener);
		builder.setNegativeButton(R.string.No, cancelClick);

		AlertDialog created = builder.create();
		dialog = created;

		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(this);
		popupState = PopupType.Confirmation;

		Window window = created.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.token = keyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		created.show();
	}

	private boolean trySelectCandidate(int code) {

		boolean changed = false;

		int count = SymbolDecoder.dictReader.count;

		// Masking keeps the index in 0..511, matching the 512-entry candidate arrays.
		int idx = (code) & 511;
		int start = this.candidateStarts[idx];
		int end = this.candidateEnds[idx];
		byte keyIndex = this.candidateModes[idx];

		byte category = this.keyCategories[keyIndex];
		int alt;

		// Ranges of 38 or more entries are never searched and count as rejected.
		if (end - start < 38) {
			alt = CommandEncoder.findBestEntry(start, end, category, count, SymbolDecoder.lastN);

			int width = CommandEncoder.getGlyphWidth(alt);

			int source = this.candidateSources[idx];

			// Bonus for short, well-matched candidates
			int thr = 0;

			// The width bonus applies only when the mask is at most 2 and the source at most 6.
			if ((this.candidateMasks[idx] <= 2) && (source <= 6)) {
				if (width >= 253)
					thr = 134217728;
				else if (width >= 245)
					thr = 100663296;
				else if (width >= 228)
					thr = 67108864;
			}

			// Score is the bonus plus width scaled by 65536 and divided by source + 1, e.g. width
			// 250 and source 1 with the 245 bonus give 100663296 + 8192000 = 108855296; only a
			// negative total rejects the candidate.
			if ((thr + ((width << 16) / (source + 1))) <= -1) {
				code = -1;
				alt = 0;
			}
		} else {
			code = -1;
			alt = 0;
		}

		// The alt != 0 test also keeps a rejected code of -1 from indexing altLinks.
		if ((alt != 0) && (alt != this.selectedCandidate)) {

			this.altLinks[code] = alt;
			this.bestPriority = this.candidatePriorities[(code) & 511];
			this.bestScore = 0;
			this.selectedCandidate = alt;
			changed = true;
		}

		return changed;
	}
}
