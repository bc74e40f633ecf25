/*
 * Paints a crossword grid into one cached bitmap sized by the grid's column and row counts times
 * 30 units times the scale. draw repaints every cell, or only the cells of the previously shown
 * word and the current word, over the cached image. The zoom methods and fitTo change the scale
 * and drop the bitmap, which forces a full repaint on the next draw. findBox maps pixels back to
 * cells with the same scale.
 */
package se.sr.melodikrysset;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Draws crossword
 */
public class Renderer {

    // Font and line etc. measures
    private static final int BOX_SIZE = 30;
    /**
     * Kept between draw calls so partial repaints only overwrite changed cells; null forces an
     * allocation and a full repaint.
     */
    private Bitmap bitmap;

    private final String TAG = "Kryss";

    // Colors
    private final Paint blackBox = new Paint();
    private final Paint blackLine = new Paint();
    private final Paint currentLetterBox = new Paint();
    private final Paint currentLetterHighlight = new Paint();
    private final Paint currentWordHighlight = new Paint();

    private final Paint letterText = new Paint();
    private final Paint arrowRightText = new Paint();
    private final Paint arrowLeftText = new Paint();
    private final Paint numberText = new Paint();

    private final Paint green = new Paint();
    private final Paint white = new Paint();
    private final float logicalDensity;

    /**
     * Multiplies BOX_SIZE into pixels; starts at density, is changed by fitTo and zooming, and is
     * clamped to 0.5..9 only inside draw.
     */
    private float scale;
    private final Crossword board;

    public boolean reveal = false;

