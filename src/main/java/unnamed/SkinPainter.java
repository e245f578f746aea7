/*
 * Paints keyboard key backgrounds in one of two modes: a bitmap split into four quadrants and
 * drawn as nine-patches, or up to three nested gradient rounded rectangles described by a parsed
 * 71-value spec. Either parseSpec or setBackground picks the mode, and both end in updateColors,
 * which fills in label, accent, highlight, primary, text and contrast colors that are still zero.
 * applySettings then layers the user's KeyboardSettings on top: tints, contrast, spacing, corner
 * radius and transparency. draw renders one style into a target rectangle, and computeLayoutSize
 * and computeOffset report the space that style needs. All drawing shares static scratch objects
 * (paint, rectangles, color buffers) that every call overwrites.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class SkinPainter {
	/**
	 * Six key styles. Slots 0 to 3 are filled by parseSpec and changed by applySettings. Slots 4
	 * and 5 are rebuilt from slots 0 and 1 only when spaceBarKeyTint is set.
	 */
	Style[] styles = { new Style(), new Style(), new Style(), new Style(), new Style(), new Style() };
	/**
	 * Angle of the background fill gradient in 256ths of a turn; parseSpec converts from degrees,
	 * so 90 becomes 64.
	 */
	int hue;
	/**
	 * Corner radii of the outer, middle and inner layers. A positive value is pixels. A negative
	 * value is a fraction: of the shorter side over 1048 in drawBorder, and of the layer span over
	 * 1024 in computeLayoutSize.
	 */
	int outerWidth;
	int middleWidth;
	int innerWidth;
	/**
	 * The two ends of the background fill gradient; when both are equal, drawBorder paints a solid
	 * fill.
	 */
	public int fillColor;
	public int fillColorDark;
	int textColor;
	int accentColor;
	int contrastColor;
	int primaryColor;
	int highlightColor;
	int glowColor;
	int glowTint;

	// regions 0, 1, 2, and 3 are the NW, NE, SW, and SE quadrants of the source bitmap.
	private Bitmap sourceBitmap;
	/**
	 * Four quadrant rectangles in bitmap coordinates, used as nine-patch sources. They are null
	 * whenever no bitmap is set.
	 */
	private Rect[] regions;

	/**
	 * Shared by all instances. drawBorder sets its color or shader on every call before drawing.
	 */
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Scratch rectangle written by draw and shrunk in place layer by layer; drawBorder's
	 * square-corner branch draws this field directly.
	 */
	private static RectF bounds = new RectF();

	/**
	 * In bitmap mode, the corner cut size for drawNinePatch and the value computeLayoutSize
	 * returns. It is 0 in spec mode.
	 */
	private int cornerRadius;

	/**
	 * Integer brightness with channel weights 76, 150 and 30, which sum to 256, so white gives 255
	 * and alpha is ignored. For 0xff8000: (255*76 + 128*150) >> 8 = 150.
	 */
	public static int luma(int color) {
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;
		return (r * 76 + g * 150 + b * 30) >> 8;
	}

	/**
	 * Three-stop color buffer reused by drawBorder's stepped gradient.
	 */
	private static int[] gradientColors = new int[3];
	/**
	 * Stops for the stepped gradient: the first color holds to 95% of the span, then ramps to the
	 * second. The alternate set is used when the angle swapped the colors.
	 */
	private static final float[] defaultPositions = { 0, 0.95f, 1 };
	private static final float[] alternatePositions = { 0, 0.05f, 1 };
	private static Rect srcRect = new Rect();
	private static Rect dstRect = new Rect();

	private static float[] hsvBuffer = new float[3];

	/**
	 * Keeps saturation and value but replaces the hue (in degrees). Color.HSVToColor with a single
	 * array argument returns an opaque color, so any source alpha is dropped. A zero color stays
	 * zero, so absent layers stay absent.
	 */
	private int withHue(int color, float newHue) {
		if (color == 0)
			return 0;
		Color.RGBToHSV((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, hsvBuffer);
		hsvBuffer[0] = newHue;
		return Color.HSVToColor(hsvBuffer);
	}

	/**
	 * Floor average of each channel; the result is always opaque, whatever the input alphas.
	 */
	public static int averageColor(int c1, int c2) {
		int r = (((c1 >> 16) & 0xff) + ((c2 >> 16) & 0xff)) >>> 1;
		int g = (((c1 >> 8) & 0xff) + ((c2 >> 8) & 0xff)) >>> 1;
		int b = ((c1 & 0xff) + (c2 & 0xff)) >>> 1;
		return (r << 16) | (g << 8) | b | 0xff000000;
	}

	/**
	 * Mixes per channel, where amount is the weight of c2 out of 256. Mixing red 0 with red 255 at
	 * 128 gives (0*128 + 255*128) >> 8 = 127. The result is always opaque, so it is never 0 even
	 * for two zero inputs.
	 */
	public static int blendColors(int c1, int c2, int amount) {
		int r = ((((c1 >> 16) & 0xff) * (256 - amount)) + (((c2 >> 16) & 0xff) * amount)) >>> 8;
		int g = ((((c1 >> 8) & 0xff) * (256 - amount)) + (((c2 >> 8) & 0xff) * amount)) >>> 8;
		int b = (((c1 & 0xff) * (256 - amount)) + ((c2 & 0xff) * amount)) >>> 8;
		return (r << 16) | (g << 8) | b | 0xff000000;
	}

	/**
	 * Adds signed offsets to each channel, clamps to 0..255 and forces opaque alpha. Zero is
	 * returned unchanged so unset colors are not turned into black. Shifting 0xff808080 by (+200,
	 * 0, -200) gives 0xffff8000.
	 */
	private static int shiftColor(int color, int r, int g, int b) {
		if (color == 0)
			return 0;

		r += (color >> 16) & 0xff;
		g += (color >> 8) & 0xff;
		b += color & 0xff;

		if (r < 0)
			r = 0;
		else if (r > 255)
			r = 255;
		if (g < 0)
			g = 0;
		else if (g > 255)
			g = 255;
		b = b < 0 ? 0 : b > 255 ? 255 : b;

		return (r << 16) | (g << 8) | b | 0xff000000;
	}

	/**
	 * Averages brightness over the central quarter of the region, from 3/8 to 5/8 of each side,
	 * using the 0.299/0.587/0.114 weights.
	 */
	public static int regionLuma(Bitmap bitmap, int x1, int y1, int x2, int y2) {
		int r, g, b, count;

		int width = x2 - x1;
		int height = y2 - y1;

		// For a region 80 wide starting at 0: x1 becomes 30 and x2 becomes 50, and the step of 5
		// takes four columns, so about a 4 by 4 grid is sampled.
		x2 = (x1 += width * 3 / 8) + (width / 4);
		y2 = (y1 += height * 3 / 8) + (height / 4);

		int xStep = Math.max(width / 16, 1);
		int yStep = Math.max(height / 16, 1);

		r = g = b = count = 0;
		for (int x = x1; x < x2; x += xStep) {
			for (int y = y1; y < y2; y += yStep) {
				int color = bitmap.getPixel(x, y);
				r += (color >> 16) & 0xff;
				g += (color >> 8) & 0xff;
				b += color & 0xff;
				count++;
			}
		}

		// If the region is under 4 pixels on a side, nothing is sampled and count is 0. The double
		// divisions then give NaN, which the int cast turns into 0.
		return (int)((double)r / (double)count * 0.299 +
				(double)g / (double)count * 0.587 +
				(double)b / (double)count * 0.114);
	}

	/**
	 * Derives brightness for the four key states from the bitmap quadrants or the spec's inner
	 * layers, then fills each dependent color still at 0 with a light or dark gray on the opposite
	 * side of 0x70. In bitmap mode it also sets the corner radius and insets. It is called last by
	 * setBackground and parseSpec.
	 */
	private void updateColors(int radiusSetting) {
		int tl, tr, bl, br;

		if (sourceBitmap != null) {
			int w = sourceBitmap.getWidth();
			int w2 = w / 2;
			int h = sourceBitmap.getHeight();
			int h2 = h / 2;
			int c = sourceBitmap.getPixel(0, 0);
			// A fully transparent corner pixel with no background image falls back to a gray 32
			// levels darker than the center of the top-left quadrant.
			if ((c & 0xff000000) == 0 && KeyboardSettings.backgroundImagePath.isEmpty())
				c = clampColor(Math.max(luma(sourceBitmap.getPixel(w2 / 2, h2 / 2)) - 32, 0));
			fillColorDark = fillColor = c;

			int w5 = w2 / 5;
			int h5 = h2 / 5;
			// Each quadrant is sampled inside a border of one fifth of its half size, so key edges
			// do not skew the brightness.
			tl = regionLuma(sourceBitmap, w5, h5, w2 - w5, h2 - h5);
			bl = regionLuma(sourceBitmap, w5, h2 + h5, w2 - w5, h - h5);
			tr = regionLuma(sourceBitmap, w2 + w5, h5, w - w5, h2 - h5);
			br = regionLuma(sourceBitmap, w2 + w5, h2 + h5, w - w5, h - h5);

			// A radius of 0 means about a sixth of the shorter side: a 120x120 bitmap gives
			// (120+5)/6 = 20. A negative radius means 1024ths of the shorter half side: -512 on 60
			// gives 30.
			if (radiusSetting == 0)
				radiusSetting = (Math.min(w, h) + 5) / 6;
			else if (radiusSetting <= 0)
				radiusSetting = -radiusSetting * Math.min(w2, h2) >> 10;
			cornerRadius = radiusSetting;

			// A radius of 20 gives an edge inset of 6 on all six styles and an outer width of 14.
			int edgeInset = radiusSetting / 3;
			outerWidth = radiusSetting - edgeInset;
			for (int i = 0; i < 6; i++)
				styles[i].outerInset = edgeInset;
		}
		else {
			// Without a bitmap, each state's brightness is the mean of the luma of its inner
			// layer's start and end colors.
			tl = (luma(styles[0].innerStart) + luma(styles[0].innerEnd)) / 2;
			bl = (luma(styles[2].innerStart) + luma(styles[2].innerEnd)) / 2;
			tr = (luma(styles[1].innerStart) + luma(styles[1].innerEnd)) / 2;
			br = (luma(styles[3].innerStart) + luma(styles[3].innerEnd)) / 2;
			regions = null;
			cornerRadius = 0;
		}

		// For example, tl = 0x90 gives 144 - 182, clamped to black, while tl = 0x40 gives 64 + 180
		// = 244, near white.
		if (styles[0].labelColor == 0) {
			if (tl >= 0x70)
				styles[0].labelColor = clampColor(tl - 0xb6);
			else
				styles[0].labelColor = clampColor(tl + 0xb4);
		}
		if (styles[1].labelColor == 0) {
			if (tr >= 0x70)
				styles[1].labelColor = clampColor(tl - 0xc8);
			else
				styles[1].labelColor = clampColor(tl + 0x8c);
		}
		if (styles[2].labelColor == 0) {
			if (bl >= 0x70)
				styles[2].labelColor = clampColor(bl - 0x5a);
			else
				styles[2].labelColor = clampColor(bl + 0x8c);
		}
		if (styles[3].labelColor == 0) {
			if (br >= 0x70)
				styles[3].labelColor = clampColor(bl - 0x5a);
			else
				styles[3].labelColor = clampColor(bl + 0x78);
		}

		// Accent and highlight are taken from the pressed-state brightness bl, dark on a light key
		// and light on a dark key.
		if (accentColor == 0) {
			if (bl >= 0x70)
				accentColor = clampColor(bl - 0x50);
			else
				accentColor = clampColor(bl + 0x50);
		}
		if (highlightColor == 0) {
			if (bl >= 0x70)
				highlightColor = clampColor(bl - 0xc0);
			else
				highlightColor = clampColor(bl + 0xa0);
		}

		if (primaryColor == 0) {
			if (tl >= 0x70)
				primaryColor = clampColor(tl - 0x80);
			else
				primaryColor = clampColor(tl + 0x6e);
		}

		int labelBg;
		labelBg = styles[0].labelColor;
		// textColor is the label color pulled toward the key's middle color: 112/256 of the way
		// for a dark label, otherwise 80/256, or 92/256 when style 0 has no layer colors at all.
		int resolved = styles[0].resolveColor();
		if (luma(labelBg) < 0x60) {
			textColor = blendColors(labelBg, resolved, 0x70);
		} else {
			int blend = styles[0].hasNoColors() ? 92 : 80;
			textColor = blendColors(labelBg, resolved, blend);
		}

		// A gray 72 levels darker than the key color: a key with luma 200 gives 0xff808080.
		contrastColor = clampColor(luma(styles[0].resolveColor()) - 72);
	}

	/**
	 * Copies the left and right columns, each width pixels wide, at their size and stretches the
	 * middle to fill the target. It reuses the static scratch rectangles, overwriting them on each
	 * call.
	 */
	public static void drawHorizontal3Patch(Bitmap bitmap, Rect srcBounds,
											Canvas canvas, Rect dstBounds, int width) {
		srcRect.left = srcBounds.left;
		srcRect.top = srcBounds.top;
		srcRect.right = srcBounds.left + width;
		srcRect.bottom = srcBounds.bottom;
		dstRect.left = dstBounds.left;
		dstRect.top = dstBounds.top;
		dstRect.right = dstBounds.left + width;
		dstRect.bottom = dstBounds.bottom;
		// draw left part
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.left = srcRect.right;
		srcRect.right = srcBounds.right - width;
		dstRect.left = dstRect.right;
		dstRect.right = dstBounds.right - width;
		// If the source is too narrow for a middle part, the middle is pulled back to a single
		// column so the stretched strip is never empty: a source 10 wide with width 6 stretches
		// column 3.
		if (srcRect.left >= srcRect.right)
			srcRect.left = srcRect.right - 1;
		// draw stretched middle part
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.left = srcRect.right;
		srcRect.right = srcBounds.right;
		dstRect.left = dstRect.right;
		dstRect.right = dstBounds.right;
		// draw right part
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
	}

	/**
	 * Fills bounds with color1 or a gradient from color1 to color2 and rounds its corners by
	 * radius. Two zero colors draw nothing. Angles are in 256ths of a turn, and the range they
	 * fall in selects plain, mirrored or stepped gradients.
	 */
	private void drawBorder(Canvas canvas, RectF bounds, int radius, int color1, int color2, int angle) {
		if (color1 == color2) {
			if (color1 == 0)
				return;
			paint.setColor(color1);
			paint.setShader(null);
		} else {
			float w = bounds.width();
			float h = bounds.height();
			Shader shader;
			int quadrant = 0;
			// Negative angles select the mirrored set, and angles of 256 or more select the
			// stepped gradient after subtracting 256.
			if (angle < 0) {
				angle = -angle;
				quadrant = 1;
			} else if (angle >= 256) {
				angle -= 256;
				quadrant = 2;
			}
			if (quadrant == 1) {
				// negative angles give a mirrored gradient
				if (angle >= 120)
					angle -= 128;
				// Adding 8 then shifting by 4 rounds the angle to the nearest sixteenth of a half
				// turn, which gives eight directions. An angle of 32, or 45 degrees, gives case 2,
				// the diagonal toward the upper right.
				switch ((angle + 8) >> 4) {
					case 0:
						shader = new LinearGradient(bounds.left, bounds.bottom, bounds.centerX(), bounds.bottom, color1, color2, Shader.TileMode.MIRROR);
						break;
					case 1:
						shader = new LinearGradient(bounds.left, bounds.bottom, bounds.left + w / 2.0f, bounds.bottom - h / 4.0f, color1, color2, Shader.TileMode.MIRROR);
						break;
					case 2:
						shader = new LinearGradient(bounds.left, bounds.bottom, bounds.left + w / 2.0f, bounds.bottom - h / 2.0f, color1, color2, Shader.TileMode.MIRROR);
						break;
					case 3:
						shader = new LinearGradient(bounds.left, bounds.bottom, bounds.left + w / 4.0f, bounds.bottom - h / 2.0f, color1, color2, Shader.TileMode.MIRROR);
						break;
					case 5:
						shader = new LinearGradient(bounds.right, bounds.bottom, bounds.right - w / 4.0f, bounds.bottom - h / 2.0f, color1, color2, Shader.TileMode.MIRROR);
						break;
					case 6:
						shader = new LinearGradient(bounds.right, bounds.bottom, bounds.right - w / 2.0f, bounds.bottom - h / 2.0f, color1, color2, Shader.TileMode.MIRROR);
						break;
					case 7:
						shader = new LinearGradient(bounds.right, bounds.bottom, bounds.right - w / 2.0f, bounds.bottom - h / 4.0f, color1, color2, Shader.TileMode.MIRROR);
						break;
					default:
						shader = new LinearGradient(bounds.left, bounds.bottom, bounds.left, bounds.centerY(), color1, color2, Shader.TileMode.MIRROR);
						break;
				}
			} else {
				boolean swap = false;
				// Angles near or past a half turn (128) point the other way: subtracting 128 and
				// swapping the colors gives the same result over the rectangle.
				if (angle >= 120) {
					angle -= 128;
					int tmp = color1; color1 = color2; color2 = tmp;
					swap = true;
				}
				float x1, x2, y1, y2;
				// Each case sets the line from (x1, y1) to (x2, y2). An angle of 64 gives case 4,
				// from bottom to top, and the default covers case 5 and any value out of range.
				switch ((angle + 8) >> 4) {
					case 0:
						x1 = bounds.left;
						x2 = bounds.right;
						y1 = y2 = bounds.bottom;
						break;
					case 1:
						x1 = bounds.left;
						x2 = bounds.left + w;
						y1 = bounds.bottom;
						y2 = bounds.bottom - h / 2.0f;
						break;
					case 2:
						x1 = bounds.left;
						x2 = bounds.left + w;
						y1 = bounds.bottom;
						y2 = bounds.bottom - h;
						break;
					case 3:
						x1 = bounds.left;
						x2 = bounds.left + w / 2.0f;
						y1 = bounds.bottom;
						y2 = bounds.bottom - h;
						break;
					case 4:
						x1 = x2 = bounds.left;
						y1 = bounds.bottom;
						y2 = bounds.top;
						break;
					case 6:
						x1 = bounds.right;
						x2 = bounds.right - w;
						y1 = bounds.bottom;
						y2 = bounds.bottom - h;
						break;
					case 7:
						x1 = bounds.right;
						x2 = bounds.right - w;
						y1 = bounds.bottom;
						y2 = bounds.bottom - h / 2.0f;
						break;
					default:
						x1 = bounds.right;
						x2 = bounds.right - w / 2.0f;
						y1 = bounds.bottom;
						y2 = bounds.bottom - h;
						break;
				}
				// Stepped gradient: color1 is held across most of the span and color2 appears only
				// near the far end, or the alternate stops are used when the colors were swapped.
				if (quadrant == 2) {
					gradientColors[0] = color1;
					gradientColors[1] = color1;
					gradientColors[2] = color2;
					shader = new LinearGradient(x1, y1, x2, y2, gradientColors, swap ? alternatePositions : defaultPositions, Shader.TileMode.CLAMP);
				} else
					shader = new LinearGradient(x1, y1, x2, y2, color1, color2, Shader.TileMode.CLAMP);
			}
			paint.setShader(shader);
		}

		// A positive radius is in pixels. A negative radius is a fraction of the shorter side over
		// 1048: -128 on a side of 131 gives 128*131/1048 = 16.
		if (radius == 0) {
			canvas.drawRect(SkinPainter.bounds, paint);
		} else {
			float fr;
			if (radius > 0) {
				fr = radius;
			} else {
				fr = -radius * Math.min(bounds.width(), bounds.height()) / 1048.0f;
			}
			canvas.drawRoundRect(bounds, fr, fr, paint);
		}
	}

	/**
	 * Copies the edges into an existing Rect so the target keeps its identity.
	 */
	private static void copyRect(Rect dst, Rect src) {
		dst.left = src.left;
		dst.top = src.top;
		dst.right = src.right;
		dst.bottom = src.bottom;
	}

	/**
	 * Returns an opaque gray of the given intensity, clamped to 0..255.
	 *
	 * @param bw intensity (0 for black, 255 for white)
	 * @return opaque gray color
	 */
	public static int clampColor(int bw) {
		if (bw < 0)
			bw = 0;
		else if (bw > 255)
			bw = 255;
		// For example, 300 clamps to 255 and gives 0xffffffff, and -5 gives opaque black.
		return 0xff000000 | bw | (bw << 8) | (bw << 16);
	}

	/**
	 * Scales each channel's distance from mid-gray by contrast / 256.
	 * A color of 0 stays 0.
	 *
	 * @param color
	 * @param contrast 256 keeps the color, larger values increase contrast, smaller values decrease it
	 */
	private int scaleContrast(int color, int contrast) {
		int r, g, b;

		if (color == 0)
			return 0;

		r = ((color >> 16) & 0xff) - 128;
		// A channel of 200 at contrast 384: (72 * 384) >> 8 = 108, plus 128 is 236.
		r = r * contrast >> 8;
		r += 128;
		r = r < 0 ? 0 : r > 255 ? 255 : r;
		r = (r << 16);

		g = ((color >> 8) & 0xff) - 128;
		g = g * contrast >> 8;
		g += 128;
		g = g < 0 ? 0 : g > 255 ? 255 : g;
		g = (g << 8);

		b = (color & 0xff) - 128;
		b = b * contrast >> 8;
		b += 128;
		b = b < 0 ? 0 : b > 255 ? 255 : b;

		return 0xff000000 | r | g | b;
	}

	// Gives fill the channel proportions of lower, spread over up to upper levels around fill's brightness.
	public static int adjustSaturation(int fill, int lower, int upper) {
		if (lower == 0)
			return fill;

		int fillBright = luma(fill);
		int lowerBright = (lower >>> 16) & 0xff;
		int lowerG = (lower >>> 8) & 0xff;
		int lowerB = lower & 0xff;
		int darkest = Math.min(lowerBright, Math.min(lowerG, lowerB));
		int diff = Math.max(lowerBright, Math.max(lowerG, lowerB)) - darkest;

		// A near-gray lower color (channel spread under 2) leaves fill unchanged. For fill luma
		// 100, pure red lower and upper 64: lights 32, range 64, base 68, result 0xff844444.
		if (diff >= 2) {
			int lights = Math.min(upper >>> 1, 255 - fillBright);
			int range = lights << 1;
			// lights is capped by the headroom above the fill's brightness, and the base is
			// floored at zero, so every channel stays within 0..255.
			int vary = Math.max(fillBright - lights, 0);
			fill = (vary + (((lowerBright - darkest) * range) / diff)) << 16;
			fill |= 0xff000000;
			fill |= (vary + (((lowerG - darkest) * range) / diff)) << 8;
			fill |= vary + (((lowerB - darkest) * range) / diff);
		}

		return fill;
	}

	/**
	 * Vertical counterpart of drawHorizontal3Patch: the top and bottom bands, height pixels tall,
	 * are copied at size and the middle band is stretched. It uses the same shared scratch
	 * rectangles.
	 */
	public static void drawVertical3Patch(Bitmap bitmap, Rect srcBounds,
										  Canvas canvas, Rect dstBounds, int height) {
		srcRect.left = srcBounds.left;
		srcRect.top = srcBounds.top;
		srcRect.right = srcBounds.right;
		srcRect.bottom = srcBounds.top + height;
		dstRect.left = dstBounds.left;
		dstRect.top = dstBounds.top;
		dstRect.right = dstBounds.right;
		dstRect.bottom = dstBounds.top + height;
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.top = srcRect.bottom;
		srcRect.bottom = srcBounds.bottom - height;
		dstRect.top = dstRect.bottom;
		dstRect.bottom = dstBounds.bottom - height;
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.top = srcRect.bottom;
		srcRect.bottom = srcBounds.bottom;
		dstRect.top = dstRect.bottom;
		dstRect.bottom = dstBounds.bottom;
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
	}

	/**
	 * Keeps the color's RGB and sets alpha to 255 minus how far other falls below label. For a
	 * shade whose luma drops from 120 to 90 after the hue change, alpha is 225.
	 */
	private int applyAlpha(int color, int label, int other) {
		label = (int)(255 + Math.min(other - label, 0)) << 24;
		return color & 0xffffff | label;
	}

	/**
	 * Draws nine pieces: the source corners are cuts by cuts pixels, and the target edges and
	 * center are stretched between them. The order of the nine draws matters because each piece's
	 * left edge is taken from the previous piece's right edge.
	 */
	public static void drawNinePatch(Bitmap bitmap, Rect source, Canvas canvas, Rect target, int cuts) {
		int srcWidth = source.width();
		int srcHeight = source.height();
		int dstWidth = target.width();
		int dstHeight = target.height();

		int multH;
		int multW;
		// If the target is too small for full-size corners, the corners shrink to 2/5 of the
		// shorter target side. For example, 60x40 with cuts 24 gives multW 16, and a 100x50 source
		// scales multH to 8.
		if (dstWidth > cuts * 2 && dstHeight > cuts * 2) {
			multW = multH = cuts;
		} else {
			multH = multW = Math.min(dstWidth, dstHeight) * 2 / 5;
			if (srcWidth != srcHeight)
				multH = srcHeight * multH / srcWidth;
		}

		srcRect.left = source.left;
		srcRect.top = source.top;
		srcRect.right = source.left + cuts;
		srcRect.bottom = source.top + cuts;
		dstRect.left = target.left;
		dstRect.top = target.top;
		dstRect.right = target.left + multW;
		dstRect.bottom = target.top + multH;
		// top-left corner
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.left = srcRect.right;
		srcRect.right = source.right - cuts;
		dstRect.left = dstRect.right;
		dstRect.right = target.right - multW;
		// upper middle
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.left = srcRect.right;
		srcRect.right = source.right;
		dstRect.left = dstRect.right;
		dstRect.right = target.right;
		// top-right corner
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.left = source.left;
		srcRect.right = source.left + cuts;
		srcRect.top = source.top + cuts;
		srcRect.bottom = source.bottom - cuts;
		dstRect.left = target.left;
		dstRect.right = target.left + multW;
		dstRect.top = target.top + multH;
		dstRect.bottom = target.bottom - multH;
		// left middle
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.left = srcRect.right;
		srcRect.right = source.right - cuts;
		dstRect.left = dstRect.right;
		dstRect.right = target.right - multW;
		// middle
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.left = srcRect.right;
		srcRect.right = source.right;
		dstRect.left = dstRect.right;
		dstRect.right = target.right;
		// right middle
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.left = source.left;
		srcRect.right = source.left + cuts;
		srcRect.top = source.bottom - cuts;
		srcRect.bottom = source.bottom;
		dstRect.left = target.left;
		dstRect.right = target.left + multW;
		dstRect.top = target.bottom - multH;
		dstRect.bottom = target.bottom;
		// bottom-left corner
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.left = srcRect.right;
		srcRect.right = source.right - cuts;
		dstRect.left = dstRect.right;
		dstRect.right = target.right - multW;
		// lower middle
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		srcRect.left = srcRect.right;
		srcRect.right = source.right;
		dstRect.left = dstRect.right;
		dstRect.right = target.right;
		// bottom-right corner
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
	}

	/**
	 * In bitmap mode, the style index selects a quadrant of the bitmap, and regions has four
	 * entries, so the index must be 0 to 3. Otherwise it draws the optional background fill, then
	 * the outer, middle and inner layers of that style, each inset inside the previous one.
	 */
	public void draw(int index, Canvas canvas, Rect target, boolean drawBgFill) {
		if (sourceBitmap != null) {
			drawNinePatch(sourceBitmap, regions[index], canvas, target, cornerRadius);
		} else {
			Style style = styles[index];
			bounds.left = target.left;
			bounds.top = target.top;
			bounds.right = target.right;
			bounds.bottom = target.bottom;

			// draw background fill
			if (drawBgFill) {
				// The background uses hue as its angle and radius 0, so drawBorder draws the whole
				// static bounds as a plain rectangle.
				drawBorder(canvas, bounds, 0, fillColor, fillColorDark, hue);
			}

			// The size base is taken before any inset, so every negative inset is a fraction of
			// the full key's shorter side.
			float base = Math.min(bounds.width(), bounds.height());

			// outer border

			float borderKeyThickness;
			if (style.outerInset == 0) {
				borderKeyThickness = 0;
			} else {
				// A nonzero inset is at least 1 pixel. A negative inset is 1024ths of the base:
				// -51 on a 100 pixel key gives round(4.98) = 5.
				borderKeyThickness = Math.max(1, Math.round(style.outerInset > 0 ? style.outerInset : -style.outerInset * base / 1024.0f));
			}
			// The layers shrink bounds in place, so the middle and inner insets add to the outer
			// one.
			bounds.left += borderKeyThickness;
			bounds.top += borderKeyThickness;
			bounds.right -= borderKeyThickness;
			bounds.bottom -= borderKeyThickness;
			drawBorder(canvas, bounds, outerWidth, style.outerStart, style.outerEnd, style.outerAngle);

			// middle border

			if (style.middleInset == 0) {
				borderKeyThickness = 0;
			} else {
				borderKeyThickness = Math.max(1, Math.round(style.middleInset > 0 ? style.middleInset : -style.middleInset * base / 1024.0f));
			}
			bounds.left += borderKeyThickness;
			bounds.top += borderKeyThickness;
			bounds.right -= borderKeyThickness;
			bounds.bottom -= borderKeyThickness;
			drawBorder(canvas, bounds, middleWidth, style.middleStart, style.middleEnd, style.middleAngle);

			// inner border, raised by the style's vertical offset

			if (style.innerInset == 0) {
				borderKeyThickness = 0;
			} else {
				borderKeyThickness = Math.max(1, Math.round(style.innerInset > 0 ? style.innerInset : -style.innerInset * base / 1024.0f));
			}

			float fy;
			// The inner layer moves up by offsetY pixels, or by 1024ths of the base when negative,
			// and keeps its height.
			fy = style.offsetY >= 0 ? style.offsetY : -style.offsetY * base / 1024.0f;
			bounds.left += borderKeyThickness;
			bounds.top += borderKeyThickness - fy;
			bounds.right -= borderKeyThickness;
			bounds.bottom -= borderKeyThickness + fy;

			drawBorder(canvas, bounds, innerWidth, style.innerStart, style.innerEnd, style.innerAngle);
		}
	}

	/**
	 * Copies the global colors, the widths, and the first four styles. In bitmap mode the same
	 * Bitmap object is shared rather than duplicated, and the region edges are copied into this
	 * painter's own Rect objects.
	 */
	public void copyFrom(SkinPainter src) {
		outerWidth = src.outerWidth;
		middleWidth = src.middleWidth;
		innerWidth = src.innerWidth;
		fillColor = src.fillColor;
		fillColorDark = src.fillColorDark;
		hue = src.hue;
		accentColor = src.accentColor;
		highlightColor = src.highlightColor;
		primaryColor = src.primaryColor;
		textColor = src.textColor;
		contrastColor = src.contrastColor;
		glowColor = src.glowColor;
		glowTint = src.glowTint;
		if (src.sourceBitmap == null) {
			sourceBitmap = null;
			regions = null;
		} else {
			sourceBitmap = src.sourceBitmap;
			if (regions == null && src.regions != null) {
				regions = new Rect[4];
				for (int i = 0; i < 4; i++)
					regions[i] = new Rect();
			}
			copyRect(regions[0], src.regions[0]);
			copyRect(regions[1], src.regions[1]);
			copyRect(regions[2], src.regions[2]);
			copyRect(regions[3], src.regions[3]);
			cornerRadius = src.cornerRadius;
		}
		styles[0].copyFrom(src.styles[0]);
		styles[1].copyFrom(src.styles[1]);
		styles[2].copyFrom(src.styles[2]);
		styles[3].copyFrom(src.styles[3]);
	}

	public void applySettings(boolean allowHue) {
		int m;
		int r, g, b;

		// Contrast percent becomes a factor out of 256: 100 gives 256 (no change) and 150 gives
		// 384.
		m = KeyboardSettings.keyboardContrast * 256 / 100;

		if (sourceBitmap == null) {
			// With a space bar tint, styles 4 and 5 are rebuilt from styles 0 and 1: same
			// geometry, colors shifted by the difference between the tint and style 0's reference
			// color.
			if (KeyboardSettings.spaceBarKeyTint != 0) {
				Style style = styles[0];
				int k1 = blendColors(style.outerStart, style.outerEnd, 128);
				int k2 = blendColors(style.middleStart, style.middleEnd, 128);
				int k3 = blendColors(style.innerStart, style.innerEnd, 128);
				int k1luma = luma(k1);
				int k2luma = luma(k2);
				// The reference color is the midpoint of whichever of the three layers is
				// brightest; ties prefer outer, then middle.
				int highluma = Math.max(k1luma, Math.max(k2luma, luma(k3)));
				if (k1luma != highluma)
					k1 = k2luma == highluma ? k2 : k3;
				if (k1 == 0)
					k1 = 0xfff0f0f0;
				// Signed per-channel offsets that move the reference color exactly onto the tint;
				// shiftColor then clamps any other color pushed outside 0..255.
				r = ((KeyboardSettings.spaceBarKeyTint >> 16) & 0xff) - ((k1 >> 16) & 0xff);
				g = ((KeyboardSettings.spaceBarKeyTint >> 8) & 0xff) - ((k1 >> 8) & 0xff);
				b = (KeyboardSettings.spaceBarKeyTint & 0xff) - (k1 & 0xff);
				for (int i = 4, j = 0; i <= 5; i++, j++) {
					Style from = styles[j];
					Style to = styles[i];
					to.outerInset = from.outerInset;
					to.middleInset = from.middleInset;
					to.innerInset = from.innerInset;
					to.outerAngle = from.outerAngle;
					to.middleAngle = from.middleAngle;
					to.innerAngle = from.innerAngle;
					to.offsetY = from.offsetY;
					to.outerStart = shiftColor(from.outerStart, r, g, b);
					to.middleStart = shiftColor(from.middleStart, r, g, b);
					to.innerStart = shiftColor(from.innerStart, r, g, b);
					to.outerEnd = shiftColor(from.outerEnd, r, g, b);
					to.middleEnd = shiftColor(from.middleEnd, r, g, b);
					to.innerEnd = shiftColor(from.innerEnd, r, g, b);
					to.labelColor = shiftColor(from.labelColor, r, g, b);
					to.shadeColor = shiftColor(from.shadeColor, r, g, b);
				}
			}

			if (KeyboardSettings.keyTint != 0) {
				// With allowHue, only style 0 and the primary, text and contrast colors take the
				// tint's hue. Otherwise every style without its own tint is shifted by RGB
				// offsets.
				if (allowHue) {
					Style style = styles[0];
					Color.RGBToHSV((KeyboardSettings.keyTint >> 16) & 0xff, (KeyboardSettings.keyTint >> 8) & 0xff, KeyboardSettings.keyTint & 0xff, hsvBuffer);
					float keyHue = hsvBuffer[0];
					style.outerStart = withHue(style.outerStart, keyHue);
					style.outerEnd = withHue(style.outerEnd, keyHue);
					style.middleStart = withHue(style.middleStart, keyHue);
					style.middleEnd = withHue(style.middleEnd, keyHue);
					style.innerStart = withHue(style.innerStart, keyHue);
					style.innerEnd = withHue(style.innerEnd, keyHue);
					style.labelColor = withHue(style.labelColor, keyHue);
					int huedShade = withHue(style.shadeColor, keyHue);
					// The hued shade keeps its color, but its alpha drops by however much darker
					// it became than the original shade.
					style.shadeColor = huedShade == 0 ? 0 : applyAlpha(huedShade, luma(style.shadeColor), luma(huedShade));
					primaryColor = withHue(primaryColor, keyHue);
					textColor = withHue(textColor, keyHue);
					contrastColor = withHue(contrastColor, keyHue);
				} else {
					Style style = styles[0];
					int k1 = blendColors(style.outerStart, style.outerEnd, 128);
					int k2 = blendColors(style.middleStart, style.middleEnd, 128);
					int k3 = blendColors(style.innerStart, style.innerEnd, 128);
					int k1luma = luma(k1);
					int k2luma = luma(k2);
					int highluma = Math.max(k1luma, Math.max(k2luma, luma(k3)));
					if (k1luma != highluma)
						k1 = k2luma == highluma ? k2 : k3;
					if (k1 == 0)
						k1 = 0xfff0f0f0;
					r = ((KeyboardSettings.keyTint >> 16) & 0xff) - ((k1 >> 16) & 0xff);
					g = ((KeyboardSettings.keyTint >> 8) & 0xff) - ((k1 >> 8) & 0xff);
					b = (KeyboardSettings.keyTint & 0xff) - (k1 & 0xff);
					// Bits 1 to 3 mark styles 1 to 3 that have their own tint, so the loop skips
					// them. Style 0's bit is never set, so style 0 is always shifted.
					int styleMask = 0;
					if (KeyboardSettings.specialKeyTint != 0)
						styleMask |= 2;
					if (KeyboardSettings.pressedKeyTint != 0)
						styleMask |= 4;
					if (KeyboardSettings.pressedSpecialKeyTint != 0)
						styleMask |= 8;
					for (int i = 0, mask = 1; i < 4; i++, mask <<= 1) {
						if ((styleMask & mask) == 0) {
							style = styles[i];
							style.outerStart = shiftColor(style.outerStart, r, g, b);
							style.middleStart = shiftColor(style.middleStart, r, g, b);
							style.innerStart = shiftColor(style.innerStart, r, g, b);
							style.outerEnd = shiftColor(style.outerEnd, r, g, b);
							style.middleEnd = shiftColor(style.middleEnd, r, g, b);
							style.innerEnd = shiftColor(style.innerEnd, r, g, b);
							style.labelColor = shiftColor(style.labelColor, r, g, b);
							// Only style 2 keeps a shifted shadeGray; the other styles have theirs
							// cleared.
							if (i == 2)
								style.shadeGray = shiftColor(style.shadeGray, r, g, b);
							else
								style.shadeGray = 0;
							style.shadeColor = shiftColor(style.shadeColor, r, g, b);
						}
					}
					// Fill, label, glyph and symbol colors follow the tint only when the user has
					// not set an explicit value for them.
					if (KeyboardSettings.keyboardBackgroundColor == 0) {
						fillColor = shiftColor(fillColor, r, g, b);
						fillColorDark = shiftColor(fillColorDark, r, g, b);
					}
					if (KeyboardSettings.keyTextColor == 0)
						styles[0].labelColor = shiftColor(styles[0].labelColor, r, g, b);
					if (KeyboardSettings.keyGlyphColor == 0)
						primaryColor = shiftColor(primaryColor, r, g, b);
					if (KeyboardSettings.smallSymbolColor == 0)
						textColor = shiftColor(textColor, r, g, b);
					glowColor = shiftColor(glowColor, r, g, b);
					glowTint = shiftColor(glowTint, r, g, b);
					// The shifted contrast color is given alpha 0xf0 instead of fully opaque.
					contrastColor = 0xf0000000 | (0xffffff & shiftColor(contrastColor, r, g, b));
				}
			}

			if (KeyboardSettings.pressedKeyTint != 0) {
				Style style = styles[2];
				int k1 = blendColors(style.outerStart, style.outerEnd, 128);
				int k2 = blendColors(style.middleStart, style.middleEnd, 128);
				int k3 = blendColors(style.innerStart, style.innerEnd, 128);
				int k1luma = luma(k1);
				int k2luma = luma(k2);
				int highluma = Math.max(k1luma, Math.max(k2luma, luma(k3)));
				if (k1luma != highluma)
					k1 = k2luma == highluma ? k2 : k3;
				if (k1 == 0)
					k1 = 0xfff0f0f0;
				r = ((KeyboardSettings.pressedKeyTint >> 16) & 0xff) - ((k1 >> 16) & 0xff);
				g = ((KeyboardSettings.pressedKeyTint >> 8) & 0xff) - ((k1 >> 8) & 0xff);
				b = (KeyboardSettings.pressedKeyTint & 0xff) - (k1 & 0xff);
				// The pressed tint also reaches style 3 unless a pressed-special tint exists to
				// handle it.
				int limit = KeyboardSettings.pressedSpecialKeyTint == 0 ? 4 : 3;
				for (int i = 2; i < limit; i++) {
					style = styles[i];
					style.outerStart = shiftColor(style.outerStart, r, g, b);
					style.middleStart = shiftColor(style.middleStart, r, g, b);
					style.innerStart = shiftColor(style.innerStart, r, g, b);
					style.outerEnd = shiftColor(style.outerEnd, r, g, b);
					style.middleEnd = shiftColor(style.middleEnd, r, g, b);
					style.innerEnd = shiftColor(style.innerEnd, r, g, b);
					style.labelColor = shiftColor(style.labelColor, r, g, b);
					if (i == 2)
						style.shadeGray = shiftColor(style.shadeGray, r, g, b);
					else
						style.shadeGray = 0;
					style.shadeColor = shiftColor(style.shadeColor, r, g, b);
				}
				if (KeyboardSettings.lowHeightKeyTextColor == 0)
					styles[2].labelColor = shiftColor(styles[2].labelColor, r, g, b);
			}

			if (KeyboardSettings.specialKeyTint != 0) {
				Style style = styles[1];
				int k1 = blendColors(style.outerStart, style.outerEnd, 128);
				int k2 = blendColors(style.middleStart, style.middleEnd, 128);
				int k3 = blendColors(style.innerStart, style.innerEnd, 128);
				int k1luma = luma(k1);
				int k2luma = luma(k2);
				int highluma = Math.max(k1luma, Math.max(k2luma, luma(k3)));
				if (k1luma != highluma)
					k1 = k2luma == highluma ? k2 : k3;
				if (k1 == 0)
					k1 = 0xfff0f0f0;
				r = ((KeyboardSettings.specialKeyTint >> 16) & 0xff) - ((k1 >> 16) & 0xff);
				g = ((KeyboardSettings.specialKeyTint >> 8) & 0xff) - ((k1 >> 8) & 0xff);
				b = (KeyboardSettings.specialKeyTint & 0xff) - (k1 & 0xff);
				int limit = KeyboardSettings.pressedSpecialKeyTint == 0 ? 4 : 3;
				// Stepping by 2 shifts styles 1 and 3, or only style 1 when limit is 3.
				for (int i = 1; i < limit; i += 2) {
					style = styles[i];
					style.outerStart = shiftColor(style.outerStart, r, g, b);
					style.middleStart = shiftColor(style.middleStart, r, g, b);
					style.innerStart = shiftColor(style.innerStart, r, g, b);
					style.outerEnd = shiftColor(style.outerEnd, r, g, b);
					style.middleEnd = shiftColor(style.middleEnd, r, g, b);
					style.innerEnd = shiftColor(style.innerEnd, r, g, b);
					style.labelColor = shiftColor(style.labelColor, r, g, b);
					style.shadeGray = 0;
					style.shadeColor = shiftColor(style.shadeColor, r, g, b);
				}
			}

			if (KeyboardSettings.pressedSpecialKeyTint != 0) {
				Style style = styles[3];
				int k1 = blendColors(style.outerStart, style.outerEnd, 128);
				int k2 = blendColors(style.middleStart, style.middleEnd, 128);
				int k3 = blendColors(style.innerStart, style.innerEnd, 128);
				int k1luma = luma(k1);
				int k2luma = luma(k2);
				int highluma = Math.max(k1luma, Math.max(k2luma, luma(k3)));
				if (k1luma != highluma)
					k1 = k2luma == highluma ? k2 : k3;
				if (k1 == 0)
					k1 = 0xfff0f0f0;
				r = ((KeyboardSettings.pressedSpecialKeyTint >> 16) & 0xff) - ((k1 >> 16) & 0xff);
				g = ((KeyboardSettings.pressedSpecialKeyTint >> 8) & 0xff) - ((k1 >> 8) & 0xff);
				b = (KeyboardSettings.pressedSpecialKeyTint & 0xff) - (k1 & 0xff);
				style.outerStart = shiftColor(style.outerStart, r, g, b);
				style.middleStart = shiftColor(style.middleStart, r, g, b);
				style.innerStart = shiftColor(style.innerStart, r, g, b);
				style.outerEnd = shiftColor(style.outerEnd, r, g, b);
				style.middleEnd = shiftColor(style.middleEnd, r, g, b);
				style.innerEnd = shiftColor(style.innerEnd, r, g, b);
				style.labelColor = shiftColor(style.labelColor, r, g, b);
				style.shadeGray = shiftColor(style.shadeGray, r, g, b);
				style.shadeColor = shiftColor(style.shadeColor, r, g, b);
			}
		}

		// From here on the overrides apply in both modes, after any tint shifts, so an explicit
		// setting wins over a shifted color.
		if (KeyboardSettings.keyTextColor != 0) {
			styles[0].labelColor = KeyboardSettings.keyTextColor;
		}

		if (KeyboardSettings.keyTextColor != 0 || KeyboardSettings.keyboardBackgroundColor != 0) {
			primaryColor = styles[0].labelColor;
			glowColor = 0;
			glowTint = 0;
		}

		if (KeyboardSettings.keyGlyphColor != 0) {
			primaryColor = KeyboardSettings.keyGlyphColor;
			glowColor = 0;
			glowTint = 0;
		}

		if (KeyboardSettings.lowHeightKeyTextColor != 0) {
			styles[2].labelColor = KeyboardSettings.lowHeightKeyTextColor;
			accentColor = KeyboardSettings.lowHeightKeyTextColor;
		}

		// Spacing is a percentage applied to the outer inset of styles 0 to 3 with integer
		// division: an inset of 6 at 80% becomes 4.
		int alpha = KeyboardMetrics.portrait ? KeyboardSettings.spacingPortrait : KeyboardSettings.spacingLandscape;
		if (alpha != 100) {
			for (int i = 0; i < 4; i++) {
				Style style = styles[i];
				style.outerInset = style.outerInset * alpha / 100;
			}
		}

		if (KeyboardSettings.smallSymbolColor != 0) {
			textColor = KeyboardSettings.smallSymbolColor;
		}

		// Contrast scaling runs after tinting, so it also stretches the tinted colors. Zero colors
		// stay zero.
		if (m != 256) {
			for (int i = 0; i < 4; i++) {
				Style style = styles[i];
				style.outerStart = scaleContrast(style.outerStart, m);
				style.middleStart = scaleContrast(style.middleStart, m);
				style.innerStart = scaleContrast(style.innerStart, m);
				style.outerEnd = scaleContrast(style.outerEnd, m);
				style.middleEnd = scaleContrast(style.middleEnd, m);
				style.innerEnd = scaleContrast(style.innerEnd, m);
				style.labelColor = scaleContrast(style.labelColor, m);
				style.shadeGray = scaleContrast(style.shadeGray, m);
				style.shadeColor = scaleContrast(style.shadeColor, m);
			}
		}

		// Flattens each layer to one color: on a light layer (average luma over 128) the brighter
		// end wins, and on a dark layer the darker end. Luma 200 and 150 keep the 200 end.
		if (!KeyboardSettings.keyGradients && KeyboardSettings.keyStyle == 4) {
			for (int i = 0; i < 4; i++) {
				Style style = styles[i];
				int l1 = luma(style.outerStart);
				int l2 = luma(style.outerEnd);
				if ((l1 + l2) / 2 > 128) {
					if (l1 > l2) {
						style.outerEnd = style.outerStart;
					} else {
						style.outerStart = style.outerEnd;
					}
				} else {
					if (l1 < l2) {
						style.outerEnd = style.outerStart;
					} else {
						style.outerStart = style.outerEnd;
					}
				}
				l1 = luma(style.middleStart);
				l2 = luma(style.middleEnd);
				if ((l1 + l2) / 2 > 128) {
					if (l1 > l2) {
						style.middleEnd = style.middleStart;
					} else {
						style.middleStart = style.middleEnd;
					}
				} else {
					if (l1 < l2) {
						style.middleEnd = style.middleStart;
					} else {
						style.middleStart = style.middleEnd;
					}
				}
				l1 = luma(style.innerStart);
				l2 = luma(style.innerEnd);
				if ((l1 + l2) / 2 > 128) {
					if (l1 > l2) {
						style.innerEnd = style.innerStart;
					} else {
						style.innerStart = style.innerEnd;
					}
				} else {
					if (l1 < l2) {
						style.innerEnd = style.innerStart;
					} else {
						style.innerStart = style.innerEnd;
					}
				}
			}
		}

		if (sourceBitmap == null) {
			if (KeyboardSettings.keyCornerRadius >= 0) {
				// A non-negative user corner radius becomes a negative width, so drawBorder treats
				// it as a fraction of the key's shorter side.
				outerWidth = middleWidth = innerWidth = -KeyboardSettings.keyCornerRadius;
			}

			if (KeyboardSettings.keyboardBackgroundColor != 0) {
				fillColorDark = fillColor = KeyboardSettings.keyboardBackgroundColor;
			} else if (m != 256) {
				fillColorDark = fillColor = scaleContrast(fillColor, m);
			}

			// Transparency only applies over a background image. 40% gives alpha 255 - 102 = 153,
			// written into the fill and into each nonzero layer color.
			if (KeyboardSettings.keyTransparency > 0 && !KeyboardSettings.backgroundImagePath.isEmpty()) {
				alpha = 255 - (KeyboardSettings.keyTransparency * 255 / 100);
				alpha <<= 24;
				fillColorDark = fillColor = alpha | (fillColor & 0xffffff);
				for (int i = 0; i < 4; i++) {
					Style style = styles[i];
					style.outerStart = style.outerStart == 0 ? 0 : alpha | (style.outerStart & 0xffffff);
					style.outerEnd = style.outerEnd == 0 ? 0 : alpha | (style.outerEnd & 0xffffff);
					style.middleStart = style.middleStart == 0 ? 0 : alpha | (style.middleStart & 0xffffff);
					style.middleEnd = style.middleEnd == 0 ? 0 : alpha | (style.middleEnd & 0xffffff);
					style.innerStart = style.innerStart == 0 ? 0 : alpha | (style.innerStart & 0xffffff);
					style.innerEnd = style.innerEnd == 0 ? 0 : alpha | (style.innerEnd & 0xffffff);
				}
			}
		}
		else if (KeyboardSettings.keyTransparency > 0 && !KeyboardSettings.backgroundImagePath.isEmpty()){
			alpha = 255 - (KeyboardSettings.keyTransparency * 255 / 100);
			fillColorDark = fillColor = (alpha << 24) | (fillColor & 0x00FFFFFF);

			// In bitmap mode, transparency is baked into a new ARGB bitmap drawn with the reduced
			// alpha, replacing the source.
			Bitmap finalBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas tempCanvas = new Canvas(finalBitmap);
			Paint paint = new Paint();
			paint.setAlpha(alpha);
			tempCanvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, paint);

			// The painter owns the source bitmap, so the replaced one is recycled once its pixels
			// have been copied.
			sourceBitmap.recycle();
			sourceBitmap = finalBitmap;
		}
	}

	/**
	 * Returns true in spec mode when the fill hue or any layer angle of styles 0 to 3 is not a
	 * multiple of 64, a quarter turn. OR-ing the values first works because the low six bits of
	 * the result are nonzero only if some value's low six bits are.
	 */
	public boolean hasVisibleBorder() {
		if (sourceBitmap == null) {
			int w = hue;
			Style style = styles[0];
			w |= (style.outerAngle | style.middleAngle | style.innerAngle);
			style = styles[1];
			w |= (style.outerAngle | style.middleAngle | style.innerAngle);
			style = styles[2];
			w |= (style.outerAngle | style.middleAngle | style.innerAngle);
			style = styles[3];
			w |= (style.outerAngle | style.middleAngle | style.innerAngle);
			return (w & 0x3f) != 0;
		}
		return false;
	}

	/**
	 * Switches to bitmap mode. Passing the bitmap already set does nothing. A new bitmap recycles
	 * the old one, splits into quadrants, clears all six styles and rederives the colors with the
	 * given radius.
	 */
	public boolean setBackground(Bitmap bitmap, int radius) {
		int w, h, w2, h2;

		if (sourceBitmap != bitmap) {
			if (sourceBitmap != null)
				sourceBitmap.recycle();
			sourceBitmap = bitmap;
			cornerRadius = 0;
			w = sourceBitmap.getWidth();
			h = sourceBitmap.getHeight();
			w2 = w / 2;
			h2 = h / 2;

			regions = new Rect[4];
			for (int j = 0; j < 4; j++)
				regions[j] = new Rect();

			// Rectangles start at zero, so region 0 spans (0,0) to (w/2,h/2): a 200x100 bitmap
			// gives quadrants of 100x50.
			regions[0].right = w2; regions[0].bottom = h2;
			regions[1].left = w2; regions[1].right = w; regions[1].bottom = h2;
			regions[2].top = h2; regions[2].right = w2; regions[2].bottom = h;
			regions[3].left = w2; regions[3].top = h2; regions[3].right = w; regions[3].bottom = h;

			for (int j = 0; j < 6; j++)
				styles[j].reset();

			updateColors(radius);
		}

		return true;
	}

	/**
	 * Parses "(" followed by 71 values and ")". Each value is decimal, optionally negative, or "#"
	 * and hex with alpha forced opaque. Values are separated by commas, except semicolons after
	 * fields 5, 20, 35, 50 and 65. Fields read before a failure stay written.
	 */
	public boolean parseSpec(CharSequence spec, boolean builtIn) {
		sourceBitmap = null;
		regions = null;
		cornerRadius = 0;

		int len = spec.length();
		// Any spec of 71 fields with their separators is at least 140 characters, so shorter input
		// is rejected before parsing.
		if (len < 140 || spec.charAt(0) != '(' || spec.charAt(len - 1) != ')')
			return false;

		Style style = styles[0];
		int field = 0;
		char ch;
		int i = 0;
		do {
			int value = 0;
			// start points past the opening parenthesis or previous separator; comparing it with i
			// later detects a value with no digits.
			int start = ++i;
			boolean neg = false;
			boolean rgb = false;

			ch = spec.charAt(i);
			if (ch == '-') {
				neg = true;
				start = ++i;
				ch = spec.charAt(i);
			} else if (ch == '#') {
				rgb = true;
				start = ++i;
				ch = spec.charAt(i);
			}

			// "#FF8000" builds 0xFF8000, then gets alpha 0xff000000.
			if (rgb) {
				while (true) {
					if (ch >= '0' && ch <= '9')
						value = (value << 4) + (ch - '0');
					else if (ch >= 'A' && ch <= 'F')
						value = (value << 4) + (ch - 'A' + 10);
					else if (ch >= 'a' && ch <= 'f')
						value = (value << 4) + (ch - 'a' + 10);
					else
						break;
					ch = spec.charAt(++i);
				}
				value |= 0xff000000;
			} else {
				while (ch >= '0' && ch <= '9') {
					value = value * 10 + ch - '0';
					ch = spec.charAt(++i);
				}
				if (neg)
					value = -value;
			}

			// A bare "-", a bare "#" or an empty field leaves i at start and rejects the spec.
			if (i == start)
				return false;

			// The separator after each value is checked before the value is stored, so a wrong
			// separator stops parsing with this field unset.
			if (ch == ';') {
				switch (field) {
					case 5:
					case 20:
					case 35:
					case 50:
					case 65:
						break;
					default:
						return false;
				}
			} else if (ch == ')') {
				if (field != 70)
					return false;
			} else if (ch != ',')
				return false;

			switch (field) {
				case 0:
					outerWidth = value;
					break;
				case 1:
					middleWidth = value;
					break;
				case 2:
					innerWidth = value;
					break;
				case 3:
					fillColor = value;
					break;
				case 4:
					fillColorDark = value;
					break;
				case 5:
					// Degrees become 256ths of a turn: 360 gives 256, 45 gives 32.
					hue = value * 256 / 360;
					break;
				// Fields 6 to 20 fill style 0, and fields 21, 36 and 51 start the same
				// fifteen-field block for styles 1, 2 and 3.
				case 6:
				case 21:
				case 36:
				case 51:
					style.outerInset = value;
					break;
				case 7:
				case 22:
				case 37:
				case 52:
					style.middleInset = value;
					break;
				case 8:
				case 23:
				case 38:
				case 53:
					style.innerInset = value;
					break;
				case 9:
				case 24:
				case 39:
				case 54:
					style.offsetY = value;
					break;
				case 10:
				case 25:
				case 40:
				case 55:
					style.outerStart = value;
					break;
				case 11:
				case 26:
				case 41:
				case 56:
					style.outerEnd = value;
					break;
				case 12:
				case 27:
				case 42:
				case 57:
					style.outerAngle = value * 256 / 360;
					break;
				case 13:
				case 28:
				case 43:
				case 58:
					style.middleStart = value;
					break;
				case 14:
				case 29:
				case 44:
				case 59:
					style.middleEnd = value;
					break;
				case 15:
				case 30:
				case 45:
				case 60:
					style.middleAngle = value * 256 / 360;
					break;
				case 16:
				case 31:
				case 46:
				case 61:
					style.innerStart = value;
					break;
				case 17:
				case 32:
				case 47:
				case 62:
					style.innerEnd = value;
					break;
				case 18:
				case 33:
				case 48:
				case 63:
					style.innerAngle = value * 256 / 360;
					break;
				case 19:
				case 34:
				case 49:
				case 64:
					style.labelColor = value;
					break;
				case 20:
				case 35:
				case 50:
				case 65:
					// The shade field: 0 clears both shades, a hex value sets shadeColor, and a
					// negative decimal sets shadeGray to that gray level (-64 gives gray 64). A
					// positive decimal is rejected.
					if (value == 0) {
						style.shadeGray = 0;
						style.shadeColor = 0;
					} else if (rgb) {
						style.shadeColor = value;
						style.shadeGray = 0;
					} else if (value < 0) {
						// a negative decimal value gives a gray level
						style.shadeGray = 0xff000000 | Color.rgb(-value, -value, -value);
						style.shadeColor = 0;
					} else
						return false;
					break;
				case 66:
					accentColor = value;
					break;
				case 67:
					highlightColor = value;
					break;
				case 68:
					primaryColor = value;
					break;
				case 69:
					glowColor = value;
					break;
				case 70:
					glowTint = value;
					break;
			}

			// After the last field of a block, later fields go to the next style; field 70
			// finishes by deriving the dependent colors.
			switch (field) {
				case 70:
					updateColors(0);
					return true;
				case 20:
					style = styles[1];
					break;
				case 35:
					style = styles[2];
					break;
				case 50:
					style = styles[3];
					break;
			}

			field++;
		} while (true);
	}

	/**
	 * Returns, in whole pixels, how far style 0's layers reach in from the key edge for a key of
	 * size w, using fixed point with 10 fractional bits. Negative insets are 1024ths of w and
	 * negative widths are 1024ths of the layer span. The largest layer reach is rounded up.
	 */
	public int computeLayoutSize(int w) {
		if (sourceBitmap != null)
			return cornerRadius;
		Style style = styles[0];
		// A positive inset is pixels shifted into fixed point, while -inset * w is already 1024ths
		// of w in the same scale.
		int outer = style.outerInset >= 0 ? style.outerInset << 10 : -style.outerInset * w;
		int middle = style.middleInset >= 0 ? style.middleInset << 10 : -style.middleInset * w;
		int inner = style.innerInset >= 0 ? style.innerInset << 10 : -style.innerInset * w;
		int outerSpan = (w << 10) - outer - outer;
		int middleSpan = outerSpan - middle - middle;
		int innerSpan = middleSpan - inner - inner;
		int outerSize = outerWidth >= 0 ? outerWidth << 10 : outerSpan * -outerWidth >> 10;
		int middleSize = middleWidth >= 0 ? middleWidth << 10 : middleSpan * -middleWidth >> 10;
		int innerSize = outer + middle + inner
				+ (innerWidth >= 0 ? innerWidth << 10 : innerSpan * -innerWidth >> 10)
				+ (style.offsetY >= 0 ? style.offsetY << 10 : -style.offsetY * w);
		// For w 100, outer inset 2, outer width 10 and everything else 0: the outer reach is 2048
		// + 10240 = 12288, so (12288 + 1023) >> 10 gives 12.
		return Math.max(Math.max(outerSize + outer, middleSize + (outer + middle)), innerSize) + 1023 >> 10;
	}

	/**
	 * Returns style 0's vertical offset as a negative pixel count. A negative offsetY is 1024ths
	 * of w: -20 on 512 gives -10.
	 */
	int computeOffset(int w) {
		Style style = styles[0];
		int offset = style.offsetY >= 0 ? style.offsetY : -style.offsetY * w >> 10;
		return -offset;
	}

	/**
	 * One key state: three nested layers, each with an inset, start and end colors and a gradient
	 * angle, plus a vertical offset for the inner layer, a label color and a shade. A color of 0
	 * marks a layer or shade as absent.
	 */
	public class Style {
		int outerInset, middleInset, innerInset, offsetY;
		int outerStart, outerEnd, middleStart, middleEnd, innerStart, innerEnd;
		int outerAngle, middleAngle, innerAngle;
		int labelColor;
		int shadeColor, shadeGray;

		void reset() {
			outerInset = 0;
			middleInset = 0;
			innerInset = 0;
			offsetY = 0;
			outerStart = 0;
			outerEnd = 0;
			middleStart = 0;
			middleEnd = 0;
			innerStart = 0;
			innerEnd = 0;
			outerAngle = 0;
			middleAngle = 0;
			innerAngle = 0;
			labelColor = 0;
			shadeColor = 0;
			shadeGray = 0;
		}

		void copyFrom(Style src) {
			outerInset = src.outerInset;
			middleInset = src.middleInset;
			innerInset = src.innerInset;
			offsetY = src.offsetY;
			outerStart = src.outerStart;
			outerEnd = src.outerEnd;
			middleStart = src.middleStart;
			middleEnd = src.middleEnd;
			innerStart = src.innerStart;
			innerEnd = src.innerEnd;
			outerAngle = src.outerAngle;
			middleAngle = src.middleAngle;
			innerAngle = src.innerAngle;
			labelColor = src.labelColor;
			shadeColor = src.shadeColor;
			shadeGray = src.shadeGray;
		}

		/**
		 * True when no layer color is set at all; updateColors then blends the label more strongly
		 * toward the key color.
		 */
		boolean hasNoColors() {
			return (outerStart | middleStart | innerStart | outerEnd | middleEnd | innerEnd) == 0;
		}

		/**
		 * The middle color of the innermost layer that has a start color. For example, with no
		 * inner start it blends middleStart and middleEnd at 128.
		 */
		int resolveColor() {
			int c1, c2;

			if (innerStart != 0) {
				c1 = innerStart;
				c2 = innerEnd;
			} else if (middleStart != 0) {
				c1 = middleStart;
				c2 = middleEnd;
			} else {
				c1 = outerStart;
				c2 = outerEnd;
			}

			return blendColors(c1, c2, 128);
		}

		/**
		 * Subtracts the outer inset from totalHeight. A negative inset is 1024ths of the height:
		 * -64 on 320 removes 20 and gives 300.
		 */
		int adjust(int totalHeight) {
			int adjust;
			adjust = outerInset < 0 ? -outerInset * totalHeight >> 10 : outerInset;
			return totalHeight - adjust;
		}
	}
}
