package com.evbevel.rck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A simplified color chooser. This view shows a 2 dimensional color gradient for the chosen
 * hue, where the horizontal axis corresponds to the saturation of the color and the vertical
 * axis corresponds to its luminance. Saturation increases from the leftmost position to the rightmost
 * position and luminance increases from the bottom position to the top position. A color selector
 * can be dragged around to choose the final color.
 */
public class ColorGradientView extends View {
	private Bitmap gradientBitmap;
	private Rect gradientBounds;
	private int[] gradientPixels;

	private OnSelectorPositionChangeListener positionListener;
	private Paint selectorPaint;
	private Paint fillPaint;

	/**
	 * Starts at 0, which has zero alpha. The opaque color from the first setGradientHue therefore
	 * always differs and always draws.
	 */
	private int hueColor;
	private float selectorRadius;
	/**
	 * Fractions 0..1 of the bounds. selectorY grows downward, so the public vertical position is 1
	 * - selectorY.
	 */
	private float selectorX;
	private float selectorY;
	private float selectorPixelX;
	private float selectorPixelY;

	private float[] hsvBuffer = new float[3];

	/**
	 * Constructs the view with an empty, 1x1 pixel gradient.
	 */
	public ColorGradientView(Context context) {
		super(context);
		initView(context);
	}

	public ColorGradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void redrawGradient() {
		// Special case: at least one side < 2, draw a constant color
		if (gradientBounds.width() < 2 || gradientBounds.height() < 2) {
			// This also covers the initial 1x1 bitmap, whose bounds are still empty.
			gradientBitmap.eraseColor(hueColor);
			return;
		}

		// Each row fades from the gray level valueStart on the left to the hue color
		// scaled by the same level on the right. Both ends darken towards the bottom row.
		float saturation = (hueColor >>> 16) & 255;
		// saturation, luminance and valueLimit hold the red, green and blue bytes of hueColor.
		float luminance = (hueColor >>> 8) & 255;
		float valueLimit = hueColor & 255;
		float valueStart = 255.0f;

		// Row k is scaled by 1 - k/(h-1), reaching 0 on the last row. Within a row, each channel
		// steps from the row's gray toward its own value. For example, hue red in the top row runs
		// from white on the left to (255,0,0) on the right, and the bottom row is black.
		float horizSteps = 1.0f / (gradientBounds.width() - 1);
		float vertSteps = 1.0f / (gradientBounds.height() - 1);
		float satSaturationStepSize = saturation * vertSteps;
		float satLuminanceStepSize = luminance * vertSteps;
		float satStepSize = valueLimit * vertSteps;
		float valueStepSize = valueStart * vertSteps;

		// Pixels are stored row by row, matching the width stride in setPixels. The bounds keep
		// left and top at 0.
		int idx = 0;

		for (int yPos = gradientBounds.top; yPos < gradientBounds.bottom; ++yPos) {
			float rstep = (valueStart - saturation) * horizSteps;
			float gstep = (valueStart - luminance) * horizSteps;
			float bstep = (valueStart - valueLimit) * horizSteps;

			float rval = valueStart;
			float gval = valueStart;
			float bval = valueStart;

			for (int xPos = gradientBounds.left; xPos < gradientBounds.right; ++xPos) {
				int color = 0xff000000 | ((int) rval << 16) | ((int) gval << 8) | (int) bval;
				gradientPixels[idx] = color;

				rval -= rstep;
				gval -= gstep;
				bval -= bstep;

				++idx;
			}

			saturation -= satSaturationStepSize;
			luminance -= satLuminanceStepSize;
			valueLimit -= satStepSize;
			valueStart -= valueStepSize;
		}

		gradientBitmap.setPixels(gradientPixels, 0, gradientBounds.width(), 0, 0, gradientBounds.width(), gradientBounds.height());
	}

	private void initView(Context context) {
		// A placeholder so redrawGradient and onDraw have a bitmap before the first layout.
		gradientBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		gradientBounds = new Rect();

		// start with the selector in the center regardless of what initial color
		// is chosen.
		selectorX = 0.5f;
		selectorY = 0.5f;

		// Must follow the creation of the bitmap and bounds, which redrawGradient uses.
		setGradientHue(0.0f);

		selectorPaint = new Paint();
		selectorPaint.setAntiAlias(true);
		selectorPaint.setStyle(Paint.Style.STROKE);
		selectorPaint.setStrokeWidth(1.5f);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(false);
		fillPaint.setStyle(Paint.Style.FILL);

		selectorRadius = 5.0f;
	}

