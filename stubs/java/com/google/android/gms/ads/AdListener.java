// Stand-in for the Google Mobile Ads listener, with the callbacks that the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    /** Called when an ad came; the stand-in serves none. */
    public void a() {
    }

    /** Called when the user acts on an ad; the stand-in shows none. */
    public void d() {
    }
}
