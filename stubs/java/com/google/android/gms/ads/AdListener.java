// Stand-in for the Google Mobile Ads listener, with the callbacks that the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad was loaded. */
    public void a() {
    }

    /** The user left the app through the ad. */
    public void d() {
    }
}
