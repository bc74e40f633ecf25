/*
 * Drives SolverActivity as opened from MainActivity's intent: the on-screen keyboard's listener,
 * hardware keys, taps and drags on the grid image, the options menu, the episode player and the
 * letters kept between visits. ShadowMediaPlayer plays the episode with the length and ready delay
 * registered for the mp3link, and idling the main looper for a Duration moves playback on. Sleeps
 * after key presses outlast the activity's debounce so the next key is not dropped.
 */
package se.sr.melodikrysset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The crossword as MainActivity opens it from the stand-in: solving, saving, listening, checking. */
@RunWith(RobolectricTestRunner.class)
public class SolverActivityTest {

	@Rule
	public final ExternalResource server = Stand.server();

	/**
	 * Sends a key-up as a hardware key would; 160 ms outlasts the longest debounce, 150 ms.
	 */
	static void hardKey(SolverActivity solver, int code) throws InterruptedException {
		solver.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		Thread.sleep(160);
	}

	@Test
	public void aKeyOnTheKeyboardFillsTheSelectedSquare() throws Exception {
		SolverActivity solver = Stand.open(0).get();
		// The keyboard sends the lowercase code point and the square keeps it upper-cased; the
		// cursor starts at (0,0).
		Stand.key(solver, 's');
		assertEquals('S', Stand.crossword(solver).getBoxes()[0][0].getEntry());
	}

