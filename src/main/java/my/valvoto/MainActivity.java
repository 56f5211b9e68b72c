/*
 * Runs the main clock screen. Settings are loaded from shared preferences into static fields. The
 * offset between device time and a network time query (NtpClient) is measured, and a ClockTicker
 * shows the device time corrected by that offset. The ticker rechecks once a second and starts a
 * new query when needsSync reports that the last one is over an hour old. Static state such as
 * skewMillis, syncing and lastSyncTime is shared with FloatingWindow, which takes over the display
 * after launchFloating finishes this activity. Network work runs on a bounded thread pool through
 * execute, and view changes are posted back to the main thread.
 */
package my.valvoto;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import my.secwatchglobal.R;

/**
 * Implements ActivityHost so ClockTicker can get this context and ask whether the screen is
 * resumed. Most settings are static, so a new instance, FloatingWindow and the tickers all see the
 * same values.
 */
public class MainActivity extends Activity implements ActivityHost {
	/**
	 * When true, applyFont rebuilds both typefaces even if they already exist; applyFont clears it
	 * when done.
	 */
	static boolean fontDirty = true; 
	static int fontSize;
	static int fontIndex; // 1:serif, 2:sans, 3:font1, 4:font2, ...
	static boolean bold;
	static int opacity;
	static int theme; // 0:day, 1:night
	static int orientation; // portrait, landscape, sensor
	static int screenWidth;
	static int screenHeight;
	/**
	 * While bit 0x02 is set, applyLayout, trySync and onResume skip network queries. When no
	 * preference is stored, loadPrefs supplies 1.
	 */
	static int aliveFlags; // 0x02:nosync
	static final TextPaint paint = new TextPaint();
	static Drawable hourHand;
	static Drawable minuteHand;
	static Drawable secondHand;
	static Drawable secondHandRed;
	static Drawable dial;
	Button helpButton;
	static Typeface typeface;
	static Typeface clockTypeface;
	static String currentVersion;
	static String latestAd;
	static int runCount;
	
	/**
	 * Shared pool for network and ticker work, created by initExecutor and recreated by execute if
	 * it has been shut down.
	 */
	static ThreadPoolExecutor executor;
	static long adShownTime;
	/**
	 * Network time minus device time, in ms. Null means there is no usable measurement: needsSync
	 * then returns true and showFloating refuses to start.
	 */
	static Long skewMillis;
	/**
	 * Set while a time query is in progress. updateTime, syncChecker and showFloating all check it
	 * and back off.
	 */
	static boolean syncing;
	static boolean is24Hour;
	static int guides;
	static MainActivity instance;
	static String pendingFont;
	static float density;
	AnalogClock analogClock;
	ClockTicker clockTicker;
	TextView syncView;
	TextView lastSyncView;
	TimeView timeView;
	TextView dateView;
	static String dateText;
	TextView nameView;
	TextView localeView;
	boolean restoreOnResume;
	boolean showUpdateDialog;
	Runnable syncTask;
	static boolean rateShown;
	/**
	 * User offset in ms, added on top of skewMillis when the time is displayed and shown in the
	 * sync label.
	 */
	static int mySkew;
	static boolean alignRight;
	static String fontValue;