    public Renderer(Crossword board, float density, Drawable d) {
        scale = 1 * density;
        logicalDensity = density;
        
        // The drawable must be a BitmapDrawable, or this cast throws ClassCastException.
        correctBitmap = ((BitmapDrawable)d).getBitmap();
        correctSrc = new Rect(0, 0, correctBitmap.getWidth(), correctBitmap.getHeight());
        
        this.board = board;

        // Set up colors
        blackLine.setColor(Color.BLACK);
        blackLine.setStrokeWidth(2);

        // Arrow right
        arrowRightText.setTextAlign(Paint.Align.RIGHT);
        arrowRightText.setColor(Color.BLACK);
        arrowRightText.setAntiAlias(true);
        arrowRightText.setTypeface(Typeface.MONOSPACE);

        // Arrow left
        arrowLeftText.setTextAlign(Paint.Align.LEFT);
        arrowLeftText.setColor(Color.BLACK);
        arrowLeftText.setAntiAlias(true);
        arrowLeftText.setTypeface(Typeface.MONOSPACE);

        // Item number
        numberText.setTextAlign(Paint.Align.LEFT);
        numberText.setColor(Color.BLACK);
        numberText.setAntiAlias(true);
        numberText.setTypeface(Typeface.MONOSPACE);

        letterText.setTextAlign(Paint.Align.CENTER);
        letterText.setColor(Color.BLACK);
        letterText.setAntiAlias(true);
        letterText.setTypeface(Typeface.SANS_SERIF);

        blackBox.setColor(Color.BLACK);

        currentWordHighlight.setColor(Color.parseColor("#d8eff7"));
        currentLetterHighlight.setColor(Color.parseColor("#9ed3e5"));
        currentLetterBox.setColor(Color.parseColor("#007ac8"));
        currentLetterBox.setStrokeWidth(2);

        white.setTextAlign(Paint.Align.CENTER);
        white.setColor(Color.WHITE);
        white.setAntiAlias(true);
        white.setTypeface(Typeface.SANS_SERIF);

        green.setColor(Color.parseColor("#3cc33c"));
        green.setTextAlign(Paint.Align.CENTER);
        green.setAntiAlias(true);
        green.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    /**
     * Repainting the previous word's cells is what clears its old highlight; the result is the
     * cached bitmap itself, returned even when only a few cells changed.
     */
    public Bitmap draw(Crossword.Word prevShowing) {
        try {
            Box[][] boxes = board.getBoxes();
            // Without a previous word everything is drawn; otherwise only the previous and current words
            boolean redraw = prevShowing == null;
    
            // Don't allow totally unreasonable scale factors (fit to screen / 2)
            if (scale > 9) { 
                scale = 9;
            } else if (scale < 0.5f) {
                scale = 0.5f;
            } else if (Float.isNaN(scale)) {
                // NaN fails both comparisons above, so it only reaches this branch; a scale of 12
                // becomes 9, and 0.2 becomes 0.5.
                scale = logicalDensity;
            }
    
            // Create the bitmap that we want to draw onto if we haven't one already.
            // A new bitmap always needs a full redraw.
            if (bitmap == null) {
                // Width follows the first index and height the second; a 15 by 15 grid at scale 2
                // gives 900 by 900 pixels.
                bitmap = Bitmap.createBitmap(((int) (boxes.length * BOX_SIZE * scale)), ((int) (boxes[0].length * BOX_SIZE * scale)), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.TRANSPARENT);
                redraw = true;
            }
    
            // Construct a canvas to draw on
            Canvas canvas = new Canvas(bitmap);
            
            // How far apart do we need to place the letters?
            int offset = (int) (BOX_SIZE * scale);
    
            Crossword.Word word = board.getCurrentWord();        
            for (int across = 0; across < boxes.length; across++) {
                for (int down = 0; down < boxes[across].length; down++) {
                    // Cells outside both words keep their old pixels, so partial repaints need an
                    // earlier full one.
                    if (redraw || word.checkInWord(across, down) || prevShowing.checkInWord(across, down)) {
                        drawBox(canvas, 
                                (across * offset), // x
                                (down * offset), // y
                                down, across, // grid pos
                                scale, 
                                boxes[across][down], 
                                word);
                    }
                }
            }
        }
        catch (OutOfMemoryError e) {
            // If the first allocation failed, bitmap is still null and null is returned.
            Log.e(TAG, "Scale: "+scale+" Out of Memory: "+e.getMessage());
        }
        return bitmap;
    }
    /**
     * Spans the whole check-mark image, so drawBitmap scales all of it into a cell.
     */
    Rect correctSrc;
    Bitmap correctBitmap;

    public static class Point {

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
        int x, y;
    }

    /**
     * Integer division by the cell's pixel size gives column and row: at scale 1.5 the offset is
     * 45, so (100, 50) maps to (2, 1).
     */
    public Crossword.Position findBox(Point point) {
        int offset = (int)(BOX_SIZE * scale);
        // A scale below 1/30 truncates the offset to zero; fitTo can set such a scale before draw
        // clamps it, and 7 avoids dividing by zero.
        if (offset == 0) offset = 7;
        int x = point.x / offset;
        int y = point.y / offset;

        return new Crossword.Position(x, y);
    }

    /**
     * Makes the column count fill dim pixels and returns the new scale: 900 pixels over 15 columns
     * gives 900 / 15 / 30 = 2.0.
     */
    public float fitTo(int dim) {
        bitmap = null;
        return scale = (float)((double)dim / board.getBoxes().length / BOX_SIZE);
    }

    /**
     * Grows scale by 20%; draw caps the result, so 8 becomes 9.6 and then 9 on the next draw.
     */
    public void zoomIn() {
        scale *= 1.2;
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
    }

    public void zoomOut() {
        scale /= 1.2;
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
    }

    /**
     * Fill priority for an open cell is highlighted letter, then current word, then white; a null
     * box is filled black and gets no number, symbol or letter.
     */
    private void drawBox(Canvas canvas, int x, int y, int down, int across, float scale, Box box, Crossword.Word word) {

        int boxSize = (int) (BOX_SIZE * scale),
                letterTextSize = (int) (20 * scale),
                numberTextSize = (int) (8 * scale);

        // The Paints are shared by all cells, so their sizes are reset to this call's scale.
        numberText.setTextSize(8 * scale);

        letterText.setTextSize(20 * scale);
        green.setTextSize(20 * scale);
        white.setTextSize(20 * scale);
        
        // Prepare arrows
        arrowRightText.setTextSize(logicalDensity * scale * 6);
        arrowLeftText.setTextSize(logicalDensity * scale * 6);

        // Null means no highlighted cell, and then all borders are drawn black.
        Crossword.Position pos = board.getHighlightLetter();

        // rect is the cell rectangle, shrunk by 1 point to avoid the surrounding lines
        Rect rect = new Rect(x + 1, y + 1, x + boxSize - 1, y + boxSize - 1);

        if (box == null) {
            canvas.drawRect(rect, blackBox);
        } else {
            // We have an editable square
            if ((pos != null) && (pos.across == across) && (pos.down == down)) {
                canvas.drawRect(rect, currentLetterHighlight);
            } else if ((word != null) && (word.checkInWord(across, down))) {
                canvas.drawRect(rect, currentWordHighlight);
            } else {
                canvas.drawRect(rect, white);
            }
            if (board.isShowErrors()) {
                if (box.getEntry() == box.getSolution()) {
                   // Drawn over the fill but under the number and letter, stretched to the shrunk
                   // cell rectangle.
                   canvas.drawBitmap(correctBitmap, correctSrc, new RectF(rect), green);
                }
            }
                    
            // Draw number in top corner, if any
            if ((box.isAcross() | box.isDown())) {
                // At scale 1 the number size is 8, so the baseline sits at y + 10.
                canvas.drawText(Integer.toString(box.getNumber()), x + 2, y + numberTextSize + 2, numberText);
            }

            // Draw any symbols in the box 
            DrawBoxItem (canvas, x, y, box.itemType, boxSize, numberTextSize);
            DrawBoxItem (canvas, x, y, box.itemType2, boxSize, numberTextSize);

            // Draw letter in box (if not symbol)
            // While errors are shown, the solution is displayed and the check mark tells which
            // entries matched it.
            char letter = reveal || board.isShowErrors() ? box.getSolution() : box.getEntry();
            // The line types are centre dashes, which would overlap a letter.
            if (box.itemType != Crossword.Frill.TYPE_LINE1 && box.itemType != Crossword.Frill.TYPE_LINE2) {
                // The baseline is 1.25 letter sizes below the top: at scale 1 a 20-pixel letter
                // sits on y + 25 of a 30-pixel cell.
                canvas.drawText (Character.toString(letter), x + boxSize / 2, y + (int)(letterTextSize * 1.25), letterText);
            }
        }

        // Draw any lines around the square
        Paint paint = blackLine;
        if (pos != null && (across == pos.across) && (down == pos.down) && word != null) paint = currentLetterBox;

        // Neighbours draw the edges they share with the highlighted cell, so each edge is skipped
        // where it touches that cell: here the left edge of the cell to its right, then the top,
        // right and bottom edges of the cells below, left and above; this keeps black lines off
        // the accent outline.
        if ((pos == null) || !(across == pos.across + 1) || (down != pos.down)) {
            canvas.drawLine(x, y, x, y + boxSize, paint);
        }
        if ((pos == null) || !(down == pos.down + 1) || (across != pos.across)) {
            canvas.drawLine(x, y, x + boxSize, y, paint);
        }
        if ((pos == null) || !(across == pos.across - 1) || (down != pos.down)) {
            canvas.drawLine(x + boxSize, y, x + boxSize, y + boxSize, paint);
        }
        if ((pos == null) || !(down == pos.down - 1) || (across != pos.across)) {
            canvas.drawLine(x, y + boxSize, x + boxSize, y + boxSize, paint);
        }
    }

    // Draw dashes, arrows, etc
    private void DrawBoxItem(Canvas canvas, int x, int y, int item, int boxSize, int numberTextSize) {
        int xOffset, yOffset;
        
        // Dash sizes and arrow offsets are fixed pixel counts that ignore the scale; item values
        // matching no case draw nothing.
        switch (item) {
        case Crossword.Frill.TYPE_RIGHTDOWN: // Arrow down
            // Right-aligned paint anchors the glyph one pixel inside the top-right corner.
            canvas.drawText("↴", x + boxSize - 1, y + numberTextSize + 1, arrowRightText);
            break;
        case Crossword.Frill.TYPE_DOWNRIGHT: // Arrow right
            canvas.drawText("↳", x + 1, y + boxSize - 5, arrowLeftText);
            break;
        case Crossword.Frill.TYPE_DOUBLEDOWNRIGHT: // Right arrows in two corners
            canvas.drawText("↳", x + 1, y + boxSize - 5, arrowLeftText);
            canvas.drawText("↳", x + boxSize - 1, y + numberTextSize + 1, arrowRightText);
            break;
        case Crossword.Frill.TYPE_DOUBLERIGHTDOWN: // Down arrows in two corners
            canvas.drawText("↴", x + 1, y + boxSize - 5, arrowLeftText);
            canvas.drawText("↴", x + boxSize - 1, y + numberTextSize + 1, arrowRightText);
            break;
            
        // Dash on left edge
        case Crossword.Frill.TYPE_SMALLLINE1SPILL: 
            yOffset = boxSize / 2;
            // 10 by 4 pixels centered on the left edge, so half of it spills into the cell to the
            // left.
            canvas.drawRect(x - 5, y + yOffset - 2, x + 5, y + yOffset + 2, letterText);
            break;

        // Dash on right edge
        case Crossword.Frill.TYPE_SMALLLINE1: 
            xOffset = boxSize ;
            yOffset = boxSize / 2;
            canvas.drawRect(x + xOffset - 5, y + yOffset - 2, x + xOffset + 5, y + yOffset + 2, letterText);
            break;
            
        // Horizontal dash in center
        case Crossword.Frill.TYPE_LINE1: 
            xOffset = boxSize / 2;
            yOffset = boxSize / 2;
            // drawBox leaves out the letter for this type and for TYPE_LINE2.
            canvas.drawRect(x + xOffset - 7, y + yOffset - 2, x + xOffset + 7, y + yOffset + 2, letterText);
            break;

        // Vertical dash in center
        case Crossword.Frill.TYPE_LINE2:
            xOffset = boxSize / 2;
            yOffset = boxSize / 2;
            canvas.drawRect(x + xOffset - 2, y + yOffset - 7, x + xOffset + 2, y + yOffset + 7, letterText);
            break;

        case Crossword.Frill.TYPE_SMALLLINE2SPILL:
            xOffset = boxSize / 2;
            // 4 by 10 pixels centered on the top edge.
            canvas.drawRect(x + xOffset - 2, y - 5, x + xOffset + 2, y + 5, letterText);
            break;          

        case Crossword.Frill.TYPE_SMALLLINE2:
            xOffset = boxSize / 2;
            yOffset = boxSize ;
            canvas.drawRect(x + xOffset - 2, y + yOffset - 5, x + xOffset + 2, y + yOffset + 5, letterText);
            break;

    }
    }
}
