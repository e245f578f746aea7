/*
 * Shows a scrollable help list in which each row pairs a glyph, drawn in the keyboard's key-glyph
 * typeface, with a short and a long description string resource. onCreate applies the theme picked
 * from KeyboardSettings.colorScheme and optionally tints the navigation bar. It then loads the
 * typeface into a field, builds a ListView backed by HelpItemAdapter, and makes that list the
 * whole content. The adapter reads the outer items array directly and rebinds recycled
 * HelpItemView rows through setItem. Each row reads the typeface field when it is constructed, so
 * the field must be set before the list is attached.
 */
package com.evbevel.rck;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import unnamed.KeyboardMetrics;
import unnamed.KeyboardSettings;

public class HelpScreenActivity extends Activity {

	/**
	 * Each entry holds a glyph string shown in the key-glyph typeface plus short and long
	 * description resource ids; array order is the on-screen list order.
	 */
	private HelpItem[] items = {
			new HelpItem("V", R.string.HTWordShort, R.string.HTWordLong),
			new HelpItem("W", R.string.HTSpaceShort, R.string.HTSpaceLong),
			new HelpItem("A", R.string.HTShiftShort, R.string.HTShiftLong),
			new HelpItem("C", R.string.HTLayoutShort, R.string.HTLayoutLong),
			new HelpItem("D", R.string.HTDelShort, R.string.HTDelLong),
			new HelpItem("E", R.string.HTReturnShort, R.string.HTReturnLong),
			new HelpItem("X", R.string.HTPunctShort, R.string.HTPunctLong),
			new HelpItem("S", R.string.HTTabShort, R.string.HTTabLong),
			new HelpItem("_", R.string.HTCalcShort, R.string.HTCalcLong),
			new HelpItem("g", R.string.HTCursorPadHomeKeyShort, R.string.HTCursorPadHomeKeyLong),
			new HelpItem("h", R.string.HTCursorPadEndKeyShort, R.string.HTCursorPadEndKeyLong),
			new HelpItem("j", R.string.HTCursorPadSelectKeyShort, R.string.HTCursorPadSelectKeyLong)
		};
	
	/**
	 * Assigned in onCreate before the adapter exists, because every HelpItemView constructor reads
	 * it for its glyph views.
	 */
	private Typeface typeface;
	ListView listView;
	HelpItemAdapter adapter;
	
	/**
	 * Window.setNavigationBarColor exists only from API 21, so callers must guard with an SDK
	 * check, as onCreate does.
	 */
	@TargetApi(21)
	private void setNavBarColor(final int color) {
		Window wnd = getWindow();
		if (wnd != null)
			wnd.setNavigationBarColor(color);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The theme is set before any view is created here so the list and its rows pick up its
		// attributes; true is passed only when colorScheme equals 1.
		setTheme(RuContextKeyboard.themeResourceId(KeyboardSettings.colorScheme == 1));

		// A zero color leaves the system navigation bar untouched, and the SDK check keeps the API
		// 21 call off older platforms.
		if (KeyboardSettings.navigationBarColor != 0
				&& Build.VERSION.SDK_INT >= 21)
			setNavBarColor(KeyboardSettings.navigationBarColor);

		typeface = RuContextKeyboard.getKeyGlyphTypeface(this);

		listView = new ListView(this);
		adapter = new HelpItemAdapter(this);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(lp);
		listView.setAdapter(adapter);
		
		setContentView(listView);
	}
	
	
	class HelpItem {
		
		public String label;
		public int shortDescRes;
		public int longDescRes;
		
		HelpItem(String label, int shortDescRes, int longDescRes) {
			this.label = label;
			this.shortDescRes = shortDescRes;
			this.longDescRes = longDescRes;
		}
	}
	
	/**
	 * Row layout: a fixed-width glyph column on the left, then a vertical column of two lines,
	 * each starting with a fixed glyph ("T" or "U") followed by the short or long description.
	 */
	class HelpItemView extends LinearLayout {
		
		private TextView keyView, shortDescView, longDescView;
		private TextView tView, uView;
		
		public HelpItemView(Context context) {
			super(context);
			
			this.setOrientation(HORIZONTAL);
			
			// Glyph column width is the larger of 11/50 of the screen's short side and 1/6 of its
			// width; for example, 1080 and 1080 give max(237, 180) = 237 px.
			LayoutParams lp = new LinearLayout.LayoutParams(Math.max(KeyboardMetrics.screenShortSide * 11 / 50, KeyboardMetrics.screenWidth / 6), LayoutParams.WRAP_CONTENT);
			lp.setMargins(2, 8, 2, 8);
			keyView = new TextView(context);
			keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
			keyView.setTypeface(typeface);
			keyView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
			addView(keyView, lp);
			
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 8, 0, 8);
			LinearLayout layout1 = new LinearLayout(context);
			layout1.setLayoutParams(lp);
			layout1.setOrientation(VERTICAL);
			addView(layout1, lp);
			
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout layout2 = new LinearLayout(context);
			layout2.setOrientation(HORIZONTAL);
			layout1.addView(layout2, lp);
			
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout layout3 = new LinearLayout(context);
			layout2.setOrientation(HORIZONTAL);
			layout1.addView(layout3, lp);
			
			// Both marker glyphs get columns 1/9 of the short side wide, so the short and long
			// description lines start at the same x; each view gets its own params object.
			lp = new LinearLayout.LayoutParams(KeyboardMetrics.screenShortSide / 9, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(KeyboardMetrics.screenShortSide / 9, LayoutParams.WRAP_CONTENT);
			tView = new TextView(context);
			tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			tView.setTypeface(typeface);
			tView.setText("T");
			layout2.addView(tView, lp);			
			uView = new TextView(context);
			uView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			uView.setTypeface(typeface);
			uView.setText("U");
			layout3.addView(uView, lp2);
			
			// Zero width with weight 1 gives the description whatever width is left on its line,
			// so long text wraps instead of running off screen.
			lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
			lp.weight = 1.0f;
			lp.setMargins(0, 0, 8, 0);
			shortDescView = new TextView(context);
			shortDescView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			layout2.addView(shortDescView, lp);
			
			lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
			lp.weight = 1.0f;
			lp.setMargins(0, 0, 8, 0);
			longDescView = new TextView(context);
			longDescView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			layout3.addView(longDescView, lp);
		}
		
		/**
		 * A null item blanks all three texts so a recycled row shows nothing stale; otherwise the
		 * description ids are resolved through TextView.setText(int).
		 */
		public void setItem(HelpItem item) {
			if (item != null) {
				keyView.setText(item.label);
				shortDescView.setText(item.shortDescRes);
				longDescView.setText(item.longDescRes);
			} else {
				keyView.setText("");
				shortDescView.setText("");
				longDescView.setText("");
			}
		}
	}

	public class HelpItemAdapter extends BaseAdapter {
		
		private Context context;
		
		public HelpItemAdapter(Context context) {
			this.context = context;
		}
		
		public int getCount() {
			return items.length;
		}

		public Object getItem(int arg0) {
			return items[arg0];
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * A convertView is reused only when it is already a HelpItemView; otherwise a new row is
		 * built, and either way items[position] is bound.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			HelpItemView content;
			
			if (convertView instanceof HelpItemView)
				content = (HelpItemView) convertView;
			else
				content = new HelpItemView(context);

			content.setItem(items[position]);
			
			return content;
		}
		
	}
}
