/*
 * Keeps the text-entry state in static buffers and counters shared by every caller. composing
 * holds the segment being edited and displayBuffer the word before it. replacementBuffer and the
 * length fields describe how a completion splices in, and mode and previousMode hold integer
 * classifications of those words. commitComposing, setComposing and backspace move finished text
 * into displayBuffer, applyCompletion rebuilds everything from a full text and a completion, and
 * reset clears the state. When suggestionsOrder is nonzero, backspace, setComposing and
 * commitComposing may pass the current mode and a new mode value to TokenTable.setToken before
 * reassigning mode.
 */
package unnamed;

public class TextInputState {
    public static StringBuilder composing = new StringBuilder(32);
    public static StringBuilder replacementBuffer = new StringBuilder(32);
    public static int prefixLength; // part of replacementBuffer
    public static StringBuilder displayBuffer = new StringBuilder(32);
    /**
     * Counts mode merges made through lookupWithSuffix: applyCompletion sets it to 1 or 2,
     * setComposing increments it, and reset clears it.
     */
    static int splitCount;
    public static int mode;
    public static int previousMode;
    public static int shiftCount;
    public static int tailLength;
    public static int suffixLength;
    public static boolean replacementEmpty;
    public static StringBuilder scratchBuffer = new StringBuilder(32);
    public static int pendingCount;
    public static CharSequence prefix;
    public static boolean hasSeparator;
    public static String numericResult;
    public static int idleCount;
    public static char lastChar;
    public static int composingState;

    /**
     * An empty text gives 1 when autoDetect is set and 0 otherwise. A lone sentence-end character,
     * or text that both starts and ends with one, keeps 1. Anything else is classified by
     * CommandEncoder.searchMatch.
     */
    private static int resolveMode(CharSequence s, boolean autoDetect,
                                   boolean autoCorrect) {
        int mode = 1;

        if (s.length() == 0) {
            if (!autoDetect)
                mode = 0;
        } else {
            char c = s.charAt(s.length() - 1);

            if (!TextUtil.isSentenceEnd(c)
                    || (s.length() != 1 && !TextUtil.isSentenceEnd(s.charAt(0)))) {
                mode = CommandEncoder.searchMatch(s, autoCorrect);
            }
        }

        return mode;
    }

    /**
     * Starts fresh with mode 1 and records leadingSpaces as pendingCount; reset(true) keeps
     * replacementEmpty, suffixLength, tailLength and prefix.
     */
    public static void beginComposing(char ch, int leadingSpaces) {
        reset(true);
        mode = 1;

        lastChar = ch;
        pendingCount = leadingSpaces;
        hasSeparator = false;
    }

    /**
     * Acts only when composing holds at least two characters; otherwise only idleCount changes. It
     * drops the last character, moves the new last character into displayBuffer, leaves the
     * dropped one alone in composing and zeroes the modes and counters. For example, composing
     * "abc" ends as displayBuffer "b" and composing "c".
     */
    public static void backspace(int maxMode) {
        idleCount = 0;
        int length = composing.length();

        if (length >= 2) {
            char r = composing.charAt(length - 1);
            composing.setLength(length - 1);

            // Runs after the last char is cut, so searchMatch sees the shortened text. It also
            // runs while mode still holds the old value that setToken records.
            if (KeyboardSettings.suggestionsOrder != 0) {
                char c = composing.charAt(0);
                // The first character's table entry, masked to 0..255, must exceed TextUtil.limit
                // for the transition to be recorded.
                short frequency = (short) (CommandEncoder.charToIndex[c]
                        & 0xff);

                if (frequency > TextUtil.limit) {
                    // A maxMode of 0 asks searchMatch, whose flag is true only while mode is 1;
                    // any other maxMode is recorded as given.
                    TokenTable.setToken(mode,
                            (maxMode == 0)
                                    ? CommandEncoder.searchMatch(composing,
                                    mode == 1) : maxMode, frequency);
                }
            }

            char op = composing.charAt(length - 2);
            lastChar = op;
            // hasSeparator is raised only when the dropped character is '@'.
            if (r == '@') {
                hasSeparator = true;
            }

            mode = previousMode = 0;
            shiftCount = pendingCount = 0;

            displayBuffer.setLength(1);
            displayBuffer.setCharAt(0, lastChar);
            composing.setLength(0);
            composing.append(r);
        }
    }

