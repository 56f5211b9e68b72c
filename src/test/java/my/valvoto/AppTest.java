/*
 * Base class for the app's Robolectric tests. Before each test it sets the app's static fields
 * back to their start values, so no sync, skew or window carries over from an earlier test. After
 * each test it finishes and destroys every activity that was started through start. Activities are
 * brought up with start, startMain or openFrom, which record their controllers. Time is driven by
 * run and waitFor, which let real time pass for background work while moving the main looper's
 * clock in step, and withText and click find views by their shown text.
 */
package my.valvoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Resets the app's static state between tests and does the host's part: looper, activities. */
public abstract class AppTest {
	/**
	 * Every controller made by start, in start order; closeActivities walks this list to tear them
	 * down.
	 */
	final List<ActivityController<?>> controllers = new ArrayList<>();
	/** The last MainActivity that startMain started. */
	ActivityController<MainActivity> main;

	/**
	 * Static fields live as long as the class does, so they are cleared here. "US" is a country
	 * whose server lookup answers in these tests, and tests that want a failed sync switch to "AQ"
	 * themselves.
	 */
	@Before
	public void resetApp() {
		MainActivity.skewMillis = null;
		MainActivity.lastSyncTime = 0;
		MainActivity.syncing = false;
		MainActivity.pendingFont = null;
		MainActivity.instance = null;
		FloatingWindow.instance = null;
		FloatingWindow.params = null;
		NtpClient.defaultCountry = "US";
	}

	/**
	 * Activities a test already destroyed are skipped. The others are finished first, so they see
	 * isFinishing during pause, stop and destroy, as on a real exit.
	 */
	@After
	public void closeActivities() {
		for (ActivityController<?> controller : controllers) {
			if (controller.get().isDestroyed())
				continue;
			if (!controller.get().isFinishing())
				controller.get().finish();
			controller.pause().stop().destroy();
		}
	}

	/**
	 * The "valvoto-pref" preferences in private mode (0). Tests seed keys here before starting an
	 * activity and read back what the app saved.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("valvoto-pref", 0);
	}

	<T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		// setup runs create, start and resume, and window focus is then reported as a shown window
		// would get it.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup()
				.windowFocusChanged(true);
		controllers.add(controller);
		return controller;
	}

	MainActivity startMain() {
		// Overwrites main, so openFrom and tests that resume main act on the latest clock screen.
		main = start(MainActivity.class, null);
		return main.get();
	}

	/** Taps a button of the clock screen and starts the activity that it asks for. */
	<T extends Activity> ActivityController<T> openFrom(MainActivity activity, int button, Class<T> type) {
		// The click only queues the request. main is paused, as Android pauses the caller, before
		// next builds the requested activity. startMain must have set main first.
		activity.findViewById(button).performClick();
		main.pause();
		return next(activity, type);
	}

	/** Starts the activity that the given one asked for, as Android would. */
	<T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// Takes the next unconsumed intent from the activity's queue of started activities.
		return start(type, shadowOf(from).getNextStartedActivity());
	}

	MainActivity startSynced() throws InterruptedException {
		MainActivity activity = startMain();
		waitForTime(activity);
		return activity;
	}

	static void waitForTime(MainActivity activity) throws InterruptedException {
		// The clock has drawn once its text is non-empty. The test fails if this takes longer than
		// waitFor allows.
		waitFor(() -> activity.timeView.text != null && activity.timeView.text.length() > 0);
	}

	/** The stand-in's banner stands in the row, over the placeholder background. */
	static void assertBanner(View row) {
		// The banner is the row's first child, and the row's background is a bitmap.
		assertTrue(((ViewGroup) row).getChildAt(0) instanceof AdView);
		assertTrue(row.getBackground() instanceof BitmapDrawable);
	}

	/** The first view under root whose text is the given one. */
	static View withText(View root, String text) {
		// Searches depth-first with children in order, so the first match in layout order wins.
		// Returns null when nothing matches.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static void click(Activity activity, String text) {
		// Throws a NullPointerException when no view shows the text.
		withText(activity.getWindow().getDecorView(), text).performClick();
	}

	static void run(long millis) throws InterruptedException {
		// Sleeps real time so network threads can progress, and advances the paused main looper by
		// the same 20 ms each step so its posted ticks run. The loop ends on wall-clock time, so
		// run(1200) takes at most about 60 steps.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks before each round, for up to 400 rounds of run(25), which is at least 10 s. The
		// final assert fails the test if the condition never held.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			run(25);
		assertTrue(condition.getAsBoolean());
	}
}
