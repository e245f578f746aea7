package com.evbevel.rck;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import unnamed.ActionStore;
import unnamed.ClipHistory;
import unnamed.CommandEncoder;
import unnamed.Dictionary;
import unnamed.EmojiTable;
import unnamed.ExpansionFiles;
import unnamed.KeyboardMetrics;
import unnamed.KeyboardSettings;
import unnamed.KeyboardView;
import unnamed.SubstTable;
import unnamed.SuggestionStripView;
import unnamed.TextToken;
import unnamed.TextUtil;
import unnamed.TokenTable;
import unnamed.WordDictionary;

public class RuContextKeyboard extends InputMethodService 
implements KeyboardView.KeyboardActionListener, DialogInterface.OnDismissListener, SuggestionStripView.InputListener {

    enum CursorMode{
        MoveCaret,
        MoveSelection
    }
    enum KeyLayer{
        Primary,
        LongTap,
        Mini
    }
    enum ContextFetchState{
        None,
        GetInitialContext,
        AppendPrefix
    }
    enum PopupType{
        None,
        GearMenu,
        Confirmation,
        KeyboardVariantSelector,
        ClipContextMenu,
        EmojiPopupMenu,
        EditKeyMenu,
        EditKeyDialog
    }
    private int currentKeyIndex;
    private int keyCount;
    private View inputView;
    private SuggestionStripView candidateView;
    private AlertDialog dialog;
    private int lastCandidateEnd = -1;
    private int lastCandidateIndex;
    private boolean hasText;
    private View candidateContainer2;
    private int paddingLeft;
    private int selectionStart, selectionEnd;
    private int composingLength;
    private int repeatCount;
    private int composingLength2;
    private int actionId;
    private SharedPreferences preferences;
    private int editEnd = 0;
    private boolean shiftLocked;
    private int candidateCount2;
    private int appendBase;
    private CandidateBuffer candidateBuffer = new CandidateBuffer();
    private int[] bestLinks = new int[512];
    private int[] altLinks = new int[512];
    private int[] bitSets = new int[512];
    private int commitToken;
    private KeyboardView keyboardView;
    private static RuContextKeyboard instance;
    private static Dictionary dictionary;
    private static int contextLimit;
    private static boolean composing2;
    private static boolean candidatesShown;
    private static boolean capsEnabled;
    /**
     * committedEnd and composingEnd2 use -1 to mean that no own edit is pending.
     */
    private static int committedEnd;
    private static int composingEnd2;

    private static int[] colorScheme = KeyboardSettings.clipBackgroundColors;
    private static int[] accentColors = KeyboardSettings.clipTextColors;
    private static int[] customColors = new int[3];
    private static long lastKeyTime;
    private static long lastLongTapTime;
    // placeholder value, to be replaced with the real salt
    private static final byte[] keyBlob = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public void initPreferences(){
        File dataDir = this.dataDir;
        SharedPreferences preferences = this.preferences;

        // Each table is loaded only once per process. ClipHistory and ExpansionFiles are reloaded
        // on every call. dataDir and preferences must be set first.
        if(!SubstTable.isLoaded()){
            SubstTable.loadFromFile(dataDir, preferences);
        }
        if(!WordDictionary.isLoaded()){
            WordDictionary.loadDictionary(dataDir, preferences);
        }
        if(!ActionStore.isLoaded()){
            ActionStore.loadDefault(dataDir, preferences);
        }
        // The token table is needed only when hideDelay is nonzero.
        if(KeyboardSettings.hideDelay != 0 && !TokenTable.isLoaded()){
            TokenTable.load(dataDir, preferences);
        }
        ClipHistory.load(dataDir, preferences);
        if(KeyboardSettings.hasSdk21){
            // The buffer is cleared first so text from an earlier call does not remain ahead of
            // the stored AdditionalEmojis. If that key is missing, the buffer ends up empty.
            KeyboardSettings.textBuffer.setLength(0);
            KeyboardSettings.textBuffer.append(
                preferences.getString("AdditionalEmojis", ""));
            EmojiTable.loadTable(dataDir, preferences);
        }
        ExpansionFiles.scan(dataDir);
    }
    boolean autoCommit = true;
    private int capitalizeNext = 0;
    private InputHandler handler;
    static Vibrator vibrator;
    File dataDir = null;
    CursorMode caretMode = CursorMode.MoveCaret;
    private int[] bufferA;
    private int[] scratchBuffer;
    private Counter holderState;

    class CandidateAdapter extends BaseAdapter{
        private Context context;
        private byte[] colorIndices = new byte[0x20];

        public void resetColorIndices(){
            for(int i=0;i<colorIndices.length;++i){
                colorIndices[i] = (byte)(i % 3);
            }
        }
        /**
         * Drops entry i by shifting later entries left. The last entry steps on to the next color,
         * so the 0, 1, 2 cycle continues at the tail. For i = 31 the loop does nothing, and only
         * the last entry advances.
         */
        public void advanceColorIndex(int i){
            for(int j=i+1;j<colorIndices.length;++j){
                colorIndices[j-1] = colorIndices[j];
            }
            colorIndices[colorIndices.length-1] = (byte)(
                (colorIndices[colorIndices.length-1]+1)%3);
        }
        /**
         * Makes room at the front. The new first entry is one step back in the cycle, so …0, 1, 2
         * becomes 2, 0, 1, 2…, and neighbours stay different.
         */
        public void rotateColorIndices(){
            for(int i=colorIndices.length-1;i>0;--i){
                colorIndices[i] = colorIndices[i-1];
            }
            colorIndices[0] = (byte)((colorIndices[0] + 2)%3);
        }
        public CandidateAdapter(Context context){
            this.context = context;
        }
        // shortens a clip to at most 8 lines or 200 characters
        private CharSequence ellipsize(CharSequence text){
            int textLength = text.length();
            int maxLen = Math.min(textLength, 0xc8);
            int newlineCount = 0;
            CharSequence formatted;

            // Newlines are counted only within the first 200 characters. A clip whose eighth
            // newline comes later is cut by length instead.
            for(int i=0;i<maxLen;++i){
                if(text.charAt(i) == 0xa){
                    ++newlineCount;
                    if(newlineCount == 8){
                        formatted = String.format("%s\u2026", new Object[]{text.subSequence(0, i-1)});
                        return formatted;
                    }
                }
            }
            if(maxLen < textLength){
                // This keeps the first 200 characters and a tail after the ellipsis. A
                // 250-character clip keeps the last 3 characters. A 202-character clip keeps only
                // the last one, because 200 + 3 is not below 202.
                formatted = String.format("%s\u2026%s", new Object[]{text.subSequence(0,maxLen),
                                        (maxLen + 3 < textLength) ? 
                                            text.subSequence(textLength - 3, textLength) : 
                                            text.subSequence(textLength - 1, textLength)});
            }
            else {formatted = text;}
            return formatted;
        }

        @Override
        public int getCount()
        {
            // The list always shows at least columnSpan rows. Rows beyond the history get an empty
            // string from getItem.
            return Math.max(KeyboardSettings.columnSpan, ClipHistory.size());
        }

        @Override
        public long getItemId(int p1)
        {
            return p1;
        }

        @Override
        public Object getItem(int p1)
        {
            CharSequence s = ""; 
            if(p1 < ClipHistory.size()){
                s = ellipsize(ClipHistory.getClip(p1));
            }
            return s;
        }

        @Override
        public View getView(int p1, View p2, ViewGroup p3)
        {
            TextView textView = (p2 instanceof TextView) ? (TextView)p2 : new TextView(context);
            textView.setPadding(12,12,12,12);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KeyboardMetrics.textScale);
            // colorIndices holds 32 entries, so positions must stay below 32. Its values are 0 to
            // 2, so both color arrays need at least 3 entries.
            textView.setTextColor(accentColors[colorIndices[p1]]);
            textView.setBackgroundColor(colorScheme[colorIndices[p1]]);
            textView.setText((CharSequence)getItem(p1));
            return textView;
        }
    }
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd){
        // lastLongTapTime is reused as the time of the previous selection update. The old value is
        // kept for the 100 ms repeat test below.
        long oldLongTapTime = lastLongTapTime;
        lastLongTapTime = SystemClock.uptimeMillis();
        super.onUpdateSelection(
            oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        this.selectionStart = newSelStart;
        this.selectionEnd = newSelEnd;

        // Collapsing a selection to a cursor ends candidate display and clears the pending-edit
        // marker.
        if(oldSelStart != oldSelEnd && newSelStart == newSelEnd ) {
            candidatesShown = false;
            composingEnd2 = -1;
        }
        // While candidates are shown, only the selection fields are updated.
        if(candidatesShown) {
            return;
        }
        // An update that lands exactly on composingEnd2 with an empty selection is taken as the
        // echo of the edit that set that marker. The marker is consumed, and composing is not
        // reset. Priority keys are refreshed only when the cursor differs from committedEnd.
        if(composingEnd2 == newSelStart && newSelStart == newSelEnd) {
            composingEnd2 = -1;

            if(committedEnd != selectionStart){
                updatePriorityKeys();
            }
            committedEnd = -1;
            return;
        }
        // Any other update invalidates the marker, so it matches at most the next update.
        composingEnd2 = -1;

        // the same selection reported again within 100 ms is ignored
        if(newSelStart == oldSelStart && newSelEnd == oldSelEnd
            && lastLongTapTime - oldLongTapTime < 100L) {
            return;
        }
        capitalizeNext = 0;
        capsEnabled = false;

        if(newSelStart != newSelEnd) { //selection
            // Suggestions and priority keys are cleared only when a selection starts, not while it
            // grows. Bit 0x1000000 of candidateCount2 also asks for the cursor pad, unless that
            // pad is already up.
            if(oldSelStart == oldSelEnd) {
                if(candidateView != null) {
                    candidateView.beginSuggestions(0,0,0,0,false,0, true);
                }
                if(keyboardView != null && keyboardView.hasSwipeHints()) {
                    keyboardView.setPriorityKeysForCharOrds(0);
                }
                if((candidateCount2 & 0x1000000) != 0 && keyboardView != null
                    && keyboardView.getPanel() != KeyboardView.KeyboardMode.CursorPad){
                    Message msg = Message.obtain();
                    msg.what = 160;
                    handler.sendMessage(msg);
                }
            }
            return;
        }

        // A plain cursor move outside the cases above ends composing.
        resetComposing(true, true, false);
    }

    @Override
    public void onWindowHidden(){
        super.onWindowHidden();
        // The navigation bar color is touched only on API 23 and up.
        if(Build.VERSION.SDK_INT >= 23){
            setNavBarColor(false);
        }
    }
    @Override
    public void onWindowShown(){
        super.onWindowShown();
        if(Build.VERSION.SDK_INT >= 23){
            setNavBarColor(isInputViewShown());
        }
    }

    public void deleteKeysFile(){
        // A missing file is not an error. File.delete reports failure by its return value, which
        // is ignored here.
        try {
            File keysFile = new File(dataDir, "keys.dat");
            keysFile.delete();
        }catch(Exception e){
        }
    }
    public void loadSounds(){
        // At most 2 click sounds play at once.
        soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
        for(int i=0;i<clickSoundIds.length;++i){
            // Slot 0 of scratchBuffer is left unused, so a setting index of 0 means "no sound".
            // This is why the play methods test the index against 0. scratchBuffer needs at least
            // clickSoundIds.length + 1 entries.
            scratchBuffer[i + 1] = soundPool.load(this, clickSoundIds[i], 1);
        }
    }

    static SoundPool soundPool;
    @Override
    public void setCandidatesView(View view){
        this.candidateContainer2 = view;
        super.setCandidatesView(view);
    }
    @Override
    public void setInputView(View view){
        this.inputView = view;
        super.setInputView(view);
    }

    class KeySoundPlayer implements Runnable{
        private SoundPool soundPool;
        private Vibrator vibrator;
        private long lastPlay = 0;
        KeySoundPlayer(SoundPool soundPool, Vibrator vibrator){
            this.soundPool = soundPool;
            this.vibrator = vibrator;
        }
        public void playModifierSound(){
            long t = SystemClock.uptimeMillis();
            // Feedback is skipped if less than shadowSpread ms have passed since the last sound.
            // playDeleteSound and vibrateOnly neither check nor update lastPlay.
            if(t - lastPlay > KeyboardSettings.shadowSpread){
                // Bit 1 of shadowLayers enables vibration for modifier and enter keys. Bit 0
                // enables it for characters and vibrateOnly.
                if(vibrator != null && (KeyboardSettings.shadowLayers & 2) != 0){
                    vibrator.vibrate(KeyboardSettings.fontSizeSp);
                }
                if(KeyboardSettings.keyReleaseFrameY != 0){
                    soundPool.play(scratchBuffer[KeyboardSettings.keyReleaseFrameY],
                        KeyboardSettings.popupScaleX,KeyboardSettings.popupScaleX,64,0,1.0f);
                }
                lastPlay = t;
            }
        }
        public void playCharSound(char c){
            long t = SystemClock.uptimeMillis();
            if(t - lastPlay > KeyboardSettings.shadowSpread){
                if(vibrator != null && (KeyboardSettings.shadowLayers & 1) != 0){
                    vibrator.vibrate(KeyboardSettings.fontSizeSp);
                }
                int soundId;
                float scale;
                switch(c){
                    default:
                        soundId = scratchBuffer[KeyboardSettings.animationFrames];
                        scale = KeyboardSettings.keyPressScaleX;
                        break;
                    case 0xff0a:
                        soundId = scratchBuffer[KeyboardSettings.keyReleaseFrame];
                        scale = KeyboardSettings.keyPressScaleY;
                        break;
                    case 0xff0b:
                        soundId = scratchBuffer[KeyboardSettings.keyPressFrameY];
                        scale = KeyboardSettings.keyReleaseScaleY;
                        break;
                    case ' ':
                        soundId = scratchBuffer[KeyboardSettings.keyPressFrame];
                        scale = KeyboardSettings.keyReleaseScaleX;
                        break;
                }
                // A slot that was never loaded holds 0 and is not played.
                if(soundId != 0){
                    soundPool.play(soundId, scale, scale, 64, 0, 1.0f);
                }
                lastPlay = t;
            }
        }
        public void playEnterSound(){
            long t = SystemClock.uptimeMillis();
            if(t - lastPlay > KeyboardSettings.shadowSpread){
                if(vibrator != null && (KeyboardSettings.shadowLayers & 2) != 0){
                    vibrator.vibrate(KeyboardSettings.fontSizeSp);
                }
                if(KeyboardSettings.popupFrame != 0){
                    soundPool.play(scratchBuffer[KeyboardSettings.popupFrame],
                        KeyboardSettings.damping,KeyboardSettings.damping,64,0,1.0f);
                }
                lastPlay = t;
            }
        }
        public void playDeleteSound(){
            if(KeyboardSettings.popupFrameY != 0){
                soundPool.play(scratchBuffer[KeyboardSettings.popupFrameY],
                    KeyboardSettings.fadeAlpha,KeyboardSettings.fadeAlpha,64,0,1.0f);
            }
        }
        public void vibrateOnly(){
            if(vibrator != null && (KeyboardSettings.shadowLayers & 1) != 0){
                // This vibration lasts no longer than 12 ms.
                vibrator.vibrate(Math.min(KeyboardSettings.fontSizeSp,12));
            }
        }
        @Override
        public void run(){
            // This loop never exits, and an interrupt only starts the next round. holderState is
            // read on every round, so it must be set before this runs.
            while(true){
                try{
                    int t;
                    Counter c = holderState;
                    synchronized(c){
                        // The wait times out after 500 ms. A wake-up with nothing posted reads 0
                        // and falls to the default case. The count is taken and zeroed under the
                        // lock, so each posted value is handled at most once.
                        c.wait(500);
                        t = c.count;
                        c.count = 0;
                        // the top bits select the feedback kind, the low 16 bits carry the character
                        switch(t & 0xf8000000){
                            case 0x8000000:
                                vibrateOnly();
                                break;
                            case 0x10000000:
                                playCharSound((char)(t & 0x0000ffff));
                                break;
                            case 0x20000000:
                                playModifierSound();
                                break;
                            case 0x40000000:
                                playEnterSound();
                                break;
                            case 0x80000000:
                                playDeleteSound();
                                break;
                            default:
                                break;
                        }
                    }
                }catch(InterruptedException e){
                }
            }
        }
    }
    class KeyFlags{
        boolean visible, active, altOn, locked;

        private KeyFlags(){
        }
    }
    class ModeHolder{
        KeyLayer kind;
        ModeHolder(KeyLayer kind){
            this.kind = kind;
        }
    }

    class KeyboardVariantAdapter extends BaseAdapter{
        private int selectedIndex = -1;
        private Context context;
        String[] names;
        String[] values;
        private int normalBackground;
        private int selectedBackground;
        private int textColor;

        public KeyboardVariantAdapter(Context context){
            this.context = context;
            Resources resources = context.getResources();
            names = resources.getStringArray(R.array.KeyboardVariantNames);
            values = resources.getStringArray(R.array.KeyboardVariantValues);
            normalBackground = KeyboardSettings.colorTheme == 1 ?
                android.R.color.background_light : android.R.color.background_dark;
            selectedBackground = KeyboardSettings.colorTheme == 1 ? -738737 : -12815480;
            textColor = KeyboardSettings.colorTheme == 1 ? -14145496 : -1250068;
        }

        public int getSelectedIndex(){
            return selectedIndex;
        }

        /**
         * Returns 0 both when no value matches and when a value fails to parse. A miss is
         * therefore indistinguishable from a match on the first entry.
         */
        public int indexOfValue(int value){
            int i = 0;
            try{
                for(;i<values.length;++i){
                    if(Integer.parseInt(values[i]) == value){
                        return i;
                    }
                }
                return 0;
            }catch(Exception e){
                return 0;
            }
        }

        /**
         * Redraws only on a real change.
         */
        public void setSelectedIndex(int index){
            if(index != selectedIndex){
                selectedIndex = index;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount()
        {
            return names.length;
        }

        @Override
        public Object getItem(int p1)
        {
            Integer value;
            try{
                value = Integer.parseInt(values[p1]);
            }catch(Exception e){
                value = 0;
            }
            return value;
        }

        @Override
        public long getItemId(int p1)
        {
            return p1;
        }

        @Override
        public View getView(int p1, View p2, ViewGroup p3)
        {
            TextView textView;
            if(p2 == null){
                textView = null;
            }else{
                // A recycled view is reused only if it holds itemTextView. Otherwise a fresh item
                // is inflated.
                textView = (TextView)p2.findViewById(R.id.itemTextView);
            }
            if(textView == null){
                p2 = LayoutInflater.from(context).inflate(R.layout.listviewitem, null);
                textView = (TextView)p2.findViewById(R.id.itemTextView);
            }
            textView.setBackgroundColor(p1 == selectedIndex ? selectedBackground : normalBackground);
            textView.setTextColor(textColor);
            textView.setText(names[p1]);
            return p2;
        }
    }

    static class InputHandler extends Handler{
        /**
         * The reference is static, so every handler shares it, and the last one constructed
         * decides which service is reached. The weak reference lets the service be collected while
         * messages are still queued.
         */
        private static WeakReference<RuContextKeyboard> keyboardRef;
        private StringBuilder textBuffer;

        InputHandler(RuContextKeyboard keyboard){
            keyboardRef = new WeakReference<RuContextKeyboard>(keyboard);
            textBuffer = new StringBuilder(1);
            textBuffer.setLength(1);
        }

        @Override
        public void handleMessage(Message msg)
        {
            RuContextKeyboard keyboard = keyboardRef.get();
            final boolean WORD_ONLY = false;
            final boolean FULL_WORD = true;
            switch(msg.what){
                case 120:

                    // Only the message whose arg1 equals keyCount acts. The increment makes any
                    // other queued message with the same value stale.
                    if(msg.arg1 == keyboard.keyCount){
                        ++keyboard.keyCount;
                        keyboard.updateKeyState(FULL_WORD);
                    }
                    break;
                case 140:
                    //deleting
                    if(keyboard.composingLength2 == msg.arg1 &&
                        keyboard.selectionStart > 0){

                        keyboard.sendCtrlModifier();
                        InputConnection inputConnection = keyboard.getCurrentInputConnection();
                        if(inputConnection != null){
                            keyboard.deleteWordBeforeCursor(inputConnection, false);
                        }
                        Message next = Message.obtain();
                        next.what = 140;
                        next.arg1 = msg.arg1;
                        ++keyboard.composingLength;
                        this.sendMessageDelayed(next, KeyboardSettings.maxKeyboardWidth);
                    }
                    break;
                case 170:
                    keyboard.processChar((char)msg.arg1);
                    break;
                case 165:
                    // Messages carry the key index that was current when they were posted. Those
                    // from an earlier key are dropped. arg2 nonzero asks for the full word.
                    if(msg.arg1 == keyboard.currentKeyIndex ){
                        keyboard.updateCandidateList(msg.arg2!=0 ? FULL_WORD : WORD_ONLY);
                    }
                    break;
                case 180:
                    if(msg.arg1 == keyboard.currentKeyIndex ){
                        capsEnabled = false;
                        keyboard.appendBase = 0;

                        keyboard.appendTyped(msg.arg2!=0 ? FULL_WORD : WORD_ONLY);
                    }
                    break;
                case 190:
                    if(msg.arg1 == keyboard.currentKeyIndex ){
                        capsEnabled = false;
                        keyboard.requestSuggestions(msg.arg2!=0 ? FULL_WORD : WORD_ONLY);
                    }
                    break;
                case 160://showing cursor-pad
                    keyboard.showCursorPad();
                    break;
                case 130://key repeat
                    // composingLength doubles as the repeat-step counter and must be nonzero to
                    // continue. composingLength2 must still equal arg1, otherwise this repeat
                    // belongs to a released key and stops.
                    if(keyboard.composingLength != 0 && keyboard.composingLength2== msg.arg1){
                        InputConnection inputConnection = keyboard.getCurrentInputConnection();
                        if(inputConnection != null){
                            int delay = 0;
                            switch(msg.arg2){
                                default:
                                    // in selection mode the key is sent with shift held
                                    keyboard.sendKeyCodeWithMeta(inputConnection, msg.arg2,
                                        keyboard.caretMode != CursorMode.MoveCaret ?
                                        KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0
                                    );
                                    // Holding the key speeds up the repeat. Each step shortens
                                    // keyHeightScale by popupScale, down to a floor of
                                    // popupOffset. With 400, 50 and 100, the delays run 400, 350,
                                    // 300, 250, 200, 150, 100, 100 ms.
                                    delay = (int)KeyboardSettings.keyHeightScale;
                                    KeyboardSettings.keyHeightScale = Math.max(
                                    KeyboardSettings.keyHeightScale - KeyboardSettings.popupScale,
                                    KeyboardSettings.popupOffset);
                                    
                                    break;
                                case KeyEvent.KEYCODE_DEL:
                                    delay = KeyboardSettings.candidateHeight;
                                    // For the first candidateSpacing steps, single key events are
                                    // sent. After that, characters are removed in batches through
                                    // deleteSurroundingText.
                                    if(keyboard.composingLength <= KeyboardSettings.candidateSpacing){
                                        keyboard.updateTrimState();
                                        keyboard.sendKeyCode(inputConnection, msg.arg2);
                                        break;
                                    }
                                    
                                    // the longer the key is held, the more characters go per step
                                    int length  = keyboard.composingLength > KeyboardSettings.candidateFontSize ? 
                                        (keyboard.composingLength > KeyboardSettings.candidateMinWidth ? 5 : 3):
                                        2;
                                    
                                    // The batch makes the editor apply the region change and the
                                    // deletion as one update.
                                    inputConnection.beginBatchEdit();
                                    inputConnection.setComposingRegion(keyboard.selectionStart, keyboard.selectionEnd);
                                    inputConnection.deleteSurroundingText(length, 0);
                                    inputConnection.endBatchEdit();
                                    
                                    keyboard.hasText = true;
                                        
                                    break;
                                case KeyEvent.KEYCODE_FORWARD_DEL:
                                    delay = KeyboardSettings.candidateHeight;
                                    if(keyboard.composingLength <= KeyboardSettings.candidateSpacing){
                                        keyboard.updateTrimState();
                                        keyboard.sendKeyCode(inputConnection, msg.arg2);
                                        
                                        break;
                                    }
                                    
                                    length  = keyboard.composingLength > KeyboardSettings.candidateFontSize ? 
                                        (keyboard.composingLength > KeyboardSettings.candidateMinWidth ? 5 : 3):
                                        2;
                                    
                                    inputConnection.beginBatchEdit();
                                    inputConnection.setComposingRegion(keyboard.selectionStart, keyboard.selectionEnd);
                                    inputConnection.deleteSurroundingText(0, length);
                                    inputConnection.endBatchEdit();

                                    
                                    break;
                            }
                            Message next = Message.obtain();
                            next.what = 130;
                            next.arg1 = msg.arg1;
                            next.arg2 = msg.arg2;
                            ++keyboard.composingLength;
                            this.sendMessageDelayed(next, delay);
                        }
                    }
                    break;
                case 250:
                    keyboard.playKeySound(msg.arg1, msg.arg2);
                    break;
                case 220:
                    // Here the key index travels in arg2, and arg1 is the value passed to
                    // commitNewWord.
                    if(msg.arg2 == keyboard.currentKeyIndex){
                        keyboard.commitNewWord(msg.arg1);
                    }
                    break;
                case 150:
                    if(keyboard.commitToken == msg.arg1){
                        keyboard.resetComposing(true, true, false);
                    }
                    break;
                case 280:
                    keyboard.showWindow(msg.arg1!=0);
                    break;
                case 195:
                    // This uses the static instance, not keyboardRef.
                    if(instance != null && instance.keyboardView != null){
                        instance.keyboardView.setNextCapitals(msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    
    }
    /**
     * The sound thread waits on this object's monitor, and count is read and zeroed under it.
     */
    class Counter{
        int count;

        private Counter(){
        }
    }
    
class CandidateBuffer{
    TextToken alternate;
    TextToken current;
    ArrayList<TextToken> candidates;
    int length;
    private CandidateBuffer(){
    }

    void reset(){
    }
    /**
     * The token is added to the list of the service's candidateBuffer field. The weights are
     * appended after any data the pooled token's buffer already holds.
     */
    void addCandidate(String textBuffer, int flags, byte type){
        TextToken NULL = CommandEncoder.blockPool.obtain();
        NULL.type = type;
        NULL.start = 0;
        NULL.text.append(textBuffer);
        CommandEncoder.transformText(NULL.text, flags);
        NULL.buffer.length = CommandEncoder.appendWeightsLimited(
            NULL.buffer.data, NULL.buffer.length, textBuffer, textBuffer.length());
        candidateBuffer.candidates.add(NULL);
    }
    
}
   class InputState{
    int start, end, flags, mark, count2;
    int count;
    StringBuilder buffer = new StringBuilder(0x40);
    ContextFetchState menuType = ContextFetchState.None;
    boolean isActive;

    private InputState(){
    }
   }
   class CaseCycler{
    CharSequence original;
    StringBuilder working;
    short[] keyCodes;
    int caseState;
    private boolean keepOriginal;
    CaseCycler(CharSequence text, short[] keyCodes){
        this.original = text;
        working = new StringBuilder(text.length());
        working.append(text);
        this.keyCodes = keyCodes;
        // Whether the original was all breakable is fixed at construction. This decides later
        // whether toggling converts to half width or restores the original.
        keepOriginal = TextUtil.isAllBreakable(text);
    }
    /**
     * For plain or mixed text, caseState alternates between 0 and 1 on each call. For breakable
     * text, it is always reset to 0. The original text is never modified, since only the copy in
     * working changes.
     */
    void toggleCase(){
        if(TextUtil.isAllPlain(working)){
            if(caseState > 0){
                TextUtil.toFullWidth(working);
                caseState = 0;
            }else{
                TextUtil.toTitleCase(working);
                caseState = 1;
            }
        }else if(TextUtil.isAllBreakable(working)){
            if(keepOriginal){
                TextUtil.toHalfWidth(working);
                caseState = 0;
            }else{
                working.setLength(0);
                working.append(original);
                caseState = 0;
            }
        }else{
            if(caseState > 0){
                TextUtil.toFullWidth(working);
                caseState = 0;
            }else{
                TextUtil.toHalfWidth(working);
                caseState = 1;
            }
        }
    }
}

    
}