	private void updateSelectorPixelPosition() {
		selectorPixelX = gradientBounds.left + gradientBounds.width() * selectorX;
		selectorPixelY = gradientBounds.top + gradientBounds.height() * selectorY;
		invalidate();
	}

	/**
	 * Sets the position of the color chooser on the 2-dimensional gradient.
	 */
	public void setSelectorPosition(float x, float y) {
		// Clamped to 0..1 and flipped vertically. For example, y = 0.8 stores 0.2, near the top.
		// No listener is called.
		selectorX = Math.min(Math.max(x, 0.0f), 1.0f);
		selectorY = Math.min(Math.max(1.0f - y, 0.0f), 1.0f);
		updateSelectorPixelPosition();
	}

	/**
	 * Gets the position of the color chooser on the 2-dimensional
	 * color gradient in the range [0-1], horizontally.
	 */
	public float getSelectorHorizontalPos() {
		return selectorX;
	}

	/**
	 * Gets the position of the color chooser on the 2-dimensional
	 * color gradient in the range [0-1], vertically.
	 */
	public float getSelectorVerticalPos() {
		return 1.0f - selectorY;
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(gradientBitmap, 0, 0, null);

		// Near the white top-left corner a white circle would not show, so gray is used there.
		if (selectorX > 0.2f || selectorY > 0.2f) {
			// white circle
			selectorPaint.setColor(0xffffffff);
		} else {
			// gray circle
			selectorPaint.setColor(0xff808080);
		}

		canvas.drawCircle(selectorPixelX, selectorPixelY, selectorRadius, selectorPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The pixel buffer and bitmap are rebuilt only on a real size change. The old bitmap is
		// recycled first.
		if (oldw != w || oldh != h) {
			gradientBounds.right = w;
			gradientBounds.bottom = h;

			gradientBitmap.recycle();

			gradientBitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
			gradientPixels = new int[w * h];

			redrawGradient();
			updateSelectorPixelPosition();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (!gradientBounds.isEmpty()) {
				float x = Math.min(Math.max((event.getX() - gradientBounds.left) / gradientBounds.width(), 0.0f), 1.0f);
				float y = Math.min(Math.max((event.getY() - gradientBounds.top) / gradientBounds.height(), 0.0f), 1.0f);

				// The listener only hears about real moves, with the vertical value flipped so 1
				// means the top.
				if (x != selectorX || y != selectorY) {
					selectorX = x;
					selectorY = y;
					updateSelectorPixelPosition();

					if (positionListener != null) {
						positionListener.onSelectorPositionChanged(this, selectorX, 1.0f - selectorY);
					}
				}
			}

			break;
		}

		// Consuming the touch keeps the following ACTION_MOVE events coming.
		return true;
	}

	/**
	 * Sets the gradient hue. The hue is given as a value from 0 to 360.
	 */
	public void setGradientHue(float hue) {
		hsvBuffer[0] = hue;
		hsvBuffer[1] = 1.0f;
		hsvBuffer[2] = 1.0f;
		// The alpha byte is forced so the color is opaque. Saturation and value of 1 give the pure
		// hue.
		int color = Color.HSVToColor(hsvBuffer) | 0xff000000;

		if (hueColor != color) {
			hueColor = color;
			redrawGradient();
			invalidate();
		}
	}

	/**
	 * Sets a listener to call when the position of the chooser is changed.
	 */
	public void setOnSelectorPositionChangeListener(OnSelectorPositionChangeListener listener) {
		positionListener = listener;
	}

	/**
	 * Sets the radius of the color chooser.
	 */
	public void setSelectorRadius(float radius) {
		// Radii below 1 are raised to 1.
		selectorRadius = Math.max(radius, 1.0f);
	}

	public interface OnSelectorPositionChangeListener {
		void onSelectorPositionChanged(Object src, float hor, float ver);
	}
}
