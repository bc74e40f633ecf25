/*
 * Fills in SubmitActivity and presses send against the GameServer, checking what the server
 * records for an answer and the dialog text for each kind of reply: thanks, too many sendings, a
 * refused crossword and no server. An entry comes either from solving crossword 3 in
 * SolverActivity or from an intent that entry() builds.
 */
package se.sr.melodikrysset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sending in the answer to the stand-in's game/savegame. */
@RunWith(RobolectricTestRunner.class)
public class SubmitActivityTest {

	@Rule
	public final ExternalResource server = Stand.server();

	/**
	 * Sets only first name, surname and email; the other fields keep what the form starts with,
	 * such as the country.
	 */
	static SubmitActivity form(Intent intent, String email) {
		SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class, intent).setup().get();
		((EditText) submit.findViewById(R.id.firstName)).setText("Greta");
		((EditText) submit.findViewById(R.id.surname)).setText("Svensson");
		((EditText) submit.findViewById(R.id.email)).setText(email);
		return submit;
	}

	/** Presses "Skicka" and returns the message of the dialog that answers. */
	static String send(SubmitActivity submit) throws InterruptedException {
		// While sending, the latest dialog is a ProgressDialog; the reply is the first other
		// dialog, or whatever is latest once await gives up after 500 rounds.
		submit.findViewById(R.id.submit).performClick();
		Stand.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static Intent entry(String id) throws Exception {
		// The crossword id and crossword 3's 90-character entry, with spaces where facit has '_'.
		return new Intent().putExtra("id", id).putExtra("entry", Stand.facit(3).replace('_', ' '));
	}

	@Test
	public void theFilledGridIsSentInAndThanked() throws Exception {
		String facit = Stand.facit(3); // the active crossword
		SolverActivity solver = Stand.open(0).get();
		MenuItem skicka = shadowOf(solver).getOptionsMenu().findItem(SolverActivity.OPTION_SUBMIT);
		assertFalse(skicka.isEnabled());
		// Each row is typed from its first letter with the '_' squares dropped, which relies on
		// typing passing over blocked and line squares; the tap is skipped when the cursor already
		// sits there, since a tap on the selected square turns the direction.
		for (int y = 0; y < 9; y++) {
			String row = facit.substring(y * 10, y * 10 + 10);
			int x = row.indexOf(row.replace("_", "").charAt(0));
			if (!new Crossword.Position(x, y).equals(Stand.crossword(solver).getHighlightLetter())) Stand.tapSquare(solver, x, y);
			Stand.type(solver, row.replace("_", ""));
		}
		assertEquals("Nu kan du skicka in om du vill.\nTryck på menyknappen.", ShadowToast.getTextOfLatestToast());
		// Runs the work posted to the main looper before the menu is read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(solver).getOptionsMenu().findItem(SolverActivity.OPTION_SUBMIT).isEnabled());

		shadowOf(solver).clickMenuItem(SolverActivity.OPTION_SUBMIT);
		SubmitActivity submit = form(shadowOf(solver).getNextStartedActivity(), "greta@example.se");
		assertEquals("Sverige", ((EditText) submit.findViewById(R.id.country)).getText().toString());
		assertEquals("Tack för ditt bidrag!", send(submit));
		// The sent answer is exactly facit, '_' included, though the grid holds spaces there.
		Map<String, String> answer = Stand.server.answers().get(0);
		assertEquals(facit, answer.get("da"));
		assertEquals("3", answer.get("id"));
		assertEquals("Greta", answer.get("fn"));
		assertEquals("greta@example.se", answer.get("ep"));

		// Confirming the thank-you dialog closes the form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(submit.isFinishing());
	}

	@Test
	public void theAnswerBranchesAndTheEmailCheck() throws Exception {
		int sent = Stand.server.answers().size();
		// An email without '@' is refused before sending, so the server's answer count stays the
		// same, yet the fields are still kept for the next visit.
		SubmitActivity submit = form(entry("3"), "greta.example.se");
		submit.findViewById(R.id.submit).performClick();
		assertEquals("E-post måste innehålla ett @-tecken!", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, Stand.server.answers().size());
		// the fields come back on the next visit
		assertEquals("greta.example.se", ((EditText) Robolectric.buildActivity(SubmitActivity.class, entry("3"))
				.setup().get().findViewById(R.id.email)).getText().toString());

		// The second sending with the same email for crossword 3 is refused by the server.
		assertEquals("Tack för ditt bidrag!", send(form(entry("3"), "sven@example.se")));
		assertEquals("Du har redan skickat in tillåtet antal lösningar för detta kryss.", send(form(entry("3"), "sven@example.se")));
		// a finished crossword: the server answers 400
		assertEquals("Du verkar inte ha någon uppkoppling mot internet.", send(form(entry("1"), "anna@example.se")));
		Stand.stop();
		assertEquals("Du verkar inte ha någon uppkoppling mot internet.", send(form(entry("3"), "olle@example.se")));
	}
}
