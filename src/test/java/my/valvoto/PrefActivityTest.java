/*
 * Drives the settings screen under Robolectric and checks that each pick reaches shared
 * preferences and then the main screen. The open, choose and idle helpers share one path: find the
 * preference's row in the list, click it, act on the dialog it shows, then drain the main looper
 * so posted work has run before anything is asserted. Tests also cover the night theme's restart
 * prompt, the banner view being released when the screen is destroyed, the etc flag encoding round
 * trip, and the join and split helpers of MultiSelectListPreference.
 */
package my.valvoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import my.secwatchglobal.R;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest extends AppTest {
	/** Taps the preference's row and returns the dialog that it opens. */
	static AlertDialog open(PrefActivity prefs, String key) {
		Preference preference = prefs.findPreference(key);
		ListView list = prefs.getListView();
		// Rows are matched by identity with the preference object. If none matches, nothing is
		// clicked and the returned dialog is whatever opened last, or null.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				shadowOf(list).performItemClick(i);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void idle() {
		// Runs every task posted to the main looper, so listener saves and posted dismisses finish
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of a list preference; the dialog's posted dismiss is the host's part. */
	static void choose(PrefActivity prefs, String key, int item) {
		AlertDialog dialog = open(prefs, key);
		shadowOf(dialog).clickOnItem(item);
		dialog.dismiss();
		idle();
	}

	PrefActivity openSettings(MainActivity activity) {
		return openFrom(activity, R.id.settingBtn, PrefActivity.class).get();
	}

	@Test
	public void settingsShowTheStoredValuesAndSaveEachChange() throws Exception {
		MainActivity activity = startSynced();
		ActivityController<PrefActivity> controller = openFrom(activity, R.id.settingBtn, PrefActivity.class);
		PrefActivity prefs = controller.get();
		assertEquals("0", ((ListPreference) prefs.findPreference("valvoto_theme")).getValue());
		assertEquals("90", ((ListPreference) prefs.findPreference("valvoto_opacity")).getValue());
		assertEquals("0", ((ListPreference) prefs.findPreference("valvoto_minisize")).getValue());
		// The etc value is the chosen flag values joined by pipes.
		assertEquals("2|8|16", ((ListPreference) prefs.findPreference("valvoto_etc")).getValue());
		AdPreference banner = (AdPreference) prefs.findPreference("valvoto_adbox");
		assertTrue(banner.adView instanceof AdView);

		choose(prefs, "valvoto_opacity", 2);
		// Only the low byte holds the opacity, so other bits stored in the same int are masked
		// off; item 2 gives 80.
		assertEquals(80, prefs().getInt("opacity", 0) & 0xff);
		choose(prefs, "valvoto_minisize", 2);
		// The minisize lives in bits 2 to 4 of the alive int (mask 0x1c); item 2 stores 8, and 8 &
		// 0x1c is 8.
		assertEquals(8, prefs().getInt("alive", 0) & 0x1c);
		AlertDialog flags = open(prefs, "valvoto_etc");
		// Item 0 checks flag 1, turning "2|8|16" into "1|2|8|16"; that flag is the one saved as
		// h24.
		shadowOf(flags).clickOnItem(0);
		flags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1|2|8|16", ((ListPreference) prefs.findPreference("valvoto_etc")).getValue());
		assertTrue(prefs().getBoolean("h24", false));

		// Destroying the settings screen must clear the banner's view.
		controller.pause().stop().destroy();
		assertEquals(null, banner.adView);
		main.resume();
		// After resuming, 1200 ms of clock lets the main screen redraw with the new 24-hour
		// setting.
		run(1200);
		assertTrue(MainActivityTest.showsTime24(activity));
	}

	@Test
	public void nightThemeAsksForARestartWhichRelaunchesInNightColours() throws Exception {
		MainActivity activity = startSynced();
		PrefActivity prefs = openSettings(activity);
		choose(prefs, "valvoto_theme", 1);
		// Picking night leaves the live theme at 0 until the restart prompt is confirmed.
		assertEquals(0, MainActivity.theme);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The relaunch is delayed, so the clock advances 200 ms for both screens to finish.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertTrue(prefs.isFinishing() && activity.isFinishing());
		assertEquals(1, prefs().getInt("theme", 0));

		MainActivity night = next(activity, MainActivity.class).get();
		assertEquals(0xff000000, ((android.graphics.drawable.ColorDrawable) night.findViewById(R.id.bg)
				.getBackground()).getColor());
		assertEquals(R.drawable.settings96x_r, shadowOf(((ImageButton) night.findViewById(R.id.settingBtn))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void autoThemeMatchingTheHourNeedsNoRestart() throws Exception {
		// The stored theme equals the one for the current hour, so switching to auto (-1) changes
		// no colours and raises no prompt.
		MainActivity.theme = MainActivity.computeDayTheme();
		prefs().edit().putInt("theme", MainActivity.theme).commit();
		PrefActivity prefs = openSettings(startMain());
		ListPreference theme = (ListPreference) prefs.findPreference("valvoto_theme");
		prefs.onPreferenceChange(theme, "-1");
		assertEquals(-1, MainActivity.theme);
		assertEquals(-1, prefs().getInt("theme", 0));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void etcFlagsRoundTrip() throws Exception {
		PrefActivity prefs = openSettings(startMain());
		Preference etc = prefs.findPreference("valvoto_etc");
		// The empty string is the no-flags case; each set must come back from encodeEtcFlags
		// unchanged.
		for (String flags : new String[] { "", "16", "2|8", "1|4", "1|2|4|8|16" }) {
			prefs.onPreferenceChange(etc, flags);
			assertEquals(flags, PrefActivity.encodeEtcFlags());
		}
		// A change on the ad row is refused.
		assertEquals(false, prefs.onPreferenceChange(prefs.findPreference("valvoto_adbox"), "x"));
	}

	@Test
	public void multiSelectJoinsAndSplitsValues() {
		assertEquals("a|b|c", MultiSelectListPreference.joinValues("a", "b", "c"));
		assertEquals("", MultiSelectListPreference.joinValues());
		assertArrayEquals(new String[] { "1", "4" }, MultiSelectListPreference.splitValues("1|4"));
		// Empty and null input both split to an empty array.
		assertArrayEquals(new String[0], MultiSelectListPreference.splitValues(""));
		assertArrayEquals(new String[0], MultiSelectListPreference.splitValues(null));
	}
}
