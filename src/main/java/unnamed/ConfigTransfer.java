/*
 * Moves keyboard settings between SharedPreferences, several static in-memory stores and a
 * plain-text export format, and can reset chosen parts to their defaults. The public entry points
 * take or return a bitmask of SECTION_ flags. exportConfig writes a version header line and then
 * bracketed section headers such as [Appearance], each followed by its lines. importConfig checks
 * that header and passes each recognized section to a matching read method, and resetSections
 * restores defaults. Appearance and Functions settings travel as one pipe-separated line whose
 * field positions follow the defaults arrays, so those arrays drive export, import and reset
 * alike. wrapExport and extractExport add and strip marker lines around an export, and
 * scanSectionFlags and isPlainText inspect text before an import.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evbevel.rck.RuContextKeyboardPreferences;

import java.io.File;
import java.io.IOException;

/**
 * Every member is static, and all state lives in preferences and in the static stores the methods
 * call, so no instance is ever needed.
 */
public class ConfigTransfer {

    /**
     * Each section flag is a distinct bit, so masks combine with OR; for example
     * SECTION_APPEARANCE | SECTION_DICTIONARY is 0x05. importConfig and scanSectionFlags return
     * masks built from these values, and exportConfig and resetSections accept them.
     */
    public static final int SECTION_APPEARANCE  = 0x01;
    public static final int SECTION_FUNCTIONS   = 0x02;
    public static final int SECTION_DICTIONARY  = 0x04;
    public static final int SECTION_SUBSTS      = 0x08;
    public static final int SECTION_ACTIONS     = 0x10;
    public static final int SECTION_LAYOUTS     = 0x20;
    public static final int SECTION_EMOJI       = 0x80;
    public static final int SECTION_TWEAKS      = 0x100;

    /**
     * exportConfig always writes COMPAT_HEADER as the first line; importConfig accepts either this
     * value or COMPAT_HEADER_OLD after trimming and returns -2 for anything else.
     */
    private static final String COMPAT_HEADER      = "3.0.1";
    private static final String COMPAT_HEADER_OLD  = "1.5.2L";
    /**
     * wrapExport puts these markers around an export; extractExport looks for them first and falls
     * back to the Lite pair when they are absent.
     */
    private static final String EXPORT_OPEN        = "[Ru7ProExport]";
    private static final String EXPORT_CLOSE       = "[/Ru7ProExport]";

    /**
     * Schema for the Appearance section, one "Key|default" entry per preference. A default that
     * begins with true or false marks a boolean preference; every other default, numbers and
     * colors included, is stored as a string. A key starting with '*' still takes a field position
     * in the exported line but is written empty and ignored on import, while applyDefaults removes
     * the preference named without the star. Field positions follow this array's order, so
     * inserting or reordering entries shifts every later field for text already exported.
     */
    private static final String[] appearanceDefaults = {
            "KeyboardSizePortrait|35",
            "KeyboardMarginsPortrait|0",
            "KeyboardBottomMarginPortrait|0",
            "KeyboardOffsetPortrait|0",
            "KeySpacingPortrait|100",
            "CursorPadSizePortrait|40",
            "NumberOfSuggestionLinesPortrait|1",
            "KeyboardVariantPortrait|3",
            "NonFixedLayoutSuggestionsOrderingPortrait|1",
            "NonFixedLayoutSuggestionsMinTextScaleXPortrait|100",
            "KeyboardSizeLandscape|42",
            "KeyboardMarginsLandscape|0",
            "KeyboardBottomMarginLandscape|0",
            "KeyboardOffsetLandscape|0",
            "KeySpacingLandscape|100",
            "CursorPadSizeLandscape|35",
            "NumberOfSuggestionLinesLandscape|1",
            "KeyboardVariantLandscape|1",
            "NonFixedLayoutSuggestionsOrderingLandscape|1",
            "NonFixedLayoutSuggestionsMinTextScaleXLandscape|100",
            "KeyboardColorScheme|1",
            "KeyStyle|4",
            "GlyphStyle|0",
            "KeyTextFont|",
            "KeyboardBackgroundColor|0",
            "KeyTint|0",
            "SpecialKeyTint|0",
            "PressedKeyTint|0",
            "PressedSpecialKeyTint|0",
            "KeyTextColor|0",
            "KeyGlyphColor|0",
            "SmallSymbolColor|0",
            "LowHeightKeyTextColor|0",
            "KeyboardContrast|100",
            "KeyCornerRadius|-1",
            "KeyLabelSize|76",
            "KeyboardBackgroundImage|",
            "ExternalKeysBitmap|",
            "BackgroundImageRendering|1",
            "ExternalKeysBitmapCornerSize|30",
            "KeyTransparency|0",
            "SuggestionTextFont|",
            "SuggestionsFontSize|100",
            "SuggestionsRowHeight|100",
            "SuggestionsColorScheme|0",
            "SuggestionsTextColor|#42489B",
            "SuggestionsEmphasize1Color|#3366FF",
            "SuggestionsEmphasize2Color|#202020",
            "SuggestionsBackgroundColor|#F1F1F1",
            "SuggestionsDelimiterColor|#D2D2D2",
            "PunctuationPopupBackgroundColor|0",
            "PunctuationPopupHighlightColor|0",
            "PunctuationPopupForegroundColor|0",
            "CursorPadBackgroundColor|0",
            "CursorPadForegroundColor|0",
            "PunctuationPanelOffset|25",
            "KeyPanelOffset|35",
            "TextClipsFontSize|100",
            "ClipboardBrowserBackgroundColor1|0",
            "ClipboardBrowserBackgroundColor2|0",
            "ClipboardBrowserBackgroundColor3|0",
            "ClipboardBrowserTextColor|0",
            "ClipboardBrowserDividerColor|0",
            "KeyMagnifierBackgroundColor|0",
            "KeyMagnifierTextColor|0",
            "KeyMagnifierBorderColor|0",
            "NavigationBarColor|0",
            "KeyboardBottomPaddingColor|0",
            "ContinuousInputTrackColor|0",
            "*SwypeStrokeWidth|10",
            "MiniSymbolsOnKeys|0",
            "DigitsRowPortrait|false",
            "FixedSuggestionsLayoutPortrait|true",
            "DigitsRowLandscape|false",
            "FixedSuggestionsLayoutLandscape|true",
            "KeyGradients|true",
            "SuggestionsColorMarkup|true",
            "ScrollableSuggestionsLine|false",
            "AdjustGlyphPositions|false",
            "EmoticonsKey|true",
            "CursorPadKey|true",
            "NumericalKeyboardKey|false",
            "SwitchableDigitsRow|false",
            "AdditionalCursorKeys|false",
            "SpaceBarKeyTint|0",
            "ContinuousInputTrackStyle|1",
            "ContinuousInputTrackWidth|100",
            "EmojiSize|0"
    };

