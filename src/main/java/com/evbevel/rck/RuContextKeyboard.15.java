package com.evbevel.rck;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import unnamed.CommandEncoder;
import unnamed.Dictionary;
import unnamed.KeyboardListener;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardSettings;
import unnamed.KeyboardView;
import unnamed.SuggestionStripView;
import unnamed.SymbolDecoder;
import unnamed.TextToken;
import unnamed.TextUtil;
import unnamed.ThemeVariant;
import unnamed.ViewUtils;

/**
 * Input method service that resets its per-field state in onStartInput, rebuilds the keyboard and
 * colors in onStartInputView, and also listens to keyboard actions, dialog dismissal and
 * suggestion-strip input.
 */
public class RuContextKeyboard extends InputMethodService implements
        KeyboardView.KeyboardActionListener, DialogInterface.OnDismissListener,
        SuggestionStripView.InputListener {
    static SoundPool soundPool;
    static Vibrator vibrator;
    private static RuContextKeyboard instance;
    private static boolean capsEnabled2;
    private final int maxLength;
    private static int defaultBarColor;
    private static final byte[] keyBlob = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    boolean autoCommit = true;
    long lastInputTime = 0;
    private int capitalizeNext = 0;
    private StringBuilder recentText = new StringBuilder(48);
    private static Dictionary dictionary;
    File dataDir = null;
    private int lastKeyDown = 0;
    private long inputFinishedTime = 0;
    private static KeyboardListener keyboardData;
    private int lastCursorPos = -1;
    private int lastActionSeen2 = -1;
    private int lastCandidateEnd = -1;
    private StringBuilder hintBuffer = new StringBuilder(64);
    private boolean isMonospaced = true;
    private int editEnd = 0;
    private InputState inputState = new InputState();
    private CandidateBuffer candidateBuffer = new CandidateBuffer();
    private static int[] colorScheme = KeyboardSettings.lightSuggestionColors;
    private static int[] accentColors = KeyboardSettings.darkKeyColors;
    private static int[] customColors = new int[3];
    private static int[] customTextColors = new int[3];
    private static int cursorPosition = KeyboardSettings.shadowColor;
    private static long lastKeyTime;
    enum CursorMode {
        MoveCaret,
        MoveSelection
    }
    private static String activationToken;
    /**
     * Snapshot of selectionMode and pointerId taken at the end of onStartInput. It is used to
     * restore both after a quick restart of the same field.
     */
    private static int savedPrimaryMode = 1;
    private static int savedSecondaryMode = 1;
    public static boolean pendingRefresh;
    private int lastCursorStart;
    private int composingStart;
    private int composingEnd;
    private InputHandler handler;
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
    private int pendingRows;
    private int currentLevel;
    private int cursorSpan;
    EditorInfo editorInfo;
    public static int inputFlags = -1;
    private int lineCount;
    private LinearLayout candidateContainer;
    private ListView candidateList;
    private SuggestionStripView candidateView;
    private int keyCodeCount;
    private String actionLabel;
    private int cursorHint;
    private AlertDialog dialog;
    public static boolean autoCorrectEnabled = true;
    private int keyWidth;
    private int keyHeight;
    private int selectionStart;
    private short bestPriority;
    private int selectionEnd;
    private long lastKeyTime2;
    private short autoShift;
    private long lastCommitTime;
    private boolean handlerEnabled;
    private Resources resources;
    private boolean autoCapitalize;
    private long lastPressTime;
    private boolean isLongPressing;
    private int autoCapPending;
    private View inputView;
    private boolean inputViewShown;
    private int composingLength;
    private int actionId;
    private KeyboardView keyboardView;
    private boolean candidatesShown2;
    private int keyCount;
    private boolean canToggleMode;
    private boolean autoSpace;
    private int lastCandidateIndex;
    private boolean punctuationSpace;
    private boolean autoCapEnabled;
    private boolean shiftLocked;
    private int composeStart;
    private boolean doubleSpaceEnabled;
    private boolean isKeyboardLocked;
    private int candidateCount;
    private boolean isNumericMode;
    private int candidateCount2;
    private boolean composing;
    private static boolean composing2;
    private static int composingEnd2;
    private static int committedEnd;
    private static boolean capsEnabled;
    public static boolean pendingRefresh2;
    private static boolean isComposing;
    private boolean isEmojiOpen;

    enum KeyLayer {
        Primary,
        LongTap,
        Mini
    }

    class ModeHolder {
        KeyLayer kind;
        ModeHolder(KeyLayer kind) {
            this.kind = kind;
        }
    }

    enum ContextFetchState {
        None,
        GetInitialContext,
        AppendPrefix
    }

    // Класс кандидатов кеширования кандидатов
    class CandidateBuffer {
        int length;
        TextToken current;
        ArrayList<TextToken> candidates;
        TextToken alternate;
        private CandidateBuffer() {
        }
        void reset() {
        }
        /**
         * Takes a token from the shared pool, sets start to 0, applies the output mode to the text
         * and extends the stem buffer. The token is added to the service's own candidate list, so
         * that list must already exist.
         */
        void addCandidate(String text, int outputMode, byte type) {
            TextToken candidate = CommandEncoder.blockPool.acquire();
            candidate.type = type;
            candidate.start = 0;
            candidate.text.append(text);
            CommandEncoder.transformText(candidate.text, outputMode);
            candidate.buffer.length = CommandEncoder.appendStem(candidate.buffer.current, candidate.buffer.length, text, text.length());
            RuContextKeyboard.this.candidateBuffer.candidates.add(candidate);
        }
    }

    // Класс для выбора регистра для текста
    class CaseCycler {
        int caseState;
        CharSequence original;
        StringBuilder working;
        short[] keyCodes;
        private boolean keepOriginal;
        CaseCycler(CharSequence original, short[] inputChars) {
            this.original = original;
            working = new StringBuilder(original.length())
                    .append(original);
            keyCodes = inputChars;
            keepOriginal = TextUtil.isAllBreakable(original);
        }
        /**
         * Plain text alternates between title case and full width. All-breakable text goes to half
         * width if the original was also all-breakable, and otherwise is restored to the original.
         * Any other text alternates between full and half width.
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

    class KeyFlags {
        boolean active;
        boolean locked;
        boolean visible;
        boolean altOn;

        private KeyFlags() {
        }
    }

    // Класс счетчик
    class Counter {
        int count;

        private Counter() {
        }
    }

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
        if ((inputFlags & 0x80000001) == 1) {  dictionary.indexLegacyWordData(keyboardData); }
        KeyboardMetrics.updateMetrics(this);
        // autoCorrectEnabled works here as a one-shot flag. It is cleared before the wallpaper is
        // applied, so the wallpaper is set once per time the flag is raised. The key cache version
        // is reset only when setWallpaper reports a change.
        if (autoCorrectEnabled && candidateContainer != null) {
            autoCorrectEnabled = false;
            if (ViewUtils.setWallpaper(resources, candidateContainer, KeyboardSettings.backgroundImagePath, KeyboardSettings.rowSpacing, KeyboardMetrics.screenWidth, KeyboardMetrics.topInset)) {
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
        if (candidateList != null) {
            candidateList.setVisibility(keyboardView != null && keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad ? View.VISIBLE : View.GONE);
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
                            int composeIndex = layoutIndexFromId(editorInfo.fieldId);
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
        savedPrimaryMode = KeyboardSettings.selectionMode;
        savedSecondaryMode = KeyboardSettings.pointerId;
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
        candidatesShown2 = canToggleMode && !suggestionsOff && KeyboardMetrics.candidateRows > 0 && (autoCommit || SystemClock.uptimeMillis() > lastInputTime + 500); punctuationSpace = candidatesShown2;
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
        if (candidatesShown2 && candidateView != null) {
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
            if (ViewUtils.setWallpaper(resources, candidateContainer, KeyboardSettings.backgroundImagePath, KeyboardSettings.rowSpacing, KeyboardMetrics.screenWidth, KeyboardMetrics.topInset)) {
            }
        }
        // Background and theme are reapplied on every show. The cache version is reset so keys are
        // redrawn with the new theme.
        KeyboardSettings.refreshBackground(dataDir, resources, false);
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
            KeyboardSettings.selectionMode = savedPrimaryMode;
            KeyboardSettings.pointerId = savedSecondaryMode;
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
            if (savedPrimaryMode < 3) {
                if (!KeyboardSettings.showLabels) {
                    savedSecondaryMode = KeyboardSettings.pointerId = savedPrimaryMode = KeyboardSettings.selectionMode = (KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex;
                } else {
                    KeyboardSettings.selectionMode = savedPrimaryMode;
                }
            } else {
                KeyboardSettings.selectionMode = savedPrimaryMode;
                savedSecondaryMode = KeyboardSettings.pointerId = (KeyboardSettings.lastLayoutIndex < 0) ? KeyboardSettings.touchCount : KeyboardSettings.lastLayoutIndex;
            }
        }
        keyboardView.setActionKey(this.actionLabel, actionId);
        // When the editor reports a selection, it replaces the one set in onStartInput.
        if (info.initialSelStart >= 0) {
            selectionStart = info.initialSelStart;
            selectionEnd = info.initialSelEnd;
        }
        if (selectionStart >= 0) {
            scheduleRefresh();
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
            colorScheme = KeyboardSettings.lightSuggestionColors;
            accentColors = KeyboardSettings.darkKeyColors;
            cursorPosition = KeyboardSettings.shadowColor;
        } else {
            colorScheme = KeyboardSettings.darkSuggestionColors;
            accentColors = KeyboardSettings.lightKeyColors;
            cursorPosition = KeyboardSettings.accentColor;
        }
        // Any non-zero override switches to the shared custom arrays. Each zero override keeps the
        // slot from the base scheme. For example, if only capsState is set, customColors becomes
        // {base[0], capsState, base[2]}. The arrays are static and are rewritten on every show.
        if ((KeyboardSettings.shiftState | KeyboardSettings.capsState | KeyboardSettings.fnState | KeyboardSettings.symbolState | KeyboardSettings.numberState) != 0) {
            int[] previousScheme = colorScheme;
            colorScheme = customColors;
            accentColors = customTextColors;
            customColors[0] = (KeyboardSettings.shiftState == 0) ? previousScheme[0] : (KeyboardSettings.shiftState);
            customColors[1] = (KeyboardSettings.capsState == 0) ? previousScheme[1] : (KeyboardSettings.capsState);
            customColors[2] = (KeyboardSettings.fnState == 0) ? previousScheme[2] : (KeyboardSettings.fnState);
            // A single text color fills all three text slots. When symbolState is 0, it falls back
            // to one of two constants chosen by layout id.
            int accentTextColor = (KeyboardSettings.symbolState == 0) ? ((KeyboardSettings.keyboardLayoutId == 1) ? -14342875 : -5723992) : (KeyboardSettings.symbolState);
            customTextColors[0] = accentTextColor;
            customTextColors[1] = accentTextColor;
            customTextColors[2] = accentTextColor;
            if (KeyboardSettings.numberState != 0) {
                cursorPosition = KeyboardSettings.numberState;
            }
        }
        // The candidate list is visible only while the keyboard shows the cursor pad panel.
        if (candidateList != null) {
            candidateList.setBackgroundColor(colorScheme[0]);
            candidateList.setDivider(new ColorDrawable(cursorPosition));
            candidateList.setDividerHeight(1);
            ((CandidateAdapter) candidateList.getAdapter()).notifyDataSetChanged();
            candidateList.setClickable(true);
            candidateList.setVisibility(keyboardView != null && keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad ? View.VISIBLE : View.GONE);
        }
        if (candidateView != null) {
            candidateView.resetStrip(candidatesShown2);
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
        scheduleRefresh();
    }
}
