/*
 * Runs as a foreground service that puts a small always-on-top clock window over other apps. The
 * window shows the app name, the date, a text line and a TimeView. onCreate builds the window: it
 * loads preferences and derives a scale from a resource integer and bits of
 * MainActivity.aliveFlags. It then adds the view at the saved position and installs a touch
 * listener that drags the window or opens the app on a double tap. Next it registers for screen on
 * and off, shows a hint or starts a ClockTicker, and posts a notification. Screen off stops the
 * ticker, or closes the window unless aliveFlags bit 1 is set. stopFloating is the single shutdown
 * path for the window.
 */
package my.valvoto;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import my.secwatchglobal.R;

public class FloatingWindow extends Service implements ActivityHost {
    private LinearLayout container;
    TextView titleView, dateView;
    TimeView timeView;
    /**
     * Rebuilt on every buildWindow. The touch listener keeps a reference to this object and moves
     * the window by changing its x and y.
     */
    static WindowManager.LayoutParams params;
    private WindowManager windowManager;

    static FloatingWindow instance;

    static int posX, posY;
    /**
     * Rounds to the nearest pixel. For example, at density 1.5, dp(5) is (int)(7.5 + 0.5) = 8.
     */
    static int dp(float f) {
        return (int)(MainActivity.density * f + 0.5f);
    }
    /**
     * Bit value 1 of MainActivity.aliveFlags decides what screen off does. When set, the ticker
     * stops but the window stays, and screen on restarts the ticker. When clear, screen off closes
     * the window.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                // MainActivity.lastSyncTime is reset to 0 before a new ticker is started.
                if ((MainActivity.aliveFlags & 1) > 0) {
                    MainActivity.lastSyncTime = 0;
                    startClock();
                }
            } else if ( intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                if ((MainActivity.aliveFlags & 1) > 0) {
                    // Preferences are saved before the ticker stops, so screen off persists the
                    // current state even though the window stays up.
                    MainActivity.savePrefs(FloatingWindow.this);
                    if (clockUpdater != null) {
                        clockUpdater.stop();
                        clockUpdater = null;
                    }
                } else {
                    stopFloating();
                }
            }
        }
    };
    /**
     * started becomes true only at the end of buildWindow; it guards stopFloating and the delayed
     * clock start in showHint. screenOn is what isActive reports.
     */
    boolean started, screenOn;
    /**
     * Null whenever no clock is running; each stop path clears it after stop().
     */
    MainActivity.ClockTicker clockUpdater;
    float scale = 1;


