/*
 * Draws a fixed list of characters as a grid of square cells, highlights one selected cell and
 * reports taps on cells to a listener. onMeasure derives the column count, cell size, row count
 * and text baselines, and until it has run, drawing and hit testing do nothing. onTouchEvent
 * stores the press position on ACTION_DOWN; the click listener set up in the constructor later
 * maps that position to an item index, selects it and passes it on. Selection changes repaint only
 * the old and new cells, and codes at or above 0xff00, control codes, space and 160 are drawn as
 * glyphs of a second typeface.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CharGridView extends View {
   /**
    * Items are laid out row by row, so item i sits in column i % columns and row i / columns.
    */
   private char[] items;
   int columns;
   int rows;
   int cellWidth;
   int cellHeight;
   int viewWidth;
   int viewHeight;
   /**
    * One reusable single-char buffer for drawText, so no String is built for each cell.
    */
   private StringBuilder charBuffer = new StringBuilder(1);
   /**
    * Chooses glyphs[11] instead of glyphs[10] when drawing code 0xff22.
    */
   private boolean useAltGlyphs;
   /**
    * -1 means no cell is selected.
    */
   int selectedIndex;
   Paint cellPaint;
   TextPaint primaryPaint;
   TextPaint secondaryPaint;
   /**
    * Distance from a cell's top edge to the text baseline; set in onMeasure and added to each
    * cell's top in drawCell.
    */
   float primaryBaseline;
   float secondaryBaseline;
   Rect textBounds = new Rect();
   Rect clipBounds = new Rect();

   public interface OnTableItemClickListener {
      void onItemClick(int index);
   }

   private OnTableItemClickListener itemClickListener;
   /**
    * -1 means no press is pending; ACTION_DOWN sets it and a handled click resets it, so a click
    * without a recorded press is ignored.
    */
   private int touchDownX = -1;
   private int touchDownY = -1;

   /**
    * The typeface is applied only to secondaryPaint, which draws the special codes; primaryPaint
    * keeps the default.
    */
   public CharGridView(Context context, char[] items, Typeface typeface, boolean useAltGlyphs) {
      super(context);
      this.items = items;
      this.useAltGlyphs = useAltGlyphs;
      setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT));
      selectedIndex = -1;
      cellPaint = new Paint();
      cellPaint.setStyle(Paint.Style.FILL);
      cellPaint.setAntiAlias(false);
      primaryPaint = new TextPaint();
      primaryPaint.setAntiAlias(true);
      primaryPaint.setTextAlign(Paint.Align.CENTER);
      secondaryPaint = new TextPaint();
      secondaryPaint.setAntiAlias(true);
      secondaryPaint.setTextAlign(Paint.Align.CENTER);
      secondaryPaint.setTypeface(typeface);
      // Gives the buffer a length of one so that setCharAt(0) in drawCell is valid.
      charBuffer.setLength(1);
      setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            if (touchDownX >= 0) {
               // The index can be -1 for a tap outside the items; that clears the selection and is
               // still passed to the listener.
               int index = indexAt(touchDownX, touchDownY);
               setSelectedIndex(index);
               touchDownX = -1;
               touchDownY = -1;
               if (itemClickListener != null) {
                  itemClickListener.onItemClick(index);
               }
            }
         }
      });
   }

   /**
    * Row-major hit test: with cellWidth 40, cellHeight 40 and 8 columns, x 95 and y 130 give 2 + 3
    * * 8 = 26. Before measurement, or for an index outside items, it returns -1.
    */
   private int indexAt(int x, int y) {
      int index;
      if (cellHeight == 0 || cellWidth == 0 || items == null) {
         index = -1;
      } else {
         index = x / cellWidth + (y / cellHeight) * columns;
         if (index < 0 || index >= items.length) {
            index = -1;
         }
      }
      return index;
   }

   private void invalidateCell(int index) {
      // Out-of-range indexes, including the -1 of an empty selection, are ignored, so callers can
      // pass the previous selection unchecked.
      if (index >= 0 && index < items.length) {
         if (columns == 0 || rows == 0) return;
         int left = (index % columns) * cellWidth;
         int top = (index / columns) * cellHeight;
         invalidate(left, top, left + cellWidth, top + cellHeight);
      }
   }

   /**
    * The background is always filled, even past the last item, so empty cells in the last row
    * still get the grid color; text is centred horizontally because both paints use Align.CENTER.
    */
   private void drawCell(Canvas canvas, int index) {
      if (index < 0) return;
      int x = index % columns;
      int y = index / columns;
      int left = x * cellWidth;
      int top = y * cellHeight;
      int right = left + cellWidth;
      int bottom = top + cellHeight;
      int background;
      int textColor;
      // Scheme 1 uses one pair of normal and selected colors and every other value uses the other
      // pair.
      if (KeyboardSettings.colorScheme == 1) {
         if (index == selectedIndex) {
            background = 0xfffbd557;
            textColor = 0xff000000;
         } else {
            background = 0xfff0f0f0;
            textColor = 0xff101010;
         }
      } else {
         if (index == selectedIndex) {
            background = 0xff7b4a2b;
            textColor = 0xffffffff;
         } else {
            background = 0xff282828;
            textColor = 0xffc5c5c5;
         }
      }
      cellPaint.setColor(background);
      canvas.drawRect(left, top, right, bottom, cellPaint);
      if (y >= rows || x >= columns) return;
      primaryPaint.setColor(textColor);
      secondaryPaint.setColor(textColor);

      if (index >= 0 && index < items.length) {
         char ch = items[index];
         // Printable chars below 0xff00, other than 160, are drawn with primaryPaint; everything
         // else goes through the switch below.
         if (ch < 0xff00 && ch > 32 && ch != 160) {
            charBuffer.setCharAt(0, ch);
            canvas.drawText(charBuffer, 0, 1, 
                  (left + right) / 2, primaryBaseline + top, primaryPaint);
         } else {
            // Special codes are drawn as glyphs of the symbol typeface.
            char[] glyphs = KeyboardSettings.glyphTables[0];
            char alt;
            switch (ch) {
               case 0: alt = '\u00c3'; break;
               case ' ': alt = 'u'; break;
               case 0xff01: alt = glyphs[0]; break;
               case 0xff03: alt = 'F'; break;
               case 0xff06: alt = '\u00c7'; break;
               case 0xff09: alt = 'S'; break;
               case 0xff0a: alt = glyphs[4]; break;
               case 0xff0b: alt = glyphs[3]; break;
               case 0xff0e: alt = '\u00c5'; break;
               case 0xff0f: alt = 'G'; break;
               case 0xff1c: alt = 'R'; break;
               case 0xff1d: alt = 'Q'; break;
               case 0xff1e: alt = 'O'; break;
               case 0xff1f: alt = 'P'; break;
               case 0xff20: alt = glyphs[2]; break;
               case 0xff21: alt = glyphs[9]; break;
               case 0xff22: alt = useAltGlyphs ? glyphs[11] : glyphs[10]; break;
               case 0xff24: alt = 't'; break;
               case 0xff2f: alt = '\u00c6'; break;
               case 0xffa0: alt = '\u00c4'; break;
               case 0xffc0: alt = '\u00c8'; break;
               case 0xffc1: alt = '\u00ce'; break;
               case 0xffc2: alt = '\u00d1'; break;
               case 0xffe0: alt = '\u00cd'; break;
               case 0xffe1: alt = 'j'; break;
               case 0xffe2: alt = 'k'; break;
               case 0xffe5: alt = 'n'; break;
               case 0xffe6: alt = 'l'; break;
               case 0xffe7: alt = 'm'; break;
               case 0xffe8: alt = 'o'; break;
               case 0xffe9: alt = 'p'; break;
               case 0xffea: alt = 'q'; break;
               case 0xffee: alt = 'v'; break;
               case 0xffef: alt = 'w'; break;
               case 0xfff6: alt = '\u00c0'; break;
               case 0xfff7: alt = 'd'; break;
               case 0xfff8: alt = 'g'; break;
               case 0xfff9: alt = 'h'; break;
               case 0xfffa: alt = 'c'; break;
               case 0xfffb: alt = 'b'; break;
               case 0xfffc: alt = 'a'; break;
               // Codes without a mapping draw char 0.
               default: alt = 0; break;
            }
            charBuffer.setCharAt(0, alt);
            canvas.drawText(charBuffer, 0, 1, (left + right) / 2, 
                  secondaryBaseline + top, secondaryPaint);
         }
      }
   }

   /**
    * Both sides go through CommandEncoder.toLowerCase, so the match is on mapped chars. The first
    * match becomes selected; no match clears the selection.
    */
   public int indexOfChar(char c) {
      char target = CommandEncoder.toLowerCase(c);
      int index;
      for (index = 0; index < items.length; index++) {
         if (CommandEncoder.toLowerCase(items[index]) == target) {
            // Setting the selection here also repaints the old and new cells.
            setSelectedIndex(index);
            return index;
         }
      }
      setSelectedIndex(-1);
      index = -1;
      return index;
   }

   public int getColCount() {
      return columns;
   }

   public int getItemHeight() {
      return cellHeight;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // Before the first measure, the cell sizes are zero; returning avoids a division by zero.
      if (cellHeight == 0 || cellWidth == 0) return;
      canvas.getClipBounds(clipBounds);
      // Cells are chosen from the clip rectangle: with cellWidth 40, a clip from 85 to 170 gives
      // start column 2 and end column (170 + 39) / 40 = 5.
      int startColumn = clipBounds.left / cellWidth;
      int endColumn = (clipBounds.right + cellWidth - 1) / cellWidth;
      if (endColumn < columns) endColumn = columns;
      int startRow = clipBounds.top / cellHeight;
      int endRow = (clipBounds.bottom + cellHeight - 1) / cellHeight;
      if (endRow < rows) endRow = rows;
      for (int y = startRow; y < endRow; y++) {
         int rowStart = y * columns;
         for (int x = startColumn; x < endColumn; x++) {
            drawCell(canvas, rowStart + x);
         }
      }
   }

   @Override
   protected void onMeasure(int widthMeasure, int heightMeasure) {
      viewWidth = MeasureSpec.getSize(widthMeasure);
      // The column count comes from KeyboardMetrics.lineSpacing and must be non-zero, since the
      // width is divided by it.
      columns = KeyboardMetrics.lineSpacing;
      cellWidth = viewWidth / columns;
      // Cells are square.
      cellHeight = cellWidth;
      // Rounds up: 50 items in 8 columns need 7 rows.
      rows = (items.length + columns - 1) / columns;
      // Half a cell of extra space is added below the last row; with 7 rows of 40 this gives 300.
      viewHeight = rows * cellHeight + (cellHeight / 2);
      int textSize;
      if (KeyboardMetrics.portrait) {
         // The text size is 70% of the cell in portrait and 75% otherwise: 28 or 30 for a 40-pixel
         // cell.
         textSize = (cellHeight * 7 / 10);
      } else {
         textSize = (cellHeight * 3 / 4);
      }
      primaryPaint.setTextSize(textSize);
      // Only the first char of the string is measured; the baseline is half the cell plus half
      // that glyph's height, so a 20-pixel glyph in a 40-pixel cell gets baseline 30.
      primaryPaint.getTextBounds("!?#%", 0, 1, textBounds);
      primaryBaseline = (cellHeight / 2) + (float)textBounds.height() / 2;
      secondaryPaint.setTextSize(textSize);
      secondaryPaint.getTextBounds("ABC", 0, 1, textBounds);
      secondaryBaseline = (cellHeight / 2) + (float)textBounds.height() / 2;
      setMeasuredDimension(viewWidth, viewHeight);
   }

   /**
    * The super call keeps normal click handling, which fires the OnClickListener on release; only
    * the press position is stored, so the cell under the finger at ACTION_DOWN is the one chosen.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      boolean b = super.onTouchEvent(event);
      int x = (int)event.getX();
      int y = (int)event.getY();
      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            touchDownX = x;
            touchDownY = y;
            break;
      }
      return b;
   }

   public void setOnTableItemClickListener(OnTableItemClickListener pListener) {
      itemClickListener = pListener;
   }

   public void setSelectedIndex(int index) {
      // Does nothing when the index is unchanged; otherwise the previous cell is repainted to drop
      // its highlight and the new one to show it.
      if (selectedIndex != index) {
         int prev = selectedIndex;
         selectedIndex = index;
         invalidateCell(prev);
         if (index >= 0 && index < items.length) {
            invalidateCell(index);
         }
      }
   }
}
