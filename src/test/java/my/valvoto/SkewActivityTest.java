/*
 * Opens the skew screen from the main screen, steps the own skew to +2.0 s, applies it, and checks
 * it in memory, in preferences and on the main screen. A second visit changes the value and closes
 * without applying, and the stored skew must stay unchanged.
 */
package my.valvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import my.secwatchglobal.R;

@RunWith(RobolectricTestRunner.class)
public class SkewActivityTest extends AppTest {
	@Test
	public void ownSkewIsAppliedSavedAndShown() throws Exception {
		MainActivity activity = startSynced();
		SkewActivity skew = openFrom(activity, R.id.skewBtn, SkewActivity.class).get();
		assertBanner(skew.findViewById(R.id.adlayout));
		// 21 steps of +0.1 and one of -0.1 give +2.0 s, held as 2000 ms.
		for (int i = 0; i < 21; i++)
			click(skew, "+0.1");
		click(skew, "-0.1");
		assertEquals("+2.0 s", skew.skewView.getText().toString());
		click(skew, "Apply");
		assertTrue(skew.isFinishing());
		assertEquals(2000, MainActivity.mySkew);
		assertEquals(2000, prefs().getInt("myskew", 0));

		main.resume();
		run(1200);
		assertTrue(activity.lastSyncView.getText().toString().endsWith("/own skew(+2.0s)"));
		assertTrue(MainActivityTest.showsTime(activity, 2000));

		skew = openFrom(activity, R.id.skewBtn, SkewActivity.class).get();
		click(skew, "-0.1");
		// Close discards the pending -0.1, so mySkew keeps 2000.
		click(skew, "Close");
		assertTrue(skew.isFinishing());
		assertEquals(2000, MainActivity.mySkew);
	}
}