	/**
	 * Copies every stored setting into the static fields and copies the window position into
	 * FloatingWindow.posX/posY. A stored font of 0 becomes 2, and the default orientation follows
	 * the sensor.
	 */
	static void loadPrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE);
				is24Hour = prefs.getBoolean("h24", false);
		theme = prefs.getInt("theme", 0);
		aliveFlags = prefs.getInt("alive", 1);
		fontIndex = prefs.getInt("font", 2);
		if (fontIndex == 0)
			fontIndex = 2;
		opacity = prefs.getInt("opacity", 90);
		FloatingWindow.posX = prefs.getInt("w-x", 0);
		FloatingWindow.posY = prefs.getInt("w-y", 0);
		runCount = prefs.getInt("run", 0);
		// Each load counts as one run, but the count is only persisted by savePrefs. onCreate
		// treats runCount > 1 as not a fresh install.
		runCount++;
		rateShown = prefs.getBoolean("estimated", false);
		orientation = prefs.getInt("orient", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		currentVersion = prefs.getString("currver", null);
		latestAd = prefs.getString("latestad", null);
		guides = prefs.getInt("guides", 0);
		mySkew = prefs.getInt("myskew", 0);
	}

	/**
	 * Recreates the pool if it was shut down. With DiscardPolicy, a task submitted while all 10
	 * threads are busy and the 10-slot queue is full is dropped without any error.
	 */
	public static void execute(Runnable command) {
		if (executor.isShutdown())
			initExecutor();
		executor.execute(command);
	}

	/**
	 * Called from onResume and onConfigurationChanged. Applies orientation, screen size and any
	 * pending font, stops the floating window and the old ticker, builds a fresh ClockTicker, and
	 * then starts either a sync or the ticker.
	 */
	private void applyLayout(boolean changeTheme) {
		setRequestedOrientation(orientation);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		// pendingFont has the form "index:value". It is cleared before parsing so it is applied
		// once. A string without ':' makes indexOf return -1, and substring then throws.
		if (pendingFont != null) {
			String pref = pendingFont;
			pendingFont = null;
			fontDirty = true;
			int pos = pref.indexOf(':');
			fontIndex = Integer.parseInt(pref.substring(0, pos));
			fontValue = pref.substring(pos + 1);
			savePrefs(this);
		}
		// applyFont rebuilds only when fontDirty is set or a typeface is missing; otherwise it
		// keeps the current fonts.
		if (changeTheme) {
			applyFont();
			if	(analogClock != null)
				analogClock.setRedColor((opacity & 0xFF0000) == 0);
			if (timeView != null)
				timeView.setRedColor((opacity & 0xFF0000) == 0);
		}
		// Stops the floating window so only one clock runs.
		if (FloatingWindow.instance != null) {
			FloatingWindow.instance.stopFloating();
		}
		// Stopping the old ticker makes its scheduler shut itself down on its next check, so it
		// stops writing to the views the new ticker takes over.
		if (clockTicker != null) {
			clockTicker.stop();
		}

		// Builds the new ticker with a time format that follows is24Hour; the 12-hour form uses
		// English AM/PM.
		clockTicker = new ClockTicker(this, dateView, timeView, syncView, 
				dateFormat,
    			is24Hour ? new SimpleDateFormat("HH:mm:ss")
    					: new SimpleDateFormat("h:mm:ss a", Locale.ENGLISH));
		// Calls setTimeFormat on the new ticker, which sets formatChanged, so the first display
		// update pushes is24Hour to timeView.
		updateFormat();

    	// Runs on the pool. It resets the sync label and hides the help button on the main thread,
    	// then calls trySync(1), which starts clockTicker itself on success. On failure it shows
    	// the help button; on Wi‑Fi it also shows the syncfail text and the networkblock dialog.
    	syncTask = new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					executor.remove(this);
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (syncView != null) {
							if (getResources().getConfiguration().orientation
									== Configuration.ORIENTATION_PORTRAIT)
								syncView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
							else
								syncView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);
							if (getEffectiveTheme() == 1)
								syncView.setTextColor(0xffbababa);
							else
								syncView.setTextColor(0xffa0a0a0);
							syncView.setTypeface(typeface);
						}
						if (helpButton != null) {
							helpButton.setVisibility(View.GONE);
						}
						if (lastSyncView != null) {
							lastSyncView.setText("");
						}
					}
				});
				try {
					// Stamped before the query. If the query fails, needsSync still returns true,
					// because trySync then clears skewMillis.
					lastSyncTime = System.currentTimeMillis();
					if (!trySync(1)) {
						ConnectivityManager cm = (ConnectivityManager)getSystemService(
								CONNECTIVITY_SERVICE);
						NetworkInfo info = cm.getActiveNetworkInfo();
						// With no active network, or a network other than Wi‑Fi, only the help
						// button appears. A failure on Wi‑Fi also gets the explanatory dialog.
						if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (isFinishing())
										return;
									helpButton.setVisibility(View.VISIBLE);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (isFinishing())
										return;
									syncView.setText(R.string.syncfail);
									helpButton.setVisibility(View.VISIBLE);
			    					new AlertDialog.Builder(MainActivity.this)
			    					.setTitle(R.string.sync)
			    					.setMessage(R.string.networkblock)
			    					.setPositiveButton(android.R.string.ok, null).show();
								}
							});
						}
					}
				} finally {
					executor.remove(this);
				}
					
			}
		};
		// Picks one of three start paths. With sync disabled, the ticker starts with zero skew.
		// With a stale or missing skew, syncTask runs and its success path starts the ticker.
		// Otherwise the label is refreshed and the ticker starts at once.
		if ((aliveFlags & 0x02) != 0) {
			startWithoutSync();
		} else if (needsSync(this)) {
			execute(syncTask);
		} else {
			updateSyncLabel();
			execute(clockTicker); // start now
		}
	}

	/**
	 * Writes every setting and commits synchronously. The window position is written only once
	 * FloatingWindow.params exists, so the saved position is otherwise left as it was.
	 */
	static void savePrefs(Context context) {
		Editor edit = context.getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE).edit();
		edit.putBoolean("h24", is24Hour);
		edit.putInt("theme", theme);
		edit.putInt("alive", aliveFlags);
		edit.putInt("font", fontIndex);
		edit.putInt("opacity", opacity);
		if (FloatingWindow.params != null) {
			edit.putInt("w-x", FloatingWindow.params.x);
			edit.putInt("w-y", FloatingWindow.params.y);
		}
		edit.putInt("run", runCount);
		edit.putBoolean("estimated", rateShown);
		edit.putInt("orient", orientation);
		edit.putString("currver", currentVersion);
		edit.putString("latestad", latestAd);
		edit.putInt("guides", guides);
		edit.putInt("myskew", mySkew);
		edit.commit();
	}


	static long lastSyncTime;
	/**
	 * True if no sync has been stamped (onDestroy resets the stamp unless the floating window was
	 * launched), if there is no skew, or if more than 60 * 60000 = 3,600,000 ms (one hour) have
	 * passed since the last attempt.
	 */
	static boolean needsSync(Context context) {
		return lastSyncTime == 0 || skewMillis == null
				|| System.currentTimeMillis() - lastSyncTime > 60 * 60000;
	}

	public static int getEffectiveTheme() {
		// A negative theme means automatic, and the choice is made by the hour of day.
		return theme >= 0 ? theme : computeDayTheme();
	}

	static Calendar calendar = Calendar.getInstance();
	/**
	 * Example: at 07:00 h = 7 gives day (0), at 06:30 h = 6 gives night (1), and at 19:00 h = 19
	 * gives night.
	 */
	static int computeDayTheme() {
		calendar.setTimeInMillis(System.currentTimeMillis());
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		return h > 6 && h < 19 ? 0 : 1;
	}

	/**
	 * Per-instance date format, used for the date line by updateSyncLabel and by ClockTicker.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy/MM/dd EEEE", Locale.getDefault());

	static {
		// Creates the pool at class load, so execute works before any instance exists.
		initExecutor();
	}
	
	private static void initExecutor() {
		// Keeps 2 core threads and allows up to 10; a thread above the core count exits after 5 s
		// idle. Threads run at maximum priority.
		executor = new ThreadPoolExecutor(2, 10, 5L, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(10), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						t.setPriority(Thread.MAX_PRIORITY);
						return t;
					}
				}, new ThreadPoolExecutor.DiscardPolicy());
	}
	
	/**
	 * Used by ClockTicker for the hourly resync, and runs on the pool. On success it stores the
	 * skew, clears syncing and runs onDone. On failure it clears skewMillis (only when a handler
	 * is given) and syncing, and posts the failure text.
	 */
	static class SyncTask implements Runnable {
		Handler handler;
		TextView view;
		Runnable onDone;

		SyncTask(TextView view, Handler handler, Runnable onDone) {
			this.view = view;
			this.handler = handler;
			this.onDone = onDone;
		}

		@Override
		public void run() {
			int success = 0;
			long minDelay = Long.MAX_VALUE;
			Long lastSkewMillis = null;
			NtpClient ntp = new NtpClient();
			int n = 0;
			// Queries up to four times: n goes 0 to 3, and after the fourth failure n++ gives 4 >
			// 3 and the loop ends. Any success ends the loop at once.
			while (true) {
				Long ntpMillis = ntp.queryTime();
				if (ntpMillis != null) {
					// Positive means the device is behind. Example: network 10,000,500 and device
					// 10,000,000 give +500 ms.
					Long millis = ntpMillis - System.currentTimeMillis();
					if (success++ == 0) {
						lastSkewMillis = millis;
						minDelay = ntp.delay();
					} else if (ntp.delay() < minDelay) {
						lastSkewMillis = millis;
						minDelay = ntp.delay();
					}
					if (success >= 1)
						break;
				}
				n++;
				if (n > 3)
					break;
			}
			// No query succeeded. The posted update checks that the activity is not finishing
			// before touching the view.
			if (lastSkewMillis == null) {
				if (handler != null) {
					skewMillis = null;
					handler.post(new Runnable() {
						@Override
						public void run() {							
							Context context = view.getContext();
							if (context instanceof Activity && ((Activity)context).isFinishing())
								return;
							view.setText(R.string.syncfail);
							// Only MainActivity has a help button to reveal.
							if (context instanceof MainActivity)
								((MainActivity) context).helpButton.setVisibility(View.VISIBLE);
						}
					});
				}
				syncing = false;
				return;
			}
			skewMillis = lastSkewMillis;
			syncing = false;
			// onDone runs on this pool thread, not the main thread.
			onDone.run();
		}

	}

	/**
	 * run calls tick once. tick styles the time view on the main thread, then creates a one-thread
	 * scheduler that runs syncChecker at once, again on the next whole second of corrected time,
	 * and every 1000 ms after that. Each ticker owns its scheduler. stop() only sets a flag, and
	 * the scheduler is shut down by the next syncChecker run. When a resync begins, this ticker
	 * ends itself, and SyncTask's onDone starts a replacement.
	 */
	static class ClockTicker implements Runnable {
		Handler handler = new Handler(Looper.getMainLooper());
		SimpleDateFormat timeFormat;
		TextView dateLabel;
		TextView syncLabel;
		TimeView timeView;
		ActivityHost host;
		boolean dateShown;
		SimpleDateFormat dateFormat;
		boolean stopped;
		/**
		 * Set by setTimeFormat and cleared by updateTime, which then pushes is24Hour to timeView.
		 */
		boolean formatChanged;
		Date displayDate;

		ClockTicker(ActivityHost host, TextView dateLabel, TimeView timeView,
				TextView syncLabel, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat) {
			this.host = host;
			this.dateLabel = dateLabel;
			this.timeView = timeView;
			this.dateFormat = dateFormat;
			this.timeFormat = timeFormat;
			this.syncLabel = syncLabel;
		}

		private void tick() {
			if (stopped || timeView == null)
				return;
			final Context context = host.getContext();
			final Activity activity = 
					context instanceof Activity ? (Activity) context : null;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null && activity.isFinishing())
						return;
					timeView.setText("");
					if (MainActivity.getEffectiveTheme() == 1)
						timeView.setTextColor(0xffefefef);
					else
						timeView.setTextColor(0xff101010);
					if (context instanceof MainActivity)
						((MainActivity)context).updateFormat();
					// Passes 10 when hosted by an activity and 5 otherwise.
					timeView.setTextStyle(clockTypeface, alignRight, fontSize, activity != null ? 10 : 5, bold);
				}
			});

			// Runs on the main thread. It is skipped while a sync runs or while the host is
			// inactive. Any exception, such as unboxing a null skewMillis, is swallowed, so that
			// second's update is skipped.
			Runnable updateTime = new Runnable() {
				@Override
				public void run() {
					if (activity != null && activity.isFinishing())
						return;
					if (syncing)
						return;
					if (!host.isActive())
						return;
					timeView.setVisibility(View.VISIBLE);
					syncLabel.setVisibility(View.GONE);
					try {
						if (formatChanged) {
							formatChanged = false;
							timeView.setH24(is24Hour);
						}
						displayDate = new Date(System.currentTimeMillis()
								+ skewMillis + mySkew);
						timeView.setText(timeFormat.format(displayDate));
						if (dateLabel != null) {
							String newDateText = dateFormat.format(displayDate);
							// dateText is static and shared. The label is only rewritten when the
							// text changes (once a day) or on this ticker's first update.
							if (!dateShown || !newDateText.equals(dateText)) {
								dateText = newDateText;
								dateLabel.setText(dateText);
								dateShown = true;
							}
						}
					} catch (Exception e) {
					}
				}
			};
			// Created for each tick call. It is shut down when the ticker stops, when the activity
			// finishes, or when a resync begins.
			final ScheduledExecutorService scheduler = 
					Executors.newScheduledThreadPool(1);  
			Runnable syncChecker = new Runnable() {					
					@Override
					public void run() {
						if (stopped || (activity != null && activity.isFinishing())) {
							scheduler.shutdown();
							return;
						}
						// Display updates start only once a skew exists.
						if (skewMillis != null) {
							handler.post(updateTime);
						}
						// Most runs end here; only an expired sync window, an active host and no
						// running sync go further.
						if (!needsSync(context)|| !host.isActive() || syncing)
							return; // no sync required
						// Marks the sync so other tickers and updateTime back off, and ends this
						// scheduler; this ticker does no more work.
						syncing = true;
						scheduler.shutdown();
						// Stamps the attempt, so needsSync does not start another sync while a
						// measurement exists.
						lastSyncTime = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
								timeView.setVisibility(View.GONE);
								syncLabel.setVisibility(View.VISIBLE);
								if (context instanceof Activity) {
									if (context.getResources().getConfiguration().orientation
											== Configuration.ORIENTATION_PORTRAIT)
										syncLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
									else
										syncLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);
								}
								if (MainActivity.getEffectiveTheme() == 1)
									syncLabel.setTextColor(0xffbababa);
								else
									syncLabel.setTextColor(0xffa0a0a0);
								syncLabel.setText(R.string.syncing);
							}
						});
						// On success, onDone builds a new ticker with the same views and formats.
						// It registers the ticker on the host so the host's stop calls reach it,
						// then starts it.
						MainActivity.execute(new SyncTask(syncLabel, handler, new Runnable() {
							@Override
							public void run() {
								ClockTicker ticker = new ClockTicker(host, dateLabel, timeView,
										syncLabel, dateFormat, timeFormat);
								// Kept by its host, so closing or pausing it stops this ticker.
								if (host instanceof FloatingWindow)
									((FloatingWindow) host).clockUpdater = ticker;
								else if (host instanceof MainActivity)
									((MainActivity) host).clockTicker = ticker;
								MainActivity.execute(ticker);
							}
						}));
					}
				};
				// The first check runs at once on the calling pool thread.
				syncChecker.run();
				// Aligns ticks to whole seconds of corrected time. Example: curMs = 12,345,678
				// gives sec = 12,346 and next = 12,346,000 − 12,345,678 = 322 ms.
				long curMs = System.currentTimeMillis() + skewMillis + mySkew;
				long sec = curMs/ 1000 + 1;
				long next = sec*1000 - curMs;
				scheduler.scheduleAtFixedRate(syncChecker, next < 0 ? 0 : next,
						1000, TimeUnit.MILLISECONDS);
		}

		/**
		 * Takes effect at the next syncChecker run, up to about one second later.
		 */
		void stop() {
			stopped = true;
		}

		/**
		 * The new format is used from the next display update, and formatChanged makes that update
		 * also call setH24.
		 */
		void setTimeFormat(SimpleDateFormat timeFormat) {
			this.timeFormat = timeFormat;	
			this.formatChanged = true;
		}

		@Override
		public void run() {
			try {
				tick();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Keeps the screen on, finds the views, and styles them for the current theme and locale. In
	 * multi-window mode on versions above M, only a message is shown and the rest, including the
	 * helpButton lookup, is skipped.
	 */
	private void initViews() {
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.bg);
		
		nameView = ((TextView) mainLayout.findViewById(R.id.name));
		nameView.setTypeface(typeface);
		
		localeView = ((TextView) mainLayout.findViewById(R.id.locale));
		localeView.setTypeface(typeface);
		
		dateView = ((TextView) mainLayout.findViewById(R.id.date));
		dateView.setTypeface(typeface);
		
		timeView = (TimeView) mainLayout.findViewById(R.id.hms);
		syncView = (TextView) mainLayout.findViewById(R.id.syncView);
		lastSyncView = ((TextView) mainLayout.findViewById(R.id.lastsync));
		lastSyncView.setTypeface(typeface);
		
		analogClock = (AnalogClock) mainLayout.findViewById(R.id.clock);
		
		// onResume and onConfigurationChanged also skip applyLayout in this mode, so no clock or
		// sync starts.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && isInMultiWindowMode()) {
			mainLayout.removeView(analogClock);
			timeView.setVisibility(View.GONE);
			dateView.setVisibility(View.GONE);
			localeView.setVisibility(View.GONE);
			syncView.setVisibility(View.VISIBLE);
			lastSyncView.setVisibility(View.GONE);
			syncView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			if (getEffectiveTheme() == 1)
				syncView.setTextColor(0xffbababa);
			else
				syncView.setTextColor(0xffa0a0a0);
			syncView.setText(R.string.nomulti);
		} else {
	
		if (analogClock != null)
			analogClock.setRedColor((opacity & 0xFF0000) == 0);
		helpButton = (Button) mainLayout.findViewById(R.id.helpbtns1);
		// Hides itself and retries on the pool with trySync(0), which stops at the first failed
		// query.
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpButton.setVisibility(View.GONE);
				execute(new Runnable() {
					@Override
					public void run() {
						try {
							if (isFinishing())
								return;
							trySync(0);
						} finally {
							executor.remove(this);
						}
					}
				});
			}
		});
    	// Reloads prefs, which bumps runCount again on each rebind. fontDirty forces applyFont to
    	// rebuild the typefaces.
    	MainActivity.loadPrefs(this);
    	fontDirty = true;
    	applyFont();
    	timeView.setDisplayOptions(clockTypeface, alignRight, fontSize, 10, bold, 0, is24Hour, new ColorDrawable(0xFFFFFFFF));
    	timeView.setTextColor(0xFF000000);
    	timeView.setRedColor((opacity & 0xFF0000) == 0);
    	
		Resources r = getResources();
		Locale locale = Locale.getDefault();
		ImageButton faqButton = (ImageButton) mainLayout.findViewById(R.id.faqBtn);
    	// Theme 1 gives a black background, light text, light hands and an alternate set of button
    	// images.
    	if (getEffectiveTheme() == 1) {
    		mainLayout.setBackgroundColor(0xff000000);
			nameView.setTextColor(0xffbababa);
			localeView.setTextColor(0xffbababa);
			dateView.setTextColor(0xffbababa);
	    	lastSyncView.setTextColor(0xffbababa);
	    	timeView.setTextColor(0xffffffff);
			hourHand = r.getDrawable(R.drawable.clock_hour_wht);
			minuteHand = r.getDrawable(R.drawable.clock_minute_wht);
			secondHand = r.getDrawable(R.drawable.sec_wht);
			secondHandRed = r.getDrawable(R.drawable.sec_red2);
			ImageButton settingBtn = (ImageButton) mainLayout
					.findViewById(R.id.settingBtn);
			ImageButton resizeBtn = (ImageButton) mainLayout
					.findViewById(R.id.resizeBtn);
			ImageButton fontBtn = (ImageButton) mainLayout
					.findViewById(R.id.fontsBtn);
			ImageButton orientBtn = (ImageButton) mainLayout
					.findViewById(R.id.orientBtn);
			ImageButton skewBtn = (ImageButton) mainLayout
					.findViewById(R.id.skewBtn);
			settingBtn.setImageResource(R.drawable.settings96x_r);
			resizeBtn.setImageResource(R.drawable.resize96x_r);
			fontBtn.setImageResource(R.drawable.fonts96x_r);
			orientBtn.setImageResource(R.drawable.orient96x_r);
			
			skewBtn.setImageResource(R.drawable.skew_r);
			if (Locale.KOREAN.getLanguage().equals(locale.getLanguage())) {
				faqButton.setImageResource(R.drawable.faq2_r);
			} else {
				faqButton.setImageResource(R.drawable.faq_r);
			}
		} else {
			hourHand = r.getDrawable(R.drawable.clock_hour);
			minuteHand = r.getDrawable(R.drawable.clock_minute);
			secondHand = r.getDrawable(R.drawable.sec_blk);
			secondHandRed = r.getDrawable(R.drawable.sec_red);
	    	if (Locale.KOREAN.getLanguage().equals(locale.getLanguage())) {
				faqButton.setImageResource(R.drawable.faq2);
			} else {
				faqButton.setImageResource(R.drawable.faq);
			}
		}
    	
    	// For these three countries the label shows the country name in the locale's own language;
    	// others show the country code, e.g. "US".
    	if (Locale.KOREA.getCountry().equals(locale.getCountry())
    			|| Locale.JAPAN.getCountry().equals(locale.getCountry())
    			|| Locale.CHINA.getCountry().equals(locale.getCountry())) {
    		localeView.setText(locale.getDisplayCountry(locale));
    	} else {
    		localeView.setText(locale.getCountry());
    	}
    	
    	// The dial image follows the effective theme.
    	if (getEffectiveTheme() == 1)
			dial = getResources().getDrawable(R.drawable.clock_dial_wht);
		else
			dial = getResources().getDrawable(R.drawable.clock_dial);
		}
    }

	/**
	 * Starts FloatingWindow as a service (as a foreground service on O and later).
	 * launchedFloating keeps onDestroy from resetting lastSyncTime, so the floating window reuses
	 * the current skew. Then the ticker is stopped and this activity finishes.
	 */
	private void launchFloating() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForegroundService(new Intent(this, FloatingWindow.class));
		else
			startService(new Intent(this, FloatingWindow.class));
		launchedFloating = true;
		if (clockTicker != null) {
			clockTicker.stop();
			clockTicker = null;
		}
		finish();
	}

	/**
	 * Zero skew makes the clock show device time. Does nothing when helpButton is null, as after
	 * the multi-window layout.
	 */
	private void startWithoutSync() {
		if (helpButton != null) {
			helpButton.setVisibility(View.GONE);
			skewMillis = 0L;
			lastSyncTime = System.currentTimeMillis();
			updateSyncLabel();
			execute(clockTicker); // start clock ticker now
		}
	}

	/**
	 * Writes the date and a skew summary. Example: skewMillis = 1234 gives round(123.4) = 123,
	 * then 1.23 in the "slower" text; −2567 gives 2.57 in the "faster" text. Values within ±99 ms
	 * show e.g. "same(42ms)". mySkew 1500 appends "(+1.5s)", and −500 appends "(-0.5s)".
	 */
	private void updateSyncLabel() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				if (skewMillis == null)
					return;
				Date date = new Date(System.currentTimeMillis() + skewMillis);
				dateText = dateFormat.format(date);
				dateView.setText(dateText);
				String skewText;
				if ((aliveFlags & 0x02) != 0)
					skewText = getString(R.string.nosync_desc2);
				else if (skewMillis > -100 && skewMillis < 100)
					skewText = getString(R.string.same) 
						+ "(" + skewMillis + "ms" + ")";
				else if (skewMillis <= -100)
					skewText = getString(R.string.faster)
						.replace("{0}", 
								String.valueOf(Math.round(-skewMillis / 10f) / 100f));
				else
					skewText = getString(R.string.slower)
						.replace("{0}", 
									String.valueOf(Math.round(skewMillis / 10f) / 100f));
				if (mySkew > 0)
					skewText += "/"
						+ getString(R.string.myskew2) + 
						String.format("(+%.1fs)", mySkew / 1000f);
				else if (mySkew < 0)
					skewText += "/"
							+ getString(R.string.myskew2) + 
							String.format("(%.1fs)", mySkew / 1000f);
				lastSyncView.setText(skewText);
			}
		});
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Blocking, so it must run off the main thread. Each pass shows status and makes one query,
	 * and the loop ends after more than retryCount failures or two successes. Example with
	 * retryCount 1: fail, succeed, fail gives error = 2 > 1 and uses the one success. Success
	 * stores the skew, updates the labels, starts clockTicker and returns true; failure clears
	 * skewMillis and returns false.
	 */
	boolean trySync(int retryCount) {
		int success = 0;
		Long lastSkewMillis = null;
		int error = 0;
		String errorMsg = getString(R.string.retring);
		long minDelay = Long.MAX_VALUE;
		while (true) {
			syncing = true;
			// The first pass shows the syncing text; after any failure, the retry text is shown.
			final int finalError = error;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing())
						return;
					syncView.setVisibility(View.VISIBLE);
					timeView.setVisibility(View.GONE);
					if (getResources().getConfiguration().orientation
							== Configuration.ORIENTATION_PORTRAIT)
						syncView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
					else
						syncView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);
					if (getEffectiveTheme() == 1)
						syncView.setTextColor(0xffbababa);
					else
						syncView.setTextColor(0xffa0a0a0);
					syncView.setTypeface(typeface);
					if (finalError > 0)
						syncView.setText(errorMsg);
					else
						syncView.setText(R.string.syncing);
				}
			});
			NtpClient ntp = new NtpClient();
			Long ntpMillis = ntp.queryTime();
			if (ntpMillis != null) {
				Long millis = ntpMillis - System.currentTimeMillis();
				if (success++ == 0) {
					lastSkewMillis = millis;
					minDelay = ntp.delay();
				} else if (ntp.delay() < minDelay) {
					// keep the result with the shorter round trip
					lastSkewMillis = millis;
				}
			} else {
				error++;
			}
			// With sync disabled, it returns true after one query without storing a skew.
			if ((aliveFlags & 0x02) != 0) {
				syncing = false;
				return true;
			}
			if (error > retryCount || success >= 2)
				break;
		}
		syncing = false;
		if (lastSkewMillis == null) {
			skewMillis = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing())
						return;
					syncView.setText(R.string.syncfail);
					helpButton.setVisibility(View.VISIBLE);
				}
			});
		} else {
			skewMillis = lastSkewMillis;
			updateSyncLabel();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing())
						return;
					syncView.setVisibility(View.GONE);
					timeView.setVisibility(View.VISIBLE);
					helpButton.setVisibility(View.INVISIBLE);
				}
			});
			if (clockTicker != null) {
				execute(clockTicker);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Set in onResume before super and cleared in onPause. isActive returns it, so tickers pause
	 * display updates and resyncs in the background.
	 */
	boolean resumed;

	@Override
	public boolean isActive() {
		return resumed;
	}

	void restartApp() {
		// Finishes now and, 100 ms later, launches the package's launch intent through a handler
		// on the creating thread.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = getBaseContext().getPackageManager()
                         .getLaunchIntentForPackage("my.secwatchglobal");
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }, 100);
		finish();
	}

	/**
	 * Returns true if overlays may be drawn. Otherwise it shows a dialog whose button opens
	 * overlay settings with request code 1 and returns false; onActivityResult then launches the
	 * floating window if permission was granted.
	 */
	boolean checkOverlayPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			if (Settings.canDrawOverlays(this)) {
				return true;
			}
			new AlertDialog.Builder(this)
			.setTitle(R.string.mini)
			.setMessage(R.string.nooverlay_desc)
			.setPositiveButton(R.string.showsetting, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 1);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
			return false;
		}
	}

	/**
	 * Locks the ticker while swapping its format. Examples: 24-hour "14:05:09", 12-hour "2:05:09
	 * PM".
	 */
	void updateFormat() {
	    if (clockTicker != null) {
	    	if (is24Hour) {
	    		synchronized(clockTicker) {
	    			clockTicker.setTimeFormat(new SimpleDateFormat("HH:mm:ss"));
	    		}
	    	} else {
	    		synchronized(clockTicker) {
	    			clockTicker.setTimeFormat(new SimpleDateFormat("h:mm:ss a", Locale.ENGLISH));
	    		}
	    	}
	    }
	}

	/**
	 * Resets to regular, size 50, left aligned, then reads the fontValues entry for fontIndex. Its
	 * ':'-separated fields are name, "right" for alignment, size and "bold". Example:
	 * "name:right:60:bold" gives right alignment, size 60 and bold. Indexes 1 and 2 are the
	 * built-in serif and sans. Indexes 3 to 13 load "fonts/" + name from assets. Higher indexes
	 * read a file path stored under "font-" + name. The entry at fontIndex − 1 must exist.
	 */
	void applyFont() {
		if (fontDirty || clockTypeface == null || typeface == null) {
			bold = false;
			fontSize = 50;
			alignRight = false;
			String[] fontValues = 
					getResources().getStringArray(R.array.fontValues);
    		switch (fontIndex) {
    		case 1: {
   				clockTypeface = typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    			// Built-in entries read only size and bold; their alignment field is ignored.
    			String[] values = fontValues[0].split(":");
    			if (values.length > 2) {
   					fontSize = Integer.parseInt(values[2]);
   					if (values.length > 3 && "bold".equals(values[3]))
   						bold = true;
    			}
    			break;
    		}
    		case 2: {
   				clockTypeface = typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    			String[] values = fontValues[1].split(":");
    			if (values.length > 2) {
   					fontSize = Integer.parseInt(values[2]);
   					if (values.length > 3 && "bold".equals(values[3]))
   						bold = true;
    			}
    			break;
    		}
    		case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10:
    		case 11: case 12: case 13: {
        		fontValue = fontValues[fontIndex - 1];
        		String[] values = fontValue.split(":");
   				clockTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + values[0]);
    			if (values.length > 2) {
    				if ("right".equals(values[1]))
    					alignRight = true;
   					fontSize = Integer.parseInt(values[2]);
   					if (values.length > 3 && "bold".equals(values[3]))
   						bold = true;
    			}
   				// Asset and file fonts are used only for the clock; other labels get the default
   				// typeface.
   				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    			break;
    		}
   			default: {
        		fontValue = fontValues[fontIndex - 1];
        		String[] values = fontValue.split(":");
    			String path = getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE)
    				.getString("font-" + values[0], null);
    			// A missing or unreadable file falls back to sans (index 2), saves that choice and
    			// tells the user.
    			if (path == null || !new File(path).canRead()) {
					new AlertDialog.Builder(this).setTitle(R.string.guide)
							.setMessage(R.string.notapply)
							.setPositiveButton(android.R.string.ok, null).show();
					fontIndex = 2;
	   				clockTypeface = typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
					savePrefs(this);
					break;
    			}
				try {
					clockTypeface = Typeface.createFromFile(path);
				} catch (Exception ex) {
					new AlertDialog.Builder(this).setTitle(R.string.guide)
							.setMessage(R.string.notapply)
							.setPositiveButton(android.R.string.ok, null).show();
					fontIndex = 2;
	   				clockTypeface = typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
					savePrefs(this);
					break;
				}
    			if (values.length > 2) {
    				if ("right".equals(values[1]))
    					alignRight = true;
   					fontSize = Integer.parseInt(values[2]);
   					if (values.length > 3 && "bold".equals(values[3]))
   						bold = true;
    			}
   				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
   				break;
    		}
    		}
			// Touches the labels, so it needs initViews to have run first.
			nameView.setTypeface(typeface);
			localeView.setTypeface(typeface);
			dateView.setTypeface(typeface);
			lastSyncView.setTypeface(typeface);
			if (analogClock != null)
				analogClock.timeChanged = true;
			fontDirty = false;
		}
	}

	@TargetApi(Build.VERSION_CODES.M) @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && Settings.canDrawOverlays(this)) {
			launchFloating();
		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	if (clockTicker != null) {
    		clockTicker.stop();
    		clockTicker = null;
    	}
		setContentView(R.layout.mainlayout);
		initViews();

		if (!(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && isInMultiWindowMode()))
			applyLayout(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
		density = getResources().getDisplayMetrics().density;
        setContentView(R.layout.mainlayout);
    	initViews();

		String version = VersionUtil.getAppVersion(this);
		if (currentVersion == null || !version.equals(currentVersion)) {
			if (version.equals("0.0.0"))
				return;
			boolean updateMsgChanged;
			if (currentVersion != null)
				updateMsgChanged =  
						currentVersion.equals("1.3.12") && version.equals("1.3.16")
						|| currentVersion.equals("1.3.13") && version.equals("1.3.16")
						|| currentVersion.equals("1.3.15") && version.equals("1.3.16");
			else
				updateMsgChanged = false;
			currentVersion = version;
			savePrefs(this);
			if (!updateMsgChanged && runCount > 1) {
				// show update message if not fresh install
				showUpdateDialog = true;
			}
		}
		// With any of opacity's 0xFF00 bits set, unless started from the service, onResume syncs
		// and reopens the floating window instead of showing the update dialog.
		if ((opacity & 0xFF00) > 0 && !getIntent().getBooleanExtra("from-service", false)) {
			restoreOnResume = true;
			showUpdateDialog = false;
		} else {
			restoreOnResume = false;
		}
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		if (clockTicker != null) {
			clockTicker.stop();
			clockTicker = null;
		}
		AdBanner.releaseInstance();
		if (!launchedFloating)
			lastSyncTime = 0;
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Confirming clears skewMillis, so the next start must resync, and then finishes.
			// Returning true consumes the key.
			new ExitDialog(this) {
				@Override
				public void onConfirmed() {
					skewMillis = null;
					MainActivity.this.finish();
				}
			}.show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
    public void onPause() {
    	super.onPause();
    	savePrefs(this);
    	if (returningFromSettings) {
    		returningFromSettings = false;
    	} else if (clockTicker != null) {
    		clockTicker.stop();
    		clockTicker = null;
    	}
    	resumed = false;
    }

	boolean launchedFloating;
	boolean returningFromSettings;

    @Override
    public void onResume() {
    	resumed = true;
		super.onResume();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && isInMultiWindowMode())
			return;
		getIntent().removeExtra("from-service");
		if (restoreOnResume) {
			restoreOnResume = false;

		    Display display = this.getWindowManager().getDefaultDisplay();
		    Point size = new Point();
	        display.getSize(size);
			screenWidth = size.x;
	        screenHeight = size.y;
			applyFont();
        	helpButton.setVisibility(View.GONE);
        	if ((aliveFlags & 0x02) == 0) {
        		execute(new Runnable() {
					@Override
					public void run() {
						try {
							if (!trySync(1)) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										applyLayout(false);
									}
								});
							} else  {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (checkOverlayPermission())
											launchFloating();
									}
								});
							}
						} finally {
							executor.remove(this);
						}
					}
				});
        	} else {
        		applyLayout(false);
				if (checkOverlayPermission())
					launchFloating();
        	}
		} else {
	        applyLayout(true);
		}
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Shows the update notice once, the first time the window gains focus. OK opens the update
		// page in a browser without keeping it in history.
		if (hasFocus && showUpdateDialog) {
			showUpdateDialog = false;
			adShownTime = System.currentTimeMillis();
			new AlertDialog.Builder(this).setTitle(R.string.guide)
					.setMessage(R.string.updated)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://watch.example/entry/update"));
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						}
					}).show();
		}
	}

	public void setOrient(View view) {
		// Re-applies the static orientation when the dialog's callback runs.
		VersionUtil.showOrientationDialog(this, new Runnable() {
			@Override
			public void run() {
				setRequestedOrientation(orientation);
			}
		});
	}

	public void showFaq(View view) {
		Intent intent;
		// Picks the FAQ page by the device's language.
		if (Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
			intent = 
					new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://watch.example/entry/faq1"));
		} else {
			intent = 
					new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://watch.example/entry/faq1-en"));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
		        | Intent.FLAG_ACTIVITY_CLEAR_TOP
		        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	public void showFloating(View v) {
		// Refuses while a sync runs or before any skew has been measured.
		if (MainActivity.syncing) {
			Toast.makeText(this, R.string.syncing2, Toast.LENGTH_SHORT).show();
			return;
		}
		if (MainActivity.skewMillis == null) {
			Toast.makeText(this, R.string.noskew, Toast.LENGTH_SHORT).show();
			return;
		}
		if (checkOverlayPermission())
			launchFloating();
	}

	public void showFont(View view) {
	    final Intent i = new Intent(this, FontActivity.class);
	    // Passes a zero-based font index and the window width. returningFromSettings keeps onPause
	    // from stopping the ticker.
	    i.putExtra("fontidx", fontIndex - 1);
	    i.putExtra("width", getWindow().getDecorView().getWidth());
	    startActivity(i);
	    returningFromSettings = true;

	}

	public void showPref(View view) {
	    // Does not set returningFromSettings, so onPause stops the ticker.
	    final Intent i = new Intent(this, PrefActivity.class);
	    i.putExtra("width", getWindow().getDecorView().getWidth());
	    startActivity(i);
	}

	public void showSkew(View view) {
	    // Like showFont, it keeps the ticker running across onPause.
	    final Intent i = new Intent(this, SkewActivity.class);
	    i.putExtra("width", getWindow().getDecorView().getWidth());
	    startActivity(i);
	    returningFromSettings = true;
	}

}
