/*
 * Parses a text layout line into keys, sizes them into rows, draws them and turns touches into
 * calls on the KeyboardActionListener. rebuildKeys parses the line the KeyboardSettings state
 * selects, or the fixed emoji row or cursor pad string. layoutKeys then gives each key a pixel
 * cell. layoutChanged compares the parsed state with the static layout version and the settings,
 * so onSizeChanged, press and onDraw reparse when it differs. A touch runs press, then move, then
 * release, and a delayed long-tap message acts only if touchToken is unchanged, so each step that
 * should cancel it bumps the token. In layout editing mode touches select keys, and the edit
 * methods change the key list and store it back as text through writeLayout; the keys at rest are
 * painted into a static bitmap that every view shares.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The keyboard itself: lays out the keys of the current layout line, draws them with the skin and
 * turns touches into listener calls. Its other panels are the emoji table and the cursor pad.
 * <pre>
 * Layout line: rows separated by " |", keys by spaces. A key is up to three symbols (primary,
 * long tap, mini), each a plain char or a backslash escape from ESCAPES; "\s" is a space, "\|"
 * and "\\" stand for themselves. On a function key (code 0xFF00 and up) a third symbol only marks
 * the special key style. "\%150+50" ends a key with its width and left padding in percent of a
 * key.
 * </pre>
 */
public class KeyboardView extends View {
    /**
     * Callbacks to the input service; each touch outcome leaves the view through one of them, and
     * press and release do nothing beyond resetting state until setInputEventHandler has given a
     * listener.
     */
    public interface KeyboardActionListener {
        /**
         * Types one char; commit upper-cases letters below 0xff00 before calling it while
         * nextCapitals is non-zero.
         */
        void commitChar(char ch);

        /**
         * Receives the KeyEvent code from repeatCode, sent at press time rather than at release.
         */
        void onKeyCode(int keyCode);

        /**
         * Called with DPAD_LEFT or DPAD_RIGHT and meta 0 by the space bar swipe and the horizontal
         * gesture swipe.
         */
        void onCursorMove(int keyCode, int metaFlags);

        void clearCandidates();

        void commitText(CharSequence text);

        void onComposingText(CharSequence text);

        /**
         * Called at every press in the keyboard panel with the key's primary symbol; the other
         * panels get onPressFeedback instead.
         */
        void onCharRepeat(char c);

        /**
         * Called during a delete swipe with -1 for each step further left and 1 for each step
         * back.
         */
        void onKeyRepeat(int arg);

        void startSelectionMode();

        void onSelectionModeStart();

        void onSelectionModeEnd();

        void onCapsChanged(boolean activate);

        /**
         * Called with false when the delayed gesture word message fires, or earlier when a new
         * press arrives before it.
         */
        void onShiftChanged(boolean keep);

        /**
         * Brackets every key handed over during a path: true before sendKeyEvent, false after it.
         */
        void onAngleChanged(boolean enter, int hint);

        void setCursorState(boolean fresh, int width, int height);

        /**
         * Receives the corner count, the lower-cased letter, the distance, flags 5 for a corner or
         * 1 otherwise, the packed point and the direction.
         */
        void sendKeyEvent(short baseScore, char ch, short delta, byte weight, byte flags, int posCode, int angleCode);

        /**
         * Receives the corner count plus one after a corner key.
         */
        void sendKeyCode(short keyIndex);

        void clearComposing();

        boolean isComposing();

        int getSelectionStart();

        void moveCursorAndNotify(int offset, boolean sel);

        /**
         * Receives the emoji index and its grid cell in view coordinates, after scrolling.
         */
        void onEmojiLongPressed(int k, Rect rr);

        /**
         * Receives a copy of a key tapped in editing mode, together with the showHints setting.
         */
        void handleKey(CharRule rule, boolean onKitkat);

        /**
         * Receives the editFlags bits on a long press in editing mode.
         */
        void moveCursor(int flags);

        void onPressFeedback();

        void onReleaseFeedback();

        /**
         * Handed KeyboardSettings.skinRenderer after every rebuildKeys.
         */
        void setKeyboard(SkinPainter kb);

        void applyRequestedLevel();

        void requestUpdate();

        void flush();
    }

    /**
     * The panel shown; rebuildKeys parses EMOJI_ROW for Emoji, CURSOR_PAD for CursorPad and the
     * settings' layout line otherwise.
     */
    public enum KeyboardMode {
        Keyboard,
        Emoji,
        CursorPad
    }

    /**
     * One key: its symbols, width and padding, its cell in the view, its row and, for the
     * continuous input, the letter keys around it.
     */
    static class Key extends CharRule {
        /**
         * Pixel cell set by layoutKeys, read by keyAt, drawing and the popup and preview
         * placement; index holds the width and rank the left padding, both in percent of a key.
         */
        Rect rect = new Rect();
        /**
         * Zero-based row, counted from the row separators before the key; renumberRows keeps it
         * dense after edits.
         */
        int row;
        /**
         * Takes a fourth symbol, and on a function key the mark code that selects the special
         * style.
         */
        char mark;
        /**
         * Letter keys around this one, set by linkNeighborKeys; null for keys whose primary symbol
         * is no letter.
         */
        ArrayList<Key> neighbors;
    }

    /**
     * Runs the delayed messages; a long tap acts only while its arg1 equals the view's touchToken,
     * so any touch step that bumps the token in between cancels it without removing the message.
     */
    static class TouchHandler extends Handler {
        private static WeakReference<KeyboardView> ownerRef;

        TouchHandler(KeyboardView view) {
            ownerRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference drops the message instead of keeping the view alive for it.
            KeyboardView view = ownerRef.get();
            if (view != null && msg.what == MSG_LONG_TAP && msg.arg1 == view.touchToken) {
                view.onLongTap();
            } else if (view != null && msg.what == MSG_GESTURE_WORD) {
                view.listener.onShiftChanged(false);
            }
        }
    }

    /**
     * Posted by postLongTap with the token in arg1.
     */
    private static final int MSG_LONG_TAP = 1;
    /**
     * Posted by endGesture and removed by press, which then commits the word itself.
     */
    private static final int MSG_GESTURE_WORD = 2;
    /**
     * Pairs of escape letter and key code.
     */
    static final String ESCAPES = "S\uff01C\uff02g\uff03I\uff06B\uff08t\uff09R\uff0ab\uff0bh\uff0eE\uff0fu\uff1cd\uff1dl\uff1e"
            + "r\uff1fL\uff20A\uff21K\uff22Y\uff24V\uff2f_\uffa0M\uffc0i\uffcfj\uffe0T\uffe1a\uffe2<\uffe3>\uffe4X\uffe5"
            + "c\uffe6v\uffe7P\uffe8U\uffe9Z\uffeaG\uffeeD\uffefN\ufff6H\ufff8e\ufff9s ||\\\\";
    /**
     * Cursor pad in the same line syntax; its last key carries a width of 400 percent.
     */
    static final String CURSOR_PAD = "\ufff8 \uff1c \ufff9 \uffe2 | \uff1e \uffe1 \uff1f \uffe5 | \uffe3 \uff1d \uffe4 \uffe6"
            + " | \uffe9 \uffea \uff0b \uffe7 | \uffe8\\%400";
    /**
     * Single row under the emoji grid, parsed like any layout line; its space key stretches over
     * what the row leaves.
     */
    static final String EMOJI_ROW = "\\E \\s \\b";
    /**
     * Row that rebuildKeys appends when additionalCursorKeys is on.
     */
    static final String CURSOR_KEYS = "\\l \\d \\u \\r";
    /**
     * Placeholder for empty keys: commit ignores it and keyLabel draws no label, so an inserted
     * key types nothing until it is edited.
     */
    static final char ZWNJ = '\u200c';

    /**
     * Last view that was constructed or drew into the shared bitmap; the static helpers reach the
     * live view through it.
     */
    private static WeakReference<KeyboardView> sInstance = new WeakReference<>(null);
    /**
     * Bumped to make every view repaint sCache at its next onDraw.
     */
    private static int sCacheVersion;
    /**
     * Bumped by reloadLayouts; a view whose parsedLayoutVersion differs reparses.
     */
    private static int sLayoutVersion;
    /**
     * Keys at rest, shared by all views and reallocated in onDraw when the view size differs from
     * it.
     */
    private static Bitmap sCache;
    /**
     * When false, labelTypeface draws that glyph with glyphTypeface instead of the text typeface.
     */
    private static boolean sHasRouble = true;
    private static boolean sHasSlantedLess = true;

