/*
 * Tests the exit dialog raised by the back key. It covers the banner in portrait and landscape,
 * the finish that the OK area triggers, and the rating prompt offered on fitting run counts, which
 * opens the store or shows an error toast.
 */
package my.valvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import my.secwatchglobal.R;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest extends AppTest {
	/**
	 * Sends only the key-down event. The newest dialog must be an ExitDialog, and it gets focus as
	 * a shown window would.
	 */
	ExitDialog pressBack(MainActivity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ExitDialog dialog = (ExitDialog) ShadowDialog.getLatestDialog();
		dialog.onWindowFocusChanged(true);
		return dialog;
	}

	@Test
	public void backShowsTheExitDialogWithItsBannerAndOkFinishes() throws Exception {
		MainActivity activity = startSynced();
		ExitDialog dialog = pressBack(activity);
		assertBanner(dialog.findViewById(R.id.adlayout));
		// bg3 finishes the screen. The test also expects the sync skew to be cleared to null on
		// exit.
		dialog.findViewById(R.id.bg3).performClick();
		// Idling runs what the click posted before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(null, MainActivity.skewMillis);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeBannerSpansTheWidth() {
		ExitDialog dialog = pressBack(startMain());
		// In landscape the banner's layout width must be a positive size, not MATCH_PARENT or
		// WRAP_CONTENT, which are both negative.
		assertTrue(((ViewGroup) dialog.findViewById(R.id.adlayout)).getChildAt(0).getLayoutParams().width > 0);
	}

	AlertDialog rateOnFiftiethRun() {
		// With a stored run of 49, the started screen shows the rating text on detail5. bg5 then
		// opens the rating dialog instead of finishing, and accepting it saves "estimated" as
		// true.
		prefs().edit().putInt("run", 49).commit();
		MainActivity activity = startMain();
		ExitDialog dialog = pressBack(activity);
		assertEquals(activity.getString(R.string.est_close),
				((android.widget.TextView) dialog.findViewById(R.id.detail5)).getText().toString());
		dialog.findViewById(R.id.bg5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs().getBoolean("estimated", false));
		return rate;
	}

	@Test
	public void fiftiethRunOffersTheRatingWhichOpensTheStore() {
		rateOnFiftiethRun();
		assertEquals("market://details?id=my.secwatchglobal",
				shadowOf(MainActivity.instance).getNextStartedActivity().getDataString());
	}

	@Test
	public void ratingWithoutAStoreSaysSo() {
		// With checkActivities on, starting an activity that nothing resolves throws. The store
		// intent therefore fails, and the app's error toast is expected instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		rateOnFiftiethRun();
		assertEquals(MainActivity.instance.getString(R.string.est_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ratingIsOfferedEveryFiftiethRunUntilShown() {
		// Each row is runCount, rateShown (1 means true) and the expected result. 50 and 100 offer
		// the rating, 49 and 51 do not, and a rating already shown blocks it even at 50.
		int[][] cases = { { 50, 0, 1 }, { 100, 0, 1 }, { 51, 0, 0 }, { 49, 0, 0 }, { 50, 1, 0 } };
		for (int[] c : cases) {
			MainActivity.runCount = c[0];
			MainActivity.rateShown = c[1] == 1;
			assertEquals(c[2] == 1, ExitDialog.shouldShowRate());
		}
	}
}
