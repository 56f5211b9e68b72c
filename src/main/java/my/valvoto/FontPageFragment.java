/*
 * Builds one page of a font picker shown in the activity's pager: it shows the font's name and
 * preview, and on apply it records the chosen font in MainActivity.pendingFont and finishes the
 * activity. setPageInfo() must be called before the view is created, since onCreateView() runs
 * updateContent(), which reads position and count.
 */
package my.valvoto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import my.secwatchglobal.R;

public class FontPageFragment extends android.support.v4.app.Fragment {

	/**
	 * position is the zero-based page index and count the number of pages; both string arrays read
	 * below must have an entry for each position.
	 */
	int position, count;
	FontActivity activity;
	View rootView;
	TextView fontNameView;
	ImageView previewView;
	Button applyButton;
	Button guideButton;

	void updateContent() {
		// Update page navigation buttons
		if (position + 1 >= count)
			rootView.findViewById(R.id.next).setVisibility(View.INVISIBLE);
		else
			rootView.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					activity.pager.setCurrentItem(position + 1);
				}
			});
		if (position <= 0)
			rootView.findViewById(R.id.prev).setVisibility(View.INVISIBLE);
		else
			rootView.findViewById(R.id.prev).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					activity.pager.setCurrentItem(position - 1);
				}
			});

		int resid = R.drawable.serif;
		// Pages are matched one-based: page 2 is sanserif and so on up to 13, while page 1 and any
		// page past 13 keep the serif preview.
		switch (position + 1) {
		case 2:
			resid = R.drawable.sanserif;
			break;
		case 3:
			resid = R.drawable.dsdigital;
			break;
		case 4:
			resid = R.drawable.ldmusic;
			break;
		case 5:
			resid = R.drawable.gismonda;
			break;
		case 6:
			resid = R.drawable.exo20;
			break;
		case 7:
			resid = R.drawable.yesteryear;
			break;
		case 8:
			resid = R.drawable.shrikhand;
			break;
		case 9:
			resid = R.drawable.linear_beam;
			break;
		case 10:
			resid = R.drawable.aramis;
			break;
		case 11:
			resid = R.drawable.brush_stroke;
			break;
		case 12:
			resid = R.drawable.newrocker;
			break;
		case 13:
			resid = R.drawable.stalemate;
			break;
		}
		((ImageView) rootView.findViewById(R.id.preview)).setImageResource(resid);

		String[] fonts = activity.getResources().getStringArray(R.array.font);
		fontNameView.setText(fonts[position]);

		final String[] fontFilenames = activity.getResources().getStringArray(R.array.fontValues);
		applyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Stored as the one-based page number, a colon and the file name, e.g. position 2
				// stores "3:" followed by fontFilenames[2].
				MainActivity.pendingFont = String.valueOf(position + 1) + ":"
						+ fontFilenames[position];
				activity.finish();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (FontActivity) getActivity();

		rootView = inflater.inflate(R.layout.fontfragment, container, false);

		fontNameView = (TextView) rootView.findViewById(R.id.fontname);
		previewView = (ImageView) rootView.findViewById(R.id.preview);
		applyButton = (Button) rootView.findViewById(R.id.apply);
		guideButton = (Button) rootView.findViewById(R.id.guide);

		updateContent();
		return rootView;
	}

	void setPageInfo(int position, int count) {
		this.position = position;
		this.count = count;
	}
}