    /**
     * Must run before anything else uses the views, since it creates all of them. Preferences are
     * loaded first because the scale, theme, opacity and position all come from MainActivity
     * fields.
     */
    private void buildWindow() {
        screenOn = true;
        instance = this;
        MainActivity.loadPrefs(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        int sSize = getResources().getInteger(R.integer.sSize);

        // size
        scale = 1f;
        // The base scale comes from the sSize resource: 10 or more gives 1.5, 1 to 9 gives 1.2,
        // and 0 or less gives 1.
        if (sSize >= 10) {
            scale = 1.5f;
        } else if (sSize > 0) {
            scale = 1.2f;
        }
        // Only the highest of the aliveFlags bits 0x10, 8 and 4 applies, multiplying by 2, 1.5 or
        // 1.2. For example, sSize 10 with bit 0x10 gives 3.0, and sSize 5 with bit 8 gives 1.8.
        if ((MainActivity.aliveFlags & 0x10) != 0) {
            scale = 2*scale;
        } else if ((MainActivity.aliveFlags & 8) != 0) {
            scale = 1.5f*scale;
        } else if ((MainActivity.aliveFlags & 4) != 0) {
            scale = 1.2f*scale;
        }

        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // The background is chosen by scale band, with theme 1 selecting the round_corner2
        // variants. For example, 2.4 and 2.25 land in the band above 2.2, 1.8 uses the 15t
        // drawable, and 1.44 uses the 12t drawable.
        if (scale >= 3) {
            if (MainActivity.getEffectiveTheme() == 1)
                container.setBackgroundResource(R.drawable.round_corner2_3t);
            else
                container.setBackgroundResource(R.drawable.round_corner_3t);
        } else if (scale > 2.2f) {
            if (MainActivity.getEffectiveTheme() == 1)
                container.setBackgroundResource(R.drawable.round_corner2_225t);
            else
                container.setBackgroundResource(R.drawable.round_corner_225t);
        } else if (scale >= 2) {
            if (MainActivity.getEffectiveTheme() == 1)
                container.setBackgroundResource(R.drawable.round_corner2_2t);
            else
                container.setBackgroundResource(R.drawable.round_corner_2t);
        } else if (scale >= 1.5f) {
            if (MainActivity.getEffectiveTheme() == 1)
                container.setBackgroundResource(R.drawable.round_corner2_15t);
            else
                container.setBackgroundResource(R.drawable.round_corner_15t);
        } else if (scale >= 1.2f) {
            if (MainActivity.getEffectiveTheme() == 1)
                container.setBackgroundResource(R.drawable.round_corner2_12t);
            else
                container.setBackgroundResource(R.drawable.round_corner_12t);
        } else {
            if (MainActivity.getEffectiveTheme() == 1)
                container.setBackgroundResource(R.drawable.round_corner2);
            else
                container.setBackgroundResource(R.drawable.round_corner);
        }
        // The container is horizontal: the title and date column on the left, then titleView and
        // timeView, each with weight 1, sharing the remaining width.
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout dateLayout = new LinearLayout(this);
        dateLayout.setOrientation(LinearLayout.VERTICAL);
        dateLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(dateLayout);

        TextView titleTop = new TextView(this);
        LinearLayout.LayoutParams lParamTop;
        String str = getString(R.string.app_name);
        // Only when the app name equals that literal is the title text squeezed to 0.7 of its
        // width; both branches build the same layout params.
        if ("MaruWatch".equals(str)) {
            titleTop.setTextScaleX(0.7f);
            lParamTop = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            lParamTop = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        lParamTop.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        // Only the top margin grows with scale; the side margins stay at fixed dp values.
        lParamTop.setMargins(dp(7), (int)(dp(5)*scale), dp(5), 0);
        titleTop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11*scale);
        titleTop.setLayoutParams(lParamTop);
        titleTop.setText(str);
        if (MainActivity.getEffectiveTheme() == 1)
            titleTop.setTextColor(0xffa0a0a0);
        else
            titleTop.setTextColor(0xff606060);
        dateLayout.addView(titleTop);

        dateView = new TextView(this);
        LinearLayout.LayoutParams lParamDate = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lParamDate.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        lParamDate.setMargins(dp(7), 0, dp(5), dp(5));
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*scale);
        dateView.setLayoutParams(lParamDate);
        if (MainActivity.getEffectiveTheme() == 1)
            dateView.setTextColor(0xffa0a0a0);
        else
            dateView.setTextColor(0xff606060);
        dateView.setTextScaleX(0.9f);
        // The date stays as this placeholder until the ClockTicker writes a date into it.
        dateView.setText("-/-/-");
        dateLayout.addView(dateView);

        // titleView is passed to the ClockTicker, and showHint also uses it for the double-tap
        // hint.
        titleView = new TextView(this);
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lParam.weight = 1;
        lParam.gravity = Gravity.CENTER;
        lParam.setMargins(dp(5), 0, dp(5), 0);
        titleView.setLayoutParams(lParam);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*scale);
        titleView.setTextColor(0xff000000);
        titleView.setGravity(Gravity.CENTER);
        container.addView(titleView);

        timeView = new TimeView(this);
        LinearLayout.LayoutParams lParamTime = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lParamTime.weight = 1;
        lParamTime.gravity = Gravity.CENTER;
        lParamTime.setMargins(0, 0, dp(6), 0);
        timeView.setLayoutParams(lParamTime);
        timeView.setDisplayOptions(MainActivity.clockTypeface, MainActivity.alignRight,
                MainActivity.fontSize, 5, MainActivity.bold,
                0, MainActivity.is24Hour,
                new ColorDrawable(0xFFFFFFFF));
        // The red second display is enabled exactly when bits 16 to 23 of MainActivity.opacity are
        // all zero.
        timeView.setRedColor((MainActivity.opacity&0xff0000)==0);
        container.addView(timeView);

