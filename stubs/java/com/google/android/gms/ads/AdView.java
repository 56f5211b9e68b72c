// Stand-in for the Google Mobile Ads banner view, which no registry here serves. It serves no ad:
// loadAd tells the listener that none came, so the caller's placeholder background stays in view.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Always reports no fill; the real view fetches ads.
     */
    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    /** Called each time the banner is placed; the stand-in has nothing to refresh. */
    public void resume() {
    }

    /** Releases the banner: no callback reaches the listener after this. */
    public void destroy() {
        listener = null;
    }
}
