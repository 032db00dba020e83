/*
 * Shows one of five zones as a row with a name, a percentage, a duration and a progress bar.
 * updateZone picks the name string and the progress drawable by index, then fills in the three
 * values. An index outside 0 to 4 leaves the row untouched.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.LogUtil;

import app.util2.TimeFormat;

public class ClingTrendHrZoneView extends ClingBaseView {
    private static final String TAG = ClingTrendHrZoneView.class.getSimpleName();

	//*********************************
	//	private
	//*********************************
	private View rootView = null;
	private TextView zoneNameView = null;
	private TextView percentView = null;
	private TextView timeView = null;
	private ProgressBar progressBar = null;

	private int zoneIndex = 1;

	public ClingTrendHrZoneView(Context context, AttributeSet attrs) {
		super(context, attrs);

        LogUtil.enableTag(TAG);

		this.context = context;
		this.attributes = attrs;

		// With a null root the attach flag has no effect, so inflate returns the layout itself,
		// which addView then attaches.
		rootView = LayoutInflater.from(context).inflate(2131493524, null, true);

		zoneNameView = (TextView)rootView.findViewById(2131303253);
		percentView = (TextView)rootView.findViewById(2131303251);
		timeView = (TextView)rootView.findViewById(2131303252);
		progressBar = (ProgressBar)rootView.findViewById(2131299512);

		this.addView(rootView);
	}

	public void updateZone(int index, int seconds, float percent) {
		// Returns before any change for an out-of-range index, so the switch only ever sees 0 to
		// 4.
		if ((index >= 5) || (index < 0)) {
			return;
		}
		switch (index) {
			case 0:
				zoneNameView.setText(getResources().getString(2131825488));
				progressBar.setProgressDrawable(getResources().getDrawable(2131232101));
				break;
			case 1:
				zoneNameView.setText(getResources().getString(2131825491));
				progressBar.setProgressDrawable(getResources().getDrawable(2131232103));
				break;
			case 2:
				zoneNameView.setText(getResources().getString(2131825489));
				progressBar.setProgressDrawable(getResources().getDrawable(2131232102));
				break;
			case 3:
				zoneNameView.setText(getResources().getString(2131825486));
				progressBar.setProgressDrawable(getResources().getDrawable(2131232099));
				break;
			case 4:
				zoneNameView.setText(getResources().getString(2131825487));
				progressBar.setProgressDrawable(getResources().getDrawable(2131232100));
				break;
			default:
				break;
		}

		// One decimal and a percent sign: 37.46 shows as 37.5%, while the bar gets the rounded
		// value 37.
		percentView.setText(String.format("%.1f%%", percent));
		progressBar.setProgress(Math.round(percent));

		timeView.setText(TimeFormat.formatDuration(seconds));
	}
}
