/*
 * Edits MainActivity.mySkew in steps of 100, shown divided by 1000 with one decimal. plus and
 * minus change only the local copy; apply stores it and saves the preferences, while cls closes
 * the screen without storing it. In landscape the description's line breaks become commas. The ad
 * area and the resumed flag on MainActivity work as they do in the other screens.
 */
package my.valvoto;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;

import my.secwatchglobal.R;

public class SkewActivity extends Activity {
    TextView skewView;
    int skew;
    String unit;

    ViewGroup adLayout;

    DecimalFormat skewFormat = new DecimalFormat("#.#");

    private void updateSkewText() {
	// Positive values get an explicit "+": 1500 shows "+1.5", -300 shows "-0.3" and 0 shows "0.0",
	// each followed by the unit.
	if (skew > 0)
	    skewView.setText(String.format("+%.1f " + unit, skew / 1000.0f));
	else
	    skewView.setText(String.format("%.1f " + unit, skew / 1000.0f));
    }

    public void apply(View v) {
	// This is the only path that writes the edited value back.
	MainActivity.mySkew = skew;
	MainActivity.savePrefs(this);
	finish();
    }

    public void cls(View v) {
	finish();
    }

    public void minus(View v) {
	// One step of 100 changes the shown number by 0.1.
	skew -= 100;
	updateSkewText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.skewactivity);
	skewView = (TextView)findViewById(R.id.myskew);
	skew = MainActivity.mySkew;
	unit = getString(R.string.sec);
	updateSkewText();
	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    TextView desc = (TextView)findViewById(R.id.desc);
	    // Replacing line breaks with ", " keeps the description on fewer lines in landscape.
	    desc.setText(getString(R.string.myskew_desc).replace("\n", ", "));
	}
	adLayout = (ViewGroup)findViewById(R.id.adlayout);
	adLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
	super.onPause();
	AdBanner.releaseInstance();
    }

    @Override
    public void onResume() {
	super.onResume();
	if (MainActivity.instance != null)
	    MainActivity.instance.resumed = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	if (hasFocus) {
	    // adLayout is set in onCreate, so it exists before focus can arrive.
	    AdBanner adbanner = AdBanner.getInstance(this, adLayout, false);
	    adbanner.showAd();
	}
    }

    public void plus(View v) {
	skew += 100;
	updateSkewText();
    }
}