    /**
     * Schema for the Functions section, with the same entry rules as appearanceDefaults. Each
     * entry maps to one field position in the exported line, so the order here has to stay in step
     * with existing exports, and its first entry is starred.
     */
    private static final String[] functionsDefaults = {
            "*PopupMenuPlacement|1",
            "SuggestionsOrder|0",
            "WordFilter|1",
            "MorphologyFiltering|true",
            "SuggestionsRotationMode|1",
            "SuggestionsRowKey|128",
            "UserTokenCandidateMark|0",
            "AddToDictionary|1",
            "SwipeUpLeftAssignedKey|0",
            "SwipeUpCenterAssignedKey|0",
            "SwipeUpRightAssignedKey|0",
            "SwipeDownLeftAssignedKey|0",
            "SwipeDownCenterAssignedKey|0",
            "SwipeDownRightAssignedKey|0",
            "HorizontalSwipe|1",
            "SwipeSensitivityLength|30",
            "CaretMovementSensitivity|18",
            "HorizontalSwipeRetriggerDelay|225",
            "KeyTapSound|0",
            "KeyTapSoundVolume|35",
            "SuggestionTapSound|0",
            "SuggestionTapSoundVolume|35",
            "VolumeFactor|100",
            "VibrationMode|3",
            "VibrationLength|18",
            "VibrationAndSoundInvokeMethod|1",
            "SpellingCorrectionMode|1",
            "SpellingCorrectionLevel|2",
            "SpellingErrorsPerWord|2",
            "AdditionalAutoCorrections|3",
            "DoubleSpaceReplacementText|",
            "SwipeOnSpaceAssignedKey|FFC0",
            "SpaceActionKey1|FFEE",
            "SpaceActionKey2|FFEF",
            "SpaceActionKey3|FFE7",
            "SpaceActionKey4|FFE9",
            "SpaceActionKey5|FFEA",
            "SpaceInsertsSuggestion|0",
            "MiniSymbolsPlacement|2",
            "ClipboardHistorySize|16",
            "LongTapDelay|280",
            "FastTapThreshold|80",
            "DefaultLayout|0",
            "ShowNumericalSuggestions|true",
            "EnableCalculator|false",
            "ContinuousInput|false",
            "*DeleteLastSwypeWordOnBackspace|true",
            "*GesturesDetection|false",
            "SmartSpace|true",
            "*AutoFirstCapital|true",
            "ShowDiacriticsPopups|false",
            "KeyMagnifier|false",
            "OpenCursorPadWhenStartingSelection|false",
            "CloseCursorPadAfterTextInsertion|false",
            "CloseCursorPadAfterTextCutting|false",
            "CloseCursorPadAfterTextDeletion|false",
            "ApplyCursorPadSwitchInContext|2",
            "*OtherImeId|",
            "AutoFirstCapitalContext|2",
            "*KeyboardVariantSelectionInMenu|false",
            "SwipeFromBackspaceKey|0",
            "SuggestionsButtonSound|0",
            "SuggestionsButtonSoundVolume|35",
            "AutoCorrectionSound|0",
            "AutoCorrectionSoundVolume|35",
            "SpaceTapSound|0",
            "SpaceTapSoundVolume|35",
            "ReturnTapSound|0",
            "ReturnTapSoundVolume|35",
            "BackspaceTapSound|0",
            "BackspaceTapSoundVolume|35",
            "OtherImeName|",
            "KeyLabelsAlwaysUppercase|false",
            "BackspaceMode|1",
            "WholeWordBackspaceRetriggerDelay|350",
            "KeyLabelsAlwaysUppercase|false",
            "SendUndoRedoAsShortcuts|false",
            "CIShowKeyPress|false",
            "AlwaysSuggestCurrentTypedWord|false",
            "HardSpaceOnTheRight|true",
            "DoubleShiftDelay|250"
    };

    // ---------------------------------------------------------------
    // Main import entry point
    // ---------------------------------------------------------------