        int layoutFlag;
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlay windows, while older
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // The window is 170 by 40 dp times scale. For example, at density 2 and scale 1.5 it is
        // 510 by 120 pixels. FLAG_NOT_FOCUSABLE leaves key input with whatever is behind it.
        params = new WindowManager.LayoutParams(
                (int)(dp(170) * scale),
                (int)(dp(40) * scale),
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.x = posX; params.y = posY;
        // A saved position of 0,0 means the window has no position yet, so it is centred.
        if (posX == 0 && posY == 0)
            params.gravity = Gravity.CENTER;
        // The low 8 bits of opacity are a percentage; for example, 80 gives an alpha of 0.8.
        params.alpha = (MainActivity.opacity&0xff)/100.0f;
        // This call can throw BadTokenException, which onCreate catches to stop the service before
        // started is set.
        windowManager.addView(container, params);

        // The movement threshold is 3 dp in pixels, shared by the drag and tap tests below.
        final int touchSlop = (int) (3 * getResources().getDisplayMetrics().density);
        container.setOnTouchListener(new View.OnTouchListener() {
            // The listener holds the params object created just above, so later buildWindow calls
            // do not affect it.
            WindowManager.LayoutParams params = FloatingWindow.params;
            double startX;
            double startY;
            double downRawX;
            double downRawY;
            long lastTapTime;
            final int none = 0, drag = 1;
            int state = none;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each gesture records where the window and the pointer started, so moves
                        // are applied from these start points rather than added up step by step.
                        startX = params.x;
                        startY = params.y;
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        state = none;
                        break;
                    case MotionEvent.ACTION_UP:
                        // An up that ends a drag never counts as a tap.
                        if (state == drag) {
                            state = none;
                        } else {
                            state = none;
                            long now = SystemClock.uptimeMillis();
                            // A tap is an up event within touchSlop of the down point. Two taps
                            // less than 600 ms apart open the app, and any larger move clears the
                            // pending tap.
                            if (Math.abs(downRawX - event.getRawX()) < touchSlop && Math.abs(downRawY - event.getRawY()) < touchSlop) {
                                if (lastTapTime > 0 && now - lastTapTime < 600) {
                                    lastTapTime = 0;
                                    result = true;
                                    openApp();
                                } else
                                    lastTapTime = now;
                            } else {
                                lastTapTime = 0;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Dragging starts once either axis moves past touchSlop, and then
                        // continues for the rest of the gesture. The new position is the start
                        // position plus the raw pointer delta.
                        if (!(state == drag || Math.abs(downRawX - event.getRawX()) > touchSlop || Math.abs(downRawY - event.getRawY()) > touchSlop)) {
                            break;
                        }
                        state = drag;
                        // For example, with startX 100 and a pointer that went down at raw x 500
                        // and is now at 540, the window moves to x 140.
                        params.x = (int) (startX + (event.getRawX() - downRawX));
                        params.y = (int) (startY + (event.getRawY() - downRawY));
                        windowManager.updateViewLayout(container, params);
                        break;
                    // Other actions, such as cancel, end any drag but keep a pending first tap.
                    default:
                        state = none;
                        break;
                }
                // The event is consumed only on the up that opens the app.
                return result;
            }
        });
        // One receiver object gets both actions; onDestroy removes it with a single unregister
        // call.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // started is set last, so a failure earlier in buildWindow leaves stopFloating with
        // nothing to do.
        showHint();
        showNotification();
        started = true;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. The
     * "from-service" extra tells MainActivity where the launch came from. The overlay is then
     * closed.
     */
    private void openApp() {
        final Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("from-service", true);
        startActivity(i);
        stopFloating();
    }

    /**
     * startForeground shows notification 1003 and keeps the service in the foreground. Tapping the
     * notification opens MainActivity, and FLAG_UPDATE_CURRENT reuses the same PendingIntent.
     */
    private void showNotification() {
        String name = getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.noti).setContentTitle(name);
        Intent mainActivity = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        startForeground(1003, builder.getNotification());
    }

    /**
     * The date uses "MM/dd/E". The time uses "HH:mm:ss", such as 14:05:09, or "h:mm:ss a" in
     * English, such as 2:05:09 PM, depending on is24Hour. Each call creates a new ticker and hands
     * it to MainActivity.execute.
     */
    private void startClock() {
        clockUpdater = new MainActivity.ClockTicker(this, dateView, timeView, titleView,
                new SimpleDateFormat("MM/dd/E"),
                MainActivity.is24Hour?new SimpleDateFormat("HH:mm:ss"):
                        new SimpleDateFormat("h:mm:ss a", Locale.ENGLISH));
        MainActivity.execute(clockUpdater);
    }

    /**
     * Returning null allows only starting the service, never binding to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public Context getContext() {
        return this;
    }
    /**
     * Reports false between a screen-off broadcast and the next screen-on, and true otherwise.
     */
    @Override
    public boolean isActive() {
        return screenOn;
    }

    /**
     * If the overlay cannot be added, the service stops itself, clears MainActivity.skewMillis and
     * leaves started false.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            buildWindow();
        } catch (WindowManager.BadTokenException e) {
            stopSelf();
            started = false;
            MainActivity.skewMillis = null;
            return;
        }
    }

    /**
     * lastSyncTime is reset on every destroy. The unregister failure is ignored because
     * buildWindow may have failed before the receiver was registered.
     */
    @Override
    public void onDestroy() {
        MainActivity.lastSyncTime = 0;
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * started makes repeated calls harmless: only the first saves preferences, stops the ticker,
     * removes the window and stops the service.
     */
    void stopFloating() {
        if (started) {
            MainActivity.savePrefs(this);
            if (clockUpdater != null) {
                clockUpdater.stop();
                clockUpdater = null;
            }
            windowManager.removeView(container);
            stopSelf();
            started = false;
            MainActivity.skewMillis = null;
        }
    }
    /**
     * On the first two calls, counted by MainActivity.guides (0 or 1), the double-tap hint
     * replaces the time for 3 seconds before the clock starts. Later calls start the clock at
     * once.
     */
    void showHint() {
        if (dateView != null && titleView != null) {
            if (MainActivity.guides < 2) {
                MainActivity.guides++;
                timeView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*scale);
                if (MainActivity.getEffectiveTheme() == 1)
                    titleView.setTextColor(0xffbababa);
                else
                    titleView.setTextColor(0xffa0a0a0);
                titleView.setText(R.string.doubletap);
                // After 3 seconds the title size returns to 14 × scale, and the clock starts only
                // if the window is still open.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*scale);
                        // A window closed during the hint starts no clock.
                        if (started)
                            startClock();
                    }
                }, 3000);
            } else {
                startClock();
            }
        }
    }
}
