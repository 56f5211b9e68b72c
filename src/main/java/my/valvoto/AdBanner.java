/*
 * Manages one process-wide banner ad placed inside a ViewGroup supplied by the caller. getInstance
 * keeps or replaces the static instance depending on the Activity, and attach then sizes the
 * container and paints its background by theme. showAd sets a placeholder background behind the
 * ad, drawn into a cached bitmap. It then creates the AdView on first use and puts it into the
 * container. releaseInstance destroys the AdView and clears the singleton, so the next getInstance
 * builds a fresh one.
 */
package my.valvoto;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import my.secwatchglobal.R;

public class AdBanner {

    /**
     * The single shared instance, replaced whenever getInstance receives a different Activity.
     */
    private static AdBanner instance;
    /**
     * Banner width in pixels, written by updateSize and read for the ad view's layout params and
     * the placeholder bitmap size.
     */
    private int adWidth;

    /**
     * Parallel arrays indexed by retryIndex; getInstance restores both fields to these defaults on
     * every call.
     */
    static final int[] defaultRetryCounts = { 2, 10, 2, 10 };
    static final int[] defaultRetryIntervals = { 30000, 2000, 30000, 2000 };
    private int[] retryCounts = defaultRetryCounts;
    private int[] retryIntervals = defaultRetryIntervals;

    Activity activity;
    ViewGroup container;
    AdView adView;
    int adHeight;
    int gapY;

    /**
     * refreshAd resets this to 0 whenever it falls outside the bounds of retryCounts.
     */
    int retryIndex;

    Handler handler = new Handler();
    /**
     * Placeholder bitmaps keyed by "WIDTHxHEIGHT" and held weakly, so the garbage collector may
     * reclaim them; a cleared reference is simply redrawn on the next request. The map is static
     * and shared by all instances.
     */
    static HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<String, WeakReference<Bitmap>>();

    boolean closeExits;
    boolean narrowScreen;

    private AdBanner(Activity activity) {
    }

    /**
     * Returns null on API level 21 and on any exception, and callers then fall back to a plain
     * colour. A zero height or width is replaced by the adbox dimension or the display width
     * before the cache key is built: width 0 on a 1080-pixel display with height 150 gives the key
     * "1080x150".
     */
    static Bitmap createPlaceholderBitmap(Activity context, int width, int height) {
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
            return null;
        try {
            if (height == 0)
                height = (int) context.getResources().getDimension(R.dimen.maru_adbox_height);
            if (width == 0)
                width = context.getWindowManager().getDefaultDisplay().getWidth();
            WeakReference<Bitmap> ref = bitmapCache.get(width + "x" + height);
            if (ref != null) {
                bitmap = ref.get();
                if (bitmap != null)
                    return bitmap;
            }
            // RGB_565 has no alpha channel, which is enough here because drawColor fills the whole
            // canvas.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            Paint textPaint = new Paint();
            // Theme 0 gets a light grey fill with dark text, and any other theme gets black with
            // light grey text, matching the container colours chosen in attach.
            if (MainActivity.getEffectiveTheme() == 0) {
                canvas.drawColor(0xffcfcfcf);
                textPaint.setColor(0xff3f3f3f);
            } else {
                canvas.drawColor(0xff000000);
                textPaint.setColor(0xffc0c0c0);
            }
            final float textSize = context.getResources().getDimension(R.dimen.maru_small_text);
            textPaint.setTextSize(textSize);
            String str = "\u2663    \u2663    \u2663    \u2663";
            float len = textPaint.measureText(str);
            // The y argument is the text baseline, so (height + textSize) / 2 puts the row near
            // the vertical middle: height 150 and textSize 30 give a baseline of 90.
            canvas.drawText(str, (width - len) / 2, (height + textSize) / 2, textPaint);
            bitmapCache.put(width + "x" + height, new WeakReference<Bitmap>(bitmap));
        } catch (Exception ex) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * A repeat call with the same Activity keeps the existing AdView. A different Activity
     * destroys it and builds a new instance. In both cases the retry arrays are reset and the
     * container is attached again.
     */
    public static final AdBanner getInstance(Activity context, ViewGroup container, boolean closeExits) {
        if (instance == null) {
            instance = new AdBanner(context);
            instance.resetRetryIndex();
        } else if (instance.activity != context) {
            instance.destroyAdView();
            instance = new AdBanner(context);
            instance.resetRetryIndex();
        }
        instance.retryCounts = defaultRetryCounts;
        instance.retryIntervals = defaultRetryIntervals;
        instance.attach(context, container, closeExits);
        return instance;
    }

    private void removeFromParent(View view) {
        // detach the view from any previous parent before it is added again
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null)
            parent.removeView(view);
    }

