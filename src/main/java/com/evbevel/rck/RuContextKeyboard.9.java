package com.evbevel.rck;
import android.content.DialogInterface;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.os.Message;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.CommandEncoder;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardSettings;
import unnamed.KeyboardView;
import unnamed.SuggestionStripView;
import unnamed.TextInputState;
import unnamed.TextToken;
import unnamed.TextUtil;
import unnamed.TokenTable;
import unnamed.text9;

public class RuContextKeyboard
extends InputMethodService
implements KeyboardView.KeyboardActionListener, DialogInterface.OnDismissListener, SuggestionStripView.InputListener
{
	private static boolean keyActionPending;
	static SoundPool soundPool;
	public static boolean capsEnabled2;
	private static long lastTimestamp;
	private static String lastText;
	private static int savedIndex;
	private static boolean savedFlag;
	private static int[] customColors = new int[3];
	private static int cursorPosition = KeyboardSettings.defaultCursorPosition;
	private static final int[] cursorOffsets = { 0, 2, 4, 6 };
	private int appendBase;
	private char lastChar;
	private KeyboardView keyboardView;
	private int selectionStart;
	private int selectionEnd;
	private boolean handlerEnabled;
	private int autoCapPending;
	private boolean hasText;
	private int composingLength;
	private boolean isSpaceAutoInserted;
	private int candidateCount2;
	private boolean isPunctuationMode;
	private int lastKeyCode;
	private boolean isMultiTap;
	private boolean candidatesShown2;
	private boolean autoSpace;
	private boolean autoCapEnabled;
	private boolean shiftLocked;
	private int composeStart;
	private int compLength;
	private int candidateCount;
	private int savedPosition;
	private boolean composing;
	private short lastCommitChar = 0;
	private int lastCandidateEnd = -1;
	private int editEnd = 0;
	private CandidateBuffer candidateBuffer = new CandidateBuffer();
	private InputHandler handler;

	class KeyFlags
	{
		boolean active;
		boolean altOn;
		boolean locked;
		boolean visible;

		private KeyFlags() {
		}
	}

	class ModeHolder
	{
		KeyLayer kind;
		
		ModeHolder(final KeyLayer layer) {
			this.kind = layer;
		}
	}

	class CandidateBuffer
	{
		int length;
		TextToken current;
		ArrayList<TextToken> candidates;
		TextToken alternate;
		
		private CandidateBuffer() {
		}
		
		void reset() {
		}
		
		/**
		 * Codes are encoded from the untransformed string and appended after the token buffer's
		 * existing length, while the shown text is transformed.
		 */
		void addCandidate(final String s, final int suggestionType, final byte type) {
			final TextToken token = CommandEncoder.blockPool.obtain();
			token.type = type;
			token.start = 0;
			token.text.append(s);
			CommandEncoder.transformText(token.text, suggestionType);
			token.buffer.length = CommandEncoder.encode(token.buffer.codes, token.buffer.length, s, s.length());
			RuContextKeyboard.this.candidateBuffer.candidates.add(token);
		}
	}
	
	class InputState
	{
		ContextFetchState menuType;
		int start;
		int end;
		int count;
		int mark;
		int flags;
		int count2;
		StringBuilder buffer;
		boolean isActive;
		
		private InputState() {
			this.menuType = ContextFetchState.None;
			this.buffer = new StringBuilder(64);
		}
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
		EditKeyDialog;
	}
	
	// Moves exact and corrected matches within the suggestion list and picks the
	// candidates that are offered for automatic replacement.
	private void reorderCandidates() {
		final int typedLength = text9.treeState.length;
		final ArrayList<TextToken> candidates = text9.nodeStack;
		this.candidateBuffer.current = null;
		this.candidateBuffer.alternate = null;
		// The mode is read once and cleared, so a non-zero editEnd affects only this call; later
		// calls fall back to mode 0.
		final int mode = this.editEnd;
		this.editEnd = 0;
		int size = candidates.size();
		if (size > 1) {
			if (mode == 0) {
				int exactIndex = -1;
				int markedIndex = -1;
				int plainIndex = -1;
				int index = 0;
				for (final TextToken token : candidates) {
					if (token.mark == 0) {
						if (exactIndex < 0 && token.text.length() == typedLength) {
							exactIndex = index;
						}
						if (plainIndex < 0) {
							plainIndex = index;
						}
					}
					else if (markedIndex < 0) {
						markedIndex = index;
					}
					index++;
				}
				if (exactIndex < 0 && text9.treeState.code != 0 && (KeyboardSettings.useSplitKeys || CommandEncoder.getGlyphWidth(text9.treeState.code) >= 245) && text9.treeState.length > 1 && this.appendBase == 0) {
					int insertAt;
					if (KeyboardMetrics.useWideLayout && size >= 2) {
						insertAt = 2;
					}
					else {
						// cursorOffsets is indexed by layoutMode, which must be 0..3. For example,
						// with size 3 and layoutMode 2 the offset is 4, so insertAt is 3.
						insertAt = Math.min(size, RuContextKeyboard.cursorOffsets[KeyboardMetrics.layoutMode]);
					}
					this.addClipEntry(insertAt);
					// Indices at or after insertAt are bumped by one so they still point at the
					// same tokens once the entry is added at that position.
					if (plainIndex >= insertAt) {
						plainIndex++;
					}
					if (markedIndex >= insertAt) {
						markedIndex++;
						if (KeyboardMetrics.useWideLayout && markedIndex >= text9.pageState.limit) {
							final int lastShown = insertAt - 1;
							final TextToken token = candidates.get(lastShown);
							candidates.remove(lastShown);
							candidates.add(token);
							if (plainIndex == lastShown) {
								int movedIndex = candidates.size() - 1;
							}
							int previousMarked = markedIndex - 1;
							int previousInsert = insertAt - 1;
						}
					}
					int grownSize = size + 1;
				}
				else {
					if (exactIndex >= 0) {
						final TextToken token = candidates.get(exactIndex);
						this.candidateBuffer.current = token;
						final short[] tokenCodes = token.buffer.codes;
						final short[] typedCodes = text9.codeBuffer;
						if (!TextUtil.changesWhenNarrowed(token.text.charAt(0)) || TextUtil.changesWhenNarrowed(TextInputState.composing.charAt(0))) {
							final int codeCount = token.buffer.length;
							// The codes are compared only up to the token's own length. typedCodes
							// must hold at least that many entries. Any difference demotes the
							// token from current to a possible alternate.
							for (int i = 0; i < codeCount; i++) {
								if (tokenCodes[i] != typedCodes[i]) {
									this.candidateBuffer.current = null;
									// An alternate is offered only when the symbol row is shown
									// and the token does not carry the default start.
									this.candidateBuffer.alternate = !KeyboardSettings.showSymbolRow || token.start == CommandEncoder.defaultStart ? null : token;
									break;
								}
							}
						}
						else {
							this.candidateBuffer.current = null;
							this.candidateBuffer.alternate = !KeyboardSettings.showSymbolRow || token.start == CommandEncoder.defaultStart ? null : token;
						}
					}
					else if (markedIndex >= 0 && plainIndex > markedIndex && plainIndex >= 0) {
						final TextToken wantedToken = candidates.get(markedIndex);
						// The marked token trades places with the plain one only for input of five
						// or more letters or a mark of 2 or higher.
						if (typedLength >= 5 || wantedToken.mark >= 2) {
							candidates.set(markedIndex, candidates.get(plainIndex));
							candidates.set(plainIndex, wantedToken);
							plainIndex = markedIndex;
						}
					}
					else if (markedIndex >= 0) {
						final TextToken anotherWantedToken = candidates.get(markedIndex);
						this.candidateBuffer.alternate = KeyboardSettings.showSymbolRow && (anotherWantedToken.buffer.length == text9.treeState.length || (plainIndex < 0 && anotherWantedToken.buffer.length <= text9.treeState.length + 1)) ? anotherWantedToken : null;
						if (markedIndex > 2 && (anotherWantedToken.type >= 6 || anotherWantedToken.mark == 1)) {
							if (exactIndex >= 2) {
								exactIndex++;
							}
							candidates.remove(markedIndex);
							candidates.add(2, anotherWantedToken);
						}
					}
					// For long input the exact-length match goes to the front, ahead of any other
					// reordering.
					if (typedLength >= KeyboardSettings.maxInt) {
						if (exactIndex > 0) {
							final TextToken exactToken = candidates.get(exactIndex);
							candidates.remove(exactIndex);
							candidates.add(0, exactToken);
						}
					}
					else if (text9.startValue != 1) {
						if (plainIndex > 0) {
							final TextToken firstToken = candidates.get(0);
							final TextToken plainToken = candidates.get(plainIndex);
							// && binds tighter than ||. The plain token stays put when it is short
							// and low-typed (with typedLength 3 it must also be at least 15
							// shorter in length than the first), or when the first token has more
							// than 2 fewer codes than it.
							if (plainToken.type < 6 && typedLength < 4 && (typedLength != 3 || plainToken.length + 15 <= firstToken.length) || firstToken.buffer.length + 2 < plainToken.buffer.length) {
								final TextToken topToken = candidates.get(0);
								final TextToken secondToken = candidates.get(1);
								// The top two are swapped only if the second has exactly the typed
								// length, the first is longer, and the second's start passes the
								// active mask.
								if ((topToken.type < 6 || secondToken.type >= topToken.type) && topToken.text.length() > typedLength && secondToken.text.length() == typedLength && CommandEncoder.matchesMask(secondToken.start, text9.flagMask & CommandEncoder.activeMask)) {
									candidates.set(0, secondToken);
									candidates.set(1, topToken);
								}
							}
							else {
								final int nextIndex = plainIndex + 1;
								if (nextIndex < size) {
									final TextToken followingToken = candidates.get(nextIndex);
									if (followingToken.type >= 6) {
										// nextIndex is removed before plainIndex so that
										// plainIndex stays valid. The plain token then lands at 0
										// with the following token at 1.
										candidates.remove(nextIndex);
										candidates.remove(plainIndex);
										candidates.add(0, plainToken);
										candidates.add(1, followingToken);
									}
									else {
										candidates.remove(plainIndex);
										candidates.add(0, plainToken);
									}
								}
								else {
									candidates.remove(plainIndex);
									candidates.add(0, plainToken);
								}
							}
							final TextToken topToken = candidates.get(0);
							if (topToken.mark != 0) {
								// An alternate needs the symbol row and either equal code length,
								// or no plain token and at most one extra code.
								this.candidateBuffer.alternate = !KeyboardSettings.showSymbolRow || topToken.buffer.length != text9.treeState.length && (plainIndex >= 0 || topToken.buffer.length > text9.treeState.length + 1) ? null : topToken;
							}
						}
						else {
							final TextToken firstToken = candidates.get(0);
							final TextToken secondToken = candidates.get(1);
							if ((firstToken.type < 6 || secondToken.type >= firstToken.type) && secondToken.type >= 3 && firstToken.text.length() > typedLength && secondToken.text.length() == typedLength && CommandEncoder.matchesMask(secondToken.start, text9.flagMask & CommandEncoder.activeMask)) {
								candidates.set(0, secondToken);
								candidates.set(1, firstToken);
							}
						}
					}
				}
			}
			else if (text9.treeState.code != 0 || text9.pendingCount != 0) {
				// The target slot for the typed-length match is 0 in mode 1 and 2 in the wide
				// layout when there are at least two candidates.
				if (mode == 1) {
					size = 0;
				}
				else if (KeyboardMetrics.useWideLayout && size >= 2) {
					size = 2;
				}
				final Iterator<TextToken> iterator = candidates.iterator();
				int matchIndex = 0;
				TextToken match;
				while (true) {
					if (!iterator.hasNext()) {
						match = null;
						break;
					}
					match = iterator.next();
					if (match.mark != 0 || match.text.length() != typedLength) {
						matchIndex++;
						continue;
					}
					// The matched token's text is replaced by what was actually typed, recased by
					// autoCapPending, so the strip echoes the input.
					match.start = CommandEncoder.searchMatch(TextInputState.composing, false);
					match.text.setLength(0);
					match.text.append(TextInputState.composing);
					CommandEncoder.transformText(match.text, this.autoCapPending);
					break;
				}
				if (match != null) {
					candidates.remove(matchIndex);
					candidates.add(size, match);
				}
				else if (text9.treeState.code != 0) {
					this.addClipEntry(size);
				}
			}
			if (KeyboardMetrics.useWideLayout && candidates.size() > 2) {
				final TextToken firstToken = candidates.get(0);
				// In the wide layout, a single-code first token whose code is at or below
				// lastCommitChar moves to slot 2 when the next token starts above it.
				if (firstToken.buffer.length == 1 && firstToken.buffer.codes[0] <= this.lastCommitChar && candidates.get(1).buffer.codes[0] > this.lastCommitChar) {
					candidates.remove(0);
					candidates.add(2, firstToken);
				}
			}
		}
		else if (size == 1) {
			final TextToken textToken12 = candidates.get(0);
			if (textToken12.buffer.length == TextInputState.composing.length()) {
				if (textToken12.mark == 0) {
					this.candidateBuffer.current = textToken12;
				}
				else if (KeyboardSettings.showSymbolRow && textToken12.mark <= 2 && textToken12.mark * 3 <= textToken12.buffer.length) {
					this.candidateBuffer.alternate = textToken12;
				}
			}
		}
		// The shared text9.nodeStack is reordered in place, so this list is the one the strip
		// shows, not a copy.
		this.candidateBuffer.candidates = text9.nodeStack;
	}	
	
	private void cycleInputMode() {
		int selectionMode = KeyboardSettings.selectionMode;
		// With a top key in modes 3 and above, pointerId toggles between 0 and 1 before the mode
		// switch below.
		if (selectionMode >= 3 && this.keyboardView != null && this.keyboardView.hasTopKey()) {
			int nextPointer = 0;
			if (KeyboardSettings.pointerId >= 1) {
				nextPointer = 0;
			}
			else {
				nextPointer = 1;
			}
			KeyboardSettings.pointerId = this.resolveShiftState(nextPointer);
			this.keyboardView.refreshAlphaSwitch();
		}
		// Mode 0 moves to the resolved shift state, modes 1 and 2 return to 0, and mode 6 returns
		// to the saved pointerId. Other modes stay unchanged.
		switch (selectionMode) {
			case 0: {
				if (KeyboardSettings.selectionMode >= 3) {
					this.updateCapitalization();
				}
				selectionMode = this.resolveShiftState(1);
				KeyboardSettings.touchCount = selectionMode;
				break;
			}
			case 1:
			case 2: {
				if (KeyboardSettings.selectionMode >= 3) {
					this.updateCapitalization();
				}
				KeyboardSettings.touchCount = 0;
				selectionMode = 0;
				break;
			}
			case 6: {
				if (KeyboardSettings.selectionMode >= 3) {
					this.updateCapitalization();
				}
				selectionMode = KeyboardSettings.pointerId;
				break;
			}
			default: {
				break;
			}
		}
		if (selectionMode != KeyboardSettings.selectionMode) {
			KeyboardSettings.selectionMode = selectionMode;
			if (this.keyboardView != null) {
				this.keyboardView.refreshKeyboardState(false);
			}
		}
	}
	
	private void enterLockedMode() {
		// Modes below 3 are saved in pointerId so that toggleMode and cycleInputMode can return to
		// them from mode 6.
		if (KeyboardSettings.selectionMode <= 4) {
			if (KeyboardSettings.selectionMode < 3) {
				KeyboardSettings.pointerId = KeyboardSettings.selectionMode;
				switch (KeyboardSettings.selectionMode) {
					case 0: {
						KeyboardSettings.touchCount = 0;
						break;
					}
					case 2:
					case 1: {
						KeyboardSettings.touchCount = this.resolveShiftState(1);
						break;
					}
				}
			}
			if (6 != KeyboardSettings.selectionMode) {
				KeyboardSettings.selectionMode = 6;
				if (this.keyboardView != null) {
					this.keyboardView.refreshKeyboardState(false);
					this.keyboardView.refreshAlphaSwitch();
				}
			}
		}
	}
	
	private void toggleMode() {
		// Leaving a mode of 3 or higher restores pointerId. Otherwise the current mode is saved
		// there before entering mode 3.
		if (KeyboardSettings.selectionMode >= 3) {
			this.updateCapitalization();
			KeyboardSettings.selectionMode = KeyboardSettings.pointerId;
		}
		else {
			switch (KeyboardSettings.selectionMode) {
				case 0: {
					KeyboardSettings.touchCount = 0;
					break;
				}
				case 1:
				case 2: {
					KeyboardSettings.touchCount = this.resolveShiftState(1);
					break;
				}
			}
			KeyboardSettings.pointerId = KeyboardSettings.selectionMode;
			KeyboardSettings.selectionMode = 3;
		}
		this.keyboardView.refreshKeyboardState(false);
	}
	
	@Override
	public int getSelectionStart() {
		return this.selectionStart;
	}
	
	@Override
	public void clearCandidates() {
		int spaceAdjust = 0;
		final int nextCapitals;
		// Sends a left-shift key-up (ACTION_UP, KEYCODE_SHIFT_LEFT) to the target app.
		if (this.isPunctuationMode) {
			this.getCurrentInputConnection().sendKeyEvent(new KeyEvent(1, 59));
		}
		if (this.isMultiTap) {
			this.commitMultiTap();
		}
		RuContextKeyboard.keyActionPending = false;
		if (this.composingLength == 0) {
			this.refreshState(true);
		}
		else {
			++this.candidateCount2;
			boolean singleTap;
			if (this.composingLength == 1) {
				singleTap = true;
			}
			else {
				singleTap = false;
			}
			// With densityFactor 2, multi-character composing is dropped without being committed.
			if (KeyboardSettings.densityFactor == 2 && !singleTap) {
				this.composingLength = 0;
				this.refreshState(true);
			}
			else {
				if (this.keyboardView == null) {
					// With no view, nextCapitals is -1, which matches none of the checks below, so
					// no capitalisation message is sent.
					nextCapitals = -1;
				}
				else {
					nextCapitals = this.keyboardView.getNextCapitals();
				}
				this.composingLength = 0;
				// The previous key code is kept. 67 is KEYCODE_DEL, which changes how
				// resetComposing behaves.
				final int lastKeyCode = this.lastKeyCode;
				this.lastKeyCode = 0;
				text9.advanceEpoch();
				if (this.isSpaceAutoInserted) {
					this.keyboardView.refreshKeyboardState(false);
				}
				// The mode is captured here so that the view is refreshed once at the end if
				// anything in between changed it.
				final int selectionMode = KeyboardSettings.selectionMode;
				if (this.candidatesShown2) {
					if (this.hasText) {
						if (!singleTap || TextInputState.scratchBuffer.length() == 0) {
							this.composeStart = -1;
							this.candidateCount = 0;
							this.compLength = 0;
							this.composing = false;
							TextInputState.scratchBuffer.setLength(0);
							int autoCapPending = 0;
							if (nextCapitals > 1) {
								autoCapPending = 3;
							}
							this.autoCapPending = autoCapPending;
							this.resetComposing(true, true, lastKeyCode == 67 && TextInputState.prefixLength == 0);
						}
						else if (this.compLength > 0) {
							final int composeStart = this.composeStart;
							// The commit end is composeStart+compLength+candidateCount, one less
							// without autoSpace. For example, 10+4+2-1 gives 15.
							if (this.autoSpace) {
								spaceAdjust = 0;
							}
							else {
								spaceAdjust = -1;
							}
							this.commitComposing(composeStart, this.composeStart + this.compLength + this.candidateCount + spaceAdjust);
						}
						else if (TextInputState.displayBuffer.length() != 0) {
							if (KeyboardSettings.hideDelay != 0 && !this.composing) {
								// charToIndex is masked to 0..255 before being stored as a short.
								TokenTable.storeToken(TextInputState.previousMode, (short)(CommandEncoder.charToIndex[TextInputState.displayBuffer.charAt(0)] & 0xFF), TextInputState.mode);
							}
							this.commitComposing(this.composeStart, this.composeStart + this.candidateCount);
						}
						else {
							int autoCapPending2 = 0;
							if (nextCapitals > 1) {
								autoCapPending2 = 3;
							}
							this.autoCapPending = autoCapPending2;
							this.resetComposing(true, true, lastKeyCode == 67 && TextInputState.prefixLength == 0);
						}
					}
					else {
						this.requestSuggestions(TextInputState.composing.length() > 0);
					}
				}
				else if (this.hasText) {
					this.updateContext(true, false);
				}
				// In shift-lock, capitals follow the cursor boundary. Otherwise they follow
				// sentence start and autoCapEnabled. arg1 1 is sent when capitals are wanted but
				// nextCapitals is 0, and arg1 0 is sent in the reverse case.
				if (this.handlerEnabled) {
					if (this.shiftLocked) {
						final boolean cursorAtBoundary = this.isCursorAtBoundary(true);
						if (cursorAtBoundary && nextCapitals == 0) {
							final Message obtain = Message.obtain();
							obtain.what = 195;
							obtain.arg1 = 1;
							this.handler.sendMessage(obtain);
						}
						else if (!cursorAtBoundary && nextCapitals == 1) {
							final Message obtain2 = Message.obtain();
							obtain2.what = 195;
							obtain2.arg1 = 0;
							this.handler.sendMessage(obtain2);
						}
					}
					else {
						final boolean sentenceStart = this.isSentenceStart(!this.candidatesShown2);
						if (sentenceStart && this.autoCapEnabled && nextCapitals == 0) {
							final Message obtain3 = Message.obtain();
							obtain3.what = 195;
							obtain3.arg1 = 1;
							this.handler.sendMessage(obtain3);
						}
						else if (!sentenceStart && nextCapitals == 1) {
							final Message obtain4 = Message.obtain();
							obtain4.what = 195;
							obtain4.arg1 = 0;
							this.handler.sendMessage(obtain4);
						}
					}
				}
				if (selectionMode != KeyboardSettings.selectionMode) {
					this.keyboardView.refreshKeyboardState(false);
				}
				this.refreshState(false);
				if (this.keyboardView != null && this.keyboardView.hasSwipeHints()) {
					this.updatePriorityKeys();
				}
			}
		}
	}
	
}
