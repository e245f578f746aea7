/*
 * Shows suggestion tokens as tappable slots in a strip on a custom Android View. Everything is
 * drawn into an offscreen bitmap and copied to the screen in onDraw, offset by the horizontal
 * scroll. Callers start a batch with beginSuggestions and feed tokens through startSuggestions or
 * addSuggestion. These call layoutSlot, buildSlotText and, in the narrow layout, layoutFrom to
 * decide each slot's text, scale and position. updateScrollRange or alignRow then paints the slots
 * into the bitmap. Touch events move through onTouchDown, onTouchMove and onTouchUp, with delayed
 * Handler messages that are valid only while their token equals messageToken. Picks go back
 * through a weakly held InputListener, and the static sLocked and sBaselineOffset are shared by
 * every instance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The view's own background is transparent. Slot text, dividers and the more button live in the
 * bitmap `buffer`, so any drawing change must be followed by an invalidate for it to appear.
 */
public class SuggestionStripView extends View {
    /**
     * Creating a strip clears the static suspension flag, so a suspension set for an earlier
     * instance does not carry over.
     */
    public SuggestionStripView(Context context, Typeface typeface) {
        super(context);
        sLocked = false;
        initPaints(typeface);
    }

    /**
     * Outcomes of adding one token. relayoutSlots stops feeding tokens on FinishAddingSuggestions,
     * and DuplicateOmission is returned only by the narrow path of addSuggestion when layoutSlot
     * reports a duplicate.
     */
    public enum SuggestionResult {
        SuggestionAdded,
        SuggestionSkipped,
        DuplicateOmission,
        FinishAddingSuggestions
    }

    /**
     * Receiver of strip events, held through a WeakReference set in setInputEventHandler and read
     * with get() at each callback.
     */
    public interface InputListener {
        void onCharCommitted(char ch);

        void onKeyPressed();

        void onStripShow();

        void onStripHide();

        /**
         * endOffset is the slot's startB, the end of the shown part of token.text. isPartial is
         * true when that part stops before the end of the text, and fromCommit carries the
         * long-press flag computed in onTouchUp.
         */
        void onSuggestionPicked(TextToken token, int endOffset, boolean isPartial, boolean fromCommit);
    }

    /**
     * Routes delayed messages back to the strip. A message runs only if its arg1 still equals the
     * strip's messageToken, so incrementing messageToken cancels every queued message without
     * removing it from the queue.
     */
    static class MessageHandler extends Handler {
        /**
         * Static, so it holds the strip passed to the most recently constructed handler.
         */
        private static WeakReference<SuggestionStripView> ownerRef;

        MessageHandler(SuggestionStripView strip) {
            ownerRef = new WeakReference<>(strip);
        }

        @Override
        public void handleMessage(Message msg) {
            SuggestionStripView strip = ownerRef.get();
            switch (msg.what) {
                // The long-press timer posted by onTouchDown.
                case MSG_TOUCH_MOVE:
                    if (msg.arg1 == strip.messageToken) {
                        strip.onTouchTimeout();
                    }
                    break;
                case MSG_CONTINUE_FLING:
                    if (msg.arg1 == strip.messageToken) {
                        strip.continueFling();
                    }
                    break;
                case MSG_CONTINUE_SCROLL:
                    if (msg.arg1 == strip.messageToken) {
                        strip.continueScroll();
                    }
                    break;
            }
        }
    }

    /**
     * The three values only need to differ from each other; handleMessage switches on them.
     */
    private static final int MSG_TOUCH_MOVE = 110;
    private static final int MSG_CONTINUE_SCROLL = 205;
    private static final int MSG_CONTINUE_FLING = 210;
    /**
     * Vertical distance from the top of the view down to the top of the strip, set in onMeasure as
     * shiftOffset minus modeOffset. It is subtracted from touch y and used to map view rows to
     * bitmap rows.
     */
    private static int sBaselineOffset;
    /**
     * Suspension flag changed through setSuspended. While true, updateLayout neither relays out
     * nor reports a pending reset.
     */
    private static boolean sLocked;
    private WeakReference<InputListener> inputListenerRef;
    /**
     * Set by resetStrip and consumed once by updateLayout, which then calls onStripHide instead of
     * relaying out the slots.
     */
    private boolean isPendingReset;
    /**
     * Set by resetStrip; onDraw runs updateLayout first whenever it is set.
     */
    private boolean needsLayout;
    /**
     * Metrics seen by the last full updateLayout. The -1 starting values make the first comparison
     * fail for any non-negative metric, forcing a full rebuild.
     */
    private boolean cachedIsLandscape = false;
    private int cachedDisplayHeight = -1;
    private int cachedViewWidth = -1;
    private int cachedViewHeight = -1;
    private int cachedMode = -1;
    private int cachedHandleWidth = -1;
    /**
     * Limits from beginSuggestions. layoutSlot uses maxLinesWide for tokens whose mark is positive
     * and maxLinesNarrow otherwise, and passes the chosen value to breakSlotText as maxLen.
     */
    private int maxLinesNarrow;
    private int maxLinesWide;
    /**
     * Horizontal padding on each side of slot text, recomputed from fontLineHeight in
     * updateLayout.
     */
    private int gapPx = 4;
    /**
     * Margin inside each slot's left and right edges that findSlotAt does not count as a hit.
     */
    private int slotTextPad;
    /**
     * Default right edge given to a new slot when currentRowHint is below 3: a third of the page
     * in the wide layout, half of suggestionArea.right otherwise.
     */
    private int centerX;
    /**
     * Hint from beginSuggestions; addSuggestion starts slots at the full wideSlotSize width when
     * it is 3 or more.
     */
    private int currentRowHint;
    /**
     * The first typedSlotsLeft added slots get emphasis 1 and the next pendingTypedSlots get
     * emphasis 2; drawSlot maps these to colors.
     */
    private int typedSlotsLeft;
    private int pendingTypedSlots;
    /**
     * Length of the prefix shared by every token added so far, narrowed by commonPrefixLength
     * against the first slot's token.
     */
    private int lastWordLength;
    private int lastX;
    private int downX;
    private int downY;
    /**
     * Baseline position of the more-button label inside the bitmap, set by updateMoreButton.
     */
    int moreButtonX;
    int moreButtonY;
    /**
     * Width of the bitmap at its last reallocation; starts at 1 to match the 1x1 placeholder.
     */
    private int bitmapWidth = 1;
    /**
     * Capacity computed in updateLayout. In the wide layout addSuggestion stops once this many
     * slots exist.
     */
    private int maxSuggestions = 0;
    /**
     * Horizontal scroll into the bitmap in pixels, kept within 0..maxScroll by scrollBy.
     */
    private float scrollX;
    private float maxScroll;
    /**
     * Extra distance added to each of the first fling frames so the strip catches up with the drag
     * that happened before scrolling started.
     */
    private float scrollStepBase;
    /**
     * Drag speed in pixels per 15 ms frame, measured in onTouchMove and decayed by continueScroll.
     */
    private float scrollVelocity;
    /**
     * Index 0 holds the rounded width of the ellipsis character. Index 1 holds the combined width
     * of the marker characters for the current userTokenCandidateMark.
     */
    private float[] ellipsisWidths = new float[2];
    /**
     * lastTouchTime is zeroed on release, so a late timeout sees no pending touch.
     */
    private long lastTouchTime;
    private long lastMoveTime;
    /**
     * True only inside relayoutSlots, where addSuggestion keeps the incoming order instead of
     * sorting.
     */
    private boolean isBuilding;
    /**
     * True while the current touch can still become a tap on a slot.
     */
    private boolean isTouchActive;
    /**
     * Set once a drag starts on a strip wider than the screen; onTouchUp then finishes the drag as
     * a fling.
     */
    private boolean isFlinging;
    private boolean combinedOrderingAsAlpha;
    /**
     * Generation counter compared with each queued message's arg1; bumping it invalidates all
     * pending timers.
     */
    private int messageToken;
    private int flingTargetX;
    private int flingFramesLeft;
    /**
     * Slot region in bitmap coordinates. right and bottom come from updateStripBounds, and right
     * extends to the full page width when the page is wider than the screen.
     */
    private Rect suggestionArea = new Rect();
    String moreButtonLabel;
    /**
     * Strip rectangle in view coordinates, ending popupHeight pixels before the right edge to
     * leave room for the more button.
     */
    private Rect stripRect = new Rect();
    /**
     * Source rectangle in the bitmap for the part onDraw copies.
     */
    private Rect drawSource = new Rect();
    /**
     * Bitmap area at the right end of the bitmap that holds the more-button label.
     */
    Rect moreButtonRect = new Rect();
    private SlotPool slotPool = new SlotPool();
    /**
     * Current slots. In the narrow layout their list order is the order layoutFrom flows them left
     * to right and row by row.
     */
    private ArrayList<TextSpan> slots = new ArrayList<>(48);
    /**
     * Scratch list that relayoutSlots fills with the current tokens before rebuilding.
     */
    private ArrayList<TextToken> wordsBuffer = new ArrayList<>(48);
    /**
     * View-space hit and draw area of the more button. When no button is configured its left edge
     * is pushed far beyond the screen.
     */
    Rect moreButtonArea = new Rect();
    /**
     * Only right (width) and bottom (row height) are ever assigned, so left and top stay 0 and
     * width() and height() return those two values.
     */
    private Rect slotSize = new Rect();
    /**
     * right is the width a narrow slot starts with when currentRowHint is 3 or more; bottom is the
     * row height.
     */
    private Rect wideSlotSize = new Rect();
    /**
     * Shared scratch rectangle: onDraw fills it with the clip bounds and invalidateTopRow
     * overwrites it with the strip band.
     */
    private Rect clipRect = new Rect();
    /**
     * Offscreen bitmap that all slots are drawn into; a 1x1 placeholder until ensureBuffer sizes
     * it.
     */
    private Bitmap buffer = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private Canvas bufferCanvas = new Canvas(buffer);
    private Paint backgroundPaint;
    private Paint dashedPaint;
    private Paint dividerPaint;
    private TextPaint suggestionPaint;
    private TextPaint moreButtonPaint;
    private MessageHandler handler = new MessageHandler(this);
    /**
     * Slot hit by the current touch-down; null when the touch missed every slot or was cancelled.
     */
    private TextSpan touchedSlot;