    private KeyboardActionListener listener;
    private TouchHandler handler;
    /**
     * Typeface for function keys and for the fallback glyphs.
     */
    private Typeface glyphTypeface;
    private KeyboardMode panel = KeyboardMode.Keyboard;
    /**
     * Keys in layout order, row by row; writeLayout and renumberRows work on runs, so the keys of
     * one row must stay adjacent.
     */
    ArrayList<Key> keys = new ArrayList<>();
    private int rowCount;
    /**
     * Pixel width of 100 percent, one standard key; it also sets popup cells, neighbour range and
     * the default swipe step.
     */
    private int unitWidth;
    private int rowHeight;
    private Rect keyboardRect = new Rect();
    /**
     * sCacheVersion at the last repaint of the bitmap; -1 forces the first repaint.
     */
    private int drawnCacheVersion = -1;
    /**
     * Snapshot of the state the keys were parsed from, compared by layoutChanged.
     */
    private int parsedLayoutVersion;
    private int parsedLine;
    private boolean parsedEdited;
    /**
     * False whenever labels or geometry change, so onDraw repaints the shared bitmap.
     */
    private boolean cacheValid;
    private int nextCapitals;
    /**
     * Bit mask over CharNormalizer indexes modulo 32; letter keys whose bit is set draw with fake
     * bold labels.
     */
    private int priorityKeys;
    private int symbolSet;
    private String actionLabel = "";
    /**
     * A non-zero id draws the action key lit.
     */
    private int actionId;

    /**
     * Generation counter for delayed long taps: postLongTap stamps it into the message and
     * TouchHandler compares it, so each increment cancels a pending long tap.
     */
    int touchToken;
    /**
     * Pointer id whose moves and release are followed; -1 when none.
     */
    private int trackedPointer = -1;
    /**
     * Key under the current touch; null for emoji grid touches, misses, and after dismissPopup or
     * release.
     */
    Key downKey;
    private int downX;
    private int downY;
    /**
     * True once a long tap acted, so the release types the popup choice instead of the key.
     */
    private boolean longPressed;
    /**
     * Set once a swipe has acted on this touch, so the release types nothing and further swipes
     * are ignored.
     */
    private boolean swiped;
    /**
     * Steps already reported in the current space or delete swipe, so each move sends only the
     * difference.
     */
    private int swipeSteps;
    /**
     * Distinct long-tap choices in order, at most eight.
     */
    char[] popupChars = new char[8];
    int popupCount;
    int popupIndex;
    private Rect popupRect = new Rect();
    /**
     * Key chosen in editing mode; the edit methods act on it and it is drawn lit.
     */
    Key selectedKey;

    /**
     * Continuous input state: gestureScore counts the corners sent, gestureKey and gestureX and
     * gestureY hold the last key sent and its point, and gestureAngle holds the last direction in
     * 0 to 255, or -1 before any.
     */
    private boolean gesture;
    private short gestureScore;
    private Key gestureKey;
    private int gestureX;
    private int gestureY;
    private int gestureAngle = -1;
    private Path trail = new Path();

    /**
     * Emoji grid geometry: columns, square cell side and grid bottom in pixels, and the scroll
     * offset in pixels and its value at touch down.
     */
    private int emojiColumns;
    private int emojiCell;
    private int emojiBottom;
    private int emojiScroll;
    private int emojiScrollStart;
    /**
     * Emoji index under the touch; -1 once the touch turns into a scroll or when it falls outside
     * the emojis.
     */
    int emojiDown = -1;
    /**
     * Emoji kept lit after a long press until setPopupVisible clears it.
     */
    private int emojiMarked = -1;

    private PopupWindow previewWindow;
    private KeyPreviewView preview;
    /**
     * Reused buffer for labels, so drawing allocates no strings per key.
     */
    private StringBuilder label = new StringBuilder(4);
    private Rect scratch = new Rect();
    private Paint trailPaint;
    private TextPaint labelPaint;
    private TextPaint smallPaint;

    /**
     * Sets up paints and handler and registers the view in sInstance; parsedLayoutVersion starts
     * one behind so layoutChanged is true and the first size change, press or draw parses the
     * layout.
     */
    public KeyboardView(Context context, Typeface typeface) {
        super(context);
        glyphTypeface = typeface;
        handler = new TouchHandler(this);
        trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeCap(Paint.Cap.ROUND);
        trailPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        smallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        smallPaint.setTextAlign(Paint.Align.CENTER);
        sInstance = new WeakReference<>(this);
        parsedLayoutVersion = sLayoutVersion - 1;
    }

    public void setInputEventHandler(KeyboardActionListener listener) {
        this.listener = listener;
    }

    // ---------------------------------------------------------------
    // Layout strings
    // ---------------------------------------------------------------

    /**
     * A private code holds an escape letter that names no key.
     */
    static boolean isMark(char c) {
        // unescape maps a letter without an entry to 0xf000 plus its code, which lands in this
        // range for any 7-bit letter.
        return c >= 0xf000 && c < 0xf080;
    }

    static char unescape(char letter) {
        // Escape letters sit at even positions and their key codes right after them.
        for (int i = 0; i < ESCAPES.length(); i += 2) {
            if (ESCAPES.charAt(i) == letter) {
                return ESCAPES.charAt(i + 1);
            }
        }
        // An unknown escape keeps its letter in a private code, so it is written back unchanged.
        return (char) (0xf000 | letter);
    }

    /**
     * With escapeAll a space, '|' and '\' are escaped too, as a layout line needs.
     */
    public static void appendEscapedChar(StringBuilder sb, char c, boolean escapeAll) {
        // A mark writes back as a backslash and its low seven bits, the inverse of unescape.
        if (isMark(c)) {
            sb.append('\\').append((char) (c & 0x7f));
            return;
        }
        // Function codes, and with escapeAll the three separator characters, are looked up among
        // the codes at odd positions; a code without an entry falls through and is appended as it
        // is.
        if (c >= 0xff00 || escapeAll && (c == ' ' || c == '|' || c == '\\')) {
            for (int i = 1; i < ESCAPES.length(); i += 2) {
                if (ESCAPES.charAt(i) == c) {
                    sb.append('\\').append(ESCAPES.charAt(i - 1));
                    return;
                }
            }
        }
        sb.append(c);
    }

    /**
     * Clears and fills the given list and returns it. For example "a\%150+50 b | c" gives a in row
     * 0 with index 150 and rank 50, b in row 0 with index 100, and c in row 1.
     */
    static ArrayList<Key> parseLayout(CharSequence line, ArrayList<Key> keys) {
        keys.clear();
        int row = 0;
        int n = line.length();
        int i = 0;
        while (i < n) {
            char c = line.charAt(i);
            // Runs of spaces separate keys, so a key token never holds a raw space and a space key
            // needs its escape.
            if (c == ' ') {
                i++;
                continue;
            }
            // Only a '|' after a space (or at the start) ends a row, as in countLayoutSeparators.
            if (c == '|' && (i == 0 || line.charAt(i - 1) == ' ')) {
                row++;
                i++;
                continue;
            }
            // At the top of the outer loop i is always 0 or just after a space, so the row test
            // above always applies there, and a '|' inside a token is read as a symbol.
            Key key = new Key();
            key.row = row;
            // Width defaults to 100 percent; the padding in rank starts at zero on the new key.
            key.index = 100;
            int count = 0;
            while (i < n && (c = line.charAt(i)) != ' ') {
                i++;
                // A backslash at the very end of the line has no letter after it and is kept as a
                // literal symbol.
                if (c == '\\' && i < n) {
                    c = line.charAt(i++);
                    // The width spec replaces index and takes no symbol slot, so "x\%150" is a
                    // one-symbol key one and a half keys wide; padding digits follow an optional
                    // '+'.
                    if (c == '%') {
                        key.index = 0;
                        while (i < n && Character.isDigit(line.charAt(i))) {
                            key.index = key.index * 10 + line.charAt(i++) - '0';
                        }
                        if (i < n && line.charAt(i) == '+') {
                            i++;
                            while (i < n && Character.isDigit(line.charAt(i))) {
                                key.rank = key.rank * 10 + line.charAt(i++) - '0';
                            }
                        }
                        continue;
                    }
                    c = unescape(c);
                }
                // A fifth or later symbol in the token is dropped.
                switch (count++) {
                    case 0:
                        key.first = c;
                        break;
                    case 1:
                        key.second = c;
                        break;
                    case 2:
                        key.third = c;
                        break;
                    case 3:
                        key.mark = c;
                        break;
                }
            }
            if (key.first >= 0xff00) {
                // On a function key a letter that names no key is no symbol: it marks the special
                // key style.
                if (isMark(key.third)) {
                    key.mark = key.third;
                    key.third = 0;
                }
                // With marks in both the second and third slot, the third is moved first and then
                // overwritten, so the second slot's mark wins and both slots end empty.
                if (isMark(key.second)) {
                    key.mark = key.second;
                    key.second = key.third;
                    key.third = 0;
                }
                // Only function keys get enabled set here, from whether any mark was found; other
                // keys keep what the new Key holds.
                key.enabled = key.mark != 0;
            }
            keys.add(key);
        }
        return keys;
    }

