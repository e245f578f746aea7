package com.evbevel.rck;

import android.content.DialogInterface;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.inputmethod.InputConnection;

import unnamed.TextInputState;
import unnamed.KeyboardView;
import unnamed.CharNormalizer;
import unnamed.SymbolDecoder;
import unnamed.KeyboardSettings;
import unnamed.SuggestionStripView;
import unnamed.Candidate;
import unnamed.TextUtil;
import unnamed.Dictionary;

/**
 * An input method whose stroke-matching state lives in parallel 512-slot arrays; static fields are
 * shared by every instance.
 */
public class RuContextKeyboard
        extends InputMethodService
        implements KeyboardView.KeyboardActionListener,
        DialogInterface.OnDismissListener,
        SuggestionStripView.InputListener {
	/**
	 * The 512-slot parallel arrays are used as a ring: every slot index is masked with this value,
	 * so a position past 511 wraps back to slot 0.
	 */
	private static final int CHAIN_CAP = 0x1FF;

	private static boolean candidatesShown;
	private static int actionState;
	static SoundPool soundPool;
	static Vibrator vibrator;
	private static Dictionary dictionary;
	private static long lastKeyTime;
	private static int composingEnd;
	private static long lastSoundMillis;
	private static int committedEnd;
	public static int inputFlags = -1;
	private int currentKeyIndex;
	private int historyIndex;
	private int inputPos;
	private int wordStartPos;
	private int mode;
	private int bestScore;
	private int generation;
	private int currentLevel;
	private int cursorSpan;
	private int lineCount;
	private int keyCodeCount;
	private char lastChar;
	private KeyboardView keyboardView;
	private int pendingCount;
	private int cursorHint;
	private int keyWidth;
	private int keyHeight;
	private int keyPadding;
	private int modifierState;
	private int lastModifierState;
	private int autoRepeatInterval;
	private int gestureState;
	private int bestIndex;
	private int bestCost1;
	private int bestIndex2;
	private int bestCost2;
	private int selectionStart;
	private short bestPriority;
	private int selectionEnd;
	private long lastPressTime;
	private int autoCapPending;
	private boolean autoCapEnabled;
	private int capitalizeNext = 0;
	private StringBuilder commitBuffer = new StringBuilder(64);
	CursorMode caretMode = CursorMode.MoveCaret;
	private int lastCandidateEnd = -1;
	private CandidateBuffer candidateBuffer = new CandidateBuffer();
	private int[] cursorHistory = new int[64];
	private int[] candidateScores = new int[512];
	private int[] candidateStarts = new int[512];
	private int[] cachedLeft = new int[512];
	private int[] cachedRight = new int[512];
	private short[] bestScore2 = new short[512];
	private short[] bestLink = new short[512];
	private int[] candidateOffsets = new int[512];
	private short[] altKeyCodes = new short[512];
	private short[] candidateMasks = new short[512];
	private int[] candidateSources = new int[512];
	private short[] candidateTypes = new short[512];
	private byte[] bestKind = new byte[512];
	private byte[] candidateModes = new byte[512];
	private int[] candidateHashes = new int[512];
	private short[] candidateIds = new short[512];
	private int[] candidateIndexMap = new int[512];
	private int[] candidatePrefixLen = new int[512];
	private int[] candidateSuffixLen = new int[512];
	private short[] candidateGroups = new short[512];
	private int[] bestLinks = new int[512];
	private int[] altLinks = new int[512];
	private byte[] candidateBits = new byte[512];
	private byte[] candidateTags = new byte[512];
	private int[] bitSets = new int[512];
	private short[] candidateBonus = new short[512];
	private byte[] candidateExtra = new byte[512];
	private char[] charBuffer = new char[16];
	private int[] keyCodeBuffer;
	private int[] soundBuffer;
	private PendingKey holderState;
	private InputHandler handler;

	enum CursorMode {
		MoveCaret,
		MoveSelection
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

	enum ContextFetchState {
		None,
		GetInitialContext,
		AppendPrefix;
	}

	class KeyFlags {
		boolean active;
		boolean visible;
		boolean locked;
		boolean altOn;

		private KeyFlags() {}
	}

	@Override
	public void sendKeyEvent(short baseScore, char ch, short delta, byte weight, byte flags, int posCode, int angleCode) {
		// flags indexes a 16-char buffer, so it must stay within 0..15; onAngleChanged reads slot
		// 1.
		charBuffer[flags] = ch;
		// Drop the event when its base score exceeds the score of the newest slot.
		if (baseScore > bestScore2[(inputPos - 1) & CHAIN_CAP]) return;
		short charWeight = CharNormalizer.getCharWeight(ch);
		// Flag bit 4 raises the score for the new node by one; flags equal to 2 marks a
		// non-countable key that never overwrites bestKind.
		short nextScore = (flags & 4) != 0 ? (short) (baseScore + 1) : baseScore;
		boolean countable = flags != 2;
		short charClass = (short) SymbolDecoder.charClassIndex[charWeight];
		int wordBit = SymbolDecoder.wordTable[charWeight];
		boolean cyclic = (flags & 8) == 0;
		int wordMask = cyclic ? -1 : 0;
		// posCode packs x in the low 16 bits and y in the high 16; prefix lengths store it the
		// same way.
		int localX = posCode & 0xFFFF;
		int localY = posCode >>> 16;
		int i = autoRepeatInterval - 1;
		int n = Math.min(512, autoRepeatInterval);
		// Scan backwards over at most 512 slots from the newest one, stopping at the first slot
		// scored below baseScore.
		for (; n > 0; n--, i--) {
			int idx = i & CHAIN_CAP;
			int old = bestScore2[idx];
			if (old < baseScore) break;
			if (old == baseScore) {
				if (bestLink[idx] == charWeight) {
					int oldMode = candidateModes[idx];
					if (oldMode < nextScore || oldMode < 2) continue;
					if (i < gestureState) gestureState = i;
					bestScore2[idx] = nextScore;
					if (nextScore != old) candidateIndexMap[idx] = 0;
					if (flags != 2) bestKind[idx] = flags;
					candidatePrefixLen[idx] = posCode;
					candidateSuffixLen[idx] = angleCode;
					candidateGroups[idx] = (short) generation;
					int alt = candidateMasks[idx] + weight;
					candidateMasks[idx] = (short) alt;
					int currentAlt = altKeyCodes[idx];
					// When bestScore is 0 the slot is always refreshed; otherwise only a smaller
					// delta replaces the stored one.
					if (delta >= currentAlt && bestScore != 0) continue;
					int postDelta = candidateOffsets[idx];
					// Shift the accumulated offset by the improvement only, so it stays the sum
					// over the whole chain.
					candidateOffsets[idx] = postDelta + (delta - currentAlt);
					altKeyCodes[idx] = delta;
					// The distance is scaled by 4 / (mode + 4), so longer chains pay less per
					// unit: an offset of 10 costs 10 at mode 0 but 5 at mode 4.
					int total = alt + ((candidateOffsets[idx] << 2) / (oldMode + 4));
					candidateSources[idx] = total;
					// Keep the two lowest totals seen since the last angle reset; onAngleChanged
					// relies on both.
					if (total < bestCost1) {
						bestCost2 = bestCost1;
						bestIndex2 = bestIndex;
						bestCost1 = total;
						bestIndex = idx;
					} else if (total < bestCost2) {
						bestCost2 = total;
						bestIndex2 = idx;
					}
					if (oldMode > 1) {
						byte tag = candidateTags[idx];
						if (tag == 0 || oldMode >= 4) {
							int link = bestLinks[idx];
							if (link != 0 && alt == 1 && total < charWidthTable[oldMode]) {
								int v;
								// The high bit of a link marks a different bonus form; it is
								// cleared before the link is passed on.
								if ((0x80000000 & link) != 0) {
									link = 0x7fffffff & link;
									v = (512 - total) | 0x20000000;
								} else {
									int h = alt <= 2 && total <= 6 ? (total <= 1 ? 0x10000000 : 0x08000000) : 0;
									v = h + (0xff0000 / total);
								}
								considerCandidate(link, v, nextScore, i, true);
								continue;
							}
							int hash = candidateHashes[idx];
							if (hash == 0) continue;
							int av = CharNormalizer.getGlyphWidth(hash);
							int v;
							int h = alt <= 2 && total <= 6 ? total <= 1 && av >= 233 ? 0x10000000 : av >= 253 ? 0x08000000 : av >= 245 ? 0x06000000 : av >= 233 ? 0x04000000 : 0 : 0;
							v = h + ((av << 16) / total);
							considerCandidate(hash, v, nextScore, i, false);
						}
					}
				} else if (countable && (bestKind[idx] & 8) == 0 && (candidateIndexMap[idx] & wordBit) == 0) {
					int markBits = wordBit & wordMask;
					byte slotMode = candidateModes[idx];
					int len = 1 + slotMode;
					int alt = weight + candidateMasks[idx];
					int distance = delta + candidateOffsets[idx];
					int total = alt + ((distance << 2) / (len + 4));
					// Only extend chains whose length lies between nextScore and nextScore + 6.
					if (len < nextScore || len > nextScore + 6) continue;
					if (total <= charClassTable[len]) {
						int postDelta = candidatePrefixLen[idx];
						int dx = localX - (postDelta & 0xFFFF);
						int dy = localY - (postDelta >>> 16);
						boolean canInsert;
						if (slotMode != 0 && (Math.abs(dx) > cursorSpan || Math.abs(dy) > lineCount)) {
							// stroke direction in 1/256 of a full turn
							int direction = (int) (Math.atan2(dy, dx) * 40.7436637878418) + 256 & 0xff;
							int turn;
							if (slotMode > 0) {
								turn = Math.abs(direction - candidateSuffixLen[idx]);
							} else {
								turn = 0;
							}
							// Fold to the shorter way round the circle, so directions 250 and 10
							// give a turn of 16, not 240.
							if (turn > 128) {
								turn = 256 - turn;
							}
							if (turn <= 56) {
								int skew = Math.abs(direction - angleCode);
								if (skew > 128) {
									skew = 256 - skew;
								}
								// A skew of 32 is an eighth of a turn, or 45 degrees; the turn and
								// skew together may not exceed 71.
								canInsert = skew <= 32 && skew + turn <= 71;
							} else {
								canInsert = false;
							}
						} else {
							canInsert = true;
						}
						if (canInsert) {
							int newIdx = addNode(idx, charWeight, delta, distance, total, (short) alt, nextScore, posCode, angleCode, (short) 0, flags);
							if (cyclic && candidateTags[idx] < 2) {
								if (candidateBits[idx] <= slotMode) {
									if (newIdx >= 0) {
										addNode(newIdx, charWeight, delta, distance, total + 1, (short) (alt + 1), nextScore, posCode, angleCode, charWeight, flags);
									}
									short prev1 = bestLink[idx];
									int masked = CharNormalizer.dataBuffer.getInt(SymbolDecoder.pairTableOffset + ((SymbolDecoder.charClassIndex[prev1] << 5 | charClass) << 2))
											& ~(SymbolDecoder.wordTable[charWeight] | SymbolDecoder.wordTable[prev1]);
									int featureBits;
									if (len < 8) {
										featureBits = CharNormalizer.extraClassFlags[prev1] | (CharNormalizer.classFlags[prev1] & CharNormalizer.classFlags[charWeight]) | CharNormalizer.extraClassFlags[charWeight];
									} else {
										featureBits = CharNormalizer.classFlags[prev1] | CharNormalizer.classFlags[charWeight];
									}
									int bits = featureBits & masked;
									// Each set feature bit yields one extra node at cost + 2,
									// lowest bit first.
									while (bits != 0) {
										int next = Integer.numberOfTrailingZeros(bits);
										bits &= ~(1 << next);
										addNode(idx, charWeight, delta, distance, total + 2, (short) (alt + 2), nextScore, posCode, angleCode, SymbolDecoder.codes[next], flags);
									}
									short fromIdx = candidateIds[idx];
									if (candidateModes[fromIdx] == slotMode - 1) {
										addNode(fromIdx, bestLink[idx], delta, distance, total + 2, (short) (alt + 2), nextScore, posCode, angleCode, charWeight, flags);
									}
								} else if (newIdx >= 0 && slotMode == 0) {
									addNode(newIdx, charWeight, delta, distance, total + 1, (short) (alt + 1), nextScore, posCode, angleCode, charWeight, flags);
								}
							}
							markBits = wordBit;
						}
					}
					// A slot that was not extended is marked only for cyclic input, so non-cyclic
					// keys may retry the same word bit later; an extended slot is always marked.
					candidateIndexMap[idx] |= markBits;
				}
			}
		}
	}


	@Override
	public void onShiftChanged(boolean keep) {
		if (keep || SymbolDecoder.nodeStack.size() == 0) return;
		Candidate c = SymbolDecoder.nodeStack.get(0);
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) return;
		CharSequence txt = c.text;
		CharSequence out = txt;
		int nStart = selectionStart;
		if (capitalizeNext != 0) {
			out = commitBuffer;
			capitalizeNext = 0;
			commitBuffer.setLength(0);
			commitBuffer.append(' ');
			commitBuffer.append(txt);
			nStart = selectionStart + 1;
			TextInputState.pendingCount++;
		}
		composingEnd = selectionStart + out.length();
		committedEnd = composingEnd;
		ic.beginBatchEdit();
		// An empty composing region at selectionStart makes commitText insert there instead of
		// replacing text.
		ic.setComposingRegion(selectionStart, selectionStart);
		ic.commitText(out, 1);
		// Mark the committed word as composing again; with a leading space it starts one character
		// later.
		ic.setComposingRegion(nStart, nStart + txt.length());
		ic.endBatchEdit();
		keyboardView.setPriorityKeysForCharOrds(0);
		TextInputState.composing.setLength(0);
		TextInputState.composing.append(txt);
		TextInputState.level = currentLevel;
		rankCandidates();
		// The stack keeps at least three candidates; only then is the head recycled.
		if (SymbolDecoder.nodeStack.size() > 3) {
			CharNormalizer.blockPool.recycle(c);
			SymbolDecoder.nodeStack.remove(0);
		}
		candidateBuffer.length = ++currentKeyIndex;
		candidateBuffer.candidates = SymbolDecoder.nodeStack;
		candidateBuffer.current = null;
		candidateBuffer.alternate = null;
		if (keyboardView != null && keyboardView.getNextCapitals() <= 1) {
			keyboardView.setNextCapitals(0);
			autoCapPending = 0;
		}
		Message msg = Message.obtain();
		msg.what = 165;
		// The index is bumped a second time, so the message carries a value one past
		// candidateBuffer.length.
		msg.arg1 = ++currentKeyIndex;
		msg.arg2 = 1;
		handler.sendMessage(msg);
	}

	@Override
	public void onAngleChanged(boolean enter, int hint) {
		if (enter) {
			this.fillMarks(this.modifierState, this.inputPos, hint);
			this.lastModifierState = this.modifierState;
			this.modifierState = this.inputPos;
			this.autoRepeatInterval = this.inputPos;
			// Start both cost trackers at MAX_VALUE with no index, so the first candidate total
			// always wins.
			this.bestCost1 = Integer.MAX_VALUE;
			this.bestIndex = -1;
			this.bestCost2 = Integer.MAX_VALUE;
			this.bestIndex2 = -1;
			this.gestureState = Integer.MAX_VALUE;
			this.bestScore = 0;
			this.generation++;
			return;
		}
		if (this.bestIndex >= 0) {
			// Fall back to the runner-up only when the best fails and its cost is within 2 of the
			// best.
			if (bestScore == 0 && !this.trySelectCandidate(bestIndex)
					&& bestCost2 <= bestCost1 + 2) {
				this.trySelectCandidate(bestIndex2);
			}
		} else if (!SymbolDecoder.nodeStack.isEmpty()
				&& SymbolDecoder.nodeStack.get(0).start == this.wordStartPos
				&& mode != 1) {
			this.updateSuggestion(this.charBuffer[1]);
		}
		this.autoRepeatInterval = this.inputPos;
		this.cursorHint = hint;
	}

	@Override
	public void setCursorState(boolean fresh, int width, int height) {
		// Slot 0 is the chain root; every chain starts from it, and new nodes go in from slot 1.
		candidateScores[0] = 0;
		candidateStarts[0] = 0;
		this.bestLink[0] = 0;
		this.altKeyCodes[0] = 0;
		candidateOffsets[0] = 0;
		this.bestScore2[0] = 0;
		this.candidateModes[0] = 0;
		this.candidateTypes[0] = 0;
		cachedLeft[0] = 0;
		cachedRight[0] = 0;
		this.bestKind[0] = 0;
		this.candidateHashes[0] = 0;
		this.bestLinks[0] = 0;
		this.altLinks[0] = 0;
		this.candidateIds[0] = 0;
		candidateIndexMap[0] = 0;
		candidateSources[0] = 0;
		candidatePrefixLen[0] = 0;
		candidateSuffixLen[0] = 0;
		candidateGroups[0] = 0;
		candidateBits[0] = 1;
		candidateTags[0] = 0;
		bitSets[0] = 0;
		candidateMasks[0] = 1;
		candidateBonus[0] = 0;
		candidateExtra[0] = 0;
		this.inputPos = 1;
		this.wordStartPos = 0;
		this.bestPriority = -1;
		this.bestScore = 0;
		this.mode = 0;
		this.currentLevel = 0;
		this.generation = 0;
		this.keyWidth = 0;
		this.keyHeight = 0;
		this.keyPadding = 0;
		// Movement thresholds for the stroke test: a width of 40 gives 60, and a height of 48
		// gives 60.
		this.cursorSpan = width * 3 / 2;
		this.lineCount = height * 5 / 4;
		this.gestureState = Integer.MAX_VALUE;
		this.modifierState = 0;
		this.lastModifierState = 0;
		this.autoRepeatInterval = 0;
		this.cursorHint = 0;
		this.deleteBeforeCursor();
		this.autoCapPending = this.computeCapsMode(false);
		this.resetState(false, autoCapPending);
		// bufEnd is cleared only while findStem runs and is then restored.
		int margin = SymbolDecoder.dictReader.bufEnd;
		SymbolDecoder.dictReader.bufEnd = 0;
		CharNormalizer.findStem(TextInputState.mode, TextInputState.previousMode, TextInputState.shiftCount, TextInputState.composing, TextInputState.composing.length(), this.autoCapPending);
		SymbolDecoder.dictReader.bufEnd = margin;
		CharNormalizer.selectTables(fresh);
		this.scanPendingKeys();
		if (KeyboardSettings.useRoundedKeys) {
			// Twelve or more pending keys try the alternate mask first; if it fails, fall back to
			// the key-code count.
			if (this.pendingCount > 0 && this.pendingCount >= 12) {
				if (CharNormalizer.selectMask(true, this.keyCodeBuffer, this.pendingCount)) {
					SymbolDecoder.hasDictionary = false;
					SymbolDecoder.finished = true;
				} else {
					CharNormalizer.selectMask(false, this.keyCodeBuffer, this.keyCodeCount);
					SymbolDecoder.finished = SymbolDecoder.lastN != -1;
				}
			} else {
				CharNormalizer.selectMask(false, this.keyCodeBuffer, this.keyCodeCount);
				SymbolDecoder.finished = SymbolDecoder.lastN != -1;
			}
		}
		lastPressTime = SystemClock.uptimeMillis() + KeyboardSettings.fadeStep;
	}

	@Override
	public boolean isComposing() {
		return selectionStart != selectionEnd;
	}

	@Override
	public void clearComposing() {
		if (keyboardView.hasSwipeHints()) {
			this.updatePriorityKeys();
		}
		// Bit 1 and bit 2 of actionState record which tables were already reset, so each reset
		// happens at most once; state 3 does nothing.
		switch (actionState) {
			case 0:
				if (KeyboardSettings.selectionMode == 0) {
					actionState |= 2;
					CharNormalizer.resetTables(true, true);
					keyboardView.linkNeighborKeys();
				} else if (KeyboardSettings.selectionMode == 1) {
					actionState |= 1;
					CharNormalizer.resetTables(false, false);
					keyboardView.linkNeighborKeys();
				}
				break;

			case 1: {
				if (KeyboardSettings.selectionMode == 0) {
					actionState |= 2;
					CharNormalizer.resetTables(true, true);
					keyboardView.linkNeighborKeys();
				}
				break;
			}
			case 2: {
				if (KeyboardSettings.selectionMode == 1) {
					actionState |= 1;
					CharNormalizer.resetTables(false, false);
					keyboardView.linkNeighborKeys();
				}
				break;
			}
		}
	}

	@Override
	public void onCharRepeat(char c) {
		if (this.candidateBuffer.alternate != null && KeyboardSettings.popupFrameY != 0) {
			if (c == ' ' || c == '＊' || TextUtil.isClosingPunct(c)) {
				this.clearModifiers();
				return;
			}
		}
		// Variant 0 plays at once, variant 1 posts to the handler, and variant 2 hands the code to
		// a thread waiting on holderState.
		switch (KeyboardSettings.layoutVariant) {
			case 0:
				// Tagging a char with 0x10000000 sends it to the default branch of playKeySound; a
				// tagged space matches 0x10000020.
				this.playKeySound(0x10000000 | c, (KeyboardSettings.shadowLayers & 1) != 0
						? KeyboardSettings.fontSizeSp : 0);
				return;
			case 1: {
				Message msg = Message.obtain();
				msg.what = 250;
				msg.arg1 = 0x10000000 | c;
				msg.arg2 = (KeyboardSettings.shadowLayers & 1) != 0
						? KeyboardSettings.fontSizeSp : 0;
				this.handler.sendMessage(msg);
				return;
			}
			case 2: {
				synchronized (this.holderState) {
					this.holderState.count = 0x10000000 | c;
					this.holderState.notify();
				}
			}
		}
	}

	@Override
	public void onKeyRepeat(int arg) {
		if (arg < 0) {
			// A negative arg steps one entry further from the cursor and stops at the -1
			// terminator or at index 63; a positive arg steps back toward the cursor.
			if (this.historyIndex < 63 && this.cursorHistory[this.historyIndex] >= 0) {
				++this.historyIndex;
				int offset = this.cursorHistory[this.historyIndex];
				if (offset >= 0) {
					// The selection always ends at selectionEnd and reaches back by the stored
					// offset.
					int start = this.selectionEnd - offset;
					InputConnection ic = this.getCurrentInputConnection();
					if (ic != null) {
						ic.setSelection(start, this.selectionEnd);
					}
				}
			}
		} else if (arg > 0 && this.historyIndex > 0) {
			--this.historyIndex;
			int start = this.selectionEnd - this.cursorHistory[this.historyIndex];
			InputConnection ic = this.getCurrentInputConnection();
			if (ic != null) {
				ic.setSelection(start, this.selectionEnd);
			}
		}
	}

	public void playKeySound(int keyCode, int vibrationMs) {
		int soundId = 0;
		long now = SystemClock.uptimeMillis();
		// Sounds and vibration within shadowSpread ms of the last one are skipped; the timestamp
		// moves on even when no sound id matched.
		if (now - RuContextKeyboard.lastSoundMillis <= ((long) KeyboardSettings.shadowSpread)) {
			return;
		}
		if (vibrationMs != 0 && RuContextKeyboard.vibrator != null) {
			RuContextKeyboard.vibrator.vibrate(vibrationMs);
		}
		float volume = 0f;
		switch (keyCode) {
			case 0x80000000: {
				soundId = soundBuffer[KeyboardSettings.popupFrameY];
				volume = KeyboardSettings.fadeAlpha;
				break;
			}

			case 0x10000020: {
				soundId = soundBuffer[KeyboardSettings.keyPressFrame];
				volume = KeyboardSettings.keyReleaseScaleX;
				break;
			}

			case 0x1001000A: {
				soundId = soundBuffer[KeyboardSettings.keyPressFrameY];
				volume = KeyboardSettings.keyReleaseScaleY;
				break;
			}
			case 0x1001000B:
				soundId = soundBuffer[KeyboardSettings.keyReleaseFrame];
				volume = KeyboardSettings.keyPressScaleY;
				break;
			case 0x20000000: {
				soundId = soundBuffer[KeyboardSettings.keyReleaseFrameY];
				volume = KeyboardSettings.popupScaleX;
				break;
			}
			case 0x40000000: {
				soundId = soundBuffer[KeyboardSettings.popupFrame];
				volume = KeyboardSettings.popupScaleY;
				break;
			}
			default: {
				// Only codes whose top five bits are exactly 0x10000000 fall back to the general
				// key sound.
				if ((0xf8000000 & keyCode) == 0x10000000) {
					soundId = KeyboardSettings.animationFrames;
					volume = KeyboardSettings.keyPressScaleX;
				}
				break;
			}
		}
		if (soundId != 0) {
			RuContextKeyboard.soundPool.play(soundId, volume, volume, 64, 0, 1);
		}
		RuContextKeyboard.lastSoundMillis = now;
	}

	@Override
	public void onComposingText(CharSequence text) {
		InputConnection ic = this.getCurrentInputConnection();
		if (ic != null) {
			TextInputState.beginComposing('\uf000', 0);
			RuContextKeyboard.composingEnd = this.selectionStart + text.length();
			ic.beginBatchEdit();
			ic.setComposingRegion(this.selectionStart, this.selectionEnd);
			ic.commitText(text, 1);
			ic.endBatchEdit();
			if (autoCapEnabled && keyboardView != null
					&& keyboardView.getNextCapitals() == 0) {
				autoCapPending = 1;
				Message msg = Message.obtain();
				msg.what = 195;
				msg.arg1 = 1;
				handler.sendMessage(msg);
			} else if (keyboardView != null
					&& keyboardView.getNextCapitals() == 1) {
				autoCapPending = 0;
				autoCapPending = 1;
				Message msg = Message.obtain();
				msg.what = 195;
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onCapsChanged(boolean activate) {
		if (candidatesShown) {
			candidatesShown = false;
			if (activate) {
				this.resetComposing(true, true, false);
				this.updatePriorityKeys();
			}
		}
	}


	@Override
	public void startSelectionMode() {
		candidatesShown = true;
		this.caretMode = CursorMode.MoveSelection;
		int limit = 64;
		// Stopping at index 62 leaves room for the -1 terminator inside the 64-entry array.
		int hi = limit - 2;
		int offHi = 0;
		cursorHistory[0] = 0;
		historyIndex = 0;
		// With nothing before the cursor the history is just the 0 entry and the terminator.
		if (selectionStart <= 0) {
			cursorHistory[++offHi] = -1;
			return;
		}
		InputConnection input = getCurrentInputConnection();
		CharSequence stateSeq = input.getTextBeforeCursor(128, 0);
		if (stateSeq == null) {
			cursorHistory[++offHi] = -1;
			return;
		}
		int seqLen = stateSeq.length();
		if (seqLen == 0) {
			cursorHistory[++offHi] = -1;
			return;
		}
		int k = seqLen;
		while (k > 0) {
			int wordEnd = TextUtil.skipSpacesBack(stateSeq, k);
			int backwardOffset = seqLen - wordEnd;
			// Each offset counts back from the cursor, within at most 128 chars; duplicates of the
			// previous entry are skipped.
			if (cursorHistory[offHi] != backwardOffset) {
				cursorHistory[++offHi] = backwardOffset;
				if (offHi == hi) {
					break;
				}
			}
			int swd = TextUtil.findWordStart(stateSeq, wordEnd);
			// Step back one char when no word start was found, so k always shrinks and the loop
			// ends.
			if (swd == wordEnd) {
				swd--;
			}
			backwardOffset = seqLen - swd;
			if (cursorHistory[offHi] != backwardOffset) {
				cursorHistory[++offHi] = backwardOffset;
				if (offHi == hi) {
					break;
				}
			}
			k = swd;
		}
		cursorHistory[++offHi] = -1;
	}

}