	@Test
	public void typingFollowsTheWordPastLineSquaresAndTheKeysMoveTheCursor() throws Exception {
		// Row 2 opens crossword 1, whose row 4 is POP-LÅT#ÖR: the letters skip the line square,
		// which stays a space at entry index 43, and after T the cursor passes the blocked (7,4)
		// to (8,4).
		SolverActivity solver = Stand.open(2).get();
		Crossword cw = Stand.crossword(solver);
		Stand.tapSquare(solver, 0, 4);
		Stand.type(solver, "POPLÅT");
		assertEquals("POP LÅT", cw.getEntry().substring(40, 47));
		assertEquals(new Crossword.Position(8, 4), cw.getHighlightLetter());

		// From (8,4) the step back also passes the blocked (7,4), so T at (6,4) is the one
		// cleared.
		Stand.key(solver, 67); // on an empty square delete steps back and clears that one
		assertEquals(new Crossword.Position(6, 4), cw.getHighlightLetter());
		assertEquals(' ', cw.getBoxes()[6][4].getEntry());

		// Code 62 turns the direction to down, and a tap on the square already selected turns it
		// back.
		Stand.key(solver, 62);
		assertFalse(cw.isAcross());
		Stand.tapSquare(solver, 6, 4);
		assertTrue(cw.isAcross());

		hardKey(solver, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(new Crossword.Position(6, 5), cw.getHighlightLetter());
		hardKey(solver, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(new Crossword.Position(5, 5), cw.getHighlightLetter());
	}

	@Test
	public void letterRuleTakesTheCodeOrElseTheLabel() throws Exception {
		SolverActivity solver = Stand.open(0).get();
		Crossword cw = Stand.crossword(solver);
		hardKey(solver, KeyEvent.KEYCODE_S); // a hardware key: its label
		Stand.key(solver, 'c'); // the keyboard's code point
		Stand.key(solver, 'å');
		// KEYCODE_1 gives no letter, so nothing is typed and the cursor stays after the three
		// letters, at (3,0).
		hardKey(solver, KeyEvent.KEYCODE_1); // no letter: not typed
		assertEquals("SCÅ ", cw.getEntry().substring(0, 4));
		assertEquals(new Crossword.Position(3, 0), cw.getHighlightLetter());
	}

	@Test
	public void swipesMoveZoomKeysRescaleAndDraggingScrollsWithoutSelecting() throws Exception {
		SolverActivity solver = Stand.open(0).get();
		Crossword cw = Stand.crossword(solver);
		ImageView cross = solver.findViewById(R.id.cross);
		Stand.tapSquare(solver, 2, 3);
		Stand.listener(solver).swipeRight();
		assertEquals(new Crossword.Position(3, 3), cw.getHighlightLetter());
		Stand.key(solver, 'x'); // dropped right after a swipe
		assertEquals(' ', cw.getBoxes()[3][3].getEntry());

		// Each zoom step scales the drawn bitmap by 1.2 and the other step undoes it; the 2 px
		// tolerance covers rounding.
		int width = ((BitmapDrawable) cross.getDrawable()).getBitmap().getWidth();
		hardKey(solver, KeyEvent.KEYCODE_ZOOM_IN);
		assertEquals(width * 1.2, ((BitmapDrawable) cross.getDrawable()).getBitmap().getWidth(), 2);
		hardKey(solver, KeyEvent.KEYCODE_ZOOM_OUT);
		assertEquals(width, ((BitmapDrawable) cross.getDrawable()).getBitmap().getWidth(), 2);

		// The drag goes 30 then 10 px up, 40 px in all, so the view scrolls 40 px down and, being
		// no tap, leaves the selection at (3,3).
		int scroll = cross.getScrollY();
		cross.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 100, 0));
		cross.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 250, 70, 0));
		cross.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 60, 0));
		assertEquals(scroll + 40, cross.getScrollY());
		assertEquals(new Crossword.Position(3, 3), cw.getHighlightLetter());
	}

	@Test
	public void brokenLayoutToastsAndCloses() throws Exception {
		// An array with no content can't be laid out: by the time the activity has started it has
		// toasted and is finishing, and the controller still runs the rest of its lifecycle.
		Intent intent = Stand.tap(Stand.launch(), 0).putExtra("layout", "<crossword><array/></crossword>");
		ActivityController<SolverActivity> solver = Robolectric.buildActivity(SolverActivity.class, intent).create().start();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("XML layout problem"));
		assertTrue(solver.get().isFinishing());
		solver.pause().stop().destroy();
	}

	@Test
	public void lettersComeBackPerCrossword() throws Exception {
		// The typed letters outlast the activity and come back for the same row, while another
		// crossword still starts blank.
		ActivityController<SolverActivity> first = Stand.open(0);
		Stand.type(first.get(), "SCH");
		first.pause().stop().destroy();
		assertEquals("SCH", Stand.crossword(Stand.open(0).get()).getEntry().substring(0, 3));
		assertEquals(' ', Stand.crossword(Stand.open(1).get()).getBoxes()[0][0].getEntry());
	}

	@Test
	public void theEpisodePlaysPausesAndSkipsBack() throws Exception {
		SolverActivity solver = Stand.open(0).get();
		View player = solver.findViewById(R.id.Player);
		TextView start = solver.findViewById(R.id.start), end = solver.findViewById(R.id.end);
		ImageButton play = solver.findViewById(R.id.ButtonTestPlayPause);
		// The episode is 300000 ms and ready after 1000 ms; until then the loading view shows, and
		// once ready the end label counts the time left.
		assertEquals(View.VISIBLE, solver.findViewById(R.id.loading).getVisibility());
		assertEquals(View.INVISIBLE, player.getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, player.getVisibility());
		assertEquals(View.GONE, solver.findViewById(R.id.loading).getVisibility());
		assertEquals("-5:00", end.getText().toString());

		play.performClick();
		assertEquals(R.drawable.button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		// After 20.5 s of play, 280 s are left, shown as -4:40.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20500));
		assertEquals("0:20", start.getText().toString());
		assertEquals("-4:40", end.getText().toString());

		// The extra 1 s idle puts playback near 0:21, so a skip landing on 0:06 goes back close to
		// 15 s; the next one, from about 0:07, stops at 0:00.
		solver.findViewById(R.id.ButtonSkipback).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0:06", start.getText().toString());
		solver.findViewById(R.id.ButtonSkipback).performClick(); // never before the start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0:00", start.getText().toString());

		play.performClick();
		assertEquals(R.drawable.button_play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aStreamErrorToastsAndHidesThePlayer() throws Exception {
		// The error fires 2000 ms into an episode that is ready at once, so 3 s after play the
		// activity has toasted and hidden the whole player wrapper.
		ShadowMediaPlayer.MediaInfo episode = new ShadowMediaPlayer.MediaInfo(300000, 0);
		episode.scheduleErrorAtOffset(2000, 1, -1004);
		SolverActivity solver = Stand.open(0, episode).get();
		solver.findViewById(R.id.ButtonTestPlayPause).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kunde inte spela upp ljudströmmen"));
		assertEquals(View.GONE, solver.findViewById(R.id.wrapper).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theSolutionViewMarksTheSquaresTypedRight() throws Exception {
		// Row 1 is finished, so the menu has no submit item and its solution view marks the
		// squares typed right against facit.
		SolverActivity solver = Stand.open(1).get();
		assertNull(shadowOf(solver).getOptionsMenu().findItem(SolverActivity.OPTION_SUBMIT));
		Stand.type(solver, "SOX");
		shadowOf(solver).clickMenuItem(SolverActivity.OPTION_SOLUTION);
		assertEquals("Vecka 32 - 8 augusti 2026 - Facit", solver.getTitle().toString());

		Bitmap grid = ((BitmapDrawable) ((ImageView) solver.findViewById(R.id.cross)).getDrawable()).getBitmap();
		// Pixels are read 5 px below the top of each of the first three squares; since & binds
		// before |, the first has its alpha forced opaque and only its colour is compared. S and O
		// are marked, X is not.
		int side = grid.getWidth() / 10;
		int mark = 0xffa5d6a7;
		assertEquals(mark, grid.getPixel(side / 2, 5) | 0xff000000 & mark);
		assertEquals(mark, grid.getPixel(side + side / 2, 5));
		assertFalse(mark == grid.getPixel(2 * side + side / 2, 5));

		// Typing is refused in the solution view, and the square at the cursor, (3,0), stays
		// blank.
		Stand.key(solver, 'a');
		assertEquals("Du kan inte skriva i facit", ShadowToast.getTextOfLatestToast());
		assertEquals(' ', Stand.crossword(solver).getBoxes()[3][0].getEntry());

		solver.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Vecka 32 - 8 augusti 2026", solver.getTitle().toString());
		assertFalse(Stand.crossword(solver).isShowErrors());
	}

	@Test
	public void aFacitThatIsNot90CharactersIsIgnored() throws Exception {
		// A six-character facit is not the 90 the grid needs, so it is reported and no square gets
		// a solution.
		Intent intent = Stand.tap(Stand.launch(), 1).putExtra("facit", "SOMMAR");
		SolverActivity solver = Robolectric.buildActivity(SolverActivity.class, intent).setup().get();
		assertEquals("Trasigt facit: SOMMAR", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Stand.crossword(solver).getBoxes()[0][0].getSolution());
	}
}
