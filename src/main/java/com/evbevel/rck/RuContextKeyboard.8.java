package com.evbevel.rck;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import unnamed.ActionStore;
import unnamed.ClipHistory;
import unnamed.CommandEncoder;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardSettings;
import unnamed.KeyboardView;
import unnamed.SubstTable;
import unnamed.SuggestionStripView;
import unnamed.TextInputState;
import unnamed.TextToken;
import unnamed.TokenTable;
import unnamed.WordDictionary;
import unnamed.WordPredictor;

/**
 * Input method service that handles keys, a suggestion strip and a clip history list placed beside
 * the keyboard.
 */
public class RuContextKeyboard extends InputMethodService implements KeyboardView.KeyboardActionListener,
		DialogInterface.OnDismissListener, SuggestionStripView.InputListener {

	/**
	 * Static state is shared by every instance of the service.
	 */
	private static boolean inputWaiting;
	private static boolean windowShown;
	private static int actionState;
	private static Typeface symbolTypeface;
	static SoundPool soundPool;
	static Vibrator vibrator;
	private static long lastKeyTime;
	private static int pendingTouchCount;
	private static boolean capsEnabled;
	private static int[] tmpCoords = new int[3];

	private int currentKeyIndex;
	private int composingStart;
	private int appendBase;
	private int composingEnd;
	private int pendingAction;
	private int candidateCount2;
	private int currentLevel;
	private KeyboardView keyboardView;
	private AlertDialog dialog;
	private ClipboardManager clipboardManager;
	private SharedPreferences preferences;
	private Resources resources;
	private LinearLayout candidateContainer;
	private ListView candidateList;
	private SuggestionStripView candidateView;
	private int selectionStart;
	private int selectionEnd;
	private long lastPressTime;
	private int composingLength;
	private int pressedKeys;
	private boolean candidatesShown;
	private int keyCount;
	private int paddingLeft;
	private int lastCandidateIndex;
	private int repeatCount;
	private boolean viewCreated;
	private int editorOptions;
	private PopupType popupState = PopupType.None;
	boolean firstStart = true;
	private StringBuilder recentText = new StringBuilder(48);
	File dataDir = null;
	private int selectedIndex = -1;
	private int editEnd = 0;
	private InputState inputState = new InputState();
	private CandidateBuffer candidateBuffer = new CandidateBuffer();
	private StringBuilder commitBuffer2 = new StringBuilder(32);
	private InputHandler handler;

	class KeyFlags {
		boolean active;
		boolean altOn;
		boolean locked;
		boolean visible;

		private KeyFlags() {
		}
	}

	class ModeHolder {
		KeyLayer kind;

		ModeHolder(KeyLayer k) {
			this.kind = k;
		}
	}

	enum KeyLayer {
		Primary,
		LongTap,
		Mini
	}

	class InputState {
		StringBuilder buffer;
		int count;
		int count2;
		int end;
		int flags;
		boolean isActive;
		int mark;
		ContextFetchState menuType;
		int start;

		private InputState() {
			menuType = ContextFetchState.None;
			buffer = new StringBuilder(64);
		}
	}

	enum ContextFetchState {
		None,
		GetInitialContext,
		AppendPrefix
	}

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

	private void updateSuggestions(CharSequence entry) {
		copyToClipboard(entry);
		// Entries up to bufferSize go into the history. Longer ones are only pinned. A positive or
		// negative result from addClip shifts the adapter's color indices.
		if (entry.length() <= KeyboardSettings.bufferSize) {
			int rv = ClipHistory.addClip(entry.toString());
			if (rv > 0) {
				CandidateAdapter adapter = (CandidateAdapter) candidateList.getAdapter();
				adapter.advanceColorIndex(rv);
				adapter.rotateColorIndices();
			} else if (rv < 0) {
				((CandidateAdapter) candidateList.getAdapter()).rotateColorIndices();
			}
		} else {
			// Colors rotate only when nothing was pinned before. Replacing an existing pin keeps
			// them.
			if (ClipHistory.getPinned() == null) {
				((CandidateAdapter) candidateList.getAdapter()).rotateColorIndices();
			}
			ClipHistory.setPinned(entry);
		}
		candidateList.scrollTo(0, 0);
		((BaseAdapter) candidateList.getAdapter()).notifyDataSetChanged();
	}

	private boolean isCursorAtBoundary(boolean bypassInputConnection) {
		boolean rv = true;
		// The caret at offset 0 always counts as a boundary, even with no input connection.
		if (selectionStart == 0) {
			return true;
		}
		if (candidatesShown) {
			// With candidates shown, the cursor is at a boundary only when composeState is nonzero
			// and nothing is composing.
			if (TextInputState.composeState == 0 || TextInputState.composing.length() != 0) {
				rv = false;
			}
			return rv;
		}
		int length;
		CharSequence s;
		if (bypassInputConnection) {
			s = recentText;
		} else {
			InputConnection ic = getCurrentInputConnection();
			// No connection means not at a boundary. Null text from the editor means at a
			// boundary.
			if (ic == null) {
				return false;
			}
			s = ic.getTextBeforeCursor(8, 0);
			if (s == null) {
				return true;
			}
		}
		length = s.length();
		// Empty text maps to '\0' and counts as not at a boundary. Example: "ab " gives true, "ab"
		// gives false.
		switch (length == 0 ? '\0' : s.charAt(length - 1)) {
			case '\n':
			case '\r':
			case ' ':
				break;
			default:
				rv = false;
				break;
		}
		return rv;
	}

	private void addClipEntry(int clipIdx) {
		TextToken token = CommandEncoder.blockPool.obtain();
		// Same type rule as commitNewWord: code points up to 63487 give type 5, higher ones give
		// type 3.
		token.type = WordPredictor.treeState.codePoint <= 63487 ? (byte) 5 : (byte) 3;
		token.start = WordPredictor.treeState.codePoint;
		token.length = (short) CommandEncoder.getGlyphWidth(token.start);
		token.position = 0;
		token.buffer.size = CommandEncoder.readCodeLength(token.start, token.buffer.data);
		CommandEncoder.applyRule(token.buffer);
		CommandEncoder.decodeSymbols(token.buffer, token.text, false, true);
		CommandEncoder.transformText(token.text, WordPredictor.transformMode);
		WordPredictor.nodeStack.add(clipIdx, token);
	}

	private void commitChar(InputConnection ic, char c) {
		handleKeyChar(ic, c);
	}

	private void showClipMenu(final CharSequence entry, final int clipIdx) {
		Resources rsrc = resources;
		String[] dialogOptions = new String[2];
		dialogOptions[0] = rsrc.getString(R.string.Copy);
		dialogOptions[1] = rsrc.getString(R.string.Delete);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme(KeyboardSettings.keyboardLayoutId == 1));
		builder.setItems(dialogOptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog and popup state are cleared before acting, so the action can open a
				// new popup.
				RuContextKeyboard.this.dialog = null;
				popupState = PopupType.None;
				switch (which) {
					case 0:
						updateSuggestions(entry);
						break;
					default:
						removeClipEntry(clipIdx);
						break;
				}
			}
		});
		this.dialog = builder.create();
		this.dialog.setCanceledOnTouchOutside(true);
		this.dialog.setOnDismissListener(this);
		popupState = PopupType.ClipContextMenu;
		Window window = this.dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// An input method has no activity window, so the dialog is attached to the keyboard's
		// window token.
		lp.token = this.keyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		ListView listView = this.dialog.getListView();
		if (listView != null) {
			listView.setFocusable(false);
		}
		this.dialog.show();
	}

	private void removeClipEntry(int clipIdx) {
		// This must be computed before removeClip, because removal changes size().
		boolean remove = clipIdx == ClipHistory.size();
		ClipHistory.removeClip(clipIdx);
		((CandidateAdapter) candidateList.getAdapter()).advanceColorIndex(clipIdx);
		if (remove) {
			candidateList.setSelection(clipIdx - 1);
		}
		// The newest remaining clip becomes the system clipboard content
		if (ClipHistory.size() > 0) {
			copyToClipboard(ClipHistory.getClip(0));
		} else {
			copyToClipboard("");
		}
		((BaseAdapter) candidateList.getAdapter()).notifyDataSetChanged();
	}

	private void copyToClipboard(CharSequence text) {
		if (this.clipboardManager != null) {
			this.clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
		}
	}

	private void commitSequence(CharSequence text) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			// The batch makes selecting the region and replacing it one edit. commitText replaces
			// the composing region and puts the caret after the new text.
			ic.beginBatchEdit();
			ic.setComposingRegion(selectionStart, selectionEnd);
			ic.commitText(text, 1);
			ic.endBatchEdit();
		}
	}

	private void requestSuggestions(boolean shown) {
		int capsMode = 0;
		composingStart = 0;
		// While input is still arriving, the request is re-posted as message 190 with a new id
		// after shadowBlur ms. No state is touched before that.
		if (inputWaiting) {
			// Retry later through the handler while input is still arriving
			Message message = Message.obtain();
			message.what = 190;
			int i = currentKeyIndex + 1;
			currentKeyIndex = i;
			message.arg1 = i;
			if (shown) {
				capsMode = 1;
			}
			message.arg2 = capsMode;
			handler.sendMessageDelayed(message, KeyboardSettings.shadowBlur);
			return;
		}
		capsMode = computeCapsMode(shown);
		// A numeric result replaces all word candidates. The pool and nodeStack are cleared first,
		// so it is the only entry.
		if (TextInputState.numericResult != null) {
			CommandEncoder.blockPool.reset();
			WordPredictor.nodeStack.clear();
			candidateBuffer.candidates = WordPredictor.nodeStack;
			candidateBuffer.addCandidate(TextInputState.numericResult, 0, (byte) 1);
			updateCandidateList(false);
			return;
		}
		candidateBuffer.reset();
		resetState(shown, capsMode);
		appendBase = 0;
		composingStart = TextInputState.composing.length();
		inputState.menuType = ContextFetchState.GetInitialContext;
		// Each request takes a fresh id from currentKeyIndex. The same counter numbers deferred
		// messages and long-press messages, so the latest id always belongs to the latest request.
		int requestId = currentKeyIndex + 1;
		currentKeyIndex = requestId;
		inputState.count = requestId;
		inputState.buffer.setLength(0);
		inputState.buffer.append(TextInputState.composing);
		// replacementBuffer is part of the query only when composingEnd is 0. refreshSuggestions
		// applies the same rule.
		if (composingEnd == 0) {
			inputState.buffer.append(TextInputState.replacementBuffer);
		}
		inputState.count2 = TextInputState.composing.length();
		inputState.start = TextInputState.mode;
		inputState.end = TextInputState.previousMode;
		inputState.mark = TextInputState.shiftCount;
		inputState.flags = composingLength;
		inputState.isActive = false;
		CommandEncoder.selectMatches(inputState.start, inputState.end, inputState.mark, inputState.buffer, inputState.count2, inputState.flags);
		refreshSuggestions();
	}

	private boolean handleCandidateTap(boolean handleLongTap) {
		Rect hitRect = new Rect();
		ListView listView = this.candidateList;
		int childCount = listView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = listView.getChildAt(i);
			child.getHitRect(hitRect);
			if (hitRect.contains(lastCandidateIndex, repeatCount)) {
				int clipIdx = listView.getFirstVisiblePosition() + i;
				CharSequence clip = ClipHistory.getClip(clipIdx);
				if (clip.length() > 0) {
					if (handleLongTap) {
						showClipMenu(clip, clipIdx);
					} else {
						commitSequence(clip);
						if ((editorOptions & 33554432) != 0) {
							flushPending();
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	private void updateCandidateList(boolean isSpaceChar) {
		if (candidateView != null) {
			boolean isAlphaMode = true;
			if (TextInputState.mode != 1 || ((!KeyboardSettings.disableAnimation && KeyboardMetrics.rowCount != 2) || TextInputState.composing.length() == 0)) {
				isAlphaMode = false;
			}
			int haptics = KeyboardSettings.enableHaptics && (TextInputState.mode != 1 || isAlphaMode) ? 1 : 0;
			int instanceCode = (haptics == 0 || isAlphaMode) ? 0 : KeyboardMetrics.layoutVariant;
			int maxItems;
			if (KeyboardMetrics.pageWidth > KeyboardMetrics.screenWidth) {
				candidateView.refreshLayout();
			}
			boolean z2 = TextInputState.mode == 1 && TextInputState.composing.length() == 0;
			candidateView.setTreatCombinedOrderingAsAlphaOrdering(z2);
			ArrayList<TextToken> tokens = candidateBuffer.candidates;
			// An empty list still calls beginSuggestions with zero items, so the strip is cleared
			// rather than left stale.
			if (tokens == null || tokens.isEmpty()) {
				candidateView.beginSuggestions(0, 0, haptics, instanceCode, TextInputState.mode == 1, 0, true);
				return;
			}
			int composingLen = TextInputState.composing.length();
			maxItems = Math.min(tokens.size(), candidateView.getMaxSuggestionsForCurrentLayout());
			int startPos = commonPrefixLength(tokens);
			// With isSpaceChar, the highlight starts at the shared prefix of all candidates.
			// Otherwise it starts at the composing length.
			candidateView.beginSuggestions(isSpaceChar ? startPos : composingLen, startPos, haptics, instanceCode, TextInputState.mode == 1, maxItems, false);
			// Exactly one allowed item uses the single-suggestion path, and shownCount is set to
			// 16 instead of a real count.
			if (maxItems != 1) {
				int itemsAdded = 0;
				int itemsShown = 0;
				for (TextToken token : candidateBuffer.candidates) {
					itemsShown++;
					if (itemsShown > maxItems) {
						break;
					}
					switch (candidateView.addSuggestion(token)) {
						case SuggestionAdded:
							itemsAdded++;
							token.count++;
							continue;
						case SuggestionSkipped:
						case DuplicateOmission:
							continue;
						default:
							break;
					}
					// Any other result stops filling the strip
					break;
				}
				WordPredictor.suggestionStats.shownCount = itemsAdded;
			} else {
				candidateView.showSingleSuggestion(tokens.get(0));
				WordPredictor.suggestionStats.shownCount = 16;
			}
			candidateView.finishSuggestions();
		}
	}

	private void scheduleLongPress(int mode) {
		if (candidateCount2 != 0) {
			currentLevel = mode;
			Message msg = Message.obtain();
			msg.what = 220;
			msg.arg1 = currentLevel;
			int i = currentKeyIndex + 1;
			currentKeyIndex = i;
			msg.arg2 = i;
			long now = SystemClock.uptimeMillis();
			// The delay is lastPressTime minus now, clamped at zero. Example: gestureSensitivity
			// 300 and a call 120 ms after commitNewWord gives a 180 ms delay. If that time has
			// already passed, the delay is 0.
			handler.sendMessageDelayed(msg, Math.max((int) (lastPressTime - now), 0));
		}
	}

	private void showDuplicateWarning(CharSequence word) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this, getDialogTheme(KeyboardSettings.keyboardLayoutId == 1));
		dlg.setMessage(resources.getString(R.string.SpecificWordAlreadyPresentInDictionary, new Object[]{word}));
		dlg.setPositiveButton(R.string.OK, null);
		this.dialog = dlg.create();
		popupState = PopupType.Confirmation;
		this.dialog.setCanceledOnTouchOutside(true);
		this.dialog.setOnDismissListener(this);
		Window window = this.dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.token = this.keyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		// Clears FLAG_DIM_BEHIND so the app behind is not dimmed.
		window.clearFlags(2);
		this.dialog.show();
	}

	private void appendTyped(boolean shown) {
		// Same deferral as requestSuggestions, but as message 180, so the append is retried rather
		// than a full request.
		if (inputWaiting) {
			Message msg = Message.obtain();
			msg.what = 180;
			int i = currentKeyIndex + 1;
			currentKeyIndex = i;
			msg.arg1 = i;
			msg.arg2 = shown ? 1 : 0;
			handler.sendMessageDelayed(msg, KeyboardSettings.shadowBlur);
			return;
		}
		int length = TextInputState.composing.length();
		if (composingStart == length && !shown) {
			return;
		}
		// The composing text got shorter than what was already consumed, for example after a
		// deletion. Appending cannot continue, so a full request is made.
		if (length < composingStart) {
			requestSuggestions(false);
			return;
		}
		CharSequence subseq = TextInputState.composing.subSequence(composingStart, length);
		// composingStart advances before the fetch, so the next call sees only text typed after
		// this point.
		composingStart = length;
		if (candidateView != null) {
			candidateView.resetSuggestions();
		}
		candidateBuffer.reset();
		inputState.menuType = ContextFetchState.AppendPrefix;
		int i2 = currentKeyIndex + 1;
		currentKeyIndex = i2;
		inputState.count = i2;
		inputState.buffer.setLength(0);
		inputState.buffer.append(subseq);
		inputState.count2 = subseq.length();
		inputState.isActive = shown;
		CommandEncoder.emitCommands(inputState.buffer, inputState.isActive);
		// If appending produced no nodes after earlier results existed, it falls back to a full
		// request from the whole composing text.
		if (WordPredictor.nodeStack.isEmpty() && appendBase > 0) {
			requestSuggestions(false);
		} else {
			refreshSuggestions();
		}
	}

	private void commitNewWord(int startAddress) {
		if (candidateView != null) {
			// lastPressTime marks when the delayed long-press from scheduleLongPress may fire.
			lastPressTime = SystemClock.uptimeMillis() + KeyboardSettings.gestureSensitivity;
			CommandEncoder.blockPool.reset();
			TextToken tk = CommandEncoder.blockPool.obtain();
			tk.start = startAddress;
			tk.type = startAddress <= 63487 ? (byte) 5 : (byte) 3;
			tk.position = -1;
			tk.buffer.size = CommandEncoder.readCodeLength(startAddress, tk.buffer.data);
			CommandEncoder.applyRule(tk.buffer);
			CommandEncoder.decodeSymbols(tk.buffer, tk.text, false, true);
			CommandEncoder.transformText(tk.text, composingLength);
			WordPredictor.nodeStack.clear();
			WordPredictor.nodeStack.add(tk);
			candidateView.beginSuggestions(0, 0, 0, 0, TextInputState.mode == 1, 1, false);
			candidateView.showSingleSuggestion(tk);
			candidateView.finishSuggestions();
		}
	}

	@TargetApi(23)
	private void setNavBarColor(boolean isLandscape) {
		// In landscape the bar uses showDelay as a color, falling back to opaque black. In
		// portrait it is 0, fully transparent.
		getWindow().getWindow().setNavigationBarColor(isLandscape ? KeyboardSettings.showDelay != 0 ? KeyboardSettings.showDelay : -16777216 : 0);
	}

	public static void markTouchTime() {
		lastKeyTime = SystemClock.uptimeMillis();
	}

	private void setCandidatesVisible(boolean visible) {
		boolean z = true;
		// On hasSdk28 the view follows visible, and the strip is suspended while candidates are
		// not shown. Otherwise the view is shown only when both visible and candidatesShown are
		// true.
		if (KeyboardSettings.hasSdk28) {
			setCandidatesViewShown(visible);
			if (candidatesShown) {
				z = false;
			}
			SuggestionStripView.setSuspended(z, this.candidateView);
			return;
		}
		if (!visible || !candidatesShown) {
			z = false;
		}
		setCandidatesViewShown(z);
	}

	public static void resetCounter() {
		actionState = 0;
	}

	private void buildCandidateView() {
		this.keyboardView = new KeyboardView(this, symbolTypeface);
		this.keyboardView.setBackgroundColor(0);
		this.keyboardView.setInputEventHandler(this);
		this.candidateContainer = new LinearLayout(this);
		LinearLayout.LayoutParams kbLp = new LinearLayout.LayoutParams(0, KeyboardMetrics.topInset + KeyboardMetrics.keyRowHeight);
		// Width 0 with weights: the keyboard takes bottomMargin parts and the list takes 100 minus
		// that, so together they split the row as percentages.
		kbLp.weight = (float) KeyboardMetrics.bottomMargin;
		this.keyboardView.setLayoutParams(kbLp);
		this.candidateList = new ListView(this);
		this.candidateList.setAdapter(new CandidateAdapter(this));
		this.candidateList.setVerticalScrollBarEnabled(true);
		this.candidateList.setFocusable(false);
		this.candidateList.setClickable(true);
		this.candidateList.setChoiceMode(1);
		this.candidateList.setOnTouchListener(new View.OnTouchListener() {
			private int downX;
			private boolean tapPending;
			private int downY;

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
					case 0:
						RuContextKeyboard.this.lastCandidateIndex = downX = (int) e.getX();
						RuContextKeyboard.this.repeatCount = downY = (int) e.getY();
						this.tapPending = true;
						// Long-press check for the touched clip
						Message msg = Message.obtain();
						msg.what = 120;
						// The same counter value goes into paddingLeft and message 120, so both
						// the tap check and the delayed message refer to this one touch.
						RuContextKeyboard.this.paddingLeft = ++RuContextKeyboard.this.keyCount;
						msg.arg1 = RuContextKeyboard.this.paddingLeft;
						RuContextKeyboard.this.handler.sendMessageDelayed(msg, (long) KeyboardSettings.keyboardHeight);
						return false;
					case 1:
						// Post-increment: the tap only counts if no move or new touch changed
						// keyCount since the down event. The increment also makes keyCount differ
						// from the value message 120 carried in arg1.
						if (this.tapPending && RuContextKeyboard.this.keyCount++ == RuContextKeyboard.this.paddingLeft) {
							RuContextKeyboard.this.lastCandidateIndex = (int) e.getX();
							RuContextKeyboard.this.repeatCount = (int) e.getY();
							if (RuContextKeyboard.this.handleCandidateTap(false)) {
								return true;
							}
						}
						return false;
					case 2:
						RuContextKeyboard.this.lastCandidateIndex = (int) e.getX();
						RuContextKeyboard.this.repeatCount = (int) e.getY();
						// Movement past spacingPx on either axis cancels the tap and bumps
						// keyCount. Example: down at (10,10), move to (10,25) with spacingPx 12
						// gives 15 > 12.
						if (Math.max(Math.abs(this.downX - RuContextKeyboard.this.lastCandidateIndex), Math.abs(this.downY - RuContextKeyboard.this.repeatCount)) > KeyboardMetrics.spacingPx) {
							this.tapPending = false;
							RuContextKeyboard.this.keyCount++;
						}
						return false;
					default:
						return false;
				}
			}
		});
		LinearLayout.LayoutParams clpv = new LinearLayout.LayoutParams(0, (KeyboardMetrics.topInset + KeyboardMetrics.keyRowHeight) + KeyboardMetrics.sidePadding);
		clpv.weight = (float) (100 - KeyboardMetrics.bottomMargin);
		this.candidateList.setLayoutParams(clpv);
		this.candidateList.setVisibility(8);
		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
		this.candidateContainer.setLayoutParams(clp);
		this.candidateContainer.setOrientation(0);
		this.candidateContainer.addView(this.candidateList);
		this.candidateContainer.addView(this.keyboardView);
		this.candidateContainer.setLayoutTransition(null);
		// FOCUS_BLOCK_DESCENDANTS keeps the list and keys from taking focus away from the editor.
		this.candidateContainer.setDescendantFocusability(393216);
	}

	private void resetComposition() {
		if (pressedKeys != 0) {
			clearCandidates();
		}
		if (dialog != null) {
			dialog.cancel();
		}
		// A pinned clip hides the list. In the cursor pad it is also unpinned and the pad is left.
		if (!(keyboardView == null || candidateList == null || ClipHistory.getPinned() == null)) {
			candidateList.setVisibility(8);
			if (keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad) {
				ClipHistory.unpin();
				keyboardView.setCursorPadMode(false);
			}
		}
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			// Collapses the composing region to an empty range at the caret.
			ic.setComposingRegion(selectionStart, selectionStart);
		}
	}

	private void saveData() {
		File dataDir = this.dataDir;
		SharedPreferences prefs = this.preferences;
		// TokenTable is saved only when hideDelay is nonzero and the table is loaded. The other
		// stores are written only when dirty.
		if (KeyboardSettings.hideDelay != 0 && TokenTable.isLoaded()) {
			TokenTable.save(dataDir, prefs);
		}
		if (WordDictionary.isDirty()) {
			WordDictionary.saveDictionary(dataDir, prefs);
		}
		if (ActionStore.isDirty()) {
			ActionStore.saveDefault(dataDir, prefs);
		}
		if (SubstTable.isDirty()) {
			SubstTable.saveToFile(dataDir, prefs);
		}
		if (ClipHistory.isDirty()) {
			ClipHistory.saveToFile(dataDir, prefs);
		}
	}

	private void refreshSuggestions() {
		int limit = 2;
		int size = WordPredictor.nodeStack.size();
		if (WordPredictor.pendingQueries == 0 && WordPredictor.treeState.codePoint == 0 && (editEnd != 0 || appendBase == 0
				&& (KeyboardSettings.useSplitKeys && TextInputState.composing.length() >= 2 || !KeyboardMetrics.useWideLayout || size < KeyboardMetrics.maxPopupItems)
				&& (WordPredictor.currentNode == null || WordPredictor.currentNode.buffer.size <= 12))) {
			// limit is 0 when editEnd is 1. It is the whole list size on a narrow layout or with
			// fewer than 2 nodes. Otherwise it stays 2.
			if (editEnd == 1) {
				limit = 0;
			} else if (!KeyboardMetrics.useWideLayout || size < 2) {
				limit = size;
			}
			if (composingEnd == 0 && TextInputState.replacementBuffer.length() != 0) {
				commitBuffer2.setLength(0);
				commitBuffer2.append(TextInputState.composing);
				commitBuffer2.append(TextInputState.replacementBuffer);
				insertSuggestion(commitBuffer2, limit);
			} else {
				insertSuggestion(TextInputState.composing, limit);
			}
		}
		if (candidateView != null) {
			// candidateBuffer.length records the request id. Message 165 carries it so delivery
			// can be matched to this request.
			candidateBuffer.length = inputState.count;
			reorderCandidates();
			inputState.menuType = ContextFetchState.None;
			Message msg2 = Message.obtain();
			msg2.what = 165;
			msg2.arg1 = candidateBuffer.length;
			msg2.arg2 = 0;
			handler.sendMessageDelayed(msg2, 1L);
			return;
		}
		// Without a strip, results are discarded, but the id is still recorded.
		candidateBuffer.reset();
		candidateBuffer.length = inputState.count;
	}
}
