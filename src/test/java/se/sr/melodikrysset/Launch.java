package se.sr.melodikrysset;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's run command: Robolectric hosts the app against the stand-in of stubs/, starts the
 * launcher as a user does, prints the rows it shows and saves a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		Stand.start();
		MainActivity main = Stand.launch();
		ListAdapter rows = main.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) System.out.println(rows.getItem(i));

		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file);
		Stand.stop();
	}
}
