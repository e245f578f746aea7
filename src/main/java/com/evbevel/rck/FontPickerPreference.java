/*
 * Stores a font family name as a string preference and lets the user pick it from the typefaces
 * that TypefaceRegistry loads from the app's external files folder. An empty string stands for the
 * system font, which the summary shows by its label. The dialog takes one of three forms: a notice
 * when there is no external folder, a prompt with a copy-path button when no fonts came from
 * files, or a list whose rows preview each family. The stored value is resolved in
 * onSetInitialValue and again on every bind.
 */
package com.evbevel.rck;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import unnamed.TypefaceRegistry;

/**
 * A preference type that allows a user to choose a font
 */
public class FontPickerPreference extends DialogPreference {
    /**
     * Null when no external files folder is available, in which case the dialog shows only an
     * unsupported-feature notice.
     */
    File externalFilesDir;
    private Resources appResources;
    private String dialogTitle;
    private String systemFontLabel;
    /**
     * An empty string means the system font.
     */
    private String selectedFont;

    public FontPickerPreference(Context context) {
        this(context, null);
    }

    public FontPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        appResources = context.getResources();
        dialogTitle = attrs != null ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogTitle") : null;
        systemFontLabel = appResources.getString(R.string.SystemFont);
        externalFilesDir = context.getExternalFilesDir(null);
    }

    /**
     * Prefers the stored string when persistence is on and the key exists; otherwise it falls back
     * to the text of oldValue, or to "" when that is null.
     */
    private String resolveFontValue(Object oldValue) {
        return (shouldPersist() && getSharedPreferences().contains(getKey())) ?
                getPersistedString(oldValue != null ? oldValue.toString() : "") :
                (oldValue == null ? "" : oldValue.toString());
    }

    @Override
    public CharSequence getSummary() {
        return selectedFont.isEmpty() ? systemFontLabel : selectedFont;
    }

    @Override
    protected void onBindView(View view) {
        // Rereads storage on each bind, so the summary follows values written elsewhere.
        selectedFont = resolveFontValue(selectedFont);
        super.onBindView(view);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        final Context context = getContext();
        if (externalFilesDir == null) {
            builder.setMessage(R.string.FeatureUnsupportedInThisOSVersion);
            builder.setPositiveButton(R.string.OK, null);
        } else {
            try {
                // The load runs only while the shared flag is false, and the flag is set first, so
                // a load that throws is not retried; any exception is swallowed and the fromFiles
                // check below decides what the dialog shows.
                if (!RuContextKeyboardPreferences.fontsLoaded) {
                    RuContextKeyboardPreferences.fontsLoaded = true;
                    TypefaceRegistry.loadFonts(context.getExternalFilesDir(null), appResources.getString(R.string.SystemFont), null);
                }
            } catch (Exception e) {
                //ignore
            }
            // When no font files were found, the dialog explains where to copy them and offers to
            // put the folder path on the clipboard.
            if (!TypefaceRegistry.fromFiles) {
                builder.setMessage(appResources.getString(R.string.CopyFilesToProgramDataFolder,
                        appResources.getString(R.string.FontsLowercase)));
                builder.setPositiveButton(R.string.CopyPath,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final ClipboardManager clipboard = (ClipboardManager)
                                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    clipboard.setPrimaryClip(ClipData.newPlainText(
                                            "text", context.getExternalFilesDir(null).getPath()));
                                }
                                // The copy button also resets the choice to "" (the system font)
                                // and stores it.
                                selectedFont = "";
                                callChangeListener(selectedFont);
                                setSummary(getSummary());
                                persistString(selectedFont);
                            }
                        });
                builder.setNegativeButton(R.string.Cancel, null);
            } else {
                // Each row shows a sample in its own typeface; a tap stores the family only when
                // it differs from the current one, then closes the dialog.
                final ListView lv = new ListView(context);
                lv.setAdapter(new FontListAdapter(context));
                lv.setVerticalScrollBarEnabled(true);
                lv.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                final String newFont = (String) ((FontListAdapter) lv.getAdapter()).getItem(position);
                                if (!newFont.equals(selectedFont)) {
                                    selectedFont = newFont;
                                    callChangeListener(selectedFont);
                                    setSummary(getSummary());
                                    persistString(selectedFont);
                                }
                                getDialog().dismiss();
                            }
                        }
                );
                if (dialogTitle != null) builder.setTitle(dialogTitle);
                // Passing null removes the positive button, so tapping a row is the only way to
                // choose.
                builder.setView(lv)
                        .setPositiveButton(null, null)
                        .setNegativeButton(R.string.Cancel, null);
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Without restore, defaultValue must be non-null, because its text is used directly.
        selectedFont = restoreValue ? resolveFontValue(defaultValue) : defaultValue.toString();
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Lists the registry's families by position; getItem returns the family name string that the
     * item click stores.
     */
    class FontListAdapter extends BaseAdapter {
        private Context context;

        public FontListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The row count follows TypefaceRegistry.count, and position i indexes both families
            // and typefaces, so both arrays must hold at least count entries.
            return TypefaceRegistry.count;
        }

        @Override
        public Object getItem(int i) {
            return TypefaceRegistry.families[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView tvPrimary;
            TextView tvSecondary;
            // A recycled view is reused only when it has both text views; otherwise a fresh row is
            // inflated.
            if (view != null) {
                tvPrimary = (TextView) view.findViewById(R.id.itemTextView);
                tvSecondary = (TextView) view.findViewById(R.id.itemSubTextView);
                if ((tvPrimary == null) || (tvSecondary == null)) {
                    view = LayoutInflater.from(context).inflate(R.layout.itemwithsubtext, null);
                    tvPrimary = (TextView) view.findViewById(R.id.itemTextView);
                    tvSecondary = (TextView) view.findViewById(R.id.itemSubTextView);
                }
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.itemwithsubtext, null);
                tvPrimary = (TextView) view.findViewById(R.id.itemTextView);
                tvSecondary = (TextView) view.findViewById(R.id.itemSubTextView);
            }
            tvPrimary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
            tvSecondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tvPrimary.setTypeface(TypefaceRegistry.typefaces[i]);
            tvPrimary.setText(R.string.SampleFontText);
            tvSecondary.setText(TypefaceRegistry.families[i]);
            return view;
        }
    }
}
