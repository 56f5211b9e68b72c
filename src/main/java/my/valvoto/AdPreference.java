/*
 * Turns a preference row into a host for one Google Mobile Ads view. When the row is created,
 * onCreateView takes the superclass layout and asks loadAd for a 250 dp medium rectangle unless
 * the screen is in landscape, where it uses a 50 dp banner. loadAd first releases any earlier
 * AdView through destroyAd. It then replaces the row's children with a new AdView, sizes it
 * through layoutAdView and sends the request. layoutAdView gets the full-width banner size from
 * getAdWidth, which falls back to a dimension resource until the row has been laid out.
 */
package my.valvoto;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import my.secwatchglobal.R;

public class AdPreference extends Preference {
    Activity activity;
    AdView adView;
    LinearLayout layout;

    public AdPreference(Context context) {
        super(context);
    }

    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The cast requires the superclass row view to be a LinearLayout, and the next cast
        // requires the preference's context to be an Activity; otherwise a ClassCastException is
        // thrown.
        layout = (LinearLayout) super.onCreateView(parent);
        activity = (Activity) getContext();

        // Every orientation other than landscape, including an undefined one, gets the taller 250
        // dp ad.
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
            loadAd(250);
        else
            loadAd(50);

        return layout;
    }
    /**
     * Only the value 250 is tested, so any other height gives a BANNER size laid out as 320 by 50
     * dp.
     */
    private void loadAd(int height_dp) {
        // Initiate a generic request to load it with an ad
        AdRequest.Builder builder = new AdRequest.Builder();
        // A rebuilt row releases the banner of the row before it.
        destroyAd();
        adView = new AdView(activity);
        if (height_dp == 250)
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        else
            adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
            @Override
            public void onAdLoaded() {
            }
        });
        // Clearing the row leaves the ad as its only child. Adding the ad before layoutAdView runs
        // lets that method adjust the params the parent assigns instead of building its own.
        layout.removeAllViews();
        layout.addView(adView);

        if (height_dp == 250)
            layoutAdView(adView, 300, 250);
        else
            layoutAdView(adView, 320, 50);

        // The request is sent last, after the size, unit id, listener and layout params are all in
        // place.
        adView.loadAd(builder.build());
    }
    /**
     * widthDp is used only for the 250 case; the banner case takes its width from getAdWidth. Both
     * dimensions are converted to pixels through VersionUtil.dpToPx.
     */
    private void layoutAdView(View view, int widthDp, int heightDp) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        int adHeight = VersionUtil.dpToPx(activity, heightDp);
        int adWidth = VersionUtil.dpToPx(activity, widthDp);

        if (layoutParams != null) {
            if (heightDp == 250)
                layoutParams.width = adWidth;
            else
                layoutParams.width = getAdWidth();
            layoutParams.height = adHeight;
            // Centring depends on the type of the params; params of any other type get only the
            // width and height.
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER_HORIZONTAL;
            } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            view.setLayoutParams(layoutParams);
        } else {
            LinearLayout.LayoutParams params;
            if (heightDp == 250)
                params = new LinearLayout.LayoutParams(adWidth, adHeight);
            else
                params = new LinearLayout.LayoutParams(adWidth, getAdWidth());
            params.gravity = Gravity.CENTER_HORIZONTAL;
            view.setLayoutParams(params);
        }
    }
    /**
     * layout.getWidth() is 0 before the first layout pass, so the first build of the row uses the
     * maru_adbox_minwidth dimension, in pixels, instead.
     */
    private int getAdWidth() {
        int width = layout.getWidth();
        if (width > 0) {
            return width;
        } else {
            Context context = layout.getContext();
            Resources resources = context.getResources();
            return resources.getDimensionPixelSize(R.dimen.maru_adbox_minwidth);
        }
    }

    /**
     * Clearing the field after destroy makes repeated calls do nothing, so loadAd can call this
     * whether or not an ad exists.
     */
    void destroyAd() {
        if (adView!=null) {
            adView.destroy();
            adView = null;
        }
    }
}
