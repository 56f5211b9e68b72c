/*
 * Preference screen that edits settings kept in MainActivity's static fields. onCreate copies the
 * theme, the low byte of opacity, the mini-size bits of aliveFlags and a multi-select of packed
 * flags into the preferences, then registers this activity as their change listener.
 * onPreferenceChange writes each new value back into those fields and calls
 * MainActivity.savePrefs. encodeEtcFlags and decodeEtcFlags translate between the bits packed into
 * aliveFlags and opacity and the "|"-joined multi-select string. A theme change that needs a
 * restart is confirmed through a dialog.
 */
package my.valvoto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import my.secwatchglobal.R;

public class PrefActivity extends PreferenceActivity implements OnPreferenceChangeListener {
    static final String sourceUrls[] = { 
	"http://source-1.example", 
	"http://source-2.example", 
	"http://source-3.example", 
	"http://source-4.example", 
	"http://source-5.example", 
	"http://source-6.example", 
	"http://source-7.example", 
	"http://source-8.example", 
	"http://source-9.example"
    };

    /**
     * Scales only the summary line to 80%; for title "24h" and summary "Use 24", the span covers
     * indexes 4 to 10 of "24h\nUse 24", and the newline at index 3 keeps its size.
     */
    static CharSequence buildTitledSummary(String title, String summary) {
	SpannableString string = new SpannableString(title + "\n" + summary);
	int idx1 = title.length();
	int idx2 = idx1 + 1 + summary.length();

	string.setSpan(new RelativeSizeSpan(0.8f), idx1 + 1, idx2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	return string;
    }

    /**
     * Builds the "|"-joined value list for the valvoto_etc preference from the current state.
     * Some flags are set when a bit is clear, so they mean the opposite of the bit.
     */
    static String encodeEtcFlags() {
	// Code 1 is is24Hour, 2 is aliveFlags bit 0x1, and 4 is any bit in opacity's 0xff00 byte; 8
	// means the 0xff0000 byte is zero, and 16 means aliveFlags bit 0x2 is clear.
	StringBuilder builder = new StringBuilder();

	if (MainActivity.is24Hour)
	    builder.append("|1");
	if ((MainActivity.aliveFlags & 1) > 0)
	    builder.append("|2");
	if ((MainActivity.opacity & 0xff00) > 0)
	    builder.append("|4");
	if ((MainActivity.opacity & 0xff0000) == 0)
	    builder.append("|8");
	if ((MainActivity.aliveFlags & 2) == 0)
	    builder.append("|16");

	// Every code carries a leading "|", so the first one is dropped; is24Hour true with aliveFlags
	// 0 and opacity 0x10000 gives "|1|16", which becomes "1|16".
	return builder.length() > 0 ? builder.substring(1) : "";
    }

    private void setMiniSize(int i) {
	// At most one of the bits 0x4, 0x8 and 0x10 remains set; 2 sets 0x8, and 0 or any other value
	// leaves none set.
	MainActivity.aliveFlags &= 0xFFFFFFE3; // clear 0x1c
	if (i == 1)
	    MainActivity.aliveFlags |= 4;
	else if (i == 2)
	    MainActivity.aliveFlags |= 8;
	else if (i == 3)
	    MainActivity.aliveFlags |= 0x10;
    }

    private void decodeEtcFlags(String flagstr) {
	// Starts from the state that encodes to no selected codes, so any option missing from flagstr
	// ends up off.
	MainActivity.is24Hour = false;
	MainActivity.aliveFlags &= 0xFFFFFFFE; // clear 0x01
	MainActivity.aliveFlags |= 2;
	MainActivity.opacity &= 0xFFFF00FF; // clear 0xff00
	MainActivity.opacity |= 0x00010000; // set 0x10000

	// Unknown tokens are ignored; an empty flagstr splits into one empty token that matches
	// nothing.
	for (String f : flagstr.split("\\|")) {
	    if ("1".equals(f)) {
		MainActivity.is24Hour = true;
	    }
	    else if ("2".equals(f)) {
		MainActivity.aliveFlags |= 1;
	    }
	    else if ("4".equals(f)) {
		// Only 0x0100 is set, although encodeEtcFlags treats any bit of the 0xff00 byte as code 4.
		MainActivity.opacity |= 0x0100;
	    }
	    else if ("8".equals(f)) {
		// Clears the whole 0xff0000 byte, including the 0x10000 set above; "8" alone leaves
		// opacity's upper bytes at zero.
		MainActivity.opacity &= 0xFF00FFFF;
	    }
	    else if ("16".equals(f)) {
		MainActivity.aliveFlags &= 0xFFFFFFFD; // clear 0x02
	    }
	}
    }

    private String getMiniSizeValue() {
	// The inverse of setMiniSize; if several bits are set, the highest one wins, so 0x18 gives
	// "3".
	return (MainActivity.aliveFlags & 0x10) != 0 ? "3" : (MainActivity.aliveFlags & 8) != 0 ? "2" : (MainActivity.aliveFlags & 4) != 0 ? "1" : "0";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	addPreferencesFromResource(R.xml.pref);

	ListPreference themePref = (ListPreference)findPreference("valvoto_theme");
	themePref.setValue(String.valueOf(MainActivity.theme));
	themePref.setOnPreferenceChangeListener(this);

	ListPreference opacityPref = (ListPreference)findPreference("valvoto_opacity");
	// Only the low byte is shown, so opacity 0x0101A0 displays as "160".
	opacityPref.setValue(String.valueOf(MainActivity.opacity & 0xff));
	opacityPref.setOnPreferenceChangeListener(this);

	ListPreference minisizePref = (ListPreference)findPreference("valvoto_minisize");
	minisizePref.setValue(getMiniSizeValue());
	minisizePref.setOnPreferenceChangeListener(this);

	MultiSelectListPreference etcPref = (MultiSelectListPreference)findPreference("valvoto_etc");
	// These codes match encodeEtcFlags and decodeEtcFlags, and they must be set before setEntries,
	// which resyncs from them.
	etcPref.setEntryValues(new CharSequence[] { "1", "2", "4", "8", "16" });
	etcPref.setEntries(new CharSequence[] { 
	    buildTitledSummary(getString(R.string.h24), getString(R.string.h24_desc)), 
	    buildTitledSummary(getString(R.string.alive), getString(R.string.alive_desc)), 
	    buildTitledSummary(getString(R.string.startmini), getString(R.string.startmini_desc)), 
	    buildTitledSummary(getString(R.string.nored), getString(R.string.nored_desc)), 
	    buildTitledSummary(getString(R.string.nosync), getString(R.string.nosync_desc))
	});
	// Set after the entries, so the checkboxes reflect the current bits.
	etcPref.setValue(encodeEtcFlags());
	etcPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	AdPreference adpref = (AdPreference)findPreference("valvoto_adbox");
	adpref.destroyAd();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
	if ("valvoto_theme".equals(preference.getKey())) {
	    final int newTheme = Integer.parseInt(String.valueOf(newValue));

	    if (MainActivity.theme != newTheme) {
		// These changes skip the restart. With computeDayTheme() returning 1, the change from 1 to
		// -1 and the change from -1 to 1 apply at once, while the change from -1 to 0 or from 0 to
		// 1 asks first.
		if (newTheme < 0 && MainActivity.theme == MainActivity.computeDayTheme() || MainActivity.theme < 0 && newTheme >= 0 && newTheme == MainActivity.computeDayTheme()) {
		    MainActivity.theme = newTheme;
		}
		else {
		    // Until the restart is confirmed, MainActivity.theme keeps its old value, yet this
		    // method still returns true below, so the list shows the new choice.
		    new AlertDialog.Builder(this).setTitle(R.string.theme).setMessage(R.string.restart_desc).setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    MainActivity.theme = newTheme;
			    MainActivity.savePrefs(PrefActivity.this);
			    finish();
			    if (MainActivity.instance != null)
				MainActivity.instance.restartApp();
			}
		    }).show();
		}
	    }
	}
	else if ("valvoto_opacity".equals(preference.getKey())) {
	    // Replaces only the low byte; opacity 0x0101FF with a new value of "128" becomes 0x010180.
	    MainActivity.opacity = MainActivity.opacity & 0xFFFFFF00 | Integer.parseInt(String.valueOf(newValue));
	}
	else if ("valvoto_etc".equals(preference.getKey())) {
	    decodeEtcFlags(String.valueOf(newValue));
	}
	else if ("valvoto_minisize".equals(preference.getKey())) {
	    setMiniSize(Integer.parseInt(String.valueOf(newValue)));
	}
	else {
	    // Unrecognized keys are rejected and nothing is saved.
	    return false;
	}

	// Every recognized change is saved at once, even a theme change still waiting on the restart
	// dialog.
	MainActivity.savePrefs(this);
	return true;
    }

    @Override
    public void onResume() {
	super.onResume();
	// Reapplied on every resume, so a changed MainActivity.orientation takes effect here too.
	setRequestedOrientation(MainActivity.orientation);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
