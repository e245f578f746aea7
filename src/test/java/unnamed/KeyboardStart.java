package unnamed;

import android.app.Activity;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.evbevel.rck.RuContextKeyboard;
import com.evbevel.rck.RuContextKeyboardPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/**
 * The README's start. Robolectric plays Android's part: the host gives the keyboard service an
 * editor's input connection and its window, as the system does, then taps keys like a finger.
 * mvn -B -q test -Dtest=KeyboardStart#keyboard -Dtext="Привет мир"
 * mvn -B -q test -Dtest=KeyboardStart#settings
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardStart {
    EditText editor;
    RuContextKeyboard service;
    KeyboardView keys;
    int reportedStart;
    int reportedEnd;

    static KeyboardStart start() throws Exception {
        return start(field -> { });
    }

    /** The same, with the editor set up by the given step (its input type, action, listener). */
    static KeyboardStart start(java.util.function.Consumer<EditText> setup) throws Exception {
        KeyboardStart host = new KeyboardStart();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        host.editor = new EditText(app) {
            @Override
            protected void onSelectionChanged(int start, int end) {
                super.onSelectionChanged(start, end);
                post(host::reportSelection);
            }
        };
        setup.accept(host.editor);
        app.setContentView(host.editor);
        host.editor.requestFocus();
        EditorInfo info = new EditorInfo();
        // The system hands the key events that the keyboard sends to the focused editor.
        InputConnection connection = new InputConnectionWrapper(host.editor.onCreateInputConnection(info), false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                return host.editor.dispatchKeyEvent(event);
            }
        };
        info.packageName = app.getPackageName();
        host.service = Robolectric.buildService(RuContextKeyboard.class).create().get();
        InputMethod method = (InputMethod) host.service.onCreateInputMethodInterface();
        method.bindInput(new InputBinding(connection, null, 0, 0));
        method.startInput(connection, info);
        Method setToken = host.service.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(host.service.getWindow(), new Binder());
        host.service.showWindow(true);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.keys = find(host.service.getWindow().getWindow().getDecorView(), KeyboardView.class);
        host.layoutKeys();
        return host;
    }

    /** Lays the keys out at a phone's width, wider than the host's window. */
    void layoutKeys() {
        keys.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.AT_MOST));
        keys.layout(0, 0, 1080, keys.getMeasuredHeight());
    }

    /** As the system does after an edit: the editor's new selection and composing span go to the service. */
    void reportSelection() {
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        if (service != null && (start != reportedStart || end != reportedEnd)) {
            service.onUpdateSelection(reportedStart, reportedEnd, start, end,
                    BaseInputConnection.getComposingSpanStart(editor.getText()),
                    BaseInputConnection.getComposingSpanEnd(editor.getText()));
            reportedStart = start;
            reportedEnd = end;
        }
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    KeyboardView.Key key(char c) {
        for (KeyboardView.Key k : keys.keys) {
            if (k.first == c) {
                return k;
            }
        }
        return null;
    }

    void tap(char c) {
        KeyboardView.Key k = key(c);
        for (int switches = 0; k == null && switches < 4; switches++) {
            if (switches % 2 == 0) {
                longTap(key('\uff20'));
            } else {
                tap(key('\uff20'));
            }
            k = key(c);
        }
        tap(k);
    }

    void tap(KeyboardView.Key k) {
        touch(MotionEvent.ACTION_DOWN, k.rect.centerX(), k.rect.centerY());
        touch(MotionEvent.ACTION_UP, k.rect.centerX(), k.rect.centerY());
        ShadowLooper.idleMainLooper();
    }

    /** Holds the key past the long tap delay: its second symbol. */
    void longTap(KeyboardView.Key k) {
        touch(MotionEvent.ACTION_DOWN, k.rect.centerX(), k.rect.centerY());
        ShadowLooper.idleMainLooper(KeyboardSettings.longTapDelay + 20, java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, k.rect.centerX(), k.rect.centerY());
        ShadowLooper.idleMainLooper();
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        keys.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Types text: a capital is shift (unless the keyboard already offers one) and its letter, a space the space bar. */
    void type(String text) {
        for (char c : text.toCharArray()) {
            if (Character.isUpperCase(c) && keys.getNextCapitals() == 0) {
                tap('\uff01');
            }
            tap(Character.toLowerCase(c));
        }
    }

    /** The words the suggestion strip shows. */
    String stripWords() throws Exception {
        StringBuilder words = new StringBuilder();
        for (TextSpan slot : slots()) {
            words.append(slot.owner.text).append(' ');
        }
        return words.toString().trim();
    }

    SuggestionStripView strip() {
        return find(service.getWindow().getWindow().getDecorView(), SuggestionStripView.class);
    }

    /** The strip's slots, each with the word it shows. */
    java.util.List<TextSpan> slots() throws Exception {
        java.lang.reflect.Field slots = SuggestionStripView.class.getDeclaredField("slots");
        slots.setAccessible(true);
        return (java.util.List<TextSpan>) slots.get(strip());
    }

    /**
     * Starts behind the licence check, as on an install whose check passed: the dictionary is
     * loaded before the keyboard starts (the stand-in server always refuses). The window is drawn
     * once, as the system does: the strip takes its size on its first frame, and the update that
     * frame asks for (message 150, 1 ms later) runs before the first key, as on a phone.
     */
    static KeyboardStart startBehindLicenceCheck() throws Exception {
        if (!CommandEncoder.isLoaded()) {
            CommandEncoder.loadDictionary(RuntimeEnvironment.getApplication().getResources().openRawResource(com.evbevel.rck.R.raw.tpm));
            TextUtil.setTables(CommandEncoder.getScratchShorts(), CommandEncoder.getGlyphMap(), CommandEncoder.getShortTable(),
                    CommandEncoder.getRangeTable(), CommandEncoder.getCharMap(), CommandEncoder.getMinContractionKey());
        }
        KeyboardStart host = start();
        View decor = host.service.getWindow().getWindow().getDecorView();
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return host;
    }

    @Test
    public void keyboard() throws Exception {
        KeyboardStart host = startBehindLicenceCheck();
        host.type(System.getProperty("text", "Привет мир при"));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("Editor: " + host.editor.getText());
        System.out.println("Strip: " + host.stripWords());
    }

    @Test
    public void settings() {
        RuContextKeyboardPreferences screen = Robolectric.buildActivity(RuContextKeyboardPreferences.class).setup().get();
        ShadowLooper.idleMainLooper();
        android.preference.PreferenceScreen root = ((android.preference.PreferenceFragment)
                screen.getFragmentManager().getFragments().get(0)).getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            System.out.println(root.getPreference(i).getTitle());
        }
    }
}
