/*
 * Runs MainActivity against the GameServer that the rule below starts before each test and stops
 * after, checking the rows, the extras that opening a crossword passes to SolverActivity, and the
 * toasts when the server is gone. ListTask and GameTask finish off the main thread, so each check
 * first waits through Stand.await.
 */
package se.sr.melodikrysset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The list of crosswords and opening one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public final ExternalResource server = Stand.server();

	@Test
	public void listsTheCrosswordsOfTheGameServer() throws Exception {
		// Each row reads "Vecka " + week + " - " + time, in the order of the server's game list.
		ListAdapter rows = Stand.launch().getListAdapter();
		assertEquals(3, rows.getCount());
		assertEquals("Vecka 33 - 15 augusti 2026", rows.getItem(0));
		assertEquals("Vecka 31 - 1 augusti 2026", rows.getItem(2));
	}

	@Test
	public void aTapOpensTheCrosswordWithItsDataAndEpisode() throws Exception {
		// Every game attribute arrives as a string extra, along with the layout and the episode
		// whose pubDate date equals puretime.
		Intent solver = Stand.tap(Stand.launch(), 1);
		assertEquals(SolverActivity.class.getName(), solver.getComponent().getClassName());
		assertEquals("2", solver.getStringExtra("id"));
		assertEquals("32", solver.getStringExtra("week"));
		assertEquals("8 augusti 2026", solver.getStringExtra("time"));
		assertEquals("2026-08-08", solver.getStringExtra("puretime"));
		assertEquals("false", solver.getStringExtra("active"));
		assertEquals(Stand.facit(2), solver.getStringExtra("facit"));
		assertTrue(solver.getStringExtra("layout").startsWith("<crossword><array>0000001000"));
		assertTrue(solver.getStringExtra("mp3link").endsWith("/pod/2026-08-08.mp3"));

		// The active crossword's game element carries no facit attribute, so no facit extra is
		// made.
		Intent active = Stand.tap(Stand.launch(), 0);
		assertEquals("true", active.getStringExtra("active"));
		assertFalse(active.hasExtra("facit"));
	}

	@Test
	public void anUnreachableServerGivesAToastAndAnEmptyList() throws Exception {
		MainActivity main = Stand.launch();
		// With the server stopped after the list loaded, GameTask gets null and toasts without
		// starting SolverActivity; a new MainActivity then fails in ListTask and shows no rows.
		Stand.stop();
		shadowOf(main.getListView()).performItemClick(0);
		Stand.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Kunde inte hämta krysset. Kontrollera uppkopplingen.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		Stand.await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Kunde inte hämta kryssen. Kontrollera uppkopplingen.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, offline.getListAdapter().getCount());
	}
}
