package com.evbevel.rck;

import android.content.DialogInterface;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.inputmethod.InputConnection;
import java.util.ArrayList;

import unnamed.CommandEncoder;
import unnamed.KeyboardListener;
import unnamed.KeyboardSettings;
import unnamed.KeyboardView;
import unnamed.SubstTable;
import unnamed.SuggestionStripView;
import unnamed.SuggestionToken;
import unnamed.SymbolDecoder;
import unnamed.TextInputState;
import unnamed.TextUtil;
import unnamed.TokenTable;

/**
 * Main input method service.
 */
public class RuContextKeyboard extends InputMethodService implements KeyboardView.ActionListener,
  DialogInterface.OnDismissListener, SuggestionStripView.InputListener {
    static SoundPool soundPool;
    static Vibrator vibrator;
    private static KeyboardListener keyboardData;
    /**
     * Set before each commit to where the cursor should land: region start plus committed length.
     * Example: start 8 plus 3 committed characters gives 11.
     */
    private static int composingEnd2;
    private static int committedEnd;
    private static int contextLimit;
    private static int[] stateCounters = new int[3];
    private int lastCursorStart;
    private int appendBase;
    private int composingEnd;
    private KeyboardView keyboardView;
    private int selectionStart;
    private long lastKeyTime2;
    private int autoCapPending;
    private int actionId;
    private boolean autoSpace;
    private boolean punctuationSpace;
    private boolean autoCapEnabled;
    private boolean shiftLocked;
    private int compStart;
    private boolean doubleSpaceEnabled;
    private int compLength;
    private boolean isKeyboardLocked;
    private int candidateCount;
    private boolean isEmojiOpen;
    private boolean composing;
    private StringBuilder singleChar = new StringBuilder(1);
    private StringBuilder doubleSpaceBuffer = new StringBuilder(2);
    private StringBuilder composingText = new StringBuilder(2);
    /**
     * 0 means no pending capital, 1 is set after a commit without a trailing space or a
     * strong-character commit, and 2 after a comma inside a number. Any nonzero value routes the
     * next upper-case letter through composingText.
     */
    private int capitalizeNext = 0;
    /**
     * Reused for assembling replacement text. It is cleared before each use and may be passed to
     * commitText directly, so it must not change until that commit.
     */
    private StringBuilder midBuffer = new StringBuilder(64);
    /**
     * Threshold on the character index: indices 1..lastCommitChar take the punctuation path, and
     * higher indices are word characters.
     */
    private short lastCommitChar = 0;
    private CandidateBuffer candidateBuffer = new CandidateBuffer();
    private InputHandler handler;

    class FlagSet {
        boolean first;
        boolean second;
        boolean third;
        boolean fourth;

        private FlagSet() {}
    }

    enum TapMode {
        Primary,
        LongTap,
        Mini
    }

    class CaseVariant {
        int caseStep;
        CharSequence original;
        StringBuilder current;
        short[] codes;
        private boolean originalCapitalized;

        /**
         * current starts as a copy of original. originalCapitalized decides whether the
         * capitalized form moves on to upper case or back to original.
         */
        CaseVariant(CharSequence original, short[] codes) {
            this.original = original;
            current = new StringBuilder(original.length());
            current.append(original);
            this.codes = codes;
            originalCapitalized = TextUtil.isCapitalized(original);
        }

        /** Cycles the text through its upper-case, capitalized and lower-case forms. */
        void cycleCase() {
            // caseStep records direction: 1 after lowering from upper case or raising from lower
            // case, 0 otherwise. Example: lower-case "word" cycles WORD, Word, word; "Word" cycles
            // WORD, word, Word.
            if (TextUtil.isAllUpperCase(current)) {
                if (caseStep > 0) {
                    TextUtil.makeCapitalized(current);
                    caseStep = 0;
                } else {
                    TextUtil.makeLowerCase(current);
                    caseStep = 1;
                }
            } else if (TextUtil.isCapitalized(current)) {
                if (originalCapitalized) {
                    TextUtil.makeUpperCase(current);
                    caseStep = 0;
                } else {
                    // Restoring original instead of lowering keeps whatever mixed case the
                    // original text had.
                    current.setLength(0);
                    current.append(original);
                    caseStep = 0;
                }
            } else if (caseStep > 0) {
                TextUtil.makeCapitalized(current);
                caseStep = 0;
            } else {
                TextUtil.makeUpperCase(current);
                caseStep = 1;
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

    private void handleKeyInput(InputConnection ic, char primaryCode) {
        switch (primaryCode) {
            case ' ':
                {
                    capitalizeNext = 0;
                    int nodeLen = TextInputState.buffer.length();
                    int caps = keyboardView == null ? -1 : keyboardView.getNextCapitals();
                    if (doubleSpaceEnabled) {
                        long now = SystemClock.uptimeMillis();
                        // A second space within the timeout replaces the spaces with the configured text
                        if (now <= lastKeyTime2) {
                            midBuffer.setLength(0);
                            midBuffer.append(KeyboardSettings.backgroundImageUri);
                            if (autoSpace) {
                                midBuffer.append(' ');
                            }
                            // With auto-space on, all pending spaces are replaced; otherwise only
                            // the one space already typed. Example: cursor 10 with 2 pending gives
                            // the region 8..10.
                            int delLen = autoSpace ? TextInputState.pendingCount : 1;
                            if (isKeyboardLocked && autoCapEnabled && caps == 0) {
                                keyboardView.setNextCapitals(1);
                            }
                            int start = this.selectionStart - delLen;
                            composingEnd2 = midBuffer.length() + start;
                            // Every commit sets a composing region and then commits inside one
                            // batch edit, so commitText replaces exactly that region as a single
                            // edit. A new cursor position of 1 puts the cursor after the inserted
                            // text.
                            ic.beginBatchEdit();
                            ic.setComposingRegion(start, this.selectionStart);
                            ic.commitText(midBuffer, 1);
                            ic.endBatchEdit();
                            if (autoSpace) {
                                if (isKeyboardLocked) {
                                    TextInputState.beginComposing(KeyboardSettings.backgroundImageUri
                                      .charAt(KeyboardSettings.backgroundImageUri.length() - 1), 1);
                                    autoCapPending = 1;
                                } else {
                                    TextInputState.setComposing(KeyboardSettings.backgroundImageUri, 0, 0, false, true, 0);
                                }
                                requestSuggestions(false);
                                break;
                            }
                            resetComposing(true, true, true);
                            break;
                        }
                        lastKeyTime2 = now + KeyboardSettings.panelWidth;
                    }
                    if (shiftLocked) {
                        if (caps == 0) {
                            keyboardView.setNextCapitals(1);
                        }
                    } else if (caps == 1) {
                        keyboardView.setNextCapitals(0);
                    }
                    if (SubstTable.count != 0 && TextInputState.prefixLength == 0 && nodeLen > 0 && nodeLen <= KeyboardSettings.hintDelay) {
                        CharSequence substitution = SubstTable.lookup(TextInputState.buffer);
                        if (substitution != null) {
                            if (autoSpace) {
                                midBuffer.setLength(0);
                                midBuffer.append(substitution);
                                midBuffer.append(' ');
                                substitution = midBuffer;
                            }
                            int start = this.selectionStart - nodeLen;
                            composingEnd2 = substitution.length() + start;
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
                    ArrayList<SuggestionToken> spaceResults = candidateBuffer.candidates;
                    // An empty word turns the space into a plain pending space counted in
                    // pendingCount, so later punctuation can take its place. Under maxInt <= 0
                    // this happens only for the first space, and not in mode 1.
                    if (nodeLen == 0 && (KeyboardSettings.maxInt > 0 || TextInputState.pendingCount == 0 && TextInputState.mode != 1)) {
                        TextInputState.pendingCount++;
                        composingEnd2 = this.selectionStart + 1;
                        ic.beginBatchEdit();
                        ic.setComposingRegion(this.selectionStart, this.selectionStart);
                        ic.commitText(" ", 1);
                        ic.endBatchEdit();
                        break;
                    }
                    if (nodeLen == 1 && !TextUtil.isStrongChar(TextInputState.buffer.charAt(0))) {
                        char ch = TextInputState.buffer.charAt(0);
                        if (autoSpace && TextInputState.pendingCount != 0 && TextUtil.isClosingPunct(ch)) {
                            doubleSpaceBuffer.setCharAt(0, ch);
                            int start = composingEnd2 = this.selectionStart - TextInputState.pendingCount - 1;
                            ic.beginBatchEdit();
                            ic.setComposingRegion(start, this.selectionStart);
                            ic.commitText(doubleSpaceBuffer, 1);
                            ic.endBatchEdit();
                            TextInputState.pendingCount = 0;
                            TextInputState.lastChar = TextInputState.buffer.charAt(0);
                            spaceHandled = 1;
                        } else if (ch == '-' && TextInputState.pendingCount != 0 && KeyboardSettings.autoCapitalize) {
                            // Replace hyphen with em dash
                            TextInputState.buffer.setCharAt(0, '\u2014');
                            doubleSpaceBuffer.setCharAt(0, '\u2014');
                            int start = this.selectionStart - TextInputState.pendingCount;
                            composingEnd2 = doubleSpaceBuffer.length() + start;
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
                    } else if (!spaceResults.isEmpty() && nodeLen >= KeyboardSettings.maxInt) {
                        SuggestionToken topChoice = spaceResults.get(0);
                        if (topChoice.text.length() > TextInputState.buffer.length()) {
                            midBuffer.setLength(0);
                            int start = this.selectionStart - TextInputState.buffer.length();
                            int cursor = this.selectionStart;
                            // The region reaches past the cursor by prefixLength, plus
                            // suffixLength when enableSound is on. Example: cursor 20, prefix 3
                            // and suffix 1 give an end of 24.
                            int end = TextInputState.prefixLength + cursor + (KeyboardSettings.enableSound ? TextInputState.suffixLength : 0);
                            if (KeyboardSettings.enableSound) {
                                // When more than one space is pending, or none is pending but the
                                // top choice's first weight exceeds lastCommitChar after a closing
                                // punctuation mark or em dash, the pending spaces join the
                                // replaced region and one space is written before the word.
                                // Otherwise the spaces stay, unless the choice both starts and
                                // ends with closing punctuation.
                                if (TextInputState.pendingCount <= 1
                                  && (TextInputState.pendingCount != 0 || topChoice.buffer.weights[0] <= lastCommitChar
                                  || !TextUtil.isClosingPunct(TextInputState.lastChar) && TextInputState.lastChar != '\u2014')) {
                                    if (TextInputState.pendingCount > 0 && TextUtil.isClosingPunct(topChoice.text.charAt(0))
                                      && TextUtil.isClosingPunct(topChoice.text.charAt(topChoice.buffer.length - 1))) {
                                        start -= TextInputState.pendingCount;
                                    }
                                } else {
                                    start -= TextInputState.pendingCount;
                                    midBuffer.append(' ');
                                }
                                // Cleared because the suffix is already inside the replaced
                                // region.
                                TextInputState.suffixLength = 0;
                            }
                            midBuffer.append(topChoice.text);
                            TextInputState.displayBuffer.setLength(0);
                            TextInputState.displayBuffer.append(topChoice.text);
                            TextInputState.lastChar = topChoice.text.charAt(topChoice.text.length() - 1);
                            compStart = start;
                            candidateCount = midBuffer.length();
                            // Without enableSound, a candidate whose own length differs from the
                            // typed word is committed with no trailing space and sets
                            // capitalizeNext. Otherwise a space follows and counts as the one
                            // pending space.
                            if (!KeyboardSettings.enableSound && topChoice.buffer.length != TextInputState.buffer.length()) {
                                capitalizeNext = 1;
                                TextInputState.pendingCount = 0;
                            } else {
                                midBuffer.append(' ');
                                TextInputState.pendingCount = 1;
                                compLength = autoSpace ? 0 : 1;
                            }
                            composingEnd2 = midBuffer.length() + start;
                            ic.beginBatchEdit();
                            ic.setComposingRegion(start, end);
                            ic.commitText(midBuffer, 1);
                            ic.endBatchEdit();
                            // previousMode must be saved before mode is overwritten, since the
                            // transition stored below needs both.
                            TextInputState.previousMode = TextInputState.mode;
                            TextInputState.mode = topChoice.start;
                            // The typed word and its tail are copied into scratchBuffer before
                            // both are cleared; the copy cannot move below the clearing.
                            TextInputState.scratchBuffer.setLength(0);
                            TextInputState.scratchBuffer.append(TextInputState.buffer);
                            TextInputState.scratchBuffer.append(TextInputState.tail);
                            TextInputState.buffer.setLength(0);
                            TextInputState.tail.setLength(0);
                            TextInputState.prefixLength = 0;
                            if (KeyboardSettings.learnTransitions != 0 && TextInputState.displayBuffer.length() != 0) {
                                // The masking keeps the index in 0..255 before the narrowing cast.
                                TokenTable.storeToken(TextInputState.previousMode, TextInputState.mode,
                                  (short) (CommandEncoder.charToIndex[TextInputState.displayBuffer.charAt(0)] & 0xff));
                            }
                            requestSuggestions(false);
                            break;
                        }
                    }
                    SuggestionToken current = candidateBuffer.current;
                    SuggestionToken alternate = candidateBuffer.alternate;
                    // The alternate is used only when there are fewer than two candidates or the
                    // first one is not of type 2. The same guard recurs in the branches below.
                    if (alternate != null && (candidateBuffer.candidates.size() < 2 || candidateBuffer.candidates.get(0).type != 2)) {
                        capitalizeNext = 0;
                        TextInputState.idleCount = 0;
                        midBuffer.setLength(0);
                        midBuffer.append(alternate.text);
                        int cursor = this.selectionStart;
                        int end = TextInputState.prefixLength + cursor;
                        candidateCount = midBuffer.length();
                        compStart = cursor - nodeLen;
                        midBuffer.append(' ');
                        TextInputState.scratchBuffer.setLength(0);
                        TextInputState.scratchBuffer.append(TextInputState.buffer);
                        TextInputState.scratchBuffer.append(TextInputState.tail);
                        TextInputState.buffer.setLength(0);
                        TextInputState.tail.setLength(0);
                        TextInputState.prefixLength = 0;
                        // Type 0 with a nonzero mark is committed as-is and leaves the word buffer
                        // empty, with no suggestion refresh.
                        if (alternate.type == 0 && alternate.mark != 0) {
                            composing = true;
                            isEmojiOpen = true;
                            ic.beginBatchEdit();
                            ic.setComposingRegion(compStart, end);
                            ic.commitText(midBuffer, 1);
                            ic.endBatchEdit();
                            break;
                        }
                        // The buffer is refilled with the committed text so lastChar comes from
                        // the corrected word. The charAt assumes alternate.text is not empty.
                        TextInputState.buffer.setLength(0);
                        TextInputState.buffer.append(alternate.text);
                        TextInputState.lastChar = TextInputState.buffer.charAt(TextInputState.buffer.length() - 1);
                        composingEnd2 = compStart + midBuffer.length();
                        ic.beginBatchEdit();
                        ic.setComposingRegion(compStart, end);
                        ic.commitText(midBuffer, 1);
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
                    if (autoCapEnabled && TextUtil.isSentenceEnd(TextInputState.buffer.charAt(TextInputState.buffer.length() - 1)) && caps == 0
                      && (current == null || !TextUtil.isStrongChar(current.text.charAt(0)))) {
                        keyboardView.setNextCapitals(1);
                    }
                    // A plain space is written only when neither punctuation branch above already
                    // committed one.
                    if (spaceHandled == 0) {
                        composingEnd2 = this.selectionStart + 1;
                        ic.beginBatchEdit();
                        ic.setComposingRegion(this.selectionStart, this.selectionStart);
                        ic.commitText(" ", 1);
                        ic.endBatchEdit();
                    }
                    TextInputState.lastChar = TextInputState.buffer.charAt(nodeLen - 1);
                    // The current token's hint is used only if it covers the whole typed word;
                    // otherwise the word is committed with zero hints.
                    if (current != null && current.buffer.length == nodeLen) {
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
                    lastKeyTime2 = 0L;
                    // Auto-inserted spaces before an empty word are removed first. Example: cursor
                    // 15 with 2 pending moves composingEnd2 to 13.
                    if (autoSpace && TextInputState.buffer.length() == 0 && TextInputState.pendingCount != 0
                      && (actionId == 0 || TextInputState.replacementEmpty)) {
                        composingEnd2 = this.selectionStart - TextInputState.pendingCount;
                        ic.deleteSurroundingText(TextInputState.pendingCount, 0);
                        TextInputState.pendingCount = 0;
                    } else if (actionId == 0) {
                        int nodeLen = TextInputState.buffer.length();
                        SuggestionToken alternate = candidateBuffer.alternate;
                        if (alternate != null && (candidateBuffer.candidates.size() < 2 || candidateBuffer.candidates.get(0).type != 2)) {
                            compStart = this.selectionStart - nodeLen;
                            TextInputState.scratchBuffer.setLength(0);
                            TextInputState.scratchBuffer.append(TextInputState.buffer);
                            TextInputState.scratchBuffer.append(TextInputState.prefixLength);
                            isEmojiOpen = alternate.type == 0 && alternate.mark != 0;
                            composingEnd2 = compStart + alternate.text.length();
                            ic.beginBatchEdit();
                            ic.setComposingRegion(compStart, this.selectionStart + TextInputState.prefixLength);
                            ic.commitText(alternate.text, 1);
                            ic.endBatchEdit();
                            candidateCount = TextInputState.buffer.length();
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
                    composingEnd2 = this.selectionStart + 1;
                    ic.beginBatchEdit();
                    ic.setComposingRegion(this.selectionStart, this.selectionStart);
                    // Commits a no-break space and then closes any word in progress, so the word
                    // is learned even though no ordinary space was typed.
                    ic.commitText("\u00a0", 1);
                    ic.endBatchEdit();
                    if (TextInputState.buffer.length() != 0) {
                        SuggestionToken current = candidateBuffer.current;
                        if (current != null) {
                            TextInputState.commitComposing(current.start, current.position, current.type < 8
                              || CommandEncoder.getGlyphWidth(SymbolDecoder.kind) < 254
                              || CommandEncoder.entryLength(SymbolDecoder.kind) >= 5);
                        } else {
                            TextInputState.commitComposing(CommandEncoder.searchMatch(TextInputState.buffer, true), 0, true);
                        }
                        requestSuggestions(false);
                    }
                    break;
                }
            case '\uffc8':
                {
                    capitalizeNext = 0;
                    int nodeLen = TextInputState.buffer.length();
                    if (nodeLen == 0) {
                        // An empty word only adds to the pending-space count; a non-empty one is
                        // committed before the space is written.
                        TextInputState.pendingCount++;
                    } else {
                        TextInputState.lastChar = TextInputState.buffer.charAt(nodeLen - 1);
                        SuggestionToken current = candidateBuffer.current;
                        if (current != null && current.text.length() == nodeLen) {
                            TextInputState.commitComposing(current.start, current.position, current.type != 8
                              || CommandEncoder.getGlyphWidth(SymbolDecoder.kind) < 254
                              || CommandEncoder.entryLength(SymbolDecoder.kind) >= 5);
                        } else {
                            TextInputState.commitComposing(0, 0, false);
                        }
                        requestSuggestions(false);
                    }
                    composingEnd2 = this.selectionStart + 1;
                    // This is the only branch here that also records committedEnd.
                    committedEnd = this.selectionStart + 1;
                    ic.beginBatchEdit();
                    ic.setComposingRegion(this.selectionStart, this.selectionStart);
                    ic.commitText(" ", 1);
                    ic.endBatchEdit();
                    break;
                }
            default:
                lastKeyTime2 = 0L;
                // Codes at or below ' ' fall through with only the double-space timer reset.
                if (primaryCode > ' ') {
                    int caps = keyboardView == null ? -1 : keyboardView.getNextCapitals();
                    composingEnd++;
                    // The one-shot capital survives '«' and a '"' typed at the start of a word, so
                    // the letter after an opening quote is still capitalized.
                    if (caps == 1 && primaryCode != '\u00ab' && (primaryCode != '"' || TextInputState.buffer.length() != 0)) {
                        keyboardView.setNextCapitals(0);
                    }
                    int nodeLen = TextInputState.buffer.length();
                    // A nonzero lastCursorStart is consumed once here. Any word in progress is
                    // either re-set as composing or committed, and nodeLen is forced to 0 so the
                    // code below treats this key as the start of a new word.
                    if (lastCursorStart != 0) {
                        if (nodeLen != 0) {
                            StringBuilder word = TextInputState.buffer;
                            nodeLen--;
                            char lastTyped = word.charAt(nodeLen);
                            if (!TextUtil.isStrongChar(lastTyped) && !TextUtil.isClosingPunct(lastTyped) || !TextUtil.isStrongChar(primaryCode)) {
                                TextInputState.setComposing(TextInputState.buffer, lastCursorStart, -1, true, false, contextLimit);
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
                        composingEnd2 = cursor + 1;
                        ic.beginBatchEdit();
                        ic.setComposingRegion(cursor, cursor);
                        ic.commitText(this.singleChar, 1);
                        ic.endBatchEdit();
                        TextInputState.buffer.append(this.singleChar);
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
                            previousChar = TextInputState.buffer.charAt(nodeLen - 1);
                        }
                        // Closing punctuation under auto-space takes the place of the pending
                        // spaces. Example: 2 pending spaces make spacesToReplace 2 and clear
                        // pendingCount.
                        if (TextUtil.isClosingPunct(primaryCode) && autoSpace) {
                            int spacesToReplace;
                            if (TextInputState.buffer.length() == 0) {
                                if (TextInputState.pendingCount != 0) {
                                    spacesToReplace = TextInputState.pendingCount;
                                    TextInputState.suffixLength = 0;
                                    TextInputState.pendingCount = 0;
                                } else {
                                    spacesToReplace = 0;
                                }
                            } else {
                                int wordLength = TextInputState.buffer.length();
                                char firstChar = TextInputState.buffer.charAt(0);
                                char lastDigit = TextInputState.buffer.charAt(wordLength - 1);
                                // Decimal point or separator inside a number
                                if (lastDigit >= '0' && lastDigit <= '9' && !TextUtil.isUpperLetter(firstChar)
                                  && (primaryCode == '.' || primaryCode == ',' && TextUtil.endsWithNumber(TextInputState.buffer, 0, wordLength))) {
                                    composingEnd2 = this.selectionStart + 1;
                                    this.singleChar.setCharAt(0, primaryCode);
                                    ic.beginBatchEdit();
                                    ic.setComposingRegion(this.selectionStart, this.selectionStart);
                                    ic.commitText(this.singleChar, 1);
                                    ic.endBatchEdit();
                                    TextInputState.buffer.append(this.singleChar);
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
                                if (primaryCode == '.' && nodeLen >= 1 && TextInputState.buffer.charAt(nodeLen - 1) >= 'A') {
                                    TextInputState.idleCount = 0;
                                    TextInputState.buffer.append(primaryCode);
                                    int entryIndex = CommandEncoder.parseSequence(TextInputState.buffer, true);
                                    if (entryIndex < 0) {
                                        treatAsText = 1;
                                    } else if (entryIndex != 0) {
                                        TextInputState.idleCount = 0;
                                        TextInputState.lastChar = primaryCode;
                                        TextInputState.setComposing(TextInputState.buffer, entryIndex, 0, false, autoSpace, contextLimit);
                                        int start = this.selectionStart - spacesToReplace;
                                        composingEnd2 = doubleSpaceBuffer.length() + start;
                                        ic.beginBatchEdit();
                                        ic.setComposingRegion(start, this.selectionStart);
                                        doubleSpaceBuffer.setCharAt(0, primaryCode);
                                        ic.commitText(doubleSpaceBuffer, 1);
                                        ic.endBatchEdit();
                                        requestSuggestions(false);
                                        break;
                                    }
                                    TextInputState.buffer.setLength(nodeLen);
                                }
                                if (treatAsText != 0) {
                                    // With bufStart 0 the dot is only appended for suggestions,
                                    // and nothing goes to the editor yet.
                                    if (SymbolDecoder.bufStart == 0) {
                                        TextInputState.idleCount = 0;
                                        TextInputState.buffer.append(primaryCode);
                                        requestSuggestions(true);
                                        break;
                                    }
                                    this.singleChar.setCharAt(0, primaryCode);
                                    TextInputState.buffer.append(this.singleChar);
                                    appendBase = 0;
                                    appendTyped(false);
                                    composingEnd2 = this.selectionStart + 1;
                                    ic.beginBatchEdit();
                                    ic.setComposingRegion(this.selectionStart, this.selectionStart);
                                    ic.commitText(this.singleChar, 1);
                                    ic.endBatchEdit();
                                    break;
                                }
                                SuggestionToken alternate = candidateBuffer.alternate;
                                if (alternate != null && (candidateBuffer.candidates.size() < 2 || candidateBuffer.candidates.get(0).type != 2)) {
                                    midBuffer.setLength(0);
                                    midBuffer.append(alternate.text);
                                    midBuffer.append(primaryCode);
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
                                    TextInputState.scratchBuffer.append(TextInputState.buffer);
                                    TextInputState.scratchBuffer.append(TextInputState.tail);
                                    if (extraSpace > 0) {
                                        TextInputState.scratchBuffer.append(' ');
                                    }
                                    TextInputState.buffer.setLength(0);
                                    TextInputState.tail.setLength(0);
                                    TextInputState.prefixLength = 0;
                                    compStart = this.selectionStart - nodeLen;
                                    candidateCount = alternate.text.length();
                                    compLength = 1;
                                    midBuffer.append(' ');
                                    if (alternate.type == 0 && alternate.mark != 0) {
                                        composing = true;
                                        isEmojiOpen = true;
                                        ic.beginBatchEdit();
                                        ic.setComposingRegion(compStart, end);
                                        ic.commitText(midBuffer, 1);
                                        ic.endBatchEdit();
                                        break;
                                    }
                                    if (autoCapEnabled && caps == 0) {
                                        keyboardView.setNextCapitals(1);
                                    }
                                    composingEnd2 = compStart + midBuffer.length();
                                    ic.beginBatchEdit();
                                    ic.setComposingRegion(compStart, end);
                                    ic.commitText(midBuffer, 1);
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
                                composingEnd2 = doubleSpaceBuffer.length() + start;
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
                                SuggestionToken current = candidateBuffer.current;
                                if (nodeLen != 0) {
                                    this.singleChar.setCharAt(0, primaryCode);
                                    // The hint comes from searching the punctuation character
                                    // alone.
                                    hintStart = CommandEncoder.searchMatch(this.singleChar, false);
                                    SuggestionToken alternate = candidateBuffer.alternate;
                                    if (alternate != null && (candidateBuffer.candidates.size() < 2 || candidateBuffer.candidates.get(0).type != 2)) {
                                        int cursor = this.selectionStart;
                                        midBuffer.setLength(0);
                                        midBuffer.append(alternate.text);
                                        midBuffer.append(primaryCode);
                                        compStart = cursor - nodeLen;
                                        compLength = 1;
                                        composing = true;
                                        // Excludes the punctuation just appended, so the count is
                                        // the alternate text's length.
                                        candidateCount = midBuffer.length() - 1;
                                        midBuffer.append(' ');
                                        int extraSpace;
                                        if (TextInputState.prefixLength == 0 && TextInputState.suffixLength != 0) {
                                            extraSpace = 1;
                                        } else {
                                            extraSpace = 0;
                                        }
                                        int end = this.selectionStart + TextInputState.prefixLength + extraSpace;
                                        TextInputState.scratchBuffer.setLength(0);
                                        TextInputState.scratchBuffer.append(TextInputState.buffer);
                                        TextInputState.scratchBuffer.append(TextInputState.tail);
                                        if (extraSpace > 0) {
                                            TextInputState.scratchBuffer.append(' ');
                                        }
                                        TextInputState.buffer.setLength(0);
                                        TextInputState.tail.setLength(0);
                                        TextInputState.prefixLength = 0;
                                        compStart = cursor - nodeLen;
                                        isEmojiOpen = alternate.type == 0 && alternate.mark != 0;
                                        ic.beginBatchEdit();
                                        ic.setComposingRegion(compStart, end);
                                        ic.commitText(midBuffer, 1);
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
                            composingEnd2 = doubleSpaceBuffer.length() + start;
                            ic.beginBatchEdit();
                            ic.setComposingRegion(start, end);
                            doubleSpaceBuffer.setCharAt(0, primaryCode);
                            ic.commitText(doubleSpaceBuffer, 1);
                            ic.endBatchEdit();
                            TextInputState.idleCount = 0;
                            // The buffer is replaced by the punctuation alone before committing,
                            // so the mark becomes its own token.
                            TextInputState.buffer.setLength(0);
                            TextInputState.buffer.append(primaryCode);
                            TextInputState.commitComposing(hintStart, hintPosition, false);
                        } else {
                            if (primaryCode == '"' && autoSpace && (nodeLen == 0 && (TextInputState.pendingCount != 0 || TextUtil.isUpperLetter(TextInputState.lastChar))
                              || nodeLen != 0 && TextUtil.isUpperLetter(TextInputState.buffer.charAt(nodeLen - 1)))) {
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
                                    composingEnd2 = doubleSpaceBuffer.length() + start;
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
                            // counts one pending character, and composingEnd2 advances by its
                            // length.
                            if (capitalizeNext != 0 && TextInputState.pendingCount == 0 && TextUtil.isUpperLetter(primaryCode)) {
                                composingText.setCharAt(1, primaryCode);
                                output = composingText;
                                TextInputState.pendingCount++;
                            }
                            capitalizeNext = 0;
                            // '=' after anything but '=' ends the word: it is committed raw and
                            // composing resets. A second '=' keeps composing.
                            if (primaryCode == '=' && TextInputState.prefixLength == 0 && TextInputState.buffer.length() != 0
                              && TextInputState.buffer.charAt(TextInputState.buffer.length() - 1) != '=') {
                                composingEnd2 = this.selectionStart + 1;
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
                            if (TextInputState.buffer.length() >= 1 && (codeStrong != previousStrong || !codeStrong && primaryCode != previousChar)) {
                                TextInputState.idleCount = 0;
                                TextInputState.buffer.append(primaryCode);
                                if (CommandEncoder.parseSequence(TextInputState.buffer, false) != 0) {
                                    SymbolDecoder.errors = 2;
                                    composingEnd2 = this.selectionStart + output.length();
                                    ic.beginBatchEdit();
                                    ic.setComposingRegion(this.selectionStart, this.selectionStart);
                                    ic.commitText(output, 1);
                                    ic.endBatchEdit();
                                    appendBase = 0;
                                    appendTyped(false);
                                    break;
                                }
                                SuggestionToken current = candidateBuffer.current;
                                SuggestionToken alternate = candidateBuffer.alternate;
                                if (alternate != null && (candidateBuffer.candidates.size() < 2 || candidateBuffer.candidates.get(0).type != 2)) {
                                    int cursor = this.selectionStart;
                                    int end = this.selectionStart + TextInputState.prefixLength;
                                    TextInputState.scratchBuffer.setLength(0);
                                    // Only the first nodeLen characters are kept, leaving out the
                                    // character just appended.
                                    TextInputState.scratchBuffer.append(TextInputState.buffer, 0, nodeLen);
                                    TextInputState.buffer.setLength(0);
                                    TextInputState.tail.setLength(0);
                                    TextInputState.prefixLength = 0;
                                    compStart = cursor - nodeLen;
                                    candidateCount = nodeLen;
                                    compLength = 1;
                                    midBuffer.setLength(0);
                                    midBuffer.append(alternate.text);
                                    midBuffer.append(primaryCode);
                                    composingEnd2 = compStart + midBuffer.length();
                                    ic.beginBatchEdit();
                                    ic.setComposingRegion(compStart, end);
                                    ic.commitText(midBuffer, 1);
                                    ic.endBatchEdit();
                                    TextInputState.backspace(alternate.start);
                                    requestSuggestions(false);
                                    break;
                                }
                                composingEnd2 = this.selectionStart + output.length();
                                ic.beginBatchEdit();
                                ic.setComposingRegion(this.selectionStart, this.selectionStart);
                                ic.commitText(output, 1);
                                ic.endBatchEdit();
                                TextInputState.backspace(current == null ? 0 : current.start);
                            } else {
                                TextInputState.idleCount = 0;
                                TextInputState.buffer.append(primaryCode);
                                composingEnd2 = this.selectionStart + output.length();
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
                        composingEnd2 = composingText.length() + cursor;
                        ic.beginBatchEdit();
                        ic.setComposingRegion(cursor, cursor);
                        ic.commitText(composingText, 1);
                        ic.endBatchEdit();
                        int nextPos = cursor + 1;
                    } else {
                        this.singleChar.setCharAt(0, primaryCode);
                        composingEnd2 = cursor + 1;
                        ic.beginBatchEdit();
                        ic.setComposingRegion(cursor, cursor);
                        ic.commitText(this.singleChar, 1);
                        ic.endBatchEdit();
                        // A word that is just '.' or '@' is dropped from composing once another
                        // character follows it.
                        if (nodeLen == 1) {
                            char firstChar = TextInputState.buffer.charAt(0);
                            if (firstChar == '.' || firstChar == '@') {
                                resetComposing(true, true, false);
                                break;
                            }
                        }
                        if (primaryCode == '@') {
                            TextInputState.hasSeparator = true;
                            TextInputState.buffer.append(this.singleChar);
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
                          || !TextUtil.isStrongChar(TextInputState.buffer.charAt(nodeLen - 1)) && primaryCode != '_')) {
                            TextInputState.idleCount = 0;
                            TextInputState.buffer.append(primaryCode);
                            if (CommandEncoder.parseSequence(TextInputState.buffer, false) != 0) {
                                TextInputState.buffer.setLength(nodeLen);
                                TextInputState.buffer.append(this.singleChar);
                                appendBase = 0;
                                appendTyped(false);
                                break;
                            }
                            SuggestionToken current = candidateBuffer.current;
                            TextInputState.backspace(current == null ? 0 : current.start);
                            // A first character that changes when narrowed arms autoCapPending.
                            if (TextInputState.buffer.length() > 0 && TextUtil.changesWhenNarrowed(TextInputState.buffer.charAt(0))) {
                                autoCapPending = 1;
                            }
                            requestSuggestions(false);
                            break;
                        }
                        this.singleChar.setCharAt(0, primaryCode);
                        TextInputState.buffer.append(this.singleChar);
                        appendBase = 0;
                        appendTyped(false);
                        break;
                    }
                    // Index 0 characters are appended directly. backspace runs only when a word
                    // was already in progress.
                    TextInputState.buffer.append(primaryCode);
                    if (nodeLen > 0) {
                        SuggestionToken current = candidateBuffer.current;
                        TextInputState.backspace(current == null ? 0 : current.start);
                    }
                    requestSuggestions(false);
                }
                break;
        }
    }
}
