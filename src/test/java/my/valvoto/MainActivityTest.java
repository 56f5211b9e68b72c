/*
 * Tests the clock screen end to end against real NTP queries. It covers the first sync and the
 * ticking time, the hourly resync, failure and retry, the Wi-Fi block message, the no-sync mode
 * and the wording of the skew line. It also covers the orientation, FAQ, update-notice and
 * error-report actions. Times are checked with shows, which compares the drawn text with the local
 * clock plus a skew.
 */
package my.valvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import my.secwatchglobal.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
	/**
	 * 12-hour time with English AM/PM, the form that showsTime expects the clock to draw.
	 */
	static final SimpleDateFormat TIME = new SimpleDateFormat("h:mm:ss a", Locale.ENGLISH);

	/** The shown time is the clock plus the given skew, read a moment ago. */
	static boolean showsTime(MainActivity activity, long skew) {
		return shows(activity.timeView, TIME, skew);
	}

	static boolean showsTime24(MainActivity activity) {
		return shows(activity.timeView, new SimpleDateFormat("HH:mm:ss"), 0);
	}

	static boolean shows(TimeView view, SimpleDateFormat format, long skew) {
		// Accepts the current second or the one before, since the clock may not have ticked yet.
		// For example, at 10:00:05.3 both "10:00:05 AM" and "10:00:04 AM" pass.
		long now = System.currentTimeMillis() + skew;
		return view.text.equals(format.format(new Date(now)))
				|| view.text.equals(format.format(new Date(now - 1000)));
	}

	@Test
	public void startSyncsWithTheServerAndTicksTheCorrectedTime() throws Exception {
		MainActivity activity = startSynced();
		// chronyd serves this machine's clock, so the skew is within the "same" band.
		assertTrue(Math.abs(MainActivity.skewMillis) < 100);
		assertTrue(activity.lastSyncView.getText().toString()
				.startsWith(activity.getString(R.string.same)));
		// The date line is year/month/day followed by the full weekday name, in the default
		// locale.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd EEEE", Locale.getDefault()).format(new Date()),
				activity.dateView.getText().toString());
		String first = activity.timeView.text;
		run(1200);
		// The text must change within 1.2 s, which shows the clock keeps ticking instead of
		// drawing once.
		assertNotEquals(first, activity.timeView.text);
		assertTrue(showsTime(activity, 0));
	}

	@Test
	public void anHourOldSyncRunsAgain() throws Exception {
		MainActivity activity = startSynced();
		// 61 minutes is past the hourly limit, so within 1.5 s a new sync stamp more than an hour
		// newer than the old one must be set.
		long old = System.currentTimeMillis() - 61 * 60000;
		MainActivity.lastSyncTime = old;
		run(1500);
		assertTrue(MainActivity.lastSyncTime > old + 60 * 60000);
		waitFor(() -> !MainActivity.syncing && MainActivity.skewMillis != null);
		run(1200);
		assertTrue(showsTime(activity, 0));
	}

	@Test
	public void failedHourlySyncShowsTheRetryButtonWhichResumesTheClock() throws Exception {
		MainActivity activity = startSynced();
		// The failing country is set only after the first sync, so only the hourly resync fails.
		// Retrying with "US" brings the time back.
		NtpClient.defaultCountry = "AQ";
		MainActivity.lastSyncTime = System.currentTimeMillis() - 61 * 60000;
		waitFor(() -> activity.helpButton.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.syncfail), activity.syncView.getText().toString());

		NtpClient.defaultCountry = "US";
		activity.helpButton.performClick();
		waitFor(() -> activity.timeView.getVisibility() == View.VISIBLE);
		run(1200);
		assertTrue(showsTime(activity, 0));
	}

	@Test
	public void failedSyncShowsTheRetryButtonWhichSyncsAgain() throws Exception {
		// Antarctica has no continent pool, and the hosts file leaves out the global pool.
		NtpClient.defaultCountry = "AQ";
		MainActivity activity = startMain();
		waitFor(() -> activity.helpButton.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.syncfail), activity.syncView.getText().toString());
		// A failed first sync leaves no skew.
		assertEquals(null, MainActivity.skewMillis);

		NtpClient.defaultCountry = "US";
		activity.helpButton.performClick();
		waitForTime(activity);
		assertTrue(showsTime(activity, 0));
	}

	@Test
	public void failedSyncOnWifiExplainsTheBlock() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// On a connected Wi-Fi network, a failed sync explains a network block in a dialog, and
		// the retry button shows as well.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		NtpClient.defaultCountry = "AQ";
		MainActivity activity = startMain();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.networkblock),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, activity.helpButton.getVisibility());
	}

	@Test
	public void noSyncModeShowsDeviceTime() throws Exception {
		// Bit 0x02 together with 1 in "alive" turns sync off. Even with a failing country, the
		// skew is 0 and the no-sync text shows.
		prefs().edit().putInt("alive", 1 | 0x02).commit();
		NtpClient.defaultCountry = "AQ";
		MainActivity activity = startSynced();
		assertEquals(0L, (long) MainActivity.skewMillis);
		assertEquals(activity.getString(R.string.nosync_desc2), activity.lastSyncView.getText().toString());
		assertTrue(showsTime(activity, 0));
	}

	@Test
	public void analogClockMadeInCodeStartsOnAttach() {
		MainActivity activity = startMain();
		AnalogClock clock = new AnalogClock(activity);
		// Added after the activity's layout, the clock starts on attach. Once the looper idles,
		// its second angle is set and not negative.
		activity.addContentView(clock, new ViewGroup.LayoutParams(100, 100));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(clock.secondAngle >= 0);
	}

	@Test
	public void skewLineRoundsAndSigns() {
		// Set before start, so the screen begins with a fresh sync and a known skew. A negative
		// skew reads as the phone being faster, and seconds are rounded, so 1235 ms shows as
		// 1.24s. Under 100 ms the line reads Same, with the own skew in tenths: 300 shows as
		// +0.3s.
		MainActivity.lastSyncTime = System.currentTimeMillis();
		MainActivity.skewMillis = -1234L;
		MainActivity activity = startMain();
		String[][] cases = {
				{ "-1234", "0", "Phone is 1.23s faster" },
				{ "1235", "0", "Phone is 1.24s slower" },
				{ "-100", "0", "Phone is 0.1s faster" },
				{ "99", "300", "Same (99ms)/own skew(+0.3s)" },
				{ "-99", "-1200", "Same (-99ms)/own skew(-1.2s)" } };
		for (String[] c : cases) {
			MainActivity.skewMillis = Long.parseLong(c[0]);
			MainActivity.mySkew = Integer.parseInt(c[1]);
			// Pausing and resuming redraws the line with the new values.
			main.pause().resume();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(c[2], activity.lastSyncView.getText().toString());
		}
	}

	@Test
	public void orientationChoiceIsSavedAndRequested() throws Exception {
		MainActivity activity = startSynced();
		activity.findViewById(R.id.orientBtn).performClick();
		// Item 2 of the orientation list is landscape, which is both requested and stored under
		// "orient".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, prefs().getInt("orient", -9));
	}

	@Test
	public void faqButtonOpensTheFaqPageInTheLanguage() throws Exception {
		// The FAQ address carries a language suffix under the default locale and none under the
		// Korean locale.
		MainActivity activity = startMain();
		activity.findViewById(R.id.faqBtn).performClick();
		assertEquals("http://watch.example/entry/faq1-en",
				shadowOf(activity).getNextStartedActivity().getDataString());
		Locale.setDefault(Locale.KOREA);
		activity.findViewById(R.id.faqBtn).performClick();
		assertEquals("http://watch.example/entry/faq1",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void updateNoticeOffersTheUpdatePage() throws Exception {
		// An older stored version with a run count of 5 brings up the update notice, and its
		// positive button opens the update page.
		prefs().edit().putString("currver", "1.3.10").putInt("run", 5).commit();
		MainActivity activity = startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.updated), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("http://watch.example/entry/update",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void freshInstallShowsNoUpdateNotice() {
		// With nothing stored, no dialog is shown.
		startMain();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void undrawableTextOffersAnErrorReport() throws Exception {
		MainActivity activity = startSynced();
		TimeView view = activity.timeView;
		// Under native graphics, drawing "AM" sets hasError and raises the error-report dialog.
		// Accepting it opens a chooser whose send text carries the device model, the app version
		// and the failing text, and never the word "null".
		view.setText("AM");
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888)));
		assertTrue(view.hasError);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.errormail_title), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.contains("Build.MODEL") && body.contains("App Version: 1.3.16")
				&& body.contains("onDraw error:AM"));
		assertFalse(body.contains("null"));
	}
}
