/*
 * Tests the floating clock window service that the clock screen's resize button starts. openMini
 * grants the overlay permission, starts a synced clock screen, clicks the button and creates the
 * service from the intent the app queued. Each test then works on the window view that overlay
 * finds. The tests cover the sync and permission checks before opening, the hint before the
 * ticking time, dragging and the saved place, double tap back to the app, screen off and on,
 * starting straight in the window, and how the prefs set scale, width, alpha and background.
 */
package my.valvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import my.secwatchglobal.R;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest extends AppTest {
	/** Creates the service that the app asked Android to start, as the host does. */
	static FloatingWindow startedService() {
		// Pops the service intent the app asked to start, which must name FloatingWindow. create
		// runs onCreate only, and these tests expect the overlay to exist after that.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FloatingWindow.class.getName(), intent.getComponent().getClassName());
		ServiceController<FloatingWindow> controller =
				Robolectric.buildService(FloatingWindow.class, intent).create();
		return controller.get();
	}

	static View overlay() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WINDOW_SERVICE);
		// Of all views added through the window manager, the one of overlay type is the floating
		// window. Returns null once it has been removed.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type
					== WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
				return view;
		return null;
	}

	FloatingWindow openMini() throws InterruptedException {
		// Without this permission the button asks for it instead of opening the window. The clock
		// screen finishes once the window is requested.
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity activity = startSynced();
		activity.findViewById(R.id.resizeBtn).performClick();
		assertTrue(activity.isFinishing());
		return startedService();
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both now, with meta state 0, so each call is a fresh
		// single-pointer event.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void miniButtonWaitsForSyncAndSkew() throws Exception {
		MainActivity activity = startSynced();
		// While a sync runs, or while there is no skew, the button only shows a toast and the
		// screen stays open. syncing is reset before the second check so that the skew case is
		// reached.
		MainActivity.syncing = true;
		activity.findViewById(R.id.resizeBtn).performClick();
		assertEquals(activity.getString(R.string.syncing2), ShadowToast.getTextOfLatestToast());
		MainActivity.syncing = false;
		MainActivity.skewMillis = null;
		activity.findViewById(R.id.resizeBtn).performClick();
		assertEquals(activity.getString(R.string.noskew), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withoutPermissionTheDialogOpensSettingsAndComingBackOpensTheWindow() throws Exception {
		MainActivity activity = startSynced();
		activity.findViewById(R.id.resizeBtn).performClick();
		// Accepting the permission dialog must start the overlay settings for a result, aimed at
		// the app's own package.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
		assertEquals("package:my.secwatchglobal", settings.getDataString());
		assertFalse(activity.isFinishing());

		ShadowSettings.setCanDrawOverlays(true);
		// Coming back with the permission now granted finishes the screen and queues the service,
		// even with result code 0.
		shadowOf(activity).receiveResult(settings, 0, null);
		assertTrue(activity.isFinishing());
		startedService();
		assertTrue(overlay() != null);
	}

	@Test
	public void windowShowsTheHintThenTicksTheSyncedTime() throws Exception {
		FloatingWindow window = openMini();
		// At first the title shows the double-tap hint and the time is hidden, while the app name
		// appears somewhere in the overlay.
		assertEquals(window.getString(R.string.doubletap), window.titleView.getText().toString());
		assertEquals(View.GONE, window.timeView.getVisibility());
		assertTrue(withText(overlay(), window.getString(R.string.app_name)) != null);
		// Three seconds of looper time end the hint. The time then shows the synced clock to
		// within a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> window.timeView.getVisibility() == View.VISIBLE);
		run(1200);
		assertTrue(MainActivityTest.shows(window.timeView, MainActivityTest.TIME, 0));
		assertNotEquals("-/-/-", window.dateView.getText().toString());

		// The service runs in the foreground, and tapping its notification opens the clock screen.
		Notification notification = shadowOf(window).getLastForegroundNotification();
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void closingAfterAnHourlySyncStopsTheClock() throws Exception {
		prefs().edit().putInt("guides", 2).commit();
		FloatingWindow window = openMini();
		// A sync stamp 61 minutes old makes the window sync again. The wait holds until a newer
		// stamp is saved, the sync is over and the time is shown again.
		long old = System.currentTimeMillis() - 61 * 60000;
		MainActivity.lastSyncTime = old;
		waitFor(() -> MainActivity.lastSyncTime > old && !MainActivity.syncing && window.timeView.getVisibility() == View.VISIBLE);
		// After stopFloating, the cleared text must stay empty for 1.5 s, so no tick from the old
		// clock still runs.
		window.stopFloating();
		window.timeView.text = "";
		run(1500);
		assertEquals("", window.timeView.text);
	}

	@Test
	public void hintShowsOnTheFirstTwoStartsOnly() throws Exception {
		// With "guides" at 2 there is no hint, and the time is visible within 200 ms.
		prefs().edit().putInt("guides", 2).commit();
		FloatingWindow window = openMini();
		run(200);
		assertEquals(View.VISIBLE, window.timeView.getVisibility());
	}

	@Test
	public void dragMovesTheWindowAndTheNextStartUsesThePlace() throws Exception {
		FloatingWindow window = openMini();
		View view = overlay();
		// A move of (2, 1) from the down point leaves x at 0, so small moves don't drag. Moving to
		// (150, 130) puts the window at (50, 30), its offset from (100, 100).
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 102, 101);
		assertEquals(0, FloatingWindow.params.x);
		touch(view, MotionEvent.ACTION_MOVE, 150, 130);
		touch(view, MotionEvent.ACTION_UP, 150, 130);
		assertEquals(50, FloatingWindow.params.x);
		assertEquals(30, FloatingWindow.params.y);
		// Stopping removes the overlay and saves the place under "w-x". A new service created
		// without an intent reads that place back into params.
		window.stopFloating();
		assertEquals(null, overlay());
		assertEquals(50, prefs().getInt("w-x", 0));

		Robolectric.buildService(FloatingWindow.class).create();
		assertEquals(50, FloatingWindow.params.x);
		assertEquals(30, FloatingWindow.params.y);
	}

	@Test
	public void doubleTapOpensTheAppAndClosesTheWindow() throws Exception {
		FloatingWindow window = openMini();
		View view = overlay();
		// Two taps 200 ms apart make a double tap. The app starts with "from-service" set, and the
		// overlay is removed.
		for (int i = 0; i < 2; i++) {
			touch(view, MotionEvent.ACTION_DOWN, 100, 100);
			touch(view, MotionEvent.ACTION_UP, 101, 100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		Intent app = shadowOf(window).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
		assertTrue(app.getBooleanExtra("from-service", false));
		assertEquals(null, overlay());
		// The hint's end comes after the window is gone: no clock starts on it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(null, window.clockUpdater);
	}

	@Test
	public void screenOffClosesTheWindowUnlessKeptAlive() throws Exception {
		// With "alive" at 0, screen off removes the window. "guides" at 2 keeps the hint out of
		// the way.
		prefs().edit().putInt("alive", 0).putInt("guides", 2).commit();
		openMini();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, overlay());
	}

	@Test
	public void keptAliveWindowPausesOnScreenOffAndRestartsOnScreenOn() throws Exception {
		// With "alive" at 1 the window survives screen off, but its clock updater is dropped.
		// Screen on restarts the clock, which the cleared text filling again shows.
		prefs().edit().putInt("alive", 1).putInt("guides", 2).commit();
		FloatingWindow window = openMini();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(overlay() != null);
		assertEquals(null, window.clockUpdater);
		window.timeView.text = "";
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor(() -> window.timeView.text.length() > 0);
	}

	@Test
	public void startAsMiniWindowSyncsAndGoesStraightToTheWindow() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		// Bit 0x0100 on top of opacity 90 makes the clock screen sync and then finish straight
		// into the window service.
		prefs().edit().putInt("opacity", 90 | 0x0100).commit();
		MainActivity activity = startMain();
		waitFor(activity::isFinishing);
		assertTrue(MainActivity.skewMillis != null);
		startedService();
		assertTrue(overlay() != null);
	}

	@Test
	public void startAsMiniWindowStaysOnTheClockWhenTheSyncFails() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		prefs().edit().putInt("opacity", 90 | 0x0100).commit();
		// With a country whose sync fails, the retry button shows and the screen stays instead of
		// opening the window.
		NtpClient.defaultCountry = "AQ";
		MainActivity activity = startMain();
		waitFor(() -> activity.helpButton.getVisibility() == View.VISIBLE);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sizeSetsScaleAndBackgroundAndOpacitySetsAlpha() throws Exception {
		// Each row is "alive", "theme", "opacity" and the expected background, and the matching
		// scales are 1, 1.2, 1.5 and 2. Width is 170 times the scale, so 1.5 gives 255. Alpha is
		// opacity / 100, so 80 gives 0.8.
		int[][] cases = { { 0, 0, 100, R.drawable.round_corner }, { 4, 0, 80, R.drawable.round_corner_12t },
				{ 8, 1, 50, R.drawable.round_corner2_15t }, { 0x10, 0, 90, R.drawable.round_corner_2t } };
		float[] scales = { 1f, 1.2f, 1.5f, 2f };
		// One clock screen is started first. Each window is created without an intent and stopped
		// before the next one, so overlay finds only the current window.
		startMain();
		for (int i = 0; i < cases.length; i++) {
			prefs().edit().putInt("alive", cases[i][0]).putInt("theme", cases[i][1])
					.putInt("opacity", cases[i][2]).putInt("guides", 2).commit();
			FloatingWindow window = Robolectric.buildService(FloatingWindow.class).create().get();
			assertEquals(scales[i], window.scale, 0.001f);
			assertEquals((int) (170 * scales[i]), FloatingWindow.params.width);
			assertEquals(cases[i][2] / 100f, FloatingWindow.params.alpha, 0.001f);
			assertEquals(cases[i][3], shadowOf(overlay().getBackground()).getCreatedFromResId());
			window.stopFloating();
		}
	}
}
