/*
 * Holds the keyboard's settings as mutable static fields, together with the built-in layout
 * tables, the key-skin spec strings and a few helpers that read them. applyTheme turns
 * colorScheme, keyStyle, themeVariant, backgroundImagePath, keyTransparency and the custom*
 * colours into the key, function-key and popup colour fields. It takes no arguments, so those
 * inputs must be set before it is called. refreshBackground fills a private SkinPainter, either
 * from a key bitmap (keyStyle 8) or from a spec string chosen by keyStyle and colorScheme, caches
 * what it loaded, and copies the result into skinRenderer on every call. getLayoutsForMode returns
 * one seven-entry table per mode, countLayoutSeparators counts the rows of one entry, and
 * setLayoutOverrides writes the customLayouts table that mode 14 returns, while keyNameResource
 * and isSpecialKey classify the private-use key codes kept in symbolChars and specialKeyChars.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;

import com.evbevel.rck.R;

import java.io.File;

/**
 * Every member is static, so each setting exists once per process and every caller reads and
 * writes the same values; the class carries no per-instance state.
 */
public class KeyboardSettings {
    /**
     * Unlike the colour fields from keyBgColor to popupBorderColor, this one is not written by
     * applyTheme, so it keeps its default 0 until something assigns it.
     */
    static int highlightColor;
    public static String defaultLayoutName;
    /**
     * Both branches of applyTheme assign this field and every colour field from here down to
     * popupBorderColor, labelTextSize aside, so a value stored into any of them directly lasts
     * only until the next applyTheme call.
     */
    static int keyBgColor;
    public static float labelTextSize;
    static int keyLabelColor;
    static int keyBgPressedColor;
    static int keyBgShadowColor;
    static int keyShadowColor;
    static int keyTextShadowColor;
    static int keyBorderColor;
    static int functionKeyColor;
    static int functionKeyTextColor;
    static int spaceKeyColor;
    static int symbolKeyColor;
    static int popupColor;
    static int popupTextColor;
    static int popupBorderColor;
    /**
     * Three rows of fourteen characters each, so one column index picks a matching character in
     * every row; the first and third rows share their entries from the bracket to the caret.
     */
    static final char[][] glyphTables = {{'A', 'B', 'C', 'D', 'E', 'K', 'L', 'M', 'N', '[', '\\', ']', '^', '\u00ce'},
            {'!', '"', '#', '$', '%', '&', '\'', '(', ')', '{', '|', '}', '~', '\u00cf'},
            {'*', '+', ',', '-', '.', '/', ':', ';', '<', '[', '\\', ']', '^', '\u00d0'}};
    public static boolean showHints = false;
    public static int maxKeyLength = 6;
    public static int screenWidth = 512;
    public static int screenHeight = 512;
    /**
     * Colour fields here and below are packed ARGB ints written in decimal. A negative value means
     * the top bit of the alpha byte is set, so its alpha is at least 0x80; the hex fields further
     * down use the same packing with an explicit 0xff alpha.
     */
    public static int colorBackground = -14671840;
    public static int colorPanel = -2716396;
    public static int colorKeyDark = -10832440;
    public static int colorKeyLight = -2041664;
    public static int colorSuggestion = -13619152;
    public static int colorSuggestionText = -986896;
    public static int colorPopupShadow = -11513776;
    public static int colorHint = -8355712;
    public static int colorHintAlt = -8355712;
    /**
     * refreshBackground calls copyFrom(bitmapRenderer) and then applySettings on this painter each
     * time it runs, whether or not it reloaded anything.
     */
    static SkinPainter skinRenderer = new SkinPainter();
    public static int keyPadding = 1;
    public static int keyboardBottomPaddingColor = 0;
    static int keyRepeatCount = 3;
    public static float suggestionsFontScale = 1.0F;
    public static float suggestionsFontPx = 21.0F;
    public static float hintTextSize = 17.0F;
    public static int keyLabelSize = 76;
    public static int keyCornerRadius = -1;
    public static boolean keyGradients = true;
    public static int keyboardBackgroundColor = 0;
    public static int themeHue = 0;
    /**
     * applyTheme passes this to SkinPainter.adjustSaturation, with a fixed 21, for five of its
     * colour fields, so changing it has no effect until applyTheme runs again.
     */
    public static int themeVariant = 0;
    public static int lastTouchX = 0;
    public static int lastTouchY = 0;
    public static int gestureThreshold = 0;
    public static int swipeDistance = 0;
    public static int repeatCounter = 0;
    public static int longPressCounter = 0;
    public static int keyboardContrast = 100;
    public static int cursorPadBackgroundColor = 0;
    public static int cursorPadForegroundColor = 0;
    public static int punctuationPopupBackgroundColor = 0;
    public static int punctuationPopupHighlightColor = 0;
    public static int punctuationPopupForegroundColor = 0;
    public static int clipboardBrowserBackgroundColor1 = 0;
    public static int clipboardBrowserBackgroundColor2 = 0;
    public static int clipboardBrowserBackgroundColor3 = 0;
    public static int clipboardBrowserTextColor = 0;
    public static int clipboardBrowserDividerColor = 0;
    /**
     * applyTheme does not read this field; the translucency it gives the popup colours comes from
     * keyTransparency instead.
     */
    public static int popupAlpha = 100;
    /**
     * Evaluated once, at class initialisation, from the running SDK level. emojiSupported works the same
     * way.
     */
    public static final boolean hasSdk28 = Build.VERSION.SDK_INT >= 28;
    /**
     * Each of these four palettes holds three colours, and darkPalette and darkPaletteAlt share
     * their first entry. The references are final, but their elements can still be overwritten.
     */
    public static final int[] lightPalette = {-2172220, -3809590, -4005921};
    public static final int[] darkPalette = {-13618123, -13682624, -13747659};
    public static final int[] darkPaletteAlt = {-13618123, -13027535, -13291207};
    public static final int[] greyPalette = {-5791065, -6119771, -5396307};
    public static int shadowColor = -8224641;
    public static int accentColor = -12171448;
    public static float keyboardSizeLandscape = 42.0F;
    public static float keyboardSizePortrait = 42.0F;
    public static int marginsPortrait = 0;
    public static int marginsLandscape = 0;
    public static int bottomMarginPortrait = 0;
    public static int bottomMarginLandscape = 0;
    public static int offsetPortrait = 0;
    public static int offsetLandscape = 0;
    public static int spacingPortrait = 100;
    public static int spacingLandscape = 100;
    public static float shadowWidth = 3.0F;
    static float shadowRadius = 2.0F;
    static float shadowScale = 1.95F;
    static float shadowOffset = 12.0F;
    public static float touchScale = 1.7F;
    static int maxRows = 11;
    static int maxColumns = 3;
    public static boolean smartSpace = true;
    public static boolean spaceInsertsSuggestionEnabled = false;
    /**
     * Starts at Integer.MAX_VALUE, which is larger than any index a Java array can have.
     */
    public static int spaceSuggestionIndex = Integer.MAX_VALUE;
    public static boolean enableHaptics = true;
    public static boolean enableGestures = true;
    public static int touchCount = 0;
    public static int lastKeyCode = 0;
    public static String doubleSpaceReplacementText = "";
    public static int vibrationLength = 18;
    public static int vibrationAndSoundInvokeMethod = 1;
    public static boolean showNumberRow = false;
    public static boolean showSymbolRow = false;
    public static int popupStyle = 2;
    public static boolean compactMode = false;
    public static boolean oneHandedMode = false;
    /**
     * Thirteen lowercase Cyrillic letters, while englishLetters below holds nine lowercase Latin
     * letters. Neither array is final, so either can be replaced with one of another length.
     */
    static char[] russianLetters = {'\u043e', '\u0435', '\u0430', '\u0438', '\u0442', '\u043d', '\u0441', '\u0440', '\u043b',
            '\u0432', '\u043a', '\u043f', '\u043c'};
    static char[] englishLetters = {'e', 'a', 'o', 't', 'i', 's', 'r', 'n', 'l'};
    public static boolean autoCapitalize = true;
    public static boolean autoCorrect = true;
    public static int densityFactor = 1;
    public static int wholeWordBackspaceRetriggerDelay = 350;
    public static int clipboardHistorySize = 16;
    public static int maxClipLength = 8192;
    public static int columnSpan = 1;
    public static final boolean emojiSupported = Build.VERSION.SDK_INT >= 21;
    /**
     * Values 0 to 7 make refreshBackground pick a spec from darkThemeLayouts or lightThemeLayouts,
     * and 8 makes it load a key bitmap instead. Style 6 is the only one for which
     * refreshBackground passes true to applySettings, and style 0 gets its own function-key colour
     * in applyTheme when colorScheme is 1.
     */
    public static int keyStyle = 4;
    /**
     * Only the value 1 is tested for. It selects darkThemeLayouts and the first palette branch of
     * applyTheme, while every other value selects lightThemeLayouts and the second branch. It is
     * also a cache key of refreshBackground, so outside style 8 a change forces a reparse on the
     * next call.
     */
    public static int colorScheme = 1;
    public static int backgroundOffset = 0;
    static boolean useTypefaceDefault = true;
    static boolean useCustomTypeface = false;
    /**
     * Both typefaces start as Typeface.DEFAULT, so they are non-null from class initialisation
     * onward.
     */
    public static Typeface keyTextTypeface = Typeface.DEFAULT;
    public static Typeface suggestionTypeface = Typeface.DEFAULT;
    public static boolean showPreview = false;
    public static int previewDelay = 0;
    public static boolean useBlur = false;
    public static boolean useShadow = false;
    public static boolean additionalCursorKeys = false;
    public static int punctuationPanelOffset = 25;
    public static int keyPanelOffset = 35;
    /**
     * applyTheme calls isEmpty on this path, so it must not be null. Any non-empty value, whether
     * or not such a file exists, makes applyTheme rewrite the alpha of popupColor,
     * popupBorderColor, keyBgColor and keyShadowColor.
     */
    public static String backgroundImagePath = "";
    /**
     * refreshBackground reads this only when keyStyle is 8. The empty string loads the bundled
     * R.drawable.keys, and any other name is decoded as a file under the backgroundDir argument.
     * It is compared with lastBackgroundName to decide whether to decode again, so it must not be
     * null.
     */
    public static String externalKeysBitmap = "";
    /**
     * refreshBackground uses this as the dimming percentage for a bitmap decoded from
     * externalKeysBitmap, or for the solid-colour bitmap it builds when every decode fails. With
     * the default 30, setBackground receives -30 * 1024 / 100, which integer division truncates to
     * -307.
     */
    public static int externalKeysBitmapCornerSize = 30;
    /**
     * applyTheme reads it only when backgroundImagePath is non-empty. It then applies it to
     * popupColor and popupBorderColor but not to the two key colours, which get a fixed alpha
     * instead.
     */
    public static int keyTransparency = 50;
    public static int backgroundImageRendering = 1;
    public static int backgroundShift = 0;
    public static boolean showTopBar = false;
    public static boolean showBottomBar = false;
    static int hiddenBarHeight = 300;
    static int minBarHeight = 120;
    static int maxBarHeight = 300;
    public static int barOffset = 0;
    public static int barStyle = 2;
    public static boolean showIcons = false;
    public static boolean showLabels = false;
    public static int keyboardVariantLandscape = 1;
    public static int keyboardVariantPortrait = 3;
    /**
     * Each string is one layout entry. Rows are split by " |" and keys within a row by spaces, and
     * each key token starts with its main character and may carry more. Each "\\" in the source is
     * one backslash at runtime, so a token such as \b\w holds two backslash sequences. Entry 0
     * here has four rows, so countLayoutSeparators(0, 0) returns 4.
     */
    public static final String[] defaultLayouts = {"\u04391 \u04462 \u04433 \u043a4 \u04355\u0451 \u043d6 \u04337 \u04488 \u04499 \u04370 \u0445- | \u0444@ \u044b~ \u0432\" \u0430' \u043f( \u0440) \u043e% \u043b+ \u0434* \u0436/ \u044d= | \u044f&\\o \u0447$ \u0441# \u043c; \u0438^ \u0442: \u044c_\u044a \u0431! \u044e? \\b\\w | \\S\\C\\w \\L\\A\\w , \\s . \\E \\R\\g\\W",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 -_\u2014 | a@ s~ d{[ f}] g<( h>) j% k+ l* '\" /\\\\ | z&\\o x$ c# v; b^ n: m_ !\u00b0 ?\\| \\b\\w | \\S\\C\\w \\L\\A\\w , \\s . \\E \\R\\g\\W",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 -_\u2014 | a@ s~ d{[ f}] g<( h>) j% k+ l* :' /\\\\ | z&\\o x$ c# v; b^ n: m_ @! ?\\| \\b\\w | \\S\\C\\w \\L\\A\\w , \\s . \\E \\R\\g\\W",
            "1\u00b9 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | @\u00a9 ~ \"\u00ab '\u00bb ([ )] %\u2030 +\u00b1 * /\\\\ =\u2248 | &\\o $ #\u25a0 ; ^ : _ !\u00a1 ?\u00bf \\b\\w | \\S\\w \\L\\w , \\s . \\E \\R\\g\\W",
            "\u2211 \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u2022 \u00bd \u00bc \u2014 | \u00a9 ` \u00ab \u00bb [{ ]} \u2030 \u00d7 \u00f7 \\\\/ \u2248 | \u2116\\o \u00a7 < > { }  \u00b5 \u00a1 \u00bf \\b\\w | \\S\\w \\L\\w , \\s . \\E \\R\\g\\W",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * Same slot order as defaultLayouts, but entries 0 to 4 open with an extra digit row whose
     * first key carries \N. Each of those entries therefore has five rows instead of four.
     */
    static final String[] layoutsMode2 = {"1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | \u0439{ \u0446} \u0443[ \u043a] \u0435<\u0451 \u043d> \u0433\\| \u0448\u00ab \u0449\u00bb \u0437\u00b0 \u0445` | \u0444@ \u044b~ \u0432\" \u0430' \u043f( \u0440) \u043e% \u043b+ \u0434* \u0436/ \u044d= | \u044f&\\o \u0447$ \u0441# \u043c; \u0438^ \u0442: \u044c_\u044a \u0431! \u044e? \\b\\w | \\S\\C\\w \\L\\A\\w , \\s . \\E \\R\\g\\W",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | q{ w} e[ r] t< y> u\\| i\u00d7 o\u00f7 p\u00b0 :` | a@ s~ d\" f' g( h) j% k+ l* /\\\\ '= | z&\\o x$ c# v; b^ n: m_ !\u00b7 ?\u2026 \\b\\w | \\S\\C\\w \\L\\A\\w , \\s . \\E \\R\\g\\W",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | q{ w} e[ r] t< y> u\\| i\u00d7 o\u00f7 p\u00b0 :` | a@ s~ d\" f' g( h) j% k+ l* /\\\\ '= | z&\\o x$ c# v; b^ n: m_ @! ?\u2026 \\b\\w | \\S\\C\\w \\L\\A\\w , \\s . \\E \\R\\g\\W",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | { } [ ] < > \\| \u00ac \u00b7 \u00b0 `\u00b4 | @\u00a9 ~ \"\u00ab '\u00bb ([ )] %\u2030 +\u00b1 * /\\\\ =\u2248 | &\\o $ #\u25a0 ; ^ : _ !\u00a1 ?\u00bf \\b\\w | \\S\\w \\L\\w , \\s . \\E \\R\\g\\W",
            "\u2211\\N \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u2022 \u00bd \u00bc \u2014 | \u2206 \u2202 \u03c0 \u221a \u00b6 \u2190 \u2191 \u2192 \u2193 \u25aa \u25ab | \u00a9 \u2026 \u00ab \u00bb \u00b1 \u2260 \u2030 \u00d7 \u00f7 \\\\/ \u2248 | \u2116\\o \u00a7 \u20ac \u00a3 \u00a5 \u2126 \u00b5 \u00a1 \u00bf \\b\\w | \\S\\w \\L\\w , \\s . \\E \\R\\g\\W",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * Entries 0 to 4 have four rows like defaultLayouts. The third row opens with \S (with \C on
     * the letter entries) and closes with \b, and the bottom row carries \J, \j and \z sequences;
     * the two digit grids match those of the other tables.
     */
    public static final String[] layoutsMode6 = {"\u04391 \u04462 \u04433 \u043a4 \u04355\u0451 \u043d6 \u04337 \u04488 \u04499 \u04370 \u0445- | \u0444@ \u044b~ \u0432\" \u0430' \u043f( \u0440) \u043e% \u043b+ \u0434* \u0436/ \u044d= | \\S\\C \u044f& \u0447$ \u0441# \u043c; \u0438^ \u0442: \u044c_\u044a \u0431! \u044e? \\b | \\L\\A\\J ,\\j \\s .\\j \\R\\g\\z",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 -_\u2014 | a@ s~ d{[ f}] g<( h>) j% k+ l* '\" /\\\\ | \\S\\C z& x$ c# v; b^ n: m_ !\u00b0 ?\\| \\b | \\L\\A\\J ,\\j \\s .\\j \\R\\g\\z",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 -_\u2014 | a@ s~ d{[ f}] g<( h>) j% k+ l* :' /\\\\ | \\S\\C z& x$ c# v; b^ n: m_ @! ?\\| \\b | \\L\\A\\J ,\\j \\s .\\j \\R\\g\\z",
            "1\u00b9 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | @\u00a9 ~ \"\u00ab '\u00bb ([ )] %\u2030 +\u00b1 * /\\\\ =\u2248 | \\S & $ #\u25a0 ; ^ : _ !\u00a1 ?\u00bf \\b | \\L\\J ,\\j \\s .\\j \\R\\g\\z",
            "\u2211 \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u2022 \u00bd \u00bc \u2014 | \u00a9 ` \u00ab \u00bb [{ ]} \u2030 \u00d7 \u00f7 \\\\/ \u2248 | \\S \u2116 \u00a7 < > { }  \u00b5 \u00a1 \u00bf \\b | \\L\\J ,\\j \\s .\\j \\R\\g\\z",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * Follows the layoutsMode6 arrangement, with \S at the start of the third letter row and \J,
     * \j and \z in the bottom row. A digit row is added on top, giving five rows in entries 0 to
     * 4.
     */
    public static final String[] layoutsMode10 = {"1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | \u0439{ \u0446} \u0443[ \u043a] \u0435<\u0451 \u043d> \u0433\\| \u0448\u00ab \u0449\u00bb \u0437\u00b0 \u0445` | \u0444@ \u044b~ \u0432\" \u0430' \u043f( \u0440) \u043e% \u043b+ \u0434* \u0436/ \u044d= | \\S\\C \u044f& \u0447$ \u0441# \u043c; \u0438^ \u0442: \u044c_\u044a \u0431! \u044e? \\b | \\L\\A\\J ,\\j \\s .\\j \\R\\g\\z",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | q{ w} e[ r] t< y> u\\| i\u00d7 o\u00f7 p\u00b0 :` | a@ s~ d\" f' g( h) j% k+ l* /\\\\ '= | \\S\\C z& x$ c# v; b^ n: m_ !\u00b7 ?\u2026 \\b | \\L\\A\\J ,\\j \\s .\\j \\R\\g\\z",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | q{ w} e[ r] t< y> u\\| i\u00d7 o\u00f7 p\u00b0 :` | a@ s~ d\" f' g( h) j% k+ l* /\\\\ '= | \\S\\C z& x$ c# v; b^ n: m_ @! ?\u2026 \\b | \\L\\A\\J ,\\j \\s .\\j \\R\\g\\z",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | { } [ ] < > \\| \u00ac \u00b7 \u00b0 `\u00b4 | @\u00a9 ~ \"\u00ab '\u00bb ([ )] %\u2030 +\u00b1 * /\\\\ =\u2248 | \\S & $ #\u25a0 ; ^ : _ !\u00a1 ?\u00bf \\b | \\L\\J ,\\j \\s .\\j \\R\\g\\z",
            "\u2211\\N \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u2022 \u00bd \u00bc \u2014 | \u2206 \u2202 \u03c0 \u221a \u00b6 \u2190 \u2191 \u2192 \u2193 \u25aa \u25ab | \u00a9 \u2026 \u00ab \u00bb \u00b1 \u2260 \u2030 \u00d7 \u00f7 \\\\/ \u2248 | \\S \u2116 \u00a7 \u20ac \u00a3 \u00a5 \u2126 \u00b5 \u00a1 \u00bf \\b | \\L\\J ,\\j \\s .\\j \\R\\g\\z",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * In entries 0 to 4, three rows of ten keys sit above the bottom row, and that bottom row
     * holds the \b token.
     */
    public static final String[] layoutsMode3 = {"\u04391 \u04462 \u04433 \u043a4 \u04355\u0451 \u043d6 \u04337 \u04488\u0449 \u04379 \u04450 | \u0444@ \u044b~ \u0432\" \u0430' \u043f( \u0440) \u043e- \u043b+ \u0434* \u0436= | \u044f& \u0447$ \u0441# \u043c; \u0438^ \u0442: \u044c%\u044a \u0431! \u044e? \u044d/ | \\S\\C\\w \\L\\A , \\s . \\b\\w \\R\\g\\w",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 | a@ s~ d\" f' g( h) j% k+ l* '= | z& x$ c# v; b^ n: m_ !\u00b7 ?\\| -/ | \\S\\C\\w \\L\\A , \\s . \\b\\w \\R\\g\\w",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 | a@ s~ d\" f' g( h) j% k+ l* '= | z& x$ c# v; b^ n: m_ @! ?\\| -/ | \\S\\C\\w \\L\\A , \\s . \\b\\w \\R\\g\\w",
            "1\u00b9 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 | @\u00a9 ~ \"\u00ab '\u00bb ([ )] %\u2030 +\u00b1 * =\u2248 | & $ #\u25a0 ; ^ : -_\u2014 !\u00a1 ?\u00bf /\\\\ | \\S\\w \\L , \\s . \\b\\w \\R\\g\\w",
            "\u2211 \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u2022 \u00bd \u00bc | \u00a9 ` \u00ab \u00bb [{ ]} \u2030 \u00d7 \u00f7 \u2248 | \u2116 \u00a7 < > { } _\u2014 \u00a1 \u00bf \\\\/ | \\S\\w \\L , \\s . \\b\\w \\R\\g\\w",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * The ten-key arrangement of layoutsMode3 with a digit row added on top, so entries 0 to 4
     * have five rows.
     */
    public static final String[] layoutsMode4 = {"1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 | \u0439{ \u0446} \u0443[ \u043a] \u0435<\u0451 \u043d> \u0433\\| \u0448\u00ab\u0449 \u0437\u00bb \u0445\u00b0 | \u0444@ \u044b~ \u0432\" \u0430' \u043f( \u0440) \u043e- \u043b+ \u0434* \u0436= | \u044f& \u0447$ \u0441# \u043c; \u0438^ \u0442: \u044c%\u044a \u0431! \u044e? \u044d/ | \\S\\C\\w \\L\\A , \\s . \\b\\w \\R\\g\\w",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 | q{ w} e[ r] t< y> u\\| i\u00d7 o\u00f7 p` | a@ s~ d\" f' g( h) j% k+ l* '= | z& x$ c# v; b^ n: m_ !\u00b7 ?\u2026 -/ | \\S\\C\\w \\L\\A , \\s . \\b\\w \\R\\g\\w",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 | q{ w} e[ r] t< y> u\\| i\u00d7 o\u00f7 p` | a@ s~ d\" f' g( h) j% k+ l* '= | z& x$ c# v; b^ n: m_ @! ?\u2026 -/ | \\S\\C\\w \\L\\A , \\s . \\b\\w \\R\\g\\w",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 | { } [ ] < > \\| \u00ac \u00b7 \u00b0 | @\u00a9 ~ \"\u00ab '\u00bb ([ )] %\u2030 +\u00b1 * =\u2248 | & $ #\u25a0 ; ^ : -_\u2014 !\u00a1 ?\u00bf /\\\\ | \\S\\w \\L , \\s . \\b\\w \\R\\g\\w",
            "\u2211\\N \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u2022 \u00bd \u00bc | \u2206 \u2202 \u03c0 \u221a \u00b6 \u2190 \u2191 \u2192 \u2193 \u25aa | \u00a9 ` \u00ab \u00bb [{ ]} \u2030 \u00d7 \u00f7 \u2248 | \u2116 \u00a7 < > { } _\u2014 \u00a1 \u00bf \\\\/ | \\S\\w \\L , \\s . \\b\\w \\R\\g\\w",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * Entries 0 to 4 have five rows, and the first four hold eight keys each, with \N on the very
     * first key. The digit grids in entries 5 and 6 are the shared ones.
     */
    public static final String[] layoutsMode5 = {"\u0439\\N \u0444 \u044d \u044e \u0436 \u0437 \u0445 - | \u04461 \u04432 \u043a3 \u04354\u0451 \u043d5 \u04336 \u04487 \u04498 | \u044b@ \u0432\" \u0430' \u043f% \u0440( \u043e) \u043b9 \u04340 | \u044f& \u0447$ \u0441# \u043c; \u0438^ \u0442: \u044c!\u044a \u0431? | \\S\\C \\L\\A , \\s . \\b \\R\\g",
            "q\\N w :; '\" ([ )] /\\\\ -_\u2014 | e1 r2 t3 y4 u5 i6 o7 p8 | a@ s~ d\" f% g+ h= j9 k0 | z& x$ c# v; b^ n: m! l? | \\S\\C \\L\\A , \\s . \\b \\R\\g",
            "q\\N w :; '\" @ ? /\\\\ -_\u2014 | e1 r2 t3 y4 u5 i6 o7 p8 | a@ s~ d\" f% g+ h= j9 k0 | z& x$ c# v; b^ n: m! l? | \\S\\C \\L\\A , \\s . \\b \\R\\g",
            "[\\N ] ~ + = * / - | 1 2\u00b2 3\u00b3 4 5 6 7 8 | @\u00a9 \" ' % ( ) 9 0\u00b0 | & $\u20ac # ; ^ : ! ? | \\S \\L , \\s . \\b \\R\\g",
            "{\\N } < > \u00d7 \u00f7 \\\\ _ | \u2211 \u00b2 \u00b3 \u00b0 \u207f \u00b1 \u2248 \u00ae | \u00a9 \u221a \u00b7 \u2030 \u2126 \u00b5 \u03c0 \u00b6 | \u2116 \u00a7 \u20ac \u00a3 \u00a5 \u2022 \u00bf \u00a1 | \\S \\L , \\s . \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    static final String[] layoutsMode7 = {"1\u00b9\\f 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 \\b\\w | \u0439{ \u0446} \u0443[ \u043a] \u0435<\u0451 \u043d> \u0433\\| \u0448\u00ab \u0449\u00bb \u0437\u00b0 \u0445- | \u0444@ \u044b~ \u0432\" \u0430' \u043f( \u0440) \u043e% \u043b+ \u0434* \u0436/ \u044d= | \u044f&\\O \u0447$ \u0441# \u043c; \u0438^ \u0442: \u044c_\u044a \u0431! \u044e? \\R\\g\\W | \\S\\C \\L\\A \\t \\s . \\l \\d \\u \\r",
            "1\u00b9\\f 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 \\b\\w | q{ w} e[ r] t< y> u\\| i\u00d7 o\u00f7 p\u00b0 -` | a@ s~ d\" f' g( h) j% k+ l* /\\\\ '= | z&\\O x$ c# v; b^ n: m_ !\u00b7 ?\u2026 \\R\\g\\W | \\S\\C \\L\\A \\t \\s . \\l \\d \\u \\r",
            "1\u00b9\\f 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 \\b\\w | q{ w} e[ r] t< y> u\\| i\u00d7 o\u00f7 p\u00b0 -` | a@ s~ d\" f' g( h) j% k+ l* /\\\\ '= | z&\\O x$ c# v; b^ n: m_ @! ?\u2026 \\R\\g\\W | \\S\\C \\L\\A \\t \\s . \\l \\d \\u \\r",
            "1\u00b9\\f 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 \\b\\w | { } [ ] < > \\| \u00ac \u00b7 \u00b0 -` | @\u00a9 ~ \"\u00ab '\u00bb ([ )] %\u2030 +\u00b1 * /\\\\ =\u2248 | &\\O $ #\u25a0 ; ^ : _ !\u00a1 ?\u00bf \\R\\g\\W | \\S \\L \\t \\s . \\l \\d \\u \\r",
            "\u00b9\\f \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u00bd \u00bc \u00be \\b\\w | \u2206 \u2202 \u03c0 \u221a \u00b6 \u2190 \u2191 \u2192 \u2193 \u25aa \u25ab | \u00a9 ` \u00ab \u00bb \u00b1 \u2260 \u2030 \u00d7 \u00f7 \\\\/ \u2248 | \u2116\\O \u00a7 \u20ac \u00a3 \u00a5 \u2126 \u00b5 \u00a1 \u00bf \\R\\g\\W | \\S \\L \\t \\s . \\l \\d \\u \\r",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * Entries 0 to 4 have four rows. The third row opens with \S and ends with \b, and the bottom
     * row starts with \Y\j. Entry 3 writes "\b |\Y\j" with no space after the bar, but the
     * separator search only needs " |", so its row count is the same.
     */
    static final String[] layoutsMode8Dark = {"\u04391 \u04462 \u04433 \u043a4 \u04355\u0451 \u043d6 \u04337 \u04488 \u04499 \u04370 \u0445- | \u0444' \u044b/ \u0432: \u0430; \u043f( \u0440) \u043e$ \u043b& \u0434@ \u0436+ \u044d= | \\S\\C \u044f~ \u0447* \u0441^ \u043c_ \u0438\" \u0442% \u044c#\u044a \u0431! \u044e? \\b | \\Y\\j \\A , \\s . \\R\\g\\w",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 -_\u2014 | a` s/ d: f; g( h) j$ k& l@ '+ := | \\S\\C z~ x* c^ v_ b\" n% m# /\\\\ ?! \\b | \\Y\\j \\A , \\s . \\R\\g\\w",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 -_\u2014 | a` s/ d: f; g( h) j$ k& l@ '+ := | \\S\\C z~ x* c^ v_ b\" n% m# /\\\\ ?! \\b | \\Y\\j \\A , \\s . \\R\\g\\w",
            "1\u00b9 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | ` /\\\\ : ; ([ )] $ & @\u00a9 + = | \\S ~ * ^ _ \" %\u2030 # ! ? \\b |\\Y\\j \\A , \\s . \\R\\g\\w",
            "[{ ]} { } \u00b0 \u00b1 \u00b2 \u00b3 \u00bd \u00bc \u2022\u25cb | \u00ac\u2014 \\\\/ \\|\u00a6 ~ <\u00ab >\u00bb \u20ac\u20bd \u2116 \u00a7 \u00a9 \u00ae | \\S \u00ab \u00bb \u2248 \u2260 \u00a3\u20bd \u00a5\u20bd \u00b5 \u25a0 \u25a1 \\b | \\Y\\j \\A , \\s . \\R\\g\\w",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * Identical to layoutsMode8Dark except in the bottom row of entries 0 to 4, where \A becomes
     * \A\j and the last key ends in \W instead of \w. getLayoutsForMode chooses between the two
     * tables by KeyboardOptions.altLayouts.
     */
    public static final String[] layoutsMode8Light = {"\u04391 \u04462 \u04433 \u043a4 \u04355\u0451 \u043d6 \u04337 \u04488 \u04499 \u04370 \u0445- | \u0444' \u044b/ \u0432: \u0430; \u043f( \u0440) \u043e$ \u043b& \u0434@ \u0436+ \u044d= | \\S\\C \u044f~ \u0447* \u0441^ \u043c_ \u0438\" \u0442% \u044c#\u044a \u0431! \u044e? \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 -_\u2014 | a` s/ d: f; g( h) j$ k& l@ '+ := | \\S\\C z~ x* c^ v_ b\" n% m# /\\\\ ?! \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 -_\u2014 | a` s/ d: f; g( h) j$ k& l@ '+ := | \\S\\C z~ x* c^ v_ b\" n% m# /\\\\ ?! \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "1\u00b9 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | ` /\\\\ : ; ([ )] $ & @\u00a9 + = | \\S ~ * ^ _ \" %\u2030 # ! ? \\b |\\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "[{ ]} { } \u00b0 \u00b1 \u00b2 \u00b3 \u00bd \u00bc \u2022\u25cb | \u00ac\u2014 \\\\/ \\|\u00a6 ~ <\u00ab >\u00bb \u20ac\u20bd \u2116 \u00a7 \u00a9 \u00ae | \\S \u00ab \u00bb \u2248 \u2260 \u00a3\u20bd \u00a5\u20bd \u00b5 \u25a0 \u25a1 \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * Shares its lower rows with layoutsMode8Dark, and entries 0 to 4 gain a digit row on top,
     * giving five rows.
     */
    static final String[] layoutsMode12Dark = {"1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | \u0439{ \u0446} \u0443[ \u043a] \u0435<\u0451 \u043d> \u0433\\| \u0448\u00ab \u0449\u00bb \u0437\u00b0 \u0445` | \u0444' \u044b/ \u0432: \u0430; \u043f( \u0440) \u043e$ \u043b& \u0434@ \u0436+ \u044d= | \\S\\C \u044f~ \u0447* \u0441^ \u043c_ \u0438\" \u0442% \u044c#\u044a \u0431! \u044e? \\b | \\Y\\j \\A , \\s . \\R\\g\\w",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | q{ w} e[ r] t< y> u\\| i\u00ab o\u00bb p\u00b0 ;` | a` s/ d: f; g( h) j$ k& l@ '+ := | \\S\\C z~ x* c^ v_ b\" n% m# /\\\\ ?! \\b | \\Y\\j \\A , \\s . \\R\\g\\w",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | q{ w} e[ r] t< y> u\\| i\u00ab o\u00bb p\u00b0 ;` | a` s/ d: f; g( h) j$ k& l@ '+ := | \\S\\C z~ x* c^ v_ b\" n% m# /\\\\ ?! \\b | \\Y\\j \\A , \\s . \\R\\g\\w",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | { } [ ] < > \\| \u00ab \u00bb \u00b0 \u00b4 | ` /\\\\ : ; ([ )] $ & @\u00a9 + = | \\S ~ * ^ _ \" %\u2030 # ! ? \\b |\\Y\\j \\A , \\s . \\R\\g\\w",
            "\u2211\\N \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u2022 \u00bd \u00bc \u2014 | \u2206 \u2202 \u03c0 \u221a \u00b6 \u2190 \u2191 \u2192 \u2193 \u25aa \u25ab | \u00ac\u2014 \\\\/ \\|\u00a6 ~ <\u00ab >\u00bb \u20ac\u20bd \u2116 \u00a7 \u00a9 \u00ae | \\S \u00ab \u00bb \u2248 \u2260 \u00a3\u20bd \u00a5\u20bd \u00b5 \u25a0 \u25a1 \\b | \\Y\\j \\A , \\s . \\R\\g\\w",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * Differs from layoutsMode12Dark only in the bottom-row tokens in which layoutsMode8Light
     * differs from layoutsMode8Dark.
     */
    public static final String[] layoutsMode12Light = {"1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | \u0439{ \u0446} \u0443[ \u043a] \u0435<\u0451 \u043d> \u0433\\| \u0448\u00ab \u0449\u00bb \u0437\u00b0 \u0445` | \u0444' \u044b/ \u0432: \u0430; \u043f( \u0440) \u043e$ \u043b& \u0434@ \u0436+ \u044d= | \\S\\C \u044f~ \u0447* \u0441^ \u043c_ \u0438\" \u0442% \u044c#\u044a \u0431! \u044e? \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | q{ w} e[ r] t< y> u\\| i\u00ab o\u00bb p\u00b0 ;` | a` s/ d: f; g( h) j$ k& l@ '+ := | \\S\\C z~ x* c^ v_ b\" n% m# /\\\\ ?! \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | q{ w} e[ r] t< y> u\\| i\u00ab o\u00bb p\u00b0 ;` | a` s/ d: f; g( h) j$ k& l@ '+ := | \\S\\C z~ x* c^ v_ b\" n% m# /\\\\ ?! \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | { } [ ] < > \\| \u00ab \u00bb \u00b0 \u00b4 | ` /\\\\ : ; ([ )] $ & @\u00a9 + = | \\S ~ * ^ _ \" %\u2030 # ! ? \\b |\\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "\u2211\\N \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u2022 \u00bd \u00bc \u2014 | \u2206 \u2202 \u03c0 \u221a \u00b6 \u2190 \u2191 \u2192 \u2193 \u25aa \u25ab | \u00ac\u2014 \\\\/ \\|\u00a6 ~ <\u00ab >\u00bb \u20ac\u20bd \u2116 \u00a7 \u00a9 \u00ae | \\S \u00ab \u00bb \u2248 \u2260 \u00a3\u20bd \u00a5\u20bd \u00b5 \u25a0 \u25a1 \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * In entry 0 most letter keys start with a Cyrillic character and carry a Latin one second,
     * while entries 1 and 2 put the Latin character first. The top row of entries 0 to 2 pairs
     * digits with symbols and has no \N, unlike entries 3 and 4.
     */
    static final String[] layoutsMode15 = {"1` 2@ 3# 4$ 5% 6^~ 7&' 8* 9(< 0)> -+ | \u0439q \u0446w \u0443e \u043ar \u0435t\u0451 \u043dy \u0433u \u0448i \u0449o \u0437p \u0445= | \u0444a \u044bs \u0432d \u0430f \u043fg \u0440h \u043ej \u043bk \u0434l \u0436\"' \u044d:; | \\S\\C \u044fz \u0447x \u0441c \u043cv \u0438b \u0442n \u044cm\u044a \u0431/\u2014 \u044e_\u2014 \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "1` 2@ 3# 4$ 5% 6^~ 7&' 8* 9(< 0)> -+ | q\u0439{ w\u0446} e\u0443 r\u043a t\u0435\u0451 y\u043d u\u0433 i\u0448 o\u0449[ p\u0437] =\u0445 | a\u0444 s\u044b d\u0432 f\u0430 g\u043f h\u0440 j\u043e k\u043b l\u0434 \"\u0436' :\u044d; | \\S\\C z\u044f x\u0447 c\u0441 v\u043c b\u0438 n\u0442 m\u044c\u044a /\u0431\u2014 _\u044e\u2014 \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "1` 2@ 3# 4$ 5% 6^~ 7&' 8* 9(< 0)> -+ | q\u0439{ w\u0446} e\u0443 r\u043a t\u0435\u0451 y\u043d u\u0433 i\u0448 o\u0449[ p\u0437] =\u0445 | a\u0444 s\u044b d\u0432 f\u0430 g\u043f h\u0440 j\u043e k\u043b l\u0434 \"\u0436 :\u044d; | \\S\\C z\u044f x\u0447 c\u0441 v\u043c b\u0438 n\u0442 m\u044c\u044a /\u0431\u2014 _\u044e\u2014 \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | { } [ ] < > \\| \u00ac \u00b7 \u00b0 `\u00b4 | @\u00a9 ~ \"\u00ab '\u00bb ([ )] %\u2030 +\u00b1 * /\\\\ =\u2248 | \\S & $ #\u25a0 ; ^ : _ !\u00a1 ?\u00bf \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "\u2211\\N \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u2022 \u00bd \u00bc \u2014 | \u2206 \u2202 \u03c0 \u221a \u00b6 \u2190 \u2191 \u2192 \u2193 \u25aa \u25ab | \u00a9 \u2026 \u00ab \u00bb \u00b1 \u2260 \u2030 \u00d7 \u00f7 \\\\/ \u2248 | \\S \u2116 \u00a7 \u20ac \u00a3 \u00a5 \u2126 \u00b5 \u00a1 \u00bf \\b | \\Y\\j \\A\\j , \\s . \\R\\g\\W",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * Entries 0 to 4 have no separate bottom row, since \b closes the first row and \R\g the last.
     * Entry 0 ends with " | ", which countLayoutSeparators counts, so it reports 4 rows for entry
     * 0 and 3 for entries 1 to 4.
     */
    static final String[] layoutsMode9 = {"\u04391 \u04462 \u04433 \u043a4 \u04355\u0451 \u043d6 \u04337 \u04488\u0449 \u04379 \u04450 \\b | \u0444@ \u044b~ \u0432\" \u0430' \u043f( \u0440) \u043e- \u043b+ \u0434* \u0436= \u044d/  | \u044f& \u0447$ \u0441# \u043c; \u0438^ \u0442: \u044c_\u044a \u0431! \u044e? ., \\R\\g | ",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 \\b | a@ s~ d\" f' g( h) j% k+ l* '= -/ | z& x$ c# v; b^ n: m_ !\u00b7 ?\\| ., \\R\\g",
            "q1 w2 e3 r4 t5 y6 u7 i8 o9 p0 \\b | a@ s~ d\" f' g( h) j% k+ l* '= -/ | z& x$ c# v; b^ n: m_ @! ?\\| ., \\R\\g",
            "1\u00b9 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 \\b | @\u00a9 ~ \"\u00ab '\u00bb ([ )] %\u2030 +\u00b1 * =\u2248 /\\\\ | & $ #\u25a0 ; ^ : -_\u2014 !\u00a1 ?\u00bf \u00b7 \\R\\g",
            "\u2211 \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u2022 \u00bd \u00bc \\b | \u00a9 ` \u00ab \u00bb [{ ]} \u2030 \u00d7 \u00f7 \u2248 \\\\/ | \u2116 \u00a7 < > { } _\u2014 \u00a1 \u00bf \u25cb \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * The layoutsMode9 arrangement with a digit row added on top, so entries 0 to 4 each have four
     * rows, and none ends with a separator.
     */
    static final String[] layoutsMode11 = {"1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | \u0439{ \u0446} \u0443[ \u043a] \u0435<\u0451 \u043d> \u0433\\| \u0448\u00ab\u0449 \u0437\u00bb \u0445\u00b0 \\b | \u0444@ \u044b~ \u0432\" \u0430' \u043f( \u0440) \u043e% \u043b+ \u0434* \u0436= \u044d/ | \u044f& \u0447$ \u0441# \u043c; \u0438^ \u0442: \u044c_\u044a \u0431! \u044e? ., \\R\\g",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | q{ w} e[ r] t< y> u\\| i\u00d7 o\u00f7 p` \\b | a@ s~ d\" f' g( h) j% k+ l* '= -/ | z& x$ c# v; b^ n: m_ !\u00b7 ?\u2026 ., \\R\\g",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | q{ w} e[ r] t< y> u\\| i\u00d7 o\u00f7 p` \\b | a@ s~ d\" f' g( h) j% k+ l* '= -/ | z& x$ c# v; b^ n: m_ @! ?\u2026 ., \\R\\g",
            "1\u00b9\\N 2\u00b2 3\u00b3 4\u2074 5\u2075 6\u2076 7\u2077 8\u2078 9\u2079 0\u00b0 -_\u2014 | { } [ ] < > \\| \u00ac \u00b7 \u00b0 \\b | @\u00a9 ~ \"\u00ab '\u00bb ([ )] %\u2030 +\u00b1 * =\u2248 /\\\\ | & $ #\u25a0 ; ^ : _\u2014 !\u00a1 ?\u00bf ., \\R\\g",
            "\u2211\\N \u00b2 \u00b3 \u00b0 \u207f \u00ae \u2122 \u2022 \u00bd \u00bc | \u2206 \u2202 \u03c0 \u221a \u00b6 \u2190 \u2191 \u2192 \u2193 \u25aa \\b | \u00a9 ` \u00ab \u00bb [{ ]} \u2030 \u00d7 \u00f7 \u2248 \\\\/ | \u2116 \u00a7 < > { } \u00b5 \u00a1 \u00bf \u25cb \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * Starts with five empty entries followed by the two shared digit grids, and it is the array
     * getLayoutsForMode(14) hands out. For an empty entry countLayoutSeparators finds no separator
     * and returns 1.
     */
    public static String[] customLayouts = {"", "", "", "", "",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | # . 0 , \\b \\R\\g",
            "( 1 2 3 +# -_ | ) 4 5 6 *^ /\\\\ | % 7 8 9 \\s = | \\Y . 0 , \\b \\R\\g"};
    /**
     * Starts with room for 32 chars and grows past that on demand. Being one shared mutable
     * builder, anything appended by one caller is seen by all.
     */
    public static StringBuilder additionalEmojis = new StringBuilder(32);
    public static int selectionMode = 0;
    public static int pointerId = 0;
    public static int columnSpacing = 0;
    public static float cursorRepeatDelay = 80.0F;
    /**
     * Shares its name with the isSpecialKey(char) method below. Java keeps fields and methods
     * apart, so both coexist, and calling the method does not update this field.
     */
    public static boolean isSpecialKey;
    public static boolean useDictionary = true;
    public static int defaultLayout = -1;
    public static int lastLayoutRow = 0;
    public static int lastLayoutColumn = 0;
    static final String[] modifierSymbols = {"+-~*@|=^\\\\_%", "+-\\\\*@|=^\\E_%", "+-\\\\*@|=^\\~_%", "+-\\E*@|=^\\~_%",
            "+-\\\\*@|=^\\K_%", "+-\\E*@|=^\\K_%", "+-\\K*@|=^\\~_%", "+-\\\\*@|=\\E\\~\\K%"};
    public static int longTapDelay = 280;
    static int maxPanelHeight = 750;
    public static int doubleSpaceDelay = 400;
    public static int doubleShiftDelay = 250;
    public static int minHeight = 250;
    static boolean useHighContrast = false;
    static int toolbarHeight = 48;
    static int toolbarRows = 3;
    public static int toolbarPadding = 5;
    public static int repeatStartDelay = 350;
    public static int deleteRepeatDelay = 80;
    public static int deleteSingleSteps = 8;
    public static int deleteThreeAfter = 18;
    public static int deleteFiveAfter = 32;
    static int maxCandidateWidth = 650;
    public static int horizontalSwipeRetriggerDelay = 225;
    public static float cursorRepeatInitialDelay = 80.0F;
    public static float cursorRepeatDelayStep = 2.25F;
    public static float cursorRepeatMinDelay = 30.0F;
    static boolean showCandidates = true;
    static boolean showPunctuation = true;
    public static int punctuationMode = 1;
    static int punctuationLeft = 46;
    static int punctuationRight = 56;
    static int punctuationCenter = 51;
    public static char swipeOnSpaceAssignedKey = '\uffc0';
    public static String spaceActionKeys = "\\T\\D\\^\\(\\)";
    /**
     * '\0' is index 0 of both symbolChars and specialKeyChars, and keyNameResource returns 0 for
     * it, so these key fields start out with no name.
     */
    public static char spaceActionKeyPrimary = '\0';
    public static char swipeUpLeftKey = '\0';
    public static char swipeUpCenterKey = '\0';
    public static char swipeUpRightKey = '\0';
    public static char swipeDownLeftKey = '\0';
    public static char swipeDownCenterKey = '\0';
    public static char swipeDownRightKey = '\0';
    public static int horizontalSwipe = 1;
    public static boolean swipeFromBackspaceKey = false;
    public static boolean vibrateEnabled = true;
    static int vibrateDuration = 150;
    public static boolean soundEnabled = true;
    public static int soundVolume = 12;
    public static int continuousInputTrackColor = -15828358;
    static int gestureTimeout = 35;
    public static int gestureSensitivity = 100;
    public static int fadeStep = 0;
    public static int fadeMode = 1;
    public static boolean useFloatingKeys = false;
    public static boolean useSplitKeys = false;
    public static boolean useAutoHide = true;
    public static int hideDelay = 0;
    public static int navigationBarColor = 0;
    static int lastDelay = 0;
    public static int keyTapSound = 0;
    public static float keyTapSoundVolume = 0.35F;
    public static int spaceTapSound = 0;
    public static float spaceTapSoundVolume = 0.35F;
    public static int returnTapSound = 0;
    public static float returnTapSoundVolume = 0.35F;
    public static int backspaceTapSound = 0;
    public static float backspaceSoundVolume = 0.35F;
    public static int suggestionTapSound = 0;
    public static float suggestionTapSoundVolume = 0.35F;
    public static int suggestionsButtonSound = 0;
    public static float suggestionsButtonSoundVolume = 0.35F;
    public static int autoCorrectionSound = 0;
    public static float autoCorrectionSoundVolume = 0.35F;
    public static int vibrationMode = 3;
    public static int fastTapThreshold = 80;
    public static int fastTapLimit = 100;
    public static int shadowSpread = 50;
    public static boolean useGlow = false;
    public static int glowLayers = 3;
    public static int suggestionsRowKey = 128;
    public static int cursorPadSizePortrait = 40;
    public static int cursorPadSizeLandscape = 35;
    public static int customTextColor = 0;
    public static int customBgColor = 0;
    public static int customAccentColor = 0;
    public static int customPopupColor = 0;
    public static int customShadowColor = 0;
    public static boolean useDarkTheme = true;
    public static boolean useLightTheme = false;
    public static int themeIndex = 0;
    public static int themeVariantIndex = 0;
    public static float iconScaleX = 1.0F;
    public static float iconScaleY = 1.0F;
    public static int autoHideTimeout = 1800000;
    public static boolean useTransparency = false;
    public static boolean useRoundedKeys = false;
    public static boolean useFlatDesign = false;
    static float vibrationFactor = 0.5F;
    static float velocityDecay = 0.915F;
    static int hapticLevel = 80;
    public static int hapticPattern = 2;
    /**
     * Holds one spec per keyStyle 0 to 7, used when colorScheme is 1.
     * lightThemeLayouts holds the counterparts for every other id. Each entry is a parenthesised
     * spec for parseSpec, with groups split by ';' and fields by ','. Colours are written as
     * #RRGGBB and other fields as signed integers. Both arrays need an entry for every style below
     * 8.
     */
    static String[] darkThemeLayouts = {"(0,0,-152,#E0DFE8,#E0DFE8,0;0,0,0,0,0,0,0,0,0,0,0,0,0,#202020,0;0,0,0,0,0,0,0,0,0,0,#C8C8C8,#C8C8C8,0,#000000,0;0,0,0,0,0,0,0,0,0,0,0,0,0,#353535,0;0,0,0,0,0,0,0,0,0,0,#C8C8C8,#C8C8C8,0,#000000,0;#383838,#202020,#383838,0,0)",
            "(0,0,-121,#C3C4C6,#C3C4C6,0;-64,0,0,0,0,0,0,0,0,0,#E8EBED,#E8EBED,0,#252525,0;-64,0,0,0,0,0,0,0,0,0,#B5B5B5,#B5B5B5,0,#DBDBDB,0;-64,0,0,0,0,0,0,0,0,0,#DBDBDB,#DBDBDB,0,#525252,-240;-64,0,0,0,0,0,0,0,0,0,#B5B5B5,#B5B5B5,0,#DBDBDB,0;#868686,#424242,#868686,0,0)",
            "(0,0,0,#B0B0B0,#B0B0B0,0;-20,1,0,0,#808080,#808080,0,0,0,0,#D9D9D9,#EAEAEA,-90,#151515,0;-20,1,0,0,#505050,#505050,0,0,0,0,#6F6F6F,#848484,-90,#C5C5C5,0;-20,1,0,0,#686868,#686868,0,0,0,0,#989898,#ABABAB,-90,#383838,0;-20,1,0,0,#404040,#404040,0,0,0,0,#6F6F6F,#848484,-90,#000000,0;#606060,#000000,#606060,0,0)",
            "(-175,-175,-175,#c3c3c3,#c3c3c3,0;-69,1,-85,-36,#454545,#454545,0,#c1c1c1,#f0f0f0,135,#cdcdcd,#e8e8e8,26,#353535,0;-69,1,-85,-36,#71644b,#71644b,0,#d3b573,#e2bf74,90,#EDC776,#D3A765,135,#353535,0;-69,1,-85,-36,#353535,#353535,0,#888888,#a5a5a5,135,#838383,#bfbfbf,26,#3c3c3c,0;-69,1,-85,-36,#5d6965,#5d6965,0,#BFAE65,#C2B57C,90,#CEBF7B,#D1BF81,135,#392D15,0;#494949,#101010,#585858,0,0)",
            "(0,0,0,#B0B0B0,#B0B0B0,0;0,1,0,0,#808080,#A0A0A0,450,0,0,0,#EEEEEE,#D6D6D6,90,#202020,0;0,1,0,0,#636363,#636363,0,0,0,0,#EFEFEF,#F0F0F0,90,#1e1e1e,0;0,1,0,0,#727272,#A0A0A0,450,0,0,0,#D8D8D8,#B0B0B0,90,#404040,0;0,1,0,0,#636363,#636363,0,0,0,0,#F2F2F2,#F0F0F0,90,#1e1e1e,0;#585858,#202020,#505050,0,0)",
            "(-112,-112,-112,#A6A39F,#A6A39F,0;-52,1,-40,-44,#959595,#727272,90,#3a3a3a,#888888,90,#efefef,#d3d3d3,90,#1e1e1e,0;-52,1,-40,0,#959595,#727272,90,#505050,#606060,90,#d3d3d3,#B3B3B3,90,#1e1e1e,0;-52,1,-40,-44,#6f6f6f,#555555,90,#2F2F2F,#555555,90,#5F5F5F,#525252,90,#9C9C9C,-35;-52,1,-40,0,#6F6F6F,#6c6c6c,90,#505050,#656565,90,#B8B8B8,#afafaf,90,#1e1e1e,0;#909090,#e1e1e1,#505050,0,0)",
            "(-112,-112,-112,#aaaaaa,#aaaaaa,0;-52,1,-48,-52,#414e43,#2e2e2e,90,#74e081,#888888,90,#b6ecbe,#a8a8a8,90,#000000,#3cc652;-52,1,-48,0,#7A7D86,#646464,90,#A7EEB4,#CCCCCC,90,#D5F5DC,#CDCFCE,90,#040404,0;-52,1,-48,-52,#5c5c5c,#5c5c5c,0,#4e4e4e,#575757,90,#6e6e6e,#454545,90,#b7b7b7,0;-52,-48,0,0,#484848,#484848,0,0,0,0,#A4A4A4,#808080,90,#E8E8E8,0;#8f8f8f,#e1e1e1,#383838,0,0)",
            "(-175,-175,-175,#8F9192,#8F9192,0;-32,0,-32,0,#404040,#A3A3A3,90,0,0,0,#CFCFCF,#F4F4F4,-180,#000000,0;-32,-48,0,0,#5B5B5B,#757575,90,0,0,0,#A5A5A5,#C8C8C8,-180,#101010,0;-32,-32,0,0,#303030,#A0A0A0,90,0,0,0,#909090,#C0C0C0,-180,#222222,0;-32,-48,0,0,#303030,#656565,90,0,0,0,#808080,#A8A8A8,-180,#101010,0;#404040,#202020,#404040,0,0)"};
    /**
     * Each spec in both tables has six ';'-separated groups: six fields in the first, fifteen in
     * each of the four middle groups and five in the last. The arrays are not final, and a
     * replaced entry is picked up only when refreshBackground next reparses, which needs
     * forceReload or a change of keyStyle or colorScheme.
     */
    static String[] lightThemeLayouts = {"(0,0,-152,#232B2D,#232B2D,0;0,0,0,0,0,0,0,0,0,0,0,0,0,#B2B5BE,0;0,0,0,0,0,0,0,0,0,0,#2C2D2F,#2C2D2F,0,#080808,0;0,0,0,0,0,0,0,0,0,0,0,0,0,#B2B5BE,0;0,0,0,0,0,0,0,0,0,0,#2C2D2F,#2C2D2F,0,#080808,0;#9DA6B0,#BAC0C7,#BAC0C7,0,0)",
            "(0,0,0,#303030,#303030,0;-24,0,0,0,0,0,0,0,0,0,#5C5C5C,#5C5C5C,0,#F4F4F4,#080808;-24,0,0,0,0,0,0,0,0,0,#909090,#909090,0,#000000,0;-24,0,0,0,0,0,0,0,0,0,#3E3E3E,#3E3E3E,0,#C8C8C8,#080808;-24,0,0,0,0,0,0,0,0,0,#909090,#909090,0,#000000,0;#989898,#D0D0D0,#A0A0A0,#292929,#9C9C9C)",
            "(-124,0,-124,#353535,#353535,0;-82,1,0,0,#707070,#707070,0,0,0,0,#404040,#626262,90,#E0E0E0,0;-82,1,0,0,#7D7D7D,#7D7D7D,0,0,0,0,#7B7B7B,#505050,90,#000000,0;-82,1,0,0,#4B4B4B,#4B4B4B,0,0,0,0,#202020,#707070,90,#C9C9C9,0;-82,1,0,0,#7D7D7D,#7D7D7D,0,0,0,0,#505050,#7B7B7B,90,#000000,0;#B6B6B6,#EFEFEF,#C9C9C9,0,0)",
            "(-175,-152,-152,#2B2B29,#2B2B29,0;-48,2,-69,-36,#4E4E4E,#4E4E4E,0,#414141,#848484,90,#6C6C6C,#535353,90,#DBDBDB,0;-48,2,-69,-36,#423C7D,#423C7D,0,#8278D8,#5247AD,90,#958ED2,#5F53C6,90,#383838,0;-48,2,-69,-36,#4E4E4E,#4E4E4E,0,#414141,#494949,90,#5E5E5E,#3B3B3B,90,#A9A9A9,0;-48,2,-69,-36,#3D7C7B,#3D7C7B,0,#5BBBB9,#28AAA7,90,#4AA6B3,#178797,90,#363636,0;#8c8c8c,#e1e1e1,#a4a4a4,0,0)",
            "(0,0,0,#363734,#363734,0;1,1,0,0,#4B4B4B,#6E6E6E,450,0,0,0,#707070,#4F4F4F,90,#FFFFFF,#2E2E2E;1,1,0,0,#313131,#313131,0,0,0,0,#757575,#828282,90,#1e1e1e,0;1,1,0,0,#484848,#5c5c5c,450,0,0,0,#575757,#4e4e4e,90,#b7b7b7,#000000;1,1,0,0,#313131,#313131,0,0,0,0,#757575,#828282,90,#1e1e1e,0;#9c9c9c,#e1e1e1,#a4a4a4,#292929,#707070)",
            "(-112,-112,-112,#555555,#555555,0;-52,1,-40,-44,#000000,#000000,0,#2F2F2F,#555555,450,#5F5F5F,#525252,90,#CECECE,#080808;-52,-40,0,0,#313131,#313131,0,0,0,0,#757575,#686868,90,#B2B2B2,0;-52,1,-40,-44,#000000,#000000,0,#2F2F2F,#555555,450,#3F3F3F,#454545,90,#BCBCBC,-5;-52,-40,0,0,#313131,#313131,0,0,0,0,#6F6F6F,#626262,90,#B2B2B2,0;#8c8c8c,#e1e1e1,#a4a4a4,0,0)",
            "(-112,-112,-112,#353535,#353535,0;-52,1,-48,-52,#5c5c5c,#5c5c5c,0,#8dde96,#4a4a4a,90,#7a7a7a,#404040,90,#e5fb52,#bababa;-52,1,-48,0,#858585,#858585,0,#BBF7C1,#858585,90,#A1A1A1,#6B6B6B,90,#F7FEC0,0;-52,1,-48,-52,#5c5c5c,#5c5c5c,0,#4e4e4e,#575757,90,#6e6e6e,#454545,90,#b7b7b7,0;-52,1,-48,0,#303030,#303030,0,#5c5c5c,#5c5c5c,0,#464646,#545454,90,#C2C2C2,0;#8c8c8c,#e1e1e1,#E0E0E0,0,0)",
            "(-175,-175,-175,#8F9192,#8F9192,0;-32,0,-32,0,#303030,#888888,90,0,0,0,#A8A8A8,#E0E0E0,-180,#000000,0;-32,1,0,0,#5B5B5B,#5B5B5B,0,0,0,0,#A5A5A5,#B3B3B3,90,#1e1e1e,0;-32,0,-32,0,#303030,#888888,450,0,0,0,#3B3B3B,#505050,-180,#B0B0B0,0;-52,1,0,0,#313131,#313131,0,0,0,0,#616161,#737373,-180,#1e1e1e,0;#A8A8A8,#E8E8E8,#454240,0,0)"};
    static String defaultFontName = "";
    public static char[] symbolChars = {'\0', ' ', '\u0410', '\u0411', '\u0412', '\u0413', '\u0414', '\u0415', '\u0401',
            '\u0416', '\u0417', '\u0418', '\u0419', '\u041a', '\u041b', '\u041c', '\u041d', '\u041e', '\u041f',
            '\u0420', '\u0421', '\u0422', '\u0423', '\u0424', '\u0425', '\u0426', '\u0427', '\u0428', '\u0429',
            '\u042a', '\u042b', '\u042c', '\u042d', '\u042e', '\u042f', '\u0406', '\u0407', '\u0490', '\u040e',
            '\u0404', '\u0462', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
            'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',',
            '-', '!', '?', ':', ';', '+', '=', '/', '\'', '"', '*', '^', '|', '_', '@', '&', '#', '%', '$', '\u00a3',
            '\u00a5', '\u20ac', '\u20bd', '\u00a6', '\u00a7', '\u2116', '`', '\u00b4', '~', '(', ')', '[', ']', '{',
            '}', '<', '>', '\u00ab', '\u00bb', '\u201c', '\u201d', '\u2018', '\u2019', '\u2013', '\u2014', '\u2026',
            '\u2030', '\u00b1', '\u00d7', '\u00f7', '\u2264', '\u2265', '\u2248', '\u2260', '\u00ac', '\u00b0',
            '\u00bf', '\u00a1', '\u00bd', '\u00bc', '\u2153', '\u2154', '\u00be', '\u00a9', '\u00ae', '\u2122',
            '\u221a', '\u2126', '\u00b5', '\u00b6', '\u00b9', '\u00b2', '\u00b3', '\u2074', '\u2075', '\u2076',
            '\u2077', '\u2078', '\u2079', '\u207f', '\u2080', '\u2081', '\u2082', '\u2083', '\u2084', '\u2085',
            '\u2086', '\u2087', '\u2088', '\u2089', '\u2211', '\u220f', '\u2206', '\u2202', '\u03c0', '\u00b7',
            '\u2022', '\u25cf', '\u25ab', '\u25aa', '\u25a0', '\u2016', '\u2190', '\u2191', '\u2192', '\u2193',
            '\uffa0', '\uff01', '\uff0a', '\uff0b', '\uffc2', '\uffc1', '\uff09', '\uff03', '\uff0f', '\uff20',
            '\uff21', '\uff22', '\uff1c', '\uff1d', '\uff1e', '\uff1f', '\uffe1', '\uffe2', '\ufff8', '\ufff9',
            '\uffe6', '\uffe7', '\uffe5', '\uffe9', '\uffea', '\uff24', '\uffe8', '\ufff6', '\uffe0', '\uffee',
            '\uffef', '\ufffb', '\ufffc', '\ufffa', '\uff0e', '\uff2f', '\uff06'};
    /**
     * Index 0 is '\0', and the remaining entries are key codes also found in symbolChars.
     */
    public static char[] specialKeyChars = {'\0', '\uffa0', '\uff01', '\uff0a', '\uff09', '\uff03', '\uff0f', '\uff20', '\uff21',
            '\uff22', '\uffe1', '\uffe2', '\ufff8', '\ufff9', '\uffe6', '\uffe7', '\uffe5', '\uffe9', '\uffea',
            '\uff24', '\uffe8', '\ufff6', '\uffe0', '\uffee', '\uffef', '\uff0e', '\uff2f', '\uff06'};
    public static boolean isKeyboardVisible = false;
    /**
     * refreshBackground loads into this painter. Keeping it apart from skinRenderer lets a call
     * that skips the reload still copy the last loaded state into skinRenderer before
     * applySettings.
     */
    private static SkinPainter bitmapRenderer = new SkinPainter();
    /**
     * Holds the keyStyle of the last parsed spec, or -1 when nothing has been parsed or a style-8
     * bitmap replaced it. Since -1 matches no style, the next spec style always reparses.
     */
    private static int lastBitmapMode = -1;
    /**
     * Holds the colorScheme in effect at the last spec parse, so a scheme change reparses even
     * when keyStyle is unchanged. It is only updated on the spec path, so it keeps its old value
     * across bitmap loads.
     */
    private static int lastBitmapVariant = -1;
    /**
     * Holds the externalKeysBitmap value of the last bitmap load, and a spec parse resets it to
     * "". It is stored whether or not decoding succeeded, so a name whose file failed to decode is
     * not tried again until the name changes or forceReload is passed.
     */
    private static String lastBackgroundName = "";
    public static boolean useNightMode = false;
    public static boolean cacheDisabled = false;
    public static boolean ignoreFiles = false;
    public static boolean ignoreActionFile = false;
    public static boolean fileDictDisabled = false;
    public static boolean locked = false;
    public static boolean spacedPunctuation = false;
    public static boolean stemEnabled = false;
    public static int stemDepth = 2;
    public static int autoCommitLevel = 0;
    public static boolean allowAltGlyph = false;
    public static boolean allowFallback = false;
    public static boolean readyFlag = false;
    public static boolean useCollation = false;
    public static boolean useKnownWords = false;
    public static boolean extendedMode = false;
    public static boolean preferDistance = false;
    public static boolean enableCalculator = false;
    public static int suggestionsOrder = 0;
    public static int glyphStyle = 0;
    public static int suggestionLinesPortrait = 1;
    public static int suggestionLinesLandscape = 1;
    public static int keyTextColor = 0;
    public static int keyGlyphColor = 0;
    public static int keyTint = 0;
    public static int specialKeyTint = 0;
    public static int pressedKeyTint = 0;
    public static int pressedSpecialKeyTint = 0;
    public static int spaceBarKeyTint = 0;
    public static boolean keyLabelsAlwaysUppercase = false;
    public static int emojiSize = 0;
    public static int smallSymbolColor = 0;
    public static int lowHeightKeyTextColor = 0;
    public static int keyMagnifierBackgroundColor = 0;
    public static int keyMagnifierTextColor = 0;
    public static int keyMagnifierBorderColor = 0;
    public static int addToDictionary = 1;
    public static int miniSymbolsOnKeys = 0;
    public static int miniSymbolsPlacement = 2;
    public static boolean adjustGlyphPositions = false;
    public static int suggestionsRowHeight = 100;
    public static boolean ciShowKeyPress = false;
    public static boolean morphologyFiltering = false;
    public static boolean morphologyAvailable = false;
    public static int autoFirstCapitalContext = 2;
    public static int cursorPadSwitchFlags = 2;
    public static String otherImeName = "";
    public static boolean alwaysSuggestCurrentTypedWord = false;
    public static boolean hardSpaceOnTheRight = true;
    public static boolean scrollableSuggestionsLine = false;
    public static boolean spellingCorrectionEnabled = true;
    public static boolean spellingCorrectionAggressive = false;
    public static boolean spellingCorrectionAdvanced = true;
    public static boolean spellingCorrectionMaximum = false;
    public static int spellingErrorsPerWord = 2;
    public static boolean autoCorrectionFlagA = true;
    public static boolean autoCorrectionFlagB = true;
    /**
     * These colours are written in hex with 0xff in the top byte, so each is fully opaque under
     * ARGB packing; applyTheme touches none of them.
     */
    public static int suggestionsDelimiterColor = 0xffd2d2d2;
    public static int suggestionsDelimiterShadow = 0xfff8f8f8;
    public static int suggestionsBackgroundShade = 0xffe0e0e0;
    public static int suggestionsTextColor = 0xff42489b;
    public static int suggestionsBackgroundColor = 0xfff1f1f7;
    public static int suggestionsEmphasize1Color = 0xff3366ff;
    public static int suggestionsEmphasize2Color = 0xff202020;
    public static int suggestionsInsetX = 0;
    public static int suggestionsInsetY = 0;
    public static boolean colorMarkupPrimary = true;
    public static boolean colorMarkupSecondary = true;
    public static int userTokenCandidateMark = 0;
    public static boolean fixedSuggestionsLayoutPortrait = true;
    public static boolean fixedSuggestionsLayoutLandscape = true;
    public static int nonFixedOrderingPortrait = 0;
    public static int nonFixedOrderingLandscape = 0;
    public static float nonFixedMinScalePortrait = 1.0F;
    public static float nonFixedMinScaleLandscape = 1.0F;
    public static int textClipsFontSize = 18;
    public static int keyboardSectionFlags = 0;
    public static boolean keyMagnifier = false;
    public static boolean continuousInput = false;
    public static boolean gesturesEnabled = true;
    public static int continuousInputTrackStyle = 1;
    public static int continuousInputTrackWidth = 10;
    public static float swipeSensitivityLength = 2.5F;
    public static float caretMovementSensitivity = 1.8F;
    public static boolean switchableDigitsRow = false;
    public static boolean showDiacriticsPopups = false;
    public static int swipeRetriggerDelay = 225;
    public static boolean variableSuggestionsBackground = false;
    public static int backspaceMode = 1;
    public static boolean sendUndoRedoAsShortcuts = false;
    public static boolean layoutsEdited = false;
    public static int replacementMaxLength = 1000;
    public static int searchDelay = 300;
    static int defaultKeyHeight = 56;
    static int defaultKeyWidth = 48;
    static float keyPaddingDp = 0.5F;
    static float verticalGapDp = 1.0F;
    static float keyInsetDp = 0.3F;
    static float gapDp = 0.5F;
    static float spacingDp = 1.0F;
    static int keyPaddingXBase = 10;
    static int panelRatioPortrait = 100;
    static int panelRatioLandscape = 60;
    static int sidePaddingBase = 4;
    static int extraBottomMode = 0;
    static int touchSlopBase = 20;
    static int repeatMarginBase = 20;
    static boolean bottomGapEnabled = false;
    static int flingIntervalLimit = 100;
    static float flingMinVelocityMm = 0.5F;
    static int slotWidthLimit = 1000;
    static int minBreakIndex = 3;
    static float stripWidthRatio = 1.0F;
    static int previewSize = 0;

    public static int keyNameResource(char keyCode) {
        int i;
        // Java rejects duplicate case labels, so each code maps to exactly one name, and the order
        // of the cases does not affect the result.
        switch (keyCode) {
            case '\uff01':
                i = R.string.ShiftKeyName;
                break;
            case '\uff03':
                i = R.string.GearKeyName;
                break;
            case '\uff06':
                i = R.string.ImeSwitchKeyName;
                break;
            case '\uff09':
                i = R.string.TabKeyName;
                break;
            case '\uff0a':
                i = R.string.ReturnKeyName;
                break;
            case '\uff0b':
                i = R.string.BackspaceKeyName;
                break;
            case '\uff0e':
                i = R.string.HideKeyboardKeyName;
                break;
            case '\uff0f':
                i = R.string.EmojiKeyName;
                break;
            case '\uff1c':
                i = R.string.CursorUpKeyName;
                break;
            case '\uff1d':
                i = R.string.CursorDownKeyName;
                break;
            case '\uff1e':
                i = R.string.CursorLeftKeyName;
                break;
            case '\uff1f':
                i = R.string.CursorRightKeyName;
                break;
            case '\uff20':
                i = R.string.CombinedLayoutSwitchKeyName;
                break;
            case '\uff21':
                i = R.string.DedicatedCyrLatKeyName;
                break;
            case '\uff22':
                i = R.string.SymbolKeyboardKeyName;
                break;
            case '\uff24':
                i = R.string.NumericalKeyboardKeyName;
                break;
            case '\uff2f':
                i = R.string.KeyboardVariantSelectorKeyName;
                break;
            case '\uffa0':
                i = R.string.NbspKeyName;
                break;
            case '\uffc0':
                i = R.string.MoveCursorKeyName;
                break;
            case '\uffe0':
                i = R.string.ChangePunctuationKeyName;
                break;
            case '\uffe1':
                i = R.string.SelectToEndOfTokenKeyName;
                break;
            case '\uffe2':
                i = R.string.SelectAllKeyName;
                break;
            case '\uffe5':
                i = R.string.CutKeyName;
                break;
            case '\uffe6':
                i = R.string.CopyKeyName;
                break;
            case '\uffe7':
                i = R.string.PasteKeyName;
                break;
            case '\uffe8':
                i = R.string.CursorPadKeyName;
                break;
            case '\uffe9':
                i = R.string.UndoKeyName;
                break;
            case '\uffea':
                i = R.string.RedoKeyName;
                break;
            case '\uffee':
                i = R.string.ToggleSuggestionsKeyName;
                break;
            case '\uffef':
                i = R.string.AddToDictionaryKeyName;
                break;
            case '\ufff6':
                i = R.string.ToggleDigitsRowFunctionKeyName;
                break;
            case '\ufff8':
                i = R.string.HomeKeyName;
                break;
            case '\ufff9':
                i = R.string.EndKeyName;
                break;
            default:
                i = 0;
                break;
        }
        return i;
    }

    // Rows of a layout line are separated by " |"
    public static int countLayoutSeparators(int layer, int lineIndex) {
        // layer goes through getLayoutsForMode, so any unlisted value reads defaultLayouts.
        // lineIndex must lie in 0 to 6, the length of every table, or the array access throws
        // ArrayIndexOutOfBoundsException.
        String layoutLine = getLayoutsForMode(layer)[lineIndex];
        // Starts at 1 because n separators split an entry into n + 1 rows, so an entry with no
        // separator, the empty string included, yields 1. Example: defaultLayouts[5], the digit
        // grid, has three " |" and gives 4.
        int count = 1;
        int idx = 0;
        while (true) {
            // Searching from idx, which sits just past the previous match, finds each separator
            // once; indexOf returns -1 when none is left, and that ends the loop.
            idx = layoutLine.indexOf(" |", idx);
            if (idx < 0) {
                return count;
            }
            // Advancing past both characters of the match keeps it from being found again. A run
            // such as " | |" still counts two separators, because each bar has its own preceding
            // space.
            idx += " |".length();
            count++;
        }
    }

    /**
     * Rebuilds every derived colour field from colorScheme, keyStyle, themeVariant,
     * backgroundImagePath and the custom colours. A custom colour of 0 means unset, so fully
     * transparent black cannot be chosen as an override. The custom fields feed targets that
     * differ from their names. customTextColor drives functionKeyColor. customAccentColor drives
     * both functionKeyTextColor and spaceKeyColor. customBgColor drives symbolKeyColor,
     * customPopupColor drives popupColor, and customShadowColor drives popupTextColor.
     */
    public static void applyTheme() {
        // Each branch first assigns all fourteen derived colours, so the outcome carries over no
        // values from an earlier applyTheme call.
        if (colorScheme == 1) {
            keyBgColor = -986896;
            keyLabelColor = -14671840;
            keyBgPressedColor = -11513776;
            keyBgShadowColor = -9408400;
            keyShadowColor = -4144960;
            keyTextShadowColor = -14145496;
            keyBorderColor = -5197648;
            // Only in this palette does keyStyle 0 get its own function-key shade.
            functionKeyColor = customTextColor != 0 ? customTextColor : (keyStyle == 0 ? -2763307 : -855310);
            functionKeyTextColor = customAccentColor != 0 ? customAccentColor : -14671840;
            spaceKeyColor = customAccentColor != 0 ? customAccentColor : -16777216;
            // symbolKeyColor blends the two function-key colours just computed with a fixed
            // weight, 35 here and 37 in the other branch. It is computed before the luma-based
            // text colour at the end of the method, so that later step does not feed into it.
            symbolKeyColor = customBgColor != 0 ? customBgColor : SkinPainter.blendColors(functionKeyColor, functionKeyTextColor, 35);
            popupColor = customPopupColor != 0 ? customPopupColor : -2039832;
            popupTextColor = customShadowColor != 0 ? customShadowColor : -14671840;
            // When customPopupColor is set, the border is blended from the popup and popup-text
            // colours, weighted here by SkinPainter.luma(popupColor) and in the other branch by a
            // fixed 32; otherwise a fixed border colour is used.
            popupBorderColor = customPopupColor != 0 ? SkinPainter.blendColors(popupColor, popupTextColor, SkinPainter.luma(popupColor)) : -3618616;
        } else {
            keyBgColor = -14671840;
            keyLabelColor = -986896;
            keyBgPressedColor = -9408400;
            keyBgShadowColor = -7303024;
            keyShadowColor = -12566464;
            keyTextShadowColor = -6250336;
            keyBorderColor = -13092808;
            functionKeyColor = customTextColor != 0 ? customTextColor : -3092272;
            functionKeyTextColor = customAccentColor != 0 ? customAccentColor : -15724528;
            spaceKeyColor = customAccentColor != 0 ? customAccentColor : -16777216;
            symbolKeyColor = customBgColor != 0 ? customBgColor : SkinPainter.blendColors(functionKeyColor, functionKeyTextColor, 37);
            popupColor = customPopupColor != 0 ? customPopupColor : -14472403;
            popupTextColor = customShadowColor != 0 ? customShadowColor : -5065282;
            popupBorderColor = customPopupColor != 0 ? SkinPainter.blendColors(popupColor, popupTextColor, 32) : -12958650;
        }
        // Only the background, shadow and border colours pass through adjustSaturation with
        // themeVariant; the label, pressed, function-key, space, symbol and popup colours keep
        // their palette or custom values. This runs before the background-image step, so the alpha
        // bytes written there do not go through adjustSaturation.
        keyBgColor = SkinPainter.adjustSaturation(keyBgColor, themeVariant, 21);
        keyBgShadowColor = SkinPainter.adjustSaturation(keyBgShadowColor, themeVariant, 21);
        keyShadowColor = SkinPainter.adjustSaturation(keyShadowColor, themeVariant, 21);
        keyTextShadowColor = SkinPainter.adjustSaturation(keyTextShadowColor, themeVariant, 21);
        keyBorderColor = SkinPainter.adjustSaturation(keyBorderColor, themeVariant, 21);
        // The translucency depends on the path string alone; nothing here checks that the file
        // exists or decodes.
        if (!backgroundImagePath.isEmpty()) {
            // keyTransparency is a percentage scaled to an 8-bit alpha and shifted into the top byte.
            // 50 gives 127, which is 0x7F000000. Values above 100 give more than 255, and the
            // shift pushes the extra bits out of the int, so the value must stay within 0 to 100.
            int alpha = ((keyTransparency * 255) / 100) << 24;
            // ANDing with 16777215 (0xFFFFFF) keeps the low 24 RGB bits, and the OR puts the
            // computed alpha into the freed top byte, so the popup colours' own alpha is
            // discarded.
            popupColor = (popupColor & 16777215) | alpha;
            popupBorderColor = (popupBorderColor & 16777215) | alpha;
            // The two key colours get a fixed alpha instead. -1073741824 is 0xC0000000, so their
            // top byte becomes 0xC0 (192 of 255) whatever keyTransparency says.
            keyBgColor = (keyBgColor & 16777215) | -1073741824;
            keyShadowColor = (keyShadowColor & 16777215) | -1073741824;
        }
        // When customTextColor is set but customAccentColor is not, functionKeyTextColor is
        // replaced by a value derived from the custom colour's luma, overriding the palette
        // default set in the branch above.
        if (customTextColor != 0) {
            functionKeyColor = customTextColor;
            int lum = SkinPainter.luma(functionKeyColor);
            if (customAccentColor == 0) {
                // At luma 112 or more clampColor receives lum - 200, so 200 gives 0 and 112 gives
                // -88. Below 112 it receives lum + 128, so 50 gives 178.
                if (lum >= 112) {
                    functionKeyTextColor = SkinPainter.clampColor(lum - 200);
                } else {
                    functionKeyTextColor = SkinPainter.clampColor(lum + 128);
                }
            }
        }
    }

    public static void refreshBackground(File backgroundDir, Resources resources, boolean forceReload) {
        // 30 remains the dimming when the bitmap comes from the bundled drawable, either decoded
        // directly for an empty externalKeysBitmap or as the fallback after a failed file decode.
        int dimming = 30;
        // Style 8 draws the keys from a bitmap instead of a skin spec
        if (keyStyle == 8) {
            // The bitmap is decoded again only when forceReload is true or externalKeysBitmap
            // differs from the name stored at the last load; otherwise bitmapRenderer keeps what
            // it already holds.
            if (forceReload || !lastBackgroundName.equals(externalKeysBitmap)) {
                // alpha starts as the configured percentage and becomes 30 only when the bundled
                // drawable is decoded directly.
                int alpha = externalKeysBitmapCornerSize;
                Bitmap bmp;
                // An empty name means the bundled drawable. It is dimmed by a fixed 30 rather than
                // by externalKeysBitmapCornerSize.
                if (externalKeysBitmap.isEmpty() && resources != null) {
                    bmp = BitmapFactory.decodeResource(resources, R.drawable.keys);
                    if (bmp != null) {
                        alpha = 30;
                    }
                } else {
                    // externalKeysBitmap is resolved relative to backgroundDir.
                    bmp = BitmapFactory.decodeFile(new File(backgroundDir, externalKeysBitmap).getAbsolutePath());
                }
                // Either decode above can leave bmp null, so the bundled drawable is tried here a
                // second time.
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(resources, R.drawable.keys);
                    if (bmp == null) {
                        // If that also fails, a 48 by 48 ARGB_8888 bitmap filled with one solid
                        // colour chosen by colorScheme is built, so setBackground still receives a
                        // non-null bitmap.
                        bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                        bmp.eraseColor(colorScheme == 1 ? -2039584 : -12632257);
                        // Here alpha still holds externalKeysBitmapCornerSize, because the only
                        // path that sets it to 30 also leaves bmp non-null.
                        dimming = alpha;
                    }
                } else {
                    // A bitmap from the first decode takes its dimming from alpha: 30 for the
                    // bundled drawable, externalKeysBitmapCornerSize for a file. A bitmap that
                    // only came from the fallback decode skips this branch and keeps the initial
                    // 30.
                    dimming = alpha;
                }
                // The dimming percentage is put on a 1024 scale and negated, so 50 gives -512 and
                // 100 gives -1024.
                bitmapRenderer.setBackground(bmp, -dimming * 1024 / 100);
                // Resetting to -1 makes a later switch back to any spec style fail the cache test
                // and reparse, since no keyStyle value equals -1.
                lastBitmapMode = -1;
                lastBackgroundName = externalKeysBitmap;
            }
        } else if (forceReload || lastBitmapMode != keyStyle || lastBitmapVariant != colorScheme) {
            // keyStyle indexes the eight-entry spec tables, so outside style 8 it must lie
            // in 0 to 7.
            bitmapRenderer.parseSpec(colorScheme == 1 ? darkThemeLayouts[keyStyle] : lightThemeLayouts[keyStyle], false);
            lastBitmapMode = keyStyle;
            lastBitmapVariant = colorScheme;
            // Clearing the name means a later switch to style 8 with a non-empty
            // externalKeysBitmap decodes again.
            lastBackgroundName = "";
        }
        // These two calls run on every invocation, cache hits included, so skinRenderer is
        // refreshed from bitmapRenderer even when nothing was reloaded.
        skinRenderer.copyFrom(bitmapRenderer);
        // keyStyle 6 is the only style for which applySettings receives true.
        skinRenderer.applySettings(keyStyle == 6);
    }

    /**
     * Fills all seven slots of customLayouts in place from five override entries. Slot 2 gets
     * overrides[1] and slot 5 gets overrides[6], so overrides[2] and overrides[5] are not read:
     * {a, b, c, d, e, f, g} becomes {a, b, b, d, e, g, g}. overrides needs at least seven
     * elements; a shorter one throws ArrayIndexOutOfBoundsException at overrides[6], after slots 0
     * to 4 are already replaced. Holders of the array from getLayoutsForMode(14) see the new
     * entries at once.
     */
    public static void setLayoutOverrides(String[] overrides) {
        customLayouts[0] = overrides[0];
        customLayouts[2] = overrides[1];
        customLayouts[1] = overrides[1];
        customLayouts[3] = overrides[3];
        customLayouts[4] = overrides[4];
        customLayouts[6] = overrides[6];
        customLayouts[5] = overrides[6];
    }

    public static boolean isSpecialKey(char keyCode) {
        switch (keyCode) {
            case '\uff06':
            case '\uff0e':
            case '\uff20':
            case '\uff21':
            case '\uff22':
            case '\uff24':
            case '\uffe8':
                return true;
            default:
                return false;
        }
    }

    /**
     * Picks the layout table for a mode. Every table has seven lines in the same slot order, and
     * the last two are digit grids. Modes 8 and 12 read KeyboardOptions.altLayouts on each call.
     * Mode 14 returns the mutable customLayouts. Any unlisted mode, such as 0, 1 or 13, gets
     * defaultLayouts. The static array itself is returned, so writing into one of its elements
     * changes the table for every caller.
     */
    public static String[] getLayoutsForMode(int mode) {
        switch (mode) {
            case 2:
                return layoutsMode2;
            case 3:
                return layoutsMode3;
            case 4:
                return layoutsMode4;
            case 5:
                return layoutsMode5;
            case 6:
                return layoutsMode6;
            case 7:
                return layoutsMode7;
            case 8:
                // The two mode 8 tables differ only in the bottom row of entries 0 to 4, so this
                // flag changes only that row's tokens.
                return KeyboardOptions.altLayouts ? layoutsMode8Light : layoutsMode8Dark;
            case 9:
                return layoutsMode9;
            case 10:
                return layoutsMode10;
            case 11:
                return layoutsMode11;
            case 12:
                // The flag is read on each call and decides which of two distinct arrays is
                // returned, so a caller that kept an earlier result does not see a later change of
                // the flag.
                return KeyboardOptions.altLayouts ? layoutsMode12Light : layoutsMode12Dark;
            case 14:
                return customLayouts;
            case 15:
                return layoutsMode15;
            // Negative modes and modes above 15 land here too, without an exception.
            default:
                return defaultLayouts;
        }
    }
}