    /**
     * Makes displayText the finished word: displayBuffer receives it, composing is emptied, and
     * pendingCount becomes 1 with appendSpace and 0 without it. displayText must be nonempty
     * because its last character becomes lastChar.
     */
    public static void setComposing(CharSequence displayText, int potentialMode,
                                    int newShiftCount, boolean isComposing, boolean appendSpace,
                                    int splitLimit) {
        idleCount = 0;

        // Must come before mode is reassigned below, because setToken is given the outgoing mode
        // and the incoming potentialMode.
        if (KeyboardSettings.suggestionsOrder != 0 && isComposing) {
            char c = (displayText.length() == 0) ? '\0' : displayText
                    .charAt(0);
            short frequency = (short) (CommandEncoder.charToIndex[c] & 0xff);

            if (frequency > TextUtil.limit) {
                TokenTable.setToken(mode, potentialMode, frequency);
            }
        }

        shiftCount = newShiftCount;
        int length = displayText.length();

        // Text that starts and ends with a sentence-end character forces mode 1 and discards
        // potentialMode.
        if (length != 0 && TextUtil.isSentenceEnd(displayText.charAt(0))
                && TextUtil.isSentenceEnd(displayText.charAt(length - 1))) {
            previousMode = 0;
            mode = 1;
            shiftCount = 0;
        } else {
            // splitCount caps how many times lookupWithSuffix may merge modes. At the cap, potentialMode
            // is taken as is.
            if (splitCount < splitLimit) {
                // A nonzero flag for potentialMode lets lookupWithSuffix try to combine it with
                // the current mode. A result of 0 means no combination, so potentialMode is taken
                // and the old mode moves to previousMode.
                short c = CommandEncoder.getFlagAt(potentialMode);

                if (c != 0) {
                    int newMode = CommandEncoder.lookupWithSuffix(mode, c, (short) 0);

                    // A successful merge leaves previousMode unchanged and overrides newShiftCount
                    // with 0.
                    if (newMode != 0) {
                        shiftCount = 0;
                        mode = newMode;
                        splitCount++;
                    } else {
                        previousMode = mode;
                        mode = potentialMode;
                    }
                } else {
                    previousMode = mode;
                    mode = potentialMode;
                }
            } else {
                previousMode = mode;
                mode = potentialMode;
            }
        }

        pendingCount = (appendSpace) ? 1 : 0;

        suffixLength = (appendSpace) ? Math.max(pendingCount - 1, 0) : 0;
        displayBuffer.setLength(0);
        displayBuffer.append(displayText);
        lastChar = displayText.charAt(length - 1);
        composing.setLength(0);

        prefixLength = 0;
        hasSeparator = false;
        numericResult = null;
    }

