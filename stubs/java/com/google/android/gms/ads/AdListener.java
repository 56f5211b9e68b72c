// Stand-in for the Google Mobile Ads listener, with the callbacks that the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    /** Called when an ad came; the stand-in serves none. */
    public void onAdLoaded() {
    }

    /** Called when a tap on the ad leaves the app; the stand-in shows none. */
    public void onAdLeftApplication() {
    }
}
