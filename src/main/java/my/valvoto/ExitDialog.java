/*
 * Shows a confirmation dialog for leaving the app, with an ad area and, on some runs, an offer to
 * rate the app. The OK and cancel views set okClicked or rateRequested before dismissing, and the
 * single dismiss listener turns those flags into onConfirmed(), the rate dialog or a plain close.
 * shouldShowRate() is read once in the constructor, so the cancel view's meaning is fixed for the
 * dialog's life. Subclasses override onConfirmed() to act on the exit.
 */
package my.valvoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import my.secwatchglobal.R;

/** This class creates dialog for application exit confirmation. */
public class ExitDialog extends Dialog {

	AdBanner adBanner;
	Activity activity;
	ViewGroup adLayout;
	boolean okClicked;

	public ExitDialog(final Activity activity) {
		super(activity, android.R.style.Theme_Dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		this.activity = activity;
		setContentView(R.layout.closing);
		((TextView) findViewById(android.R.id.title)).setVisibility(View.GONE);

		View okButton = findViewById(R.id.bg3);
		TextView okText = (TextView) findViewById(R.id.yes);
		final TextView closeText = (TextView) findViewById(R.id.detail5);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				okClicked = true;
				dismiss();
			}
		});
		View cancelButton = findViewById(R.id.bg5);

		// Held in a final so the cancel listener sees the same answer that chose the layout here.
		final boolean shouldShow = shouldShowRate();
		if (shouldShow) {
			// On a rate run OK gets zero base width with weight 1, and the detail5 text shows the
			// est_close string at 20sp.
			okButton.setLayoutParams(new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
			closeText.setText(R.string.est_close);
			closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On a rate run the cancel view requests the rate dialog instead of a plain close.
				if (shouldShow)
					rateRequested = true;
				dismiss();
			}
		});

		if (MainActivity.getEffectiveTheme() == 1) {
			okText.setTextColor(0xFFEFEFEF);
			closeText.setTextColor(0xFFEFEFEF);
			okButton.setBackgroundResource(R.drawable.darkgrey_button);
			cancelButton.setBackgroundResource(R.drawable.darkgrey_button);
		}

		adLayout = (ViewGroup) findViewById(R.id.adlayout);
		adLayout.setVisibility(View.VISIBLE);

		// Every close path goes through dismiss(), so this one listener picks the outcome. OK wins
		// over a rating request; otherwise cancel() runs, which does nothing more once dismissed.
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (okClicked)
					onConfirmed();
				else if (rateRequested)
					showRateDialog(activity);
				else
					cancel();
			}
		});

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		Window window = getWindow();
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Width is the shorter screen side capped at 600dp: at density 2 the cap is 1200px, so a
		// 1080x1920 screen gets 1080px and a 1600x2560 screen gets 1200px.
		int displaySize = Math.min(display.getHeight(), display.getWidth());
		params.copyFrom(window.getAttributes());
		int maxWidth = VersionUtil.dpToPx(activity, 600);
		if (displaySize > maxWidth)
			params.width = maxWidth;
		else
			params.width = displaySize;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
	}

	static Intent createMarketIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=my.secwatchglobal"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return intent;
	}

	public static void showRateDialog(final Activity activity) {
		// The flag is set and saved before the dialog appears, so shouldShowRate() is false from
		// then on even if OK is never pressed.
		MainActivity.rateShown = true;
		MainActivity.savePrefs(activity);
		String desc = activity.getString(R.string.est_desc);
		int ipos = desc.indexOf('#');
		SpannableString sstr;
		if (ipos > 0) {
			// Text between two '#' marks is bolded and coloured once the marks are removed, and
			// the end index is the second mark's index minus one for the removed first mark. For
			// "Rate #five stars# now", ipos is 5, the second mark is at 16 and iend is 15,
			// covering "five stars" in "Rate five stars now".
			int iend = desc.indexOf('#', ipos + 1) - 1;
			sstr = new SpannableString(desc.replace("#", ""));
			sstr.setSpan(new StyleSpan(Typeface.BOLD), ipos, iend,
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			sstr.setSpan(new ForegroundColorSpan(0xFFBFA300), ipos,
					iend, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		} else
			sstr = new SpannableString(desc);

		new AlertDialog.Builder(activity).setTitle(R.string.est_close).setMessage(sstr)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						try {
							activity.startActivity(createMarketIntent(activity));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(activity, activity.getString(R.string.est_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				}).show();
	}

	boolean rateRequested;

	public static boolean shouldShowRate() {
		// With rateShown false, runCount 50 or 100 offers the rate dialog and 51 does not.
		return (!MainActivity.rateShown && (MainActivity.runCount % 50) == 0);
	}

	public void onConfirmed() {
	}

	/**
	 * Shows only while the activity is not finishing, and drops any error thrown by show().
	 */
	public void showSafely() {
		if (!activity.isFinishing()) {
			try {
				super.show();
			} catch (Throwable e) {
			}
		}
	}

	// A touch outside closes the dialog; the dismiss listener then picks the outcome.
	@Override
	public void cancel() {
		dismiss();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// On each focus gain any earlier banner is paused and released before a new one is
		// obtained for adLayout and shown.
		if (hasFocus) {
			if (adBanner != null) {
				adBanner.onPause();
				adBanner = null;
			}

			adBanner = AdBanner.getInstance(activity, adLayout, true);
			adBanner.showAd();
		}

	}
}
