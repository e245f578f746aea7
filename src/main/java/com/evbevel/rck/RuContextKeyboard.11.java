package com.evbevel.rck;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.ArrayList;

import unnamed.CommandEncoder;
import unnamed.DictionaryData;
import unnamed.EmojiTable;
import unnamed.KeyboardListener;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardSettings;
import unnamed.KeyboardView;
import unnamed.ShortList;
import unnamed.SkinPainter;
import unnamed.SuggestionStripView;
import unnamed.SymbolDecoder;
import unnamed.TextInputState;
import unnamed.TextToken;
import unnamed.TextUtil;
import unnamed.WordDictionary;

public class RuContextKeyboard extends InputMethodService
	implements KeyboardView.KeyboardActionListener, DialogInterface.OnDismissListener, SuggestionStripView.InputListener
{
	private static int defaultBarColor;
	static SoundPool soundPool;
	private static DictionaryData dictionary;
	private static KeyboardListener keyboardData;
	public static boolean capsEnabled2;
	private static long lastKeyTime;
	private static String activationToken;
	private static int composingEnd2;
	private static int contextLimit;
	private static int[] customColors;
	private static int cursorPosition;
	
	static
	{
		customColors = new int[3];
		
		cursorPosition = KeyboardSettings.shadowColor;
	}
	
	private int appendBase;
	private int reservedOffset;
	private KeyboardView keyboardView;
	private AlertDialog dialog;
	private Resources resources;
	private LinearLayout candidateContainer;
	private int bestCost;
	private int selectionStart, selectionEnd;
	private long lastKeyTime2;
	private boolean autoCapitalize;
	private boolean candidatesShown2;
	private boolean autoSpace;
	private int lastCandidateIndex;
	private boolean punctuationSpace;
	private boolean autoCapEnabled;
	private boolean shiftLocked;
	private PopupType popupState = PopupType.None;
	private int capitalizeNext = 0;
	private StringBuilder commitBuffer = new StringBuilder(64);
	private short lastCommitChar = 0;
	private StringBuilder capitalizedBuffer = new StringBuilder(32);
	private ShortList scratch = new ShortList(32);
	private InputState inputState = new InputState();
	
	
	class StateFlags
	{
		boolean primary;
		boolean secondary;
		boolean tertiary;
		boolean quaternary;
		
		private StateFlags()
		{
		}
	}
	
	
	enum KeyLayer
	{
		Primary,
		LongTap,
		Mini,
	}
	
	
	enum PopupType
	{
		None,
		GearMenu,
		Confirmation,
		KeyboardVariantSelector,
		ClipContextMenu,
		EmojiPopupMenu,
		EditKeyMenu,
		EditKeyDialog
	}
	
	
	@Override
	public void onAreaPressed2(int k, Rect rr)
	{
		Resources res = resources;
		
		String[] buff;
		
		String[] buff4 = new String[]
				{
					res.getString(R.string.MoveToFront),
					res.getString(R.string.MoveToEnd),
					res.getString(R.string.MoveBack),
					res.getString(R.string.MoveForward),
					res.getString(R.string.Delete),
				};
		
		String[] buff2 = new String[]
				{
					res.getString(R.string.MoveToEnd),
					res.getString(R.string.MoveForward),
					res.getString(R.string.Delete)
				};
		
		String[] buff3 = new String[]
				{
				res.getString(R.string.MoveToFront),
				res.getString(R.string.MoveBack),
				res.getString(R.string.Delete)
			};
		
		
		boolean isStart = k == 0;
		boolean isEnd = (k + 1) == EmojiTable.getEmojiCount();
		
		
		// The first item can only move towards the end, the last one only towards the front
		if (!isStart)
		{
			if (isEnd)
			{
				buff2 = buff3;
			} else
			{
				buff2 = buff4;
			}
		}
		
		
		ArrayList<String> emojis = getClipboardEmojis(true);
		
		
		if (emojis != null && emojis.size() > 0)
		{
			buff = new String[buff2.length + 1];
			
			for (int i2 = 0; i2 < buff2.length; ++i2)
			{
				buff[i2] = buff2[i2];
			}
			
			buff[buff2.length] = String.format("%s (%d)", res.getString(R.string.Paste), emojis.size());
			
		} else
		{
			buff = buff2;
		}
		
		
		int themeId = getDialogTheme(KeyboardSettings.keyboardLayoutId == 1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, themeId);
		
		final int x = k;
		final ArrayList<String> emojis2 = emojis;
		
		
		DialogInterface.OnClickListener ccl = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int i)
			{
				// Popup state is cleared before the action so a dismiss during it sees no open
				// popup.
				dialog = null;
				popupState = PopupType.None;
				
				// With a single emoji, k is both first and last; the start branch wins here,
				// matching the start labels chosen above.
				if (isStart)
				{
					// Case numbers follow the label order of buff2, buff3 or buff4, with the paste
					// entry always last at index buff2.length; reordering either side alone makes
					// items run the wrong action.
					switch (i)
					{
						case 0:
							EmojiTable.moveToEnd(x);
							break;
						case 1:
							EmojiTable.swapWithNext(x);
							break;
						case 2:
							EmojiTable.removeEmoji(x);
							break;
						case 3:
							EmojiTable.insertEmojis(x, emojis2);
							break;
						default:
							break;
					}
					
				} else if (isEnd)
				{
					switch (i)
					{
						case 0:
							EmojiTable.duplicateEmoji(x);
							break;
						case 1:
							EmojiTable.swapWithPrevious(x);
							break;
						case 2:
							EmojiTable.removeEmoji(x);
							break;
						case 3:
							EmojiTable.insertEmojis(x, emojis2);
							break;
						default:
							break;
					}
					
				} else
				{
					switch (i)
					{
						case 0:
							EmojiTable.duplicateEmoji(x);
							break;
						case 1:
							EmojiTable.moveToEnd(x);
							break;
						case 2:
							EmojiTable.swapWithPrevious(x);
							break;
						case 3:
							EmojiTable.swapWithNext(x);
							break;
						case 4:
							EmojiTable.removeEmoji(x);
							break;
						case 5:
							EmojiTable.insertEmojis(x, emojis2);
							break;
						default:
							break;
					}
				}
				
				keyboardView.setPopupVisible(true);
			}
		};
		
		builder.setItems(buff, ccl);
		
		dialog = builder.create();
		
		popupState = PopupType.EmojiPopupMenu;
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(this);
		
		
		Window win = dialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		// An input method has no activity window, so the dialog attaches to the keyboard view's
		// window token as an attached dialog; otherwise it cannot be shown.
		lp.token = keyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		
		
		if (KeyboardSettings.hasSdk28)
		{
			// Compute the dialog's size and position
			lp.width = KeyboardMetrics.screenShortSide / 5;
			lp.height = KeyboardMetrics.screenShortSide / 4;
			// Centered horizontally: short side 1080 gives a 216 by 270 dialog at x 432 on a
			// 1080-wide screen.
			lp.x = (KeyboardMetrics.screenWidth - lp.width) / 2;
			lp.y = KeyboardMetrics.screenHeight - KeyboardMetrics.topInset - KeyboardMetrics.barHeight - (candidatesShown2 ? KeyboardMetrics.modeOffset : 0) + 4;
			lp.gravity = Gravity.LEFT | Gravity.TOP;
		}
		
		win.setAttributes(lp);
		
		// Flips the dialog's input-method focusability so it does not become the input method's
		// target.
		win.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		
		ListView h = dialog.getListView();
		
		if (h != null)
		{
			h.setFocusable(false);
		}
		
		dialog.show();
	}
	
	
	
	/**
	 * Negative offsets clamp to 0. When selecting, the selection always ends at the current
	 * selection end and its start never passes it; a missing connection or any failure does
	 * nothing.
	 */
	@Override
	public void moveCursorAndNotify(int offset, boolean sel)
	{
		try
		{
			{
				InputConnection ic = getCurrentInputConnection();
				
				
				if (ic != null)
				{
					int i = Math.max(offset, 0);
					
					
					if (sel)
					{
						ic.setSelection(Math.min(i, selectionEnd), selectionEnd);
					}
					else
					{
						ic.setSelection(i, i);
					}
				}
			}
			
		} catch (Exception ex)
		{
		}
	}
	
	
	
	@Override
	public void setKeyboard(SkinPainter kb)
	{
		defaultBarColor = kb.fillColor;
		
		
		// A background image takes precedence; otherwise a nonzero pressedKeyIndex overrides the
		// skin fill color.
		if (KeyboardSettings.backgroundImagePath.isEmpty())
		{
			candidateContainer.setBackgroundColor(KeyboardSettings.pressedKeyIndex != 0 ? KeyboardSettings.pressedKeyIndex : kb.fillColor);
		}
	}
	
	
	
	@Override
	public void onSuggestionPicked(TextToken su, int composingPosition, boolean partial, boolean swipeCommit)
	{
		TextInputState.scratchBuffer.setLength(0);
		
		int si = TextInputState.composing.length();
		
		boolean autoSp = autoSpace;
		
		boolean cap = capitalizeNext != 0;
		capitalizeNext = 0;
		
		int nextCapitals = keyboardView == null ? 0 : keyboardView.getNextCapitals();
		
		// A typed hyphen that the suggestion lacks is kept: the replacement is cut at the hyphen,
		// "-" becomes the prefix and no auto space follows.
		int pos = TextInputState.replacementBuffer.indexOf("-");
		
		if (pos >= 0 && su.text.indexOf("-") < 0)
		{
			TextInputState.prefixLength = pos;
			
			TextInputState.replacementBuffer.setLength(pos);
			TextInputState.suffixLength = 0;
			TextInputState.prefix = "-";
			
			autoSp = false;
		}
		
		
		boolean marked = su.type == 0 && su.mark != 0;
		// Marked suggestions never take the swipe-commit path.
		boolean force = swipeCommit && !marked;
		
		
		int len4 = su.text.length();
		boolean opt = TextInputState.idleCount != 0;
		
		lastKeyTime2 = 0;
		
		
		if (su.type == 1)
		{
			InputConnection di = getCurrentInputConnection();
			
			
			if (di != null)
			{
				commitBuffer.setLength(0);
				
				if (cap)
				{
					commitBuffer.append(' ');
				}
				
				
				if (force)
				{
					commitBuffer.append(su.text);
					
					TextInputState.reset(true);
					
					if (autoSpace)
					{
						TextInputState.pendingCount = 1;
						commitBuffer.append(' ');
					}
					else
					{
						TextInputState.idleCount = 0;
						TextInputState.composing.append(su.text);
					}
					
					
					di.beginBatchEdit();
					// An empty region at the cursor inserts the text without replacing typed
					// characters.
					di.setComposingRegion(selectionStart, selectionStart);
					
					di.commitText(su.text, 1);
					di.endBatchEdit();
				}
				else
				{
					commitBuffer.append(su.text);
					
					if (autoSpace)
					{
						TextInputState.pendingCount = 1;
						commitBuffer.append(' ');
					}
					
					// Region over the typed word: cursor 10 with 3 typed characters covers 7 to
					// 10.
					int start = selectionStart - TextInputState.composing.length();
					
					di.beginBatchEdit();
					di.setComposingRegion(start, selectionStart);
					di.commitText(commitBuffer, 1);
					di.endBatchEdit();
					
					
					// Only with punctuation spacing and no auto space is the next word
					// capitalized.
					capitalizeNext = punctuationSpace && !autoSpace ? 1 : 0;
				}
			}
		}
		else
		{
			if (!partial && su.start == 0 && su.type == 2 && CommandEncoder.searchMatch(su.text, false) == 0)
			{
				switch (KeyboardSettings.punctuationMode)
				{
					case 0:
						break;
					case 1:
						
						// Rewrites the suggestion's buffer in place through tertiaryKeys before
						// offering to add the word.
						for (int i = 0; i < su.buffer.count; ++i)
						{
							su.buffer.values[i] = TextUtil.tertiaryKeys[su.buffer.values[i]];
						}
						
						showAddToDictionary(su.buffer.values, su.text, false);
						return;
					
					default:
						
						// Mode 3 adds the word on a swipe commit, other modes on a plain pick.
						// After adding, force is cleared so the pick goes down the normal path,
						// and the type becomes 4 unless addWord returned 0.
						if (force == (KeyboardSettings.punctuationMode == 3))
						{
							StringBuilder word;
							
							if (inputState.flags == 1 && TextUtil.isAllStrong(su.text))
							{
								word = capitalizedBuffer;
								capitalizedBuffer.setLength(0);
								capitalizedBuffer.append(su.text);
								
								capitalizedBuffer.setCharAt(0, CommandEncoder.mapChar(capitalizedBuffer.charAt(0)));
							}
							else
							{
								word = su.text;
							}
							
							CommandEncoder.appendWeights(scratch.values, 0, word);
							su.type = (su.start = WordDictionary.addWord(scratch.values, word, true)) == 0 ? (byte) 0 : (byte) 4;
							
							force = false;
						}
						
						break;
				}
			}
			
			
			int pe;
			boolean append;
			
			
			if (force)
			{
				// While idle, the typed word is dropped. pe keeps its length so the replaced
				// region still covers it, and si becomes 0 so the whole suggestion counts as new.
				if (opt)
				{
					TextInputState.composing.setLength(0);
					SymbolDecoder.treeState.clear();
					
					pe = si;
					si = 0;
				}
				else
				{
					pe = 0;
				}
				
				
				if (!partial)
				{
					if (su.start > CommandEncoder.bufferLimit)
					{
						confirmRemoveWord(su.text, su.start);
						return;
					}
					
					int result;
					
					
					// The result is how many trailing characters stay uncommitted. Words under 4
					// characters commit whole, 4-character words keep 1 back, and longer ones use
					// a backward match. With no match, half of the untyped part stays back: len4
					// 10 and si 4 give 3, so composingPosition becomes 7.
					if (len4 < 4)
					{
						result = 0;
					}
					else if (len4 == 4)
					{
						result = 1;
					}
					else
					{
						result = CommandEncoder.findBackwardMatch(su.buffer.values, 0, len4);
						
						
						if (result < 0)
						{
							result = len4 <= 4 ? 0 : (len4 - si) / 2;
						}
						else if (len4 - result < si)
						{
							result = len4 - si;
						}
					}
					
					composingPosition = Math.max(si, len4 - result);
				}
				
				
				if (TextInputState.numericResult == null && TextInputState.idleCount == 0)
				{
					// Caps the committed length at toolbarPadding characters past what was typed:
					// with padding 2 and si 3, at most 5.
					composingPosition = Math.min(composingPosition, KeyboardSettings.toolbarPadding + si);
				}
				
				append = true;
			}
			else
			{
				if (marked)
				{
					int startOffset = selectionStart - TextInputState.composing.length();
					commitBuffer.setLength(0);
					
					if (cap)
					{
						commitBuffer.append(' ');
					}
					
					
					InputConnection di = getCurrentInputConnection();
					
					if (di != null)
					{
						commitBuffer.append(su.text);
						
						if (autoSpace)
						{
							commitBuffer.append(' ');
						}
						
						
						di.beginBatchEdit();
						di.setComposingRegion(startOffset, startOffset + len4);
						di.commitText(commitBuffer, 1);
						di.endBatchEdit();
						
						capitalizeNext = punctuationSpace && !autoSpace ? 1 : 0;
					}
					
					return;
				}
				
				pe = 0;
				append = partial;
			}
			
			
			InputConnection di = getCurrentInputConnection();
			
			if (di != null)
			{
				// A pending space hides the previous character, so the capitalization checks below
				// see none.
				char lastChar = TextInputState.pendingCount == 0 ? TextInputState.lastChar : '\0';
				
				
				if (TextInputState.prefix != null)
				{
					int fl = TextInputState.prefix.length();
					
					// The prefix must be at least composingPosition long; its first characters are
					// compared through mapChar against the suggestion.
					if (fl >= composingPosition)
					{
						boolean match = true;
						
						for (int i = 0; i < composingPosition; ++i)
						{
							if (CommandEncoder.mapChar(TextInputState.prefix.charAt(i))
								!= CommandEncoder.mapChar(su.text.charAt(i)))
							{
								match = false;
								break;
							}
						}
						
						
						if (match)
						{
							if (append)
							{
								// Only the characters beyond what was already typed are added
								CharSequence added = su.text.subSequence(si,
									Math.max(si, composingPosition));
								
								
								TextInputState.composing.append(added);
								
								TextInputState.suffixLength = TextInputState.tailLength;
								TextInputState.prefix = null;
								TextInputState.tailLength = 0;
								
								composingEnd2 = selectionStart + added.length();
								
								
								di.beginBatchEdit();
								di.setComposingRegion(selectionStart, selectionStart + fl);
								di.commitText(added, 1);
								di.endBatchEdit();
								
								appendBase = 0;
								appendTyped(true);
								return;
							}
							
							// A single closing punctuation prefix also removes the pending spaces
							// before the typed word.
							int off = fl == 1 && TextUtil.isClosingPunct(TextInputState.prefix.charAt(0)) ?
								TextInputState.pendingCount : 0;
							
							
							commitBuffer.setLength(0);
							commitBuffer.append(su.text);
							
							if (autoSpace)
							{
								commitBuffer.append(' ');
							}
							
							TextInputState.lastChar = su.text.charAt(len4 - 1);
							
							
							int ns = selectionStart - si - off;
							int ne = selectionStart + TextInputState.prefixLength + TextInputState.tailLength;
							
							
							// Example: ns 7 and "word " committed gives an end position of 12.
							composingEnd2 = commitBuffer.length() + ns;
							
							
							di.beginBatchEdit();
							di.setComposingRegion(ns, ne);
							
							di.commitText(commitBuffer, 1);
							di.endBatchEdit();
							
							
							boolean keepPreviousWord = (su.type < 8 || CommandEncoder.entryLength(SymbolDecoder.lastEntry) < 254
								|| CommandEncoder.getGlyphWidth(SymbolDecoder.lastEntry) >= 5) &&
								(TextInputState.mode == 1 || TextInputState.composing.length() > 0 || appendBase > 0);
							
							
							TextInputState.setComposing(su.text, su.start, su.position, keepPreviousWord, autoSpace, contextLimit);
							requestSuggestions(false);
							
							capitalizeNext = punctuationSpace && !autoSpace ? 1 : 0;
							
							return;
						}
					}
				}
				
				
				if (append)
				{
					CharSequence vNew;
					
					// After an expression ending in '=', the whole suggestion text is new.
					if (TextInputState.numericResult != null && si > 1 && TextInputState.composing.charAt(si - 1) == '=')
					{
						vNew = su.text;
					}
					else if (composingPosition >= si)
					{
						vNew = su.text.subSequence(si, composingPosition);
					}
					else
					{
						// The suggestion is shorter than what was typed, so composing restarts
						// from the committed part.
						TextInputState.composing.setLength(0);
						SymbolDecoder.treeState.clear();
						
						vNew = su.text.subSequence(0, composingPosition);
					}
					
					
					SymbolDecoder.finished = false;
					SymbolDecoder.hasDictionary = false;
					
					
					CharSequence v2 = su.text.subSequence(0, composingPosition);
					commitBuffer.setLength(0);
					
					
					if (cap)
					{
						commitBuffer.append(' ');
						TextInputState.pendingCount = 1;
					}
					
					commitBuffer.append(v2);
					// Example: cursor 20, si 0, pe 4 replaces from 16.
					int ns = selectionStart - si - pe;
					
					
					composingEnd2 = commitBuffer.length() + ns;
					
					
					di.beginBatchEdit();
					di.setComposingRegion(ns, selectionStart);
					di.commitText(commitBuffer, 1);
					di.endBatchEdit();
					
					
					// While the committed part still extends the typed text, typing continues from
					// it; otherwise composing is replaced with the committed part.
					if (TextUtil.matchesPrefix(v2, TextInputState.composing))
					{
						TextInputState.composing.append(vNew);
						
						appendBase = 0;
						appendTyped(!partial);
					}
					else
					{
						TextInputState.composing.setLength(0);
						TextInputState.composing.append(v2);
						
						requestSuggestions(false);
					}
				}
				else
				{
					boolean punct = TextUtil.isSentenceEnd(su.text.charAt(0)) && TextUtil.isSentenceEnd(su.text.charAt(len4 - 1));
					
					// Next-capitals becomes 1 only when it is 0 and shift is locked or the text is
					// sentence-ending punctuation with auto-capitalization on; a pending 1 is
					// cleared by any non-punctuation word.
					if ((!shiftLocked && (!punct || !autoCapEnabled)) || nextCapitals != 0)
					{
						if (nextCapitals == 1 && !punct)
						{
							keyboardView.setNextCapitals(0);
						}
					}
					else
					{
						keyboardView.setNextCapitals(1);
					}
					
					
					// Pending spaces before the cursor to remove. Normally one is kept
					// (pendingCount 2 gives 1). All go when the suggestion opens with closing
					// punctuation and its last code is at most lastCommitChar. Always 0 without
					// auto space.
					int off = autoSpace ? Math.max(TextInputState.pendingCount - (
						TextUtil.isClosingPunct(su.text.charAt(0))
						&& su.buffer.values[su.buffer.count - 1] <= lastCommitChar ? 0 : 1)
						, 0) : 0;
					
					
					char c = su.text.charAt(0);
					
					
					// Closing punctuation attaches to the previous word by removing every pending
					// space, except '.', ':' or ';' opening a longer text; an ellipsis ("..")
					// still attaches.
					if (TextUtil.isClosingPunct(c) && (len4 == 1 || c != '.' && c != ':' && c != ';'
						|| su.text.charAt(1) == '.'))
					{
						off = TextInputState.pendingCount;
					}
					else
					{
						if (TextInputState.pendingCount == 0)
						{
							cap = cap
								|| autoSpace && (TextUtil.isClosingPunct(lastChar) || TextUtil.isUpperLetter(lastChar) || lastChar == '\u2014')
								|| punctuationSpace && TextUtil.isUpperLetter(lastChar);
							
							
							// Capitalizes the token only after a sentence end, at decoder offset
							// 0, when its first one or two characters are plain.
							if (cap && autoCapEnabled && autoCapitalize && SymbolDecoder.startOffset == 0
								&& TextUtil.isSentenceEnd(lastChar) && TextUtil.isPlainChar(su.text.charAt(0))
								&& (len4 == 1 || TextUtil.isPlainChar(su.text.charAt(1))))
							{
								CommandEncoder.transformToken(su, 1, false);
							}
						}
						
						cap = cap || (capitalizeNext != 0 && TextUtil.isUpperLetter(c));
					}
					
					
					int ns = selectionStart - si - off;
					int ne = selectionStart + TextInputState.prefixLength;
					
					// The replaced region reaches past the cursor over the prefix and the trailing
					// suffix; with punctuation spacing only, one suffix character is left in
					// place.
					if (autoSpace)
					{
						ne += TextInputState.suffixLength;
					}
					else if (punctuationSpace && TextInputState.suffixLength != 0)
					{
						ne += TextInputState.suffixLength - 1;
					}
					
					
					TextInputState.composing.setLength(0);
					
					// Keeps the pending-space count equal to the spaces still before the cursor.
					TextInputState.pendingCount -= off;
					
					commitBuffer.setLength(0);
					
					
					if (cap)
					{
						commitBuffer.append(' ');
					}
					
					commitBuffer.append(su.text);
					
					
					boolean b = (su.type < 8 || CommandEncoder.entryLength(SymbolDecoder.lastEntry) < 254
						|| CommandEncoder.getGlyphWidth(SymbolDecoder.lastEntry) >= 5) &&
						(TextInputState.mode == 1 || si > 0 || appendBase > 0);
					TextInputState.setComposing(su.text, su.start, su.position, b, autoSp, contextLimit);
					
					// Passed as commitText's cursor position: 2 puts the cursor one past the
					// inserted text, after the space already following the cursor, instead of
					// adding another.
					int rv = 1;
					
					
					// Trailing space is either appended now or already present after the cursor
					if (autoSp)
					{
						int last = su.buffer.count - 1;
						if (su.buffer.values[last] > lastCommitChar || TextUtil.isClosingPunct(su.text.charAt(last)))
						{
							if (TextInputState.suffixLength == 0)
							{
								commitBuffer.append(' ');
							}
							else
							{
								rv = 2;
							}
						}
					}
					
					
					composingEnd2 = commitBuffer.length() + ns;
					
					
					di.beginBatchEdit();
					di.setComposingRegion(ns, ne);
					
					di.commitText(commitBuffer, rv);
					
					di.endBatchEdit();
					
					
					requestSuggestions(false);
					
					capitalizeNext = punctuationSpace && !autoSpace ? 1 : 0;
				}
			}
		}
	}
	
	
	
	@Override
	public void commitText(CharSequence text)
	{
		int length = text.length();
		
		if (length == 0)
		{
			return;
		}
		
		
		InputConnection di = getCurrentInputConnection();
		
		
		if (di != null)
		{
			di.beginBatchEdit();
			// The text replaces the current selection.
			di.setComposingRegion(selectionStart, selectionEnd);
			
			
			di.commitText(text, 1);
			
			
			// Single characters never get a trailing space. Text ending in punctuation gets one
			// only when the character before the mark is upper-case ("A." checks 'A'); a trailing
			// combining acute accent never gets one.
			if (autoSpace && text.length() > 1)
			{
				char code = text.charAt(length - 1);
				
				
				switch (code)
				{
					case '!':
					case ')':
					case ',':
					case '.':
					case ':':
					case ';':
					case '?':
						// Space after punctuation only when it follows an upper-case letter
						length -= 2;
						
						if (TextUtil.isUpperLetter(text.charAt(length)))
						{
							di.commitText(" ", 1);
						}
						
						break;
						
					case '\u0301':
						break;
						
					default:
						
						di.commitText(" ", 1);
						
						break;
				}
			}
			
			
			di.endBatchEdit();
		}
	}
}