    /**
     * Chooses which part of slot.owner.text to show (kind is its start, startB its end) and the
     * text scale, then checks the shown part against the slots already present. Returns the
     * rounded measured width when the whole text fits unscaled, and 0 when buildSlotText must
     * measure the width itself. Returns -1 when the slot duplicates an existing one, and the
     * caller then releases it.
     */
    private int layoutSlot(TextSpan slot, int availableWidth) {
        // A token with a positive mark gets the wide limit.
        int maxLines = (slot.owner.mark > 0) ? maxLinesWide : maxLinesNarrow;
        // The paint is shared and drawSlot leaves the last slot's scale on it, so measuring starts
        // again from 1.
        suggestionPaint.setTextScaleX(1.0f);
        CharSequence text = slot.owner.text;
        int length = text.length();
        // Width reserved for one ellipsis, plus 2 pixels of slack.
        int ellipsisCost = (int) ellipsisWidths[0] + 2;
        int suffixCost = 0;
        // Tokens of type 2 get a marker appended by buildSlotText, so its width is reserved up
        // front.
        if (slot.owner.type == 2) {
            suffixCost = (int) ellipsisWidths[1];
        }
        // Example: bounds 200 wide, gapPx 10 and a 12 pixel marker leave 200 - 10 - 10 - 12 = 168
        // for text.
        float contentWidth = slot.bounds.width() - gapPx - gapPx - suffixCost;
        // When the line limit is not below availableWidth the text is always cut without trying to
        // fit it whole. startSuggestions passes Integer.MAX_VALUE, so there this branch is taken
        // only if the limit is Integer.MAX_VALUE too.
        if (maxLines >= availableWidth) {
            breakSlotText(slot, contentWidth, ellipsisCost, maxLines);
        } else {
            float suggestionLength = suggestionPaint.measureText(text, 0, length) + suffixCost;
            // The whole text fits unscaled: show range 0..length and return its width rounded to
            // the nearest pixel.
            if (suggestionLength < contentWidth) {
                slot.kind = 0;
                slot.startB = length;
                return (int) (suggestionLength + 0.5);
            }
            // Example: contentWidth 120 and text 160 give a ratio of 0.75, which is above 0.675,
            // so the whole text is kept at scale 0.75. Text 200 gives 0.6, so the scale is fixed
            // at 0.85 and the text is cut.
            if (KeyboardMetrics.useWideLayout) {
                slot.scale = contentWidth / suggestionLength;
                if (slot.scale > 0.675f) {
                    slot.kind = 0;
                    slot.startB = length;
                    return 0;
                }
                slot.scale = 0.85f;
                // breakSlotText measures with this paint, so the cut is computed at the 0.85
                // scale.
                suggestionPaint.setTextScaleX(slot.scale);
            } else {
                // The scale never drops below the configured minimum for the orientation.
                float minTextSize = KeyboardMetrics.portrait ? KeyboardSettings.nonFixedMinScalePortrait : KeyboardSettings.nonFixedMinScaleLandscape;
                slot.scale = Math.max(contentWidth / suggestionLength, minTextSize);
                // Narrows the slot to 7/8 of its width, for example 240 to 210. contentWidth was
                // computed before this, so the fit test below still uses the wider value.
                slot.bounds.right = slot.bounds.left + ((slot.bounds.right - slot.bounds.left) * 7 >>> 3);
                // The text fits at the chosen scale: show it whole and return 0 so buildSlotText
                // measures the scaled width.
                if (slot.scale * suggestionLength <= contentWidth) {
                    slot.kind = 0;
                    slot.startB = length;
                    return 0;
                }
            }
            breakSlotText(slot, contentWidth, ellipsisCost, maxLines);
        }
        // Look for an already shown slot that displays the same piece of text
        boolean duplicate = false;
        // Three cases follow, by the shape of the shown range. Each compares token buffer values,
        // not characters, and only against slots whose range has the same shape.
        TextSpan swapTarget = null;
        // Head-only range (kind 0, cut at the end): compare the first min(startB) values with
        // other slots cut the same way. An existing slot showing a longer head becomes the swap
        // target.
        if (slot.kind == 0) {
            for (TextSpan other : slots) {
                if (other.kind == 0 && other.startB != other.owner.text.length()) {
                    int matchLen = Math.min(slot.startB, other.startB);
                    boolean matches = true;
                    for (int i = 0; i < matchLen; ++i) {
                        if (slot.owner.buffer.values[i] != other.owner.buffer.values[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        duplicate = true;
                        if (other.startB > slot.startB) {
                            swapTarget = other;
                        }
                        break;
                    }
                }
            }
        } else if (slot.startB == slot.owner.buffer.size) {
            int phraseLen = slot.startB - slot.kind;
            Iterator<TextSpan> iterator;
            for (iterator = slots.iterator(); iterator.hasNext(); ) {
                TextSpan other = iterator.next();
                if (other.kind != 0 && other.startB == other.owner.text.length()) {
                    int matchLen = Math.min(phraseLen, other.startB - other.kind);
                    boolean matches = true;
                    for (int i = 1; i <= matchLen; ++i) {
                        if (slot.owner.buffer.values[slot.startB - i] != other.owner.buffer.values[other.startB - i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        duplicate = true;
                        if (other.kind < slot.kind) {
                            swapTarget = other;
                        }
                        break;
                    }
                }
            }
        } else {
            int phraseLen = slot.startB - slot.kind;
            for (TextSpan phraseSlot : slots) {
                if (phraseSlot.kind != 0 && phraseSlot.startB != phraseSlot.owner.text.length()) {
                    int matchLen = Math.min(phraseLen, phraseSlot.startB - phraseSlot.kind);
                    boolean matches = true;
                    for (int i = 1; i <= matchLen; ++i) {
                        if (slot.owner.buffer.values[slot.startB - i] != phraseSlot.owner.buffer.values[phraseSlot.startB - i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        duplicate = true;
                        if (phraseSlot.kind < slot.kind) {
                            swapTarget = phraseSlot;
                        }
                        break;
                    }
                }
            }
        }

        // On a swap, the existing slot keeps its place but takes the new token and its shown
        // range, and is rebuilt with width 0 so buildSlotText measures it. The new slot then holds
        // the old token and is released by the caller because -1 is returned. Example: an existing
        // "abcd…" (startB 4) and a new "ab…" (startB 2) with equal first two values leave the
        // existing slot showing the new token as "ab…".
        if (duplicate) {
            if (swapTarget != null) {
                TextToken tmpOwner = slot.owner;
                swapTarget.scale = slot.scale;
                slot.owner = swapTarget.owner;
                swapTarget.kind = slot.kind;
                swapTarget.startB = slot.startB;
                swapTarget.owner = tmpOwner;
                fitScale(swapTarget, contentWidth, ellipsisCost);
                buildSlotText(swapTarget, 0);
            }
            return -1;
        }
        // Not a duplicate: set the final scale so the shown range and its ellipses fit
        // contentWidth.
        fitScale(slot, contentWidth, ellipsisCost);
        return 0;
    }

    /**
     * Sizes the bitmap to the page width by modeOffset, adding popupHeight for the more button
     * when that key is configured and the page is wider than the screen. It reallocates only when
     * a dimension changed and keeps each side at least 1 because a bitmap cannot be zero-sized.
     * The canvas is recreated because the old one draws into the recycled bitmap.
     */
    private void ensureBuffer() {
        boolean dualLayout = KeyboardMetrics.pageWidth > KeyboardMetrics.screenWidth;
        int bufW = (KeyboardSettings.suggestionsRowKey != 0 && dualLayout) ? KeyboardMetrics.pageWidth + KeyboardMetrics.popupHeight : KeyboardMetrics.pageWidth;
        int bufH = KeyboardMetrics.modeOffset;
        bufW = Math.max(bufW, 1);
        bufH = Math.max(bufH, 1);
        boolean widthMatches = bufW == buffer.getWidth();
        boolean heightMatches = bufH == buffer.getHeight();
        if (!widthMatches || !heightMatches) {
            buffer.recycle();
            buffer = Bitmap.createBitmap(bufW, bufH, Bitmap.Config.ARGB_8888);
            buffer.eraseColor(KeyboardSettings.suggestionsBackgroundColor);
            bitmapWidth = bufW;
            bufferCanvas = new Canvas(buffer);
        }
    }

    /**
     * Example: "hello" and "help" with max 10 give 3; the result never exceeds max or the shorter
     * length.
     */
    private static int commonPrefixLength(CharSequence a, CharSequence b, int max) {
        int maxLen = Math.min(Math.min(a.length(), b.length()), max);
        for (int i = 0; i != maxLen; ++i) {
            if (a.charAt(i) != b.charAt(i)) {
                return i;
            }
        }
        return maxLen;
    }

    /**
     * Takes bitmap coordinates (callers add scrollX to x). Finds the first slot whose bounds
     * contain the point and returns it only if x is at least slotTextPad away from both side
     * edges. A point in that margin gives null even if a later slot also contains it.
     */
    private TextSpan findSlotAt(int x, int y) {
        TextSpan slot;

        Iterator<TextSpan> iterator = slots.iterator();
        do {
            if (!iterator.hasNext()) {
                return null;
            }
            slot = iterator.next();
        } while (!slot.bounds.contains(x, y));
        return (x >= slot.bounds.left + slotTextPad && x < slot.bounds.right - slotTextPad) ? slot : null;
    }

    /**
     * onDraw uses the integer part of scrollX, so a redraw is requested only when that part
     * changes. Example: 10.3 plus 0.4 gives 10.7 and no redraw.
     */
    private void scrollBy(float deltaX) {
        int previousX = (int) scrollX;
        scrollX += deltaX;
        if (scrollX < 0.0f) {
            scrollX = 0.0f;
        } else if (scrollX > maxScroll) {
            scrollX = maxScroll;
        }

        if ((int) scrollX != previousX) {
            invalidate(stripRect);
        }
    }

    /**
     * The paints must exist before updateTextSizes measures with suggestionPaint. The transparent
     * view background leaves all visible content to the bitmap.
     */
    private void initPaints(Typeface typeface) {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(false);
        suggestionPaint = new TextPaint();
        moreButtonPaint = new TextPaint();
        dashedPaint = new Paint();
        dividerPaint = new Paint();
        suggestionPaint.setAntiAlias(true);
        suggestionPaint.setTextAlign(Paint.Align.CENTER);
        moreButtonPaint.setAntiAlias(true);
        moreButtonPaint.setTextAlign(Paint.Align.CENTER);
        moreButtonPaint.setTypeface(typeface);
        dashedPaint.setAntiAlias(false);
        dashedPaint.setStyle(Paint.Style.STROKE);
        // One pixel on, one pixel off; used for the underline drawSlot adds in the narrow layout.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{1.0f, 1.0f}, 0.0f));
        dashedPaint.setStrokeWidth(1.0f);
        dividerPaint.setAntiAlias(false);
        dividerPaint.setStyle(Paint.Style.STROKE);
        updateTextSizes();
        setBackgroundColor(0);
    }

    /**
     * Adds extraWidth for a leading ellipsis when kind is not 0 and for a trailing one when startB
     * stops short of the end, then scales down only if the total overflows. Example: text 150 with
     * both ellipses at 10 totals 170; with 136 available the scale is 0.8.
     */
    private void fitScale(TextSpan slot, float availableWidth, float extraWidth) {
        float textWidth = suggestionPaint.measureText(slot.owner.text, slot.kind, slot.startB);
        float totalWidth = (slot.kind == 0 ? 0.0f : extraWidth) + textWidth + (slot.startB != slot.owner.text.length() ? extraWidth : 0.0f);
        if (totalWidth <= availableWidth) {
            slot.scale = 1.0f;
        } else {
            slot.scale = availableWidth / totalWidth;
        }
    }

    /**
     * Cuts the token text to a range at scale 0.9. The break width is (available - extra) * 71 /
     * 64, about 11% wider than the space, to offset the smaller scale. Example: available 130 and
     * extra 10 give 120 * 71 >>> 6 = 133.
     */
    private void breakSlotText(TextSpan slot, float availableWidth, int extraWidth, int maxLen) {
        int breakIndex;
        int charCount;
        slot.scale = 0.9f;
        int breakWidth = ((int) availableWidth - extraWidth) * 71 >>> 6;
        int textLength = slot.owner.text.length();
        // A limit below minBreakIndex keeps the head: as many leading characters as fit.
        if (maxLen < KeyboardSettings.minBreakIndex) {
            charCount = suggestionPaint.breakText(slot.owner.text, 0, textLength, true, breakWidth, null);
            slot.kind = 0;
            slot.startB = charCount;
        } else if (maxLen < textLength) {
            int start = Math.min(maxLen, Math.max((textLength * 10 >> 4) - 1, textLength - 5));
            charCount = suggestionPaint.breakText(slot.owner.text, start, textLength, true, breakWidth, null);
            if (charCount >= textLength - start) {
                slot.kind = start;
                slot.startB = textLength;
            } else {
                breakIndex = suggestionPaint.breakText(slot.owner.text, start, textLength, true, breakWidth - extraWidth, null);
                slot.kind = start;
                slot.startB = breakIndex + start;
            }
        } else {
            charCount = suggestionPaint.breakText(slot.owner.text, 0, textLength, false, breakWidth, null);
            slot.kind = textLength - charCount;
            slot.startB = textLength;
        }
    }

    /**
     * Rebuilds span.text from the shown range: a leading ellipsis when kind is not 0, a trailing
     * one when startB stops before the end. The marker is added only when the range reaches the
     * end, the token is type 2 and the setting is non-zero. Clearing first matters because pooled
     * spans are reused.
     */
    private void buildSlotText(TextSpan span, int slotWidth) {
        int textLength = span.owner.text.length();
        span.text.setLength(0);

        if (span.kind != 0) {
            if (span.startB == textLength) {
                // Settings 2 to 5 pick a marker style; 1 and any unlisted value use the default
                // '*'. updateTextSizes measures the same characters for the width reserve.
                if (KeyboardSettings.userTokenCandidateMark != 0 && span.owner.type == 2) {
                    switch (KeyboardSettings.userTokenCandidateMark) {
                        case 2:
                            span.text.append('\u2026');
                            span.text.append(span.owner.text, span.kind, span.startB);
                            span.text.append('⁺');
                            break;
                        case 3:
                            span.text.append("(…");
                            span.text.append(span.owner.text, span.kind, span.startB);
                            span.text.append(")");
                            break;
                        case 4:
                            span.text.append("“…");
                            span.text.append(span.owner.text, span.kind, span.startB);
                            span.text.append("”");
                            break;
                        case 5:
                            span.text.append("«…");
                            span.text.append(span.owner.text, span.kind, span.startB);
                            span.text.append("»");
                            break;
                        default:
                            span.text.append('\u2026');
                            span.text.append(span.owner.text, span.kind, span.startB);
                            span.text.append('*');
                            break;
                    }
                } else {
                    span.text.append('\u2026');
                    span.text.append(span.owner.text, span.kind, span.startB);
                }
            } else {
                span.text.append('\u2026');
                span.text.append(span.owner.text, span.kind, span.startB);
                span.text.append('\u2026');
            }
        } else if (span.startB == textLength) {
            if (KeyboardSettings.userTokenCandidateMark != 0 && span.owner.type == 2) {
                switch (KeyboardSettings.userTokenCandidateMark) {
                    case 2:
                        span.text.append(span.owner.text, span.kind, span.startB);
                        span.text.append('⁺');
                        break;
                    case 3:
                        span.text.append('(');
                        span.text.append(span.owner.text, span.kind, span.startB);
                        span.text.append(')');
                        break;
                    case 4:
                        span.text.append('“');
                        span.text.append(span.owner.text, span.kind, span.startB);
                        span.text.append('”');
                        break;
                    case 5:
                        span.text.append('«');
                        span.text.append(span.owner.text, span.kind, span.startB);
                        span.text.append('»');
                        break;
                    default:
                        span.text.append(span.owner.text, span.kind, span.startB);
                        span.text.append('*');
                        break;
                }
            } else {
                span.text.append(span.owner.text, span.kind, span.startB);
            }
        } else {
            span.text.append(span.owner.text, span.kind, span.startB);
            span.text.append('\u2026');
        }

        // In the narrow layout a width of 0 is replaced by the measured scaled text width.
        // Example: text 100 at scale 0.8 gives 80, and with gapPx 10 right becomes 16 + 80 = 96.
        // right is assigned directly, not added to left.
        if (!KeyboardMetrics.useWideLayout) {
            if (slotWidth <= 0) {
                slotWidth = (int) (suggestionPaint.measureText(span.text, 0, span.text.length()) * span.scale + 0.5);
            }
            span.bounds.right = (int) ((gapPx + gapPx) * span.scale) + slotWidth;
        }
        // Text anchor: the paint centers text horizontally, and the baseline sits labelBaseline
        // below the vertical center.
        span.startC = span.bounds.centerX();
        span.startD = span.bounds.centerY() + KeyboardMetrics.labelBaseline;
    }

    /**
     * Paints one slot's text into the bitmap at its scale and color; emphasis levels 1 and 2 get
     * their own colors only when colorMarkupPrimary is set. The narrow layout also gets a dashed
     * underline at baseline + textSize / 6, kept inside the slot and inset by the scaled padding.
     */
    private void drawSlot(TextSpan span, boolean invalidateAfter) {
        int textColor;
        if (bufferCanvas != null && span != null) {
            if (KeyboardSettings.colorMarkupPrimary) {
                switch (span.startE) {
                    case 1:
                        textColor = KeyboardSettings.suggestionsEmphasize1Color;
                        break;
                    case 2:
                        textColor = KeyboardSettings.suggestionsEmphasize2Color;
                        break;
                    default:
                        textColor = KeyboardSettings.suggestionsTextColor;
                        break;
                }
            } else {
                textColor = KeyboardSettings.suggestionsTextColor;
            }
            suggestionPaint.setColor(textColor);
            suggestionPaint.setTextScaleX(span.scale);
            bufferCanvas.drawText(span.text, 0, span.text.length(), span.startC, span.startD, suggestionPaint);

            if (!KeyboardMetrics.useWideLayout) {
                Paint paint = dashedPaint;
                paint.setColor(textColor);
                int lineY = Math.min(span.bounds.bottom - 1, span.startD + KeyboardMetrics.labelTextSize / 6);
                int inset = (int) (gapPx * span.scale);
                bufferCanvas.drawLine(span.bounds.left + inset - 1, lineY,
                        span.bounds.right - inset + 1, lineY, paint);
            }

            if (invalidateAfter) {
                invalidateTopRow();
            }
        }
    }

    /**
     * Acts only when the state actually changes. Suspending erases the bitmap to transparent and
     * repaints the strip band; resuming only repaints the more button.
     */
    public static void setSuspended(boolean suspended, SuggestionStripView view) {
        if (suspended != sLocked) {
            sLocked = suspended;
            if (view != null) {
                if (sLocked) {
                    view.clearBuffer();
                    view.invalidateTopRow();
                } else {
                    view.drawMoreButton();
                }
            }
        }
    }

    /**
     * Flows slots from startIndex after the right edge of the previous slot, wrapping to a new row
     * one slotSize.bottom lower when a slot would pass the right edge. A slot that fits neither
     * the current row nor a fresh one overflows. The first overflow removes that slot and retries
     * the flow from startIndex. A second overflow drops every slot from that index on and returns
     * false.
     */
    private boolean layoutFrom(int startIndex) {
        int startLeft;
        int startTop;
        int count = 0;
        do {
            // The first slot starts at the area's left edge, keyPaddingX below its top.
            if (startIndex == 0) {
                startLeft = suggestionArea.left;
                startTop = suggestionArea.top + KeyboardMetrics.keyPaddingX;
            } else {
                TextSpan layoutHint = slots.get(startIndex - 1);
                startLeft = layoutHint.bounds.right;
                startTop = layoutHint.bounds.top;
            }
            // 从上一个建议的结尾开始布局
            int slotCount;
            int lineHeight;
            int offsetX;
            int offsetY;
            int index = startIndex;

            boolean overflow = false;
            search:
            {
                slotCount = slots.size();
                for (; index != slotCount; ++index) {
                    TextSpan span = slots.get(index);
                    int slotWidth = span.bounds.width();
                    lineHeight = span.bounds.height();
                    // Rows advance by the common row height, not by the height of the slot that
                    // wrapped.
                    if (startLeft + slotWidth > suggestionArea.right) {
                        startLeft = suggestionArea.left;
                        startTop = slotSize.bottom + startTop;
                        if (startLeft + slotWidth > suggestionArea.right || startTop + lineHeight > suggestionArea.bottom) {
                            overflow = true;
                            break search;
                        }
                    }
                    // The rectangle and the text anchor move by the same delta so the text stays
                    // centered in the slot.
                    offsetX = startLeft - span.bounds.left;
                    offsetY = startTop - span.bounds.top;
                    span.bounds.offset(offsetX, offsetY);
                    span.startC = (offsetX + span.startC);
                    span.startD = (offsetY + span.startD);
                    startLeft = span.bounds.right;
                }
            }

            // count lets only one single-slot removal happen before the whole tail is cut.
            if (overflow) {
                if (count <= 0) {
                    slots.remove(index);
                    ++count;
                    continue;
                }
                while (slots.size() > index) {
                    slots.remove(index);
                }
                return false;
            }
            return true;
        } while (true);
    }

    /**
     * Linear search for the first slot the new one sorts before. It returns the list size when
     * there is none, so the slot is appended, and equal keys go after the existing ones. start
     * lets callers keep index 0 fixed.
     */
    private int findInsertIndex(TextSpan slot, int start) {
        int size = slots.size();
        int i;
        for (i = start; i < size; ++i) {
            TextSpan existing = slots.get(i);
            if (CommandEncoder.compareSortKeys(slot.owner.buffer, existing.owner.buffer, slot.owner.text, existing.owner.text) < 0) {
                break;
            }
        }
        return i;
    }

    /**
     * Draws the vertical dividers of one grid row as a shadow line with a colored line one pixel
     * to its left. With one column there is a single line at 1.5 slot widths; otherwise lines
     * stand at 1, 2, ... columns slot widths. Each line is inset an eighth of the row height at
     * both ends; a 48 pixel row gives lines from top + 6 to top + 42.
     */
    private void drawDividers(int columns, int row) {
        int top = suggestionArea.top + (slotSize.bottom * row);
        int x;
        switch (columns) {
            case 1:
                x = suggestionArea.left + slotSize.right * 3 / 2;
                break;
            default:
                x = suggestionArea.left + slotSize.right;
                break;
        }
        int dashLen = slotSize.bottom;
        int inset = dashLen / 8;
        dividerPaint.setColor(KeyboardSettings.suggestionsDelimiterShadow);
        bufferCanvas.drawLine(x, top + inset, x, top + dashLen - inset, dividerPaint);
        dividerPaint.setColor(KeyboardSettings.suggestionsDelimiterColor);
        bufferCanvas.drawLine(x - 1, top + inset, x - 1, top + dashLen - inset, dividerPaint);
        int col = 1;
        while (col < columns) {
            x += slotSize.right;
            dividerPaint.setColor(KeyboardSettings.suggestionsDelimiterShadow);
            bufferCanvas.drawLine(x, top + inset, x, top + dashLen - inset, dividerPaint);
            dividerPaint.setColor(KeyboardSettings.suggestionsDelimiterColor);
            bufferCanvas.drawLine(x - 1, top + inset, x - 1, top + dashLen - inset, dividerPaint);
            ++col;
        }
    }

    /**
     * Copies the slot to a local before clearTouched nulls the field. isPartial is true when the
     * slot shows less than the whole token text.
     */
    private void commitTouchedSlot(boolean fromCommit) {
        if (touchedSlot != null) {
            TextSpan span = touchedSlot;
            clearTouched();
            InputListener listener = inputListenerRef.get();
            listener.onSuggestionPicked(span.owner, span.startB, span.startB != span.owner.text.length(), fromCommit);
        }
    }

    /**
     * Bumping messageToken cancels any running fling or momentum messages. A touch on the more
     * button commits that key's character at once and ends the tap; otherwise the touch is
     * hit-tested in bitmap coordinates and a long-press timer starts.
     */
    private void onTouchDown(int x, int y) {
        lastTouchTime = lastMoveTime = SystemClock.uptimeMillis();
        ++messageToken;
        downX = lastX = x;
        downY = y;
        isTouchActive = true;
        // Each single-bit setting value maps to its own fixed character code; any other value
        // leaves code 0 and nothing is sent.
        if (x >= moreButtonArea.left && KeyboardSettings.suggestionsRowKey != 0) {
            int code = 0;
            switch (KeyboardSettings.suggestionsRowKey) {
                case 1:
                    code = 65295;
                    break;
                case 2:
                    code = 65512;
                    break;
                case 4:
                    code = 65316;
                    break;
                case 8:
                    code = 65519;
                    break;
                case 16:
                    code = 65313;
                    break;
                case 32:
                    code = 65327;
                    break;
                case 64:
                    code = 65286;
                    break;
                case 128:
                    code = 65288;
                    break;
            }
            if (code != 0) {
                isTouchActive = false;
                InputListener listener = inputListenerRef.get();
                listener.onCharCommitted((char) code);
                listener.onKeyPressed();
            }
        } else {
            // scrollX converts view x into bitmap x, because slot bounds are in bitmap
            // coordinates.
            touchedSlot = findSlotAt((int) scrollX + x, y);
            if (touchedSlot != null) {
                // On a strip that does not scroll, onStripShow is reported at touch-down; on a
                // scrolling strip onTouchUp reports it instead.
                if (KeyboardMetrics.pageWidth == KeyboardMetrics.screenWidth) {
                    inputListenerRef.get().onStripShow();
                }
                Message msg = Message.obtain();
                msg.what = MSG_TOUCH_MOVE;
                msg.arg1 = messageToken;
                // The timer uses longTapDelay when the page fits the screen and a fixed 450 ms
                // otherwise.
                handler.sendMessageDelayed(msg, KeyboardMetrics.pageWidth == KeyboardMetrics.screenWidth ? KeyboardSettings.longTapDelay : 450L);
            }
        }
    }

    private void onTouchMove(int x, int y) {
        if (lastX != x) {
            long now = SystemClock.uptimeMillis();
            // The interval is at least 1 ms so the division never divides by zero.
            int interval = Math.max((int) (now - lastMoveTime), 1);
            lastMoveTime = now;
            // Velocity in pixels per 15 ms frame, positive when the finger moves left. Example: 30
            // pixels left in 10 ms gives 30 * 15 / 10 = 45. The integer arithmetic runs before the
            // value is stored as a float.
            scrollVelocity = (lastX - x) * 15 / interval;
            lastX = x;

            if (isTouchActive) {
                // Moving farther than KeyboardMetrics.verticalGap horizontally from the down point
                // cancels the tap.
                if (Math.abs(x - downX) > KeyboardMetrics.verticalGap) {
                    isTouchActive = false;
                    clearTouched();
                    // A scrolling strip starts a fling. The distance already dragged is spread
                    // over 4 frames: downX 200 and x 170 give a step of 7.5. A strip that does not
                    // scroll sends the fixed character instead when the swipe went left.
                    if (KeyboardMetrics.pageWidth > KeyboardMetrics.screenWidth) {
                        isFlinging = true;
                        flingTargetX = x;
                        float delta = downX - x;
                        flingFramesLeft = 4;
                        scrollStepBase = delta / flingFramesLeft;
                        Message msg = Message.obtain();
                        msg.what = MSG_CONTINUE_FLING;
                        msg.arg1 = messageToken;
                        handler.sendMessageDelayed(msg, 15L);
                    } else if (x < downX) {
                        sendOpenParen();
                    }
                }
            } else if (isFlinging) {
                lastX = x;
            }
        }
    }

    /**
     * Bumping messageToken cancels the long-press timer and any queued fling frame.
     */
    private void onTouchUp(int x, int y) {
        ++messageToken;
        long now = SystemClock.uptimeMillis();
        if (isTouchActive) {
            isTouchActive = false;
            if (KeyboardMetrics.pageWidth > KeyboardMetrics.screenWidth) {
                inputListenerRef.get().onStripShow();
            }
            // The press counts as long when it lasted at least longTapDelay since touch-down.
            boolean longPress = now - lastTouchTime >= KeyboardSettings.longTapDelay;
            commitTouchedSlot(longPress);
        } else if (isFlinging) {
            continueFling();
            if (now - lastMoveTime <= KeyboardSettings.flingIntervalLimit && Math.abs(scrollVelocity) >= KeyboardSettings.flingMinVelocityMm * KeyboardMetrics.pxPerMm) {
                Message msg = Message.obtain();
                msg.what = MSG_CONTINUE_SCROLL;
                msg.arg1 = ++messageToken;
                handler.sendMessageDelayed(msg, 15L);
            }
        }
        // A zero time tells onTouchTimeout that no touch is pending.
        lastTouchTime = 0L;
    }

    // 计算下一个建议可用的最大宽度
    private int getMaxNextSuggestionWidth() {
        // Space is limited only when the last slot is on the final row that fits. Example: area
        // bottom 100, last bottom 60 and row 48 give 108 > 100, so the next slot gets what remains
        // to the right on that row. Otherwise it can wrap, and the width is unlimited.
        if (!slots.isEmpty()) {
            TextSpan last = slots.get(slots.size() - 1);
            if (last.bounds.bottom + slotSize.bottom > suggestionArea.bottom) {
                return suggestionArea.right - last.bounds.right;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Sets the label text size and measures the reserves layoutSlot subtracts. The ellipsis width
     * is rounded to whole pixels.
     */
    private void updateTextSizes() {
        suggestionPaint.setTextAlign(Paint.Align.CENTER);
        suggestionPaint.setTextSize(KeyboardMetrics.labelTextSize);
        ellipsisWidths[0] = (int) (suggestionPaint.measureText("…", 0, 1) + 0.5);
        CharSequence suffix;
        // Paired markers are measured together because buildSlotText places one on each side.
        switch (KeyboardSettings.userTokenCandidateMark) {
            case 1:
                suffix = "*";
                break;
            case 2:
                suffix = "⁺";
                break;
            case 3:
                suffix = "()";
                break;
            case 4:
                suffix = "“”";
                break;
            case 5:
                suffix = "«»";
                break;
            default:
                suffix = "";
                break;
        }
        ellipsisWidths[1] = suggestionPaint.measureText(suffix, 0, suffix.length());
    }

    /**
     * Picks the more-button label and its vertical scale from the key setting, then positions it
     * at the bitmap's right end and maps that area into view coordinates.
     */
    private void updateMoreButton() {
        float scale;
        switch (KeyboardSettings.suggestionsRowKey) {
            case 1:
                moreButtonLabel = "G";
                scale = 1.65f;
                break;
            case 2:
                moreButtonLabel = "o";
                scale = 1.5f;
                break;
            case 4:
                moreButtonLabel = "t";
                scale = 1.45f;
                break;
            case 8:
                moreButtonLabel = "w";
                scale = 1.6f;
                break;
            case 16:
                moreButtonLabel = "[";
                scale = 1.57f;
                break;
            case 32:
                moreButtonLabel = "Æ";
                scale = 1.62f;
                break;
            case 64:
                moreButtonLabel = "Ç";
                scale = 1.6f;
                break;
            case 128:
                moreButtonLabel = "Ò";
                scale = 1.6f;
                break;
            default:
                // With no key configured both edges move to ten screen widths, so the x test in
                // onTouchDown and the clip test in onDraw never match.
                moreButtonArea.left = moreButtonArea.right = KeyboardMetrics.screenWidth * 10;
                return;
        }
        int bg = SkinPainter.luma(KeyboardSettings.suggestionsBackgroundColor);
        int pop = SkinPainter.luma(KeyboardSettings.suggestionsTextColor);
        // The label is 160 luma steps away from the background, brighter when the text color is
        // light; clampColor keeps the result in range.
        int delta = pop > 128 ? 160 : -160;
        moreButtonPaint.setTextSize(KeyboardMetrics.popupBase);
        moreButtonPaint.setColor(SkinPainter.clampColor(delta + bg));
        // Half of descent plus ascent is the offset from the baseline to the glyphs' vertical
        // center, normally negative. Example: ascent -30, descent 8 give -11; at scale 1.5 the int
        // cast gives -16, and a 48 pixel strip gets baseline 24 + 16 = 40.
        float metrics = (moreButtonPaint.descent() + moreButtonPaint.ascent()) / 2.0F;
        int offset = (int) (metrics * scale);
        moreButtonX = bitmapWidth - KeyboardMetrics.popupHeight / 2;
        moreButtonY = KeyboardMetrics.modeOffset / 2 - offset;
        moreButtonRect.left = bitmapWidth - KeyboardMetrics.popupHeight;
        moreButtonRect.right = bitmapWidth;
        moreButtonRect.bottom = KeyboardMetrics.modeOffset;
        // The view-space area spans from the strip's right edge to the screen edge and from the
        // top of the strip to the bottom of the slot area.
        moreButtonArea.left = stripRect.right;
        moreButtonArea.right = KeyboardMetrics.screenWidth;
        moreButtonArea.top = KeyboardMetrics.shiftOffset - KeyboardMetrics.modeOffset;
        moreButtonArea.bottom = suggestionArea.bottom + sBaselineOffset;
    }

    /**
     * Clears the label area to the background before drawing so old glyphs do not show through.
     */
    private void drawMoreButton() {
        if (KeyboardSettings.suggestionsRowKey != 0) {
            backgroundPaint.setColor(KeyboardSettings.suggestionsBackgroundColor);
            bufferCanvas.drawRect(moreButtonRect, backgroundPaint);
            bufferCanvas.drawText(moreButtonLabel, moreButtonX, moreButtonY, moreButtonPaint);
        }
    }

    /**
     * Runs from onDraw when needsLayout is set. If none of the six cached metrics changed, only
     * the more button is refreshed. Otherwise the bitmap, slot sizes and capacity are rebuilt and,
     * unless suspended, the slots are laid out again and redrawn.
     */
    private void updateLayout() {
        needsLayout = false;
        if (KeyboardMetrics.useWideLayout == cachedIsLandscape && KeyboardMetrics.shiftOffset == cachedDisplayHeight && KeyboardMetrics.modeOffset == cachedViewHeight && KeyboardMetrics.pageWidth == cachedViewWidth && KeyboardMetrics.layoutMode == cachedMode && KeyboardMetrics.popupHeight == cachedHandleWidth) {
            updateMoreButton();
            drawMoreButton();
        } else {
            cachedIsLandscape = KeyboardMetrics.useWideLayout;
            cachedDisplayHeight = KeyboardMetrics.shiftOffset;
            cachedViewHeight = KeyboardMetrics.modeOffset;
            cachedViewWidth = KeyboardMetrics.pageWidth;
            cachedMode = KeyboardMetrics.layoutMode;
            cachedHandleWidth = KeyboardMetrics.popupHeight;
            this.ensureBuffer();
            this.updateMoreButton();
            this.drawMoreButton();
            // In portrait the padding is 3/5 of fontLineHeight; otherwise it is the full line
            // height.
            this.gapPx = KeyboardMetrics.portrait ? KeyboardMetrics.fontLineHeight * 3 / 5 : KeyboardMetrics.fontLineHeight;
            // Usable height excludes keyPaddingX at the top and bottom.
            int height = this.suggestionArea.height() - (KeyboardMetrics.keyPaddingX * 2);
            if (KeyboardMetrics.useWideLayout) {
                // The wide layout uses thirds of the screen when the page is wider than the
                // screen, and thirds of the slot area otherwise.
                wideSlotSize.right = (KeyboardMetrics.pageWidth > KeyboardMetrics.screenWidth ? KeyboardMetrics.screenWidth / 3 : this.suggestionArea.right / 3);
                this.slotSize.right = this.wideSlotSize.right;
                this.centerX = this.wideSlotSize.right;
                this.slotTextPad = this.wideSlotSize.right * 2 / 25;
            } else {
                // Base narrow slot width is 19/8 of the label text size plus both paddings.
                // Example: text size 32 and gap 10 give 76 + 20 = 96.
                this.slotSize.right = (KeyboardMetrics.labelTextSize * 19 >>> 3) + this.gapPx + this.gapPx;
                float screenWidth = (float) KeyboardMetrics.screenWidth * 0.38F;
                if (KeyboardMetrics.layoutMode != 1 && KeyboardMetrics.portrait) {
                    screenWidth = (float) KeyboardMetrics.screenWidth * 0.4375F;
                }

                // The width ratio is clamped to 1..1.3025. Example: screen 1000, portrait in a
                // mode other than 1 gives 437.5; ratio 1.2 makes 525, and a minimum scale of 0.8
                // gives 420.
                float scaleFactor = Math.max(1.0F, Math.min(1.3025F, KeyboardSettings.stripWidthRatio));
                scaleFactor *= screenWidth;
                this.wideSlotSize.right = (int) (scaleFactor * (KeyboardMetrics.portrait ? KeyboardSettings.nonFixedMinScalePortrait : KeyboardSettings.nonFixedMinScaleLandscape));
                this.centerX = this.suggestionArea.right / 2;
                this.slotTextPad = this.gapPx / 2;
            }

            this.slotSize.bottom = KeyboardMetrics.rowHeight;
            this.wideSlotSize.bottom = KeyboardMetrics.rowHeight;
            // The narrow capacity estimates how many base slots cover the area, plus 2, and never
            // goes below minPopupSize. Example: 80 by 1000 over 96 by 48 gives 17 + 2 = 19.
            int areaHeight = height * this.suggestionArea.width();
            int slotArea = this.slotSize.width() * this.slotSize.height();
            if (KeyboardMetrics.useWideLayout) {
                this.maxSuggestions = KeyboardMetrics.maxPopupSize;
            } else {
                this.maxSuggestions = Math.max(KeyboardMetrics.minPopupSize, areaHeight / slotArea + 2);
            }

            // A pending reset reports onStripHide and skips relayout, so the old slots are not
            // redrawn.
            if (!sLocked) {
                if (this.isPendingReset) {
                    this.isPendingReset = false;
                    this.inputListenerRef.get().onStripHide();
                } else {
                    this.relayoutSlots();
                    this.updateScrollRange();
                    this.invalidateTopRow();
                }
            }
        }
    }

    /**
     * Re-adds the current tokens so new metrics apply. A lone token goes through startSuggestions
     * and takes the full strip width; several go through addSuggestion in their existing order
     * (isBuilding set) until one reports FinishAddingSuggestions.
     */
    private void relayoutSlots() {
        Iterator<TextSpan> iterator = this.slots.iterator();
        TextSpan slot;
        while (iterator.hasNext()) {
            slot = iterator.next();
            this.wordsBuffer.add(slot.owner);
        }
        this.slotPool.clear();
        this.slots.clear();
        this.isBuilding = true;
        if (this.wordsBuffer.size() == 1) {
            this.startSuggestions(this.wordsBuffer.get(0));
        } else {
            Iterator<TextToken> words = this.wordsBuffer.iterator();
            while (words.hasNext() && this.addSuggestion(words.next()) != SuggestionResult.FinishAddingSuggestions) {
            }
        }

        this.wordsBuffer.clear();
        this.isBuilding = false;
    }

    /**
     * Draws the divider grid that matches the fixed wide-layout cells in addSuggestion. Mode 1
     * uses one row of max(n - 1, 2) lines. Mode 2 has three cells on top and two halves below.
     * Mode 3 has three cells in the middle row and halves above and below. Dividers between the
     * three cells are skipped when only one slot exists.
     */
    private void layoutGrid() {
        if (KeyboardMetrics.useWideLayout) {
            boolean singleSlot = this.slots.size() == 1;
            switch (KeyboardMetrics.layoutMode) {
                case 1:
                    if (!singleSlot) {
                        this.drawDividers(Math.max(this.slots.size() - 1, 2), 0);
                    }
                    break;
                case 2:
                    if (!singleSlot) {
                        this.drawDividers(2, 0);
                    }

                    this.drawDividers(1, 1);
                    break;
                case 3:
                    this.drawDividers(1, 0);
                    if (!singleSlot) {
                        this.drawDividers(2, 1);
                    }

                    this.drawDividers(1, 2);
            }
        }

    }

    private void invalidateStrip() {
        this.invalidate(this.stripRect);
    }

    /**
     * Scrolls by how far the finger moved since the last frame, positive when it moved left. The
     * precomputed step is added on up to four frames where the finger moved more than half a
     * pixel. Example: a 5 pixel move with step 7.5 scrolls 12.5. It reposts itself every 15 ms
     * with a new token until a later token supersedes it.
     */
    private void continueFling() {
        float delta = (float) (this.flingTargetX - this.lastX);
        if (Math.abs(delta) > 0.5F) {
            if (this.flingFramesLeft > 0) {
                delta += this.scrollStepBase;
                --this.flingFramesLeft;
            }

            this.flingTargetX = this.lastX;
        }

        Message msg = Message.obtain();
        msg.what = MSG_CONTINUE_FLING;
        msg.arg1 = ++this.messageToken;
        this.handler.sendMessageDelayed(msg, 15L);
        this.scrollBy(delta);
    }

    /**
     * Ends a held touch as a release at the down point; onTouchUp then decides from the elapsed
     * time whether it was a long press.
     */
    private void onTouchTimeout() {
        if (this.lastTouchTime != 0L) {
            this.onTouchUp(this.downX, this.downY);
        }
    }

    /**
     * Commits the fixed character code 65288, the same code onTouchDown sends for setting value
     * 128.
     */
    private void sendOpenParen() {
        inputListenerRef.get().onCharCommitted((char) 65288);
    }

    /**
     * Erases to fully transparent, unlike clearStrip, which fills with the background color.
     */
    private void clearBuffer() {
        buffer.eraseColor(0);
    }

    /**
     * Momentum scrolling. At speeds of 1 or more the strip moves by the velocity every 15 ms.
     * Between 0.5 and 1 it moves 1 pixel per step and the delay grows as 15 / speed: 0.8 with a
     * decay of 0.9 becomes 0.72 and waits about 20 ms. At 0.5 or below it stops and bumps the
     * token.
     */
    private void continueScroll() {
        int delay;
        float velocity = Math.abs(scrollVelocity);
        if (velocity >= 1.0f) {
            scrollBy(scrollVelocity);
            scrollVelocity *= KeyboardSettings.velocityDecay;
            // The delay is stretched once decay has taken the speed below 1.
            delay = Math.abs(scrollVelocity) >= 1.0f ? 15 : (int) (15.0f / Math.abs(scrollVelocity));
        } else if (velocity > 0.5f) {
            scrollBy(Math.signum(scrollVelocity));
            scrollVelocity *= KeyboardSettings.velocityDecay;
            delay = (int) (15.0f / Math.abs(scrollVelocity));
        } else {
            ++messageToken;
            return;
        }

        // The message reuses the current token, so it stays valid until the next touch bumps it.
        Message msg = Message.obtain();
        msg.what = MSG_CONTINUE_SCROLL;
        msg.arg1 = messageToken;
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Shows a single token across the whole strip. Any previous slots are dropped and layoutSlot
     * is given no width limit. Wide mode 0 shows nothing, and mode 3 puts the slot in the middle
     * row.
     */
    public SuggestionResult startSuggestions(TextToken token) {
        slotPool.clear();
        slots.clear();
        currentRowHint = 1;
        TextSpan slot = slotPool.acquire();
        if (KeyboardMetrics.useWideLayout) {
            switch (KeyboardMetrics.layoutMode) {
                case 0:
                    return SuggestionResult.FinishAddingSuggestions;
                case 3:
                    slot.bounds.top = suggestionArea.top + slotSize.bottom;
                    break;
                default:
                    slot.bounds.top = suggestionArea.top;
                    break;
            }
        } else {
            slot.bounds.top = suggestionArea.top + KeyboardMetrics.keyPaddingX;
        }

        // With one token, the shared prefix is the whole token.
        lastWordLength = token.text.length();
        slot.bounds.left = stripRect.left;
        slot.bounds.right = stripRect.right;
        slot.bounds.bottom = slot.bounds.top + slotSize.bottom;
        slot.owner = token;
        int width = layoutSlot(slot, Integer.MAX_VALUE);
        if (width < 0) {
            slotPool.release(slot);
            return SuggestionResult.SuggestionSkipped;
        } else {
            buildSlotText(slot, width);
            slots.add(slot);
            // A single full-width slot never scrolls.
            maxScroll = 0.0f;
            return SuggestionResult.SuggestionAdded;
        }
    }

    /**
     * Invalidates the strip band in view coordinates, from shiftOffset - modeOffset down to
     * shiftOffset across the screen width.
     */
    public void invalidateTopRow() {
        clipRect.left = 0;
        clipRect.top = KeyboardMetrics.shiftOffset - KeyboardMetrics.modeOffset;
        clipRect.right = KeyboardMetrics.screenWidth;
        clipRect.bottom = KeyboardMetrics.shiftOffset;
        this.invalidate(clipRect);
    }

    /**
     * Computes the strip in view coordinates and the slot area in bitmap coordinates. The slot
     * area reaches pageWidth when the page is wider than the screen, which is what makes scrolling
     * possible.
     */
    public void updateStripBounds(int width, int height) {
        stripRect.right = width - KeyboardMetrics.popupHeight;
        stripRect.top = KeyboardMetrics.shiftOffset - KeyboardMetrics.modeOffset;
        stripRect.bottom = KeyboardMetrics.shiftOffset;
        suggestionArea.right = KeyboardMetrics.pageWidth == KeyboardMetrics.screenWidth ? stripRect.right : KeyboardMetrics.pageWidth;
        suggestionArea.bottom = KeyboardMetrics.modeOffset;
    }

    /**
     * Starts a new batch: fills the slot area with the background, resets scroll, the touched slot
     * and all slots, and sets the emphasis counters, line limits and row hint used by the
     * following addSuggestion calls.
     */
    public void beginSuggestions(int maxNarrowLines, int maxWideLines, int suggestionCount, int pendingCount, boolean reserved, int expectedCount, boolean shouldDraw) {
        backgroundPaint.setColor(KeyboardSettings.suggestionsBackgroundColor);
        bufferCanvas.drawRect(suggestionArea, backgroundPaint);
        scrollX = 0.0F;
        maxScroll = 0.0F;
        touchedSlot = null;
        slots.clear();
        slotPool.clear();
        typedSlotsLeft = suggestionCount;
        pendingTypedSlots = pendingCount;
        maxLinesNarrow = maxNarrowLines;
        maxLinesWide = maxWideLines;
        lastWordLength = 0;
        currentRowHint = expectedCount;
        if (shouldDraw) {
            this.invalidateStrip();
        }

    }

    /**
     * Drops the slots and applies the current typeface and text sizes, deferring the rest to
     * updateLayout on the next draw. Setting messageToken to 0 makes queued messages carrying
     * older non-zero tokens no longer match.
     */
    public void resetStrip(boolean pendingReset) {
        slots.clear();
        suggestionPaint.setTypeface(KeyboardSettings.suggestionTypeface);
        updateTextSizes();
        needsLayout = true;
        messageToken = 0;
        scrollX = 0.0F;
        maxScroll = 0.0F;
        isPendingReset = pendingReset;
        invalidate();
    }

    /**
     * Places one token. The wide layout puts slot n into a fixed cell chosen by layoutMode. The
     * narrow layout sizes the slot, fits it to the remaining row space, chooses its position in
     * the list by the ordering setting and reflows from there. Empty tokens are skipped.
     */
    public SuggestionResult addSuggestion(TextToken token) {
        if (token.text.length() == 0) {
            return SuggestionResult.SuggestionSkipped;
        } else {
            int slotCount = slots.size();
            // The wide layout stops at the capacity computed in updateLayout.
            if (KeyboardMetrics.useWideLayout && slotCount == maxSuggestions) {
                return SuggestionResult.FinishAddingSuggestions;
            } else {
                int prefixLen = token.text.length();
                TextSpan slot = slotPool.acquire();
                // The starting width is the wide slot width when the row hint is 3 or more, else
                // centerX.
                slot.bounds.right = currentRowHint >= 3 ? wideSlotSize.right : centerX;
                slot.bounds.bottom = wideSlotSize.bottom;
                slot.owner = token;
                // Emphasis 1 goes to the first typedSlotsLeft slots and emphasis 2 to the next
                // pendingTypedSlots.
                if (typedSlotsLeft > 0) {
                    slot.startE = 1;
                    --typedSlotsLeft;
                } else if (pendingTypedSlots > 0) {
                    slot.startE = 2;
                    --pendingTypedSlots;
                }

                if (slots.isEmpty()) {
                    lastWordLength = prefixLen;
                } else {
                    lastWordLength = commonPrefixLength(slot.owner.text, slots.get(0).owner.text, lastWordLength);
                }
                // Before the slot area has a size the slot is stored unplaced; updateLayout's
                // relayoutSlots places it later.
                if (suggestionArea.isEmpty()) {
                    slots.add(slot);
                    return SuggestionResult.SuggestionAdded;
                } else {
                    int width;
                    // Cells by slot count: in modes 1 and 2 slot 0 is the middle cell of the top
                    // row, 1 the right and 2 the left. The small pixel offsets keep text clear of
                    // the divider lines. Example: mode 1 with 300 pixel cells gives slot 0 a left
                    // edge 301 past the area's left and a width of 297.
                    if (KeyboardMetrics.useWideLayout) {
                        switch (KeyboardMetrics.layoutMode) {
                            case 0:
                                return SuggestionResult.FinishAddingSuggestions;
                            case 1:
                                switch (slotCount) {
                                    case 0:
                                        slot.bounds.left = suggestionArea.left + 3 + slotSize.right - 2;
                                        slot.bounds.right = slot.bounds.left + slotSize.right - 3;
                                        slot.bounds.top = suggestionArea.top;
                                        break;
                                    case 1:
                                        slot.bounds.left = suggestionArea.left + 3 + slotSize.right * 2 - 2;
                                        slot.bounds.right = slot.bounds.left + slotSize.right;
                                        slot.bounds.top = suggestionArea.top;
                                        break;
                                    case 2:
                                        slot.bounds.left = suggestionArea.left;
                                        slot.bounds.right = slot.bounds.left + slotSize.right - 1;
                                        slot.bounds.top = suggestionArea.top;
                                        break;
                                    default:
                                        // More than three cells exist only when the page is wider
                                        // than the screen, up to slot index 6.
                                        if (KeyboardMetrics.pageWidth == KeyboardMetrics.screenWidth || slotCount > 6) {
                                            return SuggestionResult.FinishAddingSuggestions;
                                        }

                                        slot.bounds.left = suggestionArea.left + 2 + slotCount * slotSize.right - 1;
                                        slot.bounds.right = slot.bounds.left + slotSize.right - 2;
                                        slot.bounds.top = suggestionArea.top;
                                }

                                break;
                            case 2:
                                switch (slotCount) {
                                    case 0:
                                        slot.bounds.left = suggestionArea.left + 3 + slotSize.right - 2;
                                        slot.bounds.right = slot.bounds.left + slotSize.right - 3;
                                        slot.bounds.top = suggestionArea.top;
                                        break;
                                    case 1:
                                        slot.bounds.left = suggestionArea.left + 3 + slotSize.right * 2 - 2;
                                        slot.bounds.right = slot.bounds.left + slotSize.right;
                                        slot.bounds.top = suggestionArea.top;
                                        break;
                                    case 2:
                                        slot.bounds.left = suggestionArea.left;
                                        slot.bounds.right = slot.bounds.left + slotSize.right - 2;
                                        slot.bounds.top = suggestionArea.top;
                                        break;
                                    case 3:
                                        slot.bounds.left = suggestionArea.left + slotSize.right / 6;
                                        slot.bounds.right = suggestionArea.left + slotSize.right * 3 / 2 - 2;
                                        slot.bounds.top = suggestionArea.top + slotSize.bottom;
                                        break;
                                    case 4:
                                        slot.bounds.left = suggestionArea.left + slotSize.right * 3 / 2 + 1;
                                        slot.bounds.right = suggestionArea.right - slotSize.right / 6;
                                        slot.bounds.top = slotSize.bottom;
                                        break;
                                    default:
                                        return SuggestionResult.FinishAddingSuggestions;
                                }
                                break;
                            case 3:
                                switch (slotCount) {
                                    case 0:
                                        slot.bounds.left = suggestionArea.left + 3 + slotSize.right - 2;
                                        slot.bounds.right = slot.bounds.left + slotSize.right - 3;
                                        slot.bounds.top = suggestionArea.top + slotSize.bottom;
                                        break;
                                    case 1:
                                        slot.bounds.left = suggestionArea.left + 3 + slotSize.right * 2 - 2;
                                        slot.bounds.right = slot.bounds.left + slotSize.right;
                                        slot.bounds.top = suggestionArea.top + slotSize.bottom;
                                        break;
                                    case 2:
                                        slot.bounds.left = suggestionArea.left + suggestionArea.left;
                                        slot.bounds.right = slot.bounds.left + slotSize.right - 2;
                                        slot.bounds.top = suggestionArea.top + slotSize.bottom;
                                        break;
                                    case 3:
                                        slot.bounds.left = suggestionArea.left + slotSize.right / 6;
                                        slot.bounds.right = suggestionArea.left + slotSize.right * 3 / 2 - 2;
                                        slot.bounds.top = suggestionArea.top + slotSize.bottom * 2;
                                        break;
                                    case 4:
                                        slot.bounds.left = suggestionArea.left + slotSize.right * 3 / 2 + 1;
                                        slot.bounds.right = suggestionArea.right - slotSize.right / 6;
                                        slot.bounds.top = suggestionArea.top + slotSize.bottom * 2;
                                        break;
                                    case 5:
                                        slot.bounds.left = suggestionArea.left + slotSize.right / 6;
                                        slot.bounds.right = suggestionArea.left + slotSize.right * 3 / 2 - 2;
                                        slot.bounds.top = suggestionArea.top;
                                        break;
                                    case 6:
                                        slot.bounds.left = suggestionArea.left + slotSize.right * 3 / 2 + 1;
                                        slot.bounds.right = suggestionArea.right - slotSize.right / 6;
                                        slot.bounds.top = suggestionArea.top;
                                        break;
                                    default:
                                        return SuggestionResult.FinishAddingSuggestions;
                                }
                        }

                        // Wide slots skip list ordering and reflow; a duplicate here is reported
                        // as skipped.
                        slot.bounds.bottom = slot.bounds.top + slotSize.bottom;
                        width = layoutSlot(slot, KeyboardSettings.slotWidthLimit);
                        if (width < 0) {
                            slotPool.release(slot);
                            return SuggestionResult.SuggestionSkipped;
                        } else {
                            buildSlotText(slot, width);
                            slots.add(slot);
                            return SuggestionResult.SuggestionAdded;
                        }
                    } else {    // portrait mode
                        width = layoutSlot(slot, KeyboardSettings.slotWidthLimit);
                        if (width < 0) {
                            slotPool.release(slot);
                            return SuggestionResult.DuplicateOmission;
                        } else {
                            buildSlotText(slot, width);
                            // A slot wider than the space left on the last row is shrunk if the
                            // ratio is at least max(0.9, minimum scale); otherwise it is skipped.
                            // Example: 180 available for 200 gives 0.9 and is kept; 170 gives 0.85
                            // and is skipped.
                            int maxAvail = getMaxNextSuggestionWidth();
                            int slotWidth = slot.bounds.width();
                            float minTextSize;
                            if (slotWidth > maxAvail) {
                                minTextSize = (float) maxAvail / slotWidth;
                                if (minTextSize >= Math.max(0.9F, KeyboardMetrics.portrait ? KeyboardSettings.nonFixedMinScalePortrait : KeyboardSettings.nonFixedMinScaleLandscape)) {
                                    slot.scale = minTextSize;
                                    slot.bounds.right = (int) (slotWidth * minTextSize) + slot.bounds.left;
                                    slot.startC = slot.bounds.centerX();
                                } else {
                                    return SuggestionResult.SuggestionSkipped;
                                }
                            }

                            int insertIdx;
                            // rowCount 0 sorts every slot. rowCount 2 sorts every slot when
                            // combined ordering counts as alphabetical, and otherwise keeps the
                            // first slot first and sorts the rest. Other values, and rebuilding,
                            // append.
                            if (isBuilding) {
                                insertIdx = slotCount;
                            } else {
                                switch (KeyboardMetrics.rowCount) {
                                    case 0:
                                        insertIdx = findInsertIndex(slot, 0);
                                        if (insertIdx < 0) {
                                            return SuggestionResult.SuggestionSkipped;
                                        }
                                        break;
                                    case 2:
                                        if (combinedOrderingAsAlpha) {
                                            insertIdx = findInsertIndex(slot, 0);
                                            if (insertIdx < 0) {
                                                return SuggestionResult.SuggestionSkipped;
                                            }
                                        } else if (slotCount == 0) {
                                            insertIdx = 0;
                                        } else {
                                            insertIdx = findInsertIndex(slot, 1);
                                            if (insertIdx < 0) {
                                                return SuggestionResult.SuggestionSkipped;
                                            }
                                        }
                                        break;
                                    default:
                                        insertIdx = slotCount;
                                }
                            }

                            // Reflows from the insertion point because every slot after it may
                            // move or wrap.
                            slots.add(insertIdx, slot);
                            if (layoutFrom(insertIdx)) {
                                return SuggestionResult.SuggestionAdded;
                            } else {
                                slotPool.release(slot);
                                return SuggestionResult.SuggestionSkipped;
                            }
                        }
                    }
                }
            }
        }
    }

    public void clearTouched() {
        touchedSlot = null;
    }

    /**
     * Repaints every slot and the grid dividers into the bitmap, then sets the scroll limit to how
     * far the rightmost slot extends past the strip. Example: a rightmost edge of 1500 and a strip
     * right of 900 give 600. Nothing is drawn when the area is under 8 pixels tall, or under 32
     * wide in layout mode 0.
     */
    public void updateScrollRange() {
        if (bufferCanvas != null && (KeyboardMetrics.layoutMode != 0 || suggestionArea.width() >= 32) && suggestionArea.height() >= 8) {
            int rightMost = 0;
            for (TextSpan span : slots) {
                drawSlot(span, false);
                rightMost = span.bounds.right > rightMost ? span.bounds.right : rightMost;
            }
            layoutGrid();
            maxScroll = Math.max(rightMost - stripRect.right, 0);
            invalidateStrip();
        }
    }

    public void clearSlots() {
        slots.clear();
    }

    /**
     * In the narrow layout with rowCount set, the first slot of type 2 moves to the end of its row
     * and the slots after it on that row slide left into its place; only that first slot is
     * handled. Example: T at 50..90, B at 90..150 and C at 150..200 become B at 50..110, C at
     * 110..160 and T at 160..200. The strip is redrawn afterwards in every case.
     */
    public void alignRow() {
        if (!KeyboardMetrics.useWideLayout && KeyboardMetrics.rowCount != 0) {
            for (int i = 0, n = slots.size(); i < n; ++i) {
                TextSpan span = slots.get(i);
                if (span.owner.type == 2) {
                    if (i != 0) {
                        int rowTop = span.bounds.top;
                        int rowEnd = i + 1;
                        // Same row means the same top edge; flowed rows are contiguous in the
                        // list.
                        while (rowEnd < n && slots.get(rowEnd).bounds.top == rowTop) {
                            ++rowEnd;
                        }

                        // Move the following slots of the same row left and put this one after them
                        if (rowEnd > i + 1) {
                            int left = span.bounds.left;

                            for (int j = i + 1; j < rowEnd; ++j) {
                                TextSpan next = slots.get(j);
                                int shift = left - next.bounds.left;
                                next.bounds.offset(shift, 0);
                                next.startC = shift + next.startC;
                                left = next.bounds.right;
                            }

                            // Only x changes, so the baseline in startD stays valid.
                            int shift = left - span.bounds.left;
                            span.bounds.offset(shift, 0);
                            span.startC += shift;
                        }
                    }
                    break;
                }
            }
        }

        updateScrollRange();
    }

    /**
     * Fills the whole bitmap, the more-button area included, with the background color.
     */
    public void clearStrip() {
        slots.clear();
        bufferCanvas.drawColor(KeyboardSettings.suggestionsBackgroundColor);
    }

    /**
     * A new layout pass is requested only when the view is narrower than the page.
     */
    public void resetLayout() {
        slots.clear();
        if (getWidth() < KeyboardMetrics.pageWidth) {
            requestLayout();
        }
    }

    public int getMaxSuggestionsForCurrentLayout() {
        return maxSuggestions;
    }

    /**
     * Copies the visible part of the bitmap: the clip bounds shifted right by the scroll and up by
     * sBaselineOffset, because bitmap row 0 is view row sBaselineOffset. The more button is copied
     * separately to its fixed area, so it does not scroll.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(clipRect);
        if (needsLayout) {
            updateLayout();
        }
        // 根据滚动距离来更新绘制的 Rect
        int offsetX = (int) scrollX;
        drawSource.left = clipRect.left + offsetX;
        drawSource.right = offsetX + clipRect.right;
        drawSource.top = clipRect.top - sBaselineOffset;
        drawSource.bottom = clipRect.bottom - sBaselineOffset;
        canvas.drawBitmap(buffer, drawSource, clipRect, null);
        // Skipped when there is no button width or the clip ends before the button's area.
        if (KeyboardMetrics.popupHeight != 0 && clipRect.right > moreButtonArea.left) {
            canvas.drawBitmap(buffer, moreButtonRect, moreButtonArea, null);
        }
    }

    /**
     * Width is capped at the screen width and height is shiftOffset, which includes the
     * sBaselineOffset band above the strip. The strip bounds are recomputed only when the size or
     * that offset changed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), KeyboardMetrics.screenWidth);
        int height = KeyboardMetrics.shiftOffset;
        int old_mBaselineOffset = sBaselineOffset;
        sBaselineOffset = KeyboardMetrics.shiftOffset - KeyboardMetrics.modeOffset;
        if (stripRect.width() != width || stripRect.height() != KeyboardMetrics.modeOffset || sBaselineOffset != old_mBaselineOffset) {
            updateStripBounds(KeyboardMetrics.screenWidth, KeyboardMetrics.modeOffset);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
    }

    /**
     * Touch y is converted to strip coordinates. Events above the strip return false, which for a
     * down event means the rest of that gesture is not delivered. Other actions are consumed
     * without effect.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean toBeRef = false;
        int x = (int) event.getX();
        int y = (int) event.getY() - sBaselineOffset;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (y >= 0) {
                    onTouchDown(x, y);
                    break;
                } else {
                    return toBeRef;
                }
            case MotionEvent.ACTION_UP:
                if (y >= 0) {
                    onTouchUp(x, y);
                    break;
                } else {
                    return toBeRef;
                }
            case MotionEvent.ACTION_MOVE:
                if (y >= 0) {
                    onTouchMove(x, y);
                    break;
                } else {
                    return toBeRef;
                }
        }

        return true;
    }

    /**
     * Must be set before any touch or a pending reset reaches updateLayout, since those paths call
     * get() on it directly.
     */
    public void setInputEventHandler(InputListener listener) {
        inputListenerRef = new WeakReference<>(listener);
    }

    /**
     * Read by addSuggestion when rowCount is 2: when set, the first slot is sorted like the rest
     * instead of staying first.
     */
    public void setTreatCombinedOrderingAsAlphaOrdering(boolean state) {
        combinedOrderingAsAlpha = state;
    }
}
