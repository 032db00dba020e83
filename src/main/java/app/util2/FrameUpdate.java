/*
 * Runs on the UI thread each tick: it computes the phase from frame and step, cancels the timer at
 * 1, rebuilds the series unless the view is in layout, and redraws.
 */
package app.util2;

class FrameUpdate implements Runnable
{

	final AnimationTask task;

	FrameUpdate(AnimationTask paramAnimationTask)
	{
		task = paramAnimationTask;
	}

	@Override
	public void run()
	{
		float f3 = task.chart.animationFrame * task.step;
		if (f3 >= 1.0f)
		{
			task.timer.cancel();
			f3 = 1.0F;
		}
		if (!task.view.isInLayout())
		{
			task.chart.updateSeries(task.chart.series, task.data, task.goals, f3, task.chart.seriesType, task.chart.displayMode);
			task.view.postInvalidate();
		}
		task.chart.animationFrame++;
	}
}
