/*
 * Draws a vertical hue picker. A top-to-bottom rainbow gradient is painted into an offscreen
 * bitmap sized to the view, and a horizontal selector line is drawn over it. onSizeChanged
 * rebuilds the bitmap through updateBitmap, and onDraw copies it to the screen and draws the line
 * at selectorPos times height. Touches set selectorPos as a fraction 0..1 of the height and notify
 * the listener, while setSelectorPos changes it silently. selectorPos is the state shared by touch
 * handling, the setter and drawing.
 */
package com.evbevel.rck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HueStripView extends View {

	private Paint paint;
	private Canvas canvas;
	private int width, height;
	private Bitmap bitmap;
	private float selectorPos;
	private int selectorColor;
	private Rect rect;
	private OnSelectorPositionChangeListener listener;
	
	/**
	 * Seven stops with red at both ends make six bands that wrap around the hue circle, so the top
	 * and bottom colors match.
	 */
	private static final int colors[] = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
	
	public interface OnSelectorPositionChangeListener {
		public void onSelectorPositionChanged(Object sender, float pos);
	}
	
	public HueStripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}
	
	public HueStripView(Context context) {
		super(context);
		initPaints(context);
	}
	
	/**
	 * A bitmap of the right size is only erased; otherwise it is recycled and reallocated, and a
	 * new Canvas is made because the old one targets the recycled bitmap.
	 */
	private void updateBitmap() {
		if (width > 0 && height > 0) {
			rect.left = 0;
			rect.top = 0;
			rect.right = width;
			rect.bottom = height - rect.left;

			if (bitmap.getWidth() != rect.width() || bitmap.getHeight() != rect.height()) {
				bitmap.recycle();
				bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Config.ARGB_8888);
				canvas = new Canvas(bitmap);
			} else
				bitmap.eraseColor(0);
			
			int w = rect.width();
			float yPos = 0;
			// Each of the six bands is one sixth of the height, and yPos stays a float, truncated
			// only per band; for example, a height of 120 gives bands starting at 0, 20, 40, 60,
			// 80 and 100.
			float h = (float)rect.height() / 6f;
			int colors2[] = {0, 0};
			for (int j = 0; j < 6; j++) {
				colors2[0] = colors[j];
				colors2[1] = colors[j + 1];
				GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors2);
				gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				gradient.setBounds(0, (int)yPos, w, (int)(yPos + h));
				gradient.draw(canvas);
				yPos += h;
			}
		} else {
			// At zero size, a 1x1 solid red bitmap stands in so that onDraw always has a valid
			// bitmap to draw.
			rect.bottom = rect.top = rect.right = rect.left = 0;
			
			if (bitmap.getWidth() > 1 || bitmap.getHeight() > 1) {
				bitmap.recycle();
				bitmap = Bitmap.createBitmap(1, 1, Config.ARGB_8888);
				canvas = new Canvas(bitmap);
			}
			bitmap.eraseColor(0xFFFF0000);
		}
		
		invalidate();
	}
	
	private void initPaints(Context context) {
		bitmap = Bitmap.createBitmap(1, 1, Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		rect = new Rect();
		selectorPos = 0.5f;
		selectorColor = 0xFF5F5F5F;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
	}
	
	public float getSelectorPos() {
		return selectorPos;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, rect.left, rect.top, null);

        paint.setColor(selectorColor);
        // The line sits at the fraction of the height; for example, selectorPos 0.5 on a 200 px
        // view draws it at y = 100.
        float y = selectorPos*height;
        canvas.drawLine(0, y, width, y, paint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The gradient is rebuilt only when the size actually changes.
		if (this.width != w || this.height != h) {
			width = w;
			height = h;
			updateBitmap();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_MOVE:
			// Touch Y over height, clamped to 0..1, so dragging past either edge pins the
			// selector; y = 150 on a 300 px view gives 0.5. The listener fires only when the value
			// changes.
			float p = Math.min(Math.max(ev.getY() / (float)height, 0), 1);
			if (p != selectorPos) {
				selectorPos = p;
				if (listener != null)
					listener.onSelectorPositionChanged(this, selectorPos);
				invalidate();
			}
			return true;
		}
		
		// Every event is consumed so the view keeps receiving the rest of the gesture.
		return true;
	}

	public void setOnSelectorPositionChangeListener(
			OnSelectorPositionChangeListener listener) {
		this.listener = listener;
	}

	public void setSelectorColor(int color) {
		if (selectorColor != color) {
			selectorColor = color;
			invalidate();
		}
	}
	
	/**
	 * The value is clamped like a touch, but the listener is not called.
	 */
	public void setSelectorPos(float pos) {
		selectorPos = Math.min(Math.max(pos, 0), 1);
		invalidate();
	}
}
