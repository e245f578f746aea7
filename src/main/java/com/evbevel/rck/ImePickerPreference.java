/*
 * Shows a preference whose dialog lists the labels of the enabled input methods, leaving out
 * RuContextKeyboard, and stores the picked label as a string. onSetInitialValue sets the value
 * field, onBindView rereads it from shared preferences, and getSummary shows it, falling back to a
 * default text when it is empty. onPrepareDialogBuilder fills inputMethodLabels each time the
 * dialog is built. The list adapter and the click handler both read that array by position.
 * Picking an item or pressing reset goes through callChangeListener before the new value is
 * persisted.
 */
package com.evbevel.rck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ImePickerPreference extends DialogPreference {

	private Resources resources;
	/**
	 * Localized text shown as the summary while no input method is chosen.
	 */
	private String defaultSummary;
	private String value;

	/**
	 * Rebuilt on each dialog build. It holds only the labels that loaded, so its indices line up
	 * with the list rows.
	 */
	private String[] inputMethodLabels;

	public ImePickerPreference(Context context) {
		this(context, null);
	}

	public ImePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = context.getResources();
		defaultSummary = resources.getString(R.string.Default);
	}

	/**
	 * Returns the persisted string only when persistence is on and the key already exists.
	 * Otherwise it returns the default's text, and a null default gives the empty string.
	 */
	private String resolveValue(Object defaultValue) {
		if (shouldPersist() && getSharedPreferences().contains(getKey()))
			return getPersistedString(defaultValue != null ? defaultValue
					.toString() : "");

		return (defaultValue != null) ? defaultValue.toString() : "";
	}

	@Override
	public CharSequence getSummary() {
		// An empty value means nothing is chosen, which is also what the reset button stores, so
		// the default text is shown instead.
		return (value.isEmpty()) ? defaultSummary : value;
	}

	@Override
	protected void onBindView(View view) {
		// Rereads the stored value before each bind, using the current value as the fallback, so a
		// string persisted since the last bind reaches the summary.
		value = resolveValue(value);
		super.onBindView(view);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		Context context = getContext();
		PackageManager pm = context.getPackageManager();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		List<InputMethodInfo> list = imm.getEnabledInputMethodList();
		int max = list.size();

		inputMethodLabels = new String[max];

		String ime = RuContextKeyboard.class.getName();

		// Labels go into a full-size array, and i counts only those that loaded. This keyboard's
		// own service is skipped, and a label whose loading throws is dropped rather than failing
		// the dialog. Example: 3 enabled methods, one of them this keyboard, gives i = 2 and a
		// trimmed array of length 2.
		int i = 0;
		for (InputMethodInfo imi : list) {
			if (!imi.getServiceName().equals(ime)) {
				try {
					inputMethodLabels[i] = imi.loadLabel(pm).toString();
					i++;
				} catch (Exception e) {
				}
			}
		}

		// With no other input method there is only a message and an OK button, so there is no
		// reset either.
		if (i == 0) {
			builder.setMessage(R.string.OtherInputMethodsUnavailable)
					.setPositiveButton(R.string.OK, null);
		} else {
			if (i < max) {
				inputMethodLabels = Arrays.copyOf(inputMethodLabels, i);
			}

			if (inputMethodLabels == null || inputMethodLabels.length == 0) {
				builder.setMessage(R.string.OtherInputMethodsUnavailable);
			} else {
				ListView listView = new ListView(context);
				listView.setAdapter(new InputMethodAdapter(context));
				listView.setVerticalScrollBarEnabled(true);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String newValue = inputMethodLabels[position];

						// The label itself is the stored value. Picking the current label, or a
						// veto from the change listener, leaves it untouched, but the dialog still
						// closes.
						if (!newValue.equals(value) && callChangeListener(newValue)) {
							value = newValue;
							setSummary(getSummary());
							persistString(value);
						}

						getDialog().dismiss();
					}
				});
				builder.setView(listView);
			}
			builder.setPositiveButton(R.string.ResetValue,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reset stores the empty string, which getSummary turns into the
							// default text.
							if (callChangeListener("")) {
								value = "";
								setSummary(getSummary());
								persistString(value);
							}
						}
					}).setNegativeButton(R.string.Cancel, null);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Without restore, the default is used as given. With restore, a persisted string wins
		// when one exists.
		value = restoreValue ? resolveValue(defaultValue) : defaultValue
				.toString();
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// Keeps the soft keyboard hidden while the picker is open.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	class InputMethodAdapter extends BaseAdapter {
		private Context context;

		public InputMethodAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Counts zero while the array has not been built yet.
			return inputMethodLabels == null ? 0 : inputMethodLabels.length;
		}

		@Override
		public Object getItem(int position) {
			return inputMethodLabels == null ? null
					: inputMethodLabels[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			// A recycled view is reused only if it contains itemTextView. Otherwise a fresh
			// listviewitem layout is inflated.
			if (convertView != null) {
				textView = (TextView) convertView
						.findViewById(R.id.itemTextView);
				if (textView == null) {
					View view = LayoutInflater.from(context).inflate(
							R.layout.listviewitem, null);
					textView = (TextView) view
							.findViewById(R.id.itemTextView);
					convertView = view;
				}
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listviewitem, null);
				textView = (TextView) convertView
						.findViewById(R.id.itemTextView);
			}
			// Styling is reapplied on every bind so recycled rows match: 18dp text on one line,
			// cut off with an ellipsis at the end.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			textView.setText(inputMethodLabels[position]);
			textView.setSingleLine();
			textView.setEllipsize(TextUtils.TruncateAt.END);
			return convertView;
		}
	}
}
