/*
 * Derives every keyboard and suggestion-strip dimension from the display and from
 * KeyboardSettings, and stores the results in static fields that other code reads directly.
 * updateMetrics is the entry point. It reads the display metrics and fills the millimetre-scaled
 * and screen-scaled sizes. It then calls setLayoutMode and finally computeKeySizes, and each of
 * those reads fields set earlier in the same pass. Before overwriting anything, it snapshots
 * selected old values so it can raise layoutDirty or candidatesDirty when the geometry or the
 * suggestion layout has changed.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evbevel.rck.RuContextKeyboard;

public class KeyboardMetrics {
    /**
     * Pixels per millimetre, set by updateMetrics from the averaged horizontal and vertical dpi;
     * the gap, padding and inset settings are multiplied by it.
     */
    public static float pxPerMm;
    public static int sidePadding;
    public static int topInset;
    static int extraBottom;
    public static int bottomMargin;
    public static int bandHeight;
    static int panelHeight;
    public static float textScale;
    static int touchSlop;
    static int dragThreshold;
    static int gestureWidth;
    public static int lineSpacing;
    public static int layoutMode;
    public static int maxPopupItems;
    public static int layoutVariant;
    public static int modeOffset;
    static int shiftOffset;
    static int fixedOffset;
    static int totalOffset;
    /**
     * These are sticky change flags: updateMetrics only ORs new changes into them and never sets
     * them back to false.
     */
    public static boolean layoutDirty;
    public static boolean candidatesDirty;
    static int dpRounded;
    static int edgeSlop;
    static int repeatMargin;
    static int minTouchPx;
    public static boolean portrait;
    public static boolean showDialogTitles = true;
    public static int rowHeight;
    static int labelTextSize;
    static int fontLineHeight;
    static int labelBaseline;
    static int horizontalGap;
    static int verticalGap;
    public static int spacingPx;
    public static int pageWidth;
    static int keyInset;
    static int panelWidth;
    static int popupHeight;
    static int popupBase;
    public static int rowCount;
    static int keyWidth;
    static int keyHeight;
    static float keyLabelSize;
    static int screenLongSide;
    public static int screenShortSide;
    public static int screenWidth;
    public static int screenHeight;
    static int gapPx;
    static int popupOffset;
    static int keyPaddingX;
    static int minPopupSize;
    static int maxPopupSize;
    public static boolean useWideLayout;
    /**
     * Scratch paint used only inside updateMetrics to measure font metrics at labelTextSize.
     */
    private static Paint labelPaint = new Paint();

    /**
     * Reused buffer that updateMetrics fills from the default display on each call.
     */
    static DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Fills keyWidth, keyHeight and keyLabelSize from the orientation and the keyboard variant and
     * size settings, then caps keyHeight by a fraction of topInset; the cap never changes
     * keyWidth. It needs portrait, screenWidth, screenHeight, screenLongSide and topInset to be
     * current, which updateMetrics ensures by calling it last.
     */
    public static void computeKeySizes() {
        // Variant 5 in the active orientation takes its own branch, with a looser height cap of
        // two ninths of topInset instead of three elevenths.
        if ((portrait ? KeyboardSettings.keyboardVariantPortrait : KeyboardSettings.keyboardVariantLandscape) == 5) {
            if (portrait) {
                if (KeyboardSettings.keyboardSizePortrait >= 50.0f) {
                    keyWidth = (int) ((screenWidth * 12) / 100);
                    keyHeight = (int) ((keyWidth * 12) / 10);
                    keyLabelSize = (keyHeight * 3.0f) / 4.0f;
                } else {
                    keyWidth = (int) ((screenWidth * 11) / 100);
                    keyHeight = (int) ((keyWidth * 11) / 10);
                    keyLabelSize = (keyHeight * 3.0f) / 4.0f;
                }
            } else {
                // Landscape height scales with screen height times the size setting: height 1080
                // and size 40 give 1080 * 40 * 0.0023 = 99.36, so keyHeight is 99 and keyWidth is
                // 99 * 11 / 10 = 108.
                keyHeight = (int) (screenHeight
                        * KeyboardSettings.keyboardSizeLandscape * 0.0023);
                keyWidth = (int) ((keyHeight * 11) / 10);
                keyLabelSize = (keyHeight * 3.0f) / 4.0f;
            }

            // keyHeight may not exceed 2 * topInset / 9. With topInset 360, a height of 99 gives
            // 891 > 720, so keyHeight drops to 80 and the label becomes 18/25 of that.
            if (keyHeight * 9 > topInset * 2) {
                keyHeight = (int) ((topInset * 2) / 9);
                keyLabelSize = (keyHeight * 18.0f) / 25.0f;
            }
        } else {
            if (portrait) {
                // Portrait widths are fractions of screenWidth and heights follow from the width;
                // for case 15 on a 1080-pixel screen, keyWidth is 90, keyHeight 99 and label size
                // 99 * 18 / 25 = 71.28.
                switch (KeyboardSettings.keyboardVariantPortrait) {
                    case 15:
                        keyWidth = (int) (screenWidth / 12);
                        keyHeight = (int) ((keyWidth * 11) / 10);
                        keyLabelSize = (keyHeight * 18.0f) / 25.0f;
                        break;
                    case 10:
                    case 12:
                    case 8:
                    case 6:
                        keyWidth = (int) ((screenWidth / 11));
                        keyHeight = (int) ((keyWidth * 11) / 10);
                        keyLabelSize = (keyHeight * 18.0f) / 25.0f;
                        break;
                    case 7:
                        keyWidth = (int) ((screenWidth * 9) / 100);
                        keyHeight = (int) ((keyWidth * 9) / 10);
                        keyLabelSize = (keyHeight * 18.0f) / 25.0f;
                        break;
                    case 11:
                    case 9:
                        keyWidth = (int) ((screenWidth * 9) / 100);
                        keyHeight = (int) ((keyWidth * 11) / 10);
                        keyLabelSize = (keyHeight * 20.0f) / 25.0f;
                        break;

                    case 5:
                        if (KeyboardSettings.keyboardSizePortrait >= 50.0f) {
                            keyWidth = (int) ((screenWidth * 12) / 100);
                            keyHeight = (int) ((keyWidth * 12) / 10);
                            keyLabelSize = (keyHeight * 3.0f) / 4.0f;
                        } else {
                            keyWidth = (int) ((screenWidth * 11) / 100);
                            keyHeight = (int) ((keyWidth * 11) / 10);
                            keyLabelSize = (keyHeight * 3.0f) / 4.0f;
                        }
                        break;
                    case 4:
                    case 3:
                        // Variants 3 and 4 use three size bands: below 45 gives a tenth of the
                        // width, 45 up to 50 gives 11 percent, and 50 or more gives 12 percent
                        // with a larger label ratio.
                        if (KeyboardSettings.keyboardSizePortrait >= 45.0f
                                && KeyboardSettings.keyboardSizePortrait < 50.0f) {
                            keyWidth = (int) ((screenWidth * 11) / 100);
                            keyHeight = (int) ((keyWidth * 11) / 10);
                            keyLabelSize = (keyHeight * 18.0f) / 25.0f;

                        } else if (KeyboardSettings.keyboardSizePortrait >= 50.0f) {
                            keyWidth = (int) ((screenWidth * 12) / 100);
                            keyHeight = (int) ((keyWidth * 11) / 10);
                            keyLabelSize = (keyHeight * 3.0f) / 4.0f;
                        } else {
                            keyWidth = (int) ((screenWidth / 10));
                            keyHeight = (int) ((keyWidth * 11) / 10);
                            keyLabelSize = (keyHeight * 18.0f) / 25.0f;
                        }

                        break;
                    default:
                        // Other variants scale the stored default key sizes by screenLongSide /
                        // 800, so a default height of 60 on a 1600-pixel long side becomes 120.
                        keyHeight = (int) (KeyboardSettings.defaultKeyHeight
                                * screenLongSide / 800);
                        keyWidth = (int) (KeyboardSettings.defaultKeyWidth
                                * screenLongSide / 800);
                        keyLabelSize = (keyHeight * 18.0f) / 25.0f;
                }
            } else {
                // Landscape outside variant 5 uses a thirteenth of the width; at 2340 pixels that
                // is 180 wide and 198 high before the cap.
                keyWidth = (int) (screenWidth / 13);
                keyHeight = (int) ((keyWidth * 11) / 10);
                keyLabelSize = (keyHeight * 3.0f) / 4.0f;
            }

            // keyHeight may not exceed 3 * topInset / 11. With topInset 300, a height of 99 gives
            // 1089 > 900, so keyHeight becomes 81 and the label 58.32.
            if (keyHeight * 11 > topInset * 3) {
                keyHeight = (int) ((topInset * 3) / 11);
                keyLabelSize = (keyHeight * 18.0f) / 25.0f;
            }
        }
    }

    /**
     * Clamps the requested mode and picks popup limits from one of three tables: fixed layout,
     * portrait or landscape. Mode 1 in the latter two also depends on scrollableSuggestionsLine.
     * It then derives modeOffset and shiftOffset, so rowHeight, keyPaddingX, topInset, bandHeight,
     * screenHeight, portrait and useWideLayout must be current before the call.
     */
    public static void setLayoutMode(int mode) {
        // Out-of-range values are clamped rather than rejected: -2 becomes 0 and 9 becomes 3, so
        // every switch below finds a matching case.
        if (mode < 0) {
            mode = 0;
        } else if (mode > 3) {
            mode = 3;
        }

        layoutMode = mode;
        if (useWideLayout) {
            switch (layoutMode) {
                case 3:
                    minPopupSize = 7;
                    maxPopupSize = 7;
                    break;
                case 2:
                    minPopupSize = 5;
                    maxPopupSize = 5;
                    break;
                default:
                    minPopupSize = KeyboardSettings.scrollableSuggestionsLine ? 7 : 3;
                    maxPopupSize = minPopupSize;
            }
            // In the fixed layout the item limit always equals the size limit, for example 5 and 5
            // in mode 2.
            maxPopupItems = maxPopupSize;
        } else if (portrait) {
            switch (layoutMode) {
                case 3:
                    minPopupSize = 20;
                    maxPopupItems = 100;
                    maxPopupSize = 28;
                    break;
                case 2:
                    minPopupSize = 14;
                    maxPopupItems = 70;
                    maxPopupSize = 22;
                    break;
                case 1:
                    if (KeyboardSettings.scrollableSuggestionsLine) {
                        minPopupSize = 20;
                        maxPopupSize = 28;
                        maxPopupItems = 100;
                    } else {
                        minPopupSize = 12;
                        maxPopupItems = 40;
                        maxPopupSize = 18;
                    }
                    break;
                case 0:
                    minPopupSize = 8;
                    maxPopupItems = 30;
                    maxPopupSize = 12;
                    break;
            }
        } else {
            switch (layoutMode) {
                case 3:
                    minPopupSize = 24;
                    maxPopupItems = 110;
                    maxPopupSize = 32;
                    break;
                case 2:
                    minPopupSize = 17;
                    maxPopupItems = 80;
                    maxPopupSize = 25;
                    break;
                case 1:
                    if (KeyboardSettings.scrollableSuggestionsLine) {
                        minPopupSize = 24;
                        maxPopupSize = 32;
                        maxPopupItems = 85;
                    } else {
                        minPopupSize = 12;
                        maxPopupSize = 20;
                        maxPopupItems = 45;
                    }
                    break;
                case 0:
                    minPopupSize = 8;
                    maxPopupItems = 40;
                    maxPopupSize = 12;
                    break;
            }
        }

        // Example: layoutMode 2, rowHeight 75 and keyPaddingX 10 give modeOffset 160.
        modeOffset = layoutMode * rowHeight + keyPaddingX;
        // shiftOffset is 0 while topInset is below 32. Otherwise, with bottomGapEnabled it is 90
        // percent of screenHeight minus topInset and bandHeight (2000, 800 and 100 give 1800 - 800
        // - 100 = 900), and without it, it is modeOffset.
        shiftOffset = (topInset >= 32) ? ((KeyboardSettings.bottomGapEnabled) ? (screenHeight * 9) / 10
                - topInset - bandHeight
                : modeOffset)
                : 0;
    }

    /**
     * The order of steps matters here. portrait decides useWideLayout, which decides rowCount and
     * rowHeight. Those values and the insets feed setLayoutMode, whose layoutMode then feeds
     * pageWidth, the dirty checks and layoutVariant. computeKeySizes runs last.
     */
    public static void updateMetrics(Context context) {
        // Old values are saved before anything is overwritten so the dirty flags below can compare
        // against them.
        int oldTopInset = topInset;
        int oldSidePadding = sidePadding;
        int oldExtraBottom = extraBottom;
        int oldPanelWidth = panelWidth;
        int oldPanelHeight = panelHeight;
        int oldBottomTotal = bandHeight;
        int oldScreenWidth = screenWidth;
        int oldLayoutMode = layoutMode;
        int oldModeOffset = modeOffset;

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // (xdpi + ydpi) * 0.019685 equals the mean dpi divided by 25.4 millimetres per inch; 420
        // and 420 dpi give about 16.5 pixels per millimetre.
        pxPerMm = (displayMetrics.xdpi + displayMetrics.ydpi)
                * 0.019685F;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenLongSide = Math.max(displayMetrics.widthPixels,
                displayMetrics.heightPixels);
        screenShortSide = Math.min(displayMetrics.widthPixels,
                displayMetrics.heightPixels);
        // Adding 0.5 before the int cast rounds a positive fraction to the nearest pixel; a
        // setting of 20 on a 1920-pixel long side gives 48.
        labelTextSize = (int) (KeyboardSettings.suggestionsFontPx
                * screenLongSide / 800 + 0.5);
        labelPaint.setTextSize(labelTextSize);
        Paint.FontMetrics m = labelPaint.getFontMetrics();
        fontLineHeight = (int) (m.descent - m.ascent);
        horizontalGap = (int) (KeyboardSettings.keyPaddingDp * pxPerMm);
        verticalGap = (int) (KeyboardSettings.verticalGapDp * pxPerMm);
        keyInset = (int) (KeyboardSettings.keyInsetDp * pxPerMm);
        gapPx = (int) (KeyboardSettings.gapDp * pxPerMm);
        // gapPx is an int, so the 1.65 test only separates 0 and 1 from larger gaps: 1 gives 2
        // (from 2.5), while 3 gives 6 (from 6.6).
        popupOffset = (int) ((gapPx < 1.65f) ? gapPx * 2.5 : gapPx * 2.2);
        spacingPx = (int) (KeyboardSettings.spacingDp * pxPerMm);
        // Square displays count as landscape, since portrait needs width strictly below height.
        portrait = (displayMetrics.widthPixels < displayMetrics.heightPixels);
        useWideLayout = portrait ? KeyboardSettings.fixedSuggestionsLayoutPortrait
                : KeyboardSettings.fixedSuggestionsLayoutLandscape;
        // The fixed layout always has one row; otherwise the orientation's ordering setting gives
        // the count.
        rowCount = useWideLayout ? 1 : portrait ? KeyboardSettings.nonFixedOrderingPortrait
                : KeyboardSettings.nonFixedOrderingLandscape;

        // Example: fontLineHeight 56 outside the fixed layout gives 56 * 27 / 20 = 75, and a row
        // height setting of 120 then gives 90.
        rowHeight = useWideLayout ? fontLineHeight * 3 / 2
                : fontLineHeight * 27 / 20;
        rowHeight = rowHeight * KeyboardSettings.suggestionsRowHeight / 100;
        keyPaddingX = KeyboardSettings.keyPaddingXBase * screenLongSide / 800;
        labelBaseline = (int) ((fontLineHeight + keyPaddingX / 2) / 2.0f - m.descent);
        textScale = (KeyboardSettings.textClipsFontSize * screenLongSide)
                / 800.0f;

        if (portrait) {
            // topInset is the size setting taken as a percentage of screen height and ANDed with
            // RuContextKeyboard.sizeMask; it must be set before setLayoutMode and computeKeySizes
            // run.
            topInset = (int) (screenHeight * KeyboardSettings.keyboardSizePortrait * 0.01f) & RuContextKeyboard.sizeMask;
            bottomMargin = KeyboardSettings.cursorPadSizePortrait;
        } else {
            topInset = (int) (screenHeight * KeyboardSettings.keyboardSizeLandscape * 0.01f) & RuContextKeyboard.sizeMask;
            bottomMargin = KeyboardSettings.cursorPadSizeLandscape;
        }

        // panelWidth is the cursor pad percentage of screenWidth. panelHeight then ranges from
        // half of panelWidth at ratio 0 to all of it at ratio 100; ratio 50 and width 400 give 150
        // * 400 / 200 = 300.
        panelWidth = ((portrait ? KeyboardSettings.cursorPadSizePortrait
                : KeyboardSettings.cursorPadSizeLandscape) * screenWidth) / 100;
        int ratio = portrait ? KeyboardSettings.panelRatioPortrait
                : KeyboardSettings.panelRatioLandscape;
        panelHeight = ((ratio + 100) * panelWidth) / 200;

        bandHeight = ((portrait ? KeyboardSettings.offsetPortrait
                : KeyboardSettings.offsetLandscape) * screenHeight) / 100;

        sidePadding = KeyboardSettings.sidePaddingBase * screenLongSide / 800;
        extraBottom = (KeyboardSettings.extraBottomMode == 0) ? sidePadding
                : 0;

        totalOffset = (((topInset + sidePadding + bandHeight) & RuContextKeyboard.sizeMask));

        setLayoutMode(portrait ? KeyboardSettings.suggestionLinesPortrait
                : KeyboardSettings.suggestionLinesLandscape);

        if (KeyboardSettings.scrollableSuggestionsLine && layoutMode == 1) {
            // With a scrollable line in mode 1, the page spans more than one screen. The fixed
            // layout uses 2389/1024, about 2.33 widths (1080 gives 2519), and other layouts use
            // 2.5 widths (2700).
            pageWidth = useWideLayout ? ((screenWidth * 2389) >> 10)
                    : (5 * screenWidth) / 2;
        } else {
            pageWidth = screenWidth;
        }

        // popupHeight is 0 when suggestionsRowKey is 0 and five quarters of rowHeight otherwise.
        // popupBase is three fifths of popupHeight, so rowHeight 75 gives 93 and 55.
        popupHeight = (KeyboardSettings.suggestionsRowKey == 0) ? 0
                : (5 * rowHeight) / 4;
        popupBase = (3 * popupHeight) / 5;

        // A change of topInset or sidePadding counts only when the old value was nonzero, while a
        // change of screenWidth, extraBottom, panelWidth, panelHeight or bandHeight always counts.
        layoutDirty = layoutDirty
                || (oldScreenWidth != screenWidth)
                || ((oldTopInset != topInset) && (oldTopInset != 0))
                || ((oldSidePadding != sidePadding) && (oldSidePadding != 0))
                || (oldExtraBottom != extraBottom)
                || (oldPanelWidth != panelWidth)
                || (oldPanelHeight != panelHeight)
                || (oldBottomTotal != bandHeight);

        // A change of screen width or layout mode always counts, and a change of modeOffset only
        // when its old value was nonzero.
        candidatesDirty = candidatesDirty
                || (oldScreenWidth != screenWidth)
                || ((oldModeOffset != modeOffset) && (oldModeOffset != 0))
                || (oldLayoutMode != layoutMode);

        touchSlop = portrait ? (screenLongSide
                * KeyboardSettings.touchSlopBase / 800)
                : (screenLongSide * KeyboardSettings.touchSlopBase / 800);

        fixedOffset = 4;

        // With no swipe length set, dragThreshold comes from size bands. In portrait, below 30
        // gives 3, 30 to 35 gives 4, above 35 and below 40 gives 4 and enlarges touchSlop by a
        // quarter, and 40 or more gives 5. In landscape, up to 35 gives 2 and anything larger
        // gives 3.
        if (KeyboardSettings.swipeSensitivityLength == 0) {
            if (portrait) {
                if (KeyboardSettings.keyboardSizePortrait < 30.0f) {
                    dragThreshold = 3;
                } else if (KeyboardSettings.keyboardSizePortrait >= 40.0f) {
                    dragThreshold = 5;
                } else if (KeyboardSettings.keyboardSizePortrait <= 35.0f) {
                    dragThreshold = 4;
                } else {
                    dragThreshold = 4;
                    touchSlop = (5 * touchSlop) / 4;
                }
            } else {
                if (KeyboardSettings.keyboardSizeLandscape <= 35.0f) {
                    dragThreshold = 2;
                } else {
                    dragThreshold = 3;
                }
            }

            gestureWidth = (int) (15 * pxPerMm);
        } else {
            gestureWidth = (int) (pxPerMm
                    * KeyboardSettings.swipeSensitivityLength);
            // Example: gestureWidth 160 and topInset 800 give 15200 / 3200 = 4.
            dragThreshold = ((int) (topInset * 19) / (int) (gestureWidth * 20));
        }

        dpRounded = (int) (pxPerMm + 0.5f);
        edgeSlop = screenShortSide / 8;
        repeatMargin = KeyboardSettings.repeatMarginBase * screenLongSide / 800;

        // The value is 0.4 mm rounded, but at least 3 pixels; at 16.5 pixels per millimetre that
        // is 7.1, so 7.
        minTouchPx = (int) Math.max(
                (int) (0.4f * KeyboardMetrics.pxPerMm + 0.5f), 3);

        // The fixed layout uses variant 2 for modes 0 to 2 and 3 for mode 3; otherwise only mode 1
        // gets variant 2.
        if (useWideLayout) {
            layoutVariant = (layoutMode < 3) ? 2 : 3;
        } else {
            layoutVariant = (layoutMode == 1) ? 2 : 3;
        }

        lineSpacing = portrait ? 8 : 11;
        // Runs last because it reads topInset, screenWidth and portrait as set above.
        computeKeySizes();
    }
}
