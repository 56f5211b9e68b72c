/*
 * Shows the entries of a string-array resource as swipeable pages and opens at the index given by
 * the launching intent's "fontidx" extra, or 0 when it is absent. The pager's adapter builds one
 * FontPageFragment per position and tells it its index and the total count. The ad area is made
 * visible in onCreate, filled when the window gains focus, and its banner is released on pause. On
 * resume, MainActivity's live instance, if there is one, is flagged as resumed.
 */
package my.valvoto;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import my.secwatchglobal.R;

public class FontActivity extends FragmentActivity {
    /**
     * getCount reads fontNames on every call, so the array must be loaded before this adapter is
     * attached to the pager.
     */
    private class FontPagerAdapter extends FragmentPagerAdapter {
	public FontPagerAdapter(FragmentManager fragmentManager) {
	    super(fragmentManager);
	}

        @Override
	public Fragment getItem(int position) {
	    // FragmentPagerAdapter keeps the fragments it has already created, so this may run only
	    // once per position.
	    FontPageFragment f = new FontPageFragment();
	    f.setPageInfo(position, fontNames.length);
	    return f;
	}

        @Override
	public int getCount() {
	    return fontNames.length;
        }
    }

    String[] fontNames;

    FontPagerAdapter pagerAdapter;

    ViewPager pager;

    ViewGroup adLayout;

    /**
     * Takes a View so it can serve as a click handler; it closes the screen without any other
     * effect.
     */
    public void cls(View v) {
	finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.fontscheme);

	// Must run before setAdapter, because the adapter's count comes from this array.
	fontNames = getResources().getStringArray(R.array.font);

	pager = (ViewPager) findViewById(R.id.pager);
	pagerAdapter = new FontPagerAdapter(getSupportFragmentManager());
	pager.setAdapter(pagerAdapter);
	// For example, "fontidx" 3 opens on the fourth page.
	pager.setCurrentItem(getIntent().getIntExtra("fontidx", 0));

	adLayout = (ViewGroup) findViewById(R.id.adlayout);
	adLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
	super.onPause();
	// Pairs with AdBanner.getInstance in onWindowFocusChanged, so the banner is requested again
	// when focus returns.
	AdBanner.releaseInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
	case 1:
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		// Do nothing
	    }
	    break;
	}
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
	    // Runs only after onCreate, so adLayout is already set when it is passed here.
	    AdBanner adbanner = AdBanner.getInstance(this, adLayout, false);
	    adbanner.showAd();
	}
    }
}
