package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    static void longTap(KeyboardStart host, int x, int y) {
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        System.out.println("down " + EmojiData.getEmojiCount() + " " + host.keys.getHeight() + " " + host.keys.getPanel() + host.keys.emojiDown + " " + host.keys.touchToken + " " + KeyboardSettings.longTapDelay + " " + android.os.Looper.getMainLooper().getQueue().isIdle());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("after " + host.keys.emojiDown + " " + host.keys.touchToken);
        host.touch(MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emojiPanel() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("KeyboardVariantPortrait", "1").commit();
        KeyboardStart host = KeyboardStart.start();
        host.tap('\uff0f');
        assertEquals(KeyboardView.KeyboardMode.Emoji, host.keys.getPanel());
        host.keys.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.AT_MOST));
        host.keys.layout(0, 0, 1080, host.keys.getMeasuredHeight());
        int cell = host.keys.getWidth() / 8;
        System.out.println("opened " + EmojiData.getEmojiCount() + " " + host.keys.getHeight() + " " + host.keys.getWidth()+" "+KeyboardSettings.emojiSize + " " + KeyboardMetrics.portrait);
        String third = KeyboardView.emojiAt(2);
        host.touch(MotionEvent.ACTION_DOWN, cell * 5 / 2, cell / 2);
        host.touch(MotionEvent.ACTION_UP, cell * 5 / 2, cell / 2);
        ShadowLooper.idleMainLooper();
        System.out.println("tapped " + EmojiData.getEmojiCount() + " " + host.keys.getHeight());
        assertEquals(third, host.editor.getText().toString().trim());
        longTap(host, cell * 5 / 2, cell / 2);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("menu " + menu);
        shadowOf(menu).clickOnItem(0);
        assertEquals(third, KeyboardView.emojiAt(0));
        ((ClipboardManager) host.service.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, "\ud83e\udd84"));
        longTap(host, cell / 2, cell / 2);
        menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(3);
        assertEquals("\ud83e\udd84", KeyboardView.emojiAt(0));
        host.service.onFinishInput();
        host = KeyboardStart.start();
        host.tap('\uff0f');
        assertEquals("\ud83e\udd84", KeyboardView.emojiAt(0));
        assertEquals(third, KeyboardView.emojiAt(1));
    }

    @Test
    public void gearMenu() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        Class<?>[] opened = {com.evbevel.rck.RuContextKeyboardPreferences.class, com.evbevel.rck.AutoSubstitutionsActivity.class,
                com.evbevel.rck.UserDictionaryActivity.class, com.evbevel.rck.KeyActionsActivity.class};
        for (int i = 0; i < opened.length; i++) {
            KeyboardView.Key ret = host.key('\uff0a');
            longTap(host, ret.rect.centerX(), ret.rect.centerY());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(opened[i].getName(), intent.getComponent().getClassName());
        }
        KeyboardView.Key ret = host.key('\uff0a');
        longTap(host, ret.rect.centerX(), ret.rect.centerY());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(selector.findViewById(com.evbevel.rck.R.id.keyboardVariantsListView) != null);
    }

    @Test
    public void variantSelector() throws Exception {
        KeyboardStart host = KeyboardStart.start();
        System.out.println("keys before " + host.keys.keys.size() + " " + KeyboardSettings.keyboardVariantPortrait);
        host.service.commitChar('\uff2f');
        AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView list = selector.findViewById(com.evbevel.rck.R.id.keyboardVariantsListView);
        shadowOf(list).performItemClick(0);
        ((android.widget.ToggleButton) selector.findViewById(com.evbevel.rck.R.id.toggleButtonDigitKeys)).setChecked(true);
        selector.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("keys after " + host.keys.keys.size() + " " + KeyboardSettings.keyboardVariantPortrait + " " + host.key('\uff0f'));
    }

    @Test
    public void profiles() throws Exception {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("KeyboardVariantPortrait", "1").commit();
        java.io.File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        assertTrue(ExpansionFiles.save(dir, prefs, 1, "wide"));
        prefs.edit().putString("KeyboardVariantPortrait", "3").commit();
        KeyboardStart host = KeyboardStart.start();
        System.out.println("keys before " + host.keys.keys.size() + " " + KeyboardSettings.keyboardVariantPortrait + " " + ExpansionFiles.names);
        host.service.commitChar('\uff2f');
        AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
        selector.findViewById(com.evbevel.rck.R.id.textViewProfilesButton).performClick();
        android.widget.ListView list = selector.findViewById(com.evbevel.rck.R.id.keyboardVariantsListView);
        shadowOf(list).performItemClick(0);
        selector.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("keys after " + host.keys.keys.size() + " " + KeyboardSettings.keyboardVariantPortrait + " " + host.key('\uff0f'));
    }
}
