/*
 * Keeps an off-screen ARGB bitmap the same size as the view. Callers draw into it through
 * getCanvas, and onDraw copies it to the screen at the origin.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class BitmapCanvasView extends View {
    Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(bitmap);


    public BitmapCanvasView(Context context) {
        super(context);
    }

    public void clearBitmap() {
        bitmap.eraseColor(Color.TRANSPARENT);
    }

    /**
     * Only a real size change replaces the bitmap, and what was drawn is lost when it does. Each
     * side is raised to at least 1 because a bitmap can't have a zero side, so a 0x0 view gets a
     * 1x1 bitmap.
     */
    public void resize(int width, int height) {
        if ((width != bitmap.getWidth()) || (height != bitmap.getHeight())) {
            bitmap.recycle();
            bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
    }

    public Canvas getCanvas() {
        return canvas;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if ((w != oldw) || (h != oldh)) resize(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