    /**
     * Rebuilds the whole state from currentText and completionText. It finds segmentStart, the
     * start of the segment being edited, and tokenStart, how much of completionText attaches to
     * it. composing gets that segment, replacementBuffer the attached prefix, displayBuffer the
     * word before it and pendingCount the gap between them. Modes come from the two preceding
     * words unless a calculator result was produced.
     */
    public static void applyCompletion(CharSequence currentText,
                                       CharSequence completionText, int contextLength, int maxSplits,
                                       boolean isUndoMode) {
        reset(false);

        int length = currentText.length();
        int newLength = completionText.length();
        replacementEmpty = (newLength == 0);

        boolean tokenized = false;
        int segmentStart = -1;
        // In undo mode tokenStart starts at 0, which skips the boundary search below; -1 asks for
        // that search.
        int tokenStart = isUndoMode ? 0 : -1;
        int i, j;

        // Calculator path: segmentStart becomes the start of a trailing expression, and tokenized
        // records whether that expression is nonempty.
        if (KeyboardSettings.enableCalculator) {
            segmentStart = TextUtil.findTokenStart(currentText, length);
            tokenized = segmentStart < length;

            if (segmentStart > 0 || segmentStart == 0
                    && contextLength > segmentStart) {
                tokenStart = TextUtil.findTokenEnd(completionText, 0, newLength);

                // Taken together, these tests require tokenStart 0, a nonempty segment, a final
                // '=' and a successful evaluation of the text between segmentStart and that '='.
                if ((tokenStart > 0 || tokenStart == 0 && tokenized)
                        && tokenStart == 0 && segmentStart < length
                        && currentText.charAt(length - 1) == '='
                        && ExpressionEvaluator.evaluate(currentText.subSequence(
                        segmentStart, length - 1))) {
                    double value = ExpressionEvaluator.getResult();

                    if (value == Double.POSITIVE_INFINITY) {
                        numericResult = "+\u221e";
                    } else if (value == Double.NEGATIVE_INFINITY) {
                        numericResult = "-\u221e";
                    } else {
                        // %f prints six decimals with the default locale's separator, so trailing
                        // zeros and then a bare '.' or ',' are trimmed. For example, 2.5 gives
                        // "2.500000" and then "2.5", 3 gives "3.000000" and then "3", and an empty
                        // remainder becomes "0".
                        numericResult = String.format("%f", value);
                        i = numericResult.length();
                        j = i;

                        while (j != 0) {
                            char c = numericResult.charAt(--j);
                            if (c == '0') {
                                continue;
                            }

                            if (c != '.' && c != ',')
                                j++;
                            break;
                        }

                        if (j < i) {
                            numericResult = (j == 0) ? "0"
                                    : numericResult.substring(0, j);
                        }
                    }
                }
            }
        }

        // segmentStart stays -1 when the calculator setting is off, and the segment is then the
        // last word. If the text ends in an apostrophe, hyphen or dot after an uppercase letter,
        // the word start is first searched before that character. That start is kept only if
        // parseSequence returns nonzero for the segment through the end.
        if (segmentStart < 0) {
            if (length < 2 || (currentText.charAt(length - 1) != '\''
                    && currentText.charAt(length - 1) != '-'
                    && currentText.charAt(length - 1) != '.')
                    || !TextUtil.isUpperLetter(currentText.charAt(length - 2))) {
                segmentStart = TextUtil.findWordStart(currentText, length);
            } else {
                segmentStart = TextUtil.findWordStart(currentText, length - 1);

                if (CommandEncoder.parseSequence(currentText.subSequence(segmentStart,
                        length), false) == 0) {
                    segmentStart = TextUtil.findWordStart(currentText, length);
                }
            }
        }

        if (tokenStart < 0) {
            if (segmentStart < length && newLength > 0) {
                char c1 = currentText.charAt(length - 1);
                char c2 = completionText.charAt(0);

                // If exactly one of the two boundary characters is strong, and neither is '-' or
                // '_', nothing of completionText attaches (tokenStart 0); otherwise the word end
                // in completionText is used.
                if (TextUtil.isStrongChar(c1) != TextUtil.isStrongChar(c2) && c1 != '-'
                        && c2 != '-' && c1 != '_' && c2 != '_')
                    tokenStart = 0;
                else {
                    tokenStart = TextUtil.findWordEnd(completionText, 0,
                            newLength);
                }
            } else {
                tokenStart = TextUtil.findWordEnd(completionText, 0,
                        newLength);
            }
        }

        for (j = segmentStart; j < length; j++) {
            char c = currentText.charAt(j);

            // hasSeparator is true when the first '@' or '.' found is not both the first and last
            // character of the segment; "a.b" sets it, while "." alone does not.
            if ((c == '@') || (c == '.')) {
                hasSeparator = (currentText.charAt(segmentStart) != c
                        || currentText.charAt(length - 1) != c);
                break;
            }
        }

        i = TextUtil.skipSpaces(completionText, tokenStart, newLength);
        j = TextUtil.skipSpacesBack(currentText, segmentStart);

        // A nonempty segment records the attached part as prefixLength and the spaces after it as
        // suffixLength. An empty segment keeps the attached part in prefix and its spaces in
        // tailLength, unless nothing attaches.
        if (segmentStart != length) {
            prefixLength = tokenStart;
            suffixLength = i - tokenStart;
        } else {
            if (tokenStart != 0) {
                prefix = completionText.subSequence(0, tokenStart);
                tailLength = i - tokenStart;
            } else {
                suffixLength = i - tokenStart;
            }
        }

        int wordStart = TextUtil.findWordStart(currentText, j);

        // The word before the spaces that precede the segment becomes displayBuffer, and its last
        // character becomes lastChar.
        if (j > 0) {
            displayBuffer.append(currentText.subSequence(wordStart, j));
            lastChar = currentText.charAt(j - 1);
        }

        tokenStart = TextUtil.skipSpacesBack(currentText, wordStart);
        i = TextUtil.findWordStart(currentText, tokenStart);

        // When that previous word is a lone '.', and the span from the word before it through the
        // dot passes parseSequence, wordStart moves back so both count as one word.
        if ((wordStart + 1 == j) && (currentText.charAt(wordStart) == '.')
                && (i != tokenStart)
                && (CommandEncoder.parseSequence(
                currentText.subSequence(i, j), false) != 0)) {
            wordStart = i;
            tokenStart = TextUtil.skipSpacesBack(currentText, wordStart);
            i = TextUtil.findWordStart(currentText, tokenStart);
        }

        composing.append(currentText, segmentStart, length);
        replacementBuffer.append(completionText, 0, prefixLength);
        // pendingCount is the number of characters between the end of the previous word and the
        // segment, for example 1 for a single space.
        pendingCount = segmentStart - j;

        // Mode resolution is skipped when a calculator result exists, so both modes stay 0 from
        // reset.
        if (numericResult == null) {
            previousMode = resolveMode(currentText
                    .subSequence(i, tokenStart), true, true);
            mode = resolveMode(currentText.subSequence(wordStart, j), true,
                    previousMode == 1);

            if (mode <= 1) {
                previousMode = 0;
            } else {
                // A nonzero maxSplits allows merges. A three-word merge using the word before
                // previousMode's is tried first (splitCount 2), then a two-word merge of
                // previousMode with mode's flag (splitCount 1). Either success returns early with
                // previousMode and shiftCount at 0.
                if (maxSplits != 0) {
                    short c1 = CommandEncoder.getFlagAt(mode);

                    if (c1 != 0) {
                        short c2 = CommandEncoder.getFlagAt(previousMode);

                        if (c2 != 0) {
                            j = TextUtil.skipSpacesBack(currentText, i);
                            int ctx = resolveMode(currentText
                                            .subSequence(
                                                    TextUtil.findWordStart(currentText,
                                                            j), j),
                                    previousMode > 1, true);

                            if (ctx > 1) {
                                int k = CommandEncoder.lookupWithSuffix(ctx, c2, c1);

                                if (k != 0) {
                                    mode = k;
                                    previousMode = 0;
                                    shiftCount = 0;
                                    splitCount = 2;
                                    return;
                                }
                            }
                        }

                        int k = CommandEncoder.lookupWithSuffix(previousMode, c1, (short) 0);

                        if (k != 0) {
                            mode = k;
                            previousMode = 0;
                            shiftCount = 0;
                            splitCount = 1;
                            return;
                        }
                    }
                }

                // Without a merge, shiftCount is -1 when a previous mode exists and 0 otherwise.
                shiftCount = (previousMode == 0) ? 0 : -1;
            }
        }
    }