    /**
     * After this, the next getInstance call creates a new instance and a new AdView.
     */
    public static final void releaseInstance() {
        if (instance != null) {
            instance.destroyAdView();
            instance = null;
        }
    }

    /**
     * The previous container is emptied before switching, so the ad view is not left in the old
     * layout. updateSize must run after the new container is stored, because it reads and writes
     * that container's layout params.
     */
    private void attach(Activity context, ViewGroup container, boolean closeExits) {
        this.activity = context;
        if (this.container != null)
            this.container.removeAllViews();
        this.container = container;
        this.closeExits = closeExits;
        updateSize();
        if (MainActivity.getEffectiveTheme() == 0) {
            this.container.setBackgroundColor(0xffcfcfcf);
        } else {
            this.container.setBackgroundColor(0xff000000);
        }
    }

    /**
     * Existing params are resized in place; otherwise params matching the container type are built
     * and centred. The height always comes from the adbox dimension, not from adHeight.
     */
    private void applyLayoutParams(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        Resources res = activity.getResources();
        if (lp != null) {
            lp.width = adWidth;
            lp.height = res.getDimensionPixelSize(R.dimen.maru_adbox_height);
            view.setLayoutParams(lp);
        } else if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams screenParams = new RelativeLayout.LayoutParams(adWidth, res.getDimensionPixelSize(R.dimen.maru_adbox_height));
            screenParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            view.setLayoutParams(screenParams);
        } else {
            LinearLayout.LayoutParams screenParams = new LinearLayout.LayoutParams(adWidth, res.getDimensionPixelSize(R.dimen.maru_adbox_height));
            screenParams.gravity = Gravity.CENTER;
            view.setLayoutParams(screenParams);
        }
    }

    /**
     * Also records narrowScreen, which is true when the display is under 720 pixels wide. A null
     * bitmap or any thrown error yields a solid black drawable.
     */
    private Drawable createBackground() {
        try {
            narrowScreen = activity.getWindowManager().getDefaultDisplay().getWidth() < 720;
            Bitmap bitmap = createPlaceholderBitmap(activity, adWidth, adHeight);
            if (bitmap != null)
                return new BitmapDrawable(bitmap);
        } catch (Throwable ex) {
        }
        return new ColorDrawable(0xff000000);
    }

    private void updateSize() {
        final int sSize = activity.getResources().getInteger(R.integer.sSize);
        // Landscape with sSize at most 0 spans full width at the fixed banner height.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sSize <= 0) {
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            adWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

            gapY = 0;
            adHeight = lp.height = activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height);
            container.setLayoutParams(lp);
        } else {
            // the height keeps the 320x50 banner ratio
            int width = container.getWidth();
            // getWidth is 0 before the first layout pass, so the display width is used instead.
            if (width == 0)
                width = activity.getWindowManager().getDefaultDisplay().getWidth();
            // Example: a width of 1080 gives 1080 * 50 / 320 = 168 pixels of height.
            final int h = width * 50 / 320;
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            lp.width = width;

            adWidth = width;
            gapY = 0;
            adHeight = lp.height = h;
            container.setLayoutParams(lp);
        }
    }

    /**
     * Any error while creating or attaching the ad view is swallowed, so showAd never throws from
     * here.
     */
    private void refreshAd() {
        if (retryIndex < 0 || retryIndex >= retryCounts.length)
            retryIndex = 0;
        try {
            if (adView == null)
                createAdView();
            attachAdView();
        } catch (Throwable ignore) {
        }
    }

    /**
     * The view is removed from its current parent first, because addView rejects a child that
     * already has a parent. resume runs only after the view is in the container.
     */
    private void attachAdView() {
        removeFromParent(adView);
        applyLayoutParams(adView);
        if (container.getChildCount() == 0)
            container.addView(adView);
        else if (container.getChildAt(0) != adView) {
            container.removeAllViews();
            container.addView(adView);
        }
        container.requestLayout();
        adView.resume();
    }

    /**
     * Uses the standard banner size and issues the load request immediately after the listener is
     * set.
     */
    private void createAdView() {
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdListener listener = new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLoaded() {
            }

            // When closeExits is set and the host is MainActivity, the activity finishes as the
            // user leaves through the ad.
            @Override
            public void onAdLeftApplication() {
                if (closeExits && activity instanceof MainActivity) {
                    activity.finish();
                }
            }
        };
        adView.setAdListener(listener);

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        adView.loadAd(adBuilder.build());
    }

    void resetRetryIndex() {
        this.retryIndex = 0;
    }

    public void showAd() {
        container.setBackgroundDrawable(createBackground());
        refreshAd();
    }

    public void onPause() {
    }

    /**
     * Clearing the field makes refreshAd create a new AdView the next time it runs.
     */
    void destroyAdView() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

}