    /**
     * Inverse of parseLayout: keys joined by spaces with " | " where the row changes, every symbol
     * escaped with escapeAll so spaces, bars and backslashes survive the reparse.
     */
    static String writeLayout(ArrayList<Key> keys) {
        StringBuilder sb = new StringBuilder(512);
        int row = keys.isEmpty() ? 0 : keys.get(0).row;
        for (Key key : keys) {
            if (sb.length() != 0) {
                sb.append(key.row != row ? " | " : " ");
            }
            row = key.row;
            appendEscapedChar(sb, key.first, true);
            // The second slot is written, even when zero, whenever a third symbol exists, so the
            // third keeps its position on reparse.
            if (key.second != 0 || key.third != 0) {
                appendEscapedChar(sb, key.second, true);
            }
            if (key.third != 0) {
                appendEscapedChar(sb, key.third, true);
            }
            // A function key in the special style needs a mark to reparse the same; a mark value
            // that is not in the mark range falls back to the code unescape gives for 'w'.
            if (key.enabled && key.first >= 0xff00) {
                appendEscapedChar(sb, isMark(key.mark) ? key.mark : unescape('w'), true);
            }
            // Width and padding are written only when they differ from the defaults, and never on
            // a space key, whose width layoutKeys derives from its row.
            if ((key.index != 100 || key.rank != 0) && key.first != ' ') {
                sb.append("\\%").append(key.index);
                if (key.rank != 0) {
                    sb.append('+').append(key.rank);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Custom layouts while an edit session is active, otherwise the table for the variant of the
     * current orientation.
     */
    private static String[] layoutTable() {
        if (KeyboardSettings.layoutsEdited) {
            return KeyboardSettings.customLayouts;
        }
        return KeyboardSettings.getLayoutsForMode(KeyboardMetrics.portrait ? KeyboardSettings.keyboardVariantPortrait
                : KeyboardSettings.keyboardVariantLandscape);
    }

    private static int layoutLine(String[] table) {
        int line = KeyboardSettings.selectionMode;
        return line >= 0 && line < table.length ? line : 0;
    }

    // ---------------------------------------------------------------
    // Key geometry
    // ---------------------------------------------------------------

    /**
     * True when the service switched the layout line or the editing session since the last parse.
     */
    private boolean layoutChanged() {
        // For the emoji and cursor pad panels only the layout version counts, since their strings
        // are fixed.
        return parsedLayoutVersion != sLayoutVersion || panel == KeyboardMode.Keyboard
                && (parsedLine != KeyboardSettings.selectionMode || parsedEdited != KeyboardSettings.layoutsEdited);
    }

    public void rebuildKeys() {
        // The snapshot is taken first, so layoutChanged is false afterwards even when the line
        // yields no keys.
        parsedLayoutVersion = sLayoutVersion;
        parsedLine = KeyboardSettings.selectionMode;
        parsedEdited = KeyboardSettings.layoutsEdited;
        switch (panel) {
            case Emoji:
                parseLayout(EMOJI_ROW, keys);
                break;
            case CursorPad:
                parseLayout(CURSOR_PAD, keys);
                break;
            default: {
                String[] table = layoutTable();
                String line = table[layoutLine(table)];
                if (line != null && KeyboardSettings.additionalCursorKeys && !KeyboardSettings.layoutsEdited && layoutLine(table) < 5
                        && line.indexOf("\\l") < 0) {
                    line += " | " + CURSOR_KEYS;
                }
                // A null table entry parses as no keys.
                parseLayout(line == null ? "" : line, keys);
                // The digits row, marked by the digits-row switch on its first key, is left out
                // while the symbol set hides it.
                if (symbolSet == 1 && !KeyboardSettings.layoutsEdited && !keys.isEmpty() && keys.get(keys.size() - 1).row > 0) {
                    Key first = keys.get(0);
                    if (first.second == '\ufff6' || first.third == '\ufff6') {
                        while (!keys.isEmpty() && keys.get(0).row == 0) {
                            keys.remove(0);
                        }
                        // Shifts the rows left over down so row 0 exists again.
                        renumberRows();
                    }
                }
                break;
            }
        }
        // The selected key object no longer exists after parsing.
        selectedKey = null;
        layoutKeys(getWidth(), getHeight());
        if (listener != null) {
            listener.setKeyboard(KeyboardSettings.skinRenderer);
        }
        invalidate();
    }

    /**
     * Rows share the height equally. Each key is index percent of a unit wide, a space takes what
     * its row leaves of the widest row, and a shorter row is centred.
     */
    void layoutKeys(int width, int height) {
        // Any relayout marks the shared bitmap stale.
        cacheValid = false;
        int rows = 0;
        for (Key key : keys) {
            rows = Math.max(rows, key.row + 1);
        }
        rowCount = rows;
        int top = 0;
        int bottom = height;
        if (panel == KeyboardMode.Emoji) {
            // The emoji grid takes all but one row of a five-row keyboard.
            top = height - height / 5;
            emojiBottom = top;
            emojiColumns = Math.max(4, (KeyboardMetrics.portrait ? 8 : 12) - KeyboardSettings.emojiSize);
            emojiCell = Math.max(1, width / emojiColumns);
        }
        keyboardRect.set(0, 0, width, bottom);
        // With no keys or no size, the key cells and unit sizes keep their old values.
        if (rows == 0 || width <= 0 || height <= 0) {
            return;
        }
        int[] weights = new int[rows];
        int[] spaces = new int[rows];
        // weights sums each row's non-space widths, each at least 10 percent, plus their padding;
        // spaces counts the space keys per row.
        for (Key key : keys) {
            if (key.first == ' ') {
                spaces[key.row]++;
            } else {
                weights[key.row] += Math.max(key.index, 10) + key.rank;
            }
        }
        // units is the widest row in percent and never less than one key, a row with spaces
        // counting 100 for each.
        int units = 100;
        for (int r = 0; r < rows; r++) {
            units = Math.max(units, weights[r] + spaces[r] * 100);
        }
        // Example: a widest row of ten standard keys gives 1000 units, and width 1080 gives
        // unitWidth 108.
        unitWidth = width * 100 / units;
        rowHeight = (bottom - top) / rows;
        int x = 0;
        int row = -1;
        for (Key key : keys) {
            int w;
            if (key.row != row) {
                row = key.row;
                // A row with a space fills the full width; other rows are centred by half the
                // leftover, so nine standard keys in 1000 units start at 50, half a key in.
                int rowWidth = spaces[row] != 0 ? units : weights[row];
                x = (units - rowWidth) / 2;
            }
            x += key.rank;
            if (key.first == ' ') {
                // Spaces share what the row's other keys leave, never less than a key; with 1000
                // units and 700 used, one space gets 300.
                w = Math.max(100, (units - weights[row]) / spaces[row]);
            } else {
                w = Math.max(key.index, 10);
            }
            // Both edges are scaled from percent positions, so adjacent keys share an edge pixel
            // and rounding leaves no gaps.
            key.rect.set(x * width / units, top + row * rowHeight, (x + w) * width / units, top + (row + 1) * rowHeight);
            x += w;
        }
        // Neighbours are linked here without registering merge weights; linkNeighborKeys() with no
        // argument also registers them.
        if (KeyboardSettings.continuousInput) {
            linkNeighborKeys(false);
        }
        // The composing text is cleared after every relayout that has keys and a size.
        if (listener != null) {
            listener.clearComposing();
        }
    }

    /**
     * The key whose cell holds the point; in a row's margin, the nearest key of the row.
     */
    Key keyAt(int x, int y) {
        // Keys outside their cell vertically count only in the top or bottom row and at most a row
        // away, so a touch just above row 0 still hits it. Inside a cell the distance is 0,
        // otherwise the horizontal gap; ties go to the earlier key. Example: a touch at x 5 beside
        // a row starting at 50 has distance 45.
        Key best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Key key : keys) {
            Rect r = key.rect;
            if (y < r.top && key.row != 0 || y >= r.bottom && key.row != rowCount - 1) {
                continue;
            }
            if (y < r.top - rowHeight || y >= r.bottom + rowHeight) {
                continue;
            }
            int distance = x < r.left ? r.left - x : x >= r.right ? x - r.right + 1 : 0;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = key;
            }
        }
        return best;
    }

    /**
     * Links each letter key to the letter keys that touch it, for the continuous input.
     */
    public void linkNeighborKeys() {
        linkNeighborKeys(true);
    }

    void linkNeighborKeys(boolean register) {
        // Neighbours are letter keys at most one row away whose centres lie within one and a half
        // units; with unitWidth 108 that is 162 pixels, so the next key in the row at 108 counts
        // and the one after at 216 does not.
        for (Key key : keys) {
            key.neighbors = null;
            if (!Character.isLetter(key.first)) {
                continue;
            }
            key.neighbors = new ArrayList<>(6);
            for (Key other : keys) {
                if (other != key && Character.isLetter(other.first)
                        && Math.abs(other.rect.centerX() - key.rect.centerX()) <= unitWidth * 3 / 2
                        && Math.abs(other.row - key.row) <= 1) {
                    key.neighbors.add(other);
                    // Each pair is met from both sides, so mergeWeightBits gets both orders of
                    // every pair.
                    if (register) {
                        CommandEncoder.mergeWeightBits(key.first, other.first);
                    }
                }
            }
        }
    }

    /**
     * Returns the field itself, so callers see later layouts in it.
     */
    public Rect getKeyboardRect() {
        return keyboardRect;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken as given; without an exact height, topInset is used when positive, else
        // half the width, so 1080 gives 540.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = KeyboardMetrics.topInset > 0 ? KeyboardMetrics.topInset : width / 2;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A pending layout change reparses, and rebuildKeys lays the keys out for the new size.
        if (layoutChanged()) {
            rebuildKeys();
        } else {
            layoutKeys(w, h);
        }
    }

    // ---------------------------------------------------------------
    // State the service sets
    // ---------------------------------------------------------------

    public KeyboardMode getPanel() {
        return panel;
    }

    public void switchMode(boolean emoji, boolean redraw) {
        // The emoji table is built on first use.
        if (emoji && EmojiData.getBufferSize() == 0) {
            EmojiData.rebuildTable();
        }
        panel = emoji ? KeyboardMode.Emoji : KeyboardMode.Keyboard;
        // Scroll resets, any touch is abandoned and the keys are reparsed; redraw also asks for a
        // new measure.
        emojiScroll = 0;
        dismissPopup();
        rebuildKeys();
        if (redraw) {
            requestLayout();
        }
    }

    public void setCursorPadMode(boolean on) {
        KeyboardMode mode = on ? KeyboardMode.CursorPad : KeyboardMode.Keyboard;
        // Does nothing when that panel is already shown, so repeated calls do not drop a touch in
        // progress.
        if (panel != mode) {
            panel = mode;
            dismissPopup();
            rebuildKeys();
        }
    }

    /**
     * Same as setCursorPadMode.
     */
    public void setCursorPadVisible(boolean visible) {
        setCursorPadMode(visible);
    }

    /**
     * Same as setCursorPadMode.
     */
    public void setShrunk(boolean shrunk) {
        setCursorPadMode(shrunk);
    }

    public void updateContext(boolean emoji, boolean cursorPad) {
        // Emoji takes precedence over cursorPad; unlike switchMode this neither resets the scroll
        // nor ends the current touch.
        panel = emoji ? KeyboardMode.Emoji : cursorPad ? KeyboardMode.CursorPad : KeyboardMode.Keyboard;
        rebuildKeys();
    }

    public void resetState() {
        dismissPopup();
        // Ends a path without endGesture, so no final corner and no word message are sent.
        gesture = false;
        trail.reset();
        selectedKey = null;
        invalidate();
    }

    public int getNextCapitals() {
        return nextCapitals;
    }

    /**
     * 0 for small letters, 1 for a capital next and Integer.MAX_VALUE for capitals.
     */
    public void setNextCapitals(int capitals) {
        // Only a change marks the bitmap stale and redraws.
        if (nextCapitals != capitals) {
            nextCapitals = capitals;
            cacheValid = false;
            invalidate();
        }
    }

    public void setNextCapitalsBeforeKeyboardReload(int capitals) {
        // Sets the value without marking the bitmap stale or invalidating, so drawn labels change
        // only at the next repaint of the bitmap.
        nextCapitals = capitals;
    }

    public void refreshKeyboardState(boolean redrawOnly) {
        // A full refresh reparses and, with continuous input, also drops the composing text; both
        // forms repaint the bitmap.
        if (!redrawOnly) {
            rebuildKeys();
            if (KeyboardSettings.continuousInput && listener != null) {
                listener.clearComposing();
            }
        }
        cacheValid = false;
        invalidate();
    }

    public void refreshAlphaSwitch() {
        // Repaints the labels without reparsing.
        cacheValid = false;
        invalidate();
    }

    public void redrawKeys() {
        rebuildKeys();
        requestLayout();
        invalidate();
    }

    /**
     * 0 shows the layout as written, 1 leaves out its digits row.
     */
    public void setSymbolSet(int set, boolean rebuild) {
        // Stored even without rebuild, taking effect at the next rebuildKeys.
        symbolSet = set;
        if (rebuild) {
            rebuildKeys();
            requestLayout();
        }
    }

    public void setActionKey(String label, int actionId) {
        actionLabel = label == null ? "" : label;
        this.actionId = actionId;
        cacheValid = false;
        invalidate();
    }

    private static int priorityBit(char c) {
        // Index 0 gives no bit; other indexes wrap modulo 32, so index 33 sets bit 1.
        int index = CharNormalizer.charToIndex[Character.toLowerCase(c)];
        return index == 0 ? 0 : 1 << (index & 31);
    }

    public void setPriorityKeysForCharOrds(int keys) {
        // Only a change marks the bitmap stale.
        if (priorityKeys != keys) {
            priorityKeys = keys;
            cacheValid = false;
            invalidate();
        }
    }

    public boolean hasPriorityKeys() {
        // True when the keyboard panel holds at least one letter key; the other panels always give
        // false.
        if (panel == KeyboardMode.Keyboard) {
            for (Key key : keys) {
                if (Character.isLetter(key.first)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasSwipeHints() {
        return KeyboardSettings.continuousInput && hasPriorityKeys();
    }

    public boolean hasTopKey() {
        for (Key key : keys) {
            // Looks only at primary symbols.
            if (key.first == '\uff21') {
                return true;
            }
        }
        return false;
    }

    public boolean hasLeftSwipeKey() {
        return KeyboardSettings.swipeFromBackspaceKey;
    }

    public boolean isLongPressActive() {
        return longPressed;
    }

    public void setPopupVisible(boolean visible) {
        // Clears the emoji highlight left by a long press and redraws.
        emojiMarked = -1;
        invalidate();
    }

    public void hidePopups() {
        // Drops the selection and popup choices and closes the magnifier.
        selectedKey = null;
        popupCount = 0;
        hidePreview();
        invalidate();
    }

    public void dismissPopup() {
        // The token bump cancels a pending long tap; with downKey null a later move or release in
        // the key panels does nothing.
        touchToken++;
        downKey = null;
        emojiDown = -1;
        longPressed = false;
        hidePopups();
    }

    // ---------------------------------------------------------------
    // Statics
    // ---------------------------------------------------------------

    public static void resetCacheVersion() {
        // Every view repaints the shared bitmap at its next onDraw.
        sCacheVersion++;
    }

    public static void reloadLayouts() {
        // Every view reparses and repaints at its next size change, press or draw.
        sLayoutVersion++;
        sCacheVersion++;
    }

    public static boolean isReady() {
        return sInstance.get() != null;
    }

    /**
     * Ends a layout editing session once its layouts are stored.
     */
    public static void clearPendingRepeat() {
        KeyboardSettings.layoutsEdited = false;
        // The live view drops its touch and reparses from the built-in table.
        KeyboardView view = sInstance.get();
        if (view != null) {
            view.dismissPopup();
            view.rebuildKeys();
        }
    }

    public static void setGlyphSupport(boolean hasRouble, boolean hasSlantedLess) {
        // Takes effect for labels at the next repaint of the bitmap.
        sHasRouble = hasRouble;
        sHasSlantedLess = hasSlantedLess;
    }

    public static void resetPressedKey() {
        KeyboardView view = sInstance.get();
        if (view != null) {
            view.dismissPopup();
        }
    }

    public static void recycleBitmap() {
        // With sCache null, the next onDraw allocates a fresh bitmap.
        if (sCache != null) {
            sCache.recycle();
            sCache = null;
        }
    }

    public static void clearCache() {
        // Also forgets the view, so isReady is false until a draw registers one again.
        recycleBitmap();
        sInstance = new WeakReference<>(null);
    }

    // ---------------------------------------------------------------
    // Layout editing
    // ---------------------------------------------------------------

    private void storeEditedLayout() {
        // Every edit goes through text: the key list is written into the selected line of
        // customLayouts, mirrored to its paired line, the session is marked active and the keys
        // are reparsed from the text.
        String[] table = KeyboardSettings.customLayouts;
        int line = layoutLine(table);
        String text = writeLayout(keys);
        table[line] = text;
        // Lines 1 and 2, and lines 5 and 6, are one layout.
        if (line == 1 || line == 2) {
            table[1] = table[2] = text;
        } else if (line == 5 || line == 6) {
            table[5] = table[6] = text;
        }
        KeyboardSettings.layoutsEdited = true;
        rebuildKeys();
    }

    public void applyEditedKey(CharRule rule) {
        // Copies the rule's symbols, width, padding and style flag; the row stays.
        Key key = selectedKey;
        if (key == null) {
            return;
        }
        key.first = rule.first;
        key.second = rule.second;
        key.third = rule.third;
        key.index = rule.index;
        key.rank = rule.rank;
        key.enabled = rule.enabled;
        storeEditedLayout();
    }

    public void insertKeyAfter(boolean left) {
        Key key = selectedKey;
        if (key == null) {
            return;
        }
        Key added = new Key();
        added.first = ZWNJ;
        added.index = 100;
        added.row = key.row;
        // left inserts the placeholder before the selected key, otherwise after it, in the same
        // row.
        keys.add(keys.indexOf(key) + (left ? 0 : 1), added);
        storeEditedLayout();
    }

    public void deleteSelectedKey() {
        Key key = selectedKey;
        if (key != null) {
            // renumberRows closes the gap when the row is now empty.
            keys.remove(key);
            renumberRows();
            storeEditedLayout();
        }
    }

    /**
     * Adds or removes the key's left padding of half a key.
     */
    public void setKeyLocked(boolean padded) {
        Key key = selectedKey;
        if (key != null) {
            // 50 is half of the 100-percent key width.
            key.rank = padded ? 50 : 0;
            storeEditedLayout();
        }
    }

    /**
     * Inserts a row of empty keys, as many as the selected key's row holds, below it.
     */
    public void insertCursorSymbol() {
        Key key = selectedKey;
        if (key == null) {
            return;
        }
        int at = 0;
        int count = 0;
        // One pass counts the selected row, finds the index after its last key and moves every
        // later row down by one.
        for (int i = 0; i < keys.size(); i++) {
            Key k = keys.get(i);
            if (k.row == key.row) {
                count++;
                at = i + 1;
            } else if (k.row > key.row) {
                k.row++;
            }
        }
        // Example: a row of ten keys at indexes 10 to 19 gives at 20, and ten placeholders fill
        // indexes 20 to 29 in the new row.
        for (int i = 0; i < count; i++) {
            Key added = new Key();
            added.first = ZWNJ;
            added.index = 100;
            added.row = key.row + 1;
            keys.add(at + i, added);
        }
        storeEditedLayout();
    }

    public void removeCursorSymbol() {
        Key key = selectedKey;
        // Refused with a single row, so the layout never loses its last row.
        if (key == null || rowCount < 2) {
            return;
        }
        // Backwards, so removals do not shift indexes still to be visited.
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (keys.get(i).row == key.row) {
                keys.remove(i);
            }
        }
        renumberRows();
        storeEditedLayout();
    }

    private void renumberRows() {
        // Maps row numbers to 0, 1, 2 in order of appearance; rows 0, 2, 2, 5 become 0, 1, 1, 2.
        int row = -1;
        int last = -1;
        for (Key key : keys) {
            if (key.row != last) {
                last = key.row;
                row++;
            }
            key.row = row;
        }
    }

    /**
     * Flags of the edit menu entries that apply to the selected key, as moveCursor reads them.
     */
    private int editFlags(Key key) {
        // 0x01, 0x02 and 0x20 are always set; 0x04 when the row holds other keys, 0x08 or 0x10 by
        // padding, 0x40 with more than one row. A lone unpadded key in a one-row layout gives
        // 0x2b.
        int inRow = 0;
        for (Key k : keys) {
            if (k.row == key.row) {
                inRow++;
            }
        }
        return 0x01 | 0x02 | (inRow > 1 ? 0x04 : 0) | (key.rank == 0 ? 0x08 : 0x10) | 0x20 | (rowCount > 1 ? 0x40 : 0);
    }

    // ---------------------------------------------------------------
    // Touches
    // ---------------------------------------------------------------

    /**
     * The key code that the service repeats while the key is held, or 0.
     */
    static int repeatCode(char c) {
        // A key with a code acts at press through onKeyCode and arms no long tap; its release then
        // ends the swipe selection or clears candidates.
        switch (c) {
            case '\uff0b':
                return KeyEvent.KEYCODE_DEL;
            case '\uff1c':
                return KeyEvent.KEYCODE_DPAD_UP;
            case '\uff1d':
                return KeyEvent.KEYCODE_DPAD_DOWN;
            case '\uff1e':
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case '\uff1f':
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            default:
                return 0;
        }
    }

    private boolean editing() {
        // Only the keyboard panel is editable.
        return KeyboardSettings.layoutsEdited && panel == KeyboardMode.Keyboard;
    }

    /**
     * Steps of the space bar and delete key swipes, a key width unless the setting gives mm.
     */
    private int swipeStep() {
        float mm = KeyboardSettings.caretMovementSensitivity;
        // Example: 2.5 mm at 16 pixels per mm gives 40; with no setting and unitWidth 108 the step
        // is 54. The floor of 1 keeps the divisions in move defined.
        int step = mm > 0 && KeyboardMetrics.pxPerMm > 0 ? (int) (mm * KeyboardMetrics.pxPerMm) : unitWidth / 2;
        return Math.max(step, 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only one pointer is followed at a time.
        int action = e.getActionMasked();
        int index = e.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger finishes the first key, so fast typing loses no letters.
                if (downKey != null || emojiDown >= 0) {
                    // Finishes the earlier key at its down point, the only coordinates kept for
                    // it.
                    release(downX, downY);
                }
                trackedPointer = e.getPointerId(index);
                press((int) e.getX(index), (int) e.getY(index));
                return true;
            case MotionEvent.ACTION_MOVE:
                // findPointerIndex gives -1 once the followed pointer is gone, and those moves are
                // ignored.
                index = e.findPointerIndex(trackedPointer);
                if (index >= 0) {
                    move((int) e.getX(index), (int) e.getY(index));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a finger that is not followed does nothing, such as the first finger
                // after a second one took over.
                if (e.getPointerId(index) == trackedPointer) {
                    trackedPointer = -1;
                    release((int) e.getX(index), (int) e.getY(index));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                trackedPointer = -1;
                dismissPopup();
                return true;
            default:
                return true;
        }
    }

    private void postLongTap() {
        // The message carries the current token; the delay comes from the settings, or 280 ms when
        // unset.
        Message msg = Message.obtain();
        msg.what = MSG_LONG_TAP;
        msg.arg1 = touchToken;
        handler.sendMessageDelayed(msg, KeyboardSettings.longTapDelay > 0 ? KeyboardSettings.longTapDelay : 280);
    }

    void press(int x, int y) {
        // Every press bumps the token, cancelling a long tap still pending from the previous
        // touch.
        touchToken++;
        downX = x;
        downY = y;
        longPressed = false;
        swiped = false;
        swipeSteps = 0;
        gesture = false;
        popupCount = 0;
        if (listener == null) {
            return;
        }
        if (handler.hasMessages(MSG_GESTURE_WORD)) {
            // A new touch commits the last gesture's word first.
            handler.removeMessages(MSG_GESTURE_WORD);
            listener.onShiftChanged(false);
        }
        // Reparses before hit testing, so the touch sees the current layout.
        if (layoutChanged()) {
            rebuildKeys();
        }
        // Example: cell 180, 6 columns, scroll 90 and a touch at (400, 100) give column 2, row 190
        // / 180 = 1 and index 8. A column beyond the grid or an index past the count gives -1.
        if (panel == KeyboardMode.Emoji && y < emojiBottom) {
            emojiScrollStart = emojiScroll;
            int column = x / emojiCell;
            int index = (y + emojiScroll) / emojiCell * emojiColumns + column;
            emojiDown = column < emojiColumns && index < EmojiData.getEmojiCount() ? index : -1;
            listener.onPressFeedback();
            postLongTap();
            return;
        }
        Key key = keyAt(x, y);
        downKey = key;
        if (key == null) {
            return;
        }
        // In editing mode a press only selects the key and arms the long tap for the edit menu.
        if (editing()) {
            selectedKey = key;
            postLongTap();
            invalidate();
            return;
        }
        if (panel == KeyboardMode.Keyboard) {
            listener.onCharRepeat(key.first);
        } else {
            listener.onPressFeedback();
        }
        // Keys with a repeat code send it at once instead of arming a long tap.
        int code = repeatCode(key.first);
        if (code != 0) {
            listener.onKeyCode(code);
        } else {
            postLongTap();
        }
        showPreview(key);
        invalidate();
    }

    void move(int x, int y) {
        int dx = x - downX;
        int dy = y - downY;
        if (panel == KeyboardMode.Emoji && downKey == null) {
            // A vertical move under a third of a cell keeps the emoji pressed; a larger one turns
            // the touch into a scroll, cancelling both the long tap and the pick.
            if (emojiDown >= 0 && Math.abs(dy) < emojiCell / 3) {
                return;
            }
            touchToken++;
            emojiDown = -1;
            int rows = (EmojiData.getEmojiCount() + emojiColumns - 1) / emojiColumns;
            // Clamped to the grid height less the visible height: 40 emojis in 6 columns make 7
            // rows of 180, 1260 pixels, so with 400 visible the scroll stops at 860, and a short
            // grid stays at 0.
            emojiScroll = Math.max(0, Math.min(emojiScrollStart - dy, rows * emojiCell - emojiBottom));
            invalidate();
            return;
        }
        Key key = downKey;
        // No swipes or paths while editing.
        if (key == null || editing()) {
            return;
        }
        if (longPressed) {
            // The finger picks a popup cell; with the popup at 100, three cells of 108 and x 250,
            // the index is 150 / 108 = 1.
            if (popupCount > 1) {
                int cell = Math.max(1, popupRect.width() / popupCount);
                popupIndex = Math.max(0, Math.min(popupCount - 1, (x - popupRect.left) / cell));
                invalidate();
            }
            return;
        }
        char c = key.first;
        int step = swipeStep();
        if (c == ' ' && KeyboardSettings.swipeOnSpaceAssignedKey != 0) {
            // Any assigned value other than 0xffc0 is typed once, after a horizontal move of twice
            // the step.
            if (KeyboardSettings.swipeOnSpaceAssignedKey != '\uffc0') {
                if (!swiped && Math.abs(dx) > 2 * step) {
                    swiped = true;
                    touchToken++;
                    listener.commitChar(KeyboardSettings.swipeOnSpaceAssignedKey);
                }
                return;
            }
            // Otherwise the caret moves one step per swipeStep of travel; dx -120 with step 54
            // gives -2, two left moves, and coming back sends right moves.
            int steps = dx / step;
            while (swipeSteps != steps) {
                swiped = true;
                touchToken++;
                listener.onCursorMove(steps > swipeSteps ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT, 0);
                swipeSteps += steps > swipeSteps ? 1 : -1;
            }
            return;
        }
        if (c == '\uff0b' && KeyboardSettings.swipeFromBackspaceKey) {
            // Sliding left from delete selects whole words back from the caret; release deletes
            // them.
            int steps = Math.max(0, -dx / Math.max(unitWidth, 1));
            if (!swiped && steps > 0) {
                swiped = true;
                listener.clearCandidates();
                listener.startSelectionMode();
            }
            while (swiped && swipeSteps != steps) {
                listener.onKeyRepeat(steps > swipeSteps ? -1 : 1);
                swipeSteps += steps > swipeSteps ? 1 : -1;
            }
            return;
        }
        // The threshold is the larger of gestureWidth and the step. The third of the view holding
        // the down point picks the left, centre or right setting for vertical swipes; downX 700 in
        // width 1080 gives 2100 / 1080 = 1, the centre.
        int length = Math.max(KeyboardMetrics.gestureWidth, step);
        if (KeyboardSettings.gesturesEnabled && !KeyboardSettings.continuousInput && panel == KeyboardMode.Keyboard && !swiped && Math.max(Math.abs(dx), Math.abs(dy)) > length) {
            int third = Math.min(2, downX * 3 / Math.max(getWidth(), 1));
            char assigned = Math.abs(dx) > Math.abs(dy) ? (KeyboardSettings.horizontalSwipe == 1 ? '\uff20' : 0)
                    : (dy < 0 ? new char[]{KeyboardSettings.swipeUpLeftKey, KeyboardSettings.swipeUpCenterKey, KeyboardSettings.swipeUpRightKey}
                    : new char[]{KeyboardSettings.swipeDownLeftKey, KeyboardSettings.swipeDownCenterKey, KeyboardSettings.swipeDownRightKey})[third];
            swiped = true;
            touchToken++;
            // A horizontal swipe moves the caret when horizontalSwipe is 2; with 1 it types
            // 0xff20, otherwise nothing.
            if (Math.abs(dx) > Math.abs(dy) && KeyboardSettings.horizontalSwipe == 2) {
                listener.onCursorMove(dx > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT, 0);
            } else if (assigned != 0) {
                listener.commitChar(assigned);
            }
            return;
        }
        // A path needs the dictionary, which only a passed licence check leaves loaded.
        if (gesture) {
            trackGesture(x, y);
        } else if (KeyboardSettings.continuousInput && CommandEncoder.isLoaded() && panel == KeyboardMode.Keyboard && Character.isLetter(c)
                && (Math.abs(dx) > unitWidth / 2 || Math.abs(dy) > rowHeight / 2)) {
            startGesture(key);
            trackGesture(x, y);
        } else if (!key.rect.contains(x, y) && (Math.abs(dx) > step || Math.abs(dy) > rowHeight / 2)) {
            // Leaving the key cancels its long tap.
            touchToken++;
        }
    }

    void release(int x, int y) {
        // The token bump cancels any pending long tap of this touch.
        touchToken++;
        hidePreview();
        if (listener == null) {
            return;
        }
        if (panel == KeyboardMode.Emoji && downKey == null) {
            // A tap on an emoji types it; after a long press the listener has already taken over.
            if (emojiDown >= 0 && !longPressed) {
                listener.commitText(emojiAt(emojiDown));
            }
            emojiDown = -1;
            longPressed = false;
            listener.onReleaseFeedback();
            invalidate();
            return;
        }
        Key key = downKey;
        downKey = null;
        if (key == null) {
            return;
        }
        if (editing()) {
            // A tap hands a copy of the key to the listener; a long press has already opened the
            // edit menu.
            if (!longPressed) {
                CharRule rule = new CharRule(key.first, key.second, key.third, key.index, key.rank, key.enabled);
                listener.handleKey(rule, KeyboardSettings.showHints);
            }
            longPressed = false;
            return;
        }
        // A path ends through endGesture; repeat keys acted at press; a long press types the
        // current popup choice; otherwise a tap types the key unless a swipe acted.
        if (gesture) {
            endGesture();
        } else if (repeatCode(key.first) != 0) {
            if (swiped) {
                listener.onSelectionModeEnd();
            } else {
                listener.clearCandidates();
            }
        } else if (longPressed) {
            if (popupCount > 0) {
                commit(popupChars[popupIndex]);
            }
        } else if (!swiped) {
            commit(key.first);
        }
        longPressed = false;
        popupCount = 0;
        if (panel != KeyboardMode.Keyboard) {
            listener.onReleaseFeedback();
        }
        invalidate();
    }

    private void commit(char c) {
        // Empty, placeholder and mark codes type nothing, and function codes are never
        // upper-cased.
        if (c == 0 || c == ZWNJ || isMark(c)) {
            return;
        }
        if (c < 0xff00 && nextCapitals != 0) {
            c = Character.toUpperCase(c);
        }
        listener.commitChar(c);
    }

    private void addPopupChar(char c) {
        // Skips empty codes, marks and duplicates, keeps the order and stops at eight.
        if (c != 0 && !isMark(c) && popupCount < popupChars.length) {
            for (int i = 0; i < popupCount; i++) {
                if (popupChars[i] == c) {
                    return;
                }
            }
            popupChars[popupCount++] = c;
        }
    }

    void onLongTap() {
        if (panel == KeyboardMode.Emoji && downKey == null) {
            if (emojiDown >= 0) {
                longPressed = true;
                emojiMarked = emojiDown;
                int column = emojiDown % emojiColumns;
                // The rect is in view coordinates after scrolling: index 8 with 6 columns, cell
                // 180 and scroll 90 gives column 2 and top 90, so (360, 90, 540, 270).
                int top = emojiDown / emojiColumns * emojiCell - emojiScroll;
                listener.onEmojiLongPressed(emojiDown, new Rect(column * emojiCell, top, (column + 1) * emojiCell, top + emojiCell));
                invalidate();
            }
            return;
        }
        Key key = downKey;
        // No popup once a path has started.
        if (key == null || gesture) {
            return;
        }
        longPressed = true;
        if (editing()) {
            // The edit menu opens with the flags for this key.
            listener.moveCursor(editFlags(key));
            return;
        }
        hidePreview();
        popupCount = 0;
        popupIndex = 0;
        if (key.first == ' ') {
            if (KeyboardSettings.spaceActionKeyPrimary != 0) {
                addPopupChar(KeyboardSettings.spaceActionKeyPrimary);
            } else if (KeyboardSettings.spaceActionKeys != null) {
                // A space goes before each backslash so every escape becomes a key of its own; the
                // result goes into a fresh list, leaving keys untouched.
                for (Key action : parseLayout(KeyboardSettings.spaceActionKeys.replace("\\", " \\"), new ArrayList<Key>())) {
                    addPopupChar(action.first);
                }
            }
        } else {
            addPopupChar(key.second);
            addPopupChar(key.third);
        }
        if (popupCount == 0) {
            // Nothing to offer: the release types the key as a tap.
            longPressed = false;
            return;
        }
        // A single choice is typed at once; longPressed stays set with popupCount 0, so the
        // release types nothing.
        if (popupCount == 1) {
            commit(popupChars[0]);
            popupCount = 0;
            return;
        }
        // One key width per choice, centred over the key, kept inside the view and a row above it.
        // Three choices at 108 make 324 pixels; a key centred at 50 gives max(0, min(-112, width -
        // 324)) = 0.
        int cell = Math.max(unitWidth, 1);
        int width = cell * popupCount;
        int left = Math.max(0, Math.min(key.rect.centerX() - width / 2, getWidth() - width));
        int top = Math.max(0, key.rect.top - rowHeight);
        popupRect.set(left, top, left + width, top + rowHeight);
        invalidate();
    }

    // ---------------------------------------------------------------
    // Continuous input
    // ---------------------------------------------------------------

    private static int direction(int dx, int dy) {
        // A full turn is 256 steps.
        return (int) (Math.atan2(dy, dx) * 40.7436637878418) + 256 & 0xff;
    }

    private void startGesture(Key key) {
        // The token bump keeps the long tap from firing during a path; the first key goes as a
        // corner at angle 0 from the down point.
        gesture = true;
        gestureScore = 0;
        gestureAngle = -1;
        touchToken++;
        hidePreview();
        trail.reset();
        trail.moveTo(downX, downY);
        listener.setCursorState(KeyboardSettings.selectionMode == 0, unitWidth, rowHeight);
        sendGestureKey(key, downX, downY, 0, true);
    }

    /**
     * Hands the key to the service, in a step of its own; the service's letter tables hold the
     * neighbours. A corner key raises the score that later keys must build on.
     */
    private void sendGestureKey(Key key, int x, int y, int angle, boolean corner) {
        gestureKey = key;
        gestureX = x;
        gestureY = y;
        // x in the low 16 bits and y in the high ones: (300, 200) gives 0x00C8012C.
        int pos = x & 0xffff | y << 16;
        // Distance from the key centre in sixteenths of a key width; 54 pixels off with unitWidth
        // 108 gives 8.
        int delta = (int) Math.hypot(x - key.rect.centerX(), y - key.rect.centerY()) * 16 / Math.max(unitWidth, 1);
        listener.onAngleChanged(true, angle);
        listener.sendKeyEvent(gestureScore, Character.toLowerCase(key.first), (short) delta, (byte) 0,
                (byte) (corner ? 5 : 1), pos, angle);
        if (corner) {
            // The chains that missed the corner are closed, so the next keys reach the ones that took it.
            listener.sendKeyCode((short) (gestureScore + 1));
        }
        listener.onAngleChanged(false, angle);
        listener.applyRequestedLevel();
        if (corner) {
            gestureScore++;
        }
    }

    private void trackGesture(int x, int y) {
        // Every point extends the trail; only letter keys are handed on.
        trail.lineTo(x, y);
        invalidate();
        Key key = keyAt(x, y);
        if (key == null || !Character.isLetter(key.first)) {
            return;
        }
        if (key == gestureKey) {
            // A point nearer the key's centre hands the key again, with the smaller distance.
            if (Math.hypot(x - key.rect.centerX(), y - key.rect.centerY()) < Math.hypot(gestureX - key.rect.centerX(), gestureY - key.rect.centerY())) {
                // The repeated key keeps the last direction rather than a new one.
                sendGestureKey(key, x, y, gestureAngle < 0 ? 0 : gestureAngle, false);
            }
            return;
        }
        int angle = direction(x - gestureX, y - gestureY);
        // The turn is the shorter way round; 250 after 10 differs by 240, folded to 16, which
        // makes no corner.
        int turn = gestureAngle < 0 ? 0 : Math.abs(angle - gestureAngle);
        if (turn > 128) {
            turn = 256 - turn;
        }
        // A turn of more than an eighth of a circle makes the key left behind a corner.
        if (turn > 32) {
            sendGestureKey(gestureKey, gestureX, gestureY, angle, true);
        }
        // The direction toward the new key becomes the reference for the next turn.
        gestureAngle = angle;
        sendGestureKey(key, x, y, angle, false);
    }

    private void endGesture() {
        gesture = false;
        if (gestureKey != null) {
            // The last key always goes as a corner, ending the word.
            sendGestureKey(gestureKey, gestureX, gestureY, gestureAngle < 0 ? 0 : gestureAngle, true);
        }
        // The service shows the last choice (message 220, commitNewWord) up to gestureSensitivity ms
        // later, and onShiftChanged commits the word on the strip, so the commit waits for it.
        handler.sendEmptyMessageDelayed(MSG_GESTURE_WORD, KeyboardSettings.gestureSensitivity);
        // Clearing the key keeps a later path from re-sending it.
        gestureKey = null;
        trail.reset();
    }

    // ---------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------

    static String emojiAt(int pos) {
        // The entry holds the offset in its low 12 bits and the length in the next 4; 0x2005 gives
        // offset 5 and length 2. Offsets past BASE_EMOJIS index additionalEmojis.
        int entry = EmojiData.getEntry(pos);
        int offset = entry & 0xfff;
        int length = entry >>> 12 & 15;
        String base = EmojiData.BASE_EMOJIS;
        if (offset >= base.length()) {
            offset -= base.length();
            return KeyboardSettings.additionalEmojis.substring(offset, offset + length);
        }
        return base.substring(offset, offset + length);
    }

    private void showPreview(Key key) {
        // No magnifier for function keys or space, when the setting is off, or before the view is
        // attached to a window.
        if (!KeyboardSettings.keyMagnifier || key.first >= 0xff00 || key.first == ' ' || getWindowToken() == null) {
            return;
        }
        // Created on first use and not touchable, so touches keep reaching the keyboard.
        if (preview == null) {
            preview = new KeyPreviewView(getContext());
            previewWindow = new PopupWindow(preview);
            previewWindow.setClippingEnabled(false);
            previewWindow.setTouchable(false);
        }
        label.setLength(0);
        label.append(nextCapitals != 0 ? Character.toUpperCase(key.first) : key.first);
        preview.setText(label, labelTypeface(key.first));
        // One and a half times the key in each direction, centred over it and placed just above it
        // in window coordinates.
        int width = key.rect.width() * 3 / 2;
        int height = rowHeight * 3 / 2;
        int[] location = new int[2];
        getLocationInWindow(location);
        int x = location[0] + key.rect.centerX() - width / 2;
        int y = location[1] + key.rect.top - height;
        if (previewWindow.isShowing()) {
            previewWindow.update(x, y, width, height);
        } else {
            previewWindow.setWidth(width);
            previewWindow.setHeight(height);
            previewWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
        }
    }

    private void hidePreview() {
        if (previewWindow != null && previewWindow.isShowing()) {
            previewWindow.dismiss();
        }
    }

    private Typeface labelTypeface(char c) {
        // Function codes, and the two glyphs the font lacks, use glyphTypeface; everything else
        // uses the set text typeface or the default.
        if (c >= 0xff00 || c == '\u20bd' && !sHasRouble || c == '\u2a7d' && !sHasSlantedLess) {
            return glyphTypeface;
        }
        return KeyboardSettings.keyTextTypeface != null ? KeyboardSettings.keyTextTypeface : Typeface.DEFAULT;
    }

    private int labelColor(int style, boolean special) {
        SkinPainter skin = KeyboardSettings.skinRenderer;
        // Settings colour first, then the cursor pad override, then the skin style's colour, and
        // last dark or light text by the luma of the skin fill; zero means unset at each step.
        int color = special ? KeyboardSettings.keyGlyphColor : KeyboardSettings.keyTextColor;
        if (panel == KeyboardMode.CursorPad && KeyboardSettings.cursorPadForegroundColor != 0) {
            color = KeyboardSettings.cursorPadForegroundColor;
        }
        if (color == 0) {
            color = skin.styles[style].labelColor;
        }
        if (color == 0) {
            color = SkinPainter.luma(skin.fillColor) >= 128 ? 0xff202020 : 0xfff0f0f0;
        }
        return color;
    }

    private CharSequence keyLabel(Key key) {
        char c = key.first;
        label.setLength(0);
        // The action key shows the editor's label when one is set.
        if (c == '\uff0a' && !actionLabel.isEmpty()) {
            label.append(actionLabel);
        } else if ((c == '\uff20' || c == '\uff21') && KeyboardSettings.selectionMode >= 3) {
            // In the symbol layouts the alphabet switch names the alphabet it returns to.
            label.append(KeyboardSettings.pointerId == 0 ? "\u0410\u0411\u0412" : "ABC");
        } else if (c == ' ' || c == ZWNJ || isMark(c)) {
            // Space, placeholders and marks draw no label; the emptied buffer is returned.
            return label;
        } else if (c < 0xff00 && (nextCapitals != 0 || KeyboardSettings.keyLabelsAlwaysUppercase)) {
            label.append(Character.toUpperCase(c));
        } else {
            label.append(c);
        }
        return label;
    }

    /**
     * Skin styles 0 and 1 are a key and a pressed key, 2 and 3 the same for function keys in the
     * special key style, 4 and 5 for the space bar.
     */
    private void drawKey(Canvas canvas, Key key, boolean pressed) {
        char c = key.first;
        boolean special = c >= 0xff00;
        // Besides the pressed state, the 0xff01 key lights while capitals are on, the action key
        // while it has an id, and the selected key always.
        boolean lit = pressed || c == '\uff01' && nextCapitals != 0 || c == '\uff0a' && actionId != 0 || key == selectedKey;
        // A pressed space gives style 5, a special function key at rest gives 2.
        int style = (c == ' ' ? 4 : key.enabled && special ? 2 : 0) + (lit ? 1 : 0);
        Rect r = scratch;
        // A gap of a 24th of the smaller cell side, at least one pixel, on each side.
        int gap = Math.max(1, Math.min(unitWidth, rowHeight) / 24);
        r.set(key.rect.left + gap, key.rect.top + gap, key.rect.right - gap, key.rect.bottom - gap);
        if (r.width() <= 0 || r.height() <= 0) {
            return;
        }
        KeyboardSettings.skinRenderer.draw(style, canvas, r, false);
        CharSequence text = keyLabel(key);
        // Label size is keyLabelSize/125 of the smaller side, 76 when unset; a 108-pixel side
        // gives about 65.7 pixels. Labels of several chars draw at half that in the text typeface.
        float size = Math.min(unitWidth, rowHeight) * (KeyboardSettings.keyLabelSize > 0 ? KeyboardSettings.keyLabelSize : 76) / 125f;
        if (text.length() != 0) {
            labelPaint.setTypeface(text.length() == 1 ? labelTypeface(c) : labelTypeface('a'));
            labelPaint.setTextSize(text.length() == 1 ? size : size / 2);
            labelPaint.setColor(labelColor(style, special));
            labelPaint.setFakeBoldText(priorityKeys != 0 && Character.isLetter(c) && (priorityKeys & priorityBit(c)) != 0);
            // Subtracting half of ascent plus descent puts the glyph's middle on the cell's
            // centre.
            canvas.drawText(text, 0, text.length(), r.centerX(), r.centerY() - (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint);
        }
        // The mini symbol is the second symbol, else the third, drawn at half size in the top
        // right corner, at 60 percent opacity unless smallSymbolColor is set.
        char small = key.second != 0 ? key.second : key.third;
        if (KeyboardSettings.miniSymbolsOnKeys != 0 && small != 0 && !special && !isMark(small)) {
            smallPaint.setTypeface(labelTypeface(small));
            smallPaint.setTextSize(size / 2);
            smallPaint.setColor(KeyboardSettings.smallSymbolColor != 0 ? KeyboardSettings.smallSymbolColor
                    : labelColor(style, false) & 0x00ffffff | 0x99000000);
            label.setLength(0);
            label.append(small);
            canvas.drawText(label, 0, 1, r.right - size / 3, r.top - smallPaint.ascent(), smallPaint);
        }
    }

    private void drawEmojis(Canvas canvas) {
        int count = EmojiData.getEmojiCount();
        canvas.save();
        // Clipping keeps rows scrolled past emojiBottom off the key row below.
        canvas.clipRect(0, 0, getWidth(), emojiBottom);
        labelPaint.setTypeface(Typeface.DEFAULT);
        labelPaint.setTextSize(emojiCell * 0.6f);
        labelPaint.setFakeBoldText(false);
        labelPaint.setColor(0xff000000);
        // Starts at the first row with any part visible; scroll 90 with cell 180 starts at row 0.
        int first = emojiScroll / emojiCell * emojiColumns;
        for (int i = Math.max(first, 0); i < count; i++) {
            int top = i / emojiColumns * emojiCell - emojiScroll;
            if (top >= emojiBottom) {
                break;
            }
            int left = i % emojiColumns * emojiCell;
            // The pressed and long-pressed emojis get the pressed key style behind them.
            if (i == emojiDown || i == emojiMarked) {
                scratch.set(left, top, left + emojiCell, top + emojiCell);
                KeyboardSettings.skinRenderer.draw(1, canvas, scratch, false);
            }
            String emoji = emojiAt(i);
            canvas.drawText(emoji, 0, emoji.length(), left + emojiCell / 2f,
                    top + emojiCell / 2f - (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint);
        }
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Reparses first if the layout changed since the last parse.
        if (layoutChanged()) {
            rebuildKeys();
        }
        if (panel == KeyboardMode.CursorPad && KeyboardSettings.cursorPadBackgroundColor != 0) {
            canvas.drawColor(KeyboardSettings.cursorPadBackgroundColor);
        }
        // The keys at rest are drawn once into a bitmap shared by all views; pressed, selected and
        // popup keys are drawn over it.
        if (sCache == null || sCache.getWidth() != width || sCache.getHeight() != height) {
            recycleBitmap();
            sCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cacheValid = false;
        }
        // Repaints when stale, when the version was bumped, or when another view last drew into
        // the shared bitmap.
        if (!cacheValid || drawnCacheVersion != sCacheVersion || sInstance.get() != this) {
            sInstance = new WeakReference<>(this);
            sCache.eraseColor(0);
            Canvas cacheCanvas = new Canvas(sCache);
            for (Key key : keys) {
                drawKey(cacheCanvas, key, false);
            }
            cacheValid = true;
            drawnCacheVersion = sCacheVersion;
        }
        canvas.drawBitmap(sCache, 0, 0, null);
        if (panel == KeyboardMode.Emoji) {
            drawEmojis(canvas);
        }
        // The pressed key is drawn lit over the bitmap unless a path or popup is showing.
        if (downKey != null && !gesture && popupCount == 0) {
            drawKey(canvas, downKey, true);
        }
        if (selectedKey != null) {
            drawKey(canvas, selectedKey, true);
        }
        if (gesture && KeyboardSettings.continuousInputTrackStyle != 0 && KeyboardSettings.continuousInputTrackColor != 0) {
            trailPaint.setColor(KeyboardSettings.continuousInputTrackColor);
            trailPaint.setStrokeWidth(Math.max(1, KeyboardSettings.continuousInputTrackWidth));
            canvas.drawPath(trail, trailPaint);
        }
        // Popup choices reuse drawKey with a temporary key, the current choice drawn lit.
        if (popupCount > 1) {
            int cell = popupRect.width() / popupCount;
            Key item = new Key();
            for (int i = 0; i < popupCount; i++) {
                item.first = popupChars[i];
                item.rect.set(popupRect.left + i * cell, popupRect.top, popupRect.left + (i + 1) * cell, popupRect.bottom);
                drawKey(canvas, item, i == popupIndex);
            }
        }
    }
}