    public static int importConfig(Context ctx, File dictsDir,
                                   SharedPreferences prefs, Resources res,
                                   CharSequence data, int sections) {
        // Returns -2 when the first line is missing or isn't an accepted header, 0 when reading
        // the header throws IOException, and otherwise a mask of the sections whose readers
        // returned true, limited to those requested in sections. The reader covers all of data,
        // from offset 0 to its length.
        TextLineReader reader = new TextLineReader(data, 0, data.length());
        LineSpan header;

        try {
            header = reader.read();
            if (header == null) return -2;

            // The header is compared after trim(), so surrounding spaces or a trailing CR don't
            // cause rejection.
            String hdr = header.text.subSequence(header.start, header.end).
                    toString().trim();

            if (!hdr.equals(COMPAT_HEADER) && !hdr.equals(COMPAT_HEADER_OLD)) {
                return -2;
            }
        } catch (IOException ex) {
            // Preferences are reloaded even on this early return, so the caller sees the same
            // reload as after a full import.
            RuContextKeyboardPreferences.loadPreferences(prefs, ctx, dictsDir, res, false);
            return 0;
        }

        // Collects the bits of sections whose reader reported success; requested sections that
        // fail or are absent leave their bit clear.
        int imported = 0;

        try {
            while (true) {
                // A single null from read is treated as a boundary, and the loop ends only when a
                // second read in a row also returns null. Because every handler shares this
                // reader, the next read continues right after the lines a handler consumed.
                header = reader.read();
                if (header == null) {
                    header = reader.read();
                    if (header == null) {
                        break;
                    }
                }

                // Lines that aren't bracket lines are skipped, so text outside a recognized
                // section header is ignored.
                if (!TextLineReader.isBracketLine(header)) {
                    continue;
                }

                // Section names are matched exactly after trimming, and each branch below consumes
                // that section's lines.
                String sectionName = header.text.subSequence(header.start, header.end).
                        toString().trim();

                if (sectionName.equals("[Appearance]")) {
                    // Here setSkipBrackets(true) is set before the mask check, as in the
                    // Dictionary branch, so it covers both reading and draining; the other
                    // branches set it only on the read path.
                    reader.setSkipBrackets(true);

                    if ((sections & SECTION_APPEARANCE) != 0) {
                        // A section counts as imported only when its reader returns true; a false
                        // result leaves the bit clear but keeps whatever that reader had already
                        // applied.
                        if (readSection(dictsDir, prefs, appearanceDefaults, reader)) {
                            imported |= SECTION_APPEARANCE;
                        }
                    } else {
                        // When the section isn't requested, its lines are read and discarded until
                        // read returns null.
                        while (reader.read() != null) {
                        }
                    }

                } else if (sectionName.equals("[Functions]")) {
                    if ((sections & SECTION_FUNCTIONS) != 0) {
                        reader.setSkipBrackets(true);

                        if (readSection(dictsDir, prefs, functionsDefaults, reader)) {
                            imported |= SECTION_FUNCTIONS;
                        }
                    } else {
                        while (reader.read() != null) {
                        }
                    }

                } else if (sectionName.equals("[Dictionary]") ||
                        sectionName.equals("[DictionaryLT]")) {
                    // Both [Dictionary] and [DictionaryLT] go to the same reader and set the same
                    // bit.
                    reader.setSkipBrackets(true);

                    if ((sections & SECTION_DICTIONARY) != 0) {
                        if (readDictionary(dictsDir, prefs, reader)) {
                            imported |= SECTION_DICTIONARY;
                        }
                    } else {
                        while (reader.read() != null) {
                        }
                    }

                } else if (sectionName.equals("[Substitutions]")) {
                    if ((sections & SECTION_SUBSTS) != 0) {
                        reader.setSkipBrackets(true);

                        if (readSubstitutions(dictsDir, prefs, reader)) {
                            imported |= SECTION_SUBSTS;
                        }
                    } else {
                        while (reader.read() != null) {
                        }
                    }

                } else if (sectionName.equals("[KeyActions]")) {
                    if ((sections & SECTION_ACTIONS) != 0) {
                        reader.setSkipBrackets(true);

                        if (readKeyActions(dictsDir, prefs, reader)) {
                            imported |= SECTION_ACTIONS;
                        }
                    } else {
                        while (reader.read() != null) {
                        }
                    }

                } else if (sectionName.equals("[Layouts]")) {
                    if ((sections & SECTION_LAYOUTS) != 0) {
                        reader.setSkipBrackets(true);

                        if (readLayouts(dictsDir, prefs, reader)) {
                            imported |= SECTION_LAYOUTS;
                        }
                    } else {
                        while (reader.read() != null) {
                        }
                    }

                } else if (sectionName.equals("[Emoji]") ||
                        sectionName.equals("[EmojiLT]")) {
                    // Both [Emoji] and [EmojiLT] go to the same reader and set the same bit.
                    if ((sections & SECTION_EMOJI) != 0) {
                        reader.setSkipBrackets(true);

                        if (readEmoji(dictsDir, prefs, reader)) {
                            imported |= SECTION_EMOJI;
                        }
                    } else {
                        while (reader.read() != null) {
                        }
                    }

                } else if (sectionName.equals("[Tweaks]")) {
                    // Unlike the other branches, an unrequested [Tweaks] section isn't drained
                    // here; the main loop reads its lines itself and skips those that aren't
                    // bracket lines.
                    if ((sections & SECTION_TWEAKS) != 0) {
                        reader.setSkipBrackets(true);

                        if (readTweaks(dictsDir, prefs, reader)) {
                            imported |= SECTION_TWEAKS;
                        }
                    }
                } else {
                    // Unknown bracketed sections are drained the same way, so their contents are
                    // passed over.
                    while (reader.read() != null) {
                    }
                }
            }

        } catch (IOException ex) {
        }

        // Preferences are reloaded even when an IOException ended the loop early, so edits from
        // sections that finished take effect.
        RuContextKeyboardPreferences.loadPreferences(prefs, ctx, dictsDir, res, false);
        return imported;
    }

    // ---------------------------------------------------------------
    // Section scanner — finds which sections exist in config text
    // ---------------------------------------------------------------

    public static int scanSectionFlags(CharSequence data) {
        // Reports which recognized section headers appear anywhere in data without reading their
        // contents, using the same tag names as importConfig. It stops at the first null from
        // read, and any exception returns 0, which a caller can't tell apart from text with no
        // known sections.
        int flags = 0;
        TextLineReader reader = new TextLineReader(data, 0, data.length());

        try {
            while (true) {
                LineSpan line = reader.read();
                if (line == null) break;

                if (!TextLineReader.isBracketLine(line)) continue;

                String tag = line.text.subSequence(line.start, line.end).
                        toString().trim();

                if (tag.equals("[Appearance]")) {
                    flags |= SECTION_APPEARANCE;
                } else if (tag.equals("[Functions]")) {
                    flags |= SECTION_FUNCTIONS;
                } else if (tag.equals("[Dictionary]") ||
                        tag.equals("[DictionaryLT]")) {
                    flags |= SECTION_DICTIONARY;
                } else if (tag.equals("[Substitutions]")) {
                    flags |= SECTION_SUBSTS;
                } else if (tag.equals("[KeyActions]")) {
                    flags |= SECTION_ACTIONS;
                } else if (tag.equals("[Layouts]")) {
                    flags |= SECTION_LAYOUTS;
                } else if (tag.equals("[Emoji]") || tag.equals("[EmojiLT]")) {
                    flags |= SECTION_EMOJI;
                } else if (tag.equals("[Tweaks]")) {
                    flags |= SECTION_TWEAKS;
                }
            }
        } catch (Exception ex) {
            return 0;
        }

        return flags;
    }

