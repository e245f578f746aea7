package com.evbevel.rck;

import android.content.DialogInterface;
import android.inputmethodservice.InputMethodService;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.widget.BaseAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import unnamed.ClipHistory;
import unnamed.CommandEncoder;
import unnamed.KeyboardSettings;
import unnamed.KeyboardView;
import unnamed.SuggestionStripView;
import unnamed.TextInputState;
import unnamed.TextToken;
import unnamed.TextUtil;

/**
 * Input method service that turns keys from KeyboardView into edits on the current
 * InputConnection; it also listens for suggestion strip input and dialog dismissal. Private-use
 * and fullwidth characters arriving in commitChar act as commands, not text.
 */
public class RuContextKeyboard extends InputMethodService
        implements KeyboardView.KeyboardActionListener, DialogInterface.OnDismissListener,
        SuggestionStripView.InputListener {
    /**
     * These fields are static, so their values outlive a service instance and are shared by every
     * instance.
     */
    private static boolean capsEnabled;
    private static boolean shiftLocked;
    private static int composingEnd2;
    private static int pendingKeyCount;
    private static long lastKeyTime;
    private static int activeLayout;
    private static boolean isComposing;
    private static boolean sessionActive;
    private static int[] customColors = new int[3];
    private static int cursorPosition = KeyboardSettings.shadowColor;
    private int lastCursorStart;
    private int currentKeyIndex;
    private int composingEnd;
    private int compCandidateCount;
    private int visibleStart;
    private int visibleEnd;
    private char lastChar;
    private KeyboardView keyboardView;
    private ListView candidateList;
    private int selectionStart;
    private int selectionEnd;
    private long lastKeyTime2;
    private long lastCommitTime;
    private boolean handlerEnabled;
    private int lastLanguageIndex;
    private int highlightStart;
    private int autoCapPending;
    private boolean keyEditPending;
    private int composingLength;
    private boolean isSpaceAutoInserted;
    private int composingLength2;
    private boolean isPunctuationMode;
    private int lastKeyCode;
    private boolean deleteCutsSelection;
    private int actionId;
    private boolean candidatesShown2;
    private boolean autoSpace;
    private int compLength;
    private int candidateCount;
    private int candidateCount2;
    private int capitalizeNext = 0;
    CursorMode caretMode = CursorMode.MoveCaret;
    private char lastCursorChar = 0;
    private int lastCursorPos = -1;
    private int editStart = 0;
    private int editEnd = 0;
    private int lastCursorPos2 = -1;
    private int pendingAction = 0;
    private InputHandler handler;

    class KeyFlags {
        boolean visible;
        boolean active;
        boolean locked;
        boolean altOn;

        private KeyFlags() {
        }
    }

    class ModeHolder {
        KeyLayer kind;

        ModeHolder(KeyLayer layer) {
            kind = layer;
        }
    }

    enum KeyLayer {
        Primary,
        LongTap,
        Mini
    }

    /**
     * Holds the candidate tokens built for the suggestion strip.
     */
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
         * Takes a token from the shared pool and fills in its tag, text and weights. The token is
         * added to the list of the enclosing service's candidateBuffer.
         */
        void addCandidate(String sourceText, int mode, byte tag) {
            TextToken token = CommandEncoder.blockPool.acquire();
            token.type = tag;
            token.start = 0;
            token.text.append(sourceText);
            // Only the token text is transformed; sourceText itself stays unchanged.
            CommandEncoder.transformText(token.text, mode);

            // Weights come from the untransformed sourceText. The returned value becomes the
            // buffer's new write position, so the call must use the current position as its start.
            token.buffer.position = CommandEncoder.appendWeightsLimited(token.buffer.data, token.buffer.position, sourceText, sourceText.length());
            candidateBuffer.candidates.add(token);
        }
    }

    class InputState {
        int end;
        boolean isActive;
        int start;
        int count;
        int count2;
        int flags;
        int mark;
        ContextFetchState menuType;
        StringBuilder buffer;

        private InputState() {
            menuType = ContextFetchState.None;
            buffer = new StringBuilder(64);
        }
    }

    /** Cycles the letter case of a word, returning to its original form. */
    class CaseToggle {
        int step;
        CharSequence original;
        StringBuilder current;
        short[] weights;
        private boolean originalUpperCase;

        CaseToggle(CharSequence original, short[] weights) {
            this.original = original;
            current = new StringBuilder(original.length());
            current.append(original);
            this.weights = weights;
            originalUpperCase = TextUtil.isUpperCase(original);
        }

        /**
         * isCapitalized is tested before isUpperCase, so a word matching both takes the first
         * branch. For a lowercase original "word": Word, then WORD, then back to word. For an
         * uppercase original "WORD": Word, then word, then back to WORD. step tells the two passes
         * through the same case apart.
         */
        void cycle() {
            if (TextUtil.isCapitalized(current)) {
                if (step > 0) {
                    TextUtil.toUpperCase(current);
                    step = 0;
                } else {
                    TextUtil.toLowerCase(current);
                    step = 1;
                }
            } else if (TextUtil.isUpperCase(current)) {
                if (originalUpperCase) {
                    TextUtil.capitalize(current);
                    step = 0;
                } else {
                    current.setLength(0);
                    current.append(original);
                    step = 0;
                }
            } else if (step > 0) {
                TextUtil.toUpperCase(current);
                step = 0;
            } else {
                TextUtil.capitalize(current);
                step = 1;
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
        boolean wasShown = candidatesShown2;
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
                    toggleCharVariant();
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
                switchToOtherInputMethod();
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
                    hideSelf();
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
                showInputInfo();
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
                        CandidateAdapter adapter = (CandidateAdapter) candidateList.getAdapter();
                        adapter.advanceColorIndex(idx);
                        adapter.rotateColorIndices();
                    } else if (idx < 0) {
                        ((CandidateAdapter) candidateList.getAdapter()).rotateColorIndices();
                    }
                } else {
                    if (ClipHistory.getPinned() == null) {
                        ((CandidateAdapter) candidateList.getAdapter()).rotateColorIndices();
                    }
                    ClipHistory.setPinned(cutText);
                }
                candidateList.scrollTo(0, 0);
                ((BaseAdapter) candidateList.getAdapter()).notifyDataSetChanged();
                ic.performContextMenuAction(android.R.id.cut);
                // Bit 26 of candidateCount2 asks for a refresh after a cut; bit 25, below, asks
                // for one after a paste.
                if ((candidateCount2 & 67108864) != 0) {
                    refreshAfterEdit();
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
                        CandidateAdapter adapter = (CandidateAdapter) candidateList.getAdapter();
                        adapter.advanceColorIndex(idx);
                        adapter.rotateColorIndices();
                    } else if (idx < 0) {
                        ((CandidateAdapter) candidateList.getAdapter()).rotateColorIndices();
                    }
                } else {
                    if (ClipHistory.getPinned() == null) {
                        ((CandidateAdapter) candidateList.getAdapter()).rotateColorIndices();
                    }
                    ClipHistory.setPinned(selectedText);
                }
                candidateList.scrollTo(0, 0);
                ((BaseAdapter) candidateList.getAdapter()).notifyDataSetChanged();
                ic.performContextMenuAction(android.R.id.copy);
                return;
            }

            case '\uffe7':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                ic.performContextMenuAction(android.R.id.paste);
                caretMode = CursorMode.MoveCaret;
                if ((candidateCount2 & 33554432) != 0) {
                    refreshAfterEdit();
                }
                return;

            case '\uffe8':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                if (keyboardView.getPanel() == KeyboardView.KeyboardMode.CursorPad) {
                    refreshAfterEdit();
                    return;
                }
                showCursorPad();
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
                toggleCompositionMode();
                return;

            case '\uffef':
                lastKeyTime2 = 0L;
                capitalizeNext = 0;
                autoCorrectWord();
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
        if (candidatesShown2) {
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
                    if (candidatesShown2) {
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

}
