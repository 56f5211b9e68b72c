package my.valvoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part for MainActivity under Robolectric. It takes the activity
 * through its lifecycle as Android does, lets it sync with the NTP server and tick while the main
 * looper runs (AppTest.run), prints what the screen shows and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static void print(MainActivity activity) {
		System.out.println("sync: " + activity.lastSyncView.getText() + " | date: "
				+ activity.dateView.getText() + " | time: " + activity.timeView.text);
	}

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Gives the sync three seconds of wall time while the main looper runs, so its answer and
		// the first ticks reach the views before the first print.
		AppTest.run(3000);
		print(activity);
		AppTest.run(2000);
		print(activity);
		View screen = activity.getWindow().getDecorView();
		// Bitmap.createBitmap throws on a zero width or height, so this relies on setup() having
		// laid out the decor view.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/start.png");
		// Start does not extend AppTest, so nothing else ends this activity's lifecycle.
		controller.pause().stop().destroy();
	}
}