    // ---------------------------------------------------------------
    // Field reader — reads the next field up to the delimiter or line end
    // ---------------------------------------------------------------

    private static String readField(LineSpan span, char delim) {
        // Returns the text from span.start up to the next delim, LF, CR or CRLF, and moves
        // span.start past that terminator, changing the span in place so the next call continues
        // with the following field. For a span over "40||1" with delim '|', calls return "40", "",
        // "1", and then "" on every further call because span.start has reached span.end.
        int i = span.start;

        while (i < span.end) {
            char c = span.text.charAt(i);

            if (c == delim || c == '\n') {
                String result = span.text.subSequence(span.start, i).toString();
                span.start = i + 1;
                return result;
            }

            if (c == '\r') {
                String result;

                // A CR directly followed by LF counts as one terminator, so both characters are
                // skipped.
                if (i + 1 < span.end && span.text.charAt(i + 1) == '\n') {
                    result = span.text.subSequence(span.start, i).toString();
                    span.start = i + 2;
                } else {
                    result = span.text.subSequence(span.start, i).toString();
                    span.start = i + 1;
                }

                return result;
            }

            i++;
        }

        // No terminator before span.end: the rest is the last field and span.start is left at
        // span.end, so later calls return an empty string.
        String result = span.text.subSequence(span.start, i).toString();
        span.start = i;
        return result;
    }

    // ---------------------------------------------------------------
    // Export entry point
    // ---------------------------------------------------------------

    public static String exportConfig(File dictsDir, SharedPreferences prefs,
                                      int sections, String[] tweakKeys) {
        // Writes the header line and then each requested section in a fixed order; importConfig
        // accepts sections in any order because it dispatches by header name. The sink is built
        // around sb while writeSection appends to sb directly, so both kinds of writer add to the
        // same text in call order.
        StringBuilder sb = new StringBuilder(65536);
        ActionSink sink = new LineSink(sb);

        try {
            sink.write(COMPAT_HEADER);

            if ((sections & SECTION_APPEARANCE) != 0) {
                writeSection(dictsDir, prefs, "[Appearance]", appearanceDefaults, sb);
            }

            if ((sections & SECTION_FUNCTIONS) != 0) {
                writeSection(dictsDir, prefs, "[Functions]", functionsDefaults, sb);
            }

            if ((sections & SECTION_DICTIONARY) != 0) {
                writeDictionary(dictsDir, prefs, sink);
            }

            if ((sections & SECTION_SUBSTS) != 0) {
                writeSubstitutions(dictsDir, prefs, sink);
            }

            if ((sections & SECTION_ACTIONS) != 0) {
                writeKeyActions(dictsDir, prefs, sink);
            }

            if ((sections & SECTION_LAYOUTS) != 0) {
                writeLayouts(dictsDir, prefs, sink);
            }

            if ((sections & SECTION_EMOJI) != 0) {
                writeEmoji(dictsDir, prefs, sink);
            }

            // Tweaks are written only when the caller supplies tweakKeys; the entries go out
            // verbatim, and readTweaks parses them back as key=value lines.
            if (tweakKeys != null && (sections & SECTION_TWEAKS) != 0) {
                writeTweaks(tweakKeys, sink);
            }

            return sb.toString();

        } catch (IOException ex) {
            // Only the header write can throw IOException here, since the section writers catch
            // their own; in that case an empty string is returned instead of partial text.
            return "";
        }
    }

    /**
     * Places the open marker, the config and the close marker on separate lines, adding a newline
     * after config only when it doesn't already end with one. Both "abc" and "abc\n" give
     * "[Ru7ProExport]\nabc\n[/Ru7ProExport]\n"; an empty config leaves an empty line between the
     * markers.
     */
    public static String wrapExport(String config) {
        int len = config.length();

        if (len > 0 && config.charAt(len - 1) == '\n') {
            return String.format("%s\n%s%s\n", EXPORT_OPEN, config, EXPORT_CLOSE);
        } else {
            return String.format("%s\n%s\n%s\n", EXPORT_OPEN, config, EXPORT_CLOSE);
        }
    }

    // ---------------------------------------------------------------
    // Dictionary reset
    // ---------------------------------------------------------------

    private static void resetDictionary(File dictsDir, SharedPreferences prefs) {
        // Empties the in-memory dictionary, calls WordDictionary.init(512), deletes dict.dat in
        // dictsDir and then calls TokenTable.fixOverflow, the same call readDictionary makes after
        // loading. Any exception silently skips the remaining steps.
        try {
            WordDictionary.clear();
            WordDictionary.init(512);
            File file = new File(dictsDir, "dict.dat");

            if (file != null) {
                file.delete();
            }

            TokenTable.fixOverflow();
        } catch (Exception ex) {
        }
    }

    // ---------------------------------------------------------------
    // Section reset
    // ---------------------------------------------------------------

    public static void resetSections(File dictsDir, SharedPreferences prefs, int sections) {
        // A zero mask returns before anything is touched, the cache-version reset included.
        // SECTION_TWEAKS has no reset step below.
        if (sections == 0) return;

        if ((sections & SECTION_APPEARANCE) != 0) {
            applyDefaults(dictsDir, prefs, appearanceDefaults);
        }

        if ((sections & SECTION_FUNCTIONS) != 0) {
            applyDefaults(dictsDir, prefs, functionsDefaults);
        }

        if ((sections & SECTION_DICTIONARY) != 0) {
            resetDictionary(dictsDir, prefs);
        }

        if ((sections & SECTION_SUBSTS) != 0) {
            resetSubstitutions(dictsDir, prefs);
        }

        if ((sections & SECTION_ACTIONS) != 0) {
            resetKeyActions(dictsDir, prefs);
        }

        if ((sections & SECTION_LAYOUTS) != 0) {
            resetLayouts(dictsDir, prefs);
        }

        if ((sections & SECTION_EMOJI) != 0) {
            resetEmoji(dictsDir, prefs);
        }

        // Runs once after the chosen resets for any non-zero mask, even one whose only bit is
        // SECTION_TWEAKS.
        KeyboardView.resetCacheVersion();
    }

