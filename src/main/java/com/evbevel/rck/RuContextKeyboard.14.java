package com.evbevel.rck;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.TextInputState;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardView;
import unnamed.CommandEncoder;
import unnamed.TokenTable;
import unnamed.SymbolDecoder;
import unnamed.KeyboardSettings;
import unnamed.SuggestionStripView;
import unnamed.TextToken;
import unnamed.TextUtil;
import unnamed.WordDictionary;
import unnamed.WallpaperBackground;
import unnamed.ClipHistory;
import unnamed.EmojiTable;
import unnamed.DictionaryStore;

public class RuContextKeyboard extends InputMethodService
		implements KeyboardView.KeyboardActionListener, DialogInterface.OnDismissListener,
		SuggestionStripView.InputListener {
	private static RuContextKeyboard instance;

	private KeyboardView keyboardView;
	private View inputView;
	private LinearLayout candidateContainer;
	private SuggestionStripView candidateView;
	private View candidateContainer2;
	EditorInfo editorInfo;
	private boolean candidatesShown2;
	private ListView candidateList;
	private AlertDialog dialog;
	private PopupType popupState = PopupType.None;
	private InputMethodManager inputMethodManager;

	private ClipboardManager clipboardManager;
	private SharedPreferences preferences;
	private Locale locale;
	private Resources resources;
	File dataDir = null;

	private static String activationToken;
	private InputHandler handler;

	private static DictionaryStore dictionary;

	private int commitToken;
	private int actionId;

	private static boolean candidatesShown;
	private short lastCommitChar = 0;

	private int lastKeyDown = 0;
	private int pendingFlags;
	private int currentLevel;
	private int requestedLevel;

	private long inputFinishedTime = 0;
	private static long lastKeyTime;

	private int caretMode = 0;
	CursorMode caretModeValue = CursorMode.MoveCaret;
	private long lastKeyTime2;
	private StringBuilder recentText = new StringBuilder(48);

	private static Typeface symbolTypeface;
	private int currentKeyIndex;
	private int lastCandidateIndex;
	private int selectionStart;
	private int selectionEnd;
	private static int expectedCursor;
	private static int contextLimit;

	private boolean inputViewShown;

	public static boolean autoCorrectEnabled = true;

	private int keyCount;
	private static Vibrator vibrator;
	private int lastLanguageIndex;
	private int highlightStart;
	private int lastWordHash = -1;
	private int pendingCount;
	private int queuedValue;
	private int reservedValue;
	private boolean shiftLocked;

	KeySoundPlayer feedbackPlayer;
	static SoundPool soundPool;
	final Thread workerThread;

	private Counter holderState;

	public static boolean capsEnabled2;

	class Counter {
		int count;

		private Counter() {}
	}

	/**
	 * Cycles a text between its original and transformed forms.
	 */
	class CaseCycler {
		CharSequence original;
		StringBuilder working;
		int caseState;
		short[] keyCodes;

		private boolean keepOriginal;

		CaseCycler(CharSequence original, short[] keyCodes) {
			this.original = original;
			working = new StringBuilder(original.length());
			working.append(original);
			this.keyCodes = keyCodes;
			// Decided once from the untouched text, so later toggles do not change it.
			keepOriginal = TextUtil.isAllBreakable(original);
		}

		/**
		 * caseState is 0 or 1 and selects which transform the next toggle applies. Breakable text
		 * without keepOriginal returns to the original instead of a transform.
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
			} else if (TextUtil.isAllBreakable(working)) {
				if (keepOriginal) {
					TextUtil.toHalfWidth(working);
					caseState = 0;
				} else {
					working.setLength(0);
					working.append(original);
					caseState = 0;
				}
			} else if (caseState > 0) {
				TextUtil.toFullWidth(working);
				caseState = 0;
			} else {
				TextUtil.toHalfWidth(working);
				caseState = 1;
			}
		}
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

	@Override
	public void moveCursor(int flags) {
		Resources r = resources;
		ArrayList<String> items = new ArrayList<>(8);
		if ((flags & 0x01) != 0) {
			items.add(r.getString(R.string.InsertLeft));
		}
		if ((flags & 0x02) != 0) {
			items.add(r.getString(R.string.InsertRight));
		}
		if ((flags & 0x04) != 0) {
			items.add(r.getString(R.string.RemoveKey));
		}
		// Bits 0x08 and 0x10 share a single row; its label comes from 0x08 when that bit is set.
		if ((flags & 0x18) != 0) {
			items.add(r.getString((flags & 0x08) != 0 ? R.string.AddPadding : R.string.RemovePadding));
		}
		if ((flags & 0x20) != 0) {
			items.add(r.getString(R.string.InsertRow));
		}
		if ((flags & 0x40) != 0) {
			items.add(r.getString(R.string.RemoveRow));
		}
		int n = items.size();
		String[] entries = new String[n];
		for (int i = 0; i < n; i++) {
			entries[i] = items.get(i);
		}
		int theme = getDialogTheme(KeyboardSettings.keyboardLayoutId == 1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
		builder.setItems(entries, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// Clearing dialog here makes onDismiss take its early return, so after an item
				// click hidePopups is not called.
				dialog = null;
				popupState = PopupType.None;
				if (keyboardView != null) {
					// Maps the clicked row back to the flag bit it was built from.
					int mask = flags;
					int i = which;
					while (mask != 0) {
						int bit = 1 << Integer.numberOfTrailingZeros(mask);
						mask &= ~bit;
						if (i == 0) {
							switch (bit) {
								case 0x01: keyboardView.insertKeyAfter(true); break;
								case 0x02: keyboardView.insertKeyAfter(false); break;
								case 0x04: keyboardView.deleteSelectedKey(); break;
								case 0x08: keyboardView.setKeyLocked(true); break;
								case 0x10: keyboardView.setKeyLocked(false); break;
								case 0x20: keyboardView.insertCursorSymbol(); break;
								case 0x40: keyboardView.removeCursorSymbol(); break;
							}
							return;
						}
						i--;
					}
				}
			}
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(this);
		popupState = PopupType.EditKeyMenu;
		Window w = dialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// An input method service has no activity window, so the dialog borrows the keyboard
		// view's token and attaches to it as a sub-window.
		lp.token = keyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		if (KeyboardSettings.hasSdk28) {
			// Sizes are fractions of the short screen side. On a 1080 px short side this gives 216
			// x 270, and on a 1080 px wide screen x = (1080 - 216) / 2 = 432.
			lp.width = KeyboardMetrics.screenShortSide / 5;
			lp.height = KeyboardMetrics.screenShortSide / 4;
			lp.x = (KeyboardMetrics.screenWidth - lp.width) / 2;
			lp.y = KeyboardMetrics.screenHeight - KeyboardMetrics.topInset - KeyboardMetrics.bottomPadding - (candidatesShown2 ? KeyboardMetrics.modeOffset : 0) + 4;
			lp.gravity = Gravity.TOP | Gravity.LEFT;
		}
		w.setAttributes(lp);
		// Inverts the window's input-method focus behaviour so the dialog does not become the
		// input method's target.
		w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		ListView lv = dialog.getListView();
		if (lv != null) {
			// Keeps the list from taking key focus while the dialog is up.
			lv.setFocusable(false);
		}
		dialog.show();
	}

	public void removeSpacesBeforeCursor(boolean onlyAtEnd) {
		InputConnection connection = getCurrentInputConnection();
		if (connection != null) {
			if (onlyAtEnd) {
				// With onlyAtEnd, any text in the next 8 characters leaves the spaces alone.
				CharSequence textAfterCursor = connection.getTextAfterCursor(8, 0);
				if (textAfterCursor != null && textAfterCursor.length() != 0) {
					return;
				}
			}
			CharSequence textBeforeCursor = connection.getTextBeforeCursor(32, 0);
			if (textBeforeCursor != null && textBeforeCursor.length() != 0) {
				int length;
				// Walks back from the end to the last non-space character. For "ab  " total is 4,
				// length stops at 2, and 2 spaces are deleted. An all-space text ends with length
				// 0 and is removed entirely. At most 32 spaces are seen.
				int total = length = textBeforeCursor.length();
				while (length != 0) {
					length--;
					if (textBeforeCursor.charAt(length) != ' ') {
						length++;
						break;
					}
				}
				int spaces = total - length;
				// Records the cursor position the deletion will produce, computed from the
				// selection start before the edit.
				expectedCursor = selectionStart - spaces;
				connection.beginBatchEdit();
				connection.deleteSurroundingText(spaces, 0);
				connection.endBatchEdit();
				return;
			}
		}
	}

	@Override
	public void onSelectionModeEnd() {
		candidatesShown = false;
		caretModeValue = CursorMode.MoveCaret;
		// With a non-empty selection, a DEL press sent to the editor removes the selected range.
		if (selectionStart != selectionEnd) {
			InputConnection connection = getCurrentInputConnection();
			if (connection != null) {
				connection.beginBatchEdit();
				connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
				connection.endBatchEdit();
			}
		}
	}

	@Override
	public void applyRequestedLevel() {
		int level = requestedLevel;
		// Switches only when the requested level differs from the current one.
		if (currentLevel != level) {
			switchToLevel(level);
		}
	}

	@Override
	public void onSelectionModeStart() {
		candidatesShown = true;
	}

	@Override
	public void flush() {
		if (candidateList != null) {
			candidateList.setVisibility(View.GONE);
		}
		ClipHistory.hidePanel();
		if (keyboardView != null) {
			keyboardView.setCursorPadVisible(false);
		}
	}

	public void scheduleUpdate() {
		Message message = Message.obtain();
		message.what = 150;
		// The token increases on every call, so each queued message carries a value distinct from
		// all earlier ones.
		message.arg1 = ++commitToken;
		handler.sendMessageDelayed(message, 1L);
	}

	@Override
	public void requestUpdate() {
		scheduleUpdate();
	}

	@Override
	public void onPressFeedback() {
		int none = 0;
		// Mode 0 plays feedback directly, mode 1 posts it to the handler as message 250, and mode
		// 2 wakes the worker through holderState. Other modes give no feedback.
		switch (KeyboardSettings.feedbackDispatchMode) {
			case 0:
				// Strength is passed only when bit 2 of feedbackFlags is set, otherwise 0.
				dispatchFeedback(536870912, (KeyboardSettings.feedbackFlags & 2) != 0 ? KeyboardSettings.feedbackStrength : none);
				break;
			case 1:
				{
					Message message = Message.obtain();
					message.what = 250;
					message.arg1 = 536870912;
					message.arg2 = (KeyboardSettings.feedbackFlags & 2) != 0 ? KeyboardSettings.feedbackStrength : none;
					handler.sendMessage(message);
					break;
				}
			case 2:
				// notify() needs the monitor held. The single field keeps only the latest event,
				// so one written before the worker reads it is overwritten. Mode 2 passes no
				// strength.
				synchronized (holderState) {
					holderState.count = 536870912;
					holderState.notify();
					break;
				}
			default:
				break;
		}
	}

	@Override
	public void onReleaseFeedback() {
		int none = 0;
		switch (KeyboardSettings.feedbackDispatchMode) {
			case 0:
				dispatchFeedback(1073741824, (KeyboardSettings.feedbackFlags & 2) != 0 ? KeyboardSettings.feedbackStrength : none);
				break;
			case 1:
				{
					Message message = Message.obtain();
					message.what = 250;
					message.arg1 = 1073741824;
					message.arg2 = (KeyboardSettings.feedbackFlags & 2) != 0 ? KeyboardSettings.feedbackStrength : none;
					handler.sendMessage(message);
					break;
				}
			case 2:
				synchronized (holderState) {
					holderState.count = 1073741824;
					holderState.notify();
					break;
				}
			default:
				break;
		}
	}

	public void onStopFeedback() {
		switch (KeyboardSettings.feedbackDispatchMode) {
			case 0:
				dispatchFeedback(Integer.MIN_VALUE, 0);
				break;
			case 1:
				{
					Message message = Message.obtain();
					message.what = 250;
					message.arg1 = Integer.MIN_VALUE;
					message.arg2 = 0;
					handler.sendMessage(message);
					break;
				}
			case 2:
				synchronized (holderState) {
					holderState.count = Integer.MIN_VALUE;
					holderState.notify();
					break;
				}
			default:
				break;
		}
	}

	public void onRepeatFeedback() {
		// Repeat feedback runs only when bit 1 of feedbackFlags is set, and its strength is capped
		// at 12.
		if ((KeyboardSettings.feedbackFlags & 1) != 0) {
			switch (KeyboardSettings.feedbackDispatchMode) {
				case 0:
					dispatchFeedback(134217728, Math.min(KeyboardSettings.feedbackStrength, 12));
					break;
				case 1:
					{
						Message message = Message.obtain();
						message.what = 250;
						message.arg1 = 134217728;
						message.arg2 = Math.min(KeyboardSettings.feedbackStrength, 12);
						handler.sendMessage(message);
						break;
					}
				case 2:
					synchronized (holderState) {
						holderState.count = 134217728;
						holderState.notify();
						break;
					}
				default:
					break;
			}
		}
	}

	private int appendBase;

	class KeyFlags {
		boolean locked, visible, active, altOn;

		private KeyFlags() {}
	}

	class ModeHolder {
		KeyLayer kind;

		ModeHolder(KeyLayer kind) {
			this.kind = kind;
		}
	}

	enum KeyLayer {
		Primary,
		LongTap,
		Mini
	}

	class InputState {
		StringBuilder buffer;
		int start, end, mark, count, count2, flags;
		ContextFetchState menuType;
		boolean isActive;

		private InputState() {
			menuType = ContextFetchState.None;
			buffer = new StringBuilder(64);
		}
	}

	private static int[] customColors = new int[3];
	private static int cursorPosition = KeyboardSettings.shadowColor;
	private static final int[] cursorOffsets = { 0, 2, 4, 6 };
	private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	class CandidateBuffer {
		ArrayList<TextToken> candidates;
		TextToken current;
		TextToken alternate;
		int length;

		private CandidateBuffer() {}

		void reset() {
		}

		void addCandidate(String token, int commitFlag, byte combiningType) {
			TextToken t = CommandEncoder.blockPool.obtain();
			t.type = combiningType;
			t.start = 0;
			t.text.append(token);
			// The buffer count is recomputed after transformText against the untransformed token
			// and its length.
			CommandEncoder.transformText(t.text, commitFlag);
			int len = t.buffer.count;
			t.buffer.count = CommandEncoder.computeOffset(t.buffer.start, len, token, token.length());
			candidateBuffer.candidates.add(t);
		}
	}

	enum ContextFetchState {
		None,
		GetInitialContext,
		AppendPrefix
	}

	@Override
	public void onComputeInsets(InputMethodService.Insets insets) {
		super.onComputeInsets(insets);
		if (!isFullscreenMode() && inputView != null && candidateContainer2 != null) {
			View parent = (View) inputView.getParent();
			View candidatesParent = (View) candidateContainer2.getParent();
			if (parent.getVisibility() == View.VISIBLE && candidatesParent.getVisibility() == View.VISIBLE) {
				if (KeyboardSettings.hasSdk28) {
					// On the SDK 28 path the content top moves up by modeOffset while
					// candidatesShown2 is set and the input view is taller than 32 px. The visible
					// top then follows the content top.
					insets.contentTopInsets -= candidatesShown2 && parent.getHeight() > 32 ? KeyboardMetrics.modeOffset : 0;
					insets.visibleTopInsets = insets.contentTopInsets;
				} else {
					insets.contentTopInsets = insets.visibleTopInsets;
				}
				// Touches pass through only outside the visible region.
				insets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_VISIBLE;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Transient input state is cleared before the reload, and the reload keeps the current
		// shown state of the view.
		TextInputState.reset(false);
		TextInputState.scratchBuffer.setLength(0);
		SymbolDecoder.treeState.clear();
		reloadKeyboard(inputViewShown);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		resources = getResources();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		locale = Locale.getDefault();
		dataDir = null;
		try {
			// If external storage is unavailable, dataDir stays null and the save calls receive
			// null.
			dataDir = getExternalFilesDir(null);
		} catch (Exception e) {
		}
		loadSounds();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Built after loadSounds so it receives the pool loaded there.
		feedbackPlayer = new KeySoundPlayer(soundPool, vibrator);
		// A Thread can be started only once, so this relies on onCreate running once per service
		// instance.
		workerThread.start();
		KeyboardSettings.showHints = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
		KeyboardSettings.backgroundStyle = 1;
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		this.clipboardManager.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				pasteFromClipboard();
			}
		});
		// Reads the clip already present before any change notification arrives.
		pasteFromClipboard();
		checkLicense(this, this.resources, this.preferences);

		contextLimit = CommandEncoder.hasPendingBits() ? 2 : 0;
		lastCommitChar = TextUtil.limit;
		symbolTypeface = Typeface.createFromAsset(getAssets(), "fonts/KeyGlyphs.ttf");
		PreferenceManager.setDefaultValues(this, getPackageName(), Context.MODE_PRIVATE, R.xml.preferences, true);
		KeyboardMetrics.updateMetrics(this);
		// The first save in onFinishInput waits a full autoHideTimeout after creation.
		lastKeyTime = SystemClock.uptimeMillis() + KeyboardSettings.autoHideTimeout;
		// getIdentifier returns 0 when the platform has no such id.
		lastLanguageIndex = Resources.getSystem().getIdentifier("undo", "id", "android");
		highlightStart = Resources.getSystem().getIdentifier("redo", "id", "android");
		autoCorrectEnabled = true;
		currentKeyIndex = 0;
		lastWordHash = -1;
		checkSymbolSupport();
	}

	@Override
	public View onCreateCandidatesView() {
		candidateView = new SuggestionStripView(this, symbolTypeface);
		candidateView.setInputEventHandler(this);
		return candidateView;
	}

	@Override
	public View onCreateInputView() {
		buildCandidateView();
		// The wallpaper background is applied only when a bitmap is present.
		if (WallpaperBackground.hasBitmap()) {
			WallpaperBackground.applyBackground(candidateContainer);
		}
		return candidateContainer;
	}

	@Override
	public void onDestroy() {
		capsEnabled2 = false;
		// Data is saved before teardown, then the static fields are cleared so a later instance
		// starts fresh.
		saveData();
		super.onDestroy();
		KeyboardView.clearCache();
		WallpaperBackground.setWallpaper(resources, null, "", 0, 0, 0);
		autoCorrectEnabled = true;
		soundPool = null;
		vibrator = null;
		instance = null;
		if (dictionary != null) {
			dictionary.clear();
		}
	}

	@Override
	public void onDismiss(DialogInterface dlg) {
		// A null dialog means a click handler already reset the popup, so only the state is
		// cleared and no follow-up runs.
		if (dialog == null) {
			popupState = PopupType.None;
			return;
		}
		dialog = null;
		PopupType state = popupState;
		popupState = PopupType.None;
		switch (state) {
			case EmojiPopupMenu:
				if (keyboardView != null) {
					keyboardView.setPopupVisible(false);
				}
				break;
			case EditKeyMenu:
			case EditKeyDialog:
				if (keyboardView != null) {
					keyboardView.hidePopups();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDisplayCompletions(CompletionInfo[] completions) {
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		return false;
	}

	@Override
	public void onFinishCandidatesView(boolean finishingInput) {
	}

	@Override
	public void onFinishInput() {
		editorInfo = null;
		if (KeyboardSettings.hasSdk28 && KeyboardMetrics.pageWidth == KeyboardMetrics.screenWidth) {
			SuggestionStripView.setSuspended(true, candidateView);
		}
		if (KeyboardSettings.showLabels && KeyboardView.isReady()) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("CustomLayoutCyrillic", KeyboardSettings.layoutsOverride[0]);
			editor.putString("CustomLayoutLatin", KeyboardSettings.layoutsOverride[1]);
			editor.putString("CustomLayoutSymbolsMain", KeyboardSettings.layoutsOverride[3]);
			editor.putString("CustomLayoutSymbolsAdditional", KeyboardSettings.layoutsOverride[4]);
			String sym = KeyboardSettings.layoutsOverride[6];
			// A numerical layout equal to this built-in text is stored as empty, so only a changed
			// layout is kept as custom.
			if (sym.equals("( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g")) {
				sym = "";
			}
			editor.putString("CustomLayoutNumerical", sym);
			editor.apply();
			KeyboardView.clearPendingRepeat();
		}
		// A selectionMode of 3 or more does not outlast the input session and falls back to
		// pointerId.
		if (KeyboardSettings.selectionMode >= 3) {
			KeyboardSettings.selectionMode = KeyboardSettings.pointerId;
		}
		long now = SystemClock.uptimeMillis();
		// Dirty tables are written at most once per autoHideTimeout window. If the timeout is
		// 30000 ms, input sessions ending within 30 s of a save skip saving.
		if (now >= lastKeyTime) {
			if (TokenTable.isDirty()) {
				TokenTable.save(dataDir, preferences);
			}
			if (WordDictionary.isDirty()) {
				WordDictionary.saveDictionary(dataDir, preferences);
			}
			if (ClipHistory.isDirty()) {
				ClipHistory.saveToFile(dataDir, preferences);
			}
			lastKeyTime = now + KeyboardSettings.autoHideTimeout;
		}
		if (KeyboardSettings.hasSdk21 && EmojiTable.isDirty()) {
			if (KeyboardSettings.hasSdk21 && EmojiTable.isDirty()) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("AdditionalEmojis", KeyboardSettings.textBuffer.toString());
				editor.apply();
				EmojiTable.persistTable(dataDir, preferences);
			}
		}
		if (KeyboardSettings.selectionMode >= 3) {
			KeyboardSettings.selectionMode = KeyboardSettings.pointerId;
		}
		TextInputState.reset(false);
		SymbolDecoder.treeState.clear();
		recentText.setLength(0);
		TextInputState.scratchBuffer.setLength(0);
		super.onFinishInput();
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		editorInfo = null;
		keyboardView.dismissPopup();
		inputViewShown = false;
		inputFinishedTime = SystemClock.uptimeMillis();
		if (KeyboardSettings.hasSdk28 && KeyboardMetrics.pageWidth == KeyboardMetrics.screenWidth) {
			SuggestionStripView.setSuspended(true, candidateView);
		}
		resetComposition();
		// Trailing spaces are stripped only when the cursor sits at the end of the text.
		removeSpacesBeforeCursor(true);
		if (candidateView != null) {
			candidateView.clearStrip();
		}
		TextInputState.reset(false);
		SymbolDecoder.treeState.clear();
		recentText.setLength(0);
		TextInputState.scratchBuffer.setLength(0);
		super.onFinishInputView(finishingInput);
	}

	@Override
	public void onInitializeInterface() {
		KeyboardMetrics.updateMetrics(this);
		RuContextKeyboardPreferences.loadPreferences(preferences, this, dataDir, this.resources, false);
		deleteKeysFile();
		initPreferences();
		capsEnabled2 = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Only the first BACK press is handled. It leaves the emoji panel or cursor pad
				// and is consumed instead of hiding the keyboard.
				if (event.getRepeatCount() == 0 && keyboardView != null) {
					KeyboardView.Panel panel = keyboardView.getPanel();
					switch (panel) {
						case Emoji:
							keyboardView.switchMode(false, true);
							lastKeyDown = keyCode;
							return true;
						case CursorPad:
							flush();
							lastKeyDown = keyCode;
							return true;
						default:
							break;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_FORWARD_DEL:
				// Navigation and delete keys are rerouted only while candidatesShown2 is set and
				// ALT is not held.
				if (candidatesShown2 && keyboardView != null
						&& (event.getMetaState() & KeyEvent.META_ALT_ON) == 0) {
					sendKeyCode(keyCode);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_SPACE:
				if (keyboardView != null) {
					typeCharacter(' ');
					lastKeyDown = keyCode;
				}
				// SPACE is always consumed, even when no keyboard view exists.
				return true;
			case KeyEvent.KEYCODE_ENTER:
				if ((event.getMetaState() & KeyEvent.META_ALT_ON) == 0 && keyboardView != null) {
					typeCharacter((char) 0xFF0A);
					lastKeyDown = keyCode;
				}
				// ENTER is consumed even when ALT is held or no view exists. In those cases
				// nothing is typed.
				return true;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
