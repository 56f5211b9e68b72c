package my.valvoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Resets the app's static state between tests and runs the main looper in real time. */
public abstract class AppTest {
	final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void resetApp() {
		MainActivity.skewMillis = null;
		MainActivity.lastSyncTime = 0;
		MainActivity.syncing = false;
		MainActivity.pendingPrefs = null;
		MainActivity.instance = null;
		FloatingWindow.instance = null;
		FloatingWindow.params = null;
		NtpClient.defaultCountry = "US";
	}

	@After
	public void closeActivities() {
		for (ActivityController<?> controller : controllers) {
			if (!controller.get().isFinishing())
				controller.get().finish();
			controller.pause().stop().destroy();
		}
	}

	MainActivity startMain() {
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class).setup();
		controllers.add(controller);
		return controller.get();
	}

	static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			run(25);
		assertTrue(condition.getAsBoolean());
	}
}
