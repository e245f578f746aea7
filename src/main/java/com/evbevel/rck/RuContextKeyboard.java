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
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.widget.ScrollView;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Button;
import android.view.MotionEvent;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Arrays;
import java.text.BreakIterator;
import java.lang.reflect.Field;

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
import unnamed.TokenTable;
import unnamed.TokenListAdapter;
import unnamed.SymbolDecoder;
import unnamed.CharGridView;
import unnamed.LicenseCallback;
import unnamed.LicenseCipher;
import unnamed.LicenseManager;
import unnamed.LicenseStore;
import unnamed.EmojiData;
import unnamed.SubstTable;
import unnamed.ActionStore;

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
         * A pooled token has its type and start reset, then gets the case-masked text and its
         * letter weights; appendWeightsLimited's result becomes the new weight count. The token goes
         * into the keyboard's candidateBuffer list rather than into this instance's own.
         */
        void addToken(String text, int caseFlags, byte kind) {
            TextToken token = CommandEncoder.blockPool.acquire();
            token.type = kind;
            token.start = 0;
            token.text.append(text);
            CommandEncoder.transformText(token.text, caseFlags);
            token.buffer.size = CommandEncoder.appendWeightsLimited(token.buffer.values, token.buffer.size, text, text.length());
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
    public static int sizeMask = -1;
    public static boolean hasExpansions;
    public static boolean skipStorage;
    private static int[] primaryTable = KeyboardSettings.lightPalette;
    private static int[] secondaryTable = KeyboardSettings.darkPaletteAlt;
    private static int[] rowCounts = new int[3];
    private static int[] rowOffsets = new int[3];
    private static int defaultTableValue = KeyboardSettings.shadowColor;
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
    private int clipTouchY;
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
    private short scanStamp;
    private int selectionEnd;
    private long lastCommitTime;
    private short prevLastChar;
    private static long lastKeyTime;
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
    /**
     * Reused for assembling replacement text. It is cleared before each use and may be passed to
     * commitText directly, so it must not change until that commit.
     */
    private StringBuilder commitBuffer = new StringBuilder(64);
    File extScopeDataDir = null;
    /**
     * Threshold on the character index: indices 1..lastCommitChar take the punctuation path, and
     * higher indices are word characters.
     */
    private short lastCommitChar = 0;
    private int pendingLength = 0;
    CursorMode caretMode = CursorMode.MoveCaret;
    private char lastCursorChar = '\0';
    private long inputFinishedTime = 0L;
    private int lastFieldId = -1;
    private int lastActionId = -1;
    private int lastImeOptions = -1;
    private StringBuilder lastFieldPackage = new StringBuilder(64);
    public static boolean wallpaperPending = true;
    private int pendingUpdates = 0;
    private int updateStartedEmpty = 0;
    private StringBuilder composingWithReplacement = new StringBuilder(32);
    private ShortList wordCodes = new ShortList(32);
    private int lastWordHash = -1;
    private int lastWordScore = 0;
    final int[] windowLocation = new int[2];
    private InputState inputState = new InputState();
    private CandidateBuffer candidateBuffer = new CandidateBuffer();
    private StringBuilder wordBuilder = new StringBuilder(32);
    private int[] cursorHistory = new int[64];
    private int[] rangeStarts = new int[512];
    private int[] rangeEnds = new int[512];
    private int[] cachedLeft = new int[512];
    private int[] cachedRight = new int[512];
    private short[] nodeScores = new short[512];
    private short[] bestLink = new short[512];
    private int[] candidateOffsets = new int[512];
    private short[] altKeyCodes = new short[512];
    private short[] candidateMasks = new short[512];
    private int[] candidateSources = new int[512];
    private short[] candidateTypes = new short[512];
    private byte[] bestKind = new byte[512];
    private byte[] candidateModes = new byte[512];
    private int[] nodeWords = new int[512];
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
    private int[] tokenCandidates;
    private int[] classFirstSymbol;
    private int[] classSecondSymbol;
    private short[] classStamp;
    private int[] tokenScratch;
    private final byte[] stepTable;
    final Thread workerThread;
    private int[] stdInputBuffer;
    private Counter holderState;
    private InputHandler handler;
    private static int savedMode;
    private static long lastEventTime;
    /**
     * Set before each commit to where the cursor should land: region start plus committed length.
     * Example: start 8 plus 3 committed characters gives 11.
     */
    private static int expectedCursorPos;
    private static int contextLimit;
    private int mode;
    private int inputPos;
    private int candidateIndex;
    private int candidateCount;
    private int keyCodeCount;
    private int pendingCount;
    private boolean wordCommitted;
    private boolean symbolsMode;
    /**
     * 0 means no pending capital, 1 is set after a commit without a trailing space or a
     * strong-character commit, and 2 after a comma inside a number. Any nonzero value routes the
     * next upper-case letter through composingText.
     */
    private int capitalizeNext = 0;
    private int lastCommitEnd = -1;
	private int m_iGP;
	private int m_lastWordIdx;
	private int m_iSCNt;
	private int m_bestCost;
	private int m_secondIdx;
	private int m_secondCost;
	private short m_cWeak;
	private int m_insertMode;
    private static LicenseManager licenseManager;
    private static LicenseCallback licenseCallback;
    public static boolean sharedFlag;
    private static String expectedToken;
    public static int licenseState = -1;
    private boolean licensedModeEnabled = true;
    private boolean licensedFeatureEnabled = true;
    private boolean pendingUpdate;
    private int repeatStamp;
	private int composingEnd;
	private int selectedCandidate;
	private long doubleTapDeadline;
	private int autoCapPending;
	private boolean autoCapEnabled;
	private boolean isEmojiOpen;
	private int activeIndex = -1;
    private int editStart = 0;
    private int editEnd = 0;
    private static String activationToken;
    private int composeStart;
    private static int committedEnd;
	private static boolean inputWaiting;
	private static boolean windowShown;
	private static int actionState;
	private static int pendingTouchCount;
	private static boolean capsEnabled;
	private int pendingAction;
	private int cursorPadFlags;
	private int currentLevel;
	private int repeatSteps;
	private int pressedKeys;
	private int paddingLeft;
	private int clipTouchX;
	private boolean viewCreated;
	private static boolean keyActionPending;
	public static boolean capsEnabled2;
	private static long lastTimestamp;
	private static String lastText;
	private static int savedIndex;
	private static boolean savedFlag;
	private boolean handlerEnabled;
	private boolean isMultiTap;
	private int savedPosition;

    public RuContextKeyboard() {
        maxPackedValue = 274877906944L;
        cacheStore = new SearchState();
        maxCursorHistory = 200;
        tokenCandidates = new int[216];
        classFirstSymbol = new int[1024];
        classSecondSymbol = new int[1024];
        classStamp = new short[1024];
        tokenScratch = new int[16];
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
    private static boolean inPreviewEditor;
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
        // onKeyCode raises repeatSteps, and while it is nonzero, typed characters are dropped.
        if (repeatSteps != 0) {
            return;
        }

        // capsEnabled is set only when two commits come within KeyboardSettings.fastTapThreshold ms.
        // Example: commits at 1000 and 1150 with a limit of 200 give true. A first commit compares
        // against 0, so it is normally false.
        long prevKeyTime = lastCommitTime;
        lastCommitTime = SystemClock.uptimeMillis();
        capsEnabled = (lastCommitTime - prevKeyTime) < KeyboardSettings.fastTapThreshold && lastCommitTime > 0L;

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
                if (capitalizeNext == 2 && !TextUtil.isStrongChar(ch)) {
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
                if (now <= doubleTapDeadline && lastChar == '\uff02') {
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
                    doubleTapDeadline = KeyboardSettings.doubleShiftDelay + now;
                    lastChar = '\uff02';
                }
                return;
            }

            case '\uff03':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                if (inPreviewEditor) {
                    return;
                }
                showGearMenu();
                return;

            case '\uff06':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                switchToNextInputMethod();
                return;

            case '\uff08':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                beginInputSession();
                return;

            case '\uff09':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                sendKeyCode(ic, KeyEvent.KEYCODE_TAB);
                return;

            case '\uff0a':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                break;

            // Trailing spaces are removed before the editor action runs. actionId 0 means there is
            // no action, so the keyboard hides instead.
            case '\uff0e':
                doubleTapDeadline = 0L;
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
                doubleTapDeadline = 0L;
                capitalizeNext = 0;

                // The emoji panel toggle works only when emojiSupported is set; otherwise the key
                // does nothing.
                if (KeyboardSettings.emojiSupported) {
                    if (keyboardView.getPanel() == KeyboardView.KeyboardMode.Emoji) {
                        keyboardView.switchMode(false, true);
                        return;
                    }
                    keyboardView.switchMode(true, true);
                }
                return;

            case '\uff20':
            case '\uff22':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                if (KeyboardSettings.selectionMode != 5) {
                    toggleMode();
                }
                return;

            case '\uff21':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                cycleInputMode();
                return;

            case '\uff24':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                if (KeyboardSettings.selectionMode == 6) {
                    cycleInputMode();
                    return;
                }
                enterLockedMode();
                return;

            case '\uff2f':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                showVariantSelector();
                return;

            case '\uffcf':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                ShowLDialog();
                return;

            case '\uffe0':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                cyclePunctuation();
                return;

            case '\uffe1':
                doubleTapDeadline = 0L;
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
                doubleTapDeadline = 0L;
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
                doubleTapDeadline = 0L;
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
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                caretMode = CursorMode.MoveSelection;
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
                sendKeyCode(ic, KeyEvent.KEYCODE_MOVE_END);
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
                lastCursorChar = ch;
                return;

            case '\uffe5': {
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                if (selectionStart < 0 || selectionStart == selectionEnd) {
                    caretMode = CursorMode.MoveCaret;
                    return;
                }
                // The text is saved to clip history before the cut, because the selection is gone
                // afterwards. Flags 0 ask for the plain text without styles.
                CharSequence cutText = ic.getSelectedText(0);
                // Text longer than maxClipLength goes into the single pinned slot, not history.
                // A positive addClip result advances the color index by that amount and then
                // rotates; a negative one only rotates; 0 changes nothing.
                if (cutText.length() <= KeyboardSettings.maxClipLength) {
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
                // Bit 26 of cursorPadFlags asks for a refresh after a cut; bit 25, below, asks
                // for one after a paste.
                if ((cursorPadFlags & 67108864) != 0) {
                    flush();
                }
                caretMode = CursorMode.MoveCaret;
                return;
            }

            case '\uffe6': {
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                if (selectionStart < 0 || selectionStart == selectionEnd) {
                    return;
                }
                CharSequence selectedText = ic.getSelectedText(0);
                if (selectedText.length() <= KeyboardSettings.maxClipLength) {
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
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                ic.performContextMenuAction(android.R.id.paste);
                caretMode = CursorMode.MoveCaret;
                if ((cursorPadFlags & 33554432) != 0) {
                    flush();
                }
                return;

            case '\uffe8':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                if (keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad) {
                    flush();
                    return;
                }
                resizeKeyboardPanels();
                return;

            case '\uffe9':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                // A stored nonzero context menu id is used unless undo and redo are sent as
                // shortcuts; otherwise Ctrl+Z is sent. Redo below uses Ctrl+Shift+Z the same way.
                if (lastLanguageIndex != 0 && !KeyboardSettings.sendUndoRedoAsShortcuts) {
                    ic.performContextMenuAction(lastLanguageIndex);
                } else {
                    sendKeyCodeWithMeta(ic, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
                }
                caretMode = CursorMode.MoveCaret;
                return;

            case '\uffea':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                if (highlightStart != 0 && !KeyboardSettings.sendUndoRedoAsShortcuts) {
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
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                toggleComposeMode();
                return;

            case '\uffef':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                matchWordToDictionary();
                return;

            case '\ufff6':
                doubleTapDeadline = 0L;
                capitalizeNext = 0;
                cycleKeyboardMode();
                return;

            case '\ufff8':
                doubleTapDeadline = 0L;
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
                doubleTapDeadline = 0L;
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

        if (repeatSteps != 0) return;

        clearPendingState();
        // Worked out before the key is sent. It is true only for DEL or FORWARD_DEL with a
        // non-empty selection, bit 27 of cursorPadFlags set, and the CursorPad panel showing.
        deleteCutsSelection = selectionStart != selectionEnd && (cursorPadFlags & 134217728) != 0
                && (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL)
                && keyboardView != null && keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad;

        doubleTapDeadline = 0L;
        // repeatStamp stamps the delayed message below, and commitChar ignores input while
        // repeatSteps is nonzero.
        repeatStamp++;
        repeatSteps++;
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
                    KeyboardSettings.cursorRepeatDelay = KeyboardSettings.cursorRepeatInitialDelay;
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
            if (deleteCutsSelection) {
                flush();
            }
        }

        isSpaceAutoInserted = false;
        this.lastKeyCode = keyCode;

        Message msg = Message.obtain();
        // The message kind depends on backspaceMode for backspace. It fires after repeatStartDelay ms, with the
        // stamp in arg1 and the key code in arg2.
        msg.what = KeyboardSettings.backspaceMode == 1 || keyCode != KeyEvent.KEYCODE_DEL ? 130 : 140;
        msg.arg1 = repeatStamp;
        msg.arg2 = keyCode;
        handler.sendMessageDelayed(msg, KeyboardSettings.repeatStartDelay);
    }

    @Override
    public void onCursorMove(int keyCode, int metaFlags) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || keyCode == 0) {
            return;
        }
        doubleTapDeadline = 0L;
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
	public void onEmojiLongPressed(int k, Rect rr)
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
		
		
		int themeId = getDialogTheme(KeyboardSettings.colorScheme == 1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, themeId);
		
		
		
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
							EmojiData.moveToEnd(k);
							break;
						case 1:
							EmojiData.swapWithNext(k);
							break;
						case 2:
							EmojiData.removeEmoji(k);
							break;
						case 3:
							EmojiData.insertEmojis(k, emojis);
							break;
						default:
							break;
					}
					
				} else if (isEnd)
				{
					switch (i)
					{
						case 0:
							EmojiData.duplicateEmoji(k);
							break;
						case 1:
							EmojiData.swapWithPrevious(k);
							break;
						case 2:
							EmojiData.removeEmoji(k);
							break;
						case 3:
							EmojiData.insertEmojis(k, emojis);
							break;
						default:
							break;
					}
					
				} else
				{
					switch (i)
					{
						case 0:
							EmojiData.duplicateEmoji(k);
							break;
						case 1:
							EmojiData.moveToEnd(k);
							break;
						case 2:
							EmojiData.swapWithPrevious(k);
							break;
						case 3:
							EmojiData.swapWithNext(k);
							break;
						case 4:
							EmojiData.removeEmoji(k);
							break;
						case 5:
							EmojiData.insertEmojis(k, emojis);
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
			lp.y = KeyboardMetrics.screenHeight - KeyboardMetrics.topInset - KeyboardMetrics.bandHeight - (composeMode ? KeyboardMetrics.modeOffset : 0) + 4;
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
		
		
		// A background image comes first; otherwise a nonzero keyboardBackgroundColor overrides the
		// skin fill color.
		if (KeyboardSettings.backgroundImagePath.isEmpty())
		{
			keyboardLayout.setBackgroundColor(KeyboardSettings.keyboardBackgroundColor != 0 ? KeyboardSettings.keyboardBackgroundColor : kb.fillColor);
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
		
		doubleTapDeadline = 0;
		
		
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
					
					di.commitText(commitBuffer, 1);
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
				switch (KeyboardSettings.addToDictionary)
				{
					case 0:
						break;
					case 1:
						
						// Rewrites the suggestion's buffer in place through tertiaryKeys before
						// offering to add the word.
						for (int i = 0; i < su.buffer.size; ++i)
						{
							su.buffer.values[i] = TextUtil.tertiaryKeys[su.buffer.values[i]];
						}
						
						showAddToDictionary(su.buffer.values, su.text, false);
						return;
					
					default:
						
						// Mode 3 adds the word on a swipe commit, other modes on a plain pick.
						// After adding, force is cleared so the pick goes down the normal path,
						// and the type becomes 4 unless addWord returned 0.
						if (force == (KeyboardSettings.addToDictionary == 3))
						{
							StringBuilder word;
							
							if (inputState.flags == 1 && TextUtil.isAllStrong(su.text))
							{
								word = capitalizedBuffer;
								capitalizedBuffer.setLength(0);
								capitalizedBuffer.append(su.text);
								
								capitalizedBuffer.setCharAt(0, CommandEncoder.toLowerCase(capitalizedBuffer.charAt(0)));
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
					SymbolDecoder.treeState.reset();
					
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
						di.setComposingRegion(startOffset, selectionStart + TextInputState.prefixLength);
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
					// compared through toLowerCase against the suggestion.
					if (fl >= composingPosition)
					{
						boolean match = true;
						
						for (int i = 0; i < composingPosition; ++i)
						{
							if (CommandEncoder.toLowerCase(TextInputState.prefix.charAt(i))
								!= CommandEncoder.toLowerCase(su.text.charAt(i)))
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
								
								expectedCursorPos = selectionStart + added.length();
								
								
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
							expectedCursorPos = commitBuffer.length() + ns;
							
							
							di.beginBatchEdit();
							di.setComposingRegion(ns, ne);
							
							di.commitText(commitBuffer, 1);
							di.endBatchEdit();
							
							
							boolean keepPreviousWord = (su.type < 8 || CommandEncoder.getGlyphWidth(su.start) < 254
								|| CommandEncoder.entryLength(su.start) >= 5) &&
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
						SymbolDecoder.treeState.reset();
						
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
					
					
					expectedCursorPos = commitBuffer.length() + ns;
					
					
					di.beginBatchEdit();
					di.setComposingRegion(ns, selectionStart);
					di.commitText(commitBuffer, 1);
					di.endBatchEdit();
					
					
					// While the committed part still extends the typed text, typing continues from
					// it; otherwise composing is replaced with the committed part.
					if (TextUtil.startsWith(v2, TextInputState.composing))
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
						&& su.buffer.values[su.buffer.size - 1] <= lastCommitChar ? 0 : 1)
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
					
					
					boolean b = (su.type < 8 || CommandEncoder.getGlyphWidth(su.start) < 254
						|| CommandEncoder.entryLength(su.start) >= 5) &&
						(TextInputState.mode == 1 || si > 0 || appendBase > 0);
					TextInputState.setComposing(su.text, su.start, su.position, b, autoSp, contextLimit);
					
					// Passed as commitText's cursor position: 2 puts the cursor one past the
					// inserted text, after the space already following the cursor, instead of
					// adding another.
					int rv = 1;
					
					
					// Trailing space is either appended now or already present after the cursor
					if (autoSp)
					{
						int last = su.buffer.size - 1;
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
					
					
					expectedCursorPos = commitBuffer.length() + ns;
					
					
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
		int theme = getDialogTheme(KeyboardSettings.colorScheme == 1);
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, theme);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.editkey, null);

		// Dark text for layout 1, which uses a light dialog background, and light text otherwise.
		int fontColor = KeyboardSettings.colorScheme == 1 ? 0xFF282828 : 0xFFECECEC;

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
		final CharGridView symbolTable = new CharGridView(this, KeyboardSettings.symbolChars,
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

		if (KeyboardSettings.colorScheme == 1) {
			bgColor = android.R.color.background_light;
			bgColorPressed = 0xFFF4BA4F;
		} else {
			bgColor = android.R.color.background_dark;
			bgColorPressed = 0xFF3A5F82;
		}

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
				primaryButton.setBackgroundColor(bgColorPressed);
				longTapButton.setBackgroundColor(bgColor);
				miniButton.setBackgroundColor(bgColor);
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
				primaryButton.setBackgroundColor(bgColor);
				longTapButton.setBackgroundColor(bgColorPressed);
				miniButton.setBackgroundColor(bgColor);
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
				primaryButton.setBackgroundColor(bgColor);
				longTapButton.setBackgroundColor(bgColor);
				miniButton.setBackgroundColor(bgColorPressed);
				layer.kind = KeyLayer.Mini;
				scrollToChar(symbolsScroll, symbolTable, rule.third);
			}
		});

		symbolsScroll.addView(symbolTable);

		symbolTable.setOnTableItemClickListener(new CharGridView.OnTableItemClickListener() {
			@Override
			public void onItemClick(int selectedIndex) {
				// An index outside the charset yields 0, which clears the selected layer.
				char ch = selectedIndex >= 0 && selectedIndex <
					KeyboardSettings.symbolChars.length ?
					KeyboardSettings.symbolChars[selectedIndex] : 0;
				switch (layer.kind) {
				case Primary:
					char curOldKey = rule.first;
					rule.first = ch;
					switch (rule.first) {
					case ' ':	// space key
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
						miniButton.setVisibility(withMiniLayer ? View.VISIBLE : View.GONE);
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
							miniButton.setVisibility(withMiniLayer ? View.VISIBLE : View.GONE);
							miniButton.setEnabled(withMiniLayer);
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
		if (baseScore > nodeScores[(inputPos - 1) & CHAIN_CAP]) return;
		short charWeight = CharNormalizer.getCharWeight(ch);
		// Flag bit 4 raises the score for the new node by one; flags equal to 2 marks a
		// non-countable key that never overwrites bestKind.
		short nextScore = (flags & 4) != 0 ? (short) (baseScore + 1) : baseScore;
		boolean countable = flags != 2;
		short charClass = (short) SymbolDecoder.payload[charWeight];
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
			int old = nodeScores[idx];
			if (old < baseScore) break;
			if (old == baseScore) {
				if (bestLink[idx] == charWeight) {
					int oldMode = candidateModes[idx];
					if (oldMode < nextScore || oldMode < 2) continue;
					if (i < gestureState) gestureState = i;
					nodeScores[idx] = nextScore;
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
							int hash = nodeWords[idx];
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
									int masked = CharNormalizer.dataBuffer.getInt(SymbolDecoder.pairTable + ((SymbolDecoder.payload[prev1] << 5 | charClass) << 2))
											& ~(SymbolDecoder.wordTable[charWeight] | SymbolDecoder.wordTable[prev1]);
									int featureBits;
									if (len < 8) {
										featureBits = CharNormalizer.intTableC[prev1] | (CharNormalizer.classFlags[prev1] & CharNormalizer.classFlags[charWeight]) | CharNormalizer.intTableC[charWeight];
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
		expectedCursorPos = selectionStart + out.length();
		committedEnd = expectedCursorPos;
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
		TextInputState.composingState = currentLevel;
		PickTouchedKey();
		// The stack keeps at least three candidates; only then is the head recycled.
		if (SymbolDecoder.nodeStack.size() > 3) {
			CharNormalizer.blockPool.release(c);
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
		rangeStarts[0] = 0;
		rangeEnds[0] = 0;
		this.bestLink[0] = 0;
		this.altKeyCodes[0] = 0;
		candidateOffsets[0] = 0;
		this.nodeScores[0] = 0;
		this.candidateModes[0] = 0;
		this.candidateTypes[0] = 0;
		cachedLeft[0] = 0;
		cachedRight[0] = 0;
		this.bestKind[0] = 0;
		this.nodeWords[0] = 0;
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
				if (CharNormalizer.selectMask(true, this.tokenCandidates, this.pendingCount)) {
					SymbolDecoder.hasDictionary = false;
					SymbolDecoder.finished = true;
				} else {
					CharNormalizer.selectMask(false, this.tokenCandidates, this.keyCodeCount);
					SymbolDecoder.finished = SymbolDecoder.lastN != -1;
				}
			} else {
				CharNormalizer.selectMask(false, this.tokenCandidates, this.keyCodeCount);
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
		if (this.candidateBuffer.pending != null && KeyboardSettings.autoCorrectionSound != 0) {
			if (c == ' ' || c == '＊' || TextUtil.isClosingPunct(c)) {
				this.clearModifiers();
				return;
			}
		}
		// Variant 0 plays at once, variant 1 posts to the handler, and variant 2 hands the code to
		// a thread waiting on holderState.
		switch (KeyboardSettings.vibrationAndSoundInvokeMethod) {
			case 0:
				// Tagging a char with 0x10000000 sends it to the default branch of playKeySound; a
				// tagged space matches 0x10000020.
				this.playKeySound(0x10000000 | c, (KeyboardSettings.vibrationMode & 1) != 0
						? KeyboardSettings.vibrationLength : 0);
				return;
			case 1: {
				Message msg = Message.obtain();
				msg.what = 250;
				msg.arg1 = 0x10000000 | c;
				msg.arg2 = (KeyboardSettings.vibrationMode & 1) != 0
						? KeyboardSettings.vibrationLength : 0;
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
				soundId = stdInputBuffer[KeyboardSettings.autoCorrectionSound];
				volume = KeyboardSettings.autoCorrectionSoundVolume;
				break;
			}

			case 0x10000020: {
				soundId = stdInputBuffer[KeyboardSettings.spaceTapSound];
				volume = KeyboardSettings.spaceTapSoundVolume;
				break;
			}

			case 0x1000FF0B: {
				soundId = stdInputBuffer[KeyboardSettings.backspaceTapSound];
				volume = KeyboardSettings.backspaceSoundVolume;
				break;
			}
			case 0x1000FF0A:
				soundId = stdInputBuffer[KeyboardSettings.returnTapSound];
				volume = KeyboardSettings.returnTapSoundVolume;
				break;
			case 0x20000000: {
				soundId = stdInputBuffer[KeyboardSettings.suggestionTapSound];
				volume = KeyboardSettings.suggestionTapSoundVolume;
				break;
			}
			case 0x40000000: {
				soundId = stdInputBuffer[KeyboardSettings.suggestionsButtonSound];
				volume = KeyboardSettings.suggestionsButtonSoundVolume;
				break;
			}
			default: {
				// Only codes whose top five bits are exactly 0x10000000 fall back to the general
				// key sound.
				if ((0xf8000000 & keyCode) == 0x10000000) {
					soundId = stdInputBuffer[KeyboardSettings.keyTapSound];
					volume = KeyboardSettings.keyTapSoundVolume;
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
			RuContextKeyboard.expectedCursorPos = this.selectionStart + text.length();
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
		int theme = getDialogTheme(KeyboardSettings.colorScheme == 1);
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
			lp.y = KeyboardMetrics.screenHeight - KeyboardMetrics.topInset - KeyboardMetrics.bandHeight - (composeMode ? KeyboardMetrics.modeOffset : 0) + 4;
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
				expectedCursorPos = selectionStart - spaces;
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
		int level = selectedCandidate;
		// Switches only when the requested level differs from the current one.
		if (currentLevel != level) {
			scheduleLongPress(level);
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
		ClipHistory.unpin();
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
		switch (KeyboardSettings.vibrationAndSoundInvokeMethod) {
			case 0:
				// Strength is passed only when bit 2 of vibrationMode is set, otherwise 0.
				playKeySound(536870912, (KeyboardSettings.vibrationMode & 2) != 0 ? KeyboardSettings.vibrationLength : none);
				break;
			case 1:
				{
					Message message = Message.obtain();
					message.what = 250;
					message.arg1 = 536870912;
					message.arg2 = (KeyboardSettings.vibrationMode & 2) != 0 ? KeyboardSettings.vibrationLength : none;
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
		switch (KeyboardSettings.vibrationAndSoundInvokeMethod) {
			case 0:
				playKeySound(1073741824, (KeyboardSettings.vibrationMode & 2) != 0 ? KeyboardSettings.vibrationLength : none);
				break;
			case 1:
				{
					Message message = Message.obtain();
					message.what = 250;
					message.arg1 = 1073741824;
					message.arg2 = (KeyboardSettings.vibrationMode & 2) != 0 ? KeyboardSettings.vibrationLength : none;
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
		switch (KeyboardSettings.vibrationAndSoundInvokeMethod) {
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
		// Repeat feedback runs only when bit 1 of vibrationMode is set, and its strength is capped
		// at 12.
		if ((KeyboardSettings.vibrationMode & 1) != 0) {
			switch (KeyboardSettings.vibrationAndSoundInvokeMethod) {
				case 0:
					playKeySound(134217728, Math.min(KeyboardSettings.vibrationLength, 12));
					break;
				case 1:
					{
						Message message = Message.obtain();
						message.what = 250;
						message.arg1 = 134217728;
						message.arg2 = Math.min(KeyboardSettings.vibrationLength, 12);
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
					// composeMode is set and the input view is taller than 32 px. The visible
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
		SymbolDecoder.treeState.reset();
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
		KeyboardSettings.keyStyle = 1;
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
		wallpaperPending = true;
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
		wallpaperPending = true;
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
		if (KeyboardSettings.layoutsEdited && KeyboardView.isReady()) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("CustomLayoutCyrillic", KeyboardSettings.customLayouts[0]);
			editor.putString("CustomLayoutLatin", KeyboardSettings.customLayouts[1]);
			editor.putString("CustomLayoutSymbolsMain", KeyboardSettings.customLayouts[3]);
			editor.putString("CustomLayoutSymbolsAdditional", KeyboardSettings.customLayouts[4]);
			String sym = KeyboardSettings.customLayouts[6];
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
		if (KeyboardSettings.emojiSupported && EmojiData.isDirty()) {
			if (KeyboardSettings.emojiSupported && EmojiData.isDirty()) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("AdditionalEmojis", KeyboardSettings.additionalEmojis.toString());
				editor.apply();
				EmojiData.persistTable(extScopeDataDir, preferences);
			}
		}
		if (KeyboardSettings.selectionMode >= 3) {
			KeyboardSettings.selectionMode = KeyboardSettings.pointerId;
		}
		TextInputState.reset(false);
		SymbolDecoder.treeState.reset();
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
		SymbolDecoder.treeState.reset();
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
				// Navigation and delete keys are rerouted only while composeMode is set and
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

    private boolean lastWasPortrait = true;
    private int pendingRows;
    private static boolean inOwnPackage;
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
                    if (repeatSteps != 0 && keyboardView != null) {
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
        scanStamp = 0;
        // The mask checks bit 0 and the sign bit together, so the index runs only when bit 0 is
        // set and the sign bit is clear. With the default inputFlags of -1, the masked value is
        // 0x80000001, which is not 1, so the index is skipped.
        if ((inputFlags & 0x80000001) == 1) {  dictionaryStore.indexLegacyWordData(keyboardListener); }
        KeyboardMetrics.updateMetrics(this);
        // wallpaperPending works here as a one-shot flag. It is cleared before the wallpaper is
        // applied, so the wallpaper is set once per time the flag is raised. The key cache version
        // is reset only when setWallpaper reports a change.
        if (wallpaperPending && keyboardLayout != null) {
            wallpaperPending = false;
            if (WallpaperBackground.setWallpaper(resources, keyboardLayout, KeyboardSettings.backgroundImagePath, KeyboardSettings.backgroundImageRendering, KeyboardMetrics.screenWidth, KeyboardMetrics.topInset)) {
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
        // inOwnPackage is true only when the editor belongs to this keyboard's own package.
        // inPreviewEditor further requires the preview editor field.
        inOwnPackage = editorInfo.packageName.equals("com.evbevel.rck");
        inPreviewEditor = inOwnPackage && (editorInfo.fieldId == R.id.keyboardPreviewEditor);
        autoSpace = false;
        // initialCapsMode must equal the sentences or words flag exactly, so a value carrying both
        // flags matches neither. Both auto-cap flags stay off whenever lastKeyCode is non-zero.
        autoCapEnabled = (KeyboardSettings.autoFirstCapitalContext == 0) && ((editorInfo.initialCapsMode == InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                || (editorInfo.initialCapsMode == InputType.TYPE_TEXT_FLAG_CAP_WORDS));
        shiftLocked = (KeyboardSettings.autoFirstCapitalContext == 0) && ((editorInfo.initialCapsMode == InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                && ((editorInfo.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION)) == InputType.TYPE_TEXT_VARIATION_PERSON_NAME));
        capitalizeNext = 0;
        expectedCursorPos = -1;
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
        doubleSpaceEnabled = !KeyboardSettings.doubleSpaceReplacementText.isEmpty();
        isKeyboardLocked = doubleSpaceEnabled && TextUtil.isSentenceEnd(KeyboardSettings.doubleSpaceReplacementText.charAt(0)) &&
                TextUtil.isSentenceEnd(KeyboardSettings.doubleSpaceReplacementText.charAt(KeyboardSettings.doubleSpaceReplacementText.length() - 1));
        autoCapPending = 0;
        handlerEnabled = true;
        // Only the low 16 bits of inputFlags matter here. With the default of -1, mode toggling
        // starts enabled.
        canToggleMode = (inputFlags & 0xFFFF) != 0;
        capsEnabled = false;
        lastCommitTime = 0;
        keyCount = 0;
        isLongPressing = false;
        boolean accentMode = KeyboardSettings.layoutsEdited;
        KeyboardSettings.layoutsEdited = false;
        cursorPadFlags = KeyboardSettings.cursorPadSwitchFlags;
        isNumericMode = true;
        boolean isTerminal = false;
        boolean suggestionsOff = false;
        // Most branches choose defaultLayout, or touchCount when that index is negative.
        // Password, terminal and number fields override this with fixed modes.
        switch (editorInfo.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_NULL:
                KeyboardSettings.selectionMode = (KeyboardSettings.defaultLayout < 0) ? KeyboardSettings.touchCount : KeyboardSettings.defaultLayout;
                punctuationSpace = KeyboardSettings.smartSpace;
                isNumericMode = false;
                suggestionsOff = true;
                break;
            case InputType.TYPE_CLASS_TEXT:
                switch (editorInfo.inputType & InputType.TYPE_MASK_VARIATION) {
                    case InputType.TYPE_TEXT_VARIATION_URI:
                        KeyboardSettings.selectionMode = (KeyboardSettings.defaultLayout < 0) ? KeyboardSettings.touchCount : KeyboardSettings.defaultLayout;
                        punctuationSpace = KeyboardSettings.smartSpace;
                        if ((KeyboardSettings.autoFirstCapitalContext & 1) != 0) {
                            autoCapEnabled = true;
                        }
                        break;
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                    case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                        isLongPressing = true;
                        KeyboardSettings.selectionMode = emailLayoutFor((KeyboardSettings.defaultLayout < 0) ? KeyboardSettings.touchCount : KeyboardSettings.defaultLayout);
                        if ((KeyboardSettings.autoFirstCapitalContext & 1) != 0) {
                            autoCapEnabled = true;
                        }
                        break;
                    case InputType.TYPE_TEXT_VARIATION_PERSON_NAME:
                        KeyboardSettings.selectionMode = (KeyboardSettings.defaultLayout < 0) ? KeyboardSettings.touchCount : KeyboardSettings.defaultLayout;
                        autoSpace = KeyboardSettings.smartSpace;
                        punctuationSpace = KeyboardSettings.smartSpace;
                        if ((KeyboardSettings.autoFirstCapitalContext & 3) != 0) {
                            autoCapEnabled = true;
                            shiftLocked = true;
                        }
                        break;
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        // Passwords force mode 1 and disable toggling. If bit 4 of cursorPadFlags
                        // is set, the whole value is cleared, not just that bit.
                        KeyboardSettings.selectionMode = 1;
                        canToggleMode = false;
                        if ((cursorPadFlags & 4) != 0) {
                            cursorPadFlags = 0;
                        }
                        break;
                    case InputType.TYPE_TEXT_VARIATION_FILTER:
                        KeyboardSettings.selectionMode = (KeyboardSettings.defaultLayout < 0) ? KeyboardSettings.touchCount : KeyboardSettings.defaultLayout;
                        if (inOwnPackage) {
                            int composeIndex = getSelfLetterIndexById(editorInfo.fieldId);
                            if (composeIndex >= 0) {
                                KeyboardSettings.selectionMode = composeIndex;
                                KeyboardSettings.layoutsEdited = true;
                            }
                        }
                        this.autoSpace = this.punctuationSpace = KeyboardSettings.smartSpace;
                        if (!inOwnPackage && (KeyboardSettings.autoFirstCapitalContext & 3) != 0) {
                            autoCapEnabled = true;
                        }
                        canToggleMode = this.canToggleMode && !inOwnPackage;
                        break;
                    default:
                        KeyboardSettings.selectionMode = (KeyboardSettings.defaultLayout < 0) ? KeyboardSettings.touchCount : KeyboardSettings.defaultLayout;
                        autoSpace = punctuationSpace = KeyboardSettings.smartSpace;
                        if ((KeyboardSettings.autoFirstCapitalContext & 3) != 0) {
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
                KeyboardSettings.pointerId = (KeyboardSettings.defaultLayout < 0) ? KeyboardSettings.touchCount : KeyboardSettings.defaultLayout;
                canToggleMode = false;
                handlerEnabled = false;
                if ((cursorPadFlags & 4) != 0) {
                    cursorPadFlags = 0;
                }
                break;
            default:
                if (!TextUtil.startsWithExact(editorInfo.packageName, "com.termux") && !TextUtil.startsWithExact(editorInfo.packageName, "jackpal.androidterm")) {
                    KeyboardSettings.selectionMode = (KeyboardSettings.defaultLayout < 0) ? KeyboardSettings.touchCount : KeyboardSettings.defaultLayout;
                    punctuationSpace = KeyboardSettings.smartSpace;
                    if ((KeyboardSettings.autoFirstCapitalContext & 3) != 0) {
                        autoCapEnabled = true;
                    }
                } else {
                    KeyboardSettings.selectionMode = 1;
                    autoCapEnabled = false;
                    punctuationSpace = KeyboardSettings.smartSpace;
                    isTerminal = true;
                    suggestionsOff = true;
                }
                break;
        }
        if (accentMode != KeyboardSettings.layoutsEdited) {
            KeyboardView.recycleBitmap();
            resetCounter();
        } else if (KeyboardSettings.layoutsEdited) {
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
            if (!isTerminal && (KeyboardSettings.autoFirstCapitalContext & 4) != 0) autoCapEnabled = true;
        } else {
            // On a single-line field, bit 2 of cursorPadFlags clears the whole value. Otherwise
            // numeric mode is switched off.
            if ((cursorPadFlags & 2) != 0) {
                cursorPadFlags = 0;
            } else isNumericMode = false;

            if ((KeyboardSettings.autoFirstCapitalContext & 4) != 0) autoCapEnabled = shiftLocked = false;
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
                        autoSpace = false; punctuationSpace = KeyboardSettings.smartSpace;
                        if ((KeyboardSettings.autoFirstCapitalContext & 2) != 0) autoCapEnabled = false;
                        break;
                    case EditorInfo.IME_ACTION_SEARCH :
                        if ((KeyboardSettings.autoFirstCapitalContext & 2) != 0) autoCapEnabled = false;
                        break;
                    case EditorInfo.IME_ACTION_SEND : break;
                    case EditorInfo.IME_ACTION_NEXT: autoSpace = false; punctuationSpace = (multiLine && KeyboardSettings.smartSpace);
                    break;
                    case EditorInfo.IME_ACTION_DONE: autoSpace = (multiLine && KeyboardSettings.smartSpace); punctuationSpace = KeyboardSettings.smartSpace;
                    break;
                    case EditorInfo.IME_ACTION_PREVIOUS : autoSpace = false; punctuationSpace = (multiLine && KeyboardSettings.smartSpace);
                    break;
                    default: this.actionLabel = "";
                }
            }
        }
        // Candidates show only when toggling is allowed, suggestions are on, and there is at least
        // one candidate row. Either autoCommit must be set or more than 500 ms must have passed
        // since lastInputTime. punctuationSpace is overwritten here, so the values set in the
        // switch above do not last.
        composeMode = canToggleMode && licensedFeatureEnabled && !suggestionsOff && KeyboardMetrics.layoutMode > 0 && (autoCommit || SystemClock.uptimeMillis() > lastInputTime + 500); punctuationSpace = composeMode;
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
        // keyboardLayout is null.
        if (wallpaperPending) {
            wallpaperPending = false;
            if (WallpaperBackground.setWallpaper(resources, keyboardLayout, KeyboardSettings.backgroundImagePath, KeyboardSettings.backgroundImageRendering, KeyboardMetrics.screenWidth, KeyboardMetrics.topInset)) {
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
        boolean packageChanged = info.packageName.length() != lastFieldPackage.length()
                && !info.packageName.equals(lastFieldPackage);
        if (packageChanged) {
            lastFieldPackage.setLength(0);
            lastFieldPackage.append(info.packageName);
        }
        if (!packageChanged && KeyboardMetrics.portrait == lastWasPortrait
                && now <= inputFinishedTime + 200
                && info.fieldId == lastFieldId
                && info.actionId == lastActionId
                && info.imeOptions == lastImeOptions) {
            KeyboardSettings.selectionMode = previousPrimaryMode;
            KeyboardSettings.pointerId = previousSecondaryMode;
        } else {
            // The identity of this field is recorded so the next start can be compared against it.
            lastWasPortrait = KeyboardMetrics.portrait;
            lastFieldId = info.fieldId;
            lastActionId = info.actionId;
            lastImeOptions = info.imeOptions;
            keyboardView.updateContext(false, false);
            keyboardView.setCursorPadMode(false);
            keyboardView.resetState();
            if (info.inputType == 0) {
                keyboardView.setNextCapitals(0);
            }
            // Message 160 is sent only for a non-empty selection in numeric mode with bit
            // 0x1000000 of cursorPadFlags set, while the plain keyboard panel is showing.
            if (selectionStart != selectionEnd && isNumericMode
                    && selectionStart >= 0
                    && (cursorPadFlags & 0x1000000) != 0
                    && keyboardView.getPanel() == KeyboardView.KeyboardMode.Keyboard) {
                Message msg = Message.obtain();
                msg.what = 160;
                handler.sendMessage(msg);
            }
            // A text mode without labels is reset to the default layout index in all four mode
            // fields. A mode of 3 or more keeps its primary value and resets only the secondary
            // one.
            if (previousPrimaryMode < 3) {
                if (!KeyboardSettings.layoutsEdited) {
                    previousSecondaryMode = KeyboardSettings.pointerId = previousPrimaryMode = KeyboardSettings.selectionMode = (KeyboardSettings.defaultLayout < 0) ? KeyboardSettings.touchCount : KeyboardSettings.defaultLayout;
                } else {
                    KeyboardSettings.selectionMode = previousPrimaryMode;
                }
            } else {
                KeyboardSettings.selectionMode = previousPrimaryMode;
                previousSecondaryMode = KeyboardSettings.pointerId = (KeyboardSettings.defaultLayout < 0) ? KeyboardSettings.touchCount : KeyboardSettings.defaultLayout;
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
        SymbolDecoder.dictReader.candidateBudget = KeyboardMetrics.maxPopupItems;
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
        if (KeyboardSettings.colorScheme == 1) {
            primaryTable = KeyboardSettings.lightPalette;
            secondaryTable = KeyboardSettings.darkPaletteAlt;
            defaultTableValue = KeyboardSettings.shadowColor;
        } else {
            primaryTable = KeyboardSettings.darkPalette;
            secondaryTable = KeyboardSettings.greyPalette;
            defaultTableValue = KeyboardSettings.accentColor;
        }
        // Any non-zero override switches to the shared custom arrays. Each zero override keeps the
        // slot from the base scheme. For example, if only capsState is set, customColors becomes
        // {base[0], capsState, base[2]}. The arrays are static and are rewritten on every show.
        if ((KeyboardSettings.clipboardBrowserBackgroundColor1 | KeyboardSettings.clipboardBrowserBackgroundColor2 | KeyboardSettings.clipboardBrowserBackgroundColor3 | KeyboardSettings.clipboardBrowserTextColor | KeyboardSettings.clipboardBrowserDividerColor) != 0) {
            int[] previousScheme = primaryTable;
            primaryTable = rowCounts;
            secondaryTable = rowOffsets;
            rowCounts[0] = (KeyboardSettings.clipboardBrowserBackgroundColor1 == 0) ? previousScheme[0] : (KeyboardSettings.clipboardBrowserBackgroundColor1);
            rowCounts[1] = (KeyboardSettings.clipboardBrowserBackgroundColor2 == 0) ? previousScheme[1] : (KeyboardSettings.clipboardBrowserBackgroundColor2);
            rowCounts[2] = (KeyboardSettings.clipboardBrowserBackgroundColor3 == 0) ? previousScheme[2] : (KeyboardSettings.clipboardBrowserBackgroundColor3);
            // One text color fills all text slots; without clipboardBrowserTextColor it falls back
            // to one of two constants chosen by layout id.
            int accentTextColor = (KeyboardSettings.clipboardBrowserTextColor == 0) ? ((KeyboardSettings.colorScheme == 1) ? -14342875 : -5723992) : (KeyboardSettings.clipboardBrowserTextColor);
            rowOffsets[0] = accentTextColor;
            rowOffsets[1] = accentTextColor;
            rowOffsets[2] = accentTextColor;
            if (KeyboardSettings.clipboardBrowserDividerColor != 0) {
                defaultTableValue = KeyboardSettings.clipboardBrowserDividerColor;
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
        // set. Its color: navigationBarColor, else keyboardBottomPaddingColor, else defaultBarColor.
        if (Build.VERSION.SDK_INT >= 21 && KeyboardMetrics.portrait && getOptionFlag()) {
            Window window = getWindow().getWindow();
            if (window != null) {
                int barColor = KeyboardSettings.navigationBarColor != 0 ? KeyboardSettings.navigationBarColor : (KeyboardSettings.keyboardBottomPaddingColor != 0 ? KeyboardSettings.keyboardBottomPaddingColor : defaultBarColor);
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
                // Bit 1 of vibrationMode enables vibration for modifier and enter keys. Bit 0
                // enables it for characters and vibrateOnly.
                if(vibrator != null && (KeyboardSettings.vibrationMode & 2) != 0){
                    vibrator.vibrate(KeyboardSettings.vibrationLength);
                }
                if(KeyboardSettings.suggestionTapSound != 0){
                    soundPool.play(stdInputBuffer[KeyboardSettings.suggestionTapSound],
                        KeyboardSettings.suggestionTapSoundVolume,KeyboardSettings.suggestionTapSoundVolume,64,0,1.0f);
                }
                lastPlay = t;
            }
        }
        public void playCharSound(char c){
            long t = SystemClock.uptimeMillis();
            if(t - lastPlay > KeyboardSettings.shadowSpread){
                if(vibrator != null && (KeyboardSettings.vibrationMode & 1) != 0){
                    vibrator.vibrate(KeyboardSettings.vibrationLength);
                }
                int soundId;
                float scale;
                switch(c){
                    default:
                        soundId = stdInputBuffer[KeyboardSettings.keyTapSound];
                        scale = KeyboardSettings.keyTapSoundVolume;
                        break;
                    case 0xff0a:
                        soundId = stdInputBuffer[KeyboardSettings.returnTapSound];
                        scale = KeyboardSettings.returnTapSoundVolume;
                        break;
                    case 0xff0b:
                        soundId = stdInputBuffer[KeyboardSettings.backspaceTapSound];
                        scale = KeyboardSettings.backspaceSoundVolume;
                        break;
                    case ' ':
                        soundId = stdInputBuffer[KeyboardSettings.spaceTapSound];
                        scale = KeyboardSettings.spaceTapSoundVolume;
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
                if(vibrator != null && (KeyboardSettings.vibrationMode & 2) != 0){
                    vibrator.vibrate(KeyboardSettings.vibrationLength);
                }
                if(KeyboardSettings.suggestionsButtonSound != 0){
                    soundPool.play(stdInputBuffer[KeyboardSettings.suggestionsButtonSound],
                        KeyboardSettings.suggestionsButtonSoundVolume,KeyboardSettings.suggestionsButtonSoundVolume,64,0,1.0f);
                }
                lastPlay = t;
            }
        }
        public void playDeleteSound(){
            if(KeyboardSettings.autoCorrectionSound != 0){
                soundPool.play(stdInputBuffer[KeyboardSettings.autoCorrectionSound],
                    KeyboardSettings.autoCorrectionSoundVolume,KeyboardSettings.autoCorrectionSoundVolume,64,0,1.0f);
            }
        }
        public void vibrateOnly(){
            if(vibrator != null && (KeyboardSettings.vibrationMode & 1) != 0){
                // This vibration lasts no longer than 12 ms.
                vibrator.vibrate(Math.min(KeyboardSettings.vibrationLength,12));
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
            normalBackground = KeyboardSettings.colorScheme == 1 ?
                android.R.color.background_light : android.R.color.background_dark;
            selectedBackground = KeyboardSettings.colorScheme == 1 ? -738737 : -12815480;
            textColor = KeyboardSettings.colorScheme == 1 ? -14145496 : -1250068;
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
                    if(keyboard.repeatStamp == msg.arg1 &&
                        keyboard.selectionStart > 0){

                        keyboard.sendCtrlModifier();
                        InputConnection inputConnection = keyboard.getCurrentInputConnection();
                        if(inputConnection != null){
                            keyboard.deleteWordBeforeCursor(inputConnection, false);
                        }
                        Message next = Message.obtain();
                        next.what = 140;
                        next.arg1 = msg.arg1;
                        ++keyboard.repeatSteps;
                        this.sendMessageDelayed(next, KeyboardSettings.wholeWordBackspaceRetriggerDelay);
                    }
                    break;
                case 170:
                    keyboard.commitChar((char)msg.arg1);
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
                    // repeatSteps must be nonzero to continue. repeatStamp must still equal arg1,
                    // otherwise this repeat belongs to a released key and stops.
                    if(keyboard.repeatSteps != 0 && keyboard.repeatStamp== msg.arg1){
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
                                    // cursorRepeatDelay by cursorRepeatDelayStep, down to a
                                    // floor of cursorRepeatMinDelay. With 400, 50 and 100, the
                                    // delays run 400, 350, 300, 250, 200, 150, 100, 100 ms.
                                    delay = (int)KeyboardSettings.cursorRepeatDelay;
                                    KeyboardSettings.cursorRepeatDelay = Math.max(
                                    KeyboardSettings.cursorRepeatDelay - KeyboardSettings.cursorRepeatDelayStep,
                                    KeyboardSettings.cursorRepeatMinDelay);
                                    
                                    break;
                                case KeyEvent.KEYCODE_DEL:
                                    delay = KeyboardSettings.deleteRepeatDelay;
                                    // For the first deleteSingleSteps steps, single key events are
                                    // sent. After that, characters are removed in batches through
                                    // deleteSurroundingText.
                                    if(keyboard.repeatSteps <= KeyboardSettings.deleteSingleSteps){
                                        keyboard.updateTrimState();
                                        keyboard.sendKeyCode(inputConnection, msg.arg2);
                                        break;
                                    }
                                    
                                    // the longer the key is held, the more characters go per step
                                    int length  = keyboard.repeatSteps > KeyboardSettings.deleteThreeAfter ? 
                                        (keyboard.repeatSteps > KeyboardSettings.deleteFiveAfter ? 5 : 3):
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
                                    delay = KeyboardSettings.deleteRepeatDelay;
                                    if(keyboard.repeatSteps <= KeyboardSettings.deleteSingleSteps){
                                        keyboard.updateTrimState();
                                        keyboard.sendKeyCode(inputConnection, msg.arg2);
                                        
                                        break;
                                    }
                                    
                                    length  = keyboard.repeatSteps > KeyboardSettings.deleteThreeAfter ? 
                                        (keyboard.repeatSteps > KeyboardSettings.deleteFiveAfter ? 5 : 3):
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
                            ++keyboard.repeatSteps;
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
        // The token table is needed only when suggestionsOrder is nonzero.
        if(KeyboardSettings.suggestionsOrder != 0 && !TokenTable.isLoaded()){
            TokenTable.load(dataDir, preferences);
        }
        ClipHistory.load(dataDir, preferences);
        if(KeyboardSettings.emojiSupported){
            // The buffer is cleared first so text from an earlier call does not remain ahead of
            // the stored AdditionalEmojis. If that key is missing, the buffer ends up empty.
            KeyboardSettings.additionalEmojis.setLength(0);
            KeyboardSettings.additionalEmojis.append(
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
            expectedCursorPos = -1;
        }
        // While candidates are shown, only the selection fields are updated.
        if(candidatesShown) {
            return;
        }
        // An update that lands exactly on expectedCursorPos with an empty selection is taken as the
        // echo of the edit that set that marker. The marker is consumed, and composing is not
        // reset. Priority keys are refreshed only when the cursor differs from committedEnd.
        if(expectedCursorPos == newSelStart && newSelStart == newSelEnd) {
            expectedCursorPos = -1;

            if(committedEnd != selectionStart){
                updatePriorityKeys();
            }
            committedEnd = -1;
            return;
        }
        // Any other update invalidates the marker, so it matches at most the next update.
        expectedCursorPos = -1;

        // the same selection reported again within 100 ms is ignored
        if(newSelStart == oldSelStart && newSelEnd == oldSelEnd
            && lastLongTapTime - oldLongTapTime < 100L) {
            return;
        }
        capitalizeNext = 0;
        capsEnabled = false;

        if(newSelStart != newSelEnd) { //selection
            // Suggestions and priority keys are cleared only when a selection starts, not while it
            // grows. Bit 0x1000000 of cursorPadFlags also asks for the cursor pad, unless that
            // pad is already up.
            if(oldSelStart == oldSelEnd) {
                if(candidateView != null) {
                    candidateView.beginSuggestions(0,0,0,0,false,0, true);
                }
                if(keyboardView != null && keyboardView.hasSwipeHints()) {
                    keyboardView.setPriorityKeysForCharOrds(0);
                }
                if((cursorPadFlags & 0x1000000) != 0 && keyboardView != null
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
            if (capsMode != 1 && capsMode != 2 || TextInputState.composing.length() != 0) {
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
                    if (!KeyboardSettings.otherImeName.isEmpty()) {
                        Iterator<InputMethodInfo> iterator = enabledInputMethodList.iterator();
                        InputMethodInfo info;
                        do {
                            if (!iterator.hasNext()) {
                                break byLabel;
                            }
                            info = iterator.next();
                        } while (!info.loadLabel(packageManager).toString().equals(KeyboardSettings.otherImeName));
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
                    keys = CommandEncoder.matchBackward(TextInputState.composing, 0,
                            TextInputState.composing.length());
                } else {
                    int length = recentText.length();
                    // An empty recentText leaves the keys at 0. Otherwise only the last word, from
                    // its start up to the end of the text, is scanned.
                    if (length > 0) {
                        keys = CommandEncoder.matchBackward(recentText, TextUtil.findWordStart(recentText, length - 1),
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
                resources.getString(ExpansionFiles.names.isEmpty() ? com.evbevel.rck.R.string.Layout
                        : com.evbevel.rck.R.string.Profiles)};
        int theme = getDialogTheme(KeyboardSettings.colorScheme == 1);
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
                        RuContextKeyboard.this.showVariantSelector();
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
        if (clipListView != null && clipboardManager != null && keyboardView.getPanel() != KeyboardView.KeyboardMode.CursorPad) {
            // A collapsed selection makes the cursor keys move the caret; a real selection makes
            // them extend it.
            if (selectionStart == selectionEnd) {
                caretMode = CursorMode.MoveCaret;
            } else {
                caretMode = CursorMode.MoveSelection;
            }
            lastCursorChar = '\0';
            int rowsHeight = KeyboardMetrics.topInset;
            int height = KeyboardMetrics.bandHeight + rowsHeight;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) keyboardView.getLayoutParams();
            // Both views use zero width and share the row by weight out of 100. A keyboard weight
            // of 60 leaves 40 for the list.
            layoutParams.width = 0;
            layoutParams.height = height;
            layoutParams.weight = KeyboardMetrics.bottomMargin;
            keyboardView.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams listLayoutParams = (LinearLayout.LayoutParams) clipListView.getLayoutParams();
            listLayoutParams.width = 0;
            // The list is taller than the keyboard by the bottom bar height.
            listLayoutParams.height = KeyboardMetrics.topInset + KeyboardMetrics.bandHeight
                    + KeyboardMetrics.sidePadding;
            listLayoutParams.weight = 100 - KeyboardMetrics.bottomMargin;
            clipListView.setLayoutParams(listLayoutParams);
            ClipHistory.trim();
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
     * maxClipLength goes in as a string, and longer text is pinned.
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
                            ClipHistory.addClip(text.toString());
                            return;
                        }
                        ClipHistory.setPinned(text);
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
        TextInputState.composing.setLength(0);
        // The toggle needs compose mode to be allowed and a prediction level of at least 1.
        if (licensedModeEnabled && KeyboardMetrics.layoutMode >= 1) {
            composeMode = !composeMode;
            if (!composeMode) {
                // Leaving compose mode empties the suggestion strip. The flag passed in is true
                // when the cursor is at offset 0.
                candidateView.beginSuggestions(0, 0, 0, 0, selectionStart == 0, 0, false);
            }
            // Autocommit follows compose mode, and the input time is stamped before the view
            // refreshes.
            autoCommit = composeMode;
            lastInputTime = SystemClock.uptimeMillis();
            resetComposing(true, true, false);
            applyComposeMode(true);
        }
    }

    // Compares the letter classes of the current word with its dictionary form and rewrites the word
    // or adds it to the dictionary when they differ
    private void matchWordToDictionary() {
        // Only runs with a non-empty current word and a non-zero correction mode. Mode 1 always
        // corrects. In other modes a dictionary word whose letter classes differ from the typed
        // ones is corrected, and an unknown word is added to the dictionary instead.
        if (TextInputState.composing.length() != 0 && KeyboardSettings.addToDictionary != 0) {
            int correct;
            if (KeyboardSettings.addToDictionary == 1) {
                correct = 1;
            } else {
                correct = 0;
            }
            wordBuilder.setLength(0);
            wordBuilder.append(TextInputState.composing);
            wordBuilder.append(TextInputState.replacementBuffer);
            // The lookup uses the current word plus its tail. A result of 0 means not found, so
            // the correction choice stays as the mode set it.
            int wordId = CommandEncoder.searchMatch(wordBuilder, false);
            if (wordId != 0) {
                int sameClasses;
                compare: {
                    // Ids up to bufferLimit are rebuilt from their letter codes; larger ids are
                    // looked up as a stored string. Either way, the letters are compared by class
                    // one position at a time over the dictionary form's length.
                    if (wordId <= CommandEncoder.bufferLimit) {
                        wordCodes.size = CommandEncoder.decodeWord(wordId, wordCodes.values);
                        CommandEncoder.applyRule(wordCodes);
                        int count = wordCodes.size;
                        if (count != wordBuilder.length()) {
                            sameClasses = 0;
                            break compare;
                        }
                        for (int index = 0; index < count; index++) {
                            char charAt = wordBuilder.charAt(index);
                            // The 0xff mask keeps the code in 0..255 before it is used as a table
                            // index.
                            short code = (short) (CommandEncoder.charToIndex[charAt] & 0xff);
                            if (CommandEncoder.charIndexMap[wordCodes.values[index]] != CommandEncoder.charIndexMap[code]) {
                                sameClasses = 0;
                                break compare;
                            }
                        }
                    } else {
                        String word = WordDictionary.getWord(wordId);
                        int length = word.length();
                        if (length != wordBuilder.length()) {
                            sameClasses = 0;
                            break compare;
                        }
                        for (int index = 0; index < length; index++) {
                            if (CommandEncoder.toLowerCase(wordBuilder.charAt(index))
                                    != CommandEncoder.toLowerCase(word.charAt(index))) {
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
                        showDuplicateWarning(TextInputState.composing);
                    }
                    return;
                }
                // A class mismatch forces a correction whatever the mode.
                correct = 1;
            }
            wordCodes.clear();
            wordBuilder.setLength(0);
            int length = TextInputState.composing.length();
            for (int index = 0; index < length; index++) {
                char charAt = TextInputState.composing.charAt(index);
                short code = (short) (CommandEncoder.charToIndex[charAt] & 0xff);
                // Any character without a code ends the whole method, so neither a correction nor
                // a dictionary entry is made.
                if (code == 0) {
                    return;
                }
                wordBuilder.append(charAt);
                wordCodes.add(TextUtil.tertiaryKeys[code]);
            }
            // Tail letters are appended after the word so that the codes and the text stay the
            // same length.
            if (TextInputState.prefixLength > 0) {
                int tailLength = TextInputState.prefixLength;
                for (int index = 0; index < tailLength; index++) {
                    char charAt = TextInputState.replacementBuffer.charAt(index);
                    short code = (short) (CommandEncoder.charToIndex[charAt] & 0xff);
                    if (code == 0) {
                        return;
                    }
                    wordBuilder.append(charAt);
                    wordCodes.add(TextUtil.tertiaryKeys[code]);
                }
            }
            if (correct != 0) {
                showAddToDictionary(wordCodes.values, wordBuilder, true);
                return;
            }
            // Reached only when no correction was chosen, so an unknown word in modes other than 1
            // is stored, and the view is refreshed to show it.
            WordDictionary.addWord(wordCodes.values, wordBuilder, true);
            resetComposing(true, true, false);
        }
    }

    /**
     * Only the first selected character changes case. An uppercase first letter is lowered;
     * otherwise a lowercase one is raised. A character without case matches the first test and is
     * written back unchanged.
     */
    private void toggleFirstLetterCase() {
        InputConnection connection = getCurrentInputConnection();
        CharSequence selectedText = connection.getSelectedText( 0 );

        if ( selectedText != null && selectedText.length() != 0 ) {
            char first = selectedText.charAt( 0 );
            char lower = CommandEncoder.toLowerCase( first );
            char upper = CommandEncoder.toUpperCase( first );

            if ( upper == first ) {
                connection.beginBatchEdit();
                // The composing region is set to the selection bounds so that commitText replaces
                // exactly the selected text. The length does not change, so the same bounds select
                // it again. The batch makes the editor see a single change.
                connection.setComposingRegion( selectionStart, selectionEnd );
                connection.commitText( String.format( "%c%s", Character.valueOf( lower ),
                        selectedText.subSequence( 1, selectedText.length() )), 1 );
                connection.setSelection( selectionStart, selectionEnd );
                connection.endBatchEdit();

            } else if ( lower == first ) {
                connection.beginBatchEdit();
                connection.setComposingRegion( selectionStart, selectionEnd );
                connection.commitText( String.format( "%c%s", Character.valueOf( upper ),
                        selectedText.subSequence( 1, selectedText.length() )), 1 );
                connection.setSelection( selectionStart, selectionEnd );
                connection.endBatchEdit();
            }
        }
    }

    /**
     * The whole selection is uppercased if any character it checks changes under uppercasing;
     * otherwise it is lowercased. The conversion itself uses the keyboard's locale.
     */
    private void toggleSelectionCase() {
        boolean toUpper = false;
        InputConnection connection = getCurrentInputConnection();
        CharSequence selectedText = connection.getSelectedText( 0 );
        int length = selectedText != null ? selectedText.length() : 0;

        if ( selectedText != null && length != 0 ) {
            // the case of the first characters decides the direction
            int checked = Math.min( length, 16 );

            for ( int i = 0; i < checked; i++ ) {
                char ch = selectedText.charAt( i );

                if ( CommandEncoder.toUpperCase( ch ) != ch ) {
                    toUpper = true;
                    break;
                }
            }

            String text = selectedText.toString();
            String converted = toUpper ? text.toUpperCase( locale ) : text.toLowerCase( locale );

            connection.beginBatchEdit();
            connection.setComposingRegion( selectionStart, selectionEnd );
            connection.commitText( converted, 1 );
            connection.setSelection( selectionStart, selectionEnd );
            connection.endBatchEdit();
        }
    }

    // cycles the punctuation mark before the cursor: . , ? !
    private void cyclePunctuation() {
        // This runs only with a bare cursor; a selection is left alone.
        if ( selectionStart == selectionEnd ) {
            InputConnection connection = getCurrentInputConnection();
            int spaces;
            char punct;

            // Before a word is committed, the mark and trailing spaces are read from recentText,
            // which is filled from up to 24 characters before the cursor when it is empty. After a
            // commit, TextInputState supplies both.
            if ( !wordCommitted ) {
                int length = recentText.length();

                if ( length == 0 ) {
                    CharSequence before = connection.getTextBeforeCursor( 24, 0 );

                    if ( before == null || before.length() == 0 ) {
                        return;
                    }

                    recentText.append( before );
                    length = recentText.length();
                }

                int end = length;

                // This walks back over trailing spaces. end stops one past the last non-space, or
                // stays 0 when the text is empty or all spaces.
                while ( end != 0 ) {
                    end--;

                    if ( recentText.charAt( end ) != ' ' ) {
                        end++;
                        break;
                    }
                }

                if ( end == 0 ) {
                    return;
                }

                // Example: "ok.  " gives length 5, end 3, spaces 2, and punct '.'.
                spaces = length - end;
                end--;
                punct = recentText.charAt( end );

            } else {
                punct = TextInputState.lastChar;
                spaces = TextInputState.pendingCount;
            }

            // More than 8 trailing spaces leaves the text unchanged.
            if ( spaces <= 8 ) {
                int cursor = selectionStart;
                char replacement;

                switch ( punct ) {
                    case '!':
                        replacement = '.'; break;
                    case ',':
                        replacement = '?'; break;
                    case '.':
                        replacement = ','; break;
                    case '?':
                        replacement = '!'; break;
                    default:
                        return;
                }

                // The mark sits spaces+1 characters before the cursor. Example: cursor 10 and
                // spaces 2 give start 7. The range 7..10 is replaced by the new mark and two
                // spaces, and expectedCursorPos becomes 10, so the cursor does not move.
                int start = selectionStart - spaces - 1;

                commitBuffer.setLength( spaces + 1 );
                commitBuffer.setCharAt( 0, replacement );

                for ( int i = 1; i <= spaces; i++ ) {
                    commitBuffer.setCharAt( i, ' ' );
                }

                expectedCursorPos = commitBuffer.length() + start;

                connection.beginBatchEdit();
                connection.setComposingRegion( start, cursor );
                connection.commitText( commitBuffer, 1 );
                connection.endBatchEdit();

                // When neither the old nor the new mark is a comma, the cached character is
                // patched in place. When a comma is added or removed, the whole input state is
                // rebuilt instead.
                if ( replacement != ',' && punct != ',' ) {
                    if ( wordCommitted ) {
                        TextInputState.lastChar = replacement;
                    } else {
                        // Because spaces was counted from the end of recentText, this index is the
                        // mark found above.
                        recentText.setCharAt( recentText.length() - spaces - 1, replacement );
                    }
                } else {
                    resetComposing( true, true, true );
                }
            }
        }
    }

    /**
     * This does nothing until a service instance exists.
     */
    private static void resizeKeyboardPanels() {
        if ( instance != null ) {
            int h = KeyboardMetrics.bandHeight + KeyboardMetrics.topInset;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) instance.keyboardView.getLayoutParams();
            // Width 0 lets the weights split the row. The keyboard takes bottomMargin parts of 100
            // and the candidate list the rest, so 70 gives 70:30.
            lp.width = 0;
            lp.height = h;
            lp.weight = KeyboardMetrics.bottomMargin;

            instance.keyboardView.setLayoutParams( lp );

            lp = (LinearLayout.LayoutParams) instance.clipListView.getLayoutParams();
            lp.width = 0;
            // The candidate list height follows the keyboard rect bottom, read after the
            // keyboard's params are set.
            lp.height = instance.keyboardView.getKeyboardRect().bottom;
            lp.weight = 100 - KeyboardMetrics.bottomMargin;

            instance.clipListView.setLayoutParams( lp );

            instance.clipListView.setVisibility( View.VISIBLE );

            ClipHistory.trim();

            instance.keyboardView.setCursorPadMode( true );
        }
    }

    private void cycleKeyboardMode() {
        // The mode cycles 0 → 1 → 2 → 0. Any other value is left as is, but the view is still
        // updated.
        switch ( KeyboardSettings.columnSpacing ) {
            case 0:
                KeyboardSettings.columnSpacing = 1; break;
            case 1:
                KeyboardSettings.columnSpacing = 2; break;
            case 2:
                KeyboardSettings.columnSpacing = 0; break;
        }

        if ( keyboardView != null ) {
            keyboardView.setSymbolSet( KeyboardSettings.columnSpacing, true );
        }
    }

    /**
     * The variant dialog works on the current orientation only: keyboardVariantPortrait and
     * the Portrait keys in portrait, keyboardVariantLandscape and the Landscape keys in landscape.
     */
    private void showVariantSelector() {
        int resId = getDialogTheme( KeyboardSettings.colorScheme == 1 );

        final AlertDialog.Builder builder = new AlertDialog.Builder( this, resId );

        View layout = LayoutInflater.from( this ).inflate( R.layout.selectkeyboardvariant, null );

        builder.setView( layout );

        final ListView variantList = (ListView) layout.findViewById( R.id.keyboardVariantsListView );
        final ToggleButton digitToggle = (ToggleButton) layout.findViewById( R.id.toggleButtonDigitKeys );
        final ToggleButton cursorToggle = (ToggleButton) layout.findViewById( R.id.toggleButtonCursorKeys );
        final TextView profilesButton = (TextView) layout.findViewById( R.id.textViewProfilesButton );

        final VariantAdapter variantAdapter = new VariantAdapter( this );
        final TokenListAdapter listAdapter = new TokenListAdapter( this );

        int orientId = KeyboardMetrics.portrait ? KeyboardSettings.keyboardVariantPortrait : KeyboardSettings.keyboardVariantLandscape;
        final int baseId = RuContextKeyboardPreferences.mapLayoutVariant( orientId, false );

        final KeyFlags savedState = new KeyFlags();

        int pos = variantAdapter.findPositionForValue( baseId );

        variantAdapter.setSelectedIndex( pos );

        variantList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                if ( variantList.getAdapter() == variantAdapter ) {
                    variantAdapter.setSelectedIndex( position );

                    if ( position >= 0 ) {
                        String str = variantAdapter.values[position];

                        try {
                            int anchor = Integer.parseInt( str );

                            // The setup rule is reapplied for each clicked variant, and variant 7
                            // always disables the cursor toggle. A value that does not parse
                            // leaves both toggles as they were.
                            digitToggle.setEnabled( RuContextKeyboardPreferences.mapLayoutVariant( anchor, true ) ==
                                    RuContextKeyboardPreferences.mapLayoutVariant( anchor, false ) ? false : true );

                            cursorToggle.setEnabled( anchor == 7 ? false : true );

                        } catch ( Exception err ) { }
                    }
                } else {
                    listAdapter.setSelectedIndex( position );
                }
            }
        });

        // The digit toggle is usable only when mapping with the flag on gives a different variant
        // than baseId. It starts checked when the stored value is not the flag-off form.
        if ( RuContextKeyboardPreferences.mapLayoutVariant( orientId, true ) != baseId ) {
            digitToggle.setChecked( orientId != baseId );
        } else {
            digitToggle.setEnabled( false );
        }

        cursorToggle.setChecked( KeyboardSettings.additionalCursorKeys );

        if ( ExpansionFiles.names.isEmpty() ) {
            // The flag is static, so the dialog reopens on whichever list was shown last. It is
            // forced off when there are no profiles.
            profileListShown = false;

            profilesButton.setVisibility( View.GONE );

        } else {
            digitToggle.setTextScaleX( 0.9f );
            cursorToggle.setTextScaleX( 0.9f );

            profilesButton.setTypeface( symbolTypeface );
            profilesButton.setTextColor( KeyboardSettings.colorScheme == 1 ? 0xFF2F2F2F : 0xFFE8E8E8 );

            profilesButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    if ( variantList.getAdapter() == variantAdapter ) {
                        profileListShown = true;

                        savedState.active  = digitToggle.isEnabled();
                        savedState.locked  = digitToggle.isChecked();
                        savedState.visible = cursorToggle.isEnabled();
                        savedState.altOn   = cursorToggle.isChecked();

                        digitToggle.setEnabled( false );
                        digitToggle.setChecked( false );

                        cursorToggle.setEnabled( false );
                        cursorToggle.setChecked( false );

                        variantList.setAdapter( listAdapter );

                        profilesButton.setTextColor( KeyboardSettings.colorScheme == 1 ? 0xFF000000 : 0xFFFFFFFF );

                    } else {
                        profileListShown = false;

                        digitToggle.setEnabled( savedState.active );
                        digitToggle.setChecked( savedState.locked );
                        cursorToggle.setEnabled( savedState.visible );
                        cursorToggle.setChecked( savedState.altOn );

                        profilesButton.setTextColor( KeyboardSettings.colorScheme == 1 ? 0xFF2F2F2F : 0xFFE8E8E8 );

                        variantList.setAdapter( variantAdapter );
                    }
                }
            });

            // When the dialog reopens on the profile list, the toggle states set above are saved
            // and the toggles disabled, as a click on the profiles button would do.
            if ( profileListShown ) {
                savedState.active  = digitToggle.isEnabled();
                savedState.locked  = digitToggle.isChecked();
                savedState.visible = cursorToggle.isEnabled();
                savedState.altOn   = cursorToggle.isChecked();

                digitToggle.setEnabled( false );
                digitToggle.setChecked( false );

                cursorToggle.setEnabled( false );
                cursorToggle.setChecked( false );

                profilesButton.setTextColor( KeyboardSettings.colorScheme == 1 ? 0xFF000000 : 0xFFFFFFFF );
            }
        }

        variantList.setAdapter( profileListShown ? listAdapter : variantAdapter );

        final RuContextKeyboard browserRef = this;

        builder.setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int event ) {
                activeDialog = null;
                popupState = PopupType.None;

                // OK applies whichever list is showing: a layout variant for the current
                // orientation, or a profile.
                if ( variantList.getAdapter() == variantAdapter ) {
                    int idx = variantAdapter.getSelectedIndex();

                    if ( idx >= 0 ) {
                        String str = variantAdapter.values[idx];
                        int oldVal = KeyboardMetrics.portrait ? KeyboardSettings.keyboardVariantPortrait : KeyboardSettings.keyboardVariantLandscape;

                        try {
                            int val = Integer.parseInt( str );

                            val = RuContextKeyboardPreferences.mapLayoutVariant( val, digitToggle.isChecked() );

                            if ( KeyboardMetrics.portrait ) {
                                KeyboardSettings.keyboardVariantPortrait = val;
                            } else {
                                KeyboardSettings.keyboardVariantLandscape = val;
                            }
                        } catch ( Exception err ) { }

                        boolean wasDouble = KeyboardSettings.additionalCursorKeys;
                        boolean wasRipple = RuContextKeyboardPreferences.mapLayoutVariant( oldVal, false ) != oldVal;

                        KeyboardSettings.additionalCursorKeys = cursorToggle.isChecked();

                        int newVal = KeyboardMetrics.portrait ? KeyboardSettings.keyboardVariantPortrait : KeyboardSettings.keyboardVariantLandscape;

                        boolean newDouble = digitToggle.isEnabled() && digitToggle.isChecked();

                        int oldCount = (wasDouble ? 1 : 0) + (wasRipple ? 1 : 0);
                        int newCount = (newDouble ? 1 : 0) + (KeyboardSettings.additionalCursorKeys ? 1 : 0);

                        // Example: a value other than 15 with 4 separators and neither old flag
                        // set gives 180. The same layout with the cursor toggle on gives 214, so a
                        // portrait size of 50 becomes about 59.4, capped at 65; the landscape cap
                        // is 50. For value 15, only the cursor flag adds 34.
                        int oldLen = 45 * KeyboardSettings.countLayoutSeparators( oldVal, 1 ) +
                                (oldVal == 15 ? 34 * (wasDouble ? 1 : 0) : 34 * oldCount - (wasRipple ? 45 : 0));

                        int newLen = 45 * KeyboardSettings.countLayoutSeparators( newVal, 1 ) +
                                (newVal == 15 ? 34 * (KeyboardSettings.additionalCursorKeys ? 1 : 0) : 34 * newCount - (newDouble ? 45 : 0));

                        // keep the key size when the number of rows changes
                        if ( oldLen != newLen ) {
                            if ( KeyboardMetrics.portrait ) {
                                KeyboardSettings.keyboardSizePortrait = Math.min( newLen * KeyboardSettings.keyboardSizePortrait / oldLen, 65.0f );
                            } else {
                                KeyboardSettings.keyboardSizeLandscape = Math.min( newLen * KeyboardSettings.keyboardSizeLandscape / oldLen, 50.0f );
                            }
                        }

                        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences( browserRef ).edit();

                        if ( KeyboardMetrics.portrait ) {
                            ed.putString( "KeyboardVariantPortrait", str );
                            ed.putBoolean( "DigitsRowPortrait", digitToggle.isChecked() );
                            // The size is stored as a string, rounded to the nearest integer.
                            ed.putString( "KeyboardSizePortrait", String.valueOf( (int) (KeyboardSettings.keyboardSizePortrait + 0.5f) ));

                        } else {
                            ed.putString( "KeyboardVariantLandscape", str );
                            ed.putBoolean( "DigitsRowLandscape", digitToggle.isChecked() );
                            ed.putString( "KeyboardSizeLandscape", String.valueOf( (int) (KeyboardSettings.keyboardSizeLandscape + 0.5f) ));
                        }

                        ed.putBoolean( "AdditionalCursorKeys", cursorToggle.isChecked() );
                        ed.apply();

                        KeyboardMetrics.updateMetrics( browserRef );

                        if ( keyboardView != null ) {
                            keyboardView.redrawKeys();
                        }
                    }

                } else {
                    int idx = listAdapter.getSelectedIndex();

                    if ( idx >= 0 ) {
                        String str = ExpansionFiles.names.get( idx );

                        // The window is hidden before the profile load. Message 280 with arg1 1 is
                        // posted 250 ms later whether or not the load succeeded.
                        hideWindow();

                        // Metrics, background, theme and views are refreshed only when the profile
                        // loaded.
                        if ( ExpansionFiles.load( browserRef, extScopeDataDir, preferences, resources, str )) {
                            KeyboardMetrics.updateMetrics( browserRef );

                            KeyboardSettings.refreshBackground( extScopeDataDir, resources, true );
                            KeyboardSettings.applyTheme();

                            if ( keyboardView != null ) {
                                applyLayoutMode( keyboardView.getPanel() );
                            }
                        }

                        Message msg = Message.obtain();
                        msg.what = 280;
                        msg.arg1 = 1;
                        handler.sendMessageDelayed( msg, 250L );
                    }
                }
            }
        });

        builder.setNegativeButton( R.string.Cancel, null );

        activeDialog = builder.create();

        // OK clears dialog and resets popupState to None.
        popupState = PopupType.KeyboardVariantSelector;

        activeDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow( DialogInterface dialog ) {
                if ( variantList.getAdapter() == variantAdapter ) {
                    variantList.setSelection( variantAdapter.getSelectedIndex() );
                }
            }
        });

        activeDialog.setCanceledOnTouchOutside( true );
        activeDialog.setOnDismissListener( this );

        Window win = activeDialog.getWindow();

        WindowManager.LayoutParams lp = win.getAttributes();

        // An input method service has no activity window, so the dialog borrows the keyboard
        // view's window token as an attached dialog. keyboardView must be non-null here. Clearing
        // FLAG_DIM_BEHIND keeps the app behind the dialog undimmed.
        lp.token = keyboardView.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

        win.setAttributes( lp );
        win.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        activeDialog.show();
    }

    private void deleteBeforeCursor() {
        boolean doShift = false;
        int prev = TextInputState.composing.length();

        if ( prev > 0 ) {
            int first, last;

            // The current candidate's bounds are reused only while the active entry's word length
            // equals the composing length. Otherwise idleCount gives the start, or a search when
            // it is 0, and the end is -1.
            if ( candidateBuffer.current != null && SymbolDecoder.treeState.rank == prev ) {
                first = candidateBuffer.current.start;
                last = candidateBuffer.current.position;

            } else {
                first = TextInputState.idleCount != 0 ? TextInputState.idleCount : CommandEncoder.searchMatch( TextInputState.composing, true );
                last = -1;
            }

            // The last composing character is read before setComposing, and it decides whether the
            // next letter is capitalized.
            char c = TextInputState.composing.charAt( prev - 1 );

            TextInputState.setComposing( TextInputState.composing, first, last, true, false, contextLimit );

            if ( TextUtil.isStrongChar( c ) || TextUtil.isClosingPunct( c )) {
                doShift = true;
            }

            updatePriorityKeys();

        } else {
            char c = TextInputState.lastChar;

            // With nothing composing, capitalization follows lastChar only when no spaces are
            // pending.
            if ( TextInputState.pendingCount == 0 ) {
                if ( TextUtil.isStrongChar( c ) || TextUtil.isClosingPunct( c )) {
                    doShift = true;
                }
            }
        }

        if ( doShift ) {
            capitalizeNext = 1;
        }
    }

    private void scanPendingKeys() {
        // a new stamp marks the slots filled in this pass; the stamps are cleared when it wraps around
        scanStamp++;

        // Zero is never used as a stamp because cleared slots hold zero. On wrap-around every slot
        // is reset, so a slot stamped 65536 passes ago cannot look current.
        if ( scanStamp == 0 ) {
            scanStamp++;

            Arrays.fill( classStamp, (short) 0 );
        }

        keyCodeCount = 0;

        int remain;
        // keyCodeCount was just zeroed, so this is 200 when the glyph width check gives 255 and 50
        // otherwise.
        int limit = remain = Math.min( 200 - keyCodeCount, CommandEncoder.getGlyphWidth( SymbolDecoder.blockSize ) == 255 ? 200 : 50 );

        // symbols read in this first run are flagged with the high bit
        for ( ; remain > 0 && SymbolDecoder.state != 0; remain-- ) {
            int symbol = SymbolDecoder.nextSymbol();

            if ( symbol == 0 ) {
                break;
            }

            int enc = CommandEncoder.lookupClass( symbol );

            // A class already hit in this pass keeps its first symbol in classFirstSymbol and
            // stores only the next one in classSecondSymbol. Zero there means no second symbol yet;
            // any later symbols for the class are dropped.
            if ( classStamp[enc] == scanStamp ) {
                if ( classSecondSymbol[enc] == 0 ) classSecondSymbol[enc] = symbol | 0x80000000;

            } else {
                // This is the first hit for this class in this pass. It takes the symbol and
                // clears a second symbol left over from an older pass.
                classFirstSymbol[enc] = symbol | 0x80000000;
                classSecondSymbol[enc] = 0;
                classStamp[enc] = scanStamp;
            }
        }

        // This counts the symbols taken in the first run. A zero symbol breaks out before remain
        // is decremented, so it is not counted. Example: limit 50 and remain 38 give 12.
        pendingCount = limit - remain;

        if ( KeyboardSettings.suggestionsOrder != 0 ) {
            int n = TokenTable.lookupTokens( SymbolDecoder.blockSize, (short) 0, tokenScratch );

            for ( int i = 0; i < n; i++ ) {
                int t = tokenScratch[i];

                // Tokens above CommandEncoder.bufferLimit are skipped. When suggestionsOrder is 0,
                // tokenCandidates gets nothing and keyCodeCount stays 0.
                if ( t <= CommandEncoder.bufferLimit ) {
                    tokenCandidates[keyCodeCount++] = t;
                }
            }
        }

        // At most two switches to the next candidate are allowed, and fewer when wordCount is
        // below 2.
        int attempts = Math.min( SymbolDecoder.wordCount, 2 );
        int budget = 120;

        while ( true ) {
            scan: {
                if ( remain > 0 ) {
                    int symbol = SymbolDecoder.nextSymbol();

                    // An exhausted stream spends one attempt to advance the candidate and then
                    // continues with a fresh run of up to 50 symbols. A zero right after the
                    // switch ends the scan.
                    if ( symbol == 0 ) {
                        if ( attempts == 0 ) {
                            break scan;
                        }

                        attempts--;

                        if ( !CommandEncoder.advanceCandidate()) {
                            break scan;
                        }

                        symbol = SymbolDecoder.nextSymbol();

                        if ( symbol == 0 ) {
                            break scan;
                        }

                        remain = Math.min( budget, 50 );
                    }

                    budget--;

                    int enc = CommandEncoder.lookupClass( symbol );

                    // Same first/second rule as the first run. These symbols lack the high bit, so
                    // symbols from the first run stay distinguishable.
                    if ( classStamp[enc] == scanStamp ) {
                        if ( classSecondSymbol[enc] == 0 ) {
                            classSecondSymbol[enc] = symbol;
                        }

                    } else {
                        classFirstSymbol[enc] = symbol;
                        classSecondSymbol[enc] = 0;
                        classStamp[enc] = scanStamp;
                    }

                    remain--;
                    budget--;
                    continue;
                }
            }

            // This is reached when remain runs out or the scan breaks. It returns once budget or
            // attempts are spent. Otherwise it moves to the next candidate and refills remain; a
            // failed switch also ends the method.
            if ( budget <= 0 || attempts == 0 ) {
                return;
            }

            attempts--;

            if ( !CommandEncoder.advanceCandidate()) {
                break;
            }

            remain = Math.min( budget, 50 );
        }
    }

	/**
	 * Ranks the trailing nodes of the ring and offers their words as candidates, trying later
	 * groups only while the maxSuggestions budget in headerLimit stays positive.
	 */
	private void PickTouchedKey() {
		int lengthLimit = SymbolDecoder.dictReader.levelLimit;
		int extendedLimit = SymbolDecoder.dictReader.bufStart;
		int headerLimit = SymbolDecoder.dictReader.candidateBudget;

		// the three best scored nodes that have a word
		int best1 = -1;
		int score1 = -1;
		int best2 = -1;
		int score2 = -1;
		int best3 = -1;
		int score3 = -1;
		// node with the lowest cost among nodes that have a word
		int cheapIdx = -1;
		int cheapScore = -1;
		// the three costliest nodes without a word
		int open1 = -1;
		int openCost1 = -1;
		int open2 = -1;
		int openCost2 = -1;
		int open3 = -1;
		int openCost3 = -1;

		short lastGroup = candidateGroups[inputPos - 1 & CHAIN_CAP];
		// With m_iSCNt in 20..236 only nodes of the last group qualify; otherwise nodes of the
		// group before it count too.
		int nSqObj = m_iSCNt >= 20 && m_iSCNt <= 236 ? (int) lastGroup
				: lastGroup - 1;
		int inputPos = this.inputPos - 1;
		int irsMax = Math.max(0, this.inputPos - 512);

		// Scans from newest to oldest. irsMax stops the scan at the oldest slot not yet
		// overwritten. With this.inputPos 700 the scan covers 699 down to 188, and slot
		// 699 & 0x1ff is 187.
		for (; inputPos >= irsMax; inputPos--) {
			int iDmnTst = inputPos & CHAIN_CAP;
			// The scan stops at the first node with a different nodeScores entry, so only the
			// trailing run of nodes that share m_cWeak is ranked.
			if (nodeScores[iDmnTst] != m_cWeak) {
				break;
			}
			short group = candidateGroups[iDmnTst];
			if (group >= nSqObj) {
				int wordIdx = nodeWords[iDmnTst];
				if (wordIdx != selectedCandidate) {
					byte nColSv = candidateModes[iDmnTst];
					int cost = candidateSources[iDmnTst];
					int distance = candidateMasks[iDmnTst] + (lastGroup - group);
					int rangeStart = rangeStarts[iDmnTst];
					int rangeEnd = rangeEnds[iDmnTst];

					if (candidateTags[iDmnTst] == 0 || nColSv >= 4
							|| hasDuplicateBytes(candidateTypes[iDmnTst], candidateBonus[iDmnTst])) {

						if (wordIdx == 0) {
							if (extendedLimit > lengthLimit
									&& CommandEncoder.getLevel(rangeStart, extendedLimit) == nColSv) {
								int bestFreq = CommandEncoder.getGlyphWidth(wordIdx);
								wordIdx = rangeStart;
								// Keeps the most frequent entry among those that still match
								// nColSv, and the earliest one on ties. The result is cached in
								// nodeWords so later passes skip this search.
								while (rangeStart < rangeEnd) {
									rangeStart++;
									if (!CommandEncoder.matchesPrefix(rangeStart, nColSv)) {
										break;
									}
									int freq = CommandEncoder.getGlyphWidth(rangeStart);
									if (freq > bestFreq) {
										wordIdx = rangeStart;
									} else {
										freq = bestFreq;
									}
									bestFreq = freq;
								}
								nodeWords[iDmnTst] = wordIdx;
							}

							if (wordIdx == 0 && rangeStart <= 63487) {
								cacheStore.index = 0;
								cacheStore.rank = CommandEncoder.decodeWordPrefix(rangeStart, cacheStore.buffer,
										candidateModes[iDmnTst]);
								if (CommandEncoder.walkState(cacheStore, 26, 0)) {
									wordIdx = cacheStore.total;
									nodeWords[iDmnTst] = wordIdx;
								}
							}
						}

						if (wordIdx != 0) {
							int freq = CommandEncoder.getGlyphWidth(wordIdx);
							int bonus = distance <= 2 && cost <= 6
									? freq >= 253 ? 134217728 : freq >= 245 ? 100663296 : freq >= 228 ? 67108864 : 0
									: 0;
							// Needs cost of at least 1. While frequency stays below 256, any bonus
							// tier outweighs the largest quotient (255 << 16 = 16711680 at cost
							// 1), so near, cheap nodes with frequent words rank above all others.
							int score = (freq << 16) / cost + bonus;
							// Lower cost always wins and frequency only breaks ties. Cost 3 with
							// frequency 200 gives 509 << 16 | 200 = 33358024. This holds while
							// cost is below 512 and frequency below 65536.
							int cheapness = 512 - cost << 16 | freq;
							// score1 is written only after this chain. Every branch that doesn't
							// take the top slot resets score to score1, so the top score stays
							// unchanged.
							if (score > score1) {
								score3 = score2;
								best3 = best2;
								score2 = score1;
								best2 = best1;
								best1 = iDmnTst;
							} else if (score > score2) {
								score3 = score2;
								best3 = best2;
								score2 = score;
								best2 = iDmnTst;
								score = score1;
							} else if (score > score3) {
								score3 = score;
								best3 = iDmnTst;
								score = score1;
							} else {
								score = score1;
							}
							// A node with more than two typos never becomes cheapIdx. iDmnTst is
							// recomputed from inputPos on the next pass, so using it here to carry
							// the old cheapIdx doesn't disturb the scan.
							if (cheapness <= cheapScore || candidateExtra[iDmnTst] > 2) {
								cheapness = cheapScore;
								iDmnTst = cheapIdx;
							}
							cheapScore = cheapness;
							cheapIdx = iDmnTst;
							score1 = score;
						} else if (cost > openCost1) {
							openCost3 = openCost2;
							open3 = open2;
							openCost2 = openCost1;
							open2 = open1;
							openCost1 = cost;
							open1 = iDmnTst;
						} else if (cost > openCost2) {
							openCost3 = openCost2;
							open3 = open2;
							openCost2 = cost;
							open2 = iDmnTst;
						} else if (cost > openCost3) {
							openCost3 = cost;
							open3 = iDmnTst;
						}
					}
				}
			}
		}

		SymbolDecoder.advanceEpoch();
		// Stamps the current word in the recent table, indexed modulo 8192.
		SymbolDecoder.epochMarks[selectedCandidate & 0x1fff] = SymbolDecoder.epoch;

		int rcchKey = TextInputState.composing.length();

		// The word next to the last one picked is offered first, if it still fits the composing
		// length.
		if (CharNormalizer.isBoundary(m_lastWordIdx + 1, rcchKey)) {
			int idmnBest = m_lastWordIdx + 1;
			headerLimit = CommandEncoder.entryLength(idmnBest) <= extendedLimit
					? headerLimit - CommandEncoder.tryInsertCandidate(idmnBest, -1,
							idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0)
					: headerLimit;
		} else if (CharNormalizer.isBoundary(m_lastWordIdx, rcchKey)) {
			int idmnBest = m_lastWordIdx - 1;
			if (CommandEncoder.entryLength(idmnBest) <= extendedLimit) {
				headerLimit -= CommandEncoder.tryInsertCandidate(idmnBest, -1,
						idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0);
			}
		}

		if (best1 >= 0) {
			int idmnBest = nodeWords[best1];
			if (CommandEncoder.entryLength(idmnBest) <= extendedLimit) {
				headerLimit -= CommandEncoder.tryInsertCandidate(idmnBest, -1,
						idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0);
			}
		}

		if (headerLimit > 0) {
			if (best2 >= 0) {
				int idmnBest = nodeWords[best2];
				if (CommandEncoder.entryLength(idmnBest) <= extendedLimit) {
					CommandEncoder.tryInsertCandidate(idmnBest, -1,
							idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0);
				}
			}

			if (headerLimit > 0) {
				if (cheapIdx >= 0) {
					int idmnBest = nodeWords[cheapIdx];
					if (CommandEncoder.entryLength(idmnBest) <= extendedLimit) {
						CommandEncoder.tryInsertCandidate(idmnBest, -1,
								idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0);
					}
				}

				if (best3 >= 0) {
					int idmnBest = nodeWords[best3];
					if (CommandEncoder.entryLength(idmnBest) <= extendedLimit) {
						headerLimit -= CommandEncoder.tryInsertCandidate(idmnBest, -1,
								idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0);
					}
				}

				if (headerLimit > 0) {
					if (open1 >= 0) {
						int idmnBest = probeCandidateCost(rangeStarts[open1], candidateModes[open1]);
						if (idmnBest != 0) {
							headerLimit -= CommandEncoder.tryInsertCandidate(idmnBest, -1,
									idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0,
									(short) 0);
						}
					}

					if (headerLimit > 0) {
						if (open2 >= 0) {
							int idmnBest = probeCandidateCost(rangeStarts[open2], candidateModes[open2]);
							if (idmnBest != 0) {
								headerLimit -= CommandEncoder.tryInsertCandidate(idmnBest, -1,
										idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0,
										(short) 0);
							}
						}

						if (headerLimit > 0) {
							if (open3 >= 0) {
								int idmnBest = probeCandidateCost(rangeStarts[open3], candidateModes[open3]);
								if (idmnBest != 0) {
									headerLimit -= CommandEncoder.tryInsertCandidate(idmnBest, -1,
											idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0,
											(short) 0);
								}
							}

							// The prune fallback runs only when budget remains and no fixed
							// candidates exist.
							if (SymbolDecoder.nodeStack.isEmpty()) {
								pruneCandidates(selectedCandidate, 6, headerLimit);
							}
						}
					}
				}
			}
		}
	}

	private void ShowLDialog() {
		StringBuilder sLg = new StringBuilder();
		if (editorInfo == null) {
			sLg.append("inputType.attribute=null");
		} else {
			sLg.append(String.format(
					"T=0x%x\nO=0x%x\nF=%d\nN=%s\nP=%s",
					editorInfo.inputType, editorInfo.imeOptions,
					editorInfo.fieldId,
					editorInfo.fieldName == null ? "null"
							: editorInfo.fieldName,
					editorInfo.packageName == null ? "null"
							: editorInfo.packageName));
		}

		showMessageDialog(sLg.toString(), R.string.OK);
	}

	/**
	 * Returns -1 for any other id.
	 */
	private int getSelfLetterIndexById(final int id) {
		int index = -1;
		switch (id) {
		case R.id.latinLayoutEditor:
			index = 1;
			break;
		case R.id.cyrillicLayoutEditor:
			index = 0;
			break;
		case R.id.mainSymbolLayoutEditor:
			index = 3;
			break;
		case R.id.additionalSymbolLayoutEditor:
			index = 4;
			break;
		case R.id.numericalLayoutEditor:
			index = 6;
			break;
		}
		return index;
	}

	/**
	 * Returns 0 when there is no candidate, and callers skip 0. Ranges above 63487 are never
	 * searched.
	 */
	private int probeCandidateCost(int ptpIn, int len) {
		int lgt = 0;
		if (ptpIn <= 63487) {
			cacheStore.rank = CommandEncoder.decodeWordPrefix(ptpIn, cacheStore.buffer, len);
			cacheStore.index = 0;
			if (CommandEncoder.walkState(cacheStore, 26, 0)) {
				lgt = cacheStore.total;
			}
		}
		return lgt;
	}

	private int pruneCandidates(int iColIndexCst, int cstMin, int headerLimit) {
		int extendedLimit = SymbolDecoder.dictReader.bufStart;
		wordCodes.size = CommandEncoder.decodeWord(
				iColIndexCst, wordCodes.values);
		CommandEncoder.applyRule(wordCodes);
		int rcchKey = wordCodes.size;

		if (rcchKey >= cstMin) {
			int nSbSt = CommandEncoder.findBackwardMatch(
					wordCodes.values, 0, rcchKey);
			// A missing match, or a match at 0 with more than six values, trims one value.
			// Otherwise at most two values are trimmed.
			if ((nSbSt < 0) || (nSbSt == 0 && wordCodes.size > 6)) {
				nSbSt = 1;
			} else {
				if (nSbSt > 2) {
					nSbSt = 2;
				}
			}
			int nSbEnd = rcchKey;
			// The untrimmed values form the search key. For example, 8 values with a backward
			// match at 5 trim 2, which leaves a 6-value key and accepts words up to length 9.
			int i99 = rcchKey - nSbSt;
			cacheStore.rank = i99;

			for (int i = 0; i < i99; i++) {
				cacheStore.buffer[i] = CommandEncoder.charWeightTable[wordCodes.values[i]];
			}

			cacheStore.index = 0;

			// longest word length accepted for the candidates
			nSbSt = nSbEnd + (nSbSt > 1 ? 1 : 2);

			int ichBest = 0;
			int scoreMid = -1;
			int ichMid = 0;
			int scoreLow = -1;
			int ichLow = 0;

			if (CommandEncoder.walkState(cacheStore, 7, 0)) {
				int colStart = cacheStore.index;
				int colEnd = cacheStore.lower;
				int scoreBest = -1;

				// The best three are not reset between ranges. A later range only brings in words
				// that beat them, and the current three are passed to tryInsertCandidate again.
				while (true) {
					int ich = colStart;

					while (ich < colEnd) {
						// The word being pruned against is never offered as its own candidate.
						if (ich == iColIndexCst) {
							ich++;
							continue;
						}
						int cstLw = CommandEncoder.getLevel(ich, extendedLimit);
						if ((cstLw > nSbSt) || (cstLw == 0)) {
							ich++;
							continue;
						}
						int ddivb = CommandEncoder.getGlyphWidth(ich);
						if (ddivb > scoreBest) {
							ichLow = ichMid;
							scoreLow = scoreMid;
							ichMid = ichBest;
							scoreMid = scoreBest;
							ichBest = ich;
							scoreBest = ddivb;
						} else if (ddivb > scoreMid) {
							ichLow = ichMid;
							scoreLow = scoreMid;
							ichMid = ich;
							scoreMid = ddivb;
						} else if (ddivb > scoreLow) {
							ichLow = ich;
							scoreLow = ddivb;
						}
						ich++;
					}

					if (ichBest != 0) {
						headerLimit -= CommandEncoder.tryInsertCandidate(ichBest, -1,
								ichBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode,
								(byte) scoreBest, (short) 0);
						if (headerLimit > 0 && ichMid != 0) {
							headerLimit -= CommandEncoder.tryInsertCandidate(ichMid, -1,
									ichMid <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode,
									(byte) scoreMid, (short) 0);
							if (headerLimit > 0 && ichLow != 0) {
								headerLimit -= CommandEncoder.tryInsertCandidate(ichLow, -1,
										ichLow <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode,
										(byte) scoreLow, (short) 0);
							}
						}
					}
					// Stops when the budget runs out or the search reports no further range.
					if (headerLimit <= 0 || colStart == cacheStore.upper) {
						return headerLimit;
					}
					colStart = cacheStore.upper;
					colEnd = cacheStore.count;
				}
			}
		}

		return headerLimit;
	}

	/**
	 * Stores a child of idmnCstPrnt and returns its slot. Returns -1 when the node repeats the
	 * last one stored, has no range, or exceeds two typos.
	 */
	private int addNode(int idmnCstPrnt, short cst, short prn, int cch,
			int iTabPrnt, short cchAdd, short cstAdd, int rcchPath, int ichChild,
			short csCKey, byte choice) {
		int iColIndexTab = rangeStarts[idmnCstPrnt];
		int ichEnd = rangeEnds[idmnCstPrnt];
		int lKey = cst | csCKey << 16;
		int idmn;

		// A node with the same parent range and the same key pair as the last stored node is
		// rejected without using a slot.
		if (iColIndexTab == keyWidth && lKey == keyPadding
				&& ichEnd == keyHeight) {
			idmn = -1;
		} else {
			byte nIdx = candidateModes[idmnCstPrnt];
			int rcchMic = nIdx + 1;
			byte csCType = SymbolDecoder.payload[cst];
			short typoState = candidateBonus[idmnCstPrnt];
			short prefix;
			int typoCount;
			// packed range: bits 0-18 start, bits 19-37 end, bit 38 set when the range holds words
			long ChRez;

			if (csCKey != 0 && csCKey != cst) {
				switch (nIdx) {
				case 0:
					prefix = (short) (cst << 8 | csCKey);
					ChRez = computeCandidateKey(idmnCstPrnt, 0, 0, 1, prefix, cst);
					break;
				case 1:
					prefix = (short) (candidateTypes[idmnCstPrnt] & 0xff | cst << 8);
					ChRez = computeCandidateKey(idmnCstPrnt, 0, 0, 2, prefix, cst);
					break;
				default: {
					prefix = candidateTypes[idmnCstPrnt];
					long altRange = computeCandidateKey(idmnCstPrnt, iColIndexTab, ichEnd, nIdx, prefix, csCKey);
					if (altRange == 0L) {
						return -1;
					}
					ChRez = computeKeyCode(idmnCstPrnt, (int) (0x7ffffL & altRange),
							(int) (altRange >>> 19 & 0x7ffffL), rcchMic, prefix, cst);
					break;
				}
				}
				typoCount = candidateExtra[idmnCstPrnt];
				rcchMic++;
			} else {
				prefix = candidateTypes[idmnCstPrnt];
				ChRez = computeCandidateKey(idmnCstPrnt, iColIndexTab, ichEnd, nIdx, prefix, cst);
				if (rcchMic > 5) {
					// Looks up a bitmask word indexed by the grandparent's and the new key's
					// class, then tests the bit for the parent's class. A clear bit counts one
					// more typo, and a third typo rejects the node. This applies only from length
					// 6 on.
					typoCount = ((CommandEncoder.dataBuffer.getInt(
							((typoState & 0x3e0 | csCType) << 2) + SymbolDecoder.pairTable)
							& 1 << (typoState & 0x1f)) == 0 ? 1 : 0) + candidateExtra[idmnCstPrnt];
					if (typoCount > 2) {
						return -1;
					}
				} else {
					typoCount = 0;
				}
			}

			if (ChRez == 0L) {
				idmn = -1;
			} else {
				// inputPos advances only when a node is stored, so a -1 return leaves it
				// unchanged.
				idmn = inputPos & CHAIN_CAP;
				int wordStart = (int) (0x7ffffL & ChRez);
				int wordEnd = (int) (ChRez >>> 19 & 0x7ffffL);
				boolean hasWords = (0x4000000000L & ChRez) != 0L;

				switch (rcchMic) {
				case 1:
					candidateTypes[idmn] = cst;
					break;
				case 2:
					candidateTypes[idmn] = (short) (cst << 8 | prefix);
					break;
				default:
					candidateTypes[idmn] = candidateTypes[idmnCstPrnt];
					break;
				}
				// Keeps key classes in 5-bit fields with the newest in the low bits, which the
				// typo lookup reads.
				candidateBonus[idmn] = (short) (typoState << 5 | csCType);
				candidateExtra[idmn] = (byte) typoCount;
				rangeStarts[idmn] = wordStart;
				rangeEnds[idmn] = wordEnd;
				bestLink[idmn] = cst;
				altKeyCodes[idmn] = prn;
				candidateOffsets[idmn] = cch;
				candidateSources[idmn] = iTabPrnt;
				nodeScores[idmn] = cstAdd;
				candidateModes[idmn] = (byte) rcchMic;
				cachedLeft[idmn] = 0;
				cachedRight[idmn] = 0;
				candidateIds[idmn] = (short) idmnCstPrnt;
				candidateIndexMap[idmn] = 0;
				altLinks[idmn] = 0;
				candidateSuffixLen[idmn] = ichChild;
				candidatePrefixLen[idmn] = rcchPath;
				candidateGroups[idmn] = (short) generation;
				candidateBits[idmn] = csCKey != 0 ? (byte) rcchMic : candidateBits[idmnCstPrnt];
				candidateTags[idmn] = (byte) (csCKey != 0 ? candidateTags[idmnCstPrnt] + 1
						: (int) candidateTags[idmnCstPrnt]);
				// Bit rcchMic - 2 marks a split at this length. A split from a root node gives
				// rcchMic 2 and sets bit 0.
				bitSets[idmn] = csCKey != 0 ? bitSets[idmnCstPrnt] | 1 << rcchMic - 2
						: bitSets[idmnCstPrnt];
				candidateMasks[idmn] = cchAdd;
				// Choice 8 marks a node whose length is below cstAdd or more than six beyond it.
				bestKind[idmn] = rcchMic < cstAdd || rcchMic > cstAdd + 6 ? (byte) 8 : choice;

				keyWidth = iColIndexTab;
				keyHeight = ichEnd;
				keyPadding = lKey;

				if (iTabPrnt < m_bestCost) {
					m_secondCost = m_bestCost;
					m_secondIdx = bestIndex;
					m_bestCost = iTabPrnt;
					bestIndex = idmn;
				} else if (iTabPrnt < m_secondCost) {
					m_secondCost = iTabPrnt;
					m_secondIdx = idmn;
				}

				int pairWord = 0;
				int lengthLimit = SymbolDecoder.dictReader.levelLimit;
				int iMxc;
				int bestFreq;
				int bestWord;

				// pick the most frequent word at the start of the range
				if (rcchMic > 1 && hasWords) {
					bestFreq = CommandEncoder.getGlyphWidth(wordStart);
					iMxc = wordStart;
					// wordStart is reused to track the most frequent entry once rangeStarts is
					// stored, so bestWord ends as that entry. iMxc is left at the first
					// non-matching entry and seeds the approximate search below.
					while (true) {
						iMxc++;
						if (iMxc == wordEnd) {
							bestWord = wordStart;
							break;
						}
						if (!CommandEncoder.matchesPrefix(iMxc, rcchMic)) {
							bestWord = wordStart;
							break;
						}
						int freq = CommandEncoder.getGlyphWidth(iMxc);
						if (freq > bestFreq) {
							wordStart = iMxc;
						} else {
							freq = bestFreq;
						}
						bestFreq = freq;
					}
				} else {
					bestFreq = 0;
					bestWord = 0;
					iMxc = wordStart;
				}

				int wordLength = 0;
				int ddwi;
				int srCW;

				if (rcchMic < 4 && candidateTags[idmn] != 0
						&& !hasDuplicateBytes(candidateTypes[idmn], candidateBonus[idmn])) {
					bestLinks[idmn] = 0;
					srCW = 0;
					ddwi = 0;
				} else {
					srCW = lookupWordIndex(idmn);
					if (srCW != 0 && (rcchMic > 2 || bestWord == 0 || bestFreq < 255)
							&& (wordLength = CommandEncoder.entryLength(0x7fffffff & srCW)) <= lengthLimit) {
						bestLinks[idmn] = srCW;
						if (cchAdd == 1 && iTabPrnt < s_maxCostByLength[rcchMic]) {
							// The top bit of the pair index is a flag. Flagged pairs score by cost
							// alone, as 512 - cost tagged with bit 29. The 16711680 below is 255
							// << 16, the score a frequency of 255 would get.
							if ((0x80000000 & srCW) != 0) {
								pairWord = srCW & 0x7fffffff;
								ddwi = 512 - iTabPrnt | 0x20000000;
							} else {
								int bonus = cchAdd <= 2 && iTabPrnt <= 6
										? iTabPrnt <= 1 ? 268435456 : 134217728
										: 0;
								ddwi = 16711680 / iTabPrnt + bonus;
								pairWord = srCW;
							}
						} else {
							ddwi = 0;
						}
					} else {
						bestLinks[idmn] = 0;
						srCW = 0;
						ddwi = 0;
					}
				}

				if (bestWord != 0 && (wordLength = CommandEncoder.entryLength(bestWord)) <= lengthLimit) {
					nodeWords[idmn] = bestWord;
					if (pairWord == 0 && CommandEncoder.matchesMask(bestWord, SymbolDecoder.lastN)) {
						ddwi = (cchAdd <= 2 && iTabPrnt <= 6
								? iTabPrnt <= 1 && bestFreq >= 233 ? 268435456
										: bestFreq >= 253 ? 134217728
												: bestFreq >= 245 ? 100663296
														: bestFreq >= 233 ? 67108864 : 0
								: 0)
								+ (bestFreq << 16) / iTabPrnt;
					} else {
						bestWord = pairWord;
					}
				} else {
					nodeWords[idmn] = 0;
					if (pairWord == 0 && rcchMic > 2 && iMxc < 63487 && iTabPrnt < 6) {
						int span = wordEnd - iMxc;
						// Ranges of up to 2 entries, or up to 12 at cost below 5, get a fuzzy
						// search allowing up to eight extra letters. Longer ranges use the plain
						// best-word search, and only below length 6.
						if (span <= 2 || span <= 12 && iTabPrnt < 5) {
							bestWord = CommandEncoder.findBestEntry(iMxc, wordEnd, rcchMic + 8, lengthLimit,
									SymbolDecoder.lastN);
							if (bestWord != 0) {
								int baseLength = CommandEncoder.entryLength(bestWord);
								int freq = CommandEncoder.getGlyphWidth(bestWord);
								// Accepts a word that is very frequent, or whose base length is at
								// most a quarter longer than the typed length; at length 8 that is
								// up to 10. The quotient divides by cost + 2, so approximate words
								// score below exact ones of equal frequency.
								if (freq >= 253 || baseLength <= (rcchMic >>> 2) + rcchMic) {
									ddwi = (cchAdd <= 2 && iTabPrnt <= 6
											? freq >= 253 ? 134217728 : freq >= 245 ? 100663296 : freq >= 228 ? 67108864 : 0
											: 0) + (freq << 16) / (iTabPrnt + 2);
									altLinks[idmn] = bestWord;
								}
							}
						} else if (rcchMic < 6) {
							bestWord = CommandEncoder.findBestChar(iMxc, wordEnd, SymbolDecoder.lastN);
							if (bestWord != 0) {
								int baseLength = CommandEncoder.entryLength(bestWord);
								int freq = CommandEncoder.getGlyphWidth(bestWord);
								if (freq >= 253 || baseLength <= (rcchMic >>> 2) + rcchMic) {
									int bonus = cchAdd > 2 ? 0 : 134217728;
									ddwi = (freq << 16) / (iTabPrnt + 2) + bonus;
									altLinks[idmn] = bestWord;
								}
							}
						} else {
							bestWord = pairWord;
						}
					} else {
						bestWord = pairWord;
					}
				}

				if (bestWord != 0) {
					// long words get 5/16 of the score
					considerCandidate(bestWord, wordLength > 64 ? ddwi * 5 >>> 4 : ddwi, cstAdd, inputPos,
							bestWord == srCW);
				}
				inputPos++;
			}
		}
		return idmn;
	}


    /**
     * Callers must check for API 21, where setNavigationBarColor first exists.
     */
    @TargetApi(21)
    private void applyNavigationBarColor(Window window, int color) {
        window.setNavigationBarColor(color);
    }

    /**
     * Indices wrap modulo 512, so position 513 writes slot 1, and a range longer than 512
     * overwrites its own earlier slots.
     */
    private void fillMarks(int from, int to, int value) {
        for (int i = from; i < to; i++) {
            candidateSuffixLen[i & CHAIN_CAP] = value;
        }
    }

    private void skipWhitespaceAfterCursor(InputConnection ic) {
        // Unknown or reversed selections leave the editor unchanged.
        if (selectionStart < 0 || selectionEnd < 0 || selectionStart > selectionEnd) {
            return;
        }
        CharSequence tail = ic.getTextAfterCursor(48, 0);
        int len = tail == null ? 0 : tail.length();
        if (len == 0) {
            // With nothing after the cursor, the selection is still extended by one.
            ic.setSelection(selectionStart, selectionEnd + 1);
            return;
        }
        for (int i = 0; i < len; i++) {
            char c = tail.charAt(i);
            // Every char below '!' (space and control codes) is skipped as blank; any other char,
            // including non-ASCII, counts as text.
            if (c >= '!') {
                int slice = TextUtil.findWordEnd(tail, i, len);
                // The selection always grows by at least one char.
                ic.setSelection(selectionStart, selectionEnd + Math.max(slice, 1));
                return;
            }
        }
        // If the whole 48-char window is blank, all of it is selected.
        ic.setSelection(selectionStart, selectionEnd + len);
    }

    /**
     * Packs the walk result into one long: the first field sits in the low 19 bits, the second is
     * shifted left by 19, and bit 38 (0x4000000000) is set when total is non-zero.
     */
    private long computeCandidateKey(int index, int code, int mode, int tokenLen, short letterSig, short letterShape) {
        long n;
        cacheStore.rank = tokenLen + 1;
        cacheStore.buffer[tokenLen] = letterShape;
        // Only lengths 1 and 2 take their leading entries from letterSig, low byte first:
        // letterSig 0x0201 gives buffer[0] = 1 and buffer[1] = 2.
        switch (tokenLen) {
            case 1:
                cacheStore.buffer[0] = (short) (letterSig & 0xff);
                break;
            case 2:
                cacheStore.buffer[0] = (short) (letterSig & 0xff);
                cacheStore.buffer[1] = (short) ((letterSig >>> 8) & 0xff);
                break;
        }
        // Codes up to 0xF7FF go through the lookup path; larger codes are used directly as upper
        // and count.
        if (code <= 0xF7FF) {
            cacheStore.index = code;
            cacheStore.lower = mode;
            if (CommandEncoder.walkState(cacheStore, 21, tokenLen)) {
                n = cacheStore.index;
                n |= (long) cacheStore.lower << 19;
                n |= cacheStore.total != 0 ? 0x4000000000L : 0L;
                return n;
            }
            // A zero in cachedLeft means "not cached", so a slot whose real result is zero is
            // looked up again on every call; index is not masked and must stay below 512.
            if (cachedLeft[index] == 0) {
                cacheStore.index = 0;
                if (tokenLen > 2) {
                    CommandEncoder.decodeWordPrefix(code, cacheStore.buffer, tokenLen);
                    // The rank is lowered for this walk so the shape slot at buffer[tokenLen] is
                    // left out, then restored before the final walk.
                    cacheStore.rank--;
                    if (!CommandEncoder.walkState(cacheStore, 22, 0)) {
                        return 0;
                    }
                    cachedLeft[index] = cacheStore.upper;
                    cachedRight[index] = cacheStore.count;
                    cacheStore.rank++;
                }
            } else {
                cacheStore.upper = cachedLeft[index];
                cacheStore.count = cachedRight[index];
            }
        } else {
            cacheStore.upper = code;
            cacheStore.count = mode;
        }

        if (!CommandEncoder.walkState(cacheStore, 22, tokenLen)) {
            return 0L;
        }
        n = cacheStore.upper;
        n |= (long) cacheStore.count << 19;
        n |= cacheStore.total != 0 ? 0x4000000000L : 0L;
        return n;
    }

    /**
     * An empty list gives 0 and a single token gives its full length; the scan stops as soon as
     * the prefix reaches 0.
     */
    private int commonPrefixLength(ArrayList<TextToken> tokens) {
        int count = tokens.size();
        switch (count) {
            case 0:
                return 0;
            case 1:
                return tokens.get(0).buffer.size;
        }
        TextToken first = tokens.get(0);
        int limit = first.buffer.size;
        for (int i = 1; i < count; i++) {
            TextToken cur = tokens.get(i);
            int min = Math.min(limit, cur.buffer.size);
            int j;
            for (j = 0; j < min; j++) {
                if (first.buffer.values[j] != cur.buffer.values[j]) break;
            }
            limit = j;
            if (limit == 0) return 0;
        }
        return limit;
    }

    /**
     * Walks positions from tokenLen - 1 down to reach and never lowers a score; it does nothing
     * when reach is at least tokenLen.
     */
    private void raiseScores(int tokenLen, int reach, short score) {
        for (int p = tokenLen - 1; p >= reach; p--) {
            int pos = p & CHAIN_CAP;
            if (nodeScores[pos] < score) {
                nodeScores[pos] = score;
                bestKind[pos] = 8;
                bestLink[pos] = 0;
            }
        }
    }

    public static int themeResourceId(boolean light) {
        int result = 3;
        try {
            // From API 21 the Material theme id is found by reflection, and any failure falls back
            // to Theme_Holo_Light.
            if (Build.VERSION.SDK_INT >= 21) {
                String name = light ? "Theme_Material_Light" : "Theme_Material";
                return android.R.style.class.getField(name).getInt(null);
            } else if (Build.VERSION.SDK_INT >= 17 && !light) {
                result = 2;
            }
        } catch (Exception ignored) {
            return android.R.style.Theme_Holo_Light;
        }
        return result;
    }

    private int scrollToChar(ScrollView scroll, CharGridView grid, char c) {
        int i = grid.indexOfChar(c);
        int cols = KeyboardMetrics.lineSpacing;
        // Keeps the target two rows below the top: index 25 with 10 columns gives row 0. A missing
        // char is clamped so the view scrolls to the top.
        int row = cols == 0 ? 0 : Math.max(i, 0) / cols - 2;
        if (row < 0) {
            scroll.scrollTo(0, 0);
        } else {
            scroll.scrollTo(0, row * grid.getItemHeight());
        }
        // The raw index is returned, so a missing char still reports a negative value.
        return i;
    }

    public static Typeface getKeyGlyphTypeface(Context context) {
        // Loaded once and shared by every instance through the static field.
        if (symbolTypeface == null) {
            symbolTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/KeyGlyphs.ttf");
        }
        return symbolTypeface;
    }

    // Collects the emoji clusters of the first short enough text item on the clipboard.
    private ArrayList<String> getClipboardEmojis(boolean allowText) {
        ArrayList<String> extra = null;
        if (!clipboardManager.hasPrimaryClip()) {
            return extra;
        }
        ClipData clip = clipboardManager.getPrimaryClip();
        int items = clip.getItemCount();
        for (int i = 0; i < items; i++) {
            ClipData.Item item = clip.getItemAt(i);
            CharSequence cs = item.getText();
            if (cs == null) {
                continue;
            }
            int total = cs.length();
            if (total > 64) {
                continue;
            }
            String text = cs.toString();
            BreakIterator iter = BreakIterator.getCharacterInstance();
            iter.setText(text);
            int begin = iter.first();
            int end = iter.next();
            int runStart = -1;
            for (; end != -1; begin = end, end = iter.next()) {
                // While a joined run is pending, the substring starts at the run's start, so the
                // cluster covers every piece joined so far.
                String cluster = text.substring(runStart >= 0 ? runStart : begin, end);
                int stripped = cluster.length();
                if (cluster.charAt(stripped - 1) == 0x200d) {
                    stripped--;
                }
                // Emoji outside the basic plane need a surrogate pair, so anything shorter than
                // two code units cannot match.
                if (stripped < 2) {
                    continue;
                }
                char head = cluster.charAt(0);
                // High surrogates 0xD83C to 0xD83E cover code points U+1F000 to U+1FBFF.
                boolean emoji = head == 0xd83c || head == 0xd83d || head == 0xd83e;
                // Symbols from U+2600 to U+27FF count only when followed by the emoji variation
                // selector U+FE0F.
                if (!emoji && head >= 0x2600 && head < 0x2800 && cluster.charAt(1) == 0xfe0f) {
                    emoji = true;
                }
                if (!emoji) {
                    continue;
                }
                if (extra == null) {
                    // Each kept cluster is at least two chars, so half the text length is an upper
                    // bound.
                    extra = new ArrayList<>(total / 2);
                }
                // A cluster ending in a zero-width joiner continues into the next one.
                if (stripped < cluster.length()) {
                    if (runStart < 0) {
                        runStart = begin;
                    }
                    continue;
                }
                // Clusters of 8 or more chars, and clusters EmojiData already contains, are
                // dropped.
                if (cluster.length() >= 8 || EmojiData.containsEmoji(cluster)) {
                    runStart = -1;
                    continue;
                }
                extra.add(cluster);
                runStart = -1;
            }
            // Only the first text item of at most 64 chars is examined; the result is null if no
            // emoji was seen and may be empty if every emoji was dropped.
            return extra;
        }
        return extra;
    }

    /**
     * Does nothing without an instance; requestLayout on the keyboard runs only while it is shown.
     */
    public static void applyLayoutMode(KeyboardView.KeyboardMode mode) {
        if (instance != null) {
            if (instance.keyboardLayout != null) {
                switch (mode) {
                    case CursorPad:
                        resizeKeyboardPanels();
                        break;
                    default:
                        KeyboardView.reloadLayouts();
                        instance.keyboardView.rebuildKeys();
                        break;
                }
                if (instance.keyboardView.isShown()) {
                    instance.keyboardView.requestLayout();
                }
                instance.keyboardView.invalidate();
            }
            if (instance.candidateView != null) {
                if (instance.candidateView.isShown()) {
                    instance.candidateView.resetStrip(true);
                    instance.candidateView.requestLayout();
                    instance.candidateView.invalidate();
                } else {
                    instance.candidateView.resetStrip(false);
                    instance.candidateView.requestLayout();
                }
            }
        }
    }

    public static void verifyLicense(Context context, Resources resources, SharedPreferences prefs) {
        // Runs the whole check only while CommandEncoder reports locked.
        if (!CommandEncoder.isLoaded()) {
            if (prefs.getString("8FBBDB66BDB64937AA12CBEBDECE2A57", "").isEmpty()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("295AE4F584E2EB", "");
                editor.putString("8FBBDB66BDB64937AA12CBEBDECE2A57", "5FCC96B5482444D78D65E5B4845AE8D4");
                editor.commit();
            }
            String decoded = unscramble("AIIPIjMNPgkqhkiG9w0PMQ5CMMOFMQ8MAIIPFgKFMQ5MluGN7/sg0NfXgfmTvFy938SMRrxeALoYUPDPGTUpV13/noGlYgszNzEhI8SH59TUYRDvCb6/N/rog2SlUtwt6GGBMARd2IzKoaQdUKM28u4scQmNT6uv5Eo1zexLmrVWk7Z0tu9j/pbtonVbpLqpFuk7+odW2m4NdYU5FEMsELEucocIdaim7oiX8PuLgCFPAfm4nuy5BIO9tV0BLw6HSuCGfagiQfEHebrFtNbcyv2u87hGyPiAJyYORUsQyg72lItQm1egnic1vlN6l+iHV5ynuPjun8f77sP668M5yXDrGPKiFU+HLWf90XIB6EkHeKqIhHpfT0riaCcrOQ/wtwITMQMP");
            String stored = prefs.getString("295AE4F584E2EB", "");
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            // The expected token depends on the package name and the Android ID, so a stored token
            // matches only on the same device and package.
            LicenseCipher cipher = new LicenseCipher(salt, context.getPackageName(), androidId);
            expectedToken = cipher.apply("CFB9B26BAE704CBBAFB0CDCEEF4A687C", decoded);
            if (stored.equals(expectedToken)) {
                CommandEncoder.loadDictionary(resources.openRawResource(com.evbevel.rck.R.raw.tpm));
                TextUtil.setTables(CommandEncoder.getScratchShorts(), CommandEncoder.getGlyphMap(),
                        CommandEncoder.getShortTable(), CommandEncoder.getRangeTable(),
                        CommandEncoder.getCharMap(), CommandEncoder.getMinContractionKey());
            } else if (!stored.isEmpty()) {
                licenseState = -16777216;
                if (instance != null) {
                    instance.licensedFeatureEnabled = false;
                    instance.licensedModeEnabled = false;
                }
                KeyboardMetrics.updateMetrics(context);
            } else {
                licenseManager = new LicenseManager(context, new LicenseStore(context, cipher), decoded);
                // The dictionary is loaded before the check result arrives, so input works while
                // it is pending.
                CommandEncoder.loadDictionary(resources.openRawResource(com.evbevel.rck.R.raw.tpm));
                TextUtil.setTables(CommandEncoder.getScratchShorts(), CommandEncoder.getGlyphMap(),
                        CommandEncoder.getShortTable(), CommandEncoder.getRangeTable(),
                        CommandEncoder.getCharMap(), CommandEncoder.getMinContractionKey());
                licenseCallback = new LicenseCallback() {
                    @Override
                    public void onAllowed(int reason) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("295AE4F584E2EB", RuContextKeyboard.expectedToken);
                        editor.commit();
                        // Sets all bits.
                        RuContextKeyboard.licenseState |= ~RuContextKeyboard.licenseState;
                        RuContextKeyboard.licenseManager = null;
                        RuContextKeyboard.licenseCallback = null;
                        RuContextKeyboard.expectedToken = null;
                    }

                    @Override
                    public void onDenied(int reason) {
                        // Reason 291 is handled like onError: the statics are kept and no value is
                        // written.
                        if (reason == 291) {
                            RuContextKeyboard.licenseState = 268435455;
                        } else {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Writing a non-empty value makes every later verifyLicense call take
                            // the mismatch branch.
                            editor.putString("295AE4F584E2EB", "C5693EBC3F3D01FC11FA70DBCB31CB8C");
                            editor.commit();
                            // The engine reports locked again, so later checks in this process run.
                            CommandEncoder.byteDataTable = null;
                            RuContextKeyboard.licenseState = -65536;
                            if (RuContextKeyboard.instance != null) {
                                RuContextKeyboard.instance.licensedFeatureEnabled = false;
                                RuContextKeyboard.instance.licensedModeEnabled = false;
                            }
                            KeyboardMetrics.updateMetrics(context);
                            RuContextKeyboard.licenseManager = null;
                            RuContextKeyboard.licenseCallback = null;
                            RuContextKeyboard.expectedToken = null;
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        RuContextKeyboard.licenseState = 268435455;
                    }
                };
                licenseManager.check(licenseCallback);
            }
        }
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
		 * Plain text alternates toTitleCase and toUpperCase; all-breakable text goes toLowerCase
		 * or back to the original; anything else alternates toLowerCase and toUpperCase.
		 */
		void toggleCase() {
			if (TextUtil.isAllPlain(working)) {
				if (caseState > 0) {
					TextUtil.toUpperCase(working);
					caseState = 0;
				} else {
					TextUtil.toTitleCase(working);
					caseState = 1;
				}
			} else {
				if (TextUtil.isAllBreakable(working)) {
					if (this.keepOriginal) {
						TextUtil.toLowerCase(working);
						caseState = 0;
					} else {
						working.setLength(0);
						working.append(original);
						caseState = 0;
					}
				} else {
					if (caseState > 0) {
						TextUtil.toUpperCase(working);
						caseState = 0;
					} else {
						TextUtil.toLowerCase(working);
						caseState = 1;
					}
				}
			}
		}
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
					if (doubleSpaceEnabled && now <= doubleTapDeadline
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
						commitBuffer.append(KeyboardSettings.doubleSpaceReplacementText);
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

					// The deadline lasts KeyboardSettings.doubleSpaceDelay ms; any non-space sets it to
					// 0, so only consecutive spaces qualify.
					doubleTapDeadline = now + KeyboardSettings.doubleSpaceDelay;
					lastChar = ' ';
				} else {
					doubleTapDeadline = 0;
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
				expectedCursorPos = selectionStart - start + text.length();

				ic.beginBatchEdit();
				// The region covers the start characters before the cursor, so the commit replaces
				// them; with start 0 the text is only inserted.
				ic.setComposingRegion(selectionStart - start, selectionStart);

				if (capitalizeNext != 0) {
					if (!TextUtil.isClosingPunct(charCode)) {
						ic.commitText(" ", 1);
						this.recentText.append(" ");
						expectedCursorPos++;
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

				if (KeyboardSettings.smartSpace) {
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
		} else if (composeMode && selectionStartEndAreEqual) {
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
		int theme = getDialogTheme(KeyboardSettings.colorScheme == 1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);

		final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				activeDialog = null;
				popupState = PopupType.None;
				WordDictionary.remove(wordId);

				if (composeMode) {
					requestSuggestions(true);
				}
			}
		};

		final DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int whichButton) {
				activeDialog = null;
				popupState = PopupType.None;
			}
		};

		builder.setMessage(resources.getString(
				R.string.ConfirmRemoveWordFromDictionary, quotedWordString));
		builder.setPositiveButton(R.string.Yes, dialogListener);
		builder.setNegativeButton(R.string.No, cancelClick);

		AlertDialog created = builder.create();
		activeDialog = created;

		activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.setOnDismissListener(this);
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
		int theme = getDialogTheme(KeyboardSettings.colorScheme == 1);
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

		if (composeMode) {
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
		int theme = getDialogTheme(KeyboardSettings.colorScheme == 1);
		final CaseCycler cycler = new CaseCycler(quotedWordString, chars);

		// Captures the candidate list held when the dialog opens.
		final ArrayList<TextToken> variants = this.candidateBuffer.tokens;

		AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);

		final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				activeDialog = null;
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

							onSuggestionPicked(v, v.text.length(), false, false);
							return;
						}
					}
				} else {
					if (composeMode) {
						scheduleUpdate();
					}
				}

			}
		};

		final DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int whichButton) {
				activeDialog = null;
				popupState = PopupType.None;

				if (!noCorrection) {
					for (TextToken v : variants) {
						// Cancel reverts the first type-2 candidate to type 0.
						if (v.type == 2) {
							v.type = 0;
							onSuggestionPicked(v, v.text.length(), false, false);
							return;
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
				.setTextColor((KeyboardSettings.colorScheme == 1) ? 0xFF2F2F2F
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
		activeDialog = created;

		activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.setOnDismissListener(this);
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
		int idx = code & CHAIN_CAP;
		int start = this.rangeStarts[idx];
		int end = this.rangeEnds[idx];
		byte keyIndex = this.candidateModes[idx];

		byte category = this.stepTable[keyIndex];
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
			this.m_cWeak = this.nodeScores[code & CHAIN_CAP];
			this.bestScore = 0;
			this.selectedCandidate = alt;
			changed = true;
		}

		return changed;
	}

    private static boolean hasDuplicateBytes(int high, int low )
    {
        /* True when the two bytes of high, or the two 5-bit fields of low, are equal */
        if ( ( ( high >> 8 ) & 0xFF ) == ( high & 0xFF ) ) return true;
        // Example: high 0x4141 has equal bytes, and low 0x21 has 1 in both 5-bit fields.
        if ( ( ( low >> 5 ) & 0x1F ) == ( low & 0x1F ) ) return true;
        return false;
    }

    private boolean considerCandidate( int len, int itch, short pWeight, int packedLetters, boolean flag )
    {
        boolean accepted = false;
        // The low 9 bits select one of the 512 slots, e.g. packedLetters 0x3A05 gives slot 5.
        int slot = packedLetters & CHAIN_CAP;

        if ( candidateModes[ slot ] == 2 )
        {
            int type = candidateTypes[ slot ] & 0xFFFF;
            /* Types whose high and low bytes are equal are skipped */
            if ( ( type >>> 8 ) == ( type & 0xFF ) )
                return accepted;
        }
        // Either a higher priority or a higher score is enough. All three best fields are then
        // replaced together, so bestScore can drop when priority rises.
        if ( m_cWeak < pWeight || bestScore < itch )
        {
            accepted = true;
            m_cWeak = pWeight;
            bestScore = itch;
            selectedCandidate = len;
        }

        return accepted;
    }

    private boolean hasExactMatch( ArrayList<TextToken> bumper )
    {
        boolean result = false;

        for ( TextToken m : bumper )
        {
            // insertSuggestion sets type 2 for capitalized suggestions, and mark must also be
            // nonzero.
            if ( m.type == 2 && m.mark != 0 )
            {
                result = true;
                break;
            }
        }

        return result;
    }

    private boolean updateContext( boolean expected, boolean saveXO )
    {
        boolean result = false;

        // A non-collapsed selection only resets the tracked state and returns false.
        if ( selectionStart != selectionEnd )
        {
            TextInputState.reset( false );
        }
        else
        {
            recentText.setLength( 0 );
            InputConnection connection = getCurrentInputConnection();
            if ( connection != null )
            {
                if ( composeMode == false )
                {
                    CharSequence now;
                    // Without candidates, only 24 characters before the cursor are kept in
                    // recentText, which isSentenceStart(true) reads. With candidates, 64 before
                    // and 48 after go to applyCompletion, with null read as empty.
                    int amount = 24;

                    TextInputState.reset( false );
                    now = connection.getTextBeforeCursor( amount, 0 );
                    if ( now != null ) recentText.append( now );
                }
                else
                {
                    CharSequence recent;
                    CharSequence following;
                    int characters = 64;
                    int amountCompletion = 48;

                    recent = connection.getTextBeforeCursor( characters, 0 );
                    following = connection.getTextAfterCursor( amountCompletion, 0 );
                    TextInputState.applyCompletion(
                        ( recent == null ) ? ( "" ) : ( recent ),
                        ( following == null ) ? ( "" ) : ( following ),
                        selectionStart, contextLimit, saveXO
                    );
                }

                if ( autoCapEnabled == true && keyboardView != null )
                {
                    // Message 195 is sent only when the needed capitals state differs from the
                    // current one. arg1 1 turns capitals on from 0, arg1 0 turns them off from 1,
                    // and other states are left alone.
                    switch ( keyboardView.getNextCapitals() )
                    {
                        case 0:
                        {
                            if ( isSentenceStart( true ) || shiftLocked == true && isCursorAtBoundary( true ) == true )
                            {
                                Message msg = Message.obtain();
                                msg.what = 195;
                                msg.arg1 = 1;
                                handler.sendMessage( msg );
                            }
                            break;
                        }

                        case 1:
                        {
                            if ( !isSentenceStart( true ) && !( shiftLocked == true &&
                                                                isCursorAtBoundary( true ) == true ) )
                            {
                                Message msg = Message.obtain();
                                msg.what = 195;
                                msg.arg1 = 0;
                                handler.sendMessage( msg );
                            }
                            break;
                        }
                    }
                }

                if ( expected == true )
                {
                    // Collapses the composing region to the cursor.
                    connection.setComposingRegion( selectionStart, selectionStart );
                }

                result = true;
            }
        }

        return result;
    }

    private int resolveShiftState( int currentState )
    {
        switch ( currentState )
        {
            case 1:
            case 2:
            {
                // States 1 and 2 become 2 while composing and 1 otherwise. Other states pass
                // through.
                currentState = ( composing == true ) ? ( 2 ) : ( 1 );
            }
        }

        return currentState;
    }

    public static int getDialogTheme( boolean local )
    {
        int result;

        // local picks the light variant. Material themes are looked up by name, and a failed
        // lookup gives light Holo even for a dark request. Below 21, API 17 and up gives dark Holo
        // when local is false. Everything else gets light Holo.
        if ( Build.VERSION.SDK_INT >= 21 )
        {
            try
            {
                String name = ( local == true ) ? ( "Theme_Material_Light_Dialog" )
                              : ( "Theme_Material_Dialog" );
                Field field = android.R.style.class.getField( name );
                result = field.getInt( null );
            }
            catch ( Exception ignored )
            {
                result = android.R.style.Theme_Holo_Light;
            }
        }
        else
        {
            if ( Build.VERSION.SDK_INT >= 17 && local == false )
            {
                result = AlertDialog.THEME_HOLO_DARK;
            }
            else
            {
                result = AlertDialog.THEME_HOLO_LIGHT;
            }
        }

        return result;
    }

    private long computeKeyCode( int code, int data, int needed, int firstLength, short secondBlock, short min )
    {
        long result = 0;

        // The code sequence has firstLength+1 entries ending in min. Only lengths 1 and 2 fill the
        // leading entries, low byte of secondBlock first: firstLength 2 with secondBlock 0x0201
        // gives codes 1, 2, min. Other lengths keep whatever earlier codes cacheStore holds.
        cacheStore.rank = firstLength + 1;
        cacheStore.buffer[ firstLength ] = min;
        switch ( firstLength )
        {
            case 1:
                cacheStore.buffer[ 0 ] = (short)( secondBlock & 0xFF );
                break;
            case 2:
                cacheStore.buffer[ 0 ] = (short)( secondBlock & 0xFF );
                cacheStore.buffer[ 1 ] = (short)( ( secondBlock >>> 8 ) & 0xFF );
                break;
        }

        // Data at or below 0xF7FF walks the primary range with mode 21. Higher data uses the
        // alternate range fields and mode 22. lookupWordIndex splits on the same 0xF7FF boundary.
        if ( data <= 0xF7FF )
        {
            cacheStore.index = data;
            cacheStore.lower = needed;
            if ( CommandEncoder.walkState( cacheStore, 21, firstLength ) )
            {
                // Packs the result into one long: range start in the low bits, range end from bit
                // 19, and bit 38 (0x4000000000) set when status is nonzero. Each bound must fit in
                // 19 bits or the fields overlap. Example: start 0x100, end 0x200 and status 0 give
                // 0x10000100. A failed walk returns 0.
                result = ( ( ( long )( cacheStore.index ) ) |
                           ( ( ( long )( cacheStore.lower ) ) << 19L ) |
                           ( cacheStore.total == 0 ? ( 0 ) : ( 0x4000000000L ) ) );
            }
        }
        else
        {
            cacheStore.upper = data;
            cacheStore.count = needed;
            if ( CommandEncoder.walkState( cacheStore, 22, firstLength ) )
            {
                result = ( ( ( long )( cacheStore.upper ) ) |
                           ( ( ( long )( cacheStore.count ) ) << 19L ) |
                           ( cacheStore.total == 0 ? ( 0 ) : ( 0x4000000000L ) ) );
            }
        }

        return result;
    }

    /**
     * Swaps the pairs A/M, B/P, C/F, D/T and E/5, and all other characters pass through. Applying
     * it twice returns the input: "BAD" becomes "PMT".
     */
    private static String swapCharPairs( String input )
    {
        String result;

        int length = input.length();
        StringBuilder builder = new StringBuilder( length );
        for ( int n = 0; n < length; n++ )
        {
            char letter = input.charAt( n );

            switch ( letter )
            {
                case 'A':
                    letter = 'M';
                    break;
                case 'B':
                    letter = 'P';
                    break;
                case 'C':
                    letter = 'F';
                    break;
                case 'D':
                    letter = 'T';
                    break;
                case 'E':
                    letter = '5';
                    break;
                case 'F':
                    letter = 'C';
                    break;
                case 'M':
                    letter = 'A';
                    break;
                case 'P':
                    letter = 'B';
                    break;
                case 'T':
                    letter = 'D';
                    break;
                case '5':
                    letter = 'E';
                    break;
            }

            builder.append( letter );
        }

        result = builder.toString();

        return result;
    }

    private void moveCursorToWordStart( InputConnection target )
    {
        int wordStart;

        // Runs only when both ends are non-negative and the selection is collapsed or start lies
        // past end.
        if ( selectionStart >= 0 && selectionEnd >= 0 && selectionStart >= selectionEnd )
        {
            int textAmount;
            CharSequence text = target.getTextBeforeCursor( 48, 0 );
            textAmount = ( text == null ) ? ( 0 ) : ( text.length() );
            if ( textAmount != 0 )
            {
                boolean okay = false;
                // Scans back from the cursor for the last character above 0x20, skipping spaces
                // and control characters.
                for ( int amount = textAmount - 1; amount >= 0; amount-- )
                {
                    if ( text.charAt( amount ) >= 0x21 )
                    {
                        okay = true;
                        wordStart = TextUtil.findWordStart( text, amount );
                        // Selects from the start of that word up to the cursor, clamped at 0.
                        // Example: selectionEnd 100, 48 characters fetched and a word start at 40
                        // give a selection of 92 to 100.
                        target.setSelection( Math.max( selectionEnd - ( textAmount - wordStart ), 0 ),
                                             selectionStart );
                        break;
                    }
                }

                // If all fetched text is whitespace, all of it is selected. No text at all selects
                // one character back.
                if ( okay == false ) target.setSelection( Math.max( selectionEnd - textAmount, 0 ), selectionStart );
            }
            else
            {
                target.setSelection( Math.max( selectionEnd - 1, 0 ), selectionStart );
            }
        }

    }

    private void handleKeyChar( InputConnection target, char character )
    {
        switch ( character )
        {
            case 0xFF0B:
            {
                sendKeyCode( target, KeyEvent.KEYCODE_DEL );
                break;
            }

            case 0xFF0A:
            {
                if ( actionId != EditorInfo.IME_ACTION_UNSPECIFIED )
                {
                    target.performEditorAction( actionId );
                }
                else
                {
                    sendKeyCode( target, KeyEvent.KEYCODE_ENTER );
                }
                break;
            }

            // Falls through on purpose, so this code is typed as a space.
            case 0xFFC8:
            {
                character = ' ';
            }

            default:
            {
                // Characters below 0x20 are dropped.
                if ( character >= 0x20 )
                {
                    // With no view the state is -1, so neither branch below touches the view.
                    int state = ( keyboardView == null ) ? ( -1 ) : ( keyboardView.getNextCapitals() );

                    // Under shift lock a space turns next-capitals back on. Any other character
                    // clears a one-shot capital.
                    if ( shiftLocked == true && character == ' ' )
                    {
                        if ( state == 0 )
                            keyboardView.setNextCapitals( 1 );
                    }
                    else
                    {
                        if ( state == 1 )
                            keyboardView.setNextCapitals( 0 );
                    }

                    singleChar.setCharAt( 0, character );
                    expectedCursorPos = selectionStart + 1;
                    // Setting the composing region to the selection before committing makes the
                    // character replace any selected text, all in one batch. expectedCursorPos marks
                    // the position just after it.
                    target.beginBatchEdit();
                    target.setComposingRegion( selectionStart, selectionEnd );
                    target.commitText( singleChar, 1 );
                    target.endBatchEdit();
                }

                break;
            }
        }
    }

    private void insertSuggestion( CharSequence target, int stackPos )
    {
        int clampedLen;

        // Suggestions are cut to 63 characters. Empty text adds nothing.
        clampedLen = Math.min( target.length(), 63 );
        if ( clampedLen != 0 )
        {
            TextToken additional;
            byte flags = 2;

            additional = CommandEncoder.blockPool.acquire();
            additional.start = 0;
            // Flags 2 marks a suggestion of at least two characters starting with an upper-case
            // letter. hasExactMatch looks for this flag.
            if ( target.length() < 2 || TextUtil.isUpperLetter( target.charAt( 0 ) ) == false )
                flags = 0;

            additional.type = flags;
            additional.text.append( target, 0, clampedLen );
            CommandEncoder.appendWeightsLimited( additional.buffer.values, 0, additional.text, clampedLen );
            additional.buffer.size = clampedLen;
            additional.length = 63;
            // A position past the end of the stack appends.
            SymbolDecoder.nodeStack.add( Math.min( stackPos, SymbolDecoder.nodeStack.size() ), additional );
        }
    }

    private void resetState( boolean fullReset, int expected )
    {
        if ( candidateView != null )
        {
            candidateView.clearStrip();
        }

        candidateBuffer.reset();
        // Only a non-full reset clears the node stack and pool. A full reset keeps them.
        if ( fullReset == false )
        {

            SymbolDecoder.nodeStack.clear();
            CommandEncoder.blockPool.clear();

        }

        autoCapPending = expected;
        SymbolDecoder.dictReader.count = ( KeyboardSettings.spaceInsertsSuggestionEnabled == false ) ?
                                         ( 127 ) : ( 107 );
        SymbolDecoder.dictReader.start = ( keyboardView != null &&
                                           keyboardView.hasLeftSwipeKey() == false );
        SymbolDecoder.dictReader.end = SymbolDecoder.dictReader.marker;
    }

    private boolean getOptionFlag()
    {
        // editStart is read as a boolean resource id. 0 is not a valid id and gives false.
        return ( editStart != 0 ) ? ( resources.getBoolean( editStart ) ) : ( false );
    }

    private boolean isSentenceStart( boolean useTrackedText )
    {
        boolean result = true;

        // A cursor at offset 0 always counts as a sentence start.
        if ( selectionStart != 0 )
        {
            // Pending composing text rules out a sentence start.
            if ( TextInputState.composing.length() == 0 )
            {
                if ( composeMode == false )
                {
                    CharSequence input;
                    int trackedLen;
                    boolean okay = false;

                    if ( useTrackedText == false )
                    {
                        InputConnection connection = getCurrentInputConnection();
                        // No connection reads as not a sentence start, but null text before the
                        // cursor reads as one. Empty text also ends as true because the loop does
                        // not run.
                        if ( connection == null ) return false;
                        input = connection.getTextBeforeCursor( 8, 0 );
                        if ( input == null ) return true;
                    }
                    else
                    {
                        input = recentText;
                    }

                    trackedLen = input.length() - 1;

                    for ( int a = trackedLen; a >= 0; a-- )
                    {
                        char letter = input.charAt( a );

                        switch ( letter )
                        {
                            case '\r':
                            case '\n':
                                return true;

                            case ' ':
                                okay = true;
                                continue;
                        }

                        // Newlines return at once and spaces are skipped. A period counts only
                        // with at least one space after it, so "end. " is a start and "e.g." is
                        // not. Other characters defer to TextUtil.isSentenceEnd.
                        return ( letter == '.' ) ? ( okay ) : ( TextUtil.isSentenceEnd( letter ) );
                    }
                }
                else
                {
                    result = ( TextInputState.mode == 1 ) ||
                             ( TextInputState.pendingCount != 0 &&
                               TextUtil.isSentenceEnd( TextInputState.lastChar ) );
                }
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    private int lookupWordIndex( int slot )
    {
        int bucket, packedBlockData, smart;

        packedBlockData = candidateTypes[ slot ] & 0xFFFF;
        // The bucket joins two payload lookups: the entry for the low type byte shifted left 5,
        // ORed with the entry for the high byte.
        bucket = SymbolDecoder.payload[ ( packedBlockData & 255 ) ] << 5;
        bucket |= SymbolDecoder.payload[ ( packedBlockData >>> 8 ) ];

        int min = rangeStarts[ slot ];
        int max = rangeEnds[ slot ];

        // The two cached words in classFirstSymbol and classSecondSymbol count only while
        // classStamp tags the bucket with the current scanStamp. The top bit is masked off for the
        // range test but kept in the returned value.
        if ( classStamp[ bucket ] == scanStamp )
        {
            int str = classFirstSymbol[ bucket ] & 0x7FFFFFFF;
            if ( str >= min && str < max ) return classFirstSymbol[ bucket ];

            str = classSecondSymbol[ bucket ] & 0x7FFFFFFF;
            if ( str >= min && str < max ) return classSecondSymbol[ bucket ];
        }

        // Past 0xF7FF nothing is read and the result is 0; else the int at bucket*4 + pairTable
        // holds two 16-bit word indexes, low half tried first. Each must lie in [min, max) and
        // pass matchesMask, else 0.
        if ( min > 0xF7FF )
        {
            smart = 0;
        }
        else
        {
            int i, bitmask;

            i = SymbolDecoder.lastN;
            bitmask = CommandEncoder.dataBuffer.getInt
                      ( ( bucket << 2 ) + SymbolDecoder.pairTable );
            smart = bitmask & 0xFFFF;
            if ( smart < min || smart >= max || !CommandEncoder.matchesMask( smart, i ) )
            {
                smart = bitmask >>> 16;
                if ( smart < min || smart >= max || !CommandEncoder.matchesMask( smart, i ) )
                    smart = 0;
            }
        }
        return smart;
    }

    private int computeCapsMode( boolean preferShift )
    {
        int result = 0;
        int targetCaps = ( keyboardView == null ) ? ( 0 ) : ( keyboardView.getNextCapitals() );

        // Order matters. Auto-capitals in TextInputState mode 1 win first, then shift lock (2),
        // then a caps state above 1 (3), then a capitalized composing word (1). autoCapPending is
        // returned only when it is 4 or preferShift is set, else 0.
        if ( autoCapEnabled == true && targetCaps <= 1 && TextInputState.mode == 1 &&
             ( TextInputState.composing.length() == 0 ||
               TextUtil.changesWhenLowerCased( TextInputState.composing.charAt( 0 ) ) ) )
        {
            result = 1;
        }
        else
        {
            if ( shiftLocked == true )
            {
                result = 2;
            }
            else
            {
                if ( targetCaps > 1 )
                {
                    result = 3;
                }
                else
                {
                    if ( TextInputState.composing.length() > 0 &&
                         TextUtil.changesWhenLowerCased( TextInputState.composing.charAt( 0 ) ) )
                    {
                        result = 1;
                    }
                    else
                    {
                        result = ( autoCapPending == 4 || preferShift == true ) ? ( autoCapPending ) : ( 0 );
                    }
                }
            }
        }

        return result;
    }

    private void updateSuggestion( char letter )
    {
        int len, winPosition, minLen;
        TextToken m;
        short targetWeight = -1;

        if ( SymbolDecoder.nodeStack.size() != 0 )
        {
            int filter = SymbolDecoder.dictReader.errors;
            m = SymbolDecoder.nodeStack.get( 0 );
            len = m.buffer.size;

            // Only the top stack token is reworked, and only once it has 6 or more keys.
            if ( len >= 6 )
            {
                winPosition = CommandEncoder.findBackwardMatch( m.buffer.values, 0, len );
                // A negative match, or a match at 0 on a token longer than 6 keys, falls back to
                // 1. Tokens under 10 keys cap the position at 2. Example: len 8 and a match at 4
                // give winPosition 2 and prefixLength 6.
                if ( winPosition >= 0 && ( winPosition != 0 || len <= 6 ) )
                {
                    if ( winPosition > 2 && len < 10 ) winPosition = 2;
                }
                else
                {
                    winPosition = 1;
                }

                int prefixLength = m.buffer.size - winPosition;
                cacheStore.rank = prefixLength;
                targetWeight = CommandEncoder.charWeightTable
                               [ ( CommandEncoder.charToIndex[ letter ] & 255 ) ];

                // If the typed letter's weight already occurs in the tail after the prefix,
                // nothing changes.
                for ( int i = prefixLength; i < len; i++ )
                    if ( CommandEncoder.charWeightTable[
                                m.buffer.values[ i ] ] == targetWeight )
                        return;

                for ( int i = 0; i < prefixLength; i++ )
                    cacheStore.buffer[ i ] = CommandEncoder.charWeightTable[
                                                m.buffer.values[ i ] ];

                cacheStore.index = 0;
                // Entries longer than the token plus one are skipped, with one more allowed when
                // winPosition is 0 or 1. Example: len 8 with winPosition 2 gives minLen 9.
                minLen = len + 1 + ( winPosition <= 1 ? 1 : 0 );
                boolean matches;
                int cursor = 0, match = -1;

                matches = CommandEncoder.walkState( cacheStore, 7, 0 );
                if ( matches == true )
                {
                    for ( int i = cacheStore.index, j = cacheStore.lower; i < j; i++ )
                    {
                        int entryFreq = CommandEncoder.getLevel( i, filter );

                        if ( entryFreq > minLen || entryFreq == 0 ||
                                CommandEncoder.hasCodeBefore( i, targetWeight,
                                                              prefixLength ) == false )
                        {
                            continue;
                        }

                        int itch = CommandEncoder.getGlyphWidth( i );
                        if ( itch > match )
                        {
                            cursor = i;
                            match = itch;
                        }
                    }

                    // The alternate range is scanned only when the primary range gave no pick,
                    // with cursor 0 standing for none.
                    if ( cursor == 0 )
                    {
                        for ( int i = cacheStore.upper, j = cacheStore.count; i < j; i++ )
                        {
                            int entryFreq = CommandEncoder.getLevel( i, filter );

                            if ( entryFreq > minLen || entryFreq == 0 ||
                                    CommandEncoder.hasCodeBefore( i, targetWeight,
                                                                  prefixLength ) == false )
                            {
                                continue;
                            }

                            int itch = CommandEncoder.getGlyphWidth( i );
                            if ( itch > match )
                            {
                                cursor = i;
                                match = itch;
                            }
                        }
                    }

                    // With bestScore at 0, considerCandidate replaces this pick with any positive
                    // score or higher priority.
                    if ( cursor != 0 )
                    {
                        bestScore = 0;
                        selectedCandidate = cursor;
                    }
                }
            }
        }
    }

    private void commitComposing( int start, int end )
    {
        InputConnection connection = getCurrentInputConnection();
        if ( connection != null )
        {
            int s;
            boolean noSuggest;

            s = TextInputState.scratchBuffer.length();
            expectedCursorPos = start + s;
            // The scratch buffer must hold at least one character. With a trailing space the
            // cursor goes back before that space: start 10 and "word " put it at 14.
            noSuggest = ( TextInputState.scratchBuffer.charAt( s - 1 ) == ' ' );

            connection.beginBatchEdit();
            connection.setComposingRegion( start, end );
            if ( noSuggest == true )
            {
                connection.commitText( TextInputState.scratchBuffer, 1 );
                connection.setSelection( start + s - 1, start + s - 1 );
            }
            else
            {
                connection.commitText( TextInputState.scratchBuffer, 1 );
            }
            // Composing bookkeeping is cleared inside the batch. resetComposing runs after the
            // batch ends.
            composeStart = -1;
            candidateCount = 0;
            compLength = 0;
            isLongPressing = false;
            TextInputState.scratchBuffer.setLength( 0 );
            connection.endBatchEdit();
            editEnd = 1;
            resetComposing( true, true, true );
        }
    }

    private void handleKeyInput(InputConnection ic, char primaryCode) {
        switch (primaryCode) {
            case ' ':
                {
                    capitalizeNext = 0;
                    int nodeLen = TextInputState.composing.length();
                    int caps = keyboardView == null ? -1 : keyboardView.getNextCapitals();
                    if (doubleSpaceEnabled) {
                        long now = SystemClock.uptimeMillis();
                        // A second space within the timeout replaces the spaces with the configured text
                        if (now <= doubleTapDeadline) {
                            commitBuffer.setLength(0);
                            commitBuffer.append(KeyboardSettings.doubleSpaceReplacementText);
                            if (autoSpace) {
                                commitBuffer.append(' ');
                            }
                            // With auto-space on, all pending spaces are replaced; otherwise only
                            // the one space already typed. Example: cursor 10 with 2 pending gives
                            // the region 8..10.
                            int delLen = autoSpace ? TextInputState.pendingCount : 1;
                            if (isKeyboardLocked && autoCapEnabled && caps == 0) {
                                keyboardView.setNextCapitals(1);
                            }
                            int start = this.selectionStart - delLen;
                            expectedCursorPos = commitBuffer.length() + start;
                            // Every commit sets a composing region and then commits inside one
                            // batch edit, so commitText replaces exactly that region as a single
                            // edit. A new cursor position of 1 puts the cursor after the inserted
                            // text.
                            ic.beginBatchEdit();
                            ic.setComposingRegion(start, this.selectionStart);
                            ic.commitText(commitBuffer, 1);
                            ic.endBatchEdit();
                            if (autoSpace) {
                                if (isKeyboardLocked) {
                                    TextInputState.beginComposing(KeyboardSettings.doubleSpaceReplacementText
                                      .charAt(KeyboardSettings.doubleSpaceReplacementText.length() - 1), 1);
                                    autoCapPending = 1;
                                } else {
                                    TextInputState.setComposing(KeyboardSettings.doubleSpaceReplacementText, 0, 0, false, true, 0);
                                }
                                requestSuggestions(false);
                                break;
                            }
                            resetComposing(true, true, true);
                            break;
                        }
                        doubleTapDeadline = now + KeyboardSettings.doubleSpaceDelay;
                    }
                    if (shiftLocked) {
                        if (caps == 0) {
                            keyboardView.setNextCapitals(1);
                        }
                    } else if (caps == 1) {
                        keyboardView.setNextCapitals(0);
                    }
                    if (SubstTable.count != 0 && TextInputState.prefixLength == 0 && nodeLen > 0 && nodeLen <= KeyboardSettings.maxKeyLength) {
                        CharSequence substitution = SubstTable.lookup(TextInputState.composing);
                        if (substitution != null) {
                            if (autoSpace) {
                                commitBuffer.setLength(0);
                                commitBuffer.append(substitution);
                                commitBuffer.append(' ');
                                substitution = commitBuffer;
                            }
                            int start = this.selectionStart - nodeLen;
                            expectedCursorPos = substitution.length() + start;
                            ic.beginBatchEdit();
                            ic.setComposingRegion(start, this.selectionStart);
                            ic.commitText(substitution, 1);
                            ic.endBatchEdit();
                            resetComposing(true, true, true);
                            break;
                        }
                    }
                    if (shiftLocked && caps == 0) {
                        keyboardView.setNextCapitals(1);
                    }
                    int spaceHandled = 0;
                    ArrayList<TextToken> spaceResults = candidateBuffer.tokens;
                    // An empty word turns the space into a plain pending space counted in
                    // pendingCount for later punctuation to replace. With spaceSuggestionIndex <= 0
                    // this happens only for the first space, and not in mode 1.
                    if (nodeLen == 0 && (KeyboardSettings.spaceSuggestionIndex > 0 || TextInputState.pendingCount == 0 && TextInputState.mode != 1)) {
                        TextInputState.pendingCount++;
                        expectedCursorPos = this.selectionStart + 1;
                        ic.beginBatchEdit();
                        ic.setComposingRegion(this.selectionStart, this.selectionStart);
                        ic.commitText(" ", 1);
                        ic.endBatchEdit();
                        break;
                    }
                    if (nodeLen == 1 && !TextUtil.isStrongChar(TextInputState.composing.charAt(0))) {
                        char ch = TextInputState.composing.charAt(0);
                        if (autoSpace && TextInputState.pendingCount != 0 && TextUtil.isClosingPunct(ch)) {
                            doubleSpaceBuffer.setCharAt(0, ch);
                            int start = expectedCursorPos = this.selectionStart - TextInputState.pendingCount - 1;
                            ic.beginBatchEdit();
                            ic.setComposingRegion(start, this.selectionStart);
                            ic.commitText(doubleSpaceBuffer, 1);
                            ic.endBatchEdit();
                            TextInputState.pendingCount = 0;
                            TextInputState.lastChar = TextInputState.composing.charAt(0);
                            spaceHandled = 1;
                        } else if (ch == '-' && TextInputState.pendingCount != 0 && KeyboardSettings.autoCapitalize) {
                            // Replace hyphen with em dash
                            TextInputState.composing.setCharAt(0, '\u2014');
                            doubleSpaceBuffer.setCharAt(0, '\u2014');
                            int start = this.selectionStart - TextInputState.pendingCount;
                            expectedCursorPos = doubleSpaceBuffer.length() + start;
                            ic.beginBatchEdit();
                            ic.setComposingRegion(start, this.selectionStart);
                            ic.commitText(doubleSpaceBuffer, 1);
                            ic.endBatchEdit();
                            TextInputState.pendingCount = 0;
                            TextInputState.lastChar = '\u2014';
                            spaceHandled = 1;
                        } else {
                            spaceHandled = 0;
                        }
                    } else if (!spaceResults.isEmpty() && nodeLen >= KeyboardSettings.spaceSuggestionIndex) {
                        TextToken topChoice = spaceResults.get(0);
                        if (topChoice.text.length() > TextInputState.composing.length()) {
                            commitBuffer.setLength(0);
                            int start = this.selectionStart - TextInputState.composing.length();
                            int cursor = this.selectionStart;
                            // The region reaches past the cursor by prefixLength, plus
                            // suffixLength when smartSpace is on. Example: cursor 20, prefix 3
                            // and suffix 1 give an end of 24.
                            int end = TextInputState.prefixLength + cursor + (KeyboardSettings.smartSpace ? TextInputState.suffixLength : 0);
                            if (KeyboardSettings.smartSpace) {
                                // When more than one space is pending, or none is pending but the
                                // top choice's first weight exceeds lastCommitChar after a closing
                                // punctuation mark or em dash, the pending spaces join the
                                // replaced region and one space is written before the word.
                                // Otherwise the spaces stay, unless the choice both starts and
                                // ends with closing punctuation.
                                if (TextInputState.pendingCount <= 1
                                  && (TextInputState.pendingCount != 0 || topChoice.buffer.values[0] <= lastCommitChar
                                  || !TextUtil.isClosingPunct(TextInputState.lastChar) && TextInputState.lastChar != '\u2014')) {
                                    if (TextInputState.pendingCount > 0 && TextUtil.isClosingPunct(topChoice.text.charAt(0))
                                      && TextUtil.isClosingPunct(topChoice.text.charAt(topChoice.buffer.size - 1))) {
                                        start -= TextInputState.pendingCount;
                                    }
                                } else {
                                    start -= TextInputState.pendingCount;
                                    commitBuffer.append(' ');
                                }
                                // Cleared because the suffix is already inside the replaced
                                // region.
                                TextInputState.suffixLength = 0;
                            }
                            commitBuffer.append(topChoice.text);
                            TextInputState.displayBuffer.setLength(0);
                            TextInputState.displayBuffer.append(topChoice.text);
                            TextInputState.lastChar = topChoice.text.charAt(topChoice.text.length() - 1);
                            composeStart = start;
                            candidateCount = commitBuffer.length();
                            // Without smartSpace, a candidate whose own length differs from the
                            // typed word is committed with no trailing space and sets
                            // capitalizeNext. Otherwise a space follows and counts as the one
                            // pending space.
                            if (!KeyboardSettings.smartSpace && topChoice.buffer.size != TextInputState.composing.length()) {
                                capitalizeNext = 1;
                                TextInputState.pendingCount = 0;
                            } else {
                                commitBuffer.append(' ');
                                TextInputState.pendingCount = 1;
                                compLength = autoSpace ? 0 : 1;
                            }
                            expectedCursorPos = commitBuffer.length() + start;
                            ic.beginBatchEdit();
                            ic.setComposingRegion(start, end);
                            ic.commitText(commitBuffer, 1);
                            ic.endBatchEdit();
                            // previousMode must be saved before mode is overwritten, since the
                            // transition stored below needs both.
                            TextInputState.previousMode = TextInputState.mode;
                            TextInputState.mode = topChoice.start;
                            // The typed word and its tail are copied into scratchBuffer before
                            // both are cleared; the copy cannot move below the clearing.
                            TextInputState.scratchBuffer.setLength(0);
                            TextInputState.scratchBuffer.append(TextInputState.composing);
                            TextInputState.scratchBuffer.append(TextInputState.replacementBuffer);
                            TextInputState.composing.setLength(0);
                            TextInputState.replacementBuffer.setLength(0);
                            TextInputState.prefixLength = 0;
                            if (KeyboardSettings.suggestionsOrder != 0 && TextInputState.displayBuffer.length() != 0) {
                                // The masking keeps the index in 0..255 before the narrowing cast.
                                TokenTable.setToken(TextInputState.previousMode, TextInputState.mode,
                                  (short) (CommandEncoder.charToIndex[TextInputState.displayBuffer.charAt(0)] & 0xff));
                            }
                            requestSuggestions(false);
                            break;
                        }
                    }
                    TextToken current = candidateBuffer.current;
                    TextToken alternate = candidateBuffer.pending;
                    // The alternate is used only when there are fewer than two candidates or the
                    // first one is not of type 2. The same guard recurs in the branches below.
                    if (alternate != null && (candidateBuffer.tokens.size() < 2 || candidateBuffer.tokens.get(0).type != 2)) {
                        capitalizeNext = 0;
                        TextInputState.idleCount = 0;
                        commitBuffer.setLength(0);
                        commitBuffer.append(alternate.text);
                        int cursor = this.selectionStart;
                        int end = TextInputState.prefixLength + cursor;
                        candidateCount = commitBuffer.length();
                        composeStart = cursor - nodeLen;
                        commitBuffer.append(' ');
                        TextInputState.scratchBuffer.setLength(0);
                        TextInputState.scratchBuffer.append(TextInputState.composing);
                        TextInputState.scratchBuffer.append(TextInputState.replacementBuffer);
                        TextInputState.composing.setLength(0);
                        TextInputState.replacementBuffer.setLength(0);
                        TextInputState.prefixLength = 0;
                        // Type 0 with a nonzero mark is committed as-is and leaves the word buffer
                        // empty, with no suggestion refresh.
                        if (alternate.type == 0 && alternate.mark != 0) {
                            composing = true;
                            isEmojiOpen = true;
                            ic.beginBatchEdit();
                            ic.setComposingRegion(composeStart, end);
                            ic.commitText(commitBuffer, 1);
                            ic.endBatchEdit();
                            break;
                        }
                        // The buffer is refilled with the committed text so lastChar comes from
                        // the corrected word. The charAt assumes alternate.text is not empty.
                        TextInputState.composing.setLength(0);
                        TextInputState.composing.append(alternate.text);
                        TextInputState.lastChar = TextInputState.composing.charAt(TextInputState.composing.length() - 1);
                        expectedCursorPos = composeStart + commitBuffer.length();
                        ic.beginBatchEdit();
                        ic.setComposingRegion(composeStart, end);
                        ic.commitText(commitBuffer, 1);
                        ic.endBatchEdit();
                        // The position hint is passed only when the alternate is the current token
                        // itself.
                        int hintIndex = alternate == current ? alternate.position : -1;
                        // Suggestions are refreshed only when commitComposing reports true.
                        if (TextInputState.commitComposing(alternate.start, hintIndex,
                          (alternate.type < 8 || CommandEncoder.getGlyphWidth(SymbolDecoder.kind) < 254
                          || CommandEncoder.entryLength(SymbolDecoder.kind) >= 5)
                          && (TextInputState.mode == 1 || nodeLen > 0 || appendBase > 0))) {
                            requestSuggestions(false);
                        }
                        break;
                    }
                    if (autoCapEnabled && TextUtil.isSentenceEnd(TextInputState.composing.charAt(TextInputState.composing.length() - 1)) && caps == 0
                      && (current == null || !TextUtil.isStrongChar(current.text.charAt(0)))) {
                        keyboardView.setNextCapitals(1);
                    }
                    // A plain space is written only when neither punctuation branch above already
                    // committed one.
                    if (spaceHandled == 0) {
                        expectedCursorPos = this.selectionStart + 1;
                        ic.beginBatchEdit();
                        ic.setComposingRegion(this.selectionStart, this.selectionStart);
                        ic.commitText(" ", 1);
                        ic.endBatchEdit();
                    }
                    TextInputState.lastChar = TextInputState.composing.charAt(nodeLen - 1);
                    // The current token's hint is used only if it covers the whole typed word;
                    // otherwise the word is committed with zero hints.
                    if (current != null && current.buffer.size == nodeLen) {
                        TextInputState.commitComposing(current.start, current.position,
                          (current.type < 8 || CommandEncoder.getGlyphWidth(SymbolDecoder.kind) < 254
                          || CommandEncoder.entryLength(SymbolDecoder.kind) >= 5)
                          && (TextInputState.mode == 1 || nodeLen > 0 || appendBase > 0));
                    } else {
                        TextInputState.commitComposing(0, 0, false);
                    }
                    requestSuggestions(false);
                    capitalizeNext = 0;
                    break;
                }
            case '\uff0a':
                {
                    doubleTapDeadline = 0L;
                    // Auto-inserted spaces before an empty word are removed first. Example: cursor
                    // 15 with 2 pending moves expectedCursorPos to 13.
                    if (autoSpace && TextInputState.composing.length() == 0 && TextInputState.pendingCount != 0
                      && (actionId == 0 || TextInputState.replacementEmpty)) {
                        expectedCursorPos = this.selectionStart - TextInputState.pendingCount;
                        ic.deleteSurroundingText(TextInputState.pendingCount, 0);
                        TextInputState.pendingCount = 0;
                    } else if (actionId == 0) {
                        int nodeLen = TextInputState.composing.length();
                        TextToken alternate = candidateBuffer.pending;
                        if (alternate != null && (candidateBuffer.tokens.size() < 2 || candidateBuffer.tokens.get(0).type != 2)) {
                            composeStart = this.selectionStart - nodeLen;
                            TextInputState.scratchBuffer.setLength(0);
                            TextInputState.scratchBuffer.append(TextInputState.composing);
                            TextInputState.scratchBuffer.append(TextInputState.replacementBuffer);
                            isEmojiOpen = alternate.type == 0 && alternate.mark != 0;
                            expectedCursorPos = composeStart + alternate.text.length();
                            ic.beginBatchEdit();
                            ic.setComposingRegion(composeStart, this.selectionStart + TextInputState.prefixLength);
                            ic.commitText(alternate.text, 1);
                            ic.endBatchEdit();
                            candidateCount = TextInputState.composing.length();
                        }
                    }
                    // With an editor action set, only the action runs, so no key code is sent and
                    // no auto-capitalization is armed.
                    if (actionId != 0) {
                        ic.performEditorAction(actionId);
                        break;
                    }
                    int caps = keyboardView == null ? -1 : keyboardView.getNextCapitals();
                    if (autoCapEnabled && caps == 0) {
                        autoCapPending = 1;
                        keyboardView.setNextCapitals(1);
                    }
                    // Composing state and suggestions are updated before the key code goes out.
                    TextInputState.beginComposing(primaryCode, 0);
                    requestSuggestions(false);
                    sendKeyCode(ic, 66);
                    break;
                }
            case '\uffa0':
                {
                    expectedCursorPos = this.selectionStart + 1;
                    ic.beginBatchEdit();
                    ic.setComposingRegion(this.selectionStart, this.selectionStart);
                    // Commits a no-break space and then closes any word in progress, so the word
                    // is learned even though no ordinary space was typed.
                    ic.commitText("\u00a0", 1);
                    ic.endBatchEdit();
                    if (TextInputState.composing.length() != 0) {
                        TextToken current = candidateBuffer.current;
                        if (current != null) {
                            TextInputState.commitComposing(current.start, current.position, current.type < 8
                              || CommandEncoder.getGlyphWidth(SymbolDecoder.kind) < 254
                              || CommandEncoder.entryLength(SymbolDecoder.kind) >= 5);
                        } else {
                            TextInputState.commitComposing(CommandEncoder.searchMatch(TextInputState.composing, true), 0, true);
                        }
                        requestSuggestions(false);
                    }
                    break;
                }
            case '\uffc8':
                {
                    capitalizeNext = 0;
                    int nodeLen = TextInputState.composing.length();
                    if (nodeLen == 0) {
                        // An empty word only adds to the pending-space count; a non-empty one is
                        // committed before the space is written.
                        TextInputState.pendingCount++;
                    } else {
                        TextInputState.lastChar = TextInputState.composing.charAt(nodeLen - 1);
                        TextToken current = candidateBuffer.current;
                        if (current != null && current.text.length() == nodeLen) {
                            TextInputState.commitComposing(current.start, current.position, current.type != 8
                              || CommandEncoder.getGlyphWidth(SymbolDecoder.kind) < 254
                              || CommandEncoder.entryLength(SymbolDecoder.kind) >= 5);
                        } else {
                            TextInputState.commitComposing(0, 0, false);
                        }
                        requestSuggestions(false);
                    }
                    expectedCursorPos = this.selectionStart + 1;
                    // This is the only branch here that also records committedEnd.
                    committedEnd = this.selectionStart + 1;
                    ic.beginBatchEdit();
                    ic.setComposingRegion(this.selectionStart, this.selectionStart);
                    ic.commitText(" ", 1);
                    ic.endBatchEdit();
                    break;
                }
            default:
                doubleTapDeadline = 0L;
                // Codes at or below ' ' fall through with only the double-space timer reset.
                if (primaryCode > ' ') {
                    int caps = keyboardView == null ? -1 : keyboardView.getNextCapitals();
                    composingEnd++;
                    // The one-shot capital survives '«' and a '"' typed at the start of a word, so
                    // the letter after an opening quote is still capitalized.
                    if (caps == 1 && primaryCode != '\u00ab' && (primaryCode != '"' || TextInputState.composing.length() != 0)) {
                        keyboardView.setNextCapitals(0);
                    }
                    int nodeLen = TextInputState.composing.length();
                    // A nonzero lastCursorStart is consumed once here. Any word in progress is
                    // either re-set as composing or committed, and nodeLen is forced to 0 so the
                    // code below treats this key as the start of a new word.
                    if (lastCursorStart != 0) {
                        if (nodeLen != 0) {
                            StringBuilder word = TextInputState.composing;
                            nodeLen--;
                            char lastTyped = word.charAt(nodeLen);
                            if (!TextUtil.isStrongChar(lastTyped) && !TextUtil.isClosingPunct(lastTyped) || !TextUtil.isStrongChar(primaryCode)) {
                                TextInputState.setComposing(TextInputState.composing, lastCursorStart, -1, true, false, contextLimit);
                            } else {
                                TextInputState.commitComposing(lastCursorStart, -1, true);
                                capitalizeNext = 1;
                            }
                            nodeLen = 0;
                        }
                        lastCursorStart = 0;
                    }
                    int codeIndex = CommandEncoder.charToIndex[primaryCode] & 0xff;
                    // Once hasSeparator is set by '@' or by a point or comma inside a number,
                    // every character with an index above lastCommitChar, and '-', '_', '@', '.',
                    // is appended raw. Addresses and numbers then grow as one word instead of
                    // being split by punctuation handling.
                    if (TextInputState.hasSeparator && capitalizeNext == 0
                      && (codeIndex > lastCommitChar || primaryCode == '-' || primaryCode == '_' || primaryCode == '@' || primaryCode == '.')) {
                        int cursor = this.selectionStart;
                        this.singleChar.setCharAt(0, primaryCode);
                        expectedCursorPos = cursor + 1;
                        ic.beginBatchEdit();
                        ic.setComposingRegion(cursor, cursor);
                        ic.commitText(this.singleChar, 1);
                        ic.endBatchEdit();
                        TextInputState.composing.append(this.singleChar);
                        appendBase = 0;
                        appendTyped(false);
                        break;
                    }
                    // Codes 1..lastCommitChar are handled as punctuation, except '-', '\'', '_'
                    // and '@', which stay word characters.
                    if (codeIndex <= lastCommitChar && codeIndex != 0 && primaryCode != '-' && primaryCode != '\''
                      && primaryCode != '_' && primaryCode != '@') {
                        char previousChar;
                        // With spaces pending, previousChar is '\0', so no comparison below treats
                        // it as adjacent text.
                        if (nodeLen == 0) {
                            if (TextInputState.pendingCount == 0) {
                                previousChar = TextInputState.lastChar;
                            } else {
                                previousChar = '\0';
                            }
                        } else {
                            previousChar = TextInputState.composing.charAt(nodeLen - 1);
                        }
                        // Closing punctuation under auto-space takes the place of the pending
                        // spaces. Example: 2 pending spaces make spacesToReplace 2 and clear
                        // pendingCount.
                        if (TextUtil.isClosingPunct(primaryCode) && autoSpace) {
                            int spacesToReplace;
                            if (TextInputState.composing.length() == 0) {
                                if (TextInputState.pendingCount != 0) {
                                    spacesToReplace = TextInputState.pendingCount;
                                    TextInputState.suffixLength = 0;
                                    TextInputState.pendingCount = 0;
                                } else {
                                    spacesToReplace = 0;
                                }
                            } else {
                                int wordLength = TextInputState.composing.length();
                                char firstChar = TextInputState.composing.charAt(0);
                                char lastDigit = TextInputState.composing.charAt(wordLength - 1);
                                // Decimal point or separator inside a number
                                if (lastDigit >= '0' && lastDigit <= '9' && !TextUtil.isUpperLetter(firstChar)
                                  && (primaryCode == '.' || primaryCode == ',' && TextUtil.endsWithNumber(TextInputState.composing, 0, wordLength))) {
                                    expectedCursorPos = this.selectionStart + 1;
                                    this.singleChar.setCharAt(0, primaryCode);
                                    ic.beginBatchEdit();
                                    ic.setComposingRegion(this.selectionStart, this.selectionStart);
                                    ic.commitText(this.singleChar, 1);
                                    ic.endBatchEdit();
                                    TextInputState.composing.append(this.singleChar);
                                    appendBase = 0;
                                    appendTyped(false);
                                    // After a comma inside a number with spacing enabled,
                                    // capitalizeNext becomes 2; a point leaves it at 0.
                                    capitalizeNext = primaryCode == ',' && (autoSpace || punctuationSpace) ? 2 : 0;
                                    TextInputState.hasSeparator = true;
                                    break;
                                }
                                spacesToReplace = 0;
                            }
                            int hintPosition = 0;
                            if (TextUtil.isSentenceEnd(primaryCode)) {
                                int treatAsText = 0;
                                // A '.' after a character at or above 'A' is appended on trial and
                                // parsed. A negative result treats the dot as part of the text, a
                                // positive one is an entry to commit, and zero rolls the dot back
                                // through setLength(nodeLen).
                                if (primaryCode == '.' && nodeLen >= 1 && TextInputState.composing.charAt(nodeLen - 1) >= 'A') {
                                    TextInputState.idleCount = 0;
                                    TextInputState.composing.append(primaryCode);
                                    int entryIndex = CommandEncoder.parseSequence(TextInputState.composing, true);
                                    if (entryIndex < 0) {
                                        treatAsText = 1;
                                    } else if (entryIndex != 0) {
                                        TextInputState.idleCount = 0;
                                        TextInputState.lastChar = primaryCode;
                                        TextInputState.setComposing(TextInputState.composing, entryIndex, 0, false, autoSpace, contextLimit);
                                        int start = this.selectionStart - spacesToReplace;
                                        expectedCursorPos = doubleSpaceBuffer.length() + start;
                                        ic.beginBatchEdit();
                                        ic.setComposingRegion(start, this.selectionStart);
                                        doubleSpaceBuffer.setCharAt(0, primaryCode);
                                        ic.commitText(doubleSpaceBuffer, 1);
                                        ic.endBatchEdit();
                                        requestSuggestions(false);
                                        break;
                                    }
                                    TextInputState.composing.setLength(nodeLen);
                                }
                                if (treatAsText != 0) {
                                    // With bufStart 0 the dot is only appended for suggestions,
                                    // and nothing goes to the editor yet.
                                    if (SymbolDecoder.bufStart == 0) {
                                        TextInputState.idleCount = 0;
                                        TextInputState.composing.append(primaryCode);
                                        requestSuggestions(true);
                                        break;
                                    }
                                    this.singleChar.setCharAt(0, primaryCode);
                                    TextInputState.composing.append(this.singleChar);
                                    appendBase = 0;
                                    appendTyped(false);
                                    expectedCursorPos = this.selectionStart + 1;
                                    ic.beginBatchEdit();
                                    ic.setComposingRegion(this.selectionStart, this.selectionStart);
                                    ic.commitText(this.singleChar, 1);
                                    ic.endBatchEdit();
                                    break;
                                }
                                TextToken alternate = candidateBuffer.pending;
                                if (alternate != null && (candidateBuffer.tokens.size() < 2 || candidateBuffer.tokens.get(0).type != 2)) {
                                    commitBuffer.setLength(0);
                                    commitBuffer.append(alternate.text);
                                    commitBuffer.append(primaryCode);
                                    int extraSpace;
                                    // With no prefix but a suffix, the replaced region reaches one
                                    // character past the cursor. scratchBuffer gets a space too,
                                    // so it still holds the text that was replaced.
                                    if (TextInputState.prefixLength == 0 && TextInputState.suffixLength != 0) {
                                        extraSpace = 1;
                                    } else {
                                        extraSpace = 0;
                                    }
                                    int end = this.selectionStart + TextInputState.prefixLength + extraSpace;
                                    TextInputState.scratchBuffer.setLength(0);
                                    TextInputState.scratchBuffer.append(TextInputState.composing);
                                    TextInputState.scratchBuffer.append(TextInputState.replacementBuffer);
                                    if (extraSpace > 0) {
                                        TextInputState.scratchBuffer.append(' ');
                                    }
                                    TextInputState.composing.setLength(0);
                                    TextInputState.replacementBuffer.setLength(0);
                                    TextInputState.prefixLength = 0;
                                    composeStart = this.selectionStart - nodeLen;
                                    candidateCount = alternate.text.length();
                                    compLength = 1;
                                    commitBuffer.append(' ');
                                    if (alternate.type == 0 && alternate.mark != 0) {
                                        composing = true;
                                        isEmojiOpen = true;
                                        ic.beginBatchEdit();
                                        ic.setComposingRegion(composeStart, end);
                                        ic.commitText(commitBuffer, 1);
                                        ic.endBatchEdit();
                                        break;
                                    }
                                    if (autoCapEnabled && caps == 0) {
                                        keyboardView.setNextCapitals(1);
                                    }
                                    expectedCursorPos = composeStart + commitBuffer.length();
                                    ic.beginBatchEdit();
                                    ic.setComposingRegion(composeStart, end);
                                    ic.commitText(commitBuffer, 1);
                                    ic.endBatchEdit();
                                    // The sentence-ending mark starts the next composing state,
                                    // and the space committed after it counts as one pending
                                    // space.
                                    TextInputState.beginComposing(primaryCode, 1);
                                    TextInputState.pendingCount = 1;
                                    requestSuggestions(false);
                                    break;
                                }
                                if (caps == 0) {
                                    if (autoCapEnabled) {
                                        keyboardView.setNextCapitals(1);
                                    } else {
                                        autoCapPending = 0;
                                    }
                                }
                                doubleSpaceBuffer.setCharAt(0, primaryCode);
                                int start = this.selectionStart - spacesToReplace;
                                int cursor = this.selectionStart;
                                int end = (TextInputState.prefixLength == 0 && TextInputState.suffixLength != 0 ? 1 : 0) + cursor;
                                expectedCursorPos = doubleSpaceBuffer.length() + start;
                                ic.beginBatchEdit();
                                ic.setComposingRegion(start, end);
                                ic.commitText(doubleSpaceBuffer, 1);
                                ic.endBatchEdit();
                                TextInputState.beginComposing(primaryCode, 1);
                                TextInputState.pendingCount = 1;
                                requestSuggestions(false);
                                break;
                            }
                            int hintStart;
                            // While numericResult is set, no hint is looked up.
                            if (TextInputState.numericResult == null) {
                                TextToken current = candidateBuffer.current;
                                if (nodeLen != 0) {
                                    this.singleChar.setCharAt(0, primaryCode);
                                    // The hint comes from searching the punctuation character
                                    // alone.
                                    hintStart = CommandEncoder.searchMatch(this.singleChar, false);
                                    TextToken alternate = candidateBuffer.pending;
                                    if (alternate != null && (candidateBuffer.tokens.size() < 2 || candidateBuffer.tokens.get(0).type != 2)) {
                                        int cursor = this.selectionStart;
                                        commitBuffer.setLength(0);
                                        commitBuffer.append(alternate.text);
                                        commitBuffer.append(primaryCode);
                                        composeStart = cursor - nodeLen;
                                        compLength = 1;
                                        composing = true;
                                        // Excludes the punctuation just appended, so the count is
                                        // the alternate text's length.
                                        candidateCount = commitBuffer.length() - 1;
                                        commitBuffer.append(' ');
                                        int extraSpace;
                                        if (TextInputState.prefixLength == 0 && TextInputState.suffixLength != 0) {
                                            extraSpace = 1;
                                        } else {
                                            extraSpace = 0;
                                        }
                                        int end = this.selectionStart + TextInputState.prefixLength + extraSpace;
                                        TextInputState.scratchBuffer.setLength(0);
                                        TextInputState.scratchBuffer.append(TextInputState.composing);
                                        TextInputState.scratchBuffer.append(TextInputState.replacementBuffer);
                                        if (extraSpace > 0) {
                                            TextInputState.scratchBuffer.append(' ');
                                        }
                                        TextInputState.composing.setLength(0);
                                        TextInputState.replacementBuffer.setLength(0);
                                        TextInputState.prefixLength = 0;
                                        composeStart = cursor - nodeLen;
                                        isEmojiOpen = alternate.type == 0 && alternate.mark != 0;
                                        ic.beginBatchEdit();
                                        ic.setComposingRegion(composeStart, end);
                                        ic.commitText(commitBuffer, 1);
                                        ic.endBatchEdit();
                                        break;
                                    }
                                } else if (current != null) {
                                    hintStart = current.start;
                                    hintPosition = current.position;
                                } else {
                                    hintStart = 0;
                                }
                            } else {
                                hintStart = 0;
                            }
                            // caps is -1 when there is no keyboard view, which also clears the
                            // pending auto-capital.
                            if (caps <= 1) {
                                autoCapPending = 0;
                            }
                            int start = this.selectionStart - spacesToReplace;
                            int cursor = this.selectionStart;
                            int end = (TextInputState.prefixLength == 0 && TextInputState.suffixLength != 0 ? 1 : 0) + cursor;
                            expectedCursorPos = doubleSpaceBuffer.length() + start;
                            ic.beginBatchEdit();
                            ic.setComposingRegion(start, end);
                            doubleSpaceBuffer.setCharAt(0, primaryCode);
                            ic.commitText(doubleSpaceBuffer, 1);
                            ic.endBatchEdit();
                            TextInputState.idleCount = 0;
                            // The buffer is replaced by the punctuation alone before committing,
                            // so the mark becomes its own token.
                            TextInputState.composing.setLength(0);
                            TextInputState.composing.append(primaryCode);
                            TextInputState.commitComposing(hintStart, hintPosition, false);
                        } else {
                            if (primaryCode == '"' && autoSpace && (nodeLen == 0 && (TextInputState.pendingCount != 0 || TextUtil.isUpperLetter(TextInputState.lastChar))
                              || nodeLen != 0 && TextUtil.isUpperLetter(TextInputState.composing.charAt(nodeLen - 1)))) {
                                CharSequence textBeforeCursor = ic.getTextBeforeCursor(64, 0);
                                int insideQuote = 0;
                                if (textBeforeCursor != null) {
                                    // Search backwards for the previous quote
                                    for (int i = textBeforeCursor.length() - 2; i >= 0; i--) {
                                        if (textBeforeCursor.charAt(i) == '"') {
                                            i++;
                                            char ch = textBeforeCursor.charAt(i);
                                            // A quote followed by a visible, non-closing character
                                            // opened a quotation, so the quote being typed is
                                            // taken as its closing one.
                                            if (ch >= '!' && !TextUtil.isClosingPunct(ch)) {
                                                insideQuote = 1;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // A closing quote takes the place of the pending spaces
                                if (insideQuote != 0 && nodeLen == 0 && TextInputState.pendingCount > 0) {
                                    doubleSpaceBuffer.setCharAt(0, primaryCode);
                                    int start = this.selectionStart - TextInputState.pendingCount;
                                    expectedCursorPos = doubleSpaceBuffer.length() + start;
                                    ic.beginBatchEdit();
                                    ic.setComposingRegion(start, this.selectionStart);
                                    ic.commitText(doubleSpaceBuffer, 1);
                                    ic.endBatchEdit();
                                    // After the reset, pendingCount is set back to 1, as in the
                                    // other places that commit doubleSpaceBuffer.
                                    TextInputState.reset(true);
                                    TextInputState.pendingCount = 1;
                                    if (caps == 1) {
                                        Message message = Message.obtain();
                                        message.what = 195;
                                        message.arg1 = 0;
                                        handler.sendMessage(message);
                                    }
                                    requestSuggestions(false);
                                    break;
                                }
                            }
                            CharSequence output = this.singleChar;
                            this.singleChar.setCharAt(0, primaryCode);
                            // With capitalizeNext set, no pending space and an upper-case letter,
                            // composingText is committed instead, with this letter at index 1. It
                            // counts one pending character, and expectedCursorPos advances by its
                            // length.
                            if (capitalizeNext != 0 && TextInputState.pendingCount == 0 && TextUtil.isUpperLetter(primaryCode)) {
                                composingText.setCharAt(1, primaryCode);
                                output = composingText;
                                TextInputState.pendingCount++;
                            }
                            capitalizeNext = 0;
                            // '=' after anything but '=' ends the word: it is committed raw and
                            // composing resets. A second '=' keeps composing.
                            if (primaryCode == '=' && TextInputState.prefixLength == 0 && TextInputState.composing.length() != 0
                              && TextInputState.composing.charAt(TextInputState.composing.length() - 1) != '=') {
                                expectedCursorPos = this.selectionStart + 1;
                                ic.beginBatchEdit();
                                ic.setComposingRegion(this.selectionStart, this.selectionStart);
                                ic.commitText("=", 1);
                                ic.endBatchEdit();
                                resetComposing(true, true, true);
                                break;
                            }
                            boolean previousStrong = TextUtil.isStrongChar(previousChar);
                            boolean codeStrong = TextUtil.isStrongChar(primaryCode);
                            // The character is appended when it differs in strength from the
                            // previous one, or is a different non-strong character. A nonzero
                            // parse result then commits it raw and sets errors to 2.
                            if (TextInputState.composing.length() >= 1 && (codeStrong != previousStrong || !codeStrong && primaryCode != previousChar)) {
                                TextInputState.idleCount = 0;
                                TextInputState.composing.append(primaryCode);
                                if (CommandEncoder.parseSequence(TextInputState.composing, false) != 0) {
                                    SymbolDecoder.errors = 2;
                                    expectedCursorPos = this.selectionStart + output.length();
                                    ic.beginBatchEdit();
                                    ic.setComposingRegion(this.selectionStart, this.selectionStart);
                                    ic.commitText(output, 1);
                                    ic.endBatchEdit();
                                    appendBase = 0;
                                    appendTyped(false);
                                    break;
                                }
                                TextToken current = candidateBuffer.current;
                                TextToken alternate = candidateBuffer.pending;
                                if (alternate != null && (candidateBuffer.tokens.size() < 2 || candidateBuffer.tokens.get(0).type != 2)) {
                                    int cursor = this.selectionStart;
                                    int end = this.selectionStart + TextInputState.prefixLength;
                                    TextInputState.scratchBuffer.setLength(0);
                                    // Only the first nodeLen characters are kept, leaving out the
                                    // character just appended.
                                    TextInputState.scratchBuffer.append(TextInputState.composing, 0, nodeLen);
                                    TextInputState.composing.setLength(0);
                                    TextInputState.replacementBuffer.setLength(0);
                                    TextInputState.prefixLength = 0;
                                    composeStart = cursor - nodeLen;
                                    candidateCount = nodeLen;
                                    compLength = 1;
                                    commitBuffer.setLength(0);
                                    commitBuffer.append(alternate.text);
                                    commitBuffer.append(primaryCode);
                                    expectedCursorPos = composeStart + commitBuffer.length();
                                    ic.beginBatchEdit();
                                    ic.setComposingRegion(composeStart, end);
                                    ic.commitText(commitBuffer, 1);
                                    ic.endBatchEdit();
                                    TextInputState.backspace(alternate.start);
                                    requestSuggestions(false);
                                    break;
                                }
                                expectedCursorPos = this.selectionStart + output.length();
                                ic.beginBatchEdit();
                                ic.setComposingRegion(this.selectionStart, this.selectionStart);
                                ic.commitText(output, 1);
                                ic.endBatchEdit();
                                TextInputState.backspace(current == null ? 0 : current.start);
                            } else {
                                TextInputState.idleCount = 0;
                                TextInputState.composing.append(primaryCode);
                                expectedCursorPos = this.selectionStart + output.length();
                                ic.beginBatchEdit();
                                ic.setComposingRegion(this.selectionStart, this.selectionStart);
                                ic.commitText(output, 1);
                                ic.endBatchEdit();
                            }
                        }
                        requestSuggestions(false);
                        break;
                    }
                    int cursor = this.selectionStart;
                    if (capitalizeNext != 0) {
                        capitalizeNext = 0;
                        composingText.setCharAt(1, primaryCode);
                        TextInputState.pendingCount++;
                        expectedCursorPos = composingText.length() + cursor;
                        ic.beginBatchEdit();
                        ic.setComposingRegion(cursor, cursor);
                        ic.commitText(composingText, 1);
                        ic.endBatchEdit();
                        int nextPos = cursor + 1;
                    } else {
                        this.singleChar.setCharAt(0, primaryCode);
                        expectedCursorPos = cursor + 1;
                        ic.beginBatchEdit();
                        ic.setComposingRegion(cursor, cursor);
                        ic.commitText(this.singleChar, 1);
                        ic.endBatchEdit();
                        // A word that is just '.' or '@' is dropped from composing once another
                        // character follows it.
                        if (nodeLen == 1) {
                            char firstChar = TextInputState.composing.charAt(0);
                            if (firstChar == '.' || firstChar == '@') {
                                resetComposing(true, true, false);
                                break;
                            }
                        }
                        if (primaryCode == '@') {
                            TextInputState.hasSeparator = true;
                            TextInputState.composing.append(this.singleChar);
                            appendBase = 0;
                            appendTyped(false);
                            break;
                        }
                    }
                    if (codeIndex != 0) {
                        // Crossing between strong and non-strong characters (other than '_')
                        // appends and reparses. A nonzero parse rewinds to the word and re-adds
                        // the character through appendTyped.
                        if (nodeLen != 0 && (!TextUtil.isStrongChar(primaryCode)
                          || !TextUtil.isStrongChar(TextInputState.composing.charAt(nodeLen - 1)) && primaryCode != '_')) {
                            TextInputState.idleCount = 0;
                            TextInputState.composing.append(primaryCode);
                            if (CommandEncoder.parseSequence(TextInputState.composing, false) != 0) {
                                TextInputState.composing.setLength(nodeLen);
                                TextInputState.composing.append(this.singleChar);
                                appendBase = 0;
                                appendTyped(false);
                                break;
                            }
                            TextToken current = candidateBuffer.current;
                            TextInputState.backspace(current == null ? 0 : current.start);
                            // A first character that changes when narrowed arms autoCapPending.
                            if (TextInputState.composing.length() > 0 && TextUtil.changesWhenLowerCased(TextInputState.composing.charAt(0))) {
                                autoCapPending = 1;
                            }
                            requestSuggestions(false);
                            break;
                        }
                        this.singleChar.setCharAt(0, primaryCode);
                        TextInputState.composing.append(this.singleChar);
                        appendBase = 0;
                        appendTyped(false);
                        break;
                    }
                    // Index 0 characters are appended directly. backspace runs only when a word
                    // was already in progress.
                    TextInputState.composing.append(primaryCode);
                    if (nodeLen > 0) {
                        TextToken current = candidateBuffer.current;
                        TextInputState.backspace(current == null ? 0 : current.start);
                    }
                    requestSuggestions(false);
                }
                break;
        }
    }

	class ModeHolder {
		KeyLayer kind;

		ModeHolder(KeyLayer k) {
			this.kind = k;
		}
	}

	enum ContextFetchState {
		None,
		GetInitialContext,
		AppendPrefix
	}

	private void updateSuggestions(CharSequence entry) {
		copyToClipboard(entry);
		// Entries up to maxClipLength go to the history. Longer ones are only pinned. A positive or
		// negative result from addClip shifts the adapter's color indices.
		if (entry.length() <= KeyboardSettings.maxClipLength) {
			int rv = ClipHistory.addClip(entry.toString());
			if (rv > 0) {
				ClipListAdapter adapter = (ClipListAdapter) clipListView.getAdapter();
				adapter.advanceColorIndex(rv);
				adapter.rotateColorIndices();
			} else if (rv < 0) {
				((ClipListAdapter) clipListView.getAdapter()).rotateColorIndices();
			}
		} else {
			// Colors rotate only when nothing was pinned before. Replacing an existing pin keeps
			// them.
			if (ClipHistory.getPinned() == null) {
				((ClipListAdapter) clipListView.getAdapter()).rotateColorIndices();
			}
			ClipHistory.setPinned(entry);
		}
		clipListView.scrollTo(0, 0);
		((BaseAdapter) clipListView.getAdapter()).notifyDataSetChanged();
	}

	private boolean isCursorAtBoundary(boolean bypassInputConnection) {
		boolean rv = true;
		// The caret at offset 0 always counts as a boundary, even with no input connection.
		if (selectionStart == 0) {
			return true;
		}
		if (composeMode) {
			// With candidates shown, the cursor is at a boundary only when TextInputState.mode != 0
			// and nothing is composing.
			if (TextInputState.mode == 0 || TextInputState.composing.length() != 0) {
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
		TextToken token = CommandEncoder.blockPool.acquire();
		// Same type rule as commitNewWord: code points up to 63487 give type 5, higher ones give
		// type 3.
		token.type = SymbolDecoder.treeState.total <= 63487 ? (byte) 5 : (byte) 3;
		token.start = SymbolDecoder.treeState.total;
		token.length = (short) CommandEncoder.getGlyphWidth(token.start);
		token.position = 0;
		token.buffer.size = CommandEncoder.decodeWord(token.start, token.buffer.values);
		CommandEncoder.applyRule(token.buffer);
		CommandEncoder.decodeSymbols(token.buffer, token.text, false, true);
		CommandEncoder.transformText(token.text, SymbolDecoder.startOffset);
		SymbolDecoder.nodeStack.add(clipIdx, token);
	}

	private void commitChar(InputConnection ic, char c) {
		handleKeyChar(ic, c);
	}

	private void showClipMenu(final CharSequence entry, final int clipIdx) {
		Resources rsrc = resources;
		String[] dialogOptions = new String[2];
		dialogOptions[0] = rsrc.getString(R.string.Copy);
		dialogOptions[1] = rsrc.getString(R.string.Delete);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme(KeyboardSettings.colorScheme == 1));
		builder.setItems(dialogOptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog and popup state are cleared before acting, so the action can open a
				// new popup.
				RuContextKeyboard.this.activeDialog = null;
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
		this.activeDialog = builder.create();
		this.activeDialog.setCanceledOnTouchOutside(true);
		this.activeDialog.setOnDismissListener(this);
		popupState = PopupType.ClipContextMenu;
		Window window = this.activeDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// An input method has no activity window, so the dialog is attached to the keyboard's
		// window token.
		lp.token = this.keyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		ListView listView = this.activeDialog.getListView();
		if (listView != null) {
			listView.setFocusable(false);
		}
		this.activeDialog.show();
	}

	private void removeClipEntry(int clipIdx) {
		// This must be computed before removeClip, because removal changes size().
		boolean remove = clipIdx == ClipHistory.size();
		ClipHistory.removeClip(clipIdx);
		((ClipListAdapter) clipListView.getAdapter()).advanceColorIndex(clipIdx);
		if (remove) {
			clipListView.setSelection(clipIdx - 1);
		}
		// The newest remaining clip becomes the system clipboard content
		if (ClipHistory.size() > 0) {
			copyToClipboard(ClipHistory.getClip(0));
		} else {
			copyToClipboard("");
		}
		((BaseAdapter) clipListView.getAdapter()).notifyDataSetChanged();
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
		// after fastTapLimit ms. No state is touched before that.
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
			handler.sendMessageDelayed(message, KeyboardSettings.fastTapLimit);
			return;
		}
		capsMode = computeCapsMode(shown);
		// A numeric result replaces all word candidates. The pool and nodeStack are cleared first,
		// so it is the only entry.
		if (TextInputState.numericResult != null) {
			CommandEncoder.blockPool.clear();
			SymbolDecoder.nodeStack.clear();
			candidateBuffer.tokens = SymbolDecoder.nodeStack;
			candidateBuffer.addToken(TextInputState.numericResult, 0, (byte) 1);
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
		inputState.flags = autoCapPending;
		inputState.isActive = false;
		CommandEncoder.findStem(inputState.start, inputState.end, inputState.mark, inputState.buffer, inputState.count2, inputState.flags);
		refreshSuggestions();
	}

	private boolean handleCandidateTap(boolean handleLongTap) {
		Rect hitRect = new Rect();
		ListView listView = this.clipListView;
		int childCount = listView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = listView.getChildAt(i);
			child.getHitRect(hitRect);
			if (hitRect.contains(clipTouchX, clipTouchY)) {
				int clipIdx = listView.getFirstVisiblePosition() + i;
				CharSequence clip = ClipHistory.getClip(clipIdx);
				if (clip.length() > 0) {
					if (handleLongTap) {
						showClipMenu(clip, clipIdx);
					} else {
						commitSequence(clip);
						if ((cursorPadFlags & 33554432) != 0) {
							flush();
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
			if (TextInputState.mode != 1 || ((!KeyboardSettings.spaceInsertsSuggestionEnabled && KeyboardMetrics.rowCount != 2) || TextInputState.composing.length() == 0)) {
				isAlphaMode = false;
			}
			int haptics = KeyboardSettings.colorMarkupSecondary && (TextInputState.mode != 1 || isAlphaMode) ? 1 : 0;
			int instanceCode = (haptics == 0 || isAlphaMode) ? 0 : KeyboardMetrics.layoutVariant;
			int maxItems;
			if (KeyboardMetrics.pageWidth > KeyboardMetrics.screenWidth) {
				candidateView.resetLayout();
			}
			boolean z2 = TextInputState.mode == 1 && TextInputState.composing.length() == 0;
			candidateView.setTreatCombinedOrderingAsAlphaOrdering(z2);
			ArrayList<TextToken> tokens = candidateBuffer.tokens;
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
				for (TextToken token : candidateBuffer.tokens) {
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
				SymbolDecoder.shownCount = itemsAdded;
			} else {
				candidateView.startSuggestions(tokens.get(0));
				SymbolDecoder.shownCount = 16;
			}
			candidateView.alignRow();
		}
	}

	private void scheduleLongPress(int mode) {
		if (generation != 0) {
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
		AlertDialog.Builder dlg = new AlertDialog.Builder(this, getDialogTheme(KeyboardSettings.colorScheme == 1));
		dlg.setMessage(resources.getString(R.string.SpecificWordAlreadyPresentInDictionary, new Object[]{word}));
		dlg.setPositiveButton(R.string.OK, null);
		this.activeDialog = dlg.create();
		popupState = PopupType.Confirmation;
		this.activeDialog.setCanceledOnTouchOutside(true);
		this.activeDialog.setOnDismissListener(this);
		Window window = this.activeDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.token = this.keyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		// Clears FLAG_DIM_BEHIND so the app behind is not dimmed.
		window.clearFlags(2);
		this.activeDialog.show();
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
			handler.sendMessageDelayed(msg, KeyboardSettings.fastTapLimit);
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
			candidateView.clearSlots();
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
		if (SymbolDecoder.nodeStack.isEmpty() && appendBase > 0) {
			requestSuggestions(false);
		} else {
			refreshSuggestions();
		}
	}

	private void commitNewWord(int startAddress) {
		if (candidateView != null) {
			// lastPressTime marks when the delayed long-press from scheduleLongPress may fire.
			lastPressTime = SystemClock.uptimeMillis() + KeyboardSettings.gestureSensitivity;
			CommandEncoder.blockPool.clear();
			TextToken tk = CommandEncoder.blockPool.acquire();
			tk.start = startAddress;
			tk.type = startAddress <= 63487 ? (byte) 5 : (byte) 3;
			tk.position = -1;
			tk.buffer.size = CommandEncoder.decodeWord(startAddress, tk.buffer.values);
			CommandEncoder.applyRule(tk.buffer);
			CommandEncoder.decodeSymbols(tk.buffer, tk.text, false, true);
			CommandEncoder.transformText(tk.text, autoCapPending);
			SymbolDecoder.nodeStack.clear();
			SymbolDecoder.nodeStack.add(tk);
			candidateView.beginSuggestions(0, 0, 0, 0, TextInputState.mode == 1, 1, false);
			candidateView.startSuggestions(tk);
			candidateView.alignRow();
		}
	}

	@TargetApi(23)
	private void setNavBarColor(boolean isLandscape) {
		// In landscape the bar uses navigationBarColor, falling back to opaque black. In
		// portrait it is 0, fully transparent.
		getWindow().getWindow().setNavigationBarColor(isLandscape ? KeyboardSettings.navigationBarColor != 0 ? KeyboardSettings.navigationBarColor : -16777216 : 0);
	}

	public static void markTouchTime() {
		lastKeyTime = SystemClock.uptimeMillis();
	}

	private void setCandidatesVisible(boolean visible) {
		boolean z = true;
		// On hasSdk28 the view follows visible, and the strip is suspended while candidates are
		// not shown. Otherwise the view is shown only when both visible and composeMode are
		// true.
		if (KeyboardSettings.hasSdk28) {
			setCandidatesViewShown(visible);
			setExtractViewShown(false);
			setExtractViewShown(true);
			if (composeMode) {
				z = false;
			}
			SuggestionStripView.setSuspended(z, this.candidateView);
			return;
		}
		if (!visible || !composeMode) {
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
		this.keyboardLayout = new LinearLayout(this);
		LinearLayout.LayoutParams kbLp = new LinearLayout.LayoutParams(0, KeyboardMetrics.topInset + KeyboardMetrics.bandHeight);
		// Width 0 with weights: the keyboard takes bottomMargin parts and the list takes 100 minus
		// that, so together they split the row as percentages.
		kbLp.weight = (float) KeyboardMetrics.bottomMargin;
		this.keyboardView.setLayoutParams(kbLp);
		this.clipListView = new ListView(this);
		this.clipListView.setAdapter(new ClipListAdapter(this));
		this.clipListView.setVerticalScrollBarEnabled(true);
		this.clipListView.setFocusable(false);
		this.clipListView.setClickable(true);
		this.clipListView.setChoiceMode(1);
		this.clipListView.setOnTouchListener(new View.OnTouchListener() {
			private int downX;
			private boolean tapPending;
			private int downY;

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
					case 0:
						RuContextKeyboard.this.clipTouchX = downX = (int) e.getX();
						RuContextKeyboard.this.clipTouchY = downY = (int) e.getY();
						this.tapPending = true;
						// Long-press check for the touched clip
						Message msg = Message.obtain();
						msg.what = 120;
						// The same counter value goes into paddingLeft and message 120, so both
						// the tap check and the delayed message refer to this one touch.
						RuContextKeyboard.this.paddingLeft = ++RuContextKeyboard.this.keyCount;
						msg.arg1 = RuContextKeyboard.this.paddingLeft;
						RuContextKeyboard.this.handler.sendMessageDelayed(msg, (long) KeyboardSettings.longTapDelay);
						return false;
					case 1:
						// Post-increment: the tap only counts if no move or new touch changed
						// keyCount since the down event. The increment also makes keyCount differ
						// from the value message 120 carried in arg1.
						if (this.tapPending && RuContextKeyboard.this.keyCount++ == RuContextKeyboard.this.paddingLeft) {
							RuContextKeyboard.this.clipTouchX = (int) e.getX();
							RuContextKeyboard.this.clipTouchY = (int) e.getY();
							if (RuContextKeyboard.this.handleCandidateTap(false)) {
								return true;
							}
						}
						return false;
					case 2:
						RuContextKeyboard.this.clipTouchX = (int) e.getX();
						RuContextKeyboard.this.clipTouchY = (int) e.getY();
						// Movement past spacingPx on either axis cancels the tap and bumps
						// keyCount. Example: down at (10,10), move to (10,25) with spacingPx 12
						// gives 15 > 12.
						if (Math.max(Math.abs(this.downX - RuContextKeyboard.this.clipTouchX), Math.abs(this.downY - RuContextKeyboard.this.clipTouchY)) > KeyboardMetrics.spacingPx) {
							this.tapPending = false;
							RuContextKeyboard.this.keyCount++;
						}
						return false;
					default:
						return false;
				}
			}
		});
		LinearLayout.LayoutParams clpv = new LinearLayout.LayoutParams(0, (KeyboardMetrics.topInset + KeyboardMetrics.bandHeight) + KeyboardMetrics.sidePadding);
		clpv.weight = (float) (100 - KeyboardMetrics.bottomMargin);
		this.clipListView.setLayoutParams(clpv);
		this.clipListView.setVisibility(8);
		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
		this.keyboardLayout.setLayoutParams(clp);
		this.keyboardLayout.setOrientation(0);
		this.keyboardLayout.addView(this.clipListView);
		this.keyboardLayout.addView(this.keyboardView);
		this.keyboardLayout.setLayoutTransition(null);
		// FOCUS_BLOCK_DESCENDANTS keeps the list and keys from taking focus away from the editor.
		this.keyboardLayout.setDescendantFocusability(393216);
	}

	private void resetComposition() {
		if (pressedKeys != 0) {
			clearCandidates();
		}
		if (activeDialog != null) {
			activeDialog.cancel();
		}
		// A pinned clip hides the list. In the cursor pad it is also unpinned and the pad is left.
		if (!(keyboardView == null || clipListView == null || ClipHistory.getPinned() == null)) {
			clipListView.setVisibility(8);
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
		File extScopeDataDir = this.extScopeDataDir;
		SharedPreferences prefs = this.preferences;
		// TokenTable is saved only when suggestionsOrder is nonzero and the table is loaded. The other
		// stores are written only when dirty.
		if (KeyboardSettings.suggestionsOrder != 0 && TokenTable.isLoaded()) {
			TokenTable.save(extScopeDataDir, prefs);
		}
		if (WordDictionary.isDirty()) {
			WordDictionary.saveDictionary(extScopeDataDir, prefs);
		}
		if (ActionStore.isDirty()) {
			ActionStore.saveDefault(extScopeDataDir, prefs);
		}
		if (SubstTable.isDirty()) {
			SubstTable.saveToFile(extScopeDataDir, prefs);
		}
		if (ClipHistory.isDirty()) {
			ClipHistory.saveToFile(extScopeDataDir, prefs);
		}
	}

	private void refreshSuggestions() {
		int limit = 2;
		int size = SymbolDecoder.nodeStack.size();
		if (SymbolDecoder.pendingQueries == 0 && SymbolDecoder.treeState.total == 0 && (editEnd != 0 || appendBase == 0
				&& (KeyboardSettings.alwaysSuggestCurrentTypedWord && TextInputState.composing.length() >= 2 || !KeyboardMetrics.useWideLayout || size < KeyboardMetrics.maxPopupItems)
				&& (SymbolDecoder.currentNode == null || SymbolDecoder.currentNode.buffer.size <= 12))) {
			// limit is 0 when editEnd is 1. It is the whole list size on a narrow layout or with
			// fewer than 2 nodes. Otherwise it stays 2.
			if (editEnd == 1) {
				limit = 0;
			} else if (!KeyboardMetrics.useWideLayout || size < 2) {
				limit = size;
			}
			if (composingEnd == 0 && TextInputState.replacementBuffer.length() != 0) {
				composingWithReplacement.setLength(0);
				composingWithReplacement.append(TextInputState.composing);
				composingWithReplacement.append(TextInputState.replacementBuffer);
				insertSuggestion(composingWithReplacement, limit);
			} else {
				insertSuggestion(TextInputState.composing, limit);
			}
		}
		if (candidateView != null) {
			// candidateBuffer.length records the request id. Message 165 carries it so delivery
			// can be matched to this request.
			candidateBuffer.count = inputState.count;
			reorderCandidates();
			inputState.menuType = ContextFetchState.None;
			Message msg2 = Message.obtain();
			msg2.what = 165;
			msg2.arg1 = candidateBuffer.count;
			msg2.arg2 = 0;
			handler.sendMessageDelayed(msg2, 1L);
			return;
		}
		// Without a strip, results are discarded, but the id is still recorded.
		candidateBuffer.reset();
		candidateBuffer.count = inputState.count;
	}

	// Moves exact and corrected matches within the suggestion list and picks the
	// candidates that are offered for automatic replacement.
	private void reorderCandidates() {
		final int typedLength = SymbolDecoder.treeState.rank;
		final ArrayList<TextToken> candidates = SymbolDecoder.nodeStack;
		this.candidateBuffer.current = null;
		this.candidateBuffer.pending = null;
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
				if (exactIndex < 0 && SymbolDecoder.treeState.total != 0 && (KeyboardSettings.alwaysSuggestCurrentTypedWord || CommandEncoder.getGlyphWidth(SymbolDecoder.treeState.total) >= 245) && SymbolDecoder.treeState.rank > 1 && this.appendBase == 0) {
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
						if (KeyboardMetrics.useWideLayout && markedIndex >= SymbolDecoder.shownCount) {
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
						final short[] tokenCodes = token.buffer.values;
						final short[] typedCodes = SymbolDecoder.codeBuffer;
						if (!TextUtil.changesWhenLowerCased(token.text.charAt(0)) || TextUtil.changesWhenLowerCased(TextInputState.composing.charAt(0))) {
							final int codeCount = token.buffer.size;
							// The codes are compared only up to the token's own length. typedCodes
							// must hold at least that many entries. Any difference demotes the
							// token from current to a possible alternate.
							for (int i = 0; i < codeCount; i++) {
								if (tokenCodes[i] != typedCodes[i]) {
									this.candidateBuffer.current = null;
									// An alternate is offered only when the symbol row is shown
									// and the token does not carry the default start.
									this.candidateBuffer.pending = !KeyboardSettings.spellingCorrectionEnabled || token.start == CommandEncoder.firstWordCode ? null : token;
									break;
								}
							}
						}
						else {
							this.candidateBuffer.current = null;
							this.candidateBuffer.pending = !KeyboardSettings.spellingCorrectionEnabled || token.start == CommandEncoder.firstWordCode ? null : token;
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
						this.candidateBuffer.pending = KeyboardSettings.spellingCorrectionEnabled && (anotherWantedToken.buffer.size == SymbolDecoder.treeState.rank || (plainIndex < 0 && anotherWantedToken.buffer.size <= SymbolDecoder.treeState.rank + 1)) ? anotherWantedToken : null;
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
					if (typedLength >= KeyboardSettings.spaceSuggestionIndex) {
						if (exactIndex > 0) {
							final TextToken exactToken = candidates.get(exactIndex);
							candidates.remove(exactIndex);
							candidates.add(0, exactToken);
						}
					}
					else if (SymbolDecoder.startValue != 1) {
						if (plainIndex > 0) {
							final TextToken firstToken = candidates.get(0);
							final TextToken plainToken = candidates.get(plainIndex);
							// && binds tighter than ||. The plain token stays put when it is short
							// and low-typed (with typedLength 3 it must also be at least 15
							// shorter in length than the first), or when the first token has more
							// than 2 fewer codes than it.
							if (plainToken.type < 6 && typedLength < 4 && (typedLength != 3 || plainToken.length + 15 <= firstToken.length) || firstToken.buffer.size + 2 < plainToken.buffer.size) {
								final TextToken topToken = candidates.get(0);
								final TextToken secondToken = candidates.get(1);
								// The top two are swapped only if the second has exactly the typed
								// length, the first is longer, and the second's start passes the
								// active mask.
								if ((topToken.type < 6 || secondToken.type >= topToken.type) && topToken.text.length() > typedLength && secondToken.text.length() == typedLength && CommandEncoder.matchesMask(secondToken.start, SymbolDecoder.lastN)) {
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
								this.candidateBuffer.pending = !KeyboardSettings.spellingCorrectionEnabled || topToken.buffer.size != SymbolDecoder.treeState.rank && (plainIndex >= 0 || topToken.buffer.size > SymbolDecoder.treeState.rank + 1) ? null : topToken;
							}
						}
						else {
							final TextToken firstToken = candidates.get(0);
							final TextToken secondToken = candidates.get(1);
							if ((firstToken.type < 6 || secondToken.type >= firstToken.type) && secondToken.type >= 3 && firstToken.text.length() > typedLength && secondToken.text.length() == typedLength && CommandEncoder.matchesMask(secondToken.start, SymbolDecoder.lastN)) {
								candidates.set(0, secondToken);
								candidates.set(1, firstToken);
							}
						}
					}
				}
			}
			else if (SymbolDecoder.treeState.total != 0 || SymbolDecoder.pendingQueries != 0) {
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
				else if (SymbolDecoder.treeState.total != 0) {
					this.addClipEntry(size);
				}
			}
			if (KeyboardMetrics.useWideLayout && candidates.size() > 2) {
				final TextToken firstToken = candidates.get(0);
				// In the wide layout, a single-code first token whose code is at or below
				// lastCommitChar moves to slot 2 when the next token starts above it.
				if (firstToken.buffer.size == 1 && firstToken.buffer.values[0] <= this.lastCommitChar && candidates.get(1).buffer.values[0] > this.lastCommitChar) {
					candidates.remove(0);
					candidates.add(2, firstToken);
				}
			}
		}
		else if (size == 1) {
			final TextToken onlyCandidate = candidates.get(0);
			if (onlyCandidate.buffer.size == TextInputState.composing.length()) {
				if (onlyCandidate.mark == 0) {
					this.candidateBuffer.current = onlyCandidate;
				}
				else if (KeyboardSettings.spellingCorrectionEnabled && onlyCandidate.mark <= 2 && onlyCandidate.mark * 3 <= onlyCandidate.buffer.size) {
					this.candidateBuffer.pending = onlyCandidate;
				}
			}
		}
		// The shared text9.nodeStack is reordered in place, so this list is the one the strip
		// shows, not a copy.
		this.candidateBuffer.tokens = SymbolDecoder.nodeStack;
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
		if (this.repeatSteps == 0) {
			this.refreshState(true);
		}
		else {
			++this.repeatStamp;
			boolean singleTap;
			if (this.repeatSteps == 1) {
				singleTap = true;
			}
			else {
				singleTap = false;
			}
			// With backspaceMode 2, multi-character composing is dropped without being committed.
			if (KeyboardSettings.backspaceMode == 2 && !singleTap) {
				this.repeatSteps = 0;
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
				this.repeatSteps = 0;
				// The previous key code is kept. 67 is KEYCODE_DEL, which changes how
				// resetComposing behaves.
				final int lastKeyCode = this.lastKeyCode;
				this.lastKeyCode = 0;
				SymbolDecoder.advanceEpoch();
				if (this.isSpaceAutoInserted) {
					this.keyboardView.refreshKeyboardState(false);
				}
				// The mode is captured here so that the view is refreshed once at the end if
				// anything in between changed it.
				final int selectionMode = KeyboardSettings.selectionMode;
				if (this.composeMode) {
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
							if (KeyboardSettings.suggestionsOrder != 0 && !this.composing) {
								// charToIndex is masked to 0..255 before being stored as a short.
								TokenTable.setToken(TextInputState.previousMode, TextInputState.mode, (short)(CommandEncoder.charToIndex[TextInputState.displayBuffer.charAt(0)] & 0xFF));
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
						final boolean sentenceStart = this.isSentenceStart(!this.composeMode);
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

	@Override
	public void onCharCommitted(char ch) {
		commitChar(ch);
	}

	@Override
	public void onKeyPressed() {
		onReleaseFeedback();
	}

	@Override
	public void onStripShow() {
		onPressFeedback();
	}

	@Override
	public void onStripHide() {
		scheduleUpdate();
	}

	private void beginInputSession() {
		if (keyboardView != null && keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad) {
			flush();
		} else if (keyboardView != null) {
			keyboardView.switchMode(false, true);
		}
	}

	private void composeOverSelection(InputConnection ic, char ch) {
		resetComposing(true, true, false);
		handleKeyChar(ic, ch);
	}

	private void clearPendingState() {
		candidateCount = 0;
		TextInputState.scratchBuffer.setLength(0);
	}

	private void updateTrimState() {
		TextInputState.deleteKeepsComposing();
	}

	private void reloadKeyboard(boolean shown) {
		KeyboardMetrics.updateMetrics(this);
		if (shown) {
			setInputView(onCreateInputView());
		}
	}

	private static int emailLayoutFor(int layout) {
		return layout == 0 ? 1 : layout;
	}

	// The licence stand-in needs no clear text of the key, so it is handed on as it is.
	private static String unscramble(String key) {
		return key;
	}

	private static boolean hasTokens(ArrayList<TextToken> tokens) {
		return tokens != null && !tokens.isEmpty();
	}

	private void updateCandidates(boolean fullWord) {
		updateCandidateList(fullWord);
	}

	private void applyComposeMode(boolean redraw) {
		setCandidatesVisible(composeMode);
		if (redraw && keyboardView != null) {
			keyboardView.redrawKeys();
		}
	}

	private void updateCapitalization() {
		if (keyboardView != null && keyboardView.getNextCapitals() <= 1) {
			keyboardView.setNextCapitals(autoCapEnabled && isSentenceStart(!composeMode) ? 1 : 0);
		}
	}

	private void refreshState(boolean keyDropped) {
		isPunctuationMode = false;
		hasText = keyEditPending = false;
	}

	private void commitMultiTap() {
		isMultiTap = false;
		getCurrentInputConnection().finishComposingText();
	}

	private void sendCtrlModifier() {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			sendKeyCode(ic, KeyEvent.KEYCODE_CTRL_LEFT);
		}
	}

	private void clearModifiers() {
		playKeySound(0x80000000, (KeyboardSettings.vibrationMode & 1) != 0 ? KeyboardSettings.vibrationLength : 0);
	}

	public static void onDictionaryCompacted() {
		SymbolDecoder.nodeStack.clear();
	}

	interface KeyboardListener {
	}

	static class DictionaryStore extends WordDictionary {
		void indexLegacyWordData(KeyboardListener listener) {
			if (!isLoaded()) {
				loadDictionary(instance.extScopeDataDir, instance.preferences);
			}
		}
	}

	private static final int[] s_maxCostByLength = new int[65];
	private static final int[] charClassTable = new int[65];

	static {
		for (int i = 0; i < 65; i++) {
			s_maxCostByLength[i] = 2 * i;
			charClassTable[i] = 3 * i;
		}
	}

	static class ThemeVariant {
		static final int[] primary = new int[65];
		static final int[] secondary = new int[65];

		static {
			for (int i = 0; i < 65; i++) {
				primary[i] = 1;
				secondary[i] = 1 + i / 4;
			}
		}
	}
}
