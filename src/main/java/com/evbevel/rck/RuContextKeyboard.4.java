package com.evbevel.rck;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import java.text.BreakIterator;
import java.util.ArrayList;
import unnamed.CharGridView;
import unnamed.CommandEncoder;
import unnamed.EmojiTable;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardView;
import unnamed.LicenseCallback;
import unnamed.LicenseCipher;
import unnamed.LicenseManager;
import unnamed.LicenseStore;
import unnamed.SearchState;
import unnamed.SuggestionStripView;
import unnamed.TextToken;
import unnamed.TextUtil;

public class RuContextKeyboard extends InputMethodService implements
        KeyboardView.KeyboardActionListener, DialogInterface.OnDismissListener, SuggestionStripView.InputListener {
    private static Typeface symbolTypeface;
    private static RuContextKeyboard instance;
    private static LicenseManager licenseManager;
    private static LicenseCallback licenseCallback;
    public static boolean sharedFlag;
    private static String expectedToken;
    private static int savedMode;
    public static int licenseState = -1;
    // Salt for the license obfuscator; replace with the real value.
    private static final byte[] LICENSE_SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private ClipboardManager clipboardManager;
    EditorInfo editorInfo;
    private InputMethodManager inputMethodManager;
    private int selectionStart;
    private short lastShape;
    private int selectionEnd;
    private boolean licensedModeEnabled;
    private boolean licensedFeatureEnabled;
    private boolean pendingUpdate;
    private StringBuilder charBuffer = new StringBuilder(2);
    private int bufferPosition = 0;
    private SearchState cacheStore;

    /**
     * Callers must check for API 21, where setNavigationBarColor first exists.
     */
    @TargetApi(21)
    private void applyNavigationBarColor(Window window, int color) {
        window.setNavigationBarColor(color);
    }

    private int bestIndex;
    private static long lastKeyTime;
    /**
     * Position tables of 512 slots, which fillMarks and raiseScores index with the position masked
     * by 511.
     */
    private int[] cachedLeft = new int[512];
    private int[] cachedRight = new int[512];
    private short[] bestScore2 = new short[512];
    private short[] bestLink = new short[512];
    private byte[] bestKind = new byte[512];
    private int[] candidateSuffixLen = new int[512];

    /**
     * Indices wrap modulo 512, so position 513 writes slot 1, and a range longer than 512
     * overwrites its own earlier slots.
     */
    private void fillMarks(int from, int to, int value) {
        for (int i = from; i < to; i++) {
            candidateSuffixLen[i & 0x1ff] = value;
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

    private int historyIndex;
    private char lastChar;
    private int composingLength2;

    class KeyFlags {
        boolean enabled;
        boolean visible;
        boolean pressed;
        boolean handled;

        private KeyFlags() {}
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
                    CommandEncoder.readWordUpTo(code, cacheStore.buffer, tokenLen);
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

    class Counter {
        int items;

        private Counter() {}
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
                return tokens.get(0).buffer.length;
        }
        TextToken first = tokens.get(0);
        int limit = first.buffer.length;
        for (int i = 1; i < count; i++) {
            TextToken cur = tokens.get(i);
            int min = Math.min(limit, cur.buffer.length);
            int j;
            for (j = 0; j < min; j++) {
                if (first.buffer.chars[j] != cur.buffer.chars[j]) break;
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
            int pos = p & 511;
            if (bestScore2[pos] < score) {
                bestScore2[pos] = score;
                bestKind[pos] = 8;
                bestLink[pos] = 0;
            }
        }
    }

    class CandidateBuffer {
        ArrayList<TextToken> candidates;
        TextToken current;
        int length;
        TextToken alternate;

        private CandidateBuffer() {}

        void reset() {
        }

        void addCandidate(String word, int mode, byte source) {
            TextToken token = CommandEncoder.blockPool.obtain();
            token.type = source;
            token.start = 0;
            token.text.append(word);
            CommandEncoder.transformText(token.text, mode);
            // The weights are built from the untransformed word, while text holds the
            // mode-transformed form.
            token.buffer.length = CommandEncoder.appendWeightsLimited(token.buffer.chars, token.buffer.length, word, word.length());
            // Appends to the keyboard's candidateBuffer list, which need not be this object's own
            // list.
            RuContextKeyboard.this.candidateBuffer.candidates.add(token);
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

    private static int[] customColors = new int[3];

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
                // Clusters of 8 or more chars, and clusters EmojiTable already contains, are
                // dropped.
                if (cluster.length() >= 8 || EmojiTable.containsEmoji(cluster)) {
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
    public static void applyLayoutMode(KeyboardView.LayoutMode mode) {
        if (instance != null) {
            if (instance.inputRoot != null) {
                switch (mode) {
                    case CursorPad:
                        showCursorPad();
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
                    instance.candidateView.refresh(true);
                    instance.candidateView.requestLayout();
                    instance.candidateView.invalidate();
                } else {
                    instance.candidateView.refresh(false);
                    instance.candidateView.requestLayout();
                }
            }
        }
    }

    public static void verifyLicense(Context context, Resources resources, SharedPreferences prefs) {
        // Runs the whole check only while CommandEncoder reports locked.
        if (!CommandEncoder.isUnlocked()) {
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
            LicenseCipher cipher = new LicenseCipher(LICENSE_SALT, context.getPackageName(), androidId);
            expectedToken = cipher.apply("CFB9B26BAE704CBBAFB0CDCEEF4A687C", decoded);
            if (stored.equals(expectedToken)) {
                CommandEncoder.loadDictionary(resources.openRawResource(com.evbevel.rck.R.raw.tpm));
                TextUtil.setTables(CommandEncoder.getLetterTable(), CommandEncoder.getShapeTable(),
                        CommandEncoder.getWeightTable(), CommandEncoder.getLinkTable(),
                        CommandEncoder.getIndexTable(), CommandEncoder.getStateTable());
            } else if (!stored.isEmpty()) {
                licenseState = -16777216;
                if (instance != null) {
                    instance.licensedFeatureEnabled = false;
                    instance.licensedModeEnabled = false;
                }
                KeyboardMetrics.reload(context);
            } else {
                licenseManager = new LicenseManager(context, new LicenseStore(context, cipher), decoded);
                // The dictionary is loaded before the check result arrives, so input works while
                // it is pending.
                CommandEncoder.loadDictionary(resources.openRawResource(com.evbevel.rck.R.raw.tpm));
                TextUtil.setTables(CommandEncoder.getLetterTable(), CommandEncoder.getShapeTable(),
                        CommandEncoder.getWeightTable(), CommandEncoder.getLinkTable(),
                        CommandEncoder.getIndexTable(), CommandEncoder.getStateTable());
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
                            RuContextKeyboard.licenseState = -65536;
                            if (RuContextKeyboard.instance != null) {
                                RuContextKeyboard.instance.licensedFeatureEnabled = false;
                                RuContextKeyboard.instance.licensedModeEnabled = false;
                            }
                            KeyboardMetrics.reload(context);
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

}
