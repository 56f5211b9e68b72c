package my.valvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import my.secwatchglobal.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
	@Test
	public void startSyncsWithTheServerAndTicksTheCorrectedTime() throws Exception {
		MainActivity activity = startMain();
		waitFor(() -> activity.timeView.text != null && activity.timeView.text.length() > 0);
		// chronyd serves this machine's clock, so the skew is within the "same" band.
		assertTrue(MainActivity.skewMillis != null && Math.abs(MainActivity.skewMillis) < 100);
		assertTrue(activity.lastSyncView.getText().toString()
				.startsWith(activity.getString(R.string.same)));
		assertEquals(new SimpleDateFormat("yyyy/MM/dd EEEE", Locale.getDefault()).format(new Date()),
				activity.dateView.getText().toString());
		String first = activity.timeView.text;
		run(1200);
		assertNotEquals(first, activity.timeView.text);
		SimpleDateFormat time = new SimpleDateFormat("h:mm:ss a", Locale.ENGLISH);
		long now = System.currentTimeMillis();
		assertTrue(activity.timeView.text.equals(time.format(new Date(now)))
				|| activity.timeView.text.equals(time.format(new Date(now - 1000))));
	}
}
