/*
 * Gathers static helpers: dp-to-pixel conversion, app version and stack-trace strings, an
 * orientation chooser that writes MainActivity.orientation, and an error-report dialog that sends
 * device details through an e-mail chooser. The class keeps no state of its own; the two dialogs
 * read and write MainActivity's static fields.
 */
package my.valvoto;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import my.secwatchglobal.R;

public class VersionUtil {
	public VersionUtil() {
	}

	public static int dpToPx(Context context, float dps) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel, e.g. 600dp at density 1.5
		// gives 900.5 and so 900 pixels.
		return (int) (dps * scale + 0.5f);
	}

	/**
	 * Falls back to "0.0.0" when the package manager is missing or the lookup throws.
	 */
	static String getAppVersion(Context context) {
		String version = "0.0.0";
		try {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				if (pi != null)
					version = pi.versionName;
			}
		} catch (Exception e) {
		}
		return version;
	}

	public static String stackTraceToString(Throwable th) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		th.printStackTrace(pw);
		return sw.toString();
	}

	// Show a dialog to select orientation option.
	static void showOrientationDialog(final Activity activity, final Runnable callback) {
		String[] orientOptions = activity.getResources().getStringArray(R.array.orient);
		// The current orientation maps to list index 1 to 4 for portrait, landscape, reverse
		// portrait and reverse landscape, and to 0 for any other value; this order must match
		// R.array.orient and the reverse mapping below.
		int checkedIndex;
		if (MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			checkedIndex = 1;
		else if (MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			checkedIndex = 2;
		else if (MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
			checkedIndex = 3;
		else if (MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
			checkedIndex = 4;
		else
			checkedIndex = 0;

		new AlertDialog.Builder(activity).setTitle(R.string.orientation).setSingleChoiceItems(
				orientOptions, checkedIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Choosing an item closes the dialog at once; index 0 or any other index
						// sets sensor orientation, after which prefs are saved and the optional
						// callback runs.
						if (which == 1)
							MainActivity.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						else if (which == 2)
							MainActivity.orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						else if (which == 3)
							MainActivity.orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						else if (which == 4)
							MainActivity.orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						else
							MainActivity.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
						MainActivity.savePrefs(activity);
						if (callback != null)
							callback.run();
					}
				}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel leaves the orientation unchanged and runs no callback.
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Show a dialog offering to send an error report by e-mail, with device and app information
	 * prepended to the given description.
	 */
	public static void showErrorReport(final Context context, String desc, final int stringResource) {
		final String[] recipients = { "feedback@mail.example" };

		PackageManager pm = context.getPackageManager();
		String installer = pm.getInstallerPackageName(context.getPackageName());
		if (installer == null)
			installer = "(unknown)";
		// Extra info.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memInfo);
		int heapSize = am.getMemoryClass();

		// Memory figures are in kilobytes: availMem and threshold are byte counts divided by 1024,
		// and the memory class in megabytes is multiplied by 1024, so a class of 64 shows as
		// 65536k.
		String deviceInfo = "\nBuild.MANUFACTURER: " + Build.MANUFACTURER + "\n\nBuild.MODEL: " + Build.MODEL
				+ "\n\nBuild.VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n\nMarket: "
				+ installer + "\n\nRun Count: " + MainActivity.runCount + "\n\n"
				+ +(memInfo.availMem / 1024) + "k," + memInfo.lowMemory + ","
				+ (memInfo.threshold / 1024) + "k," + (heapSize * 1024) + "k" + "\nLocale:"
				+ Locale.getDefault();

		// The app version goes between the device details and the caller's text, and "0.0.0" is
		// used if the package lookup fails.
		try {
			desc = deviceInfo + "\n\nApp Version: "
					+ pm.getPackageInfo(context.getPackageName(), 0).versionName + "\n\n"
					+ desc;
		} catch (PackageManager.NameNotFoundException e) {
			desc = deviceInfo + "\n\nApp Version:0.0.0\n\n" + desc;
		}

		final String descFinal = desc;
		// The dialog's message comes from stringResource, while desc only goes into the mail body,
		// which is sent only when the user presses send.
		new AlertDialog.Builder(context).setTitle(R.string.senderror).setMessage(stringResource)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.setType("plain/text");
						intent.putExtra(Intent.EXTRA_EMAIL, recipients);
						intent.putExtra(
								Intent.EXTRA_SUBJECT,
								context.getString(R.string.app_name) + " "
										+ context.getString(R.string.err));
						intent.putExtra(Intent.EXTRA_TEXT, descFinal);

						// Wrapping in a chooser lets the user pick the mail app each time, titled
						// by R.string.errormail_title2.
						context.startActivity(Intent.createChooser(intent,
								context.getText(R.string.errormail_title2)));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
