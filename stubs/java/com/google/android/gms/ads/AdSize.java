// Stand-in for the Google Mobile Ads banner sizes that the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    /** The 320x50 banner. */
    public static final AdSize BANNER = new AdSize();
    /** The 300x250 rectangle. */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