    // ---------------------------------------------------------------
    // Dictionary writer
    // ---------------------------------------------------------------

    private static void writeDictionary(File dictsDir, SharedPreferences prefs,
                                        ActionSink sink) {
        // Writes nothing when the dictionary is empty. Otherwise the header is followed by a line
        // with the entry count and then whatever WordDictionary.save writes, which is the layout
        // readDictionary reads back.
        try {
            if (WordDictionary.getCount() != 0) {
                sink.write("[Dictionary]");
                sink.write(String.valueOf(WordDictionary.getCount()));
                WordDictionary.save(sink, false);
            }
        } catch (IOException ex) {
        }
    }

    // ---------------------------------------------------------------
    // Section writer — exports preferences matching pipe-delimited schema
    // ---------------------------------------------------------------

    private static void writeSection(File dictsDir, SharedPreferences prefs,
                                     CharSequence sectionName, final String[] schema,
                                     StringBuilder sb) {
        // Writes the header line and then all schema values on one pipe-separated line. The
        // separator goes before every field except the first, so the line holds one field per
        // schema entry that contains a pipe.
        sb.append(sectionName);
        sb.append("\n");

        for (int i = 0; i < schema.length; i++) {
            String entry = schema[i];
            int pipe = entry.indexOf('|');

            if (pipe < 0) continue;

            String key = entry.substring(0, pipe);

            // Starred or empty keys keep their position with an empty field; when the first entry
            // is starred, as in functionsDefaults, the line begins directly with '|'.
            if (key.isEmpty() || key.charAt(0) == '*') {
                if (i > 0) sb.append('|');
                continue;
            }

            int valueStart = pipe + 1;

            if (valueStart < entry.length()) {
                // A default beginning with true or false marks a boolean preference.
                boolean isBool = entry.indexOf("true", valueStart) == valueStart;
                boolean isFalse = entry.indexOf("false", valueStart) == valueStart;

                if (isBool || isFalse) {
                    if (i > 0) sb.append('|');
                    boolean defaultVal = isBool;
                    boolean actual = prefs.getBoolean(key, defaultVal);
                    // A boolean equal to its default is written as an empty field and any other as
                    // 1 or 0, so preferences left at their defaults produce nothing between the
                    // separators.
                    sb.append(actual == defaultVal ? "" : (actual ? "1" : "0"));
                    continue;
                }
            }

            if (i > 0) sb.append('|');

            // For strings, a non-empty stored value replaces the schema default; for keys ending
            // in Font it is written only when it contains a '.', otherwise the field stays empty.
            // With nothing stored, "KeyboardSizePortrait|35" writes 35; with "40" stored it writes
            // 40.
            String defaultStr = entry.substring(valueStart, entry.length());
            String stored = prefs.getString(key, "");

            if (!stored.isEmpty()) {
                if (!TextUtil.endsWith(key, "Font") || stored.indexOf('.') >= 0) {
                    defaultStr = stored;
                } else {
                    defaultStr = "";
                }
            }

            sb.append(defaultStr);
        }

        sb.append("\n");
    }

    // ---------------------------------------------------------------
    // Section defaults applicator
    // ---------------------------------------------------------------

    private static void applyDefaults(File dictsDir, SharedPreferences prefs,
                                      final String[] schema) {
        // Writes every schema default into one editor, applied once at the end. A starred key is
        // removed under its name without the star, so "*SwypeStrokeWidth|10" removes
        // SwypeStrokeWidth instead of setting it. Defaults starting with true or false become
        // booleans; all others, numbers included, are stored as strings, and "KeyTextFont|" stores
        // an empty string.
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < schema.length; i++) {
            String entry = schema[i];
            int pipe = entry.indexOf('|');

            if (pipe < 0) continue;

            String key = entry.substring(0, pipe);

            if (key.isEmpty()) continue;

            if (key.charAt(0) == '*') {
                editor.remove(entry.substring(1, pipe));
                continue;
            }

            int valueStart = pipe + 1;

            // When nothing follows the pipe the boolean check is skipped and an empty string is
            // stored.
            if (valueStart < entry.length()) {
                boolean isBool = entry.indexOf("true", valueStart) == valueStart;
                boolean isFalse = entry.indexOf("false", valueStart) == valueStart;

                if (isBool || isFalse) {
                    editor.putBoolean(key, isBool);
                    continue;
                }
            }

            editor.putString(key, entry.substring(valueStart, entry.length()));
        }

