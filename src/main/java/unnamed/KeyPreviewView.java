/*
 * Draws a key preview: a rounded, outlined box inset by padding, with the stored text centred in
 * it. applyTheme runs at each draw, so colors, corner rounding and the base text size follow the
 * current KeyboardSettings and KeyboardMetrics values. The text size starts at 1.4 times the key
 * label size and shrinks until a one-letter sample fits within 90% of the box width.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

public class KeyPreviewView extends View {
    private Rect padding = new Rect();
    private RectF bounds = new RectF();
    private Paint fillPaint, strokePaint;
    private TextPaint textPaint;
    private char[] singleChar = new char[1];
    private StringBuilder text = new StringBuilder(2);
    /**
     * The rounding radius as a percentage of the view's smaller side.
     */
    private int cornerPercent;
    private float textSize;
    private Rect textBounds = new Rect();

    public KeyPreviewView(Context context) {
        super(context);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Fallback rounding when no corner radius is set: size 0 or 2 gives 10, size 1 gives 15, and
     * anything else gives 20.
     */
    private int cornerPercentFor(int ps) {
        switch (ps) {
        case 0:
        case 2:
            return 10;

        case 1:
            return 15;

        default:
            return 20;
        }
    }

    public void applyTheme() {
        int fill, stroke, text;

        if (KeyboardSettings.colorScheme == 1) {
            fill = -986896;
            stroke = -12566464;
            text = -13619152;
        }
        else {
            fill = -4144960;
            stroke = -14671840;
            text = -15395563;
        }

        // A zero override color keeps the scheme default, while each nonzero one replaces only its
        // own default.
        if ((KeyboardSettings.keyMagnifierBackgroundColor |
            KeyboardSettings.keyMagnifierBorderColor |
            KeyboardSettings.keyMagnifierTextColor) != 0) {
            if (KeyboardSettings.keyMagnifierBackgroundColor != 0) {
                fill = KeyboardSettings.keyMagnifierBackgroundColor;
            }
            if (KeyboardSettings.keyMagnifierBorderColor != 0) {
                stroke = KeyboardSettings.keyMagnifierBorderColor;
            }
            if (KeyboardSettings.keyMagnifierTextColor != 0) {
                text = KeyboardSettings.keyMagnifierTextColor;
            }
        }

        fillPaint.setColor(fill);
        strokePaint.setColor(stroke);
        textPaint.setColor(text);

        // Uneven insets place the box nearer the top-left corner; for example, a 60 by 80 view
        // gives a box from (4,4) to (53,73).
        padding.left = padding.top = 4;
        padding.right = padding.bottom = 7;

        if (KeyboardSettings.keyCornerRadius >= 0) {
            // The radius setting is scaled by 100/1048, so 524 gives 50.
            cornerPercent = KeyboardSettings.keyCornerRadius * 100 / 1048;
        }
        else {
            cornerPercent = cornerPercentFor(KeyboardSettings.previewSize);
        }

        textSize = (KeyboardMetrics.keyLabelSize * 7f) / 5f;
    }

    public void setText(CharSequence s, Typeface tf) {
        textPaint.setTypeface(tf);

        text.setLength(0);
        text.append(s);

        // Requests a redraw so onDraw picks up the new text.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();

        bounds.left = padding.left;
        bounds.right = width - padding.right;
        bounds.top = padding.top;
        bounds.bottom = height - padding.bottom;

        applyTheme();

        // Only the first char decides the sizing sample, and empty text acts as a space.
        char c = text.length() > 0 ? text.charAt(0) : ' ';
        singleChar[0] = c;

        int maxWidth = (int) (bounds.width() * 0.9f);
        float s = textSize;
        String ws;

        while (true) {
            textPaint.setTextSize(s);

            // Measures 'A' when the char is above space, below 61440 and unchanged by uppercasing,
            // else 'a'; the actual text is never measured.
            ws = c > ' ' && c < 61440 && !TextUtil.changesWhenUpperCased(c) ? "A" : "a";
            textPaint.getTextBounds(ws, 0, 1, textBounds);
            if (textBounds.width() <= maxWidth) {
                break;
            }

            // Each pass cuts the size by 10% until the sample is no wider than 90% of the box,
            // e.g. 90 px for a 100 px box.
            s *= 0.9f;
        }

        // For an 80 by 60 view at 15%, the radius is 9.
        float radius = Math.min(width, height) * cornerPercent / 100f;

        canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        canvas.drawRoundRect(bounds, radius, radius, strokePaint);

        float x = (bounds.left + bounds.right) / 2f;
        // The baseline sits half the sample's height below the box centre; for example, a box from
        // 4 to 53 with a 20 px sample gives y = 38.5.
        float y = bounds.top + (bounds.bottom - bounds.top + textBounds.height()) / 2f;

        canvas.drawText(text, 0, text.length(), x, y, textPaint);
    }

    /**
     * Unlike setText, this does not request a redraw.
     */
    public void setTypeface(Typeface tf) {
        textPaint.setTypeface(tf);
    }
}
