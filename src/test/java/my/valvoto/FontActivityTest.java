/*
 * Tests the font picker reached from the clock screen's fonts button, and how a chosen font is
 * applied. It covers pager navigation and the apply button, the font index saved under "font" and
 * restored on the next start, and the alignment, size and bold values that each font index gives.
 */
package my.valvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import my.secwatchglobal.R;

@RunWith(RobolectricTestRunner.class)
public class FontActivityTest extends AppTest {
	static FontPageFragment page(FontActivity activity, int position) {
		// Idling lets the pager attach the page. The lookup uses the tag that FragmentPagerAdapter
		// gives its fragments: "android:switcher:<pager id>:<position>".
		activity.pager.setCurrentItem(position);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return (FontPageFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	@Test
	public void chosenFontIsAppliedToTheClockAndKept() throws Exception {
		MainActivity activity = startSynced();
		FontActivity fonts = openFrom(activity, R.id.fontsBtn, FontActivity.class).get();
		assertBanner(fonts.findViewById(R.id.adlayout));

		// It opens on the current font, sans.
		assertEquals(1, fonts.pager.getCurrentItem());
		FontPageFragment sans = page(fonts, 1);
		assertEquals("Sans Serif", sans.fontNameView.getText().toString());
		sans.rootView.findViewById(R.id.next).performClick();
		assertEquals(2, fonts.pager.getCurrentItem());
		// The first page hides prev, and the page at position 12 hides next.
		assertEquals(View.INVISIBLE, page(fonts, 0).rootView.findViewById(R.id.prev).getVisibility());
		assertEquals(View.INVISIBLE, page(fonts, 12).rootView.findViewById(R.id.next).getVisibility());
		FontPageFragment digital = page(fonts, 2);
		assertEquals("DS Digital", digital.fontNameView.getText().toString());
		assertEquals(View.VISIBLE, digital.rootView.findViewById(R.id.prev).getVisibility());
		// Apply finishes the picker. Pager position 2 is saved as font index 3.
		digital.applyButton.performClick();
		assertTrue(fonts.isFinishing());

		// Cleared so that the check below shows that resuming the clock screen with the new font
		// redraws the analog clock.
		activity.analogClock.timeChanged = false;
		main.resume();
		run(1200);
		assertEquals(3, MainActivity.fontIndex);
		assertEquals(3, prefs().getInt("font", 0));
		assertTrue(activity.analogClock.timeChanged);
		assertSame(MainActivity.clockTypeface, activity.timeView.typeface);
		assertTrue(activity.timeView.rightAligned);
		assertEquals(55, activity.timeView.verticalPercent);

		// A new start reads back the saved font and its right alignment.
		MainActivity restarted = startMain();
		assertEquals(3, MainActivity.fontIndex);
		assertTrue(MainActivity.alignRight);
		assertFalse(restarted.isFinishing());
	}

	@Test
	public void fontValuesGiveAlignmentSizeAndBold() {
		MainActivity activity = startMain();
		// Each row is font index, right alignment, size and bold. fontDirty is set so that
		// applyFont recomputes the values for every index.
		Object[][] cases = { { 1, false, 50, false }, { 2, false, 50, false }, { 3, true, 55, false },
				{ 6, false, 50, true }, { 9, true, 50, false }, { 13, false, 52, false } };
		for (Object[] c : cases) {
			MainActivity.fontIndex = (Integer) c[0];
			MainActivity.fontDirty = true;
			activity.applyFont();
			assertEquals(c[1], MainActivity.alignRight);
			assertEquals(c[2], MainActivity.fontSize);
			assertEquals(c[3], MainActivity.bold);
		}
	}
}
