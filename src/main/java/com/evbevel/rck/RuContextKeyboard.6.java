package com.evbevel.rck;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import java.lang.reflect.Field;
import java.util.ArrayList;

import unnamed.KeyboardSettings;
import unnamed.KeyboardView;
import unnamed.CommandEncoder;
import unnamed.SymbolDecoder;
import unnamed.SuggestionStripView;
import unnamed.TextToken;
import unnamed.SearchState;
import unnamed.TextUtil;
import unnamed.TextInputState;

public class RuContextKeyboard
    extends InputMethodService
    implements KeyboardView.KeyboardActionListener, DialogInterface.OnDismissListener, SuggestionStripView.InputListener
{
    private StringBuilder singleChar = new StringBuilder( 1 );
    private StringBuilder recentText = new StringBuilder( 48 );

    private int editStart = 0;
    private int editEnd = 0;
    private Resources resources;
    private AlertDialog dialog;
    private InputHandler handler;
    private KeyboardView keyboardView;

    private boolean isLongPressing;
    private boolean autoCapEnabled;
    private boolean composing;
    private boolean shiftLocked;
    private int actionId;

    private boolean candidatesShown2;
    private int selectionStart, selectionEnd;
    private SuggestionStripView candidateView;
    private CandidateBuffer candidateBuffer = new CandidateBuffer();
    private int bestScore, bestIndex;
    private short bestPriority;
    /**
     * Sized 512 to match the 9-bit slot that considerCandidate takes from packedLetters.
     */
    private int[] candidateScores = new int[ 512 ];
    private int[] candidateStarts = new int[ 512 ];
    private short[] candidateTypes = new short[ 512 ];
    private byte[] candidateModes = new byte[ 512 ];

    private SearchState cacheStore;
    private int compLength, composeStart, candidateCount;
    private int[] bufferB, bufferC;
    private short[] bufferD;
    private int autoCapPending;
    private short autoShift;

    public static boolean pendingRefresh = false;
    private static String activationToken;
    private static int[] colorScheme = KeyboardSettings.lightSuggestionColors;
    private static int[] accentColors = KeyboardSettings.darkKeyColors;


    private static int composingEnd2, contextLimit;
    private static long lastKeyTime;

    class KeyFlags
    {
        boolean altOn;
        boolean active;
        boolean visible;
        boolean locked;

        private KeyFlags()
        {
        }
    }

    class CaseCycler
    {
        CharSequence original;
        StringBuilder working;
        int caseState;
        short[] keyCodes;
        private boolean keepOriginal;

        CaseCycler( CharSequence text, short[] data )
        {
            original = text;
            working = new StringBuilder( text.length() );
            working.append( text );
            keyCodes = data;
            // An all-caps original cannot be told apart from its upper-case step, so from all caps
            // it moves to capitalized instead of restoring.
            keepOriginal = TextUtil.isAllUpperCase( text );
        }

        void toggleCase()
        {
            // caseState records the last step. For capitalized text, 0 or below goes to all caps
            // and above 0 goes to lower case.
            if ( TextUtil.isCapitalized( working ) )
            {
                if ( caseState <= 0 )
                {
                    TextUtil.toUpperCase( working );
                    caseState = 1;
                }
                else
                {
                    TextUtil.toLowerCase( working );
                    caseState = 0;
                }
                return;
            }
            if ( TextUtil.isAllUpperCase( working ) )
            {
                if ( keepOriginal )
                {
                    TextUtil.capitalize( working );
                    caseState = 0;
                }
                else
                {
                    working.setLength( 0 );
                    working.append( original );
                    caseState = 0;
                }
                return;
            }
            // Any other text alternates between lower case and capitalized.
            if ( caseState > 0 )
            {
                TextUtil.toLowerCase( working );
                caseState = 0;
            }
            else
            {
                TextUtil.capitalize( working );
                caseState = 1;
            }
        }
    }

    enum PopupType
    {
        None,
        GearMenu,
        Confirmation,
        KeyboardVariantSelector,
        ClipContextMenu,
        EmojiPopupMenu,
        EditKeyMenu,
        EditKeyDialog
    }

    private static boolean hasDuplicateBytes(int high, int low )
    {
        /* True when the two bytes of high, or the two 5-bit fields of low, are equal */
        if ( ( ( high >> 8 ) & 0xFF ) == ( high & 0xFF ) ) return true;
        // Example: high 0x4141 has equal bytes, and low 0x21 has 1 in both 5-bit fields.
        if ( ( ( low >> 5 ) & 0x1F ) == ( low & 0x1F ) ) return true;
        return false;
    }

    private boolean considerCandidate( int len, int itch, short pWeight, int packedLetters, boolean flag )
    {
        boolean accepted = false;
        // The low 9 bits select one of the 512 slots, e.g. packedLetters 0x3A05 gives slot 5.
        int slot = packedLetters & 0x1FF;

        if ( candidateModes[ slot ] == 2 )
        {
            int type = candidateTypes[ slot ] & 0xFFFF;
            /* Types whose high and low bytes are equal are skipped */
            if ( ( type >>> 8 ) == ( type & 0xFF ) )
                return accepted;
        }
        // Either a higher priority or a higher score is enough. All three best fields are then
        // replaced together, so bestScore can drop when priority rises.
        if ( bestPriority < pWeight || bestScore < itch )
        {
            accepted = true;
            bestPriority = pWeight;
            bestScore = itch;
            bestIndex = len;
        }

        return accepted;
    }

    private boolean hasExactMatch( ArrayList<TextToken> bumper )
    {
        boolean result = false;

        for ( TextToken m : bumper )
        {
            // insertSuggestion sets flags 2 for capitalized suggestions, and skip must also be
            // nonzero.
            if ( m.flags == 2 && m.skip != 0 )
            {
                result = true;
                break;
            }
        }

        return result;
    }

    private boolean updateContext( boolean expected, boolean saveXO )
    {
        boolean result = false;

        // A non-collapsed selection only resets the tracked state and returns false.
        if ( selectionStart != selectionEnd )
        {
            TextInputState.reset( false );
        }
        else
        {
            recentText.setLength( 0 );
            InputConnection connection = getCurrentInputConnection();
            if ( connection != null )
            {
                if ( candidatesShown2 == false )
                {
                    CharSequence now;
                    // Without candidates, only 24 characters before the cursor are kept in
                    // recentText, which isSentenceStart(true) reads. With candidates, 64 before
                    // and 48 after go to applyCompletion, with null read as empty.
                    int amount = 24;

                    TextInputState.reset( false );
                    now = connection.getTextBeforeCursor( amount, 0 );
                    if ( now != null ) recentText.append( now );
                }
                else
                {
                    CharSequence recent;
                    CharSequence following;
                    int characters = 64;
                    int amountCompletion = 48;

                    recent = connection.getTextBeforeCursor( characters, 0 );
                    following = connection.getTextAfterCursor( amountCompletion, 0 );
                    TextInputState.applyCompletion(
                        ( recent == null ) ? ( "" ) : ( recent ),
                        ( following == null ) ? ( "" ) : ( following ),
                        selectionStart, contextLimit, saveXO
                    );
                }

                if ( autoCapEnabled == true && keyboardView != null )
                {
                    // Message 195 is sent only when the needed capitals state differs from the
                    // current one. arg1 1 turns capitals on from 0, arg1 0 turns them off from 1,
                    // and other states are left alone.
                    switch ( keyboardView.getNextCapitals() )
                    {
                        case 0:
                        {
                            if ( isSentenceStart( true ) || shiftLocked == true && isCursorAtBoundary( true ) == true )
                            {
                                Message msg = Message.obtain();
                                msg.what = 195;
                                msg.arg1 = 1;
                                handler.sendMessage( msg );
                            }
                            break;
                        }

                        case 1:
                        {
                            if ( !isSentenceStart( true ) && !( shiftLocked == true &&
                                                                isCursorAtBoundary( true ) == true ) )
                            {
                                Message msg = Message.obtain();
                                msg.what = 195;
                                msg.arg1 = 0;
                                handler.sendMessage( msg );
                            }
                            break;
                        }
                    }
                }

                if ( expected == true )
                {
                    // Collapses the composing region to the cursor.
                    connection.setComposingRegion( selectionStart, selectionStart );
                }

                result = true;
            }
        }

        return result;
    }

    private int resolveShiftState( int currentState )
    {
        switch ( currentState )
        {
            case 1:
            case 2:
            {
                // States 1 and 2 become 2 while composing and 1 otherwise. Other states pass
                // through.
                currentState = ( composing == true ) ? ( 2 ) : ( 1 );
            }
        }

        return currentState;
    }

    public static int getDialogTheme( boolean local )
    {
        int result;

        // local picks the light variant. Material themes are looked up by name, and a failed
        // lookup gives light Holo even for a dark request. Below 21, API 17 and up gives dark Holo
        // when local is false. Everything else gets light Holo.
        if ( Build.VERSION.SDK_INT >= 21 )
        {
            try
            {
                String name = ( local == true ) ? ( "Theme_Material_Light_Dialog" )
                              : ( "Theme_Material_Dialog" );
                Field field = android.R.style.class.getField( name );
                result = field.getInt( null );
            }
            catch ( Exception ignored )
            {
                result = android.R.style.Theme_Holo_Light;
            }
        }
        else
        {
            if ( Build.VERSION.SDK_INT >= 17 && local == false )
            {
                result = AlertDialog.THEME_HOLO_DARK;
            }
            else
            {
                result = AlertDialog.THEME_HOLO_LIGHT;
            }
        }

        return result;
    }

    private long computeKeyCode( int code, int data, int needed, int firstLength, short secondBlock, short min )
    {
        long result = 0;

        // The code sequence has firstLength+1 entries ending in min. Only lengths 1 and 2 fill the
        // leading entries, low byte of secondBlock first: firstLength 2 with secondBlock 0x0201
        // gives codes 1, 2, min. Other lengths keep whatever earlier codes cacheStore holds.
        cacheStore.length = firstLength + 1;
        cacheStore.codes[ firstLength ] = min;
        switch ( firstLength )
        {
            case 1:
                cacheStore.codes[ 0 ] = (short)( secondBlock & 0xFF );
                break;
            case 2:
                cacheStore.codes[ 0 ] = (short)( secondBlock & 0xFF );
                cacheStore.codes[ 1 ] = (short)( ( secondBlock >>> 8 ) & 0xFF );
                break;
        }

        // Data at or below 0xF7FF walks the primary range with mode 21. Higher data uses the
        // alternate range fields and mode 22. lookupWordIndex splits on the same 0xF7FF boundary.
        if ( data <= 0xF7FF )
        {
            cacheStore.rangeStart = data;
            cacheStore.rangeEnd = needed;
            if ( CommandEncoder.walkState( cacheStore, 21, firstLength ) )
            {
                // Packs the result into one long: range start in the low bits, range end from bit
                // 19, and bit 38 (0x4000000000) set when status is nonzero. Each bound must fit in
                // 19 bits or the fields overlap. Example: start 0x100, end 0x200 and status 0 give
                // 0x10000100. A failed walk returns 0.
                result = ( ( ( long )( cacheStore.rangeStart ) ) |
                           ( ( ( long )( cacheStore.rangeEnd ) ) << 19L ) |
                           ( cacheStore.status == 0 ? ( 0 ) : ( 0x4000000000L ) ) );
            }
        }
        else
        {
            cacheStore.altRangeStart = data;
            cacheStore.altRangeEnd = needed;
            if ( CommandEncoder.walkState( cacheStore, 22, firstLength ) )
            {
                result = ( ( ( long )( cacheStore.altRangeStart ) ) |
                           ( ( ( long )( cacheStore.altRangeEnd ) ) << 19L ) |
                           ( cacheStore.status == 0 ? ( 0 ) : ( 0x4000000000L ) ) );
            }
        }

        return result;
    }

    /**
     * Swaps the pairs A/M, B/P, C/F, D/T and E/5, and all other characters pass through. Applying
     * it twice returns the input: "BAD" becomes "PMT".
     */
    private static String swapCharPairs( String input )
    {
        String result;

        int length = input.length();
        StringBuilder builder = new StringBuilder( length );
        for ( int n = 0; n < length; n++ )
        {
            char letter = input.charAt( n );

            switch ( letter )
            {
                case 'A':
                    letter = 'M';
                    break;
                case 'B':
                    letter = 'P';
                    break;
                case 'C':
                    letter = 'F';
                    break;
                case 'D':
                    letter = 'T';
                    break;
                case 'E':
                    letter = '5';
                    break;
                case 'F':
                    letter = 'C';
                    break;
                case 'M':
                    letter = 'A';
                    break;
                case 'P':
                    letter = 'B';
                    break;
                case 'T':
                    letter = 'D';
                    break;
                case '5':
                    letter = 'E';
                    break;
            }

            builder.append( letter );
        }

        result = builder.toString();

        return result;
    }

    private void moveCursorToWordStart( InputConnection target )
    {
        int wordStart;

        // Runs only when both ends are non-negative and the selection is collapsed or start lies
        // past end.
        if ( selectionStart >= 0 && selectionEnd >= 0 && selectionStart >= selectionEnd )
        {
            int textAmount;
            CharSequence text = target.getTextBeforeCursor( 48, 0 );
            textAmount = ( text == null ) ? ( 0 ) : ( text.length() );
            if ( textAmount != 0 )
            {
                boolean okay = false;
                // Scans back from the cursor for the last character above 0x20, skipping spaces
                // and control characters.
                for ( int amount = textAmount - 1; amount >= 0; amount-- )
                {
                    if ( text.charAt( amount ) >= 0x21 )
                    {
                        okay = true;
                        wordStart = TextUtil.findWordStart( text, amount );
                        // Selects from the start of that word up to the cursor, clamped at 0.
                        // Example: selectionEnd 100, 48 characters fetched and a word start at 40
                        // give a selection of 92 to 100.
                        target.setSelection( Math.max( selectionEnd - ( textAmount - wordStart ), 0 ),
                                             selectionStart );
                        break;
                    }
                }

                // If all fetched text is whitespace, all of it is selected. No text at all selects
                // one character back.
                if ( okay == false ) target.setSelection( Math.max( selectionEnd - textAmount, 0 ), selectionStart );
            }
            else
            {
                target.setSelection( Math.max( selectionEnd - 1, 0 ), selectionStart );
            }
        }

    }

    private void handleKeyChar( InputConnection target, char character )
    {
        switch ( character )
        {
            case 0xFF0B:
            {
                sendKeyCode( target, KeyEvent.KEYCODE_DEL );
                break;
            }

            case 0xFF0A:
            {
                if ( actionId != EditorInfo.IME_ACTION_UNSPECIFIED )
                {
                    target.performEditorAction( actionId );
                }
                else
                {
                    sendKeyCode( target, KeyEvent.KEYCODE_ENTER );
                }
                break;
            }

            // Falls through on purpose, so this code is typed as a space.
            case 0xFFC8:
            {
                character = ' ';
            }

            default:
            {
                // Characters below 0x20 are dropped.
                if ( character >= 0x20 )
                {
                    // With no view the state is -1, so neither branch below touches the view.
                    int state = ( keyboardView == null ) ? ( -1 ) : ( keyboardView.getNextCapitals() );

                    // Under shift lock a space turns next-capitals back on. Any other character
                    // clears a one-shot capital.
                    if ( shiftLocked == true && character == ' ' )
                    {
                        if ( state == 0 )
                            keyboardView.setNextCapitals( 1 );
                    }
                    else
                    {
                        if ( state == 1 )
                            keyboardView.setNextCapitals( 0 );
                    }

                    singleChar.setCharAt( 0, character );
                    composingEnd2 = selectionStart + 1;
                    // Setting the composing region to the selection before committing makes the
                    // character replace any selected text, all in one batch. composingEnd2 marks
                    // the position just after it.
                    target.beginBatchEdit();
                    target.setComposingRegion( selectionStart, selectionEnd );
                    target.commitText( singleChar, 1 );
                    target.endBatchEdit();
                }

                break;
            }
        }
    }

    private void insertSuggestion( CharSequence target, int stackPos )
    {
        int clampedLen;

        // Suggestions are cut to 63 characters. Empty text adds nothing.
        clampedLen = Math.min( target.length(), 63 );
        if ( clampedLen != 0 )
        {
            TextToken additional;
            byte flags = 2;

            additional = CommandEncoder.blockPool.obtain();
            additional.weight = 0;
            // Flags 2 marks a suggestion of at least two characters starting with an upper-case
            // letter. hasExactMatch looks for this flag.
            if ( target.length() < 2 || TextUtil.isUpperCaseLetter( target.charAt( 0 ) ) == false )
                flags = 0;

            additional.flags = flags;
            additional.text.append( target, 0, clampedLen );
            CommandEncoder.appendWeightsLimited( additional.keys.codes, 0, additional.text, clampedLen );
            additional.keys.length = clampedLen;
            additional.limit = 63;
            // A position past the end of the stack appends.
            SymbolDecoder.nodeStack.add( Math.min( stackPos, SymbolDecoder.nodeStack.size() ), additional );
        }
    }

    private void resetState( boolean fullReset, int expected )
    {
        if ( candidateView != null )
        {
            candidateView.clear();
        }

        candidateBuffer.reset();
        // Only a non-full reset clears the node stack and pool. A full reset keeps them.
        if ( fullReset == false )
        {

            SymbolDecoder.nodeStack.clear();
            CommandEncoder.blockPool.clear();

        }

        autoCapPending = expected;
        SymbolDecoder.dictReader.count = ( KeyboardSettings.disableAnimation == false ) ?
                                         ( 127 ) : ( 107 );
        SymbolDecoder.dictReader.start = ( keyboardView != null &&
                                           keyboardView.hasLeftSwipeKey() == false );
        SymbolDecoder.dictReader.end = SymbolDecoder.dictReader.marker;
    }

    private boolean getOptionFlag()
    {
        // editStart is read as a boolean resource id. 0 is not a valid id and gives false.
        return ( editStart != 0 ) ? ( resources.getBoolean( editStart ) ) : ( false );
    }

    private boolean isSentenceStart( boolean useTrackedText )
    {
        boolean result = true;

        // A cursor at offset 0 always counts as a sentence start.
        if ( selectionStart != 0 )
        {
            // Pending composing text rules out a sentence start.
            if ( TextInputState.composing.length() == 0 )
            {
                if ( candidatesShown2 == false )
                {
                    CharSequence input;
                    int trackedLen;
                    boolean okay = false;

                    if ( useTrackedText == false )
                    {
                        InputConnection connection = getCurrentInputConnection();
                        // No connection reads as not a sentence start, but null text before the
                        // cursor reads as one. Empty text also ends as true because the loop does
                        // not run.
                        if ( connection == null ) return false;
                        input = connection.getTextBeforeCursor( 8, 0 );
                        if ( input == null ) return true;
                    }
                    else
                    {
                        input = recentText;
                    }

                    trackedLen = input.length() - 1;

                    for ( int a = trackedLen; a >= 0; a-- )
                    {
                        char letter = input.charAt( a );

                        switch ( letter )
                        {
                            case '\r':
                            case '\n':
                                return true;

                            case ' ':
                                okay = true;
                                continue;
                        }

                        // Newlines return at once and spaces are skipped. A period counts only
                        // with at least one space after it, so "end. " is a start and "e.g." is
                        // not. Other characters defer to isSentenceTerminator.
                        return ( letter == '.' ) ? ( okay ) : ( TextUtil.isSentenceTerminator( letter ) );
                    }
                }
                else
                {
                    result = ( TextInputState.mode == 1 ) ||
                             ( TextInputState.pendingCount != 0 &&
                               TextUtil.isSentenceTerminator( TextInputState.lastChar ) );
                }
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    private int lookupWordIndex( int slot )
    {
        int bucket, packedBlockData, smart;

        packedBlockData = candidateTypes[ slot ] & 0xFFFF;
        // The bucket joins two payload lookups: the entry for the low type byte shifted left 5,
        // ORed with the entry for the high byte.
        bucket = SymbolDecoder.payload[ ( packedBlockData & 255 ) ] << 5;
        bucket |= SymbolDecoder.payload[ ( packedBlockData >>> 8 ) ];

        int min = candidateScores[ slot ];
        int max = candidateStarts[ slot ];

        // The two cached words in bufferB and bufferC count only while bufferD tags the bucket
        // with the current autoShift. The top bit is masked off for the range test but kept in the
        // returned value.
        if ( bufferD[ bucket ] == autoShift )
        {
            int str = bufferB[ bucket ] & 0x7FFFFFFF;
            if ( str >= min && str < max ) return bufferB[ bucket ];

            str = bufferC[ bucket ] & 0x7FFFFFFF;
            if ( str >= min && str < max ) return bufferC[ bucket ];
        }

        // Past 0xF7FF nothing is read and the result is 0. Otherwise the int at bucket*4 + lastZ
        // holds two 16-bit word indexes, low half tried first. Each must lie in [min, max) and
        // pass matchesMask, else 0.
        if ( min > 0xF7FF )
        {
            smart = 0;
        }
        else
        {
            int i, bitmask;

            i = SymbolDecoder.lastN;
            bitmask = CommandEncoder.dataBuffer.getInt
                      ( ( bucket << 2 ) + SymbolDecoder.lastZ );
            smart = bitmask & 0xFFFF;
            if ( smart < min || smart >= max || !CommandEncoder.matchesMask( smart, i ) )
            {
                smart = bitmask >>> 16;
                if ( smart < min || smart >= max || !CommandEncoder.matchesMask( smart, i ) )
                    smart = 0;
            }
        }
        return smart;
    }

    private int computeCapsMode( boolean preferShift )
    {
        int result = 0;
        int targetCaps = ( keyboardView == null ) ? ( 0 ) : ( keyboardView.getNextCapitals() );

        // Order matters. Auto-capitals in TextInputState mode 1 win first, then shift lock (2),
        // then a caps state above 1 (3), then a capitalized composing word (1). autoCapPending is
        // returned only when it is 4 or preferShift is set, else 0.
        if ( autoCapEnabled == true && targetCaps <= 1 && TextInputState.mode == 1 &&
             ( TextInputState.composing.length() == 0 ||
               TextUtil.isTitleCaseLetter( TextInputState.composing.charAt( 0 ) ) ) )
        {
            result = 1;
        }
        else
        {
            if ( shiftLocked == true )
            {
                result = 2;
            }
            else
            {
                if ( targetCaps > 1 )
                {
                    result = 3;
                }
                else
                {
                    if ( TextInputState.composing.length() > 0 &&
                         TextUtil.isTitleCaseLetter( TextInputState.composing.charAt( 0 ) ) )
                    {
                        result = 1;
                    }
                    else
                    {
                        result = ( autoCapPending == 4 || preferShift == true ) ? ( autoCapPending ) : ( 0 );
                    }
                }
            }
        }

        return result;
    }

    private void updateSuggestion( char letter )
    {
        int len, winPosition, minLen;
        TextToken m;
        short targetWeight = -1;

        if ( SymbolDecoder.nodeStack.size() != 0 )
        {
            int filter = SymbolDecoder.dictReader.errors;
            m = SymbolDecoder.nodeStack.get( 0 );
            len = m.keys.length;

            // Only the top stack token is reworked, and only once it has 6 or more keys.
            if ( len >= 6 )
            {
                winPosition = CommandEncoder.findBackwardMatch( m.keys.codes, 0, len );
                // A negative match, or a match at 0 on a token longer than 6 keys, falls back to
                // 1. Tokens under 10 keys cap the position at 2. Example: len 8 and a match at 4
                // give winPosition 2 and prefixLength 6.
                if ( winPosition >= 0 && ( winPosition != 0 || len <= 6 ) )
                {
                    if ( winPosition > 2 && len < 10 ) winPosition = 2;
                }
                else
                {
                    winPosition = 1;
                }

                int prefixLength = m.keys.length - winPosition;
                cacheStore.length = prefixLength;
                targetWeight = CommandEncoder.charWeightTable
                               [ ( CommandEncoder.charToIndex[ letter ] & 255 ) ];

                // If the typed letter's weight already occurs in the tail after the prefix,
                // nothing changes.
                for ( int i = prefixLength; i < len; i++ )
                    if ( CommandEncoder.charWeightTable[
                                m.keys.codes[ i ] ] == targetWeight )
                        return;

                for ( int i = 0; i < prefixLength; i++ )
                    cacheStore.codes[ i ] = CommandEncoder.charWeightTable[
                                                m.keys.codes[ i ] ];

                cacheStore.rangeStart = 0;
                // Entries longer than the token plus one are skipped, with one more allowed when
                // winPosition is 0 or 1. Example: len 8 with winPosition 2 gives minLen 9.
                minLen = len + 1 + ( winPosition <= 1 ? 1 : 0 );
                boolean matches;
                int cursor = 0, match = -1;

                matches = CommandEncoder.walkState( cacheStore, 7, 0 );
                if ( matches == true )
                {
                    for ( int i = cacheStore.rangeStart, j = cacheStore.rangeEnd; i < j; i++ )
                    {
                        int entryFreq = CommandEncoder.readCodeLength( i, filter );

                        if ( entryFreq > minLen || entryFreq == 0 ||
                                CommandEncoder.hasCodeBefore( i, targetWeight,
                                                              prefixLength ) == false )
                        {
                            continue;
                        }

                        int itch = CommandEncoder.getGlyphWidth( i );
                        if ( itch > match )
                        {
                            cursor = i;
                            match = itch;
                        }
                    }

                    // The alternate range is scanned only when the primary range gave no pick,
                    // with cursor 0 standing for none.
                    if ( cursor == 0 )
                    {
                        for ( int i = cacheStore.altRangeStart, j = cacheStore.altRangeEnd; i < j; i++ )
                        {
                            int entryFreq = CommandEncoder.readCodeLength( i, filter );

                            if ( entryFreq > minLen || entryFreq == 0 ||
                                    CommandEncoder.hasCodeBefore( i, targetWeight,
                                                                  prefixLength ) == false )
                            {
                                continue;
                            }

                            int itch = CommandEncoder.getGlyphWidth( i );
                            if ( itch > match )
                            {
                                cursor = i;
                                match = itch;
                            }
                        }
                    }

                    // With bestScore at 0, considerCandidate replaces this pick with any positive
                    // score or higher priority.
                    if ( cursor != 0 )
                    {
                        bestScore = 0;
                        bestIndex = cursor;
                    }
                }
            }
        }
    }

    private void commitComposing( int start, int end )
    {
        InputConnection connection = getCurrentInputConnection();
        if ( connection != null )
        {
            int s;
            boolean noSuggest;

            s = TextInputState.scratchBuffer.length();
            composingEnd2 = start + s;
            // The scratch buffer must hold at least one character. With a trailing space the
            // cursor goes back before that space: start 10 and "word " put it at 14.
            noSuggest = ( TextInputState.scratchBuffer.charAt( s - 1 ) == ' ' );

            connection.beginBatchEdit();
            connection.setComposingRegion( start, end );
            if ( noSuggest == true )
            {
                connection.commitText( TextInputState.scratchBuffer, 1 );
                connection.setSelection( start + s - 1, start + s - 1 );
            }
            else
            {
                connection.commitText( TextInputState.scratchBuffer, 1 );
            }
            // Composing bookkeeping is cleared inside the batch. resetComposing runs after the
            // batch ends.
            composeStart = -1;
            candidateCount = 0;
            compLength = 0;
            isLongPressing = false;
            TextInputState.scratchBuffer.setLength( 0 );
            connection.endBatchEdit();
            editEnd = 1;
            resetComposing( true, true, true );
        }
    }

}
