/*
 * Draws an analog clock whose time is the device clock shifted by MainActivity.mySkew and, when
 * set, MainActivity.skewMillis. The dial and hand drawables come from static fields in
 * MainActivity. A main-thread receiver for time tick, time change and time zone broadcasts
 * recomputes the hour and minute positions. A CountDownTimer ticking every 10 ms recomputes the
 * second angle and redraws only when the whole second changes. Both start in onAttachedToWindow
 * and stop in onDetachedFromWindow. onDraw moves drawable bounds only for parts whose change flag
 * is set.
 */
package my.valvoto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import java.util.TimeZone;

@RemoteViews.RemoteView
public class AnalogClock extends View {

    /**
     * Set by onSizeChanged. onDraw centres the dial on half of each value and scales it down if
     * the view is smaller than the dial.
     */
    int width, height;

    boolean redColor = false;

    /**
     * Set by updateTime and onSizeChanged and cleared by onDraw. While set, the dial, hour hand
     * and minute hand get new bounds.
     */
    boolean timeChanged;
    boolean secondChanged = false;
    /**
     * In degrees, second times 6, so 0 to 354. The initial -1 makes onDraw draw nothing until the
     * first tick.
     */
    int secondAngle = -1;

    /**
     * Both are kept in clock units rather than degrees: minuteAngle in minutes and hourAngle in
     * hours from 0 to under 24. onDraw converts them to degrees.
     */
    private float hourAngle;
    private float minuteAngle;
    private Time time;
    /**
     * Passed to registerReceiver so onReceive runs on the main looper, the same thread as drawing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean receiverRegistered;

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // On a zone change, the Time is rebuilt in the zone named by the broadcast's
            // "time-zone" extra; every broadcast then recomputes the hands and requests a redraw.
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                String tz = intent.getStringExtra("time-zone");
                time = new Time(TimeZone.getTimeZone(tz).getID());
            }
            updateTime();
            invalidate();
        }
    };

    /**
     * Runs for Long.MAX_VALUE ms with 10 ms ticks, and onFinish restarts it, so it keeps ticking
     * until cancel.
     */
    public class TickTimer extends CountDownTimer {
        public TickTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            if (MainActivity.skewMillis != null) {
                time.set(MainActivity.skewMillis + MainActivity.mySkew + System.currentTimeMillis() + 10);
            } else {
                time.set(MainActivity.mySkew + System.currentTimeMillis() + 10);
            }

