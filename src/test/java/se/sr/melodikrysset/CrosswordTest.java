/*
 * Checks Crossword's grid rules on crosswords read from the stubs files (cursor moves, word
 * bounds, the entry and completion, small-line spill) and Renderer's mapping from a pixel to a
 * square at each zoom step. Every test builds a fresh Crossword through crossword(), so nothing
 * carries over, and getBoxes() is indexed [x][y].
 */
package se.sr.melodikrysset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.sr.melodikrysset.Crossword.Frill;
import se.sr.melodikrysset.Crossword.Position;
import stubs.GameServer;

/**
 * The grid's rules, on the stand-in's crossword 1:
 * <pre>
 * MELODI#SOL
 * A#RAST#TON
 * STRÅK#BAS#
 * KÖR#VISA#Ö
 * POP-LÅT#ÖR   (a line square at 3,4)
 * SÅNG#OPERA   (a small line, type 5, at 1,5)
 * T#TAKT#ELD
 * RYTM#HARPA
 * ACKORD#EKO
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class CrosswordTest {

	/**
	 * Builds the grid from a CrossDefinition of the file's array, numbers and frills, then any
	 * extra frills, so a test can place a frill the file lacks.
	 */
	static Crossword crossword(int id, Frill... more) throws Exception {
		GameServer.Kryss k = Stand.kryss(id);
		ArrayList<Frill> items = new ArrayList<Frill>();
		for (int[] i : k.allItems()) items.add(new Frill(i[0], i[1], i[2]));
		for (Frill f : more) items.add(f);
		return new Crossword(new Crossword.CrossDefinition(k.array(), k.numbers(), items), null);
	}

	static Position at(int x, int y) {
		return new Position(x, y);
	}

	@Test
	public void movesStopAtTheEdgesAndSkipBlockedAndLineSquares() throws Exception {
		Crossword cw = crossword(1);
		// The cursor starts on the top-left square, and left or up from there leaves it in place.
		assertEquals(at(0, 0), cw.getHighlightLetter());
		cw.moveLeft();
		cw.moveUp();
		assertEquals(at(0, 0), cw.getHighlightLetter());
		// Row 0 is MELODI#SOL: right from (5,0) passes the blocked (6,0) to (7,0), and (9,0) has
		// no square to its right.
		cw.setHighlightLetter(at(5, 0));
		cw.moveRight();
		assertEquals(at(7, 0), cw.getHighlightLetter());
		cw.setHighlightLetter(at(9, 0));
		cw.moveRight();
		assertEquals(at(9, 0), cw.getHighlightLetter());
		cw.setHighlightLetter(at(8, 2));
		cw.moveRight(); // only a blocked square before the edge
		assertEquals(at(8, 2), cw.getHighlightLetter());
		cw.setHighlightLetter(at(2, 4));
		cw.moveRight();
		assertEquals(at(4, 4), cw.getHighlightLetter());
		cw.setHighlightLetter(at(3, 4)); // a line square can't be selected
		cw.setHighlightLetter(at(6, 0)); // nor a blocked one
		assertEquals(at(4, 4), cw.getHighlightLetter());
		cw.setHighlightLetter(at(0, 8));
		cw.moveDown();
		assertEquals(at(0, 8), cw.getHighlightLetter());
		// Column 9 reads L, N, blocked, Ö, so down from (9,1) lands on (9,3).
		cw.setHighlightLetter(at(9, 1));
		cw.moveDown();
		assertEquals(at(9, 3), cw.getHighlightLetter());
	}

	@Test
	public void aWordEndsAtBlockedAndLineSquaresAndAtTheEdges() throws Exception {
		Crossword cw = crossword(1);
		// Row 4 is POP-LÅT#ÖR: POP runs 3 squares from (0,4) up to the line square, and LÅT starts
		// after it and ends before the blocked (7,4).
		cw.setHighlightLetter(at(1, 4));
		assertEquals(at(0, 4), cw.getCurrentWord().start);
		assertEquals(3, cw.getCurrentWord().length);
		cw.setHighlightLetter(at(5, 4));
		Crossword.Word word = cw.getCurrentWord();
		assertEquals(at(4, 4), word.start);
		assertEquals(3, word.length);
		assertTrue(word.checkInWord(6, 4));
		assertFalse(word.checkInWord(7, 4));
		assertFalse(word.checkInWord(3, 4));
		assertFalse(word.checkInWord(5, 5));

		// Down, column 0 has no blocked square, so it is one 9-letter word; column 9's word starts
		// below the blocked (9,2) and runs 6 squares to the bottom edge.
		cw.toggleDirection();
		cw.setHighlightLetter(at(0, 5));
		assertEquals(at(0, 0), cw.getCurrentWord().start);
		assertEquals(9, cw.getCurrentWord().length);
		cw.setHighlightLetter(at(9, 4));
		assertEquals(at(9, 3), cw.getCurrentWord().start);
		assertEquals(6, cw.getCurrentWord().length);
	}

	@Test
	public void theEntryRoundTripsAndCompletesTheGrid() throws Exception {
		Crossword cw = crossword(1);
		// The entry has one character per square in row order, 10 × 9 = 90, with spaces where
		// facit has '_', so 89 characters is one short.
		String entry = Stand.facit(1).replace('_', ' ');
		cw.setEntry(entry.substring(0, 89)); // too short: ignored
		assertEquals("", cw.getEntry().trim());
		cw.setEntry(entry);
		assertTrue(cw.isCompleted()); // the line square holds no letter
		Crossword again = crossword(1);
		again.setEntry(cw.getEntry());
		assertEquals(entry, again.getEntry());
		again.setHighlightLetter(at(9, 8));
		again.deleteLetter();
		assertFalse(again.isCompleted());
	}

	@Test
	public void smallLinesSpillIntoTheNextSquareButNotPastTheEdge() throws Exception {
		// The file's small line at (1,5) puts a spill in itemType2 of the square to its right; the
		// added frills on the right edge and bottom row still build and keep their own type.
		Crossword cw = crossword(1, new Frill(9, 0, Frill.TYPE_SMALLLINE1), new Frill(2, 8, Frill.TYPE_SMALLLINE2));
		assertEquals(Frill.TYPE_SMALLLINE1, cw.getBoxes()[1][5].itemType);
		assertEquals(Frill.TYPE_SMALLLINE1SPILL, cw.getBoxes()[2][5].itemType2);
		assertEquals(Frill.TYPE_SMALLLINE1, cw.getBoxes()[9][0].itemType);
		assertEquals(Frill.TYPE_SMALLLINE2, cw.getBoxes()[2][8].itemType);
		assertEquals(Frill.TYPE_SMALLLINE2SPILL, crossword(2).getBoxes()[2][2].itemType2);
	}

	@Test
	public void findBoxFollowsFitToAndZoom() throws Exception {
		// fitTo(300) over 10 columns gives 30 px a square, so (95,65) is column 95/30 = 3, row
		// 65/30 = 2; at 36 px it is 95/36 = 2, 65/36 = 1.
		Renderer renderer = new Renderer(crossword(1), 1f, new BitmapDrawable(null, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		renderer.fitTo(300); // 30 px a square
		assertEquals(at(3, 2), renderer.findBox(new Renderer.Point(95, 65)));
		renderer.zoomIn(); // 36 px
		assertEquals(at(2, 1), renderer.findBox(new Renderer.Point(95, 65)));
		renderer.zoomOut();
		assertEquals(at(3, 2), renderer.findBox(new Renderer.Point(95, 65)));
	}
}
