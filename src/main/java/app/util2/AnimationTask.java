/*
 * Timer task that holds one chart animation's state: the chart, the activity, the phase step per
 * frame, its own timer, the target view, and the data and goal arrays. Each tick posts a
 * FrameUpdate to the activity's UI thread.
 */
package app.util2;

import android.app.Activity;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

class AnimationTask extends TimerTask
	{
		final float step;
		final Timer timer;
		final View view;
		final double[] data;
		final double[] goals;
		final Activity activity;
		final ChartBuilder chart;

		AnimationTask(ChartBuilder chart, Activity activity, float step, Timer timer, View view, double[] data, double[] goals)
		{
			super();
			this.chart = chart;
			this.activity = activity;
			this.step = step;
			this.timer = timer;
			this.view = view;
			this.data = data;
			this.goals = goals;

		}

		@Override
		public void run()
		{
			activity.runOnUiThread(new FrameUpdate(this));
		}
	}