            // For example, second 45 gives 270 degrees. Because the angle changes only once per
            // second, at most one redraw per second comes from this path.
            int newSecondAngle = time.second * 6; // 360/60
            if (newSecondAngle != secondAngle) {
                secondAngle = newSecondAngle;
                secondChanged = true;
                invalidate();
            }
        }
        @Override
        public void onFinish() {
            tickTimer.start();
        }
    }
    /**
     * Created with the view and started on every window attach that passes the multi-window check.
     */
    TickTimer tickTimer = new TickTimer(Long.MAX_VALUE, 10);
    Activity activity;

    public AnalogClock(Context context) {
        this(context, null);
    }

    public AnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be an Activity; a ClassCastException is thrown otherwise. The Activity
        // is needed for the multi-window check.
        activity = (Activity) context;
        time = new Time();
    }

    /**
     * For example, 3:30:30 gives a minuteAngle of 30 + 30/60 = 30.5 and an hourAngle of 3 +
     * 30.5/60 ≈ 3.508. It uses a 50 ms offset, while the tick uses 10 ms.
     */
    private void updateTime() {
        if (MainActivity.skewMillis != null) {
            time.set(MainActivity.skewMillis + MainActivity.mySkew + System.currentTimeMillis() + 50);
        } else {
            time.set(MainActivity.mySkew + System.currentTimeMillis() + 50);
        }

        minuteAngle = time.minute + time.second / 60.0f;
        hourAngle = time.hour + minuteAngle / 60.0f;

        timeChanged = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isInMultiWindowMode exists only from API 24 onward, which is what "greater than M"
        // selects. In multi-window mode, neither the receiver nor the timer is started.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (activity.isInMultiWindowMode()) return;
        }

        // The flag prevents a second registration if the view is attached again without being
        // detached.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(timeReceiver, filter, null, handler);
        }

        // NOTE: It's safe to do these after registering the receiver since the receiver always runs
        // in the main thread, therefore the receiver can't run before this method returns.

        // The time zone may have changed while the receiver wasn't registered, so update the Time
        time = new Time();

        // Make sure we update to the current time
        updateTime();
        tickTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The timer is cancelled only under the registration flag, so it is stopped exactly when
        // the receiver was set up on attach.
        if (receiverRegistered) {
            tickTimer.cancel();
            getContext().unregisterReceiver(timeReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a tick has produced a second angle.
        if (secondAngle < 0) return;
        boolean handsChanged = timeChanged;
        if (handsChanged) {
            timeChanged = false;
        }
        boolean secondHandChanged = secondChanged;
        if (secondHandChanged) {
            secondChanged = false;
        }

        int availableWidth = width;
        int availableHeight = height;

        int x = availableWidth / 2;
        int y = availableHeight / 2;

        final Drawable dial = MainActivity.dial;
        int w = dial.getIntrinsicWidth();
        int h = dial.getIntrinsicHeight();

        boolean scaled = false;
        // Scaling happens only when the view is smaller than the dial. For example, a 200x300 view
        // with a 400x400 dial gives min(0.5, 0.75) = 0.5, applied around the centre.
        if (availableWidth < w || availableHeight < h) {
            scaled = true;
            float scale = Math.min((float) availableWidth / w, (float) availableHeight / h);
            canvas.save();
            canvas.scale(scale, scale, x, y);
        }

        if (handsChanged) {
            dial.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
        }
        dial.draw(canvas);

        canvas.save();
        // hourAngle is divided by 12, so the hour hand turns twice a day. For example, 3.508 hours
        // gives about 105.25 degrees, and 15.5 hours gives 465 degrees, the same position as 3.5
        // hours.
        canvas.rotate(hourAngle / 12.0f * 360.0f, x, y);
        final Drawable hourHand = MainActivity.hourHand;
        if (handsChanged) {
            w = hourHand.getIntrinsicWidth();
            h = hourHand.getIntrinsicHeight();
            hourHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
        }
        hourHand.draw(canvas);
        canvas.restore();

        canvas.save();
        // For example, 30.5 minutes gives 30.5 / 60 × 360 = 183 degrees.
        canvas.rotate(minuteAngle / 60.0f * 360.0f, x, y);

        final Drawable minuteHand = MainActivity.minuteHand;
        if (handsChanged) {
            w = minuteHand.getIntrinsicWidth();
            h = minuteHand.getIntrinsicHeight();
            minuteHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
        }
        minuteHand.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.rotate(secondAngle, x, y);

        // Both second hand drawables get bounds from the plain hand's intrinsic size, so the red
        // one has the same placement.
        if (secondHandChanged) {
            w = MainActivity.secondHand.getIntrinsicWidth();
            h = MainActivity.secondHand.getIntrinsicHeight();
            MainActivity.secondHandRed.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
            MainActivity.secondHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
        }
        // Angle 0 or 300 and above means second 0 or seconds 50 to 59, so with redColor set, the
        // red hand shows for those eleven seconds of each minute.
        if (redColor && (secondAngle == 0 || secondAngle >= 300)) {
            MainActivity.secondHandRed.draw(canvas);
        } else {
            MainActivity.secondHand.draw(canvas);
        }
        canvas.restore();

        // Undoes the scale save from above, which is made only when the dial had to shrink.
        if (scaled) {
            canvas.restore();
        }
    }

    /**
     * A size change sets timeChanged, so the next draw recentres all bounds on the new middle.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
        timeChanged = true;
    }

    public void setRedColor(boolean red) {
        redColor = red;
    }
}
