package com.evbevel.rck;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import unnamed.ActionStore;
import unnamed.CharGridView;
import unnamed.CharNormalizer;
import unnamed.CharRule;
import unnamed.EmojiData;
import unnamed.SkinPainter;
import unnamed.SubstTable;
import unnamed.SymbolDecoder;
import unnamed.ThemeVariant;
import unnamed.TokenTable;
import unnamed.WallpaperBackground;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.TextInputState;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardView;
import unnamed.CommandEncoder;
import unnamed.ExpansionFiles;
import unnamed.KeyboardSettings;
import unnamed.SuggestionStripView;
import unnamed.TextToken;
import unnamed.SearchState;
import unnamed.TextUtil;
import unnamed.WordDictionary;
import unnamed.ShortList;
import unnamed.ClipHistory;
import unnamed.DictionaryStore;
import unnamed.KeyboardListener;

public class RuContextKeyboard extends InputMethodService
        implements KeyboardView.KeyboardActionListener, DialogInterface.OnDismissListener,
        SuggestionStripView.InputListener {

    class Counter {
        int count;

        private Counter() {}
    }

    class KeyFlags {
        boolean active;
        boolean locked;
        boolean visible;
        boolean altOn;

        private KeyFlags() {}
    }

    enum KeyLayer {
        Primary,
        LongTap,
        Mini
    }

    class CandidateBuffer {
        int count;
        TextToken current;
        ArrayList<TextToken> tokens;
        TextToken pending;

        private CandidateBuffer() {}

        void reset() {}

        /**
         * A pooled token has its kind and flags reset, then gets the case-masked text and its
         * letter codes; the encoder's result becomes the new code count. The token goes into the
         * keyboard's candidateBuffer list rather than into this instance's own.
         */
        void addToken(String text, int caseFlags, byte kind) {
            TextToken token = CommandEncoder.tokenPool.obtain();
            token.kind = kind;
            token.flags = 0;
            token.text.append(text);
            CommandEncoder.applyCaseMask(token.text, caseFlags);
            token.codes.size = CommandEncoder.encode(token.codes.items, token.codes.size, text, text.length());
            RuContextKeyboard.this.candidateBuffer.tokens.add(token);
        }
    }

    class InputState {
        int count;
        boolean isActive;
        int start;
        int end;
        int count2;
        int mark;
        int flags;
        ContextFetchState menuType = ContextFetchState.None;
        StringBuilder buffer = new StringBuilder(64);

        private InputState() {}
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
    private static boolean restartPending;
    private static boolean priorityKeysDisabled;
    private static int savedOrientation;
    private static int savedScreenWidth;
    private static Typeface symbolTypeface;
    static SoundPool soundPool;
    static Vibrator vibrator;
    private static RuContextKeyboard instance;
    private static DictionaryStore dictionaryStore;
    private static KeyboardListener keyboardListener;
    public static boolean profileListShown;
    private static long lastStartTime;
    private static String lastPackageName;
    public static boolean pendingRefresh;
    private static int startCount;
    private static long lastFinishTime;
    public static boolean settingsChanged;
    private static int savedScreenHeight;
    private static long lastClickTime;
    private static int clickSoundIndex;
    private static boolean soundsLoaded;
    private static boolean vibrationEnabled;
    public static boolean fullScreenMode = true;
    public static int inputFlags = -1;
    private static int[] primaryTable = KeyboardSettings.primaryTable;
    private static int[] secondaryTable = KeyboardSettings.secondaryTable;
    private static int[] rowCounts = new int[3];
    private static int[] rowOffsets = new int[3];
    private static int defaultTableValue = KeyboardSettings.defaultTableValue;
    private static int previousPrimaryMode = 1;
    private static int previousSecondaryMode = 1;
    private static final int[] cursorOffsets = {0, 2, 4, 6};
    private static final byte[] primaryStepTable = {0, 15, 14, 13, 13, 9, 9, 9, 11, 12, 13, 14, 14, 14, 14, 14, 14, 14,
            14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] secondaryStepTable = {0, 5, 6, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0};
    private static final int[] clickSoundIds = {com.evbevel.rck.R.raw.click1, com.evbevel.rck.R.raw.click2,
            com.evbevel.rck.R.raw.click3, com.evbevel.rck.R.raw.click4, com.evbevel.rck.R.raw.click5,
            com.evbevel.rck.R.raw.click6, com.evbevel.rck.R.raw.click7, com.evbevel.rck.R.raw.click8};
    // Salt placeholder (20 bytes); supply the application's own value
    private static final byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int inputHeight;
    private int screenWidth;
    private int contextVersion;
    private int screenHeight;
    private int updateDepth;
    private int keyboardTop;
    private int touchX;
    private int touchY;
    private int touchKey;
    private int lastTouchX;
    private int lastTouchY;
    private int swipeDistance;
    private int swipeStartX;
    private int swipeStartY;
    private int repeatDelay;
    private int repeatInterval;
    private char lastChar;
    private KeyboardView keyboardView;
    private AlertDialog activeDialog;
    private ClipboardManager clipboardManager;
    private SharedPreferences preferences;
    private Resources resources;
    private View inputView;
    EditorInfo editorInfo;
    private InputMethodManager inputMethodManager;
    private LinearLayout keyboardLayout;
    private ListView clipListView;
    private SuggestionStripView candidateView;
    KeySoundPlayer feedbackPlayer;
    private String actionLabel;
    private Locale locale;
    private int keyHeight;
    private int keyWidth;
    private int commitToken;
    private int keyPadding;
    private int repeatCount;
    private int keyCodeBufferSize;
    private int keyCodeBufferIndex;
    private int keyCodeBufferHash;
    private int currentKeyIndex;
    private int level;
    private int generation;
    private int bestScore;
    private int bestIndex;
    private int selectionStart;
    private View candidatesView;
    private short autoShift;
    private int selectionEnd;
    private long lastCommitTime;
    private short prevLastChar;
    private long lastKeyTime;
    private boolean candidatesShown;
    private int lastLanguageIndex;
    private boolean hasText;
    private int actionId;
    private long lastPressTime;
    private boolean isLongPressing;
    private int capsMode;
    private boolean composing;
    private boolean wordTrackingValid;
    private int keyCount;
    private boolean punctuationSpace;
    private int lastKeyCode;
    private boolean shiftLocked;
    private int modifierState;
    private boolean isPunctuationMode;
    private int lastModifierState;
    private boolean composeMode;
    private int autoRepeatInterval;
    private boolean composeModeAllowed;
    private int compLength;
    private boolean doubleSpaceEnabled;
    private int composingStart;
    private boolean isSpaceAutoInserted;
    private int appendBase;
    private boolean autoCapitalize;
    private boolean isKeyboardLocked;
    private int savedKeyboardState;
    private boolean inputViewShown;
    private int historyIndex;
    private boolean candidatesVisible;
    private int cursorHint;
    private boolean isNumericMode;
    private int lastCursorStart;
    private boolean autoSpace;
    private boolean canToggleMode;
    private PopupType popupState = PopupType.None;
    boolean autoCommit = true;
    long lastInputTime = 0L;
    private StringBuilder singleChar = new StringBuilder(1);
    private StringBuilder doubleSpaceBuffer = new StringBuilder(2);
    private StringBuilder composingText = new StringBuilder(2);
    private int spareIndex = 0;
    private StringBuilder recentText = new StringBuilder(48);
    private StringBuilder commitBuffer = new StringBuilder(64);
    File extScopeDataDir = null;
    private short lastCommitChar = 0;
    private int pendingLength = 0;
    CursorMode caretMode = CursorMode.MoveCaret;
    private char lastCursorChar = '\0';
    private long inputFinishedTime = 0L;
    private int lastCursorPos = -1;
    private int lastActionSeen2 = -1;
    private int lastCandidateEnd = -1;
    private StringBuilder hintBuffer = new StringBuilder(64);
    private boolean autoCorrectEnabled = true;
    private int pendingUpdates = 0;
    private int updateStartedEmpty = 0;
    private StringBuilder commitBuffer2 = new StringBuilder(32);
    private ShortList wordCodes = new ShortList(32);
    private int lastWordHash = -1;
    private int lastWordScore = 0;
    final int[] windowLocation = new int[2];
    private InputState inputState = new InputState();
    private CandidateBuffer candidateBuffer = new CandidateBuffer();
    private StringBuilder wordBuilder = new StringBuilder(32);
    private int[] cursorHistory = new int[64];
    private int[] candidateScores = new int[512];
    private int[] candidateStarts = new int[512];
    private int[] cachedLeft = new int[512];
    private int[] cachedRight = new int[512];
    private short[] bestScore2_arr = new short[512];
    private short[] bestLink = new short[512];
    private int[] candidateOffsets = new int[512];
    private short[] altKeyCodes = new short[512];
    private short[] candidateMasks = new short[512];
    private int[] candidateSources = new int[512];
    private short[] candidateTypes = new short[512];
    private byte[] bestKind = new byte[512];
    private byte[] candidateModes = new byte[512];
    private int[] lastNode = new int[512];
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
    private final long maxPackedValue;
    private SearchState cacheStore;
    private final int maxCursorHistory;
    private int[] bufA_216;
    private int[] bufB_1024;
    private int[] bufC_1024;
    private short[] bufD_1024;
    private int[] bufE_16;
    private final byte[] stepTable;
    final Thread workerThread;
    private int[] stdInputBuffer;
    private Counter holderState;
    private InputHandler handler;

    public RuContextKeyboard() {
        maxPackedValue = 274877906944L;
        cacheStore = new SearchState();
        maxCursorHistory = 200;
        bufA_216 = new int[216];
        bufB_1024 = new int[1024];
        bufC_1024 = new int[1024];
        bufD_1024 = new short[1024];
        bufE_16 = new int[16];
        stepTable = new byte[]{0, 2, 4, 6, 7, 10, 15, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
                64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
                64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64};
        // feedbackPlayer is read when the thread runs, not when it is built, so it must be set
        // before the thread is started. The constructor does not start it.
        workerThread = new Thread() {
            @Override
            public void run() {
                RuContextKeyboard.this.feedbackPlayer.run();
            }
        };
        stdInputBuffer = new int[9];
        holderState = new Counter();
        handler = new InputHandler(this);
        // These buffers are seeded with one or two spaces here, so they are never empty when first
        // read.
        singleChar.append(' ');
        doubleSpaceBuffer.append("  ");
        composingText.append("  ");
    }

    private static int pendingKeyCount;
    private static int activeLayout;
    private static boolean isComposing;
    private static boolean sessionActive;
    private int compCandidateCount;
    private int visibleStart;
    private int visibleEnd;
    private int highlightStart;
    private boolean keyEditPending;
    private boolean deleteCutsSelection;
    private int lastCursorPos2 = -1;

    @Override
    public void commitChar(char ch) {
        // onKeyCode raises composingLength, and while it is nonzero, typed characters are dropped.
        if (composingLength != 0) {
            return;
        }

        // capsEnabled is set only when two commits come within KeyboardSettings.shadowMaxAlpha ms.
        // Example: commits at 1000 and 1150 with a limit of 200 give true. A first commit compares
        // against 0, so it is normally false.
        long prevKeyTime = lastCommitTime;
        lastCommitTime = SystemClock.uptimeMillis();
        capsEnabled = (lastCommitTime - prevKeyTime) < KeyboardSettings.shadowMaxAlpha && lastCommitTime > 0L;

        // Read at entry; the capitalization branch below uses this value.
        boolean wasShown = composeMode;
        InputConnection ic = getCurrentInputConnection();

        // Ends any open composition by collapsing the composing region to the cursor, so the
        // composed text stays in the editor. The five listed characters reset lastCursorStart to
        // 0; any other character keeps the composing state in it.
        if (TextInputState.composingState != 0) {
            if (ch == '-' || ch == '\'' || ch == '_' || ch == '@' || ch == '#') {
                lastCursorStart = 0;
            } else {
                lastCursorStart = TextInputState.composingState;
            }
            TextInputState.composingState = 0;
            ic.setComposingRegion(selectionStart, selectionStart);
        }

        if (candidateCount != 0) {
            candidateCount = 0;
            TextInputState.scratchBuffer.setLength(0);
        }

        switch (ch) {
            case '"':
                capitalizeNext = 0;
                break;

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                capitalizeNext = 0;
                // falls through
            default:
                // A pending capitalization state of 2 survives only letters.
                if (capitalizeNext == 2 && !TextUtil.isLetter(ch)) {
                    capitalizeNext = 0;
                }

                // When the next-capitals state is 1, message 195 goes to the handler after this
                // character.
                if (keyboardView != null && keyboardView.getNextCapitals() == 1) {
                    Message msg = Message.obtain();
                    msg.what = 195;
                    msg.arg1 = 0;
                    handler.sendMessage(msg);
                }
                break;

            case '\uff01':
            case '\uff02': {
                long now = SystemClock.uptimeMillis();
                if (now <= lastKeyTime2 && lastChar == '\uff02') {
                    ch = '\uff02';
                }

                capitalizeNext = 0;
                // Read before any change below; the window is opened only if this starting state
                // was 0 or 1.
                int capState = keyboardView.getNextCapitals();
                if (selectionStart == selectionEnd) {
                    // Selection modes 3 and 4 swap with each other. Entering 4 sets the capitals
                    // state to Integer.MAX_VALUE, and returning to 3 sets it to 0.
                    switch (KeyboardSettings.selectionMode) {
                        case 3:
                            KeyboardSettings.selectionMode = 4;
                            keyboardView.refreshKeyboardState(false);
                            keyboardView.setNextCapitals(Integer.MAX_VALUE);
                            break;
                        case 4:
                            KeyboardSettings.selectionMode = 3;
                            keyboardView.refreshKeyboardState(false);
                            keyboardView.setNextCapitals(0);
                            break;
                        default:
                            if (handlerEnabled) {
                                int nextState = keyboardView.getNextCapitals();
                                int newState = ch == '\uff01' ? (nextState != 0 ? 0 : 1)
                                        : nextState > 1 ? 0 : Integer.MAX_VALUE;
                                if (nextState != newState) {
                                    nextState = newState;
                                    keyboardView.setNextCapitals(newState);
                                }

                                // Maps the new state to a level: 0 to 4, 1 to 2, anything else to
                                // 3. Each post carries a new currentKeyIndex value in arg1.
                                if (wasShown) {
                                    switch (nextState) {
                                        case 0:
                                            autoCapPending = 4;
                                            break;
                                        case 1:
                                            autoCapPending = 2;
                                            break;
                                        default:
                                            autoCapPending = 3;
                                            break;
                                    }

                                    CommandEncoder.setLevel(autoCapPending);
                                    Message msg = Message.obtain();
                                    msg.what = 165;
                                    msg.arg1 = ++currentKeyIndex;
                                    msg.arg2 = 0;
                                    handler.sendMessage(msg);
                                }
                            }
                            break;
                    }
                } else if (ch == '\uff01') {
                    toggleFirstLetterCase();
                } else {
                    toggleSelectionCase();
                }

                if (capState <= 1) {
                    lastKeyTime2 = KeyboardSettings.minWidth + now;
                    lastChar = '\uff02';
                }
                return;
            }

            case '\uff03':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                if (isComposing) {
                    return;
                }
                showGearMenu();
                return;

            case '\uff06':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                switchToNextInputMethod();
                return;

            case '\uff08':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                beginInputSession();
                return;

            case '\uff09':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                sendKeyCode(ic, KeyEvent.KEYCODE_TAB);
                return;

            case '\uff0a':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                break;

            // Trailing spaces are removed before the editor action runs. actionId 0 means there is
            // no action, so the keyboard hides instead.
            case '\uff0e':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                if (actionId == 0) {
                    removeSpacesBeforeCursor(true);
                    hideKeyboard();
                    return;
                }
                removeSpacesBeforeCursor(true);
                ic.performEditorAction(actionId);
                return;

            case '\uff0f':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;

                // The emoji panel toggle works only when hasSdk21 is set; otherwise the key does
                // nothing.
                if (KeyboardSettings.hasSdk21) {
                    if (keyboardView.getPanel() == KeyboardView.KeyboardMode.Emoji) {
                        keyboardView.switchMode(false, true);
                        return;
                    }
                    keyboardView.switchMode(true, true);
                }
                return;

            case '\uff20':
            case '\uff22':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                if (KeyboardSettings.selectionMode != 5) {
                    toggleMode();
                }
                return;

            case '\uff21':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                cycleInputMode();
                return;

            case '\uff24':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                if (KeyboardSettings.selectionMode == 6) {
                    cycleInputMode();
                    return;
                }
                enterLockedMode();
                return;

            case '\uff2f':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                toggleLayout();
                return;

            case '\uffcf':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                ShowLDialog();
                return;

            case '\uffe0':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                cyclePunctuation();
                return;

            case '\uffe1':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                if (selectionStart < 0) {
                    return;
                }
                if (lastCursorChar == '\uffe2' && selectionStart != selectionEnd) {
                    caretMode = CursorMode.MoveCaret;
                    int pos = Math.min(selectionStart, selectionEnd);
                    ic.setSelection(pos, pos);
                } else {
                    // On the CursorPad panel, the first press switches to extending the selection.
                    // When extending, the direction follows which end of the selection comes
                    // first.
                    switch (caretMode) {
                        case MoveCaret:
                            if (keyboardView != null && keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad) {
                                caretMode = CursorMode.MoveSelection;
                            }
                            skipWhitespaceAfterCursor(ic);
                            break;
                        case MoveSelection:
                            if (selectionStart <= selectionEnd) {
                                skipWhitespaceAfterCursor(ic);
                            } else {
                                moveCursorToWordStart(ic);
                            }
                            break;
                    }
                }
                lastCursorChar = ch;
                return;

            case '\uffe2':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                if (selectionStart < 0) {
                    return;
                }
                // A second press while a selection exists collapses it to its start; otherwise the
                // whole text is selected.
                if (lastCursorChar == ch && selectionStart != selectionEnd) {
                    caretMode = CursorMode.MoveCaret;
                    int pos = Math.min(selectionStart, selectionEnd);
                    ic.setSelection(pos, pos);
                } else {
                    caretMode = keyboardView != null && keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad
                            ? CursorMode.MoveSelection : CursorMode.MoveCaret;
                    ic.performContextMenuAction(android.R.id.selectAll);
                }
                lastCursorChar = ch;
                return;

            case '\uffe3':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                caretMode = CursorMode.MoveSelection;
                // Shift is pressed before Home and released after it, so the move extends the
                // selection to the line start; the order matters.
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
                sendKeyCode(ic, KeyEvent.KEYCODE_MOVE_HOME);
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
                lastCursorChar = ch;
                return;

            case '\uffe4':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                caretMode = CursorMode.MoveSelection;
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
                sendKeyCode(ic, KeyEvent.KEYCODE_MOVE_END);
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
                lastCursorChar = ch;
                return;

            case '\uffe5': {
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                if (selectionStart < 0 || selectionStart == selectionEnd) {
                    caretMode = CursorMode.MoveCaret;
                    return;
                }
                // The text is saved to clip history before the cut, because the selection is gone
                // afterwards. Flags 0 ask for the plain text without styles.
                CharSequence cutText = ic.getSelectedText(0);
                // Text longer than bufferSize goes into the single pinned slot instead of history.
                // A positive addClip result advances the color index by that amount and then
                // rotates; a negative one only rotates; 0 changes nothing.
                if (cutText.length() <= KeyboardSettings.bufferSize) {
                    int idx = ClipHistory.addClip(cutText.toString());
                    if (idx > 0) {
                        ClipListAdapter adapter = (ClipListAdapter) clipListView.getAdapter();
                        adapter.advanceColorIndex(idx);
                        adapter.rotateColorIndices();
                    } else if (idx < 0) {
                        ((ClipListAdapter) clipListView.getAdapter()).rotateColorIndices();
                    }
                } else {
                    if (ClipHistory.getPinned() == null) {
                        ((ClipListAdapter) clipListView.getAdapter()).rotateColorIndices();
                    }
                    ClipHistory.setPinned(cutText);
                }
                clipListView.scrollTo(0, 0);
                ((BaseAdapter) clipListView.getAdapter()).notifyDataSetChanged();
                ic.performContextMenuAction(android.R.id.cut);
                // Bit 26 of candidateCount2 asks for a refresh after a cut; bit 25, below, asks
                // for one after a paste.
                if ((candidateCount2 & 67108864) != 0) {
                    flush();
                }
                caretMode = CursorMode.MoveCaret;
                return;
            }

            case '\uffe6': {
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                if (selectionStart < 0 || selectionStart == selectionEnd) {
                    return;
                }
                CharSequence selectedText = ic.getSelectedText(0);
                if (selectedText.length() <= KeyboardSettings.bufferSize) {
                    int idx = ClipHistory.addClip(selectedText.toString());
                    if (idx > 0) {
                        ClipListAdapter adapter = (ClipListAdapter) clipListView.getAdapter();
                        adapter.advanceColorIndex(idx);
                        adapter.rotateColorIndices();
                    } else if (idx < 0) {
                        ((ClipListAdapter) clipListView.getAdapter()).rotateColorIndices();
                    }
                } else {
                    if (ClipHistory.getPinned() == null) {
                        ((ClipListAdapter) clipListView.getAdapter()).rotateColorIndices();
                    }
                    ClipHistory.setPinned(selectedText);
                }
                clipListView.scrollTo(0, 0);
                ((BaseAdapter) clipListView.getAdapter()).notifyDataSetChanged();
                ic.performContextMenuAction(android.R.id.copy);
                return;
            }

            case '\uffe7':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                ic.performContextMenuAction(android.R.id.paste);
                caretMode = CursorMode.MoveCaret;
                if ((candidateCount2 & 33554432) != 0) {
                    flush();
                }
                return;

            case '\uffe8':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                if (keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad) {
                    flush();
                    return;
                }
                resizeKeyboardPanels();
                return;

            case '\uffe9':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                // A stored nonzero context menu id is used only while the keyboard is not visible;
                // otherwise Ctrl+Z is sent. Redo below uses Ctrl+Shift+Z the same way.
                if (lastLanguageIndex != 0 && !KeyboardSettings.isKeyboardVisible) {
                    ic.performContextMenuAction(lastLanguageIndex);
                } else {
                    sendKeyCodeWithMeta(ic, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
                }
                caretMode = CursorMode.MoveCaret;
                return;

            case '\uffea':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                if (highlightStart != 0 && !KeyboardSettings.isKeyboardVisible) {
                    ic.performContextMenuAction(highlightStart);
                } else {
                    sendKeyCodeWithMeta(ic, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON
                            | KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
                }
                caretMode = CursorMode.MoveCaret;
                return;

            case '\uffeb':
                capitalizeNext = 0;
                deleteWordBeforeCursor(ic, true);
                return;

            case '\uffec':
                capitalizeNext = 0;
                deleteWordBeforeCursor(ic, false);
                return;

            case '\uffee':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                toggleComposeMode();
                return;

            case '\uffef':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                matchWordToDictionary();
                return;

            case '\ufff6':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                cycleKeyboardMode();
                return;

            case '\ufff8':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                // When moving the caret, this jumps to the line start. When extending, it
                // collapses the selection to its left edge and clears lastCursorChar.
                switch (caretMode) {
                    case MoveCaret:
                        sendKeyCode(ic, KeyEvent.KEYCODE_MOVE_HOME);
                        return;
                    case MoveSelection: {
                        caretMode = CursorMode.MoveCaret;
                        int pos = Math.min(selectionStart, selectionEnd);
                        ic.setSelection(pos, pos);
                        lastCursorChar = 0;
                        return;
                    }
                }
                return;

            case '\ufff9':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                switch (caretMode) {
                    case MoveCaret:
                        sendKeyCode(ic, KeyEvent.KEYCODE_MOVE_END);
                        return;
                    case MoveSelection: {
                        caretMode = CursorMode.MoveCaret;
                        int pos = Math.max(selectionStart, selectionEnd);
                        ic.setSelection(pos, pos);
                        lastCursorChar = 0;
                        return;
                    }
                }
                return;
        }

        // Four insert paths, chosen by whether candidates are shown and whether a selection
        // exists.
        if (composeMode) {
            if (selectionStart == selectionEnd) {
                handleKeyInput(ic, ch);
                return;
            }
            composeOverSelection(ic, ch);
        } else {
            if (selectionStart == selectionEnd) {
                commitCharacter(ic, ch);
                return;
            }

            handleKeyChar(ic, ch);
        }
    }

    @Override
    public void onKeyCode(int keyCode) {
        lastCursorChar = 0;

        if (composingLength != 0) return;

        clearPendingState();
        // Worked out before the key is sent. It is true only for DEL or FORWARD_DEL with a
        // non-empty selection, bit 27 of candidateCount2 set, and the CursorPad panel showing.
        deleteCutsSelection = selectionStart != selectionEnd && (candidateCount2 & 134217728) != 0
                && (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL)
                && keyboardView != null && keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad;

        lastKeyTime2 = 0L;
        // composingLength2 stamps the delayed message below, and commitChar ignores input while
        // composingLength is nonzero.
        composingLength2++;
        composingLength++;
        capitalizeNext = 0;

        // Outside the CursorPad panel, key codes only move the caret and never extend a selection.
        if (keyboardView == null || keyboardView.getPanel() != KeyboardView.KeyboardMode.CursorPad) {
            caretMode = CursorMode.MoveCaret;
        }

        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            boolean consumed = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL:
                    if (composeMode) {
                        // && binds tighter than ||, so this reads: candidateCount != 0 and either
                        // (autoSpace and more than one pending or text composing) or (not
                        // autoSpace and not exactly one pending or text composing, and also some
                        // pending or composing longer than compLength).
                        if (candidateCount != 0
                                && (autoSpace && (TextInputState.pendingCount > 1 || TextInputState.composing.length() != 0)
                                || !autoSpace && (TextInputState.pendingCount != 1 || TextInputState.composing.length() != 0)
                                && (TextInputState.pendingCount > 0 || TextInputState.composing.length() > compLength))) {
                            TextInputState.scratchBuffer.setLength(0);
                        }

                        // When text is being composed, DEL clears the composition instead of
                        // sending a key. The batch makes the editor see one change, and consumed
                        // stops the key event.
                        if (TextInputState.composingState != 0) {
                            keyEditPending = true;
                            ic.beginBatchEdit();
                            ic.setComposingText("", 1);
                            ic.endBatchEdit();
                            TextInputState.composing.setLength(0);
                            TextInputState.composingState = 0;
                            consumed = true;
                        } else {
                            updateTrimState();
                        }
                    } else {
                        updateTrimState();
                    }
                    isPunctuationMode = false;
                    break;

                case KeyEvent.KEYCODE_FORWARD_DEL:
                    keyEditPending = true;
                    break;

                default:
                    KeyboardSettings.keyHeightScale = KeyboardSettings.popupMaxWidth;
                    keyEditPending = true;
                    // When extending, Shift is held down and the key is sent with Shift meta, so
                    // the move grows the selection.
                    if (caretMode != CursorMode.MoveCaret) {
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
                        isPunctuationMode = true;
                    }
                    break;
            }

            if (!consumed) {
                sendKeyCodeWithMeta(ic, keyCode, caretMode == CursorMode.MoveCaret ? 0 : KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
            }
        }

        isSpaceAutoInserted = false;
        this.lastKeyCode = keyCode;

        Message msg = Message.obtain();
        // The message kind depends on densityFactor. It fires after candidateWidth ms, with the
        // stamp in arg1 and the key code in arg2.
        msg.what = KeyboardSettings.densityFactor == 1 ? 130 : 140;
        msg.arg1 = composingLength2;
        msg.arg2 = keyCode;
        handler.sendMessageDelayed(msg, KeyboardSettings.candidateWidth);
    }

    @Override
    public void onCursorMove(int keyCode, int metaFlags) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || keyCode == 0) {
            return;
        }
        lastKeyTime2 = 0L;
        if (metaFlags == 0) {
            sendKeyCode(ic, keyCode);
            return;
        }

        // Bits of metaFlags: 1 is Shift, 2 is Alt, 4 is Ctrl and 8 is Function. Example: 5 sends
        // Shift plus Ctrl. A key code of 0 was already ignored above.
        int meta = 0;
        if ((metaFlags & 1) != 0) {
            meta = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
        }
        if ((metaFlags & 4) != 0) {
            meta |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
        }
        if ((metaFlags & 2) != 0) {
            meta |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
        }
        if ((metaFlags & 8) != 0) {
            meta |= KeyEvent.META_FUNCTION_ON;
        }

        sendKeyCodeWithMeta(ic, keyCode, meta);
    }

	private static int defaultBarColor;
	private int reservedOffset;
	private StringBuilder capitalizedBuffer = new StringBuilder(32);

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
		boolean isEnd = (k + 1) == EmojiData.getEmojiCount();
		
		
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
				activeDialog = null;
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
							EmojiData.moveToEnd(x);
							break;
						case 1:
							EmojiData.swapWithNext(x);
							break;
						case 2:
							EmojiData.removeEmoji(x);
							break;
						case 3:
							EmojiData.insertEmojis(x, emojis2);
							break;
						default:
							break;
					}
					
				} else if (isEnd)
				{
					switch (i)
					{
						case 0:
							EmojiData.duplicateEmoji(x);
							break;
						case 1:
							EmojiData.swapWithPrevious(x);
							break;
						case 2:
							EmojiData.removeEmoji(x);
							break;
						case 3:
							EmojiData.insertEmojis(x, emojis2);
							break;
						default:
							break;
					}
					
				} else
				{
					switch (i)
					{
						case 0:
							EmojiData.duplicateEmoji(x);
							break;
						case 1:
							EmojiData.moveToEnd(x);
							break;
						case 2:
							EmojiData.swapWithPrevious(x);
							break;
						case 3:
							EmojiData.swapWithNext(x);
							break;
						case 4:
							EmojiData.removeEmoji(x);
							break;
						case 5:
							EmojiData.insertEmojis(x, emojis2);
							break;
						default:
							break;
					}
				}
				
				keyboardView.setPopupVisible(true);
			}
		};
		
		builder.setItems(buff, ccl);
		
		activeDialog = builder.create();
		
		popupState = PopupType.EmojiPopupMenu;
		
		activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.setOnDismissListener(this);
		
		
		Window win = activeDialog.getWindow();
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
			lp.y = KeyboardMetrics.screenHeight - KeyboardMetrics.topInset - KeyboardMetrics.barHeight - (composeMode ? KeyboardMetrics.modeOffset : 0) + 4;
			lp.gravity = Gravity.LEFT | Gravity.TOP;
		}
		
		win.setAttributes(lp);
		
		// Flips the dialog's input-method focusability so it does not become the input method's
		// target.
		win.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		
		ListView h = activeDialog.getListView();
		
		if (h != null)
		{
			h.setFocusable(false);
		}
		
		activeDialog.show();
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
			keyboardLayout.setBackgroundColor(KeyboardSettings.pressedKeyIndex != 0 ? KeyboardSettings.pressedKeyIndex : kb.fillColor);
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
							
							CommandEncoder.appendWeights(wordCodes.values, 0, word);
							su.type = (su.start = WordDictionary.addWord(wordCodes.values, word, true)) == 0 ? (byte) 0 : (byte) 4;
							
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

	/**
	 * Placeholder primary character when the key's current character is not in the symbol grid.
	 */
	private static final char CHAR_ZWNJ = 0x200C;
	private int gestureState;
	private int inputRevision;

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
				RuContextKeyboard.this.activeDialog = null;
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

		activeDialog = dialogBuilder.create();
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
		activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.setOnDismissListener(this);
		Window window = activeDialog.getWindow();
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
		activeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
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
		activeDialog.show();
	}

	@Override
	public void sendKeyCode(short keyIndex) {
		raiseScores(inputPos, gestureState, keyIndex);
		bestScore = 0;
	}

	/**
	 * The 512-slot parallel arrays are used as a ring: every slot index is masked with this value,
	 * so a position past 511 wraps back to slot 0.
	 */
	private static final int CHAIN_CAP = 0x1FF;
	private int wordStartPos;
	private int cursorSpan;
	private int lineCount;

	@Override
	public void sendKeyEvent(short baseScore, char ch, short delta, byte weight, byte flags, int posCode, int angleCode) {
		// flags indexes a 16-char buffer, so it must stay within 0..15; onAngleChanged reads slot
		// 1.
		charBuffer[flags] = ch;
		// Drop the event when its base score exceeds the score of the newest slot.
		if (baseScore > bestScore2_arr[(inputPos - 1) & CHAIN_CAP]) return;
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
			int old = bestScore2_arr[idx];
			if (old < baseScore) break;
			if (old == baseScore) {
				if (bestLink[idx] == charWeight) {
					int oldMode = candidateModes[idx];
					if (oldMode < nextScore || oldMode < 2) continue;
					if (i < gestureState) gestureState = i;
					bestScore2_arr[idx] = nextScore;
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
					if (total < m_bestCost) {
						m_secondCost = m_bestCost;
						m_secondIdx = bestIndex;
						m_bestCost = total;
						bestIndex = idx;
					} else if (total < m_secondCost) {
						m_secondCost = total;
						m_secondIdx = idx;
					}
					if (oldMode > 1) {
						byte tag = candidateTags[idx];
						if (tag == 0 || oldMode >= 4) {
							int link = bestLinks[idx];
							if (link != 0 && alt == 1 && total < s_maxCostByLength[oldMode]) {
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
							int hash = lastNode[idx];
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
		TextToken c = SymbolDecoder.nodeStack.get(0);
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
		composingEnd2 = selectionStart + out.length();
		committedEnd = composingEnd2;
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
		PickTouchedKey();
		// The stack keeps at least three candidates; only then is the head recycled.
		if (SymbolDecoder.nodeStack.size() > 3) {
			CharNormalizer.blockPool.recycle(c);
			SymbolDecoder.nodeStack.remove(0);
		}
		candidateBuffer.count = ++currentKeyIndex;
		candidateBuffer.tokens = SymbolDecoder.nodeStack;
		candidateBuffer.current = null;
		candidateBuffer.pending = null;
		if (keyboardView != null && keyboardView.getNextCapitals() <= 1) {
			keyboardView.setNextCapitals(0);
			autoCapPending = 0;
		}
		Message msg = Message.obtain();
		msg.what = 165;
		// The index is bumped a second time, so the message carries a value one past
		// candidateBuffer.count.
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
			this.m_bestCost = Integer.MAX_VALUE;
			this.bestIndex = -1;
			this.m_secondCost = Integer.MAX_VALUE;
			this.m_secondIdx = -1;
			this.gestureState = Integer.MAX_VALUE;
			this.bestScore = 0;
			this.generation++;
			return;
		}
		if (this.bestIndex >= 0) {
			// Fall back to the runner-up only when the best fails and its cost is within 2 of the
			// best.
			if (bestScore == 0 && !this.trySelectCandidate(bestIndex)
					&& m_secondCost <= m_bestCost + 2) {
				this.trySelectCandidate(m_secondIdx);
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
		this.bestScore2_arr[0] = 0;
		this.candidateModes[0] = 0;
		this.candidateTypes[0] = 0;
		cachedLeft[0] = 0;
		cachedRight[0] = 0;
		this.bestKind[0] = 0;
		this.lastNode[0] = 0;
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
		this.m_cWeak = -1;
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
				if (CharNormalizer.selectMask(true, this.bufA_216, this.pendingCount)) {
					SymbolDecoder.hasDictionary = false;
					SymbolDecoder.finished = true;
				} else {
					CharNormalizer.selectMask(false, this.bufA_216, this.keyCodeCount);
					SymbolDecoder.finished = SymbolDecoder.lastN != -1;
				}
			} else {
				CharNormalizer.selectMask(false, this.bufA_216, this.keyCodeCount);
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
		if (this.candidateBuffer.pending != null && KeyboardSettings.popupFrameY != 0) {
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
		if (now - RuContextKeyboard.lastClickTime <= ((long) KeyboardSettings.shadowSpread)) {
			return;
		}
		if (vibrationMs != 0 && RuContextKeyboard.vibrator != null) {
			RuContextKeyboard.vibrator.vibrate(vibrationMs);
		}
		float volume = 0f;
		switch (keyCode) {
			case 0x80000000: {
				soundId = stdInputBuffer[KeyboardSettings.popupFrameY];
				volume = KeyboardSettings.fadeAlpha;
				break;
			}

			case 0x10000020: {
				soundId = stdInputBuffer[KeyboardSettings.keyPressFrame];
				volume = KeyboardSettings.keyReleaseScaleX;
				break;
			}

			case 0x1001000A: {
				soundId = stdInputBuffer[KeyboardSettings.keyPressFrameY];
				volume = KeyboardSettings.keyReleaseScaleY;
				break;
			}
			case 0x1001000B:
				soundId = stdInputBuffer[KeyboardSettings.keyReleaseFrame];
				volume = KeyboardSettings.keyPressScaleY;
				break;
			case 0x20000000: {
				soundId = stdInputBuffer[KeyboardSettings.keyReleaseFrameY];
				volume = KeyboardSettings.popupScaleX;
				break;
			}
			case 0x40000000: {
				soundId = stdInputBuffer[KeyboardSettings.popupFrame];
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
		RuContextKeyboard.lastClickTime = now;
	}

	@Override
	public void onComposingText(CharSequence text) {
		InputConnection ic = this.getCurrentInputConnection();
		if (ic != null) {
			TextInputState.beginComposing('\uf000', 0);
			RuContextKeyboard.composingEnd2 = this.selectionStart + text.length();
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

	private int lastKeyDown = 0;
	private int pendingFlags;
	private int requestedLevel;
	private int queuedValue;
	private int reservedValue;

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
				activeDialog = null;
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
		activeDialog = builder.create();
		activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.setOnDismissListener(this);
		popupState = PopupType.EditKeyMenu;
		Window w = activeDialog.getWindow();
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
			lp.y = KeyboardMetrics.screenHeight - KeyboardMetrics.topInset - KeyboardMetrics.bottomPadding - (composeMode ? KeyboardMetrics.modeOffset : 0) + 4;
			lp.gravity = Gravity.TOP | Gravity.LEFT;
		}
		w.setAttributes(lp);
		// Inverts the window's input-method focus behaviour so the dialog does not become the
		// input method's target.
		w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		ListView lv = activeDialog.getListView();
		if (lv != null) {
			// Keeps the list from taking key focus while the dialog is up.
			lv.setFocusable(false);
		}
		activeDialog.show();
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
				composingEnd2 = selectionStart - spaces;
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
		caretMode = CursorMode.MoveCaret;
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
		if (clipListView != null) {
			clipListView.setVisibility(View.GONE);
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
				playKeySound(536870912, (KeyboardSettings.feedbackFlags & 2) != 0 ? KeyboardSettings.feedbackStrength : none);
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
				playKeySound(1073741824, (KeyboardSettings.feedbackFlags & 2) != 0 ? KeyboardSettings.feedbackStrength : none);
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
				playKeySound(Integer.MIN_VALUE, 0);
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
					playKeySound(134217728, Math.min(KeyboardSettings.feedbackStrength, 12));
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

	@Override
	public void onComputeInsets(InputMethodService.Insets insets) {
		super.onComputeInsets(insets);
		if (!isFullscreenMode() && inputView != null && candidatesView != null) {
			View parent = (View) inputView.getParent();
			View candidatesParent = (View) candidatesView.getParent();
			if (parent.getVisibility() == View.VISIBLE && candidatesParent.getVisibility() == View.VISIBLE) {
				if (KeyboardSettings.hasSdk28) {
					// On the SDK 28 path the content top moves up by modeOffset while
					// candidatesShown2 is set and the input view is taller than 32 px. The visible
					// top then follows the content top.
					insets.contentTopInsets -= composeMode && parent.getHeight() > 32 ? KeyboardMetrics.modeOffset : 0;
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
		extScopeDataDir = null;
		try {
			// If external storage is unavailable, dataDir stays null and the save calls receive
			// null.
			extScopeDataDir = getExternalFilesDir(null);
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
				importPrimaryClip();
			}
		});
		// Reads the clip already present before any change notification arrives.
		importPrimaryClip();
		verifyLicense(this, this.resources, this.preferences);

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
		detectGlyphSupport();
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
			WallpaperBackground.applyBackground(keyboardLayout);
		}
		return keyboardLayout;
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
		if (dictionaryStore != null) {
			dictionaryStore.clear();
		}
	}

	@Override
	public void onDismiss(DialogInterface dlg) {
		// A null dialog means a click handler already reset the popup, so only the state is
		// cleared and no follow-up runs.
		if (activeDialog == null) {
			popupState = PopupType.None;
			return;
		}
		activeDialog = null;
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
				TokenTable.save(extScopeDataDir, preferences);
			}
			if (WordDictionary.isDirty()) {
				WordDictionary.saveDictionary(extScopeDataDir, preferences);
			}
			if (ClipHistory.isDirty()) {
				ClipHistory.saveToFile(extScopeDataDir, preferences);
			}
			lastKeyTime = now + KeyboardSettings.autoHideTimeout;
		}
		if (KeyboardSettings.hasSdk21 && EmojiData.isDirty()) {
			if (KeyboardSettings.hasSdk21 && EmojiData.isDirty()) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("AdditionalEmojis", KeyboardSettings.textBuffer.toString());
				editor.apply();
				EmojiData.persistTable(extScopeDataDir, preferences);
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
		RuContextKeyboardPreferences.loadPreferences(preferences, this, extScopeDataDir, this.resources, false);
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
					KeyboardView.KeyboardMode panel = keyboardView.getPanel();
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
				if (composeMode && keyboardView != null
						&& (event.getMetaState() & KeyEvent.META_ALT_ON) == 0) {
					onKeyCode(keyCode);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_SPACE:
				if (keyboardView != null) {
					commitChar(' ');
					lastKeyDown = keyCode;
				}
				// SPACE is always consumed, even when no keyboard view exists.
				return true;
			case KeyEvent.KEYCODE_ENTER:
				if ((event.getMetaState() & KeyEvent.META_ALT_ON) == 0 && keyboardView != null) {
					commitChar((char) 0xFF0A);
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

    private boolean isMonospaced = true;
    private int pendingRows;
    private static boolean composing2;
    public static boolean pendingRefresh2;

    /**
     * A key-up that matches the recorded key-down is consumed and the record cleared. Arrow and
     * delete keys released while composing drop the candidates and are consumed. All other keys go
     * to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = true;
        if (keyCode == lastKeyDown) {
            lastKeyDown = 0;
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (composingLength != 0 && keyboardView != null) {
                        clearCandidates();
                        return consumed;
                    }
                    break;
                default:
                    break;
            }
            consumed = super.onKeyUp(keyCode, event);
        }
        return consumed;
    }

    @Override
    public void onStartCandidatesView(EditorInfo info, boolean restarting) {
    }

    /**
     * Resets all per-field state before any mode decision, because later steps read these fields.
     */
    @Override
    public void onStartInput(EditorInfo editorInfo, boolean restarting) {
        this.editorInfo = editorInfo;
        resetComposition();
        editEnd = 0;
        composeStart = -1;
        candidateCount = 0;
        lastCursorStart = 0;
        composing = false;
        this.isEmojiOpen = false;
        composingStart = 0;
        composingEnd = 0;
        autoShift = 0;
        // The mask checks bit 0 and the sign bit together, so the index runs only when bit 0 is
        // set and the sign bit is clear. With the default inputFlags of -1, the masked value is
        // 0x80000001, which is not 1, so the index is skipped.
        if ((inputFlags & 0x80000001) == 1) {  dictionaryStore.indexLegacyWordData(keyboardListener); }
        KeyboardMetrics.updateMetrics(this);
        // autoCorrectEnabled works here as a one-shot flag. It is cleared before the wallpaper is
        // applied, so the wallpaper is set once per time the flag is raised. The key cache version
        // is reset only when setWallpaper reports a change.
        if (autoCorrectEnabled && keyboardLayout != null) {
            autoCorrectEnabled = false;
            if (WallpaperBackground.setWallpaper(resources, keyboardLayout, KeyboardSettings.backgroundImagePath, KeyboardSettings.rowSpacing, KeyboardMetrics.screenWidth, KeyboardMetrics.topInset)) {
                KeyboardView.resetCacheVersion();
            }
        }
        // pendingRefresh is also one-shot. The strip bounds take the metrics that updateMetrics
        // computed just above.
        if (candidateView != null && pendingRefresh) {
            pendingRefresh = false;
            candidateView.updateStripBounds(KeyboardMetrics.screenWidth, KeyboardMetrics.modeOffset);
            candidateView.invalidateTopRow();
        }
        if (clipListView != null) {
            clipListView.setVisibility(keyboardView != null && keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad ? View.VISIBLE : View.GONE);
        }
        inputState.menuType = ContextFetchState.None;
        candidateBuffer.reset();
        // composing2 is true only when the editor belongs to this keyboard's own package.
        // isComposing further requires the preview editor field.
        composing2 = editorInfo.packageName.equals("com.evbevel.rck");
        isComposing = composing2 && (editorInfo.fieldId == R.id.keyboardPreviewEditor);
        autoSpace = false;
        // initialCapsMode must equal the sentences or words flag exactly, so a value carrying both
        // flags matches neither. Both auto-cap flags stay off whenever lastKeyCode is non-zero.
        autoCapEnabled = (KeyboardSettings.lastKeyCode == 0) && ((editorInfo.initialCapsMode == InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                || (editorInfo.initialCapsMode == InputType.TYPE_TEXT_FLAG_CAP_WORDS));
        shiftLocked = (KeyboardSettings.lastKeyCode == 0) && ((editorInfo.initialCapsMode == InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                && ((editorInfo.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION)) == InputType.TYPE_TEXT_VARIATION_PERSON_NAME));
        capitalizeNext = 0;
        composingEnd2 = -1;
        committedEnd = -1;
        keyCount = 0;
        // A negative initialSelStart means the editor reported no selection, so both ends fall
        // back to 0.
        if (editorInfo.initialSelStart >= 0) {
            selectionStart = editorInfo.initialSelStart;
            selectionEnd = editorInfo.initialSelEnd;
        } else {
            selectionStart = 0;
            selectionEnd = 0;
        }
        // The && keeps charAt(0) from running on an empty token. isKeyboardLocked needs both the
        // first and the last character of the token to be sentence ends.
        doubleSpaceEnabled = !KeyboardSettings.activationToken.isEmpty();
        isKeyboardLocked = doubleSpaceEnabled && TextUtil.isSentenceEnd(KeyboardSettings.activationToken.charAt(0)) &&
                TextUtil.isSentenceEnd(KeyboardSettings.activationToken.charAt(KeyboardSettings.activationToken.length() - 1));
        autoCapPending = 0;
        handlerEnabled = true;
        // Only the low 16 bits of inputFlags matter here. With the default of -1, mode toggling
        // starts enabled.
        canToggleMode = (inputFlags & 0xFFFF) != 0;
        capsEnabled = false;
        lastCommitTime = 0;
        keyCount = 0;
        isLongPressing = false;
        boolean accentMode = KeyboardSettings.showLabels;
        KeyboardSettings.showLabels = false;
        candidateCount2 = KeyboardSettings.hapticPattern;
        isNumericMode = true;
        boolean isTerminal = false;
        boolean suggestionsOff = false;
        // Most branches choose lastLayoutIndex, or touchCount when that index is negative.
        // Password, terminal and number fields override this with fixed modes.
        switch (editorInfo.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_NULL:
                KeyboardSettings.selectionMode = (KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex;
                punctuationSpace = KeyboardSettings.enableSound;
                isNumericMode = false;
                suggestionsOff = true;
                break;
            case InputType.TYPE_CLASS_TEXT:
                switch (editorInfo.inputType & InputType.TYPE_MASK_VARIATION) {
                    case InputType.TYPE_TEXT_VARIATION_URI:
                        KeyboardSettings.selectionMode = (KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex;
                        punctuationSpace = KeyboardSettings.enableSound;
                        if ((KeyboardSettings.lastKeyCode & 1) != 0) {
                            autoCapEnabled = true;
                        }
                        break;
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                    case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                        isLongPressing = true;
                        KeyboardSettings.selectionMode = emailLayoutFor((KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex);
                        if ((KeyboardSettings.lastKeyCode & 1) != 0) {
                            autoCapEnabled = true;
                        }
                        break;
                    case InputType.TYPE_TEXT_VARIATION_PERSON_NAME:
                        KeyboardSettings.selectionMode = (KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex;
                        autoSpace = KeyboardSettings.enableSound;
                        punctuationSpace = KeyboardSettings.enableSound;
                        if ((KeyboardSettings.lastKeyCode & 3) != 0) {
                            autoCapEnabled = true;
                            shiftLocked = true;
                        }
                        break;
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        // Passwords force mode 1 and disable toggling. If bit 4 of candidateCount2
                        // is set, the whole value is cleared, not just that bit.
                        KeyboardSettings.selectionMode = 1;
                        canToggleMode = false;
                        if ((candidateCount2 & 4) != 0) {
                            candidateCount2 = 0;
                        }
                        break;
                    case InputType.TYPE_TEXT_VARIATION_FILTER:
                        KeyboardSettings.selectionMode = (KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex;
                        if (composing2) {
                            int composeIndex = getSelfLetterIndexById(editorInfo.fieldId);
                            if (composeIndex >= 0) {
                                KeyboardSettings.selectionMode = composeIndex;
                                KeyboardSettings.showLabels = true;
                            }
                        }
                        this.autoSpace = this.punctuationSpace = KeyboardSettings.enableSound;
                        if (!composing2 && (KeyboardSettings.lastKeyCode & 3) != 0) {
                            autoCapEnabled = true;
                        }
                        canToggleMode = this.canToggleMode && !composing2;
                        break;
                    default:
                        KeyboardSettings.selectionMode = (KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex;
                        autoSpace = punctuationSpace = KeyboardSettings.enableSound;
                        if ((KeyboardSettings.lastKeyCode & 3) != 0) {
                            autoCapEnabled = true;
                        }
                        break;
                }
                break;
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_PHONE:
            case InputType.TYPE_CLASS_DATETIME:
                // Number, phone and date fields use mode 5. pointerId keeps the text layout so it
                // can be restored later. handlerEnabled is turned off, so no 195 messages are sent
                // for these fields.
                KeyboardSettings.selectionMode = 5;
                KeyboardSettings.pointerId = (KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex;
                canToggleMode = false;
                handlerEnabled = false;
                if ((candidateCount2 & 4) != 0) {
                    candidateCount2 = 0;
                }
                break;
            default:
                if (!startsWithExact(editorInfo.packageName, "com.termux") && !startsWithExact(editorInfo.packageName, "jackpal.androidterm")) {
                    KeyboardSettings.selectionMode = (KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex;
                    punctuationSpace = KeyboardSettings.enableSound;
                    if ((KeyboardSettings.lastKeyCode & 3) != 0) {
                        autoCapEnabled = true;
                    }
                } else {
                    KeyboardSettings.selectionMode = 1;
                    autoCapEnabled = false;
                    punctuationSpace = KeyboardSettings.enableSound;
                    isTerminal = true;
                    suggestionsOff = true;
                }
                break;
        }
        if (accentMode != KeyboardSettings.showLabels) {
            KeyboardView.recycleBitmap();
            resetCounter();
        } else if (KeyboardSettings.showLabels) {
            resetCounter();
        }
        // Modes below 3 are text layouts and are mirrored into pointerId. Modes of 3 or more leave
        // pointerId holding the text layout. Both values are saved so that onStartInputView can
        // restore them on a quick restart.
        if (KeyboardSettings.selectionMode < 3) KeyboardSettings.pointerId = KeyboardSettings.selectionMode;
        previousPrimaryMode = KeyboardSettings.selectionMode;
        previousSecondaryMode = KeyboardSettings.pointerId;
        boolean multiLine = (editorInfo.inputType & (InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE)) != 0;
        autoCapitalize = multiLine;

        if (autoCapitalize) {
            if (!isTerminal && (KeyboardSettings.lastKeyCode & 4) != 0) autoCapEnabled = true;
        } else {
            // On a single-line field, bit 2 of candidateCount2 clears the whole value. Otherwise
            // numeric mode is switched off.
            if ((candidateCount2 & 2) != 0) {
                candidateCount2 = 0;
            } else isNumericMode = false;

            if ((KeyboardSettings.lastKeyCode & 4) != 0) autoCapEnabled = shiftLocked = false;
        }

        if (((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0) && KeyboardSettings.isSpecialKey) suggestionsOff = true;
        if ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {}
        // Multi-line fields get no action key. Single-line fields use the editor's actionId, or
        // the action from imeOptions when that is 0. An unrecognized action clears the label.
        if (multiLine) { actionId = 0; this.actionLabel = ""; }
        else {
            actionId = editorInfo.actionId;
            this.actionLabel = editorInfo.actionLabel != null ? editorInfo.actionLabel.toString() : "" ;
            if (this.actionId == 0) {
                this.actionId = editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
                switch (this.actionId) {
                    case EditorInfo.IME_ACTION_GO :
                        autoSpace = false; punctuationSpace = KeyboardSettings.enableSound;
                        if ((KeyboardSettings.lastKeyCode & 2) != 0) autoCapEnabled = false;
                        break;
                    case EditorInfo.IME_ACTION_SEARCH :
                        if ((KeyboardSettings.lastKeyCode & 2) != 0) autoCapEnabled = false;
                        break;
                    case EditorInfo.IME_ACTION_SEND : break;
                    case EditorInfo.IME_ACTION_NEXT: autoSpace = false; punctuationSpace = (multiLine && KeyboardSettings.enableSound);
                    break;
                    case EditorInfo.IME_ACTION_DONE: autoSpace = (multiLine && KeyboardSettings.enableSound); punctuationSpace = KeyboardSettings.enableSound;
                    break;
                    case EditorInfo.IME_ACTION_PREVIOUS : autoSpace = false; punctuationSpace = (multiLine && KeyboardSettings.enableSound);
                    break;
                    default: this.actionLabel = "";
                }
            }
        }
        // Candidates show only when toggling is allowed, suggestions are on, and there is at least
        // one candidate row. Either autoCommit must be set or more than 500 ms must have passed
        // since lastInputTime. punctuationSpace is overwritten here, so the values set in the
        // switch above do not last.
        composeMode = canToggleMode && !suggestionsOff && KeyboardMetrics.candidateRows > 0 && (autoCommit || SystemClock.uptimeMillis() > lastInputTime + 500); punctuationSpace = composeMode;
        // The superclass is called only after every field flag is settled.
        super.onStartInput(editorInfo, restarting);
        if (handlerEnabled) {
            // Cap-characters fields send message 195 with Integer.MAX_VALUE and set autoCapPending
            // to 3. Other fields send it with 1 only when auto-cap is on and the caret is at
            // position 0.
            if ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0) {
                Message msg = Message.obtain();
                msg.what = 195;
                msg.arg1 = Integer.MAX_VALUE;
                handler.sendMessage(msg);
                autoCapPending = 3;
            } else {
                // A person-name field with the cap-words flag locks shift, but only when auto-cap
                // stayed enabled through the checks above.
                if ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0 && autoCapEnabled
                        && (editorInfo.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION)) == InputType.TYPE_TEXT_VARIATION_PERSON_NAME) {
                    shiftLocked = true;
                }
                if (autoCapEnabled && editorInfo.inputType != 0 && selectionStart == 0) {
                    Message msg = Message.obtain();
                    msg.what = 195; msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
            }
        }
        if (composeMode && candidateView != null) {
            candidateView.requestLayout();
        }
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        inputViewShown = true;
        // This repeats the one-shot wallpaper step because onStartInput skips it while
        // candidateContainer is null.
        if (autoCorrectEnabled) {
            autoCorrectEnabled = false;
            if (WallpaperBackground.setWallpaper(resources, keyboardLayout, KeyboardSettings.backgroundImagePath, KeyboardSettings.rowSpacing, KeyboardMetrics.screenWidth, KeyboardMetrics.topInset)) {
            }
        }
        // Background and theme are reapplied on every show. The cache version is reset so keys are
        // redrawn with the new theme.
        KeyboardSettings.refreshBackground(extScopeDataDir, resources, false);
        KeyboardSettings.applyTheme();
        KeyboardView.resetCacheVersion();
        super.onStartInputView(info, restarting);
        // Metrics are recomputed before the strip bounds are read, since they may have changed
        // since onStartInput.
        if (candidateView != null && pendingRefresh) {
            pendingRefresh = false;
            KeyboardMetrics.updateMetrics(this);
            candidateView.updateStripBounds(KeyboardMetrics.screenWidth, KeyboardMetrics.modeOffset);
            candidateView.invalidateTopRow();
        }
        // A restart counts as a quick return only if it comes within 200 ms of inputFinishedTime
        // and matches on orientation, fieldId, actionId and imeOptions. In that case the saved
        // modes are restored instead of rebuilding the view state.
        long now = SystemClock.uptimeMillis();
        boolean packageChanged = info.packageName.length() != hintBuffer.length()
                && !info.packageName.equals(hintBuffer);
        if (packageChanged) {
            hintBuffer.setLength(0);
            hintBuffer.append(info.packageName);
        }
        if (!packageChanged && KeyboardMetrics.portrait == isMonospaced
                && now <= inputFinishedTime + 200
                && info.fieldId == lastCursorPos
                && info.actionId == lastActionSeen2
                && info.imeOptions == lastCandidateEnd) {
            KeyboardSettings.selectionMode = previousPrimaryMode;
            KeyboardSettings.pointerId = previousSecondaryMode;
        } else {
            // The identity of this field is recorded so the next start can be compared against it.
            isMonospaced = KeyboardMetrics.portrait;
            lastCursorPos = info.fieldId;
            lastActionSeen2 = info.actionId;
            lastCandidateEnd = info.imeOptions;
            keyboardView.updateContext(false, false);
            keyboardView.setCursorPadMode(false);
            keyboardView.resetState();
            if (info.inputType == 0) {
                keyboardView.setNextCapitals(0);
            }
            // Message 160 is sent only for a non-empty selection in numeric mode with bit
            // 0x1000000 of candidateCount2 set, while the plain keyboard panel is showing.
            if (selectionStart != selectionEnd && isNumericMode
                    && selectionStart >= 0
                    && (candidateCount2 & 0x1000000) != 0
                    && keyboardView.getPanel() == KeyboardView.KeyboardMode.Keyboard) {
                Message msg = Message.obtain();
                msg.what = 160;
                handler.sendMessage(msg);
            }
            // A text mode without labels is reset to the default layout index in all four mode
            // fields. A mode of 3 or more keeps its primary value and resets only the secondary
            // one.
            if (previousPrimaryMode < 3) {
                if (!KeyboardSettings.showLabels) {
                    previousSecondaryMode = KeyboardSettings.pointerId = previousPrimaryMode = KeyboardSettings.selectionMode = (KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex;
                } else {
                    KeyboardSettings.selectionMode = previousPrimaryMode;
                }
            } else {
                KeyboardSettings.selectionMode = previousPrimaryMode;
                previousSecondaryMode = KeyboardSettings.pointerId = (KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex;
            }
        }
        keyboardView.setActionKey(this.actionLabel, actionId);
        // When the editor reports a selection, it replaces the one set in onStartInput.
        if (info.initialSelStart >= 0) {
            selectionStart = info.initialSelStart;
            selectionEnd = info.initialSelEnd;
        }
        if (selectionStart >= 0) {
            scheduleUpdate();
        }
        setCandidatesVisible(true);
        if (keyboardView.isLongPressActive()) {
            capsEnabled2 = true;
        }
        SymbolDecoder.dictReader.endMarker = KeyboardMetrics.maxPopupItems;
        SymbolDecoder.dictReader.codes = KeyboardMetrics.useWideLayout ? ThemeVariant.primary : ThemeVariant.secondary;
        if (KeyboardMetrics.layoutDirty) {
            KeyboardMetrics.layoutDirty = false;
            keyboardView.requestLayout();
        }
        if (KeyboardMetrics.candidatesDirty && candidateView != null) {
            KeyboardMetrics.candidatesDirty = false;
            candidateView.requestLayout();
        }
        // Layout id 1 selects light suggestion colors with dark key colors. Every other id selects
        // the reverse. cursorPosition holds the divider color, not a position.
        if (KeyboardSettings.keyboardLayoutId == 1) {
            primaryTable = KeyboardSettings.lightSuggestionColors;
            secondaryTable = KeyboardSettings.darkKeyColors;
            defaultTableValue = KeyboardSettings.shadowColor;
        } else {
            primaryTable = KeyboardSettings.darkSuggestionColors;
            secondaryTable = KeyboardSettings.lightKeyColors;
            defaultTableValue = KeyboardSettings.accentColor;
        }
        // Any non-zero override switches to the shared custom arrays. Each zero override keeps the
        // slot from the base scheme. For example, if only capsState is set, customColors becomes
        // {base[0], capsState, base[2]}. The arrays are static and are rewritten on every show.
        if ((KeyboardSettings.shiftState | KeyboardSettings.capsState | KeyboardSettings.fnState | KeyboardSettings.symbolState | KeyboardSettings.numberState) != 0) {
            int[] previousScheme = primaryTable;
            primaryTable = rowCounts;
            secondaryTable = rowOffsets;
            rowCounts[0] = (KeyboardSettings.shiftState == 0) ? previousScheme[0] : (KeyboardSettings.shiftState);
            rowCounts[1] = (KeyboardSettings.capsState == 0) ? previousScheme[1] : (KeyboardSettings.capsState);
            rowCounts[2] = (KeyboardSettings.fnState == 0) ? previousScheme[2] : (KeyboardSettings.fnState);
            // A single text color fills all three text slots. When symbolState is 0, it falls back
            // to one of two constants chosen by layout id.
            int accentTextColor = (KeyboardSettings.symbolState == 0) ? ((KeyboardSettings.keyboardLayoutId == 1) ? -14342875 : -5723992) : (KeyboardSettings.symbolState);
            rowOffsets[0] = accentTextColor;
            rowOffsets[1] = accentTextColor;
            rowOffsets[2] = accentTextColor;
            if (KeyboardSettings.numberState != 0) {
                defaultTableValue = KeyboardSettings.numberState;
            }
        }
        // The candidate list is visible only while the keyboard shows the cursor pad panel.
        if (clipListView != null) {
            clipListView.setBackgroundColor(primaryTable[0]);
            clipListView.setDivider(new ColorDrawable(defaultTableValue));
            clipListView.setDividerHeight(1);
            ((ClipListAdapter) clipListView.getAdapter()).notifyDataSetChanged();
            clipListView.setClickable(true);
            clipListView.setVisibility(keyboardView != null && keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad ? View.VISIBLE : View.GONE);
        }
        if (candidateView != null) {
            candidateView.resetStrip(composeMode);
        }
        // Priority keys are updated only when swipe hints exist and no long press is in progress.
        if (keyboardView.hasSwipeHints() && !keyboardView.isLongPressActive()) {
            updatePriorityKeys();
        }
        // The navigation bar is tinted only on API 21 and above, in portrait, with the option flag
        // set. The color is showDelay if non-zero, otherwise touchSlop, otherwise defaultBarColor.
        if (Build.VERSION.SDK_INT >= 21 && KeyboardMetrics.portrait && getOptionFlag()) {
            Window window = getWindow().getWindow();
            if (window != null) {
                int barColor = KeyboardSettings.showDelay != 0 ? KeyboardSettings.showDelay : (KeyboardSettings.touchSlop != 0 ? KeyboardSettings.touchSlop : defaultBarColor);
                applyNavigationBarColor(window, barColor);
            }
        }
        // Unlike onStartInput, a field with the caret at 0 always gets message 195 here. arg1 is 0
        // when auto-cap is off.
        if (handlerEnabled) {
            if ((info.inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0) {
                Message msg = Message.obtain();
                msg.what = 195;
                msg.arg1 = Integer.MAX_VALUE;
                handler.sendMessage(msg);
                autoCapPending = 3;
            } else if (info.inputType != 0 && selectionStart == 0) {
                Message msg = Message.obtain();
                msg.what = 195;
                msg.arg1 = autoCapEnabled ? 1 : 0;
                handler.sendMessage(msg);
            }
        }
        keyboardView.requestLayout();
        scheduleUpdate();
    }

    private static long lastLongTapTime;

    class ClipListAdapter extends BaseAdapter{
        private Context context;
        private byte[] colorIndices = new byte[0x20];

        public void reload(){
            for(int i=0;i<colorIndices.length;++i){
                colorIndices[i] = (byte)(i % 3);
            }
        }
        /**
         * Drops entry i by shifting later entries left. The last entry steps on to the next color,
         * so the 0, 1, 2 cycle continues at the tail. For i = 31 the loop does nothing, and only
         * the last entry advances.
         */
        public void advanceColorIndex(int i){
            for(int j=i+1;j<colorIndices.length;++j){
                colorIndices[j-1] = colorIndices[j];
            }
            colorIndices[colorIndices.length-1] = (byte)(
                (colorIndices[colorIndices.length-1]+1)%3);
        }
        /**
         * Makes room at the front. The new first entry is one step back in the cycle, so …0, 1, 2
         * becomes 2, 0, 1, 2…, and neighbours stay different.
         */
        public void rotateColorIndices(){
            for(int i=colorIndices.length-1;i>0;--i){
                colorIndices[i] = colorIndices[i-1];
            }
            colorIndices[0] = (byte)((colorIndices[0] + 2)%3);
        }
        public ClipListAdapter(Context context){
            this.context = context;
        }
        // shortens a clip to at most 8 lines or 200 characters
        private CharSequence ellipsize(CharSequence text){
            int textLength = text.length();
            int maxLen = Math.min(textLength, 0xc8);
            int newlineCount = 0;
            CharSequence formatted;

            // Newlines are counted only within the first 200 characters. A clip whose eighth
            // newline comes later is cut by length instead.
            for(int i=0;i<maxLen;++i){
                if(text.charAt(i) == 0xa){
                    ++newlineCount;
                    if(newlineCount == 8){
                        formatted = String.format("%s\u2026", new Object[]{text.subSequence(0, i-1)});
                        return formatted;
                    }
                }
            }
            if(maxLen < textLength){
                // This keeps the first 200 characters and a tail after the ellipsis. A
                // 250-character clip keeps the last 3 characters. A 202-character clip keeps only
                // the last one, because 200 + 3 is not below 202.
                formatted = String.format("%s\u2026%s", new Object[]{text.subSequence(0,maxLen),
                                        (maxLen + 3 < textLength) ? 
                                            text.subSequence(textLength - 3, textLength) : 
                                            text.subSequence(textLength - 1, textLength)});
            }
            else {formatted = text;}
            return formatted;
        }

        @Override
        public int getCount()
        {
            // The list always shows at least columnSpan rows. Rows beyond the history get an empty
            // string from getItem.
            return Math.max(KeyboardSettings.columnSpan, ClipHistory.size());
        }

        @Override
        public long getItemId(int p1)
        {
            return p1;
        }

        @Override
        public Object getItem(int p1)
        {
            CharSequence s = ""; 
            if(p1 < ClipHistory.size()){
                s = ellipsize(ClipHistory.getClip(p1));
            }
            return s;
        }

        @Override
        public View getView(int p1, View p2, ViewGroup p3)
        {
            TextView textView = (p2 instanceof TextView) ? (TextView)p2 : new TextView(context);
            textView.setPadding(12,12,12,12);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KeyboardMetrics.textScale);
            // colorIndices holds 32 entries, so positions must stay below 32. Its values are 0 to
            // 2, so both color arrays need at least 3 entries.
            textView.setTextColor(secondaryTable[colorIndices[p1]]);
            textView.setBackgroundColor(primaryTable[colorIndices[p1]]);
            textView.setText((CharSequence)getItem(p1));
            return textView;
        }
    }

    class KeySoundPlayer implements Runnable{
        private SoundPool soundPool;
        private Vibrator vibrator;
        private long lastPlay = 0;
        KeySoundPlayer(SoundPool soundPool, Vibrator vibrator){
            this.soundPool = soundPool;
            this.vibrator = vibrator;
        }
        public void playModifierSound(){
            long t = SystemClock.uptimeMillis();
            // Feedback is skipped if less than shadowSpread ms have passed since the last sound.
            // playDeleteSound and vibrateOnly neither check nor update lastPlay.
            if(t - lastPlay > KeyboardSettings.shadowSpread){
                // Bit 1 of shadowLayers enables vibration for modifier and enter keys. Bit 0
                // enables it for characters and vibrateOnly.
                if(vibrator != null && (KeyboardSettings.shadowLayers & 2) != 0){
                    vibrator.vibrate(KeyboardSettings.fontSizeSp);
                }
                if(KeyboardSettings.keyReleaseFrameY != 0){
                    soundPool.play(stdInputBuffer[KeyboardSettings.keyReleaseFrameY],
                        KeyboardSettings.popupScaleX,KeyboardSettings.popupScaleX,64,0,1.0f);
                }
                lastPlay = t;
            }
        }
        public void playCharSound(char c){
            long t = SystemClock.uptimeMillis();
            if(t - lastPlay > KeyboardSettings.shadowSpread){
                if(vibrator != null && (KeyboardSettings.shadowLayers & 1) != 0){
                    vibrator.vibrate(KeyboardSettings.fontSizeSp);
                }
                int soundId;
                float scale;
                switch(c){
                    default:
                        soundId = stdInputBuffer[KeyboardSettings.animationFrames];
                        scale = KeyboardSettings.keyPressScaleX;
                        break;
                    case 0xff0a:
                        soundId = stdInputBuffer[KeyboardSettings.keyReleaseFrame];
                        scale = KeyboardSettings.keyPressScaleY;
                        break;
                    case 0xff0b:
                        soundId = stdInputBuffer[KeyboardSettings.keyPressFrameY];
                        scale = KeyboardSettings.keyReleaseScaleY;
                        break;
                    case ' ':
                        soundId = stdInputBuffer[KeyboardSettings.keyPressFrame];
                        scale = KeyboardSettings.keyReleaseScaleX;
                        break;
                }
                // A slot that was never loaded holds 0 and is not played.
                if(soundId != 0){
                    soundPool.play(soundId, scale, scale, 64, 0, 1.0f);
                }
                lastPlay = t;
            }
        }
        public void playEnterSound(){
            long t = SystemClock.uptimeMillis();
            if(t - lastPlay > KeyboardSettings.shadowSpread){
                if(vibrator != null && (KeyboardSettings.shadowLayers & 2) != 0){
                    vibrator.vibrate(KeyboardSettings.fontSizeSp);
                }
                if(KeyboardSettings.popupFrame != 0){
                    soundPool.play(stdInputBuffer[KeyboardSettings.popupFrame],
                        KeyboardSettings.damping,KeyboardSettings.damping,64,0,1.0f);
                }
                lastPlay = t;
            }
        }
        public void playDeleteSound(){
            if(KeyboardSettings.popupFrameY != 0){
                soundPool.play(stdInputBuffer[KeyboardSettings.popupFrameY],
                    KeyboardSettings.fadeAlpha,KeyboardSettings.fadeAlpha,64,0,1.0f);
            }
        }
        public void vibrateOnly(){
            if(vibrator != null && (KeyboardSettings.shadowLayers & 1) != 0){
                // This vibration lasts no longer than 12 ms.
                vibrator.vibrate(Math.min(KeyboardSettings.fontSizeSp,12));
            }
        }
        @Override
        public void run(){
            // This loop never exits, and an interrupt only starts the next round. holderState is
            // read on every round, so it must be set before this runs.
            while(true){
                try{
                    int t;
                    Counter c = holderState;
                    synchronized(c){
                        // The wait times out after 500 ms. A wake-up with nothing posted reads 0
                        // and falls to the default case. The count is taken and zeroed under the
                        // lock, so each posted value is handled at most once.
                        c.wait(500);
                        t = c.count;
                        c.count = 0;
                        // the top bits select the feedback kind, the low 16 bits carry the character
                        switch(t & 0xf8000000){
                            case 0x8000000:
                                vibrateOnly();
                                break;
                            case 0x10000000:
                                playCharSound((char)(t & 0x0000ffff));
                                break;
                            case 0x20000000:
                                playModifierSound();
                                break;
                            case 0x40000000:
                                playEnterSound();
                                break;
                            case 0x80000000:
                                playDeleteSound();
                                break;
                            default:
                                break;
                        }
                    }
                }catch(InterruptedException e){
                }
            }
        }
    }

    class VariantAdapter extends BaseAdapter{
        private int selectedIndex = -1;
        private Context context;
        String[] names;
        String[] values;
        private int normalBackground;
        private int selectedBackground;
        private int textColor;

        public VariantAdapter(Context context){
            this.context = context;
            Resources resources = context.getResources();
            names = resources.getStringArray(R.array.KeyboardVariantNames);
            values = resources.getStringArray(R.array.KeyboardVariantValues);
            normalBackground = KeyboardSettings.colorTheme == 1 ?
                android.R.color.background_light : android.R.color.background_dark;
            selectedBackground = KeyboardSettings.colorTheme == 1 ? -738737 : -12815480;
            textColor = KeyboardSettings.colorTheme == 1 ? -14145496 : -1250068;
        }

        public int getSelectedIndex(){
            return selectedIndex;
        }

        /**
         * Returns 0 both when no value matches and when a value fails to parse. A miss is
         * therefore indistinguishable from a match on the first entry.
         */
        public int findPositionForValue(int value){
            int i = 0;
            try{
                for(;i<values.length;++i){
                    if(Integer.parseInt(values[i]) == value){
                        return i;
                    }
                }
                return 0;
            }catch(Exception e){
                return 0;
            }
        }

        /**
         * Redraws only on a real change.
         */
        public void setSelectedIndex(int index){
            if(index != selectedIndex){
                selectedIndex = index;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount()
        {
            return names.length;
        }

        @Override
        public Object getItem(int p1)
        {
            Integer value;
            try{
                value = Integer.parseInt(values[p1]);
            }catch(Exception e){
                value = 0;
            }
            return value;
        }

        @Override
        public long getItemId(int p1)
        {
            return p1;
        }

        @Override
        public View getView(int p1, View p2, ViewGroup p3)
        {
            TextView textView;
            if(p2 == null){
                textView = null;
            }else{
                // A recycled view is reused only if it holds itemTextView. Otherwise a fresh item
                // is inflated.
                textView = (TextView)p2.findViewById(R.id.itemTextView);
            }
            if(textView == null){
                p2 = LayoutInflater.from(context).inflate(R.layout.listviewitem, null);
                textView = (TextView)p2.findViewById(R.id.itemTextView);
            }
            textView.setBackgroundColor(p1 == selectedIndex ? selectedBackground : normalBackground);
            textView.setTextColor(textColor);
            textView.setText(names[p1]);
            return p2;
        }
    }

    static class InputHandler extends Handler{
        /**
         * The reference is static, so every handler shares it, and the last one constructed
         * decides which service is reached. The weak reference lets the service be collected while
         * messages are still queued.
         */
        private static WeakReference<RuContextKeyboard> keyboardRef;
        private StringBuilder textBuffer;

        InputHandler(RuContextKeyboard keyboard){
            keyboardRef = new WeakReference<RuContextKeyboard>(keyboard);
            textBuffer = new StringBuilder(1);
            textBuffer.setLength(1);
        }

        @Override
        public void handleMessage(Message msg)
        {
            RuContextKeyboard keyboard = keyboardRef.get();
            final boolean WORD_ONLY = false;
            final boolean FULL_WORD = true;
            switch(msg.what){
                case 120:

                    // Only the message whose arg1 equals keyCount acts. The increment makes any
                    // other queued message with the same value stale.
                    if(msg.arg1 == keyboard.keyCount){
                        ++keyboard.keyCount;
                        keyboard.handleCandidateTap(FULL_WORD);
                    }
                    break;
                case 140:
                    //deleting
                    if(keyboard.composingLength2 == msg.arg1 &&
                        keyboard.selectionStart > 0){

                        keyboard.sendCtrlModifier();
                        InputConnection inputConnection = keyboard.getCurrentInputConnection();
                        if(inputConnection != null){
                            keyboard.deleteWordBeforeCursor(inputConnection, false);
                        }
                        Message next = Message.obtain();
                        next.what = 140;
                        next.arg1 = msg.arg1;
                        ++keyboard.composingLength;
                        this.sendMessageDelayed(next, KeyboardSettings.maxKeyboardWidth);
                    }
                    break;
                case 170:
                    keyboard.processChar((char)msg.arg1);
                    break;
                case 165:
                    // Messages carry the key index that was current when they were posted. Those
                    // from an earlier key are dropped. arg2 nonzero asks for the full word.
                    if(msg.arg1 == keyboard.currentKeyIndex ){
                        keyboard.updateCandidateList(msg.arg2!=0 ? FULL_WORD : WORD_ONLY);
                    }
                    break;
                case 180:
                    if(msg.arg1 == keyboard.currentKeyIndex ){
                        capsEnabled = false;
                        keyboard.appendBase = 0;

                        keyboard.appendTyped(msg.arg2!=0 ? FULL_WORD : WORD_ONLY);
                    }
                    break;
                case 190:
                    if(msg.arg1 == keyboard.currentKeyIndex ){
                        capsEnabled = false;
                        keyboard.requestSuggestions(msg.arg2!=0 ? FULL_WORD : WORD_ONLY);
                    }
                    break;
                case 160://showing cursor-pad
                    keyboard.resizeKeyboardPanels();
                    break;
                case 130://key repeat
                    // composingLength doubles as the repeat-step counter and must be nonzero to
                    // continue. composingLength2 must still equal arg1, otherwise this repeat
                    // belongs to a released key and stops.
                    if(keyboard.composingLength != 0 && keyboard.composingLength2== msg.arg1){
                        InputConnection inputConnection = keyboard.getCurrentInputConnection();
                        if(inputConnection != null){
                            int delay = 0;
                            switch(msg.arg2){
                                default:
                                    // in selection mode the key is sent with shift held
                                    keyboard.sendKeyCodeWithMeta(inputConnection, msg.arg2,
                                        keyboard.caretMode != CursorMode.MoveCaret ?
                                        KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0
                                    );
                                    // Holding the key speeds up the repeat. Each step shortens
                                    // keyHeightScale by popupScale, down to a floor of
                                    // popupOffset. With 400, 50 and 100, the delays run 400, 350,
                                    // 300, 250, 200, 150, 100, 100 ms.
                                    delay = (int)KeyboardSettings.keyHeightScale;
                                    KeyboardSettings.keyHeightScale = Math.max(
                                    KeyboardSettings.keyHeightScale - KeyboardSettings.popupScale,
                                    KeyboardSettings.popupOffset);
                                    
                                    break;
                                case KeyEvent.KEYCODE_DEL:
                                    delay = KeyboardSettings.candidateHeight;
                                    // For the first candidateSpacing steps, single key events are
                                    // sent. After that, characters are removed in batches through
                                    // deleteSurroundingText.
                                    if(keyboard.composingLength <= KeyboardSettings.candidateSpacing){
                                        keyboard.updateTrimState();
                                        keyboard.sendKeyCode(inputConnection, msg.arg2);
                                        break;
                                    }
                                    
                                    // the longer the key is held, the more characters go per step
                                    int length  = keyboard.composingLength > KeyboardSettings.candidateFontSize ? 
                                        (keyboard.composingLength > KeyboardSettings.candidateMinWidth ? 5 : 3):
                                        2;
                                    
                                    // The batch makes the editor apply the region change and the
                                    // deletion as one update.
                                    inputConnection.beginBatchEdit();
                                    inputConnection.setComposingRegion(keyboard.selectionStart, keyboard.selectionEnd);
                                    inputConnection.deleteSurroundingText(length, 0);
                                    inputConnection.endBatchEdit();
                                    
                                    keyboard.hasText = true;
                                        
                                    break;
                                case KeyEvent.KEYCODE_FORWARD_DEL:
                                    delay = KeyboardSettings.candidateHeight;
                                    if(keyboard.composingLength <= KeyboardSettings.candidateSpacing){
                                        keyboard.updateTrimState();
                                        keyboard.sendKeyCode(inputConnection, msg.arg2);
                                        
                                        break;
                                    }
                                    
                                    length  = keyboard.composingLength > KeyboardSettings.candidateFontSize ? 
                                        (keyboard.composingLength > KeyboardSettings.candidateMinWidth ? 5 : 3):
                                        2;
                                    
                                    inputConnection.beginBatchEdit();
                                    inputConnection.setComposingRegion(keyboard.selectionStart, keyboard.selectionEnd);
                                    inputConnection.deleteSurroundingText(0, length);
                                    inputConnection.endBatchEdit();

                                    
                                    break;
                            }
                            Message next = Message.obtain();
                            next.what = 130;
                            next.arg1 = msg.arg1;
                            next.arg2 = msg.arg2;
                            ++keyboard.composingLength;
                            this.sendMessageDelayed(next, delay);
                        }
                    }
                    break;
                case 250:
                    keyboard.playKeySound(msg.arg1, msg.arg2);
                    break;
                case 220:
                    // Here the key index travels in arg2, and arg1 is the value passed to
                    // commitNewWord.
                    if(msg.arg2 == keyboard.currentKeyIndex){
                        keyboard.commitNewWord(msg.arg1);
                    }
                    break;
                case 150:
                    if(keyboard.commitToken == msg.arg1){
                        keyboard.resetComposing(true, true, false);
                    }
                    break;
                case 280:
                    keyboard.showWindow(msg.arg1!=0);
                    break;
                case 195:
                    // This uses the static instance, not keyboardRef.
                    if(instance != null && instance.keyboardView != null){
                        instance.keyboardView.setNextCapitals(msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    
    }

    public void initPreferences(){
        File dataDir = this.extScopeDataDir;
        SharedPreferences preferences = this.preferences;

        // Each table is loaded only once per process. ClipHistory and ExpansionFiles are reloaded
        // on every call. dataDir and preferences must be set first.
        if(!SubstTable.isLoaded()){
            SubstTable.loadFromFile(dataDir, preferences);
        }
        if(!WordDictionary.isLoaded()){
            WordDictionary.loadDictionary(dataDir, preferences);
        }
        if(!ActionStore.isLoaded()){
            ActionStore.loadDefault(dataDir, preferences);
        }
        // The token table is needed only when hideDelay is nonzero.
        if(KeyboardSettings.hideDelay != 0 && !TokenTable.isLoaded()){
            TokenTable.load(dataDir, preferences);
        }
        ClipHistory.load(dataDir, preferences);
        if(KeyboardSettings.hasSdk21){
            // The buffer is cleared first so text from an earlier call does not remain ahead of
            // the stored AdditionalEmojis. If that key is missing, the buffer ends up empty.
            KeyboardSettings.textBuffer.setLength(0);
            KeyboardSettings.textBuffer.append(
                preferences.getString("AdditionalEmojis", ""));
            EmojiData.loadTable(dataDir, preferences);
        }
        ExpansionFiles.scan(dataDir);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd){
        // lastLongTapTime is reused as the time of the previous selection update. The old value is
        // kept for the 100 ms repeat test below.
        long oldLongTapTime = lastLongTapTime;
        lastLongTapTime = SystemClock.uptimeMillis();
        super.onUpdateSelection(
            oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        this.selectionStart = newSelStart;
        this.selectionEnd = newSelEnd;

        // Collapsing a selection to a cursor ends candidate display and clears the pending-edit
        // marker.
        if(oldSelStart != oldSelEnd && newSelStart == newSelEnd ) {
            candidatesShown = false;
            composingEnd2 = -1;
        }
        // While candidates are shown, only the selection fields are updated.
        if(candidatesShown) {
            return;
        }
        // An update that lands exactly on composingEnd2 with an empty selection is taken as the
        // echo of the edit that set that marker. The marker is consumed, and composing is not
        // reset. Priority keys are refreshed only when the cursor differs from committedEnd.
        if(composingEnd2 == newSelStart && newSelStart == newSelEnd) {
            composingEnd2 = -1;

            if(committedEnd != selectionStart){
                updatePriorityKeys();
            }
            committedEnd = -1;
            return;
        }
        // Any other update invalidates the marker, so it matches at most the next update.
        composingEnd2 = -1;

        // the same selection reported again within 100 ms is ignored
        if(newSelStart == oldSelStart && newSelEnd == oldSelEnd
            && lastLongTapTime - oldLongTapTime < 100L) {
            return;
        }
        capitalizeNext = 0;
        capsEnabled = false;

        if(newSelStart != newSelEnd) { //selection
            // Suggestions and priority keys are cleared only when a selection starts, not while it
            // grows. Bit 0x1000000 of candidateCount2 also asks for the cursor pad, unless that
            // pad is already up.
            if(oldSelStart == oldSelEnd) {
                if(candidateView != null) {
                    candidateView.beginSuggestions(0,0,0,0,false,0, true);
                }
                if(keyboardView != null && keyboardView.hasSwipeHints()) {
                    keyboardView.setPriorityKeysForCharOrds(0);
                }
                if((candidateCount2 & 0x1000000) != 0 && keyboardView != null
                    && keyboardView.getPanel() != KeyboardView.KeyboardMode.CursorPad){
                    Message msg = Message.obtain();
                    msg.what = 160;
                    handler.sendMessage(msg);
                }
            }
            return;
        }

        // A plain cursor move outside the cases above ends composing.
        resetComposing(true, true, false);
    }

    @Override
    public void onWindowHidden(){
        super.onWindowHidden();
        // The navigation bar color is touched only on API 23 and up.
        if(Build.VERSION.SDK_INT >= 23){
            setNavBarColor(false);
        }
    }

    @Override
    public void onWindowShown(){
        super.onWindowShown();
        if(Build.VERSION.SDK_INT >= 23){
            setNavBarColor(isInputViewShown());
        }
    }

    public void deleteKeysFile(){
        // A missing file is not an error. File.delete reports failure by its return value, which
        // is ignored here.
        try {
            File keysFile = new File(extScopeDataDir, "keys.dat");
            keysFile.delete();
        }catch(Exception e){
        }
    }

    public void loadSounds(){
        // At most 2 click sounds play at once.
        soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
        for(int i=0;i<clickSoundIds.length;++i){
            // Slot 0 of scratchBuffer is left unused, so a setting index of 0 means "no sound".
            // This is why the play methods test the index against 0. scratchBuffer needs at least
            // clickSoundIds.length + 1 entries.
            stdInputBuffer[i + 1] = soundPool.load(this, clickSoundIds[i], 1);
        }
    }

    @Override
    public void setCandidatesView(View view){
        this.candidatesView = view;
        super.setCandidatesView(view);
    }

    @Override
    public void setInputView(View view){
        this.inputView = view;
        super.setInputView(view);
    }

    /**
     * The result is 1 for capitalising the next letter, 0 for none, and Integer.MAX_VALUE for
     * capitalising all. It is set on the view before the keyboard reloads.
     */
    private void updateNextCapitals() {
        int capitals = 1;
        KeyboardView keyboardView = this.keyboardView;
        if (composeMode) {
            // In compose mode, caps modes 1 and 2 capitalise only at an empty word. Mode 3
            // capitalises everything, and any other case gives 0.
            if (capsMode != 1 && capsMode != 2 || TextInputState.currentWord.length() != 0) {
                capitals = capsMode == 3 ? Integer.MAX_VALUE : 0;
            }
        } else if (!autoCapitalize || selectionStart != 0) {
            capitals = 0;
        }
        keyboardView.setNextCapitalsBeforeKeyboardReload(capitals);
    }

    // Switches to the input method named in the settings, else to the one after this keyboard
    private void switchToNextInputMethod() {
        try {
            int afterSelf = 0;
            PackageManager packageManager = getPackageManager();
            String name = RuContextKeyboard.class.getName();
            List<InputMethodInfo> enabledInputMethodList = inputMethodManager.getEnabledInputMethodList();
            // With fewer than two enabled input methods nothing switches.
            if (enabledInputMethodList.size() >= 2) {
                byLabel: {
                    // A non-empty target label is tried first. The first method whose loaded label
                    // equals it exactly wins, and if none matches the search falls through to the
                    // order-based choice.
                    if (!KeyboardSettings.switchTargetLabel.isEmpty()) {
                        Iterator<InputMethodInfo> iterator = enabledInputMethodList.iterator();
                        InputMethodInfo info;
                        do {
                            if (!iterator.hasNext()) {
                                break byLabel;
                            }
                            info = iterator.next();
                        } while (!info.loadLabel(packageManager).toString().equals(KeyboardSettings.switchTargetLabel));
                        switchInputMethod(info.getId());
                        return;
                    }
                }
                // This picks the method listed right after the one whose service name is this
                // class.
                for (InputMethodInfo info : enabledInputMethodList) {
                    if (afterSelf != 0) {
                        switchInputMethod(info.getId());
                        return;
                    }
                    afterSelf = info.getServiceName().equals(name) ? 1 : afterSelf;
                }
                // If this keyboard is last or not listed, the switch wraps to the first enabled
                // method.
                switchInputMethod(enabledInputMethodList.get(0).getId());
                return;
            }
        } catch (Exception e1) {}
    }

    /**
     * Only an outermost call, made at depth 0 with no current token and no pending tokens, records
     * 1. Every nested call records 0.
     */
    private void beginUpdate() {
        updateStartedEmpty = updateDepth == 0 && candidateBuffer.current == null && !hasTokens(candidateBuffer.tokens)
                ? 1 : 0;
        updateDepth++;
        updateCandidates(true);
    }

    private void updatePriorityKeys() {
        int keys = 0;
        if (!priorityKeysDisabled && keyboardView != null && keyboardView.hasPriorityKeys()) {
            // The result is cached per contextVersion. lastWordHash starts at -1 so the first
            // call, with contextVersion 0, always computes.
            if (contextVersion == lastWordHash) {
                keys = lastWordScore;
            } else {
                if (composeMode) {
                    keys = CommandEncoder.priorityKeysOf(TextInputState.currentWord, 0,
                            TextInputState.currentWord.length());
                } else {
                    int length = recentText.length();
                    // An empty recentText leaves the keys at 0. Otherwise only the last word, from
                    // its start up to the end of the text, is scanned.
                    if (length > 0) {
                        keys = CommandEncoder.priorityKeysOf(recentText, TextUtil.wordStart(recentText, length - 1),
                                length);
                    }
                }
                lastWordHash = contextVersion;
                lastWordScore = keys;
            }
            keyboardView.setPriorityKeysForCharOrds(keys);
        }
    }

    private void hideKeyboard() {
        requestHideSelf(0);
    }

    /**
     * In compose mode the limit comes from TextInputState. Otherwise recentText is held at 24
     * characters by dropping its last character, one per call: a length of 26 becomes 25 and stays
     * marked invalid until a later call brings it to 24.
     */
    private void checkWordLength() {
        boolean valid = true;
        if (composeMode) {
            wordTrackingValid = TextInputState.isWordTooLong() ? false : valid;
        } else {
            int length = this.recentText.length();
            if (length > 24) {
                StringBuilder recentText = this.recentText;
                length--;
                recentText.setLength(length);
                wordTrackingValid = false;
            } else {
                wordTrackingValid = true;
            }
        }
    }

    private void showGearMenu() {
        Resources resources = this.resources;
        // The item order must match the cases in the click listener. The fifth item is labelled
        // Layout when there are no profiles and Profiles otherwise, and both open the profile
        // selector.
        String[] items = {resources.getString(com.evbevel.rck.R.string.Settings),
                resources.getString(com.evbevel.rck.R.string.AutoSubstitutions),
                resources.getString(com.evbevel.rck.R.string.Dictionary),
                resources.getString(com.evbevel.rck.R.string.Keys),
                resources.getString(ExpansionFiles.profiles.isEmpty() ? com.evbevel.rck.R.string.Layout
                        : com.evbevel.rck.R.string.Profiles)};
        int theme = getDialogTheme(KeyboardSettings.dialogTheme == 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
        RuContextKeyboard service = this;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // The dialog and popup state are cleared before acting, so a popup opened by the
                // chosen item starts from None.
                RuContextKeyboard.this.activeDialog = null;
                RuContextKeyboard.this.popupState = PopupType.None;
                switch (which) {
                    case 0:
                        {
                            Intent intent = new Intent(service, RuContextKeyboardPreferences.class);
                            intent.setFlags(1342177280);
                            RuContextKeyboard.this.startActivity(intent);
                            break;
                        }
                    case 1:
                        {
                            Intent intent = new Intent(service, AutoSubstitutionsActivity.class);
                            intent.setFlags(1342177280);
                            RuContextKeyboard.this.startActivity(intent);
                            break;
                        }
                    case 2:
                        {
                            Intent intent = new Intent(service, UserDictionaryActivity.class);
                            intent.setFlags(1342177280);
                            RuContextKeyboard.this.startActivity(intent);
                            break;
                        }
                    case 3:
                        {
                            Intent intent = new Intent(service, KeyActionsActivity.class);
                            intent.setFlags(1342177280);
                            RuContextKeyboard.this.startActivity(intent);
                            break;
                        }
                    case 4:
                        RuContextKeyboard.this.showProfileSelector();
                        break;
                    default:
                        break;
                }
            }
        };
        if (KeyboardMetrics.showDialogTitles) {
            builder.setTitle(com.evbevel.rck.R.string.ImeName);
        }
        builder.setItems(items, listener);
        AlertDialog dialog = builder.create();
        activeDialog = dialog;
        // Dismissal, including a touch outside, reaches this service's onDismiss.
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.setOnDismissListener(this);
        popupState = PopupType.GearMenu;
        // Attach the dialog to the keyboard window so it can be shown from the input method
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The keyboard view must be attached to a window, because its token becomes the dialog's
        // parent.
        attributes.token = keyboardView.getWindowToken();
        attributes.type = 1003;
        window.setAttributes(attributes);
        window.addFlags(131072);
        ListView listView = dialog.getListView();
        if (listView != null) {
            listView.setFocusable(false);
        }
        dialog.show();
    }

    private void showClipList() {
        // The clip list opens only when the list and clipboard exist and the keyboard is not in
        // the cursor pad.
        if (clipListView != null && clipboardManager != null && keyboardView.getMode() != KeyboardView.Mode.CursorPad) {
            // A collapsed selection makes the cursor keys move the caret; a real selection makes
            // them extend it.
            if (selectionStart == selectionEnd) {
                caretMode = CursorMode.MoveCaret;
            } else {
                caretMode = CursorMode.MoveSelection;
            }
            lastCursorChar = '\0';
            int rowsHeight = KeyboardMetrics.rowsHeight;
            int height = KeyboardMetrics.topBarHeight + rowsHeight;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) keyboardView.getLayoutParams();
            // Both views use zero width and share the row by weight out of 100. A keyboard weight
            // of 60 leaves 40 for the list.
            layoutParams.width = 0;
            layoutParams.height = height;
            layoutParams.weight = KeyboardMetrics.keyboardWeight;
            keyboardView.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams listLayoutParams = (LinearLayout.LayoutParams) clipListView.getLayoutParams();
            listLayoutParams.width = 0;
            // The list is taller than the keyboard by the bottom bar height.
            listLayoutParams.height = KeyboardMetrics.rowsHeight + KeyboardMetrics.topBarHeight
                    + KeyboardMetrics.bottomBarHeight;
            listLayoutParams.weight = 100 - KeyboardMetrics.keyboardWeight;
            clipListView.setLayoutParams(listLayoutParams);
            ClipHistory.prepare();
            keyboardView.setShrunk(true);
            clipListView.scrollTo(0, 0);
            ClipListAdapter adapter = (ClipListAdapter) clipListView.getAdapter();
            adapter.reload();
            adapter.notifyDataSetChanged();
            clipListView.setVisibility(0);
        }
    }

    /**
     * Only the first clip item with non-null text is used. Empty text adds nothing, text up to
     * maxClipLength goes in as a string, and longer text goes through addLong.
     */
    private void importPrimaryClip() {
        if (clipboardManager.hasPrimaryClip()) {
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            int itemCount = primaryClip.getItemCount();
            for (int index = 0; index < itemCount; index++) {
                CharSequence text = primaryClip.getItemAt(index).getText();
                if (text != null) {
                    int length = text.length();
                    if (length > 0) {
                        if (length <= KeyboardSettings.maxClipLength) {
                            ClipHistory.add(text.toString());
                            return;
                        }
                        ClipHistory.addLong(text);
                    }
                    return;
                }
            }
            return;
        }
    }

    // Checks whether the system font can draw the rouble sign and the "less-than or slanted equal to" sign
    private void detectGlyphSupport() {
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setTextSize(24.0F);
        Rect rect = new Rect();
        paint.getTextBounds("\u20bd", 0, 1, rect);
        // A glyph counts as drawable when its bounds are non-empty and it is at least half as wide
        // as it is high. For example, a height of 20 needs a width of 10 or more.
        boolean hasRouble = rect.height() > 0 && rect.width() * 2 >= rect.height();
        paint.getTextBounds("\u2a7d", 0, 1, rect);
        KeyboardView.setGlyphSupport(hasRouble, rect.height() > 0 && rect.width() * 2 >= rect.height());
    }

    private void toggleComposeMode() {
        // The editor's composing region is collapsed at the cursor before switching, so no
        // composing span is left behind. The composing buffer is emptied even when the toggle
        // itself is not allowed.
        if (TextInputState.composingState != 0) {
            TextInputState.composingState = 0;
            InputConnection currentInputConnection = getCurrentInputConnection();
            if (currentInputConnection != null) {
                currentInputConnection.setComposingRegion(selectionStart, selectionStart);
            }
        }
        TextInputState.composingBuffer.setLength(0);
        // The toggle needs compose mode to be allowed and a prediction level of at least 1.
        if (composeModeAllowed && KeyboardMetrics.predictionLevel >= 1) {
            composeMode = !composeMode;
            if (!composeMode) {
                // Leaving compose mode empties the suggestion strip. The flag passed in is true
                // when the cursor is at offset 0.
                candidateView.update(0, 0, 0, 0, selectionStart == 0, 0, false);
            }
            // Autocommit follows compose mode, and the input time is stamped before the view
            // refreshes.
            autoCommit = composeMode;
            lastInputTime = SystemClock.uptimeMillis();
            refreshView(true, true, false);
            applyComposeMode(true);
        }
    }

    // Compares the letter classes of the current word with its dictionary form and rewrites the word
    // or adds it to the dictionary when they differ
    private void matchWordToDictionary() {
        // Only runs with a non-empty current word and a non-zero correction mode. Mode 1 always
        // corrects. In other modes a dictionary word whose letter classes differ from the typed
        // ones is corrected, and an unknown word is added to the dictionary instead.
        if (TextInputState.currentWord.length() != 0 && KeyboardSettings.correctionMode != 0) {
            int correct;
            if (KeyboardSettings.correctionMode == 1) {
                correct = 1;
            } else {
                correct = 0;
            }
            wordBuilder.setLength(0);
            wordBuilder.append(TextInputState.currentWord);
            wordBuilder.append(TextInputState.wordTail);
            // The lookup uses the current word plus its tail. A result of 0 means not found, so
            // the correction choice stays as the mode set it.
            int wordId = CommandEncoder.findWord(wordBuilder, false);
            if (wordId != 0) {
                int sameClasses;
                compare: {
                    // Ids up to maxEncodedId are rebuilt from their letter codes; larger ids are
                    // looked up as a stored string. Either way, the letters are compared by class
                    // one position at a time over the dictionary form's length.
                    if (wordId <= CommandEncoder.maxEncodedId) {
                        wordCodes.size = CommandEncoder.decode(wordId, wordCodes.items);
                        CommandEncoder.normalize(wordCodes);
                        int count = wordCodes.size;
                        for (int index = 0; index < count; index++) {
                            char charAt = wordBuilder.charAt(index);
                            // The 0xff mask keeps the code in 0..255 before it is used as a table
                            // index.
                            short code = (short) (CommandEncoder.charCodes[charAt] & 0xff);
                            if (CommandEncoder.letterClasses[wordCodes.items[index]] != CommandEncoder.letterClasses[code]) {
                                sameClasses = 0;
                                break compare;
                            }
                        }
                    } else {
                        String word = WordDictionary.wordById(wordId);
                        int length = word.length();
                        for (int index = 0; index < length; index++) {
                            if (CommandEncoder.letterClassOf(wordBuilder.charAt(index))
                                    != CommandEncoder.letterClassOf(word.charAt(index))) {
                                sameClasses = 0;
                                break compare;
                            }
                        }
                    }
                    sameClasses = 1;
                }
                // Matching classes in mode 1 rewrite the word as typed; in other modes nothing
                // happens.
                if (sameClasses != 0) {
                    if (correct != 0) {
                        rewriteWord(TextInputState.currentWord);
                    }
                    return;
                }
                // A class mismatch forces a correction whatever the mode.
                correct = 1;
            }
            wordCodes.clear();
            wordBuilder.setLength(0);
            int length = TextInputState.currentWord.length();
            for (int index = 0; index < length; index++) {
                char charAt = TextInputState.currentWord.charAt(index);
                short code = (short) (CommandEncoder.charCodes[charAt] & 0xff);
                // Any character without a code ends the whole method, so neither a correction nor
                // a dictionary entry is made.
                if (code == 0) {
                    return;
                }
                wordBuilder.append(charAt);
                wordCodes.add(TextUtil.letterCodes[code]);
            }
            // Tail letters are appended after the word so that the codes and the text stay the
            // same length.
            if (TextInputState.wordTailLength > 0) {
                int tailLength = TextInputState.wordTailLength;
                for (int index = 0; index < tailLength; index++) {
                    char charAt = TextInputState.wordTail.charAt(index);
                    short code = (short) (CommandEncoder.charCodes[charAt] & 0xff);
                    if (code == 0) {
                        return;
                    }
                    wordBuilder.append(charAt);
                    wordCodes.add(TextUtil.letterCodes[code]);
                }
            }
            if (correct != 0) {
                applyCorrection(wordCodes.items, wordBuilder, true);
                return;
            }
            // Reached only when no correction was chosen, so an unknown word in modes other than 1
            // is stored, and the view is refreshed to show it.
            WordDictionary.addWord(wordCodes.items, wordBuilder, true);
            refreshView(true, true, false);
        }
    }
}