    /**
     * bufferOnly true keeps replacementEmpty, suffixLength, tailLength and prefix; false sets
     * replacementEmpty to true and clears the other three. The builders are emptied in place
     * rather than replaced.
     */
    public static void reset(boolean bufferOnly) {
        composing.setLength(0);
        replacementBuffer.setLength(0);
        prefixLength = 0;

        displayBuffer.setLength(0);
        lastChar = '\0';

        mode = previousMode = shiftCount = pendingCount = 0;

        if (!bufferOnly) {
            replacementEmpty = true;
            suffixLength = tailLength = 0;
            prefix = null;
        }

        hasSeparator = false;
        numericResult = null;
        splitCount = idleCount = 0;
    }

    /**
     * Removes one pending character and reports whether more remain. With composing nonempty, it
     * drops the last character and returns true unless composing is now empty or ends in '='. With
     * composing empty, it uses up one pendingCount and returns true only if some are left. While
     * numericResult is set, nothing changes and the result is false.
     */
    public static boolean deleteKeepsComposing() {
        int deleteCount = 0;

        idleCount = 0;

        if (numericResult == null) {
            int length = composing.length();

            if (length != 0) {
                composing.setLength(length - 1);
                deleteCount = (length == 1 || composing.charAt(length - 2) == '=') ? 0
                        : 1;
            } else {
                if (pendingCount > 0) {
                    pendingCount--;

                    if (pendingCount > 0) {
                        deleteCount = 1;
                    }
                }
            }
        }

        return deleteCount != 0;
    }

