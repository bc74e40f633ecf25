package se.sr.melodikrysset;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.GameServer;

/** Test helper: the stand-in server where Surefire points the app, and the user's steps. */
final class Stand {
	static GameServer server;

	static void start() throws Exception {
		if (server == null) {
			server = new GameServer(new URL(System.getProperty("game.url")).getPort(), Paths.get("stubs"));
		}
	}

	/** The stand-in's crossword id, as its file gives it. */
	static GameServer.Kryss kryss(int id) throws Exception {
		return GameServer.read(Paths.get("stubs/kryss-" + id + ".txt"));
	}

	/** The solution of the stand-in's crossword id, '_' on blocked and line squares. */
	static String facit(int id) throws Exception {
		return kryss(id).facit();
	}

	static void stop() {
		if (server != null) server.stop();
		server = null;
	}

	/** Starts the stand-in before each test and stops it after. */
	static ExternalResource server() {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				start();
			}

			@Override
			protected void after() {
				stop();
			}
		};
	}

	/** Runs the main looper until the condition holds, for work done off the UI thread. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static MainActivity launch() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> main.getListAdapter().getCount() > 0);
		return main;
	}

	/** Taps the row and returns the intent that MainActivity starts. */
	static Intent tap(MainActivity main, int row) throws InterruptedException {
		ListView list = main.getListView();
		shadowOf(list).performItemClick(row);
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertNotNull(started[0]);
		// The host's media player plays what it is told of: a five-minute episode, ready after 1 s.
		return episode(started[0], new ShadowMediaPlayer.MediaInfo(300000, 1000));
	}

	static Intent episode(Intent solver, ShadowMediaPlayer.MediaInfo episode) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(solver.getStringExtra("mp3link")), episode);
		return solver;
	}

	/** Opens the row's crossword the way a user does, and waits out the keys dropped on resume. */
	static ActivityController<SolverActivity> open(int row) throws InterruptedException {
		return open(row, null);
	}

	static ActivityController<SolverActivity> open(int row, ShadowMediaPlayer.MediaInfo episode) throws InterruptedException {
		Intent intent = tap(launch(), row);
		if (episode != null) episode(intent, episode);
		ActivityController<SolverActivity> solver = Robolectric.buildActivity(SolverActivity.class, intent).setup();
		Thread.sleep(600);
		return solver;
	}

	/** The listener that SolverActivity sets on its keyboard, which KeyboardView calls on a press. */
	static KeyboardView.OnKeyboardActionListener listener(Activity solver) throws Exception {
		Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		listener.setAccessible(true);
		return (KeyboardView.OnKeyboardActionListener) listener.invoke(solver.findViewById(R.id.playKeyboard));
	}

	static void key(Activity solver, int code) throws Exception {
		listener(solver).onKey(code, new int[] {code});
		// delete and direction are debounced by 150 ms, the arrows by 50 ms
		if (code < 97) Thread.sleep(160);
	}

	static void type(Activity solver, String word) throws Exception {
		for (char c : word.toLowerCase().toCharArray()) key(solver, c);
	}

	/** Taps the middle of the square, as the grid view shows it. */
	static void tapSquare(SolverActivity solver, int x, int y) {
		ImageView cross = solver.findViewById(R.id.cross);
		Bitmap grid = ((BitmapDrawable) cross.getDrawable()).getBitmap();
		float side = grid.getWidth() / 10f;
		float vx = (x + 0.5f) * side - (grid.getWidth() - cross.getWidth()) / 2 - cross.getScrollX();
		float vy = (y + 0.5f) * side - (grid.getHeight() - cross.getHeight()) / 2 - cross.getScrollY();
		cross.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, vx, vy, 0));
		cross.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, vx, vy, 0));
	}

	static Crossword crossword(SolverActivity solver) throws Exception {
		Field cw = SolverActivity.class.getDeclaredField("cw");
		cw.setAccessible(true);
		return (Crossword) cw.get(solver);
	}
}