        editor.apply();
    }

    // ---------------------------------------------------------------
    // Tweaks writer
    // ---------------------------------------------------------------

    private static void writeTweaks(String[] entries, ActionSink sink) {
        // Writes nothing for a null or empty array; otherwise a [Tweaks] header followed by each
        // entry on its own line exactly as given. An exception stops writing silently, possibly
        // after some entries are out.
        if (entries == null || entries.length == 0) return;

        try {
            sink.write("[Tweaks]");

            for (String entry : entries) {
                sink.write(entry);
            }
        } catch (Exception ex) {
        }
    }

    // ---------------------------------------------------------------
    // Dictionary reader
    // ---------------------------------------------------------------

    private static boolean readDictionary(File dictsDir, SharedPreferences prefs,
                                          ActionSource source) {
        // Expects a first line holding the entry count as a decimal number, as writeDictionary
        // produces; a missing line, or one that isn't a number after trimming, returns false
        // without loading. The count plus 200 is passed to WordDictionary.load, then the
        // dictionary is saved and TokenTable.fixOverflow is called, as in resetDictionary.
        try {
            LineSpan countLine = source.read();

            if (countLine != null) {
                int count = Integer.parseInt(
                        countLine.text.
                                subSequence(countLine.start, countLine.end).
                                toString().trim());

                WordDictionary.load(source, count + 200);
                WordDictionary.saveDictionary(dictsDir, prefs);
                TokenTable.fixOverflow();
                return true;
            }
        } catch (NumberFormatException ex) {
        } catch (IOException ex) {
        }

        return false;
    }

    // ---------------------------------------------------------------
    // Section reader — applies pipe-delimited values to preferences
    // ---------------------------------------------------------------

    private static boolean readSection(File dictsDir, SharedPreferences prefs,
                                       final String[] schema, ActionSource source) {
        // Reads exactly one line and splits it into fields in schema order; a missing line returns
        // false with nothing applied. Edits collect in one editor that is applied even when an
        // exception ends the loop, so keys handled before the failure are still written while the
        // method returns false.
        boolean success = true;
        SharedPreferences.Editor editor = prefs.edit();

        try {
            LineSpan line = source.read();

            if (line == null) return false;

            for (int i = 0; i < schema.length; i++) {
                String entry = schema[i];
                int pipe = entry.indexOf('|');

                if (pipe < 0) continue;

                String key = entry.substring(0, pipe);
                // The field is consumed before the starred-key check so that skipped entries still
                // use up their position and later fields stay aligned with the schema.
                String token = readField(line, '|');

                if (key.isEmpty() || key.charAt(0) == '*') continue;

                int valueStart = pipe + 1;

                if (valueStart < entry.length()) {
                    boolean isBool = entry.indexOf("true", valueStart) == valueStart;
                    boolean isFalse = entry.indexOf("false", valueStart) == valueStart;

                    if (isBool || isFalse) {
                        // An empty field restores the boolean default; otherwise only "1" means
                        // true and any other text means false.
                        editor.putBoolean(key,
                                token.isEmpty() ? isBool : token.equals("1"));
                        continue;
                    }
                }

                // An empty field, including every field past the end of a short line, falls back
                // to the schema default, so a line with fewer fields leaves the remaining keys at
                // their defaults.
                if (token.isEmpty()) {
                    token = entry.substring(valueStart, entry.length());
                }

                editor.putString(key, token);
            }

        } catch (Exception ex) {
            success = false;
        }

        editor.apply();
        return success;
    }

    // ---------------------------------------------------------------
    // Plain text detector (short lines with few spaces)
    // ---------------------------------------------------------------

    public static boolean isPlainText(CharSequence data) {
        // Decides by heuristic whether data looks like short plain-text lines. It counts
        // characters and spaces or tabs outside line breaks, tracks the longest line and counts
        // non-empty lines, treating CR, LF and CRLF as breaks. The result is true only when the
        // longest line is under 64 characters and the integer averages per non-empty line are at
        // most 24 characters and at most 1 space. For "hello\nworld foo\nx" the totals are 15
        // characters and 1 space over 3 lines, averages 5 and 0, longest 9, so it returns true;
        // empty data returns false.
        boolean result = false;
        int length = data.length();
        int spaceCount = 0;
        int charCount = 0;
        int maxLineLen = 0;
        int lineLen = 0;
        int nonEmptyLines = 0;
        int offset = 0;

        while (true) {
            if (offset >= length) {
                // A last line without a trailing break is counted here, once the end of data is
                // reached.
                if (lineLen > 0) {
                    nonEmptyLines++;
                    if (lineLen > maxLineLen) {
                        maxLineLen = lineLen;
                    }
                }

                if (nonEmptyLines != 0) {
                    // Averages use integer division, so avgSpaces stays at most 1 as long as
                    // spaceCount is below twice the number of non-empty lines.
                    int avgChars = charCount / nonEmptyLines;
                    int avgSpaces = spaceCount / nonEmptyLines;

                    if (maxLineLen < 64 && avgChars <= 24 && avgSpaces <= 1) {
                        result = true;
                    }
                }

                return result;
            }

            char ch = data.charAt(offset);

            switch (ch) {
                case '\r':
                    // A CR directly before LF is skipped together with it, so CRLF ends one line,
                    // not two.
                    if (offset + 1 < length && data.charAt(offset + 1) == '\n') {
                        offset++;
                    }

                    if (lineLen > 0) nonEmptyLines++;

                    if (lineLen > maxLineLen) {
                        maxLineLen = lineLen;
                    }

                    // Once 52 non-empty lines are seen, offset is pushed to length, so the next
                    // pass takes the end branch and all counts cover only those lines.
                    lineLen = 0;

                    // Stop scanning after 52 non-empty lines
                    if (nonEmptyLines >= 52) offset = length;
                    break;

                case '\n':
                    if (lineLen > maxLineLen) {
                        maxLineLen = lineLen;
                    }

                    if (lineLen > 0) nonEmptyLines++;

                    lineLen = 0;

                    // Stop scanning after 52 non-empty lines
                    if (nonEmptyLines >= 52) offset = length;
                    break;

                case '\t':
                case ' ':
                    spaceCount++;
                    charCount++;
                    lineLen++;
                    break;

                default:
                    charCount++;
                    lineLen++;
                    break;
            }

            offset++;
        }
    }

    // ---------------------------------------------------------------
    // Export block extractor (strips [Ru7ProExport]...[/Ru7ProExport] wrappers)
    // ---------------------------------------------------------------

    public static String extractExport(String htmlContent) {
        // Returns the text between the first [Ru7ProExport] marker and the next close marker, or
        // between the Lite markers when no Pro marker exists, and "" when the open marker or a
        // later close marker is missing. Line breaks right after the open marker and right before
        // the close marker are dropped, so wrapExport output comes back unchanged for a config
        // with no leading or trailing line breaks.
        int len = htmlContent.length();
        String open = EXPORT_OPEN;
        String close = EXPORT_CLOSE;
        int start = htmlContent.indexOf(open);

        if (start < 0) {
            open = "[Ru7LiteExport]";
            close = "[/Ru7LiteExport]";
            start = htmlContent.indexOf(open);
        }

        if (start < 0) return "";

        start += open.length();

        int contentStart = start;

        // Skip leading line breaks
        while (contentStart < len) {
            char ch = htmlContent.charAt(contentStart);
            if (ch != '\r' && ch != '\n') break;
            contentStart++;
        }

        // The close marker is searched for only after the content start, so one appearing earlier
        // in the text is ignored.
        int end = htmlContent.indexOf(close, contentStart);

        if (end < 0) return "";

        // Trim trailing line breaks
        end--;

        // end starts at the character before the close marker and moves back over CR and LF
        // without passing contentStart. For "[Ru7ProExport]\n[/Ru7ProExport]" contentStart lands
        // on the close marker, end stays below it and the result is "".
        while (end > contentStart) {
            char ch = htmlContent.charAt(end);
            if (ch != '\r' && ch != '\n') break;
            end--;
        }

        return htmlContent.substring(contentStart, end + 1);
    }

    // ---------------------------------------------------------------
    // Substitutions reset
    // ---------------------------------------------------------------

    private static void resetSubstitutions(File dictsDir, SharedPreferences prefs) {
        // Clears the in-memory substitutions and deletes subst.dat; any exception is ignored.
        try {
            SubstTable.reset();
            File file = new File(dictsDir, "subst.dat");

            if (file != null) {
                file.delete();
            }
        } catch (Exception ex) {
        }
    }

    // ---------------------------------------------------------------
    // Substitutions writer
    // ---------------------------------------------------------------

    private static void writeSubstitutions(File dictsDir, SharedPreferences prefs,
                                           ActionSink sink) {
        // Writes the section only when SubstTable reports it is loaded; the header is followed by
        // whatever SubstTable.save writes.
        if (SubstTable.isLoaded()) {
            try {
                sink.write("[Substitutions]");
                SubstTable.save(sink);
            } catch (IOException ex) {
            }
        }
    }

    // ---------------------------------------------------------------
    // Substitutions reader
    // ---------------------------------------------------------------

    private static boolean readSubstitutions(File dictsDir, SharedPreferences prefs,
                                             ActionSource source) {
        // Always returns true: SubstTable.load consumes the section lines from source, and the
        // result is saved through SubstTable.saveToFile.
        SubstTable.load(source);
        SubstTable.saveToFile(dictsDir, prefs);
        return true;
    }

    // ---------------------------------------------------------------
    // Key Actions reset
    // ---------------------------------------------------------------

    private static void resetKeyActions(File dictsDir, SharedPreferences prefs) {
        // Clears the in-memory key actions and deletes actions.dat; any exception is ignored.
        try {
            ActionStore.clear();
            File file = new File(dictsDir, "actions.dat");

            if (file != null) {
                file.delete();
            }
        } catch (Exception ex) {
        }
    }

    // ---------------------------------------------------------------
    // Key Actions writer
    // ---------------------------------------------------------------

    private static void writeKeyActions(File dictsDir, SharedPreferences prefs,
                                        ActionSink sink) {
        // Writes the section only when ActionStore reports it is loaded; the header is followed by
        // whatever ActionStore.save writes.
        if (ActionStore.isLoaded()) {
            try {
                sink.write("[KeyActions]");
                ActionStore.save(sink);
            } catch (IOException ex) {
            }
        }
    }

    // ---------------------------------------------------------------
    // Key Actions reader
    // ---------------------------------------------------------------

    private static boolean readKeyActions(File dictsDir, SharedPreferences prefs,
                                          ActionSource source) {
        // Always returns true: ActionStore.load consumes the section lines and
        // ActionStore.saveDefault stores the result.
        ActionStore.load(source);
        ActionStore.saveDefault(dictsDir, prefs);
        return true;
    }

    // ---------------------------------------------------------------
    // Layouts reset
    // ---------------------------------------------------------------

    private static void resetLayouts(File dictsDir, SharedPreferences prefs) {
        try {
            // Restores the seven slots of KeyboardSettings.customLayouts; slots 1 and 2 both take
            // defaultLayouts[1], and slots 5 and 6 take two literals that differ only in one
            // token, '#' versus '\\Y', after the last '|'. The slot 6 literal has to match the one
            // writeLayouts compares against and readLayouts restores.
            KeyboardSettings.customLayouts[0] = KeyboardSettings.defaultLayouts[0];
            KeyboardSettings.customLayouts[2] = KeyboardSettings.defaultLayouts[1];
            KeyboardSettings.customLayouts[1] = KeyboardSettings.defaultLayouts[1];
            KeyboardSettings.customLayouts[3] = KeyboardSettings.defaultLayouts[3];
            KeyboardSettings.customLayouts[4] = KeyboardSettings.defaultLayouts[4];
            KeyboardSettings.customLayouts[5] = "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g";
            KeyboardSettings.customLayouts[6] = "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g";

            // Removing the stored layouts rather than writing defaults leaves these preference
            // keys absent.
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("CustomLayoutCyrillic");
            edit.remove("CustomLayoutLatin");
            edit.remove("CustomLayoutSymbolsMain");
            edit.remove("CustomLayoutSymbolsAdditional");
            edit.remove("CustomLayoutNumerical");
            edit.apply();
        } catch (Exception ex) {
        }
    }

    // ---------------------------------------------------------------
    // Layouts writer (numerical layout only when it differs from the default)
    // ---------------------------------------------------------------

    private static void writeLayouts(File dictsDir, SharedPreferences prefs,
                                     ActionSink sink) {
        // Writes slots 0, 1, 3 and 4 on separate lines; slot 2 is left out because readLayouts
        // fills it from the same line as slot 1, and slot 5 because readLayouts sets it together
        // with slot 6.
        try {
            sink.write("[Layouts]");
            sink.write(KeyboardSettings.customLayouts[0]);
            sink.write(KeyboardSettings.customLayouts[1]);
            sink.write(KeyboardSettings.customLayouts[3]);
            sink.write(KeyboardSettings.customLayouts[4]);

            String numerical = KeyboardSettings.customLayouts[6];

            // The numerical layout line is written only when slot 6 differs from the default
            // literal used in resetLayouts; readLayouts treats a missing or empty fifth line as
            // that default.
            if (!numerical.equals("( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g")) {
                sink.write(numerical);
            }
        } catch (IOException ex) {
        }
    }

    // ---------------------------------------------------------------
    // Layouts reader
    // ---------------------------------------------------------------

    private static boolean readLayouts(File dictsDir, SharedPreferences prefs,
                                       ActionSource source) {
        // Expects four non-empty lines for slots 0, 1 (copied to 2 as well), 3 and 4, then an
        // optional fifth line. Each line is assigned as soon as it is read, so an empty line later
        // on returns false with earlier slots already replaced in memory and nothing written to
        // preferences. A null among the first four lines throws on line.start and ends in the
        // catch, also giving false.
        boolean success = false;

        try {
            LineSpan line;

            line = source.read();

            if (line.start != line.end) {
                KeyboardSettings.customLayouts[0] = line.text.
                        subSequence(line.start, line.end).toString();

                line = source.read();

                if (line.start != line.end) {
                    KeyboardSettings.customLayouts[1] =
                            KeyboardSettings.customLayouts[2] = line.text.
                                    subSequence(line.start, line.end).toString();

                    line = source.read();

                    if (line.start != line.end) {
                        KeyboardSettings.customLayouts[3] = line.text.
                                subSequence(line.start, line.end).toString();

                        line = source.read();

                        if (line.start != line.end) {
                            KeyboardSettings.customLayouts[4] = line.text.
                                    subSequence(line.start, line.end).toString();

                            line = source.read();

                            // A null or empty fifth line restores both numerical defaults and
                            // stores an empty CustomLayoutNumerical; a present one goes into slots
                            // 5 and 6 and is stored.
                            boolean hasNumerical = line != null && line.start != line.end;

                            if (hasNumerical) {
                                String numerical = line.text.
                                        subSequence(line.start, line.end).toString();

                                KeyboardSettings.customLayouts[5] = numerical;
                                KeyboardSettings.customLayouts[6] = numerical;
                            } else {
                                KeyboardSettings.customLayouts[5] = "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g";
                                KeyboardSettings.customLayouts[6] = "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g";
                            }

                            // Preferences are written only once all four required lines have been
                            // read.
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("CustomLayoutCyrillic", KeyboardSettings.customLayouts[0]);
                            edit.putString("CustomLayoutLatin", KeyboardSettings.customLayouts[1]);
                            edit.putString("CustomLayoutSymbolsMain", KeyboardSettings.customLayouts[3]);
                            edit.putString("CustomLayoutSymbolsAdditional", KeyboardSettings.customLayouts[4]);
                            edit.putString("CustomLayoutNumerical",
                                    hasNumerical ? KeyboardSettings.customLayouts[6] : "");
                            edit.apply();

                            success = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return success;
    }

    // ---------------------------------------------------------------
    // Emoji reset
    // ---------------------------------------------------------------

    private static void resetEmoji(File dictsDir, SharedPreferences prefs) {
        // Empties the additional-emoji buffer and its AdditionalEmojis preference, rebuilds the
        // emoji table and deletes emoji.dat; any exception skips the remaining steps.
        try {
            KeyboardSettings.additionalEmojis.setLength(0);

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("AdditionalEmojis", "");
            edit.apply();

            EmojiData.rebuildTable();
            File file = new File(dictsDir, "emoji.dat");

            if (file != null) {
                file.delete();
            }
        } catch (Exception ex) {
        }
    }

    // ---------------------------------------------------------------
    // Emoji writer
    // ---------------------------------------------------------------

    private static void writeEmoji(File dictsDir, SharedPreferences prefs,
                                   ActionSink sink) {
        // Writes the section only when EmojiData.getBufferSize() is non-zero. The first line holds
        // the additional emojis, or "-" when they have fewer than two characters, and the second
        // line holds the encoded table.
        if (EmojiData.getBufferSize() != 0) {
            try {
                sink.write("[Emoji]");

                // readEmoji keeps a first line only when it has at least two characters, so the
                // one-character "-" reads back as an empty buffer.
                if (KeyboardSettings.additionalEmojis.length() < 2) {
                    sink.write("-");
                } else {
                    sink.write(KeyboardSettings.additionalEmojis);
                }

                sink.write(EmojiData.getEncodedTable());
            } catch (IOException ex) {
            }
        }
    }

    // ---------------------------------------------------------------
    // Emoji reader
    // ---------------------------------------------------------------

    private static boolean readEmoji(File dictsDir, SharedPreferences prefs,
                                     ActionSource source) {
        // Reads two lines. The first replaces the additional-emoji buffer at once, so a missing
        // second line returns false with the buffer changed in memory but not stored. With both
        // present, the buffer is stored in AdditionalEmojis, the trimmed second line is loaded as
        // the emoji table, and the table is persisted.
        boolean success = false;

        try {
            LineSpan line;

            line = source.read();

            if (line != null) {
                KeyboardSettings.additionalEmojis.setLength(0);

                CharSequence seq = line.text.subSequence(line.start, line.end);

                if (seq.length() >= 2) {
                    KeyboardSettings.additionalEmojis.append(seq);
                }

                line = source.read();

                if (line != null) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("AdditionalEmojis",
                            KeyboardSettings.additionalEmojis.toString());
                    edit.apply();

                    EmojiData.loadTableFromString(dictsDir, prefs,
                            line.text.subSequence(line.start, line.end).
                                    toString().trim());

                    EmojiData.persistTable(dictsDir, prefs);
                    success = true;
                }
            }
        } catch (Exception ex) {
        }

        return success;
    }

    // ---------------------------------------------------------------
    // Tweaks reader
    // ---------------------------------------------------------------

    private static boolean readTweaks(File dictsDir, SharedPreferences prefs,
                                      ActionSource source) {
        // Reads lines until read returns null and splits each at its first '=', so "A=b=c" stores
        // "b=c" under A. Exact values true and false become booleans and anything else a string;
        // lines without '=' or starting with it are skipped.
        boolean success = true;

        try {
            SharedPreferences.Editor edit = prefs.edit();

            while (true) {
                LineSpan line = source.read();

                // The editor is applied only here at the end of input; an exception jumps to the
                // catch, returns false and drops every collected edit.
                if (line == null) {
                    edit.apply();
                    return success;
                }

                String str = line.text.
                        subSequence(line.start, line.end).
                        toString();

                int eq = str.indexOf('=');

                if (eq > 0) {
                    String key = str.substring(0, eq);
                    String val = str.substring(eq + 1);

                    if (val.equals("true")) {
                        edit.putBoolean(key, true);
                    } else if (val.equals("false")) {
                        edit.putBoolean(key, false);
                    } else {
                        edit.putString(key, val);
                    }
                }
            }

        } catch (Exception ex) {
            success = false;
        }

        return success;
    }
}