    /**
     * An empty composing only increments pendingCount and returns false. Otherwise mode becomes 1
     * for text starting and ending with a sentence-end character, the searchMatch result when
     * maxMode is 0, or maxMode with newShiftCount; pendingCount becomes 1.
     */
    public static boolean commitComposing(int maxMode, int newShiftCount,
                                          boolean isComposing) {
        boolean success = false;

        idleCount = 0;
        int length = composing.length();

        if (length == 0) {
            pendingCount++;
            success = false;
        } else {
            if (KeyboardSettings.suggestionsOrder != 0 && isComposing) {
                char c = composing.length() == 0 ? 0 : composing.charAt(0);
                short frequency;

                // Only characters below 0x500 are looked up in charToIndex here.
                if (c < 0x500) {
                    frequency = (short) (CommandEncoder.charToIndex[c] & 0xff);

                    if (frequency > TextUtil.limit) {
                        TokenTable.setToken(mode, maxMode, frequency);
                    }
                }
            }

            if (TextUtil.isSentenceEnd(composing.charAt(0))
                    && TextUtil.isSentenceEnd(composing.charAt(composing.length() - 1))) {
                previousMode = mode;
                mode = 1;
                shiftCount = 0;
            } else {
                if (maxMode == 0) {
                    previousMode = mode;
                    mode = CommandEncoder.searchMatch(composing,
                            previousMode == 1);
                    shiftCount = 0;
                } else {
                    previousMode = mode;
                    mode = maxMode;
                    shiftCount = newShiftCount;
                }
            }

            // Swapping the builders moves the text without copying it. The swap must come before
            // setLength(0), which then clears only the old displayBuffer object now serving as
            // composing.
            StringBuilder swap = displayBuffer;
            displayBuffer = composing;
            composing = swap;

            lastChar = displayBuffer.charAt(length - 1);
            composing.setLength(0);
            prefixLength = 0;
            pendingCount = 1;
            hasSeparator = false;
            numericResult = null;
            success = true;
        }

        return success;
    }

    /**
     * A word of exactly 24 characters still counts as fitting.
     */
    public static boolean isWordTooLong() {
        return composing.length() > 24;
    }
}
