package com.evbevel.rck;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import unnamed.KeyboardListener;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardView;
import unnamed.CommandEncoder;
import unnamed.TokenTable;
import unnamed.TokenListAdapter;
import unnamed.ExpansionFiles;
import unnamed.SymbolDecoder;
import unnamed.KeyboardSettings;
import unnamed.SuggestionStripView;
import unnamed.TextUtil;
import unnamed.ClipHistory;
import unnamed.TextInputState;

/**
 * Input method service that also listens for key actions, for dismissal of its own dialogs and for
 * input from the suggestion strip. Much of its state is static and is reached through instance.
 */
public class RuContextKeyboard extends InputMethodService
    implements
        KeyboardView.KeyboardActionListener,
        DialogInterface.OnDismissListener,
        SuggestionStripView.InputListener {

    private static int savedMode;
    private static Typeface symbolTypeface;
    static SoundPool soundPool;
    private static RuContextKeyboard instance;
    private static KeyboardListener keyboardListener;
    private static long lastEventTime;
    private static String lastPackageName;
    private static int expectedCursorPos;
    public static boolean profileListShown;
    private static int contextLimit;
    private static boolean restartPending;

    private static int[] scratch = new int[3];

    private int mode;
    private int inputPos;
    private int candidateIndex;
    private int candidateCount;
    private int historyIndex;
    private int keyCodeCount;

    private KeyboardView keyboardView;
    private AlertDialog dialog;
    private SharedPreferences preferences;
    private Resources resources;
    private Locale locale;

    private int pendingCount;
    private int selectionStart;
    private int selectionEnd;
    private short autoShift;
    private boolean wordCommitted;
    private int repeatCount;
    private boolean shiftLocked;
    private boolean symbolsMode;

    private PopupState popupState = PopupState.None;

    private int capitalizeNext = 0;

    private StringBuilder recentText = new StringBuilder(48);
    private StringBuilder commitBuffer = new StringBuilder(64);

    File dataDir = null;

    private int lastCommitEnd = -1;
    private int lastCandidateEnd = -1;
    private int lastWordScore = 0;

    private CandidateBuffer candidateBuffer = new CandidateBuffer();

    private int[] bufferA;
    private int[] bufferB;
    private int[] bufferC;
    private short[] bufferD;
    private int[] bufferE;

    private KeyboardHandler handler;

    /**
     * Holds the enabled and checked states of the two toggles while the profile list disables
     * them, so switching back restores them.
     */
    class KeyFlags {
        boolean active;
        boolean locked;
        boolean visible;
        boolean altOn;

        private KeyFlags() {}
    }

    /**
     * Tracks which popup is open; None means no dialog is showing.
     */
    enum PopupState { None, GearMenu, Confirmation, KeyboardVariantSelector, ClipContextMenu, EmojiPopupMenu, EditKeyMenu, EditKeyDialog }

    /**
     * Only the first selected character changes case. An uppercase first letter is lowered;
     * otherwise a lowercase one is raised. A character without case matches the first test and is
     * written back unchanged.
     */
    private void toggleFirstLetterCase() {
        InputConnection connection = getCurrentInputConnection();
        CharSequence selectedText = connection.getSelectedText( 0 );

        if ( selectedText != null && selectedText.length() != 0 ) {
            char first = selectedText.charAt( 0 );
            char lower = CommandEncoder.toLowerCase( first );
            char upper = CommandEncoder.toUpperCase( first );

            if ( upper == first ) {
                connection.beginBatchEdit();
                // The composing region is set to the selection bounds so that commitText replaces
                // exactly the selected text. The length does not change, so the same bounds select
                // it again. The batch makes the editor see a single change.
                connection.setComposingRegion( selectionStart, selectionEnd );
                connection.commitText( String.format( "%c%s", Character.valueOf( lower ),
                        selectedText.subSequence( 1, selectedText.length() )), 1 );
                connection.setSelection( selectionStart, selectionEnd );
                connection.endBatchEdit();

            } else if ( lower == first ) {
                connection.beginBatchEdit();
                connection.setComposingRegion( selectionStart, selectionEnd );
                connection.commitText( String.format( "%c%s", Character.valueOf( upper ),
                        selectedText.subSequence( 1, selectedText.length() )), 1 );
                connection.setSelection( selectionStart, selectionEnd );
                connection.endBatchEdit();
            }
        }
    }

    /**
     * The whole selection is uppercased if any character it checks changes under uppercasing;
     * otherwise it is lowercased. The conversion itself uses the keyboard's locale.
     */
    private void toggleSelectionCase() {
        boolean toUpper = false;
        InputConnection connection = getCurrentInputConnection();
        CharSequence selectedText = connection.getSelectedText( 0 );
        int length = selectedText != null ? selectedText.length() : 0;

        if ( selectedText != null && length != 0 ) {
            // the case of the first characters decides the direction
            int checked = Math.min( length, 16 );

            for ( int i = 0; i < checked; i++ ) {
                char ch = selectedText.charAt( i );

                if ( CommandEncoder.toUpperCase( ch ) != ch ) {
                    toUpper = true;
                    break;
                }
            }

            String text = selectedText.toString();
            String converted = toUpper ? text.toUpperCase( locale ) : text.toLowerCase( locale );

            connection.beginBatchEdit();
            connection.setComposingRegion( selectionStart, selectionEnd );
            connection.commitText( converted, 1 );
            connection.setSelection( selectionStart, selectionEnd );
            connection.endBatchEdit();
        }
    }

    // cycles the punctuation mark before the cursor: . , ? !
    private void cyclePunctuation() {
        // This runs only with a bare cursor; a selection is left alone.
        if ( selectionStart == selectionEnd ) {
            InputConnection connection = getCurrentInputConnection();
            int spaces;
            char punct;

            // Before a word is committed, the mark and trailing spaces are read from recentText,
            // which is filled from up to 24 characters before the cursor when it is empty. After a
            // commit, TextInputState supplies both.
            if ( !wordCommitted ) {
                int length = recentText.length();

                if ( length == 0 ) {
                    CharSequence before = connection.getTextBeforeCursor( 24, 0 );

                    if ( before == null || before.length() == 0 ) {
                        return;
                    }

                    recentText.append( before );
                    length = recentText.length();
                }

                int end = length;

                // This walks back over trailing spaces. end stops one past the last non-space, or
                // stays 0 when the text is empty or all spaces.
                while ( end != 0 ) {
                    end--;

                    if ( recentText.charAt( end ) != ' ' ) {
                        end++;
                        break;
                    }
                }

                if ( end == 0 ) {
                    return;
                }

                // Example: "ok.  " gives length 5, end 3, spaces 2, and punct '.'.
                spaces = length - end;
                end--;
                punct = recentText.charAt( end );

            } else {
                punct = TextInputState.lastChar;
                spaces = TextInputState.pendingCount;
            }

            // More than 8 trailing spaces leaves the text unchanged.
            if ( spaces <= 8 ) {
                int cursor = selectionStart;
                char replacement;

                switch ( punct ) {
                    case '!':
                        replacement = '.'; break;
                    case ',':
                        replacement = '?'; break;
                    case '.':
                        replacement = ','; break;
                    case '?':
                        replacement = '!'; break;
                    default:
                        return;
                }

                // The mark sits spaces+1 characters before the cursor. Example: cursor 10 and
                // spaces 2 give start 7. The range 7..10 is replaced by the new mark and two
                // spaces, and expectedCursorPos becomes 10, so the cursor does not move.
                int start = selectionStart - spaces - 1;

                commitBuffer.setLength( spaces + 1 );
                commitBuffer.setCharAt( 0, replacement );

                for ( int i = 1; i <= spaces; i++ ) {
                    commitBuffer.setCharAt( i, ' ' );
                }

                expectedCursorPos = commitBuffer.length() + start;

                connection.beginBatchEdit();
                connection.setComposingRegion( start, cursor );
                connection.commitText( commitBuffer, 1 );
                connection.endBatchEdit();

                // When neither the old nor the new mark is a comma, the cached character is
                // patched in place. When a comma is added or removed, the whole input state is
                // rebuilt instead.
                if ( replacement != ',' && punct != ',' ) {
                    if ( wordCommitted ) {
                        TextInputState.lastChar = replacement;
                    } else {
                        // Because spaces was counted from the end of recentText, this index is the
                        // mark found above.
                        recentText.setCharAt( recentText.length() - spaces - 1, replacement );
                    }
                } else {
                    refreshInputState( true, true, true );
                }
            }
        }
    }

    /**
     * This does nothing until a service instance exists.
     */
    private static void resizeKeyboardPanels() {
        if ( instance != null ) {
            int h = KeyboardMetrics.panelOffset + KeyboardMetrics.topInset;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) instance.keyboardView.getLayoutParams();
            // Width 0 lets the weights split the row. The keyboard takes bottomMargin parts of 100
            // and the candidate list the rest, so 70 gives 70:30.
            lp.width = 0;
            lp.height = h;
            lp.weight = KeyboardMetrics.bottomMargin;

            instance.keyboardView.setLayoutParams( lp );

            lp = (LinearLayout.LayoutParams) instance.candidateList.getLayoutParams();
            lp.width = 0;
            // The candidate list height follows the keyboard rect bottom, read after the
            // keyboard's params are set.
            lp.height = instance.keyboardView.getKeyboardRect().bottom;
            lp.weight = 100 - KeyboardMetrics.bottomMargin;

            instance.candidateList.setLayoutParams( lp );

            instance.candidateList.setVisibility( View.VISIBLE );

            ClipHistory.trim();

            instance.keyboardView.setCursorPadMode( true );
        }
    }

    private void cycleKeyboardMode() {
        // The mode cycles 0 → 1 → 2 → 0. Any other value is left as is, but the view is still
        // updated.
        switch ( KeyboardSettings.columnSpacing ) {
            case 0:
                KeyboardSettings.columnSpacing = 1; break;
            case 1:
                KeyboardSettings.columnSpacing = 2; break;
            case 2:
                KeyboardSettings.columnSpacing = 0; break;
        }

        if ( keyboardView != null ) {
            keyboardView.setSymbolSet( KeyboardSettings.columnSpacing, true );
        }
    }

    /**
     * The variant dialog works on the current orientation only. Portrait reads labelSize and
     * writes the Portrait keys; landscape uses iconSize and the Landscape keys.
     */
    private void showVariantSelector() {
        int resId = getDialogTheme( KeyboardSettings.keyboardLayoutId == 1 );

        final AlertDialog.Builder builder = new AlertDialog.Builder( this, resId );

        View layout = LayoutInflater.from( this ).inflate( R.layout.selectkeyboardvariant, null );

        builder.setView( layout );

        final ListView variantList = (ListView) layout.findViewById( R.id.keyboardVariantsListView );
        final ToggleButton digitToggle = (ToggleButton) layout.findViewById( R.id.toggleButtonDigitKeys );
        final ToggleButton cursorToggle = (ToggleButton) layout.findViewById( R.id.toggleButtonCursorKeys );
        final TextView profilesButton = (TextView) layout.findViewById( R.id.textViewProfilesButton );

        final VariantAdapter variantAdapter = new VariantAdapter( this );
        final TokenListAdapter listAdapter = new TokenListAdapter( this );

        int orientId = KeyboardMetrics.portrait ? KeyboardSettings.labelSize : KeyboardSettings.iconSize;
        final int baseId = RuContextKeyboardPreferences.mapLayoutVariant( orientId, false );

        final KeyFlags savedState = new KeyFlags();

        int pos = variantAdapter.findPositionForValue( baseId );

        variantAdapter.setSelectedIndex( pos );

        variantList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                if ( variantList.getAdapter() == variantAdapter ) {
                    variantAdapter.setSelectedIndex( position );

                    if ( position >= 0 ) {
                        String str = variantAdapter.values[position];

                        try {
                            int anchor = Integer.parseInt( str );

                            // The setup rule is reapplied for each clicked variant, and variant 7
                            // always disables the cursor toggle. A value that does not parse
                            // leaves both toggles as they were.
                            digitToggle.setEnabled( RuContextKeyboardPreferences.mapLayoutVariant( anchor, true ) ==
                                    RuContextKeyboardPreferences.mapLayoutVariant( anchor, false ) ? false : true );

                            cursorToggle.setEnabled( anchor == 7 ? false : true );

                        } catch ( Exception err ) { }
                    }
                } else {
                    listAdapter.setSelectedIndex( position );
                }
            }
        });

        // The digit toggle is usable only when mapping with the flag on gives a different variant
        // than baseId. It starts checked when the stored value is not the flag-off form.
        if ( RuContextKeyboardPreferences.mapLayoutVariant( orientId, true ) != baseId ) {
            digitToggle.setChecked( orientId != baseId );
        } else {
            digitToggle.setEnabled( false );
        }

        cursorToggle.setChecked( KeyboardSettings.useRipple );

        if ( ExpansionFiles.names.isEmpty() ) {
            // The flag is static, so the dialog reopens on whichever list was shown last. It is
            // forced off when there are no profiles.
            profileListShown = false;

            profilesButton.setVisibility( View.GONE );

        } else {
            digitToggle.setTextScaleX( 0.9f );
            cursorToggle.setTextScaleX( 0.9f );

            profilesButton.setTypeface( symbolTypeface );
            profilesButton.setTextColor( KeyboardSettings.keyboardLayoutId == 1 ? 0xFF2F2F2F : 0xFFE8E8E8 );

            profilesButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    if ( variantList.getAdapter() == variantAdapter ) {
                        profileListShown = true;

                        savedState.active  = digitToggle.isEnabled();
                        savedState.locked  = digitToggle.isChecked();
                        savedState.visible = cursorToggle.isEnabled();
                        savedState.altOn   = cursorToggle.isChecked();

                        digitToggle.setEnabled( false );
                        digitToggle.setChecked( false );

                        cursorToggle.setEnabled( false );
                        cursorToggle.setChecked( false );

                        variantList.setAdapter( listAdapter );

                        profilesButton.setTextColor( KeyboardSettings.keyboardLayoutId == 1 ? 0xFF000000 : 0xFFFFFFFF );

                    } else {
                        profileListShown = false;

                        digitToggle.setEnabled( savedState.active );
                        digitToggle.setChecked( savedState.locked );
                        cursorToggle.setEnabled( savedState.visible );
                        cursorToggle.setChecked( savedState.altOn );

                        profilesButton.setTextColor( KeyboardSettings.keyboardLayoutId == 1 ? 0xFF2F2F2F : 0xFFE8E8E8 );

                        variantList.setAdapter( variantAdapter );
                    }
                }
            });

            // When the dialog reopens on the profile list, the toggle states set above are saved
            // and the toggles disabled, as a click on the profiles button would do.
            if ( profileListShown ) {
                savedState.active  = digitToggle.isEnabled();
                savedState.locked  = digitToggle.isChecked();
                savedState.visible = cursorToggle.isEnabled();
                savedState.altOn   = cursorToggle.isChecked();

                digitToggle.setEnabled( false );
                digitToggle.setChecked( false );

                cursorToggle.setEnabled( false );
                cursorToggle.setChecked( false );

                profilesButton.setTextColor( KeyboardSettings.keyboardLayoutId == 1 ? 0xFF000000 : 0xFFFFFFFF );
            }
        }

        variantList.setAdapter( profileListShown ? listAdapter : variantAdapter );

        final RuContextKeyboard browserRef = this;

        builder.setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int event ) {
                dialog = null;
                popupState = PopupState.None;

                // OK applies whichever list is showing: a layout variant for the current
                // orientation, or a profile.
                if ( variantList.getAdapter() == variantAdapter ) {
                    int idx = variantAdapter.getSelectedIndex();

                    if ( idx >= 0 ) {
                        String str = variantAdapter.values[idx];
                        int oldVal = KeyboardMetrics.portrait ? KeyboardSettings.labelSize : KeyboardSettings.iconSize;

                        try {
                            int val = Integer.parseInt( str );

                            val = RuContextKeyboardPreferences.mapLayoutVariant( val, digitToggle.isChecked() );

                            if ( KeyboardMetrics.portrait ) {
                                KeyboardSettings.labelSize = val;
                            } else {
                                KeyboardSettings.iconSize = val;
                            }
                        } catch ( Exception err ) { }

                        boolean wasDouble = KeyboardSettings.useRipple;
                        boolean wasRipple = RuContextKeyboardPreferences.mapLayoutVariant( oldVal, false ) != oldVal;

                        KeyboardSettings.useRipple = cursorToggle.isChecked();

                        int newVal = KeyboardMetrics.portrait ? KeyboardSettings.labelSize : KeyboardSettings.iconSize;

                        boolean newDouble = digitToggle.isEnabled() && digitToggle.isChecked();

                        int oldCount = (wasDouble ? 1 : 0) + (wasRipple ? 1 : 0);
                        int newCount = (newDouble ? 1 : 0) + (KeyboardSettings.useRipple ? 1 : 0);

                        // Example: a value other than 15 with 4 separators and neither old flag
                        // set gives 180. The same layout with the cursor toggle on gives 214, so a
                        // portrait size of 50 becomes about 59.4, capped at 65; the landscape cap
                        // is 50. For value 15, only the cursor flag adds 34.
                        int oldLen = 45 * KeyboardSettings.countLayoutSeparators( oldVal, 1 ) +
                                (oldVal == 15 ? 34 * (wasDouble ? 1 : 0) : 34 * oldCount - (wasRipple ? 45 : 0));

                        int newLen = 45 * KeyboardSettings.countLayoutSeparators( newVal, 1 ) +
                                (newVal == 15 ? 34 * (KeyboardSettings.useRipple ? 1 : 0) : 34 * newCount - (newDouble ? 45 : 0));

                        // keep the key size when the number of rows changes
                        if ( oldLen != newLen ) {
                            if ( KeyboardMetrics.portrait ) {
                                KeyboardSettings.popupRadius = Math.min( newLen * KeyboardSettings.popupRadius / oldLen, 65.0f );
                            } else {
                                KeyboardSettings.keyRadius = Math.min( newLen * KeyboardSettings.keyRadius / oldLen, 50.0f );
                            }
                        }

                        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences( browserRef ).edit();

                        if ( KeyboardMetrics.portrait ) {
                            ed.putString( "KeyboardVariantPortrait", str );
                            ed.putBoolean( "DigitsRowPortrait", digitToggle.isChecked() );
                            // The size is stored as a string, rounded to the nearest integer.
                            ed.putString( "KeyboardSizePortrait", String.valueOf( (int) (KeyboardSettings.popupRadius + 0.5f) ));

                        } else {
                            ed.putString( "KeyboardVariantLandscape", str );
                            ed.putBoolean( "DigitsRowLandscape", digitToggle.isChecked() );
                            ed.putString( "KeyboardSizeLandscape", String.valueOf( (int) (KeyboardSettings.keyRadius + 0.5f) ));
                        }

                        ed.putBoolean( "AdditionalCursorKeys", cursorToggle.isChecked() );
                        ed.apply();

                        KeyboardMetrics.updateMetrics( browserRef );

                        if ( keyboardView != null ) {
                            keyboardView.redrawKeys();
                        }
                    }

                } else {
                    int idx = listAdapter.getSelectedIndex();

                    if ( idx >= 0 ) {
                        String str = ExpansionFiles.names.get( idx );

                        // The window is hidden before the profile load. Message 280 with arg1 1 is
                        // posted 250 ms later whether or not the load succeeded.
                        hideWindow();

                        // Metrics, background, theme and views are refreshed only when the profile
                        // loaded.
                        if ( ExpansionFiles.load( browserRef, dataDir, preferences, resources, str )) {
                            KeyboardMetrics.updateMetrics( browserRef );

                            KeyboardSettings.refreshBackground( dataDir, resources, true );
                            KeyboardSettings.applyTheme();

                            if ( keyboardView != null ) {
                                refreshViews( keyboardView.getPanel() );
                            }
                        }

                        Message msg = Message.obtain();
                        msg.what = 280;
                        msg.arg1 = 1;
                        handler.sendMessageDelayed( msg, 250L );
                    }
                }
            }
        });

        builder.setNegativeButton( R.string.Cancel, null );

        dialog = builder.create();

        // OK clears dialog and resets popupState to None.
        popupState = PopupState.KeyboardVariantSelector;

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow( DialogInterface dialog ) {
                if ( variantList.getAdapter() == variantAdapter ) {
                    variantList.setSelection( variantAdapter.getSelectedIndex() );
                }
            }
        });

        dialog.setCanceledOnTouchOutside( true );
        dialog.setOnDismissListener( this );

        Window win = dialog.getWindow();

        WindowManager.LayoutParams lp = win.getAttributes();

        // An input method service has no activity window, so the dialog borrows the keyboard
        // view's window token as an attached dialog. keyboardView must be non-null here. Clearing
        // FLAG_DIM_BEHIND keeps the app behind the dialog undimmed.
        lp.token = keyboardView.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

        win.setAttributes( lp );
        win.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        dialog.show();
    }

    private void deleteBeforeCursor() {
        boolean doShift = false;
        int prev = TextInputState.composing.length();

        if ( prev > 0 ) {
            int first, last;

            // The current candidate's bounds are reused only while the active entry's word length
            // equals the composing length. Otherwise idleCount gives the start, or a search when
            // it is 0, and the end is -1.
            if ( candidateBuffer.current != null && SymbolDecoder.activeEntry.wordLength == prev ) {
                first = candidateBuffer.current.startValue;
                last = candidateBuffer.current.endValue;

            } else {
                first = TextInputState.idleCount != 0 ? TextInputState.idleCount : CommandEncoder.searchMatch( TextInputState.composing, true );
                last = -1;
            }

            // The last composing character is read before setComposing, and it decides whether the
            // next letter is capitalized.
            char c = TextInputState.composing.charAt( prev - 1 );

            TextInputState.setComposing( TextInputState.composing, first, last, true, false, contextLimit );

            if ( TextUtil.isStrongChar( c ) || TextUtil.isClosingPunct( c )) {
                doShift = true;
            }

            updatePriorityKeys();

        } else {
            char c = TextInputState.lastChar;

            // With nothing composing, capitalization follows lastChar only when no spaces are
            // pending.
            if ( TextInputState.pendingCount == 0 ) {
                if ( TextUtil.isStrongChar( c ) || TextUtil.isClosingPunct( c )) {
                    doShift = true;
                }
            }
        }

        if ( doShift ) {
            capitalizeNext = 1;
        }
    }

    private void scanPendingKeys() {
        // a new stamp marks the slots filled in this pass; the stamps are cleared when it wraps around
        autoShift++;

        // Zero is never used as a stamp because cleared slots hold zero. On wrap-around every slot
        // is reset, so a slot stamped 65536 passes ago cannot look current.
        if ( autoShift == 0 ) {
            autoShift++;

            Arrays.fill( bufferD, (short) 0 );
        }

        keyCodeCount = 0;

        int remain;
        // keyCodeCount was just zeroed, so this is 200 when the glyph width check gives 255 and 50
        // otherwise.
        int limit = remain = Math.min( 200 - keyCodeCount, CommandEncoder.getGlyphWidth( SymbolDecoder.blockSize ) == 255 ? 200 : 50 );

        // symbols read in this first run are flagged with the high bit
        for ( ; remain > 0 && SymbolDecoder.offsetU != 0; remain-- ) {
            int symbol = SymbolDecoder.nextSymbol();

            if ( symbol == 0 ) {
                break;
            }

            int enc = CommandEncoder.lookupClass( symbol );

            // A class already hit in this pass keeps its first symbol in bufferB and stores only
            // the next one in bufferC. Zero in bufferC means no second symbol yet; any later
            // symbols for the class are dropped.
            if ( bufferD[enc] == autoShift ) {
                if ( bufferC[enc] == 0 ) bufferC[enc] = symbol | 0x80000000;

            } else {
                // This is the first hit for this class in this pass. It takes the symbol and
                // clears a second symbol left over from an older pass.
                bufferB[enc] = symbol | 0x80000000;
                bufferC[enc] = 0;
                bufferD[enc] = autoShift;
            }
        }

        // This counts the symbols taken in the first run. A zero symbol breaks out before remain
        // is decremented, so it is not counted. Example: limit 50 and remain 38 give 12.
        pendingCount = limit - remain;

        if ( KeyboardSettings.hideDelay != 0 ) {
            int n = TokenTable.lookupTokens( SymbolDecoder.blockSize, (short) 0, bufferE );

            for ( int i = 0; i < n; i++ ) {
                int t = bufferE[i];

                // Tokens above CommandEncoder.bufferLimit are skipped. When hideDelay is 0,
                // bufferA gets nothing and keyCodeCount stays 0.
                if ( t <= CommandEncoder.bufferLimit ) {
                    bufferA[keyCodeCount++] = t;
                }
            }
        }

        // At most two switches to the next candidate are allowed, and fewer when wordCount is
        // below 2.
        int attempts = Math.min( SymbolDecoder.wordCount, 2 );
        int budget = 120;

        while ( true ) {
            scan: {
                if ( remain > 0 ) {
                    int symbol = SymbolDecoder.nextSymbol();

                    // An exhausted stream spends one attempt to advance the candidate and then
                    // continues with a fresh run of up to 50 symbols. A zero right after the
                    // switch ends the scan.
                    if ( symbol == 0 ) {
                        if ( attempts == 0 ) {
                            break scan;
                        }

                        attempts--;

                        if ( !CommandEncoder.advanceCandidate()) {
                            break scan;
                        }

                        symbol = SymbolDecoder.nextSymbol();

                        if ( symbol == 0 ) {
                            break scan;
                        }

                        remain = Math.min( budget, 50 );
                    }

                    budget--;

                    int enc = CommandEncoder.lookupClass( symbol );

                    // Same first/second rule as the first run. These symbols lack the high bit, so
                    // symbols from the first run stay distinguishable.
                    if ( bufferD[enc] == autoShift ) {
                        if ( bufferC[enc] == 0 ) {
                            bufferC[enc] = symbol;
                        }

                    } else {
                        bufferB[enc] = symbol;
                        bufferC[enc] = 0;
                        bufferD[enc] = autoShift;
                    }

                    remain--;
                    budget--;
                    continue;
                }
            }

            // This is reached when remain runs out or the scan breaks. It returns once budget or
            // attempts are spent. Otherwise it moves to the next candidate and refills remain; a
            // failed switch also ends the method.
            if ( budget <= 0 || attempts == 0 ) {
                return;
            }

            attempts--;

            if ( !CommandEncoder.advanceCandidate()) {
                break;
            }

            remain = Math.min( budget, 50 );
        }
    }
}
